/*
 * A dialog preference that edits a time stored as an "hour:minute" string, shown in a 24-hour
 * TimePicker seeded from the cached hour and minute. Confirming the dialog formats the picker's
 * values, asks the change listener, and persists the string through setValue. setValue also
 * updates the cached fields that seed the picker the next time the dialog opens.
 */
package com.zentetec.handlenews;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

public class TimePickerPreference extends DialogPreference {	
	private String mValue;
	private int mHour;
	private int mMinute;
	private TimePicker mTimePicker;

	public TimePickerPreference(Context context, AttributeSet attrs, int defStyle
			) {
		super(context, attrs, defStyle);
	}
	
	public TimePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	//创建时间选择器
	@Override
	protected View onCreateDialogView() {			
		String infService = Context.LAYOUT_INFLATER_SERVICE;  
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(infService);
        View layout = li.inflate(R.layout.timepicker_dialog, null);  
        mTimePicker = (TimePicker) layout.findViewById(R.id.time_picker);
        mTimePicker.setIs24HourView(true);
        // mHour and mMinute come from onSetInitialValue or the last setValue, and are 0 if neither
        // has run.
        mTimePicker.setCurrentHour(mHour);
        mTimePicker.setCurrentMinute(mMinute);
        return layout;
	}
	
	/**
	 * Keeps the string and its parsed parts together. Only value is persisted, so callers must
	 * pass an hour and minute that match it.
	 */
	public  void setValue(String value, int hour, int minute ) {
		mValue = value;
		mHour = hour;
		mMinute = minute;
		persistString(value);
	}
	
	public String getValue() {
		return mValue;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			mTimePicker.clearFocus();
			int hour = mTimePicker.getCurrentHour();
			int minute = mTimePicker.getCurrentMinute();
			// There is no zero padding, so 9:05 becomes "9:5"; onSetInitialValue parses it back
			// with Integer.valueOf.
			String value = String.format("%d:%d", hour, minute);
			if (callChangeListener(value)) {
				setValue(value, hour, minute);
			}
		}
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		String value;
		if (restoreValue) {
			// Falls back to mValue, which is null at this point unless setValue has already been
			// called.
			value = getPersistedString(mValue);
		} else {
			value = (String) defaultValue;
		}
		// Expects "hour:minute", for example "22:30" gives hour 22 and minute 30.
		int hour = Integer.valueOf(value.split(":")[0]);
		int minute = Integer.valueOf(value.split(":")[1]);
		setValue(value, hour, minute);
		
	}
}
