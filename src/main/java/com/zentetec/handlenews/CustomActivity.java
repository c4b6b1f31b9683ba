/*
 * Provides a base activity that subclasses share for the title, progress indicator, back button,
 * full-screen mode and wake lock. onCreate creates a wake lock for each instance; onStart applies
 * the PreferencesStore full-screen flag and acquires the lock when the wakeLock setting is on, and
 * onStop releases it. Only a NanopageSitesActivity instance also loads preferences and, when no
 * load thread is recorded, starts a background read of the night-mode CSS into PreferencesStore.
 */
package com.zentetec.handlenews;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CustomActivity extends Activity {
	/**
	 * This field is static, so all instances share it. It is null when no skin load is running,
	 * and the thread resets it in finally.
	 */
	static LoadSkinsThread loadSkinsThread = null;
    private PowerManager.WakeLock mWakeLock;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Other subclasses skip these steps and read whatever PreferencesStore already holds.
		if (this instanceof NanopageSitesActivity) {
			MobclickAgent.update(this);
	        PreferencesStore.loadPreferences(this);
	        
	        if (!PreferencesStore.isThemeCSSLoaded && loadSkinsThread == null) {
	        	loadSkinsThread = new LoadSkinsThread();
	        	loadSkinsThread.start();
	        }
		}
		
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
	    mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
	                                | PowerManager.ON_AFTER_RELEASE, "nanopage");
	}
	
	public void showProcessIndicator(boolean isVisible)
	{
		View titleProcessIndictor = findViewById(R.id.titleProcessIndictor);
		
		if (titleProcessIndictor != null) {
			if (isVisible) {
				titleProcessIndictor.setVisibility(View.VISIBLE);
			} else {
				titleProcessIndictor.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// This runs on every onStart, so a full-screen flag changed while the activity was hidden
		// takes effect when it returns.
		enableFullScreen(PreferencesStore.fullScreenFlag);
		
	    // onStop releases the lock only if it is held, so a flag changed in between does no harm.
	    if (PreferencesStore.wakeLock) 
	    	this.mWakeLock.acquire();
	}
	  

	@Override
	protected void onStop() {
	    if (this.mWakeLock.isHeld()) 
	    	this.mWakeLock.release();	
	    
		super.onStop();
	}
	
	protected void saveFullScreenFlag() {
		SharedPreferences settings = getSharedPreferences(Constants.CONFIG_PREFS_NAME, MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();

	    editor.putBoolean(Constants.CONFIG_FULLSCREEN_KEY, PreferencesStore.fullScreenFlag);	
        	
   		editor.commit();		
	}
	
	/**
	 * super is not called, so the window's own title stays unchanged; a layout without
	 * R.id.myTitle simply ignores the call.
	 */
	@Override
	public void setTitle(CharSequence title)
	{
		TextView titleTextView = (TextView) findViewById(R.id.myTitle);
		
		if (titleTextView != null) {
			titleTextView.setText(title);
		}
	}
	
	/**
	 * The layout must contain R.id.back_button; otherwise findViewById returns null and
	 * setOnClickListener throws. The click goes through back(), so subclasses can override what it
	 * does.
	 */
	protected void installBackButtonCallback() {
		ImageButton backButton = (ImageButton) findViewById(R.id.back_button);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
	}
	
	protected void back() {
		finish();		
	}
	
	/**
	 * The opposite flag is cleared before the new one is added, so the window never carries both
	 * at once.
	 */
	protected void enableFullScreen(boolean enableFullScree) {
		if (enableFullScree) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);	
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);	
		}
	}
	
	class LoadSkinsThread extends Thread {
		@Override
		public void run() {
			FileInputStream fis = null;
			try {
				fis = openFileInput(Constants.THEME_BLACK_CSS_FILE);
				// The buffer is sized from available() and filled by a single read, then decoded
				// with the platform default charset.
				int size = fis.available();
				byte[] buffer = new byte[size];	
				fis.read(buffer);			
				PreferencesStore.themeNightCSS = new String(buffer);
				PreferencesStore.isThemeCSSLoaded = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);			
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				loadSkinsThread = null;
			}
		}
	}
}
