// Stand-in for com.mobclick.android.MobclickAgent of the Umeng analytics SDK: nothing is reported
// and no update check is made (no network).
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {
	public static void update(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
