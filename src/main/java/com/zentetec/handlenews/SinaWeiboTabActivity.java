/*
 * Hosts four Weibo screens as tabs, the home timeline, mentions, the user page named by
 * sina_weibo_spec_user and the muted users list, switched through a RadioGroup. Preferences load
 * first so the theme is chosen before setContentView. Checking a radio button selects the tab with
 * the matching tag, and the home tab is selected at start.
 */
package com.zentetec.handlenews;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.TabHost;

public class SinaWeiboTabActivity extends TabActivity {


	private RadioGroup mRadioGroup;
	private TabHost mTabHost;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// Must run before the theme checks below, which read PreferencesStore fields.
		PreferencesStore.loadPreferences(this);
		
		if (PreferencesStore.currentThemeBlack) {
			setTheme(R.style.Theme_Black_Custom);
		} else if (PreferencesStore.currentSkin.equals("pink")) {
			setTheme(R.style.Theme_Light_PINK);
		} else if (PreferencesStore.currentSkin.equals("black")) {
			setTheme(R.style.Theme_Light_BLACK);
		} else if (PreferencesStore.currentSkin.equals("red")) {
			setTheme(R.style.Theme_Light_RED);
		} else {
			setTheme(R.style.Theme_Light_CustomeTitleBar);

		}
		
		setContentView(R.layout.weibo_maintabs);

		mTabHost = getTabHost();
		mTabHost.setBackgroundColor(getResources().getColor(R.color.white));

		Intent intent1 = new Intent(this, SinaWeiboActivity.class).putExtra("timeline", Constants.TIMELINE_HOME);
		Intent intent2 = new Intent(this, SinaWeiboActivity.class).putExtra("timeline", Constants.TIMELINE_METIONS);
		Intent intent3 = new Intent(this, SinaWeiboUserActivity.class).putExtra("name", getString(R.string.sina_weibo_spec_user));
		Intent intent4 = new Intent(this, SinaWeiboMutedUsersActivity.class);

		// These tags must match those used in onCheckedChanged; every indicator carries the same
		// "list" text, and switching goes through the radio buttons.
		mTabHost.addTab(mTabHost.newTabSpec("home").setIndicator("list").setContent(intent1));

		mTabHost.addTab(mTabHost.newTabSpec("metions")
				.setIndicator("list").setContent(intent2));

		mTabHost.addTab(mTabHost.newTabSpec("my_info")
				.setIndicator("list").setContent(intent3));
		
		mTabHost.addTab(mTabHost.newTabSpec("muted_users")
				.setIndicator("list").setContent(intent4));
		
		mRadioGroup = (RadioGroup) findViewById(R.id.main_radio);
		mRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if (checkedId == R.id.tab_radiogroup_btn_home) {
							mTabHost.setCurrentTabByTag("home");
						} else if (checkedId == R.id.tab_radiogroup_btn_metions) {
							mTabHost.setCurrentTabByTag("metions");
						} else if (checkedId == R.id.tab_radiogroup_btn_my_info) {
							mTabHost.setCurrentTabByTag("my_info");
						} else if (checkedId == R.id.tab_radisogroup_btn_muted_users) {
							mTabHost.setCurrentTabByTag("muted_users");
						}
					}

				});
		// check() fires the listener only if the checked button changes, so the home tab is also
		// selected directly on the next line in case the button was already checked.
		mRadioGroup.check(R.id.tab_radiogroup_btn_home);
		mTabHost.setCurrentTabByTag("home");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
