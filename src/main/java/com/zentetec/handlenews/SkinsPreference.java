/*
 * List preference whose enabled state is the reverse of a normal dependent's: it is disabled when
 * the preference it depends on would enable dependents, and enabled otherwise.
 */
package com.zentetec.handlenews;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

public class SkinsPreference extends ListPreference {
    public SkinsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public SkinsPreference(Context context) {
        super(context);
    }
    
    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        super.onDependencyChanged(dependency, !disableDependent);
    }
}
