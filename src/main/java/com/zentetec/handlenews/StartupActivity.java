/*
 * Shows a startup screen while a background thread initializes the web client and then the client,
 * reporting progress to the main-thread handler through three message codes. The handler either
 * opens the online sites screen, opens the offline sites screen when external storage is mounted,
 * or shows a close-only error dialog when it is not. After sending its outcome, the thread records
 * an "open" event. At most once per 24 hours it also starts a second thread that deletes image
 * cache files older than 24 hours.
 */
package com.zentetec.handlenews;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.dorterix.nanopage.engine.DataFetchProfile;
import com.dorterix.nanopage.watch.EventWatchData;
import com.dorterix.nanopage.watch.WatchData;
import com.dorterix.nanopage.watch.WatchDog;

import java.io.File;

import net.youmi.android.AdManager;

public class StartupActivity extends Activity {
	static final int MSG_PART_INIT = 0;
	static final int MSG_OK = 1;
	static final int MSG_ERROR = 2;

	private final int DIALOG_NO_NETWORK_AND_NO_SDCARD = 0;
	
	static {
		AdManager.init("YOUR_APP_ID", "YOUR_APP_SECRET", 60, false,
				"2.1");
	}

	/**
	 * Created while the activity is constructed, so it is bound to the main looper and
	 * handleMessage runs on the UI thread. This is why the worker thread sends message codes
	 * instead of touching views itself.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case MSG_PART_INIT:
					TextView tv = (TextView) findViewById(R.id.init_text);
					tv.setText(R.string.connect);
					break;
				case MSG_OK:
					Intent i = new Intent();
					i.setClass(getApplicationContext(),
							NanopageSitesActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
					break;
				case MSG_ERROR:
					// Without mounted external storage there is no offline fallback, so only the
					// error dialog is shown; otherwise the offline screen is opened with
					// is_from_start set to true.
					if (!Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						showDialog(DIALOG_NO_NETWORK_AND_NO_SDCARD);
					} else {
						i = new Intent();
						i.setClass(getApplicationContext(),
								NanopageOfflineSitesActivity.class);
						i.putExtra("is_from_start", true);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish();
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				// Any exception while switching screens is printed and saved through WatchDog
				// instead of crashing the activity.
				e.printStackTrace();
				WatchDog.saveExceptionWatchData(e);
			}
		}

	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.startup);

		// Initialization runs off the UI thread. If initWebClientIfNecessary fails, MSG_ERROR is
		// sent and the thread returns at once, skipping initClient, the open event and cache
		// cleanup.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Context context = getApplicationContext();
				
				if (!Utils.initWebClientIfNecessary(context)) {
					mHandler.sendEmptyMessage(MSG_ERROR);
					return;
				}
				mHandler.sendEmptyMessage(MSG_PART_INIT);

				if (Utils.initClient(context)) {
					mHandler.sendEmptyMessage(MSG_OK);
				} else {
					mHandler.sendEmptyMessage(MSG_ERROR);
				}
				
				// MSG_OK or MSG_ERROR has already been sent, so the screen may be switching while
				// the event is saved and cleanup is checked.
				EventWatchData data = new EventWatchData(System
						.currentTimeMillis(), WatchData.sNetworkMode,
						"open", "open");
				data.save();
				deleteCacheFiles();
			}

		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_NO_NETWORK_AND_NO_SDCARD:
			dialog = new AlertDialog.Builder(StartupActivity.this).setTitle(
					R.string.init_nanopage_error_title_and_no_sdcard).setMessage(
					R.string.init_nanopage_error_and_no_sdcard)
					.setNegativeButton(R.string.alert_dialog_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									try {
										// A failure here is printed and ignored so that finish()
										// still runs.
										dismissDialog(DIALOG_NO_NETWORK_AND_NO_SDCARD);
									} catch (Exception e) {
										e.printStackTrace();
									}
									finish();
								}
							}).create();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * Compares the current time with last_clean_cache_time, which reads as 0 when never stored, so
	 * the first run always cleans. Example: last clean at T and now T+86,400,001 ms exceeds
	 * 86,400,000, so cleanup starts. The timestamp is committed right after the thread starts, not
	 * when it finishes.
	 */
	void deleteCacheFiles() {
		// 每24小时删除大于24小时的缓存文件
		SharedPreferences settings = getSharedPreferences("nanopage_config",
				MODE_PRIVATE);

		if (System.currentTimeMillis()
				- settings.getLong("last_clean_cache_time", 0) > 1000 * 60 * 60 * 24) {
			new DeleteCacheFilesThread().start();
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("last_clean_cache_time", System.currentTimeMillis());
			editor.commit();
		}
	}

	/**
	 * Deletes top-level entries in the image download directory whose modification time is more
	 * than 24 hours ago. Nothing happens when the path is null or the directory does not exist,
	 * and any exception is printed and logged.
	 */
	class DeleteCacheFilesThread extends Thread {
		@Override
		public void run() {
			try {
				DataFetchProfile profile = AppRuntime.getWebClient().getDataFetchProfile();
				String dir = profile.getImageDownloadPath();
				if (dir != null) {
					File file = new File(dir);
					int deleteCount = 0;
					if (file.exists()) {
						for (File f : file.listFiles()) {
							if (f.lastModified() + 1000 * 60 * 60 * 24 < System
									.currentTimeMillis()) {
								f.delete();
								deleteCount++;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
			}
		}
	}
}
