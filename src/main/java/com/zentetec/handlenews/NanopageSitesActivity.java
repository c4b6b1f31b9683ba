/*
 * Builds the home grid of news blocks and runs the work around it: a WeiboSite block and a stock
 * block that each appear at most once, the favorite sites held by FavoriteManager, the feed sites
 * held by FeedSitesManager, and a trailing cell that opens more sites. Startup either builds the
 * adapter at once or, when FavoriteManager is not yet initialised, waits for RestoreDataThread to
 * set up the web client and post to mRestoreHandler, which then runs the same steps. Those steps
 * start the logo loader, fetch or merge the server site list through RefreshTask and
 * UpdateSitesTask, check for a new version and show one-off dialogs. mWeiboBlockCount and
 * mStockBlockCount are the offsets that SitesAdapter, removeBlock and downloadBlock all use to
 * turn a grid position into a site. Each background job kept in a field is non-null while it runs
 * and is cleared when it ends, and that null check is what stops a second copy from starting.
 */
package com.zentetec.handlenews;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.i9i8.provider.Nanopage;
import com.mobclick.android.MobclickAgent;
import com.dorterix.nanopage.engine.Site;
import com.dorterix.nanopage.engine.StockSite;
import com.dorterix.nanopage.engine.UpdateVersionInfo;
import com.dorterix.nanopage.engine.WebClient;
import com.dorterix.nanopage.feed.FeedSite;
import com.dorterix.nanopage.watch.EventWatchData;
import com.dorterix.nanopage.watch.WatchData;
import com.dorterix.nanopage.watch.WatchDog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class NanopageSitesActivity extends CustomActivity {
	/**
	 * Package-visible static flag; when it is set, onStart redraws the grid and resets it to
	 * false.
	 */
	static boolean sIsStockDirty = false;
	private GridView mGridView = null;
	private SitesAdapter mAdapter = null;
	private FavoriteManager favManager = null;
	private FeedSitesManager feedSitesManager = null;
	/**
	 * Set while the logo thread runs; loadLogos starts a loader only when this is null, and the
	 * thread clears it itself on exit.
	 */
	private LoadLogosThread mLoadLogosThread = null;
	/**
	 * These task fields follow the same rule as mLoadLogosThread: non-null while the job runs,
	 * cleared when it ends, and checked for null by onStart, updateSites, updateVersion and
	 * refresh before a new one is started.
	 */
	private SubmitWatchDataThread submitWatchDataThread = null;
	private RefreshTask refreshTask = null;
	private UpdateSitesTask updateSiteTask = null;
	private UpdateVersionTask updateVersionTask = null;
	List<Site> mSiteList = null;
	/**
	 * Stop request for LoadLogosThread, set by removeBlock and onDestroy only while a loader
	 * exists; the loop checks it on each pass and the thread resets it to false as it exits.
	 */
	private boolean mStopLoadLogos = false;
	private UpdateVersionInfo mUpdateVersionInfo = null;
	/**
	 * When true, cells show delete buttons and small backgrounds, and taps do not open a block;
	 * the edit button toggles it and onStart turns it off.
	 */
	boolean isEditMode = false;
	private ImageButton mEditButton = null;
	/**
	 * 1 when the MyStock provider has at least one row, else 0; SitesAdapter recomputes it each
	 * time it is notified.
	 */
	private int mStockBlockCount = 0;
	private StockSite myStockSite = null;
	/**
	 * 1 or 0, set only by updateWeiboBlockCount; SitesAdapter does not recompute it on notify, so
	 * callers must update it before redrawing.
	 */
	private int mWeiboBlockCount = 0;
	/**
	 * Context menu item ids pack the grid position and the action as position *
	 * CONTEXT_MENU_MAX_ITEM_COUNT + action, so every action value must stay below 5; for example,
	 * removing position 3 gives id 18, which decodes to 18 / 5 = 3 and 18 % 5 = 3.
	 */
	private static final int CONTEXT_MENU_ACTION_ADD = 0;
	private static final int CONTEXT_MENU_ACTION_EDIT = 1;
	private static final int CONTEXT_MENU_ACTION_DOWNLOAD = 2;
	private static final int CONTEXT_MENU_ACTION_REMOVE = 3;
	private static final int CONTEXT_MENU_MAX_ITEM_COUNT = 5;

	/**
	 * Runs on the main thread so LoadLogosThread can ask for a redraw with message 0; other codes
	 * are ignored, and any exception is saved through WatchDog instead of crashing.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 0:
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				WatchDog.saveExceptionWatchData(e);
			}
		}
	};

	/**
	 * Non-null while RestoreDataThread runs; onStart does nothing while it is set, because the
	 * adapter and managers may not be ready yet.
	 */
	private RestoreDataThread restoreDataThread = null;

	/**
	 * Receives the outcome of RestoreDataThread: 0 means the web client is ready, so the adapter
	 * is built and the same startup sequence as onCreate's else branch runs; any other code
	 * restarts at StartupActivity with the activities above it cleared, and finishes this one.
	 */
	private final Handler mRestoreHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				mAdapter = new SitesAdapter(NanopageSitesActivity.this);
				mGridView.setAdapter(mAdapter);
				registerForContextMenu(mGridView);
				// The last cell is the more-sites entry and opens NanopageMoreSitesActivity with
				// the current language; other cells open their block only outside edit mode.
				mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						if (position >= 0) {
							try {
								if (position == mAdapter.getCount() - 1) {
									Intent i = new Intent();
									i.setClass(getApplicationContext(),
											NanopageMoreSitesActivity.class);
									i.putExtra("lang", lang);
									startActivity(i);
								} else {
									if (!isEditMode) {
										openBlock(position);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								Utils.logException(e);
							}
						}
					}
				});
				loadLogos();

				AppRuntime runtime = AppRuntime.getInstance();

				try {
					if (TestModeUtils.isTestMode) {
						setTitle(getTitle() + getString(R.string.test_mode));
					}
					// A cached list from an earlier fetch is merged straight away; without one, a
					// fetch is started, except while favManager.needUpload is set.
					mSiteList = (List<Site>) runtime.get("page://sites");
					if (mSiteList == null) {
						if (!favManager.needUpload) {
							refresh();
						}
					} else {
						updateSites();
					}

					// updateVersion throttles itself, so calling it on every start reaches the
					// server only once per VERSION_CHECK_TIME_INTERVAL.
					updateVersion();
				} catch (Exception e) {
					e.printStackTrace();
					Utils.logException(e);

					try {
						showDialog(DIALOG_NETWORK_ERROR);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}

				try {
					mUpdateVersionInfo = (UpdateVersionInfo) runtime
							.get("download://apk");
					if (mUpdateVersionInfo != null
							&& mUpdateVersionInfo.getUrl() != null) {
						long time = System.currentTimeMillis();

						// The update prompt appears at most once every 5 days
						// (UPDATE_TIME_INTERVAL, 432,000,000 ms). A stored timestamp of 0 means the
						// prompt has never been shown.
						if (PreferencesStore.versionUpdateTimestamp == 0
								|| time
										- PreferencesStore.versionUpdateTimestamp >= Constants.UPDATE_TIME_INTERVAL) {
							try {
								showDialog(DIALOG_UPDATE_APK);
							} catch (Exception e2) {
								e2.printStackTrace();
							}

							PreferencesStore.versionUpdateTimestamp = time;

							SharedPreferences settings = getSharedPreferences(
									"nanopage_config",
									MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putLong(
									"version_update_timestamp",
									PreferencesStore.versionUpdateTimestamp);
							editor.commit();
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					Utils.logException(e1);
				}

				// The current version name is compared with the one saved on the last run, and any
				// mismatch counts as a new version.
				String version = getString(R.string.app_version_name);
				SharedPreferences settings = getSharedPreferences(
						"nanopage_config", MODE_PRIVATE);
				String lastVersion = settings.getString(
						"last_version", "");

				boolean isNewVersion = true;
				if (version.equals(lastVersion)) {
					isNewVersion = false;
				}

				// install_shortcut defaults to true, so the shortcut prompt appears on the first
				// start and the flag is then cleared; the changelog is offered only on starts
				// where the shortcut prompt was not shown.
				boolean installShortcut = settings.getBoolean(
						"install_shortcut",
						true);
				if (installShortcut) {
					try {
						showDialog(DIALOG_INSTALL_SHORTCUT);
					} catch (Exception e) {
						e.printStackTrace();
					}

					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean(
							"install_shortcut",
							false);
					editor.commit();
				} else {
					if (isNewVersion && PreferencesStore.shouldShowChangeLog) {
						try {
							showDialog(DIALOG_SHOW_CHANGELOG);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				// Saving the version after the dialogs means the changelog is offered once per
				// version change.
				if (isNewVersion) {
					// 保存 last par 
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(
							"last_version",
							version);
					editor.commit();
				}
			} else {
				// Web client setup failed, so startup is redone from StartupActivity.
				Intent i = new Intent(getApplicationContext(), StartupActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		}
	};

	/**
	 * Redraws the grid when the stock list or the Weibo account changes elsewhere. A stock change
	 * needs only a redraw, because the adapter reloads the stock block on notify; a Weibo change
	 * must recount mWeiboBlockCount first.
	 */
	private BroadcastReceiver mListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Until the restore has built the adapter there is nothing to redraw; the adapter
			// counts both blocks when it is built.
			if (mAdapter == null) {
				return;
			}
			String action = intent.getAction();
			if (action
					.equals("com.zentetec.handlenews.my_stock_list.changed")) {
				mAdapter.notifyDataSetChanged();
			} else if (action
					.equals("com.zentetec.handlenews.weibo_account.changed")) {
				updateWeiboBlockCount();
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// Skipped while a restore runs. Otherwise, returning to this screen leaves edit mode,
		// restoring the edit icon for the current theme and saving favorites. Every branch
		// redraws, so block counts and names are fresh; the dirty flags are only reset.
		if (restoreDataThread == null) {
			if (isEditMode) {
				isEditMode = !isEditMode;

				if (PreferencesStore.currentThemeBlack) {
					mEditButton
							.setImageResource(R.drawable.edit_night_selector);
				} else if (PreferencesStore.currentSkin
						.equals("pink")) {
					mEditButton.setImageResource(R.drawable.edit_pink_selector);
				} else if (PreferencesStore.currentSkin
						.equals("black")) {
					mEditButton
							.setImageResource(R.drawable.edit_black_selector);
				} else if (PreferencesStore.currentSkin
						.equals("red")) {
					mEditButton.setImageResource(R.drawable.edit_red_selector);
				} else {
					mEditButton.setImageResource(R.drawable.edit_selector);
				}

				favManager.save();

				mAdapter.notifyDataSetChanged();
			} else if (feedSitesManager.isDirty) {
				mAdapter.notifyDataSetChanged();

				feedSitesManager.isDirty = false;
			} else if (sIsStockDirty) {
				mAdapter.notifyDataSetChanged();

				sIsStockDirty = false;
			} else {
				mAdapter.notifyDataSetChanged();
			}

			if (favManager.needUpload) {
				favManager.uploadFavorite();
			}

			// Fewer loaded logos than sites means some logos are still missing, so the loader is
			// started again.
			if (favManager.getSiteLogoSize() < favManager.getSiteSize()) {
				loadLogos();
			}

			// Only one watch-data upload thread runs at a time; it clears this field when it
			// finishes.
			if (submitWatchDataThread == null) {
				submitWatchDataThread = new SubmitWatchDataThread();
				submitWatchDataThread.start();
			}
		}
	}

	/**
	 * keySeq gathers volume-key presses for the test-mode check, and trafficKeySeq gathers other
	 * keys for the hidden traffic menu; onKeyDown feeds both.
	 */
	private ArrayList<Integer> keySeq = new ArrayList<Integer>();
	private ArrayList<Integer> trafficKeySeq = new ArrayList<Integer>();
	/**
	 * Read once when the activity object is constructed and passed on to
	 * NanopageMoreSitesActivity.
	 */
	private String lang = PreferencesStore.preferLocale;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// The theme has to be applied before setContentView inflates the layout, or the chosen
		// skin would not take effect.
		if (PreferencesStore.currentThemeBlack) {
			setTheme(R.style.Theme_Black_Custom);
		} else {
			if (PreferencesStore.currentSkin
					.equals("pink")) {
				setTheme(R.style.Theme_Light_PINK);
			} else if (PreferencesStore.currentSkin
					.equals("black")) {
				setTheme(R.style.Theme_Light_BLACK);
			} else if (PreferencesStore.currentSkin
					.equals("red")) {
				setTheme(R.style.Theme_Light_RED);
			} else {
				setTheme(R.style.Theme_Light_CustomeTitleBar);
			}
		}

		setContentView(R.layout.nanopage_main);
		installBackButtonCallback();

		// The receiver is registered here and unregistered in onDestroy, so it lives exactly as
		// long as the activity.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.zentetec.handlenews.my_stock_list.changed");
		intentFilter
				.addAction("com.zentetec.handlenews.weibo_account.changed");

		registerReceiver(mListener, intentFilter);

		mEditButton = (ImageButton) findViewById(R.id.font_button);
		mEditButton.setVisibility(View.VISIBLE);
		// Toggles edit mode. Leaving edit mode saves favorites, restores the edit icon for the
		// theme and reloads logos when some are still missing; entering it shows the done icon.
		mEditButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isEditMode = !isEditMode;
				mAdapter.notifyDataSetChanged();

				if (!isEditMode) {
					favManager.save();

					if (PreferencesStore.currentThemeBlack) {
						mEditButton
								.setImageResource(R.drawable.edit_night_selector);
					} else if (PreferencesStore.currentSkin
							.equals("pink")) {
						mEditButton
								.setImageResource(R.drawable.edit_pink_selector);
					} else if (PreferencesStore.currentSkin
							.equals("black")) {
						mEditButton
								.setImageResource(R.drawable.edit_black_selector);
					} else if (PreferencesStore.currentSkin
							.equals("red")) {
						mEditButton
								.setImageResource(R.drawable.edit_red_selector);
					} else {
						mEditButton.setImageResource(R.drawable.edit_selector);
					}

					if (favManager.getSiteLogoSize() < favManager.getSiteSize()) {
						loadLogos();
					}
				} else {
					if (PreferencesStore.currentThemeBlack) {
						mEditButton
								.setImageResource(R.drawable.done_night_selector);
					} else if (PreferencesStore.currentSkin
							.equals("pink")) {
						mEditButton
								.setImageResource(R.drawable.done_pink_selector);
					} else if (PreferencesStore.currentSkin
							.equals("black")) {
						mEditButton
								.setImageResource(R.drawable.done_black_selector);
					} else if (PreferencesStore.currentSkin
							.equals("red")) {
						mEditButton
								.setImageResource(R.drawable.done_red_selector);
					} else {
						mEditButton.setImageResource(R.drawable.done_selector);
					}
				}
			}
		});
		mGridView = (GridView) findViewById(R.id.sites);

		if (PreferencesStore.currentThemeBlack) {
			mEditButton.setImageResource(R.drawable.edit_night_selector);
		} else if (PreferencesStore.currentSkin
				.equals("pink")) {
			mEditButton.setImageResource(R.drawable.edit_pink_selector);
		} else if (PreferencesStore.currentSkin
				.equals("black")) {
			mEditButton.setImageResource(R.drawable.edit_black_selector);
		} else if (PreferencesStore.currentSkin
				.equals("red")) {
			mEditButton.setImageResource(R.drawable.edit_red_selector);
		} else {
			mEditButton.setImageResource(R.drawable.edit_selector);
		}

		feedSitesManager = FeedSitesManager.getInstance();
		feedSitesManager.init(getApplicationContext());

		// FavoriteManager is a shared singleton. When it is not initialised, the adapter can only
		// be built after RestoreDataThread finishes; otherwise everything is set up now.
		favManager = FavoriteManager.getInstance();
		if (!favManager.isInited) {
			restoreData();
		} else {
			// From here to the end of onCreate the steps match the message-0 branch of
			// mRestoreHandler; keep the two in step when changing either.
			mAdapter = new SitesAdapter(this);
			mGridView.setAdapter(mAdapter);
			registerForContextMenu(mGridView);

			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					if (position >= 0) {
						try {
							if (position == mAdapter.getCount() - 1) {
								Intent i = new Intent();
								i.setClass(getApplicationContext(),
										NanopageMoreSitesActivity.class);
								i.putExtra("lang", lang);
								startActivity(i);
							} else {
								if (!isEditMode) {
									openBlock(position);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							Utils.logException(e);
						}
					}
				}
			});
			loadLogos();

			AppRuntime runtime = AppRuntime.getInstance();

			try {
				if (TestModeUtils.isTestMode) {
					setTitle(getTitle() + getString(R.string.test_mode));
				}
				mSiteList = (List<Site>) runtime.get("page://sites");
				if (mSiteList == null) {
					if (!favManager.needUpload) {
						refresh();
					}
				} else {
					updateSites();
				}

				updateVersion();
			} catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);

				try {
					showDialog(DIALOG_NETWORK_ERROR);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

			try {
				mUpdateVersionInfo = (UpdateVersionInfo) runtime
						.get("download://apk");
				if (mUpdateVersionInfo != null
						&& mUpdateVersionInfo.getUrl() != null) {
					long time = System.currentTimeMillis();

					if (PreferencesStore.versionUpdateTimestamp == 0
							|| time
									- PreferencesStore.versionUpdateTimestamp >= Constants.UPDATE_TIME_INTERVAL) {
						try {
							showDialog(DIALOG_UPDATE_APK);
						} catch (Exception e2) {
							e2.printStackTrace();
						}

						PreferencesStore.versionUpdateTimestamp = time;

						SharedPreferences settings = getSharedPreferences(
								"nanopage_config",
								MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putLong(
								"version_update_timestamp",
								PreferencesStore.versionUpdateTimestamp);
						editor.commit();
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				Utils.logException(e1);
			}

			String version = getString(R.string.app_version_name);
			SharedPreferences settings = getSharedPreferences(
					"nanopage_config", MODE_PRIVATE);
			String lastVersion = settings.getString(
					"last_version", "");

			boolean isNewVersion = true;
			if (version.equals(lastVersion)) {
				isNewVersion = false;
			}

			boolean installShortcut = settings
					.getBoolean(
							"install_shortcut",
							true);
			if (installShortcut) {
				try {
					showDialog(DIALOG_INSTALL_SHORTCUT);
				} catch (Exception e) {
					e.printStackTrace();
				}

				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(
						"install_shortcut",
						false);
				editor.commit();
			} else {
				if (isNewVersion && PreferencesStore.shouldShowChangeLog) {
					try {
						showDialog(DIALOG_SHOW_CHANGELOG);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			if (isNewVersion) {
				// 保存 last par 
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("last_version",
						version);
				editor.commit();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);
	}

	/**
	 * Favorites are saved on every pause, so edits are stored before the activity can be stopped
	 * or killed.
	 */
	@Override
	protected void onPause() {
		favManager.save();
		super.onPause();

		MobclickAgent.onPause(this);
	}

	/**
	 * Starts at most one restore thread; a second call while one runs does nothing.
	 */
	public void restoreData() {
		if (restoreDataThread == null) {
			restoreDataThread = new RestoreDataThread();
			restoreDataThread.start();
		}
	}

	/**
	 * Runs web client setup off the main thread and reports to mRestoreHandler, 0 for ready and 1
	 * for failed, so that all view work happens on the main thread.
	 */
	class RestoreDataThread extends Thread {
		public void run() {
			boolean inited = Utils
					.initWebClientIfNecessary(getApplicationContext());
			if (inited) {
				mRestoreHandler.sendEmptyMessage(0);
			} else {
				mRestoreHandler.sendEmptyMessage(1);
			}

			// The field is cleared after the message is posted, which lets onStart do its work
			// again once the restore has been reported.
			restoreDataThread = null;
		}
	}

	/**
	 * The running fetch is cancelled and the logo loader is asked to stop; neither is waited for.
	 * The receiver is unregistered to match registerReceiver in onCreate.
	 */
	@Override
	protected void onDestroy() {
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}

		if (mLoadLogosThread != null) {
			mStopLoadLogos = true;
		}

		unregisterReceiver(mListener);

		super.onDestroy();
	}

	/**
	 * Volume keys build keySeq and leave trafficKeySeq alone. Any other key clears keySeq and is
	 * appended to trafficKeySeq, except MENU, which clears it. A completed test-mode sequence
	 * turns test mode on and ends the process; a completed traffic sequence toggles the hidden
	 * traffic menu. Back goes through back() instead of the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			keySeq.add(keyCode);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			keySeq.add(keyCode);
		} else {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				trafficKeySeq.clear();
			} else {
				trafficKeySeq.add(keyCode);
			}

			keySeq.clear();
		}

		if (TestModeUtils.checkKeySeq(keySeq)) {
			TestModeUtils.setTestMode(this, true);

			// Ends the whole process right after test mode is stored, so the return below is not
			// reached.
			System.exit(0);

			return true;
		} else if (isTrafficCounterKeySeq(trafficKeySeq)) {
			isShowNetworkTrafficMenu = !isShowNetworkTrafficMenu;

			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs Utils.clearMemoryCache and Utils.trimCache off the main thread; back() and the Clear
	 * button of the exit dialog start it.
	 */
	class ClearCacheThread extends Thread {
		@Override
		public void run() {
			Utils.clearMemoryCache();
			Utils.trimCache(getApplicationContext());
		}
	}

	/**
	 * Builds a per-cell context menu for the grid only. The Weibo and stock blocks offer edit and
	 * remove, feed and plain sites offer download and remove, and the trailing more-sites cell
	 * gets no menu because getItem returns null for it.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Removes any items the superclass added, so only this cell's entries remain.
		menu.clear();

		if (v != mGridView) {
			return;
		}

		if (!(menuInfo instanceof AdapterView.AdapterContextMenuInfo)) {
			return;
		}

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position;
		Site s = (Site) mAdapter.getItem(position);
		if (s == null) {
			return;
		}

		// The specific block types are tested first, and only a site matching none of them reaches
		// the final plain Site branch.
		if (s instanceof WeiboSite) {
			menu
					.setHeaderTitle(R.string.home_menu_title);
			menu.add(0, position * CONTEXT_MENU_MAX_ITEM_COUNT
					+ CONTEXT_MENU_ACTION_EDIT,
					0, R.string.home_menu_weibo_edit);
			menu.add(0, position * CONTEXT_MENU_MAX_ITEM_COUNT
					+ CONTEXT_MENU_ACTION_REMOVE,
					0, R.string.home_menu_remove);
		} else if (s instanceof StockSite) {
			menu
					.setHeaderTitle(R.string.home_menu_title);
			menu.add(0, position * CONTEXT_MENU_MAX_ITEM_COUNT
					+ CONTEXT_MENU_ACTION_EDIT,
					0, R.string.home_menu_stock_edit);
			menu.add(0, position * CONTEXT_MENU_MAX_ITEM_COUNT
					+ CONTEXT_MENU_ACTION_REMOVE,
					0, R.string.home_menu_remove);
		} else if (s instanceof FeedSite) {
			menu
					.setHeaderTitle(R.string.home_menu_title);
			menu.add(0, position * CONTEXT_MENU_MAX_ITEM_COUNT
					+ CONTEXT_MENU_ACTION_DOWNLOAD,
					0, R.string.home_menu_download);
			menu.add(0, position * CONTEXT_MENU_MAX_ITEM_COUNT
					+ CONTEXT_MENU_ACTION_REMOVE,
					0, R.string.home_menu_remove);
		} else if (s instanceof Site) {
			menu
					.setHeaderTitle(R.string.home_menu_title);
			menu.add(0, position * CONTEXT_MENU_MAX_ITEM_COUNT
					+ CONTEXT_MENU_ACTION_DOWNLOAD,
					0, R.string.home_menu_download);
			menu.add(0, position * CONTEXT_MENU_MAX_ITEM_COUNT
					+ CONTEXT_MENU_ACTION_REMOVE,
					0, R.string.home_menu_remove);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Decodes the id built in onCreateContextMenu: id 18 gives position 3 and action 3, which
		// is remove.
		int position = item.getItemId() / CONTEXT_MENU_MAX_ITEM_COUNT;
		int action = item.getItemId() % CONTEXT_MENU_MAX_ITEM_COUNT;

		// ADD falls through to the edit path; the menus built above create no ADD items.
		switch (action) {
		case CONTEXT_MENU_ACTION_ADD:
		case CONTEXT_MENU_ACTION_EDIT:
			editBlock(position);
			break;
		case CONTEXT_MENU_ACTION_DOWNLOAD:
			downloadBlock(position);
			break;
		case CONTEXT_MENU_ACTION_REMOVE:
			removeBlock(position);
			break;
		default:
			break;
		}

		// Returns true for every item, so the selection counts as handled.
		return true;
	}

	/**
	 * Returns true only when the list holds exactly N, E, T, W, O, R, K, and clears it on a match.
	 * Once seven keys collect without a match, the list is cleared too, so a stray key spoils the
	 * attempt: X then N E T W O R fills seven slots and is cleared, leaving only K after the next
	 * press.
	 */
	protected boolean isTrafficCounterKeySeq(ArrayList<Integer> keySeq) {
		boolean ret = false;

		if (keySeq.size() == 7) {
			if (keySeq.get(0) == KeyEvent.KEYCODE_N
					&& keySeq.get(1) == KeyEvent.KEYCODE_E
					&& keySeq.get(2) == KeyEvent.KEYCODE_T
					&& keySeq.get(3) == KeyEvent.KEYCODE_W
					&& keySeq.get(4) == KeyEvent.KEYCODE_O
					&& keySeq.get(5) == KeyEvent.KEYCODE_R
					&& keySeq.get(6) == KeyEvent.KEYCODE_K) {
				ret = true;
				keySeq.clear();
			}
		}

		if (!ret) {
			if (keySeq.size() >= 7) {
				keySeq.clear();
			}
		}

		return ret;
	}

	/**
	 * Logs a close event, then either asks about clearing the cache or, when the user chose not to
	 * be asked, applies the saved clear_cache choice and finishes.
	 */
	protected void back() {
		EventWatchData data = new EventWatchData(System.currentTimeMillis(),
				WatchData.sNetworkMode, "close", "close");
		data.save();

		if (PreferencesStore.showClearCacheDlg) {
			try {
				showDialog(DIALOG_CLEAR_CACHE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (PreferencesStore.clearCache) {
				new ClearCacheThread().start();
			}

			finish();
		}
	}

	/**
	 * These are managed dialogs: the activity calls this once per id and reuses the result for
	 * later showDialog calls, so values read while building, such as the update tip or the
	 * changelog flag, are those from the first showing.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_NETWORK_ERROR:
			return new AlertDialog.Builder(NanopageSitesActivity.this)
					.setTitle(R.string.no_connection_title)
					.setMessage(R.string.no_connection_tip)
					.setNegativeButton(R.string.alert_dialog_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									try {
										dismissDialog(DIALOG_NETWORK_ERROR);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).create();
		case DIALOG_INIT_ERROR:
			return new AlertDialog.Builder(NanopageSitesActivity.this)
					.setTitle(R.string.init_update_stock_info_error_title)
					.setMessage(R.string.init_update_stock_info_error_msg)
					.setNegativeButton(R.string.alert_dialog_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									try {
										dismissDialog(DIALOG_INIT_ERROR);
									} catch (Exception e) {
										e.printStackTrace();
									}

									finish();
								}
							}).create();
		// The exit dialog built from check_dialog; Clear starts ClearCacheThread before finishing,
		// while Don't clear finishes without it.
		case DIALOG_CLEAR_CACHE: {
			LayoutInflater inflater = LayoutInflater
					.from(NanopageSitesActivity.this);

			View view = inflater.inflate(R.layout.check_dialog, null);

			TextView message = (TextView) view.findViewById(R.id.message);
			message.setText(R.string.exit_msg);

			CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
			checkBox.setText(R.string.check_msg);
			checkBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// The checkbox changes only the in-memory flag. The Clear and Don't
							// clear buttons save it together with the chosen clear_cache value,
							// which back() then applies without asking again; Cancel unticks it.
							PreferencesStore.showClearCacheDlg = !isChecked;
						}
					});

			return new AlertDialog.Builder(NanopageSitesActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert).setTitle(
							R.string.exit_title).setView(view).setPositiveButton(
							R.string.alert_dialog_clear,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									try {
										dismissDialog(DIALOG_CLEAR_CACHE);

										new ClearCacheThread().start();

										// Only a ticked box, which makes the flag false, is
										// written; with the box unticked the stored settings stay
										// as they were and the dialog appears again next time.
										if (!PreferencesStore.showClearCacheDlg) {
											SharedPreferences settings = getSharedPreferences(
													"nanopage_config",
													MODE_PRIVATE);
											SharedPreferences.Editor editor = settings
													.edit();
											editor
													.putBoolean(
															"show_clear_cache_dlg",
															PreferencesStore.showClearCacheDlg);
											editor
													.putBoolean(
															"clear_cache",
															true);
											editor.commit();
											PreferencesStore.clearCache = true;
										}

										finish();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).setNeutralButton(R.string.alert_dialog_not_clear,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									try {
										dismissDialog(DIALOG_CLEAR_CACHE);

										if (!PreferencesStore.showClearCacheDlg) {
											SharedPreferences settings = getSharedPreferences(
													"nanopage_config",
													MODE_PRIVATE);
											SharedPreferences.Editor editor = settings
													.edit();
											editor
													.putBoolean(
															"show_clear_cache_dlg",
															PreferencesStore.showClearCacheDlg);
											editor
													.putBoolean(
															"clear_cache",
															false);
											editor.commit();
											PreferencesStore.clearCache = false;
										}

										finish();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Unticking fires the listener above, which sets
									// showClearCacheDlg back to true, so a tick followed by Cancel
									// is not kept.
									checkBox.setChecked(false);
									try {
										dismissDialog(DIALOG_CLEAR_CACHE);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).create();
		}
		// Falls back to a default message when the server gave no tip. OK opens the download URL
		// with ACTION_VIEW, and both buttons drop mUpdateVersionInfo.
		case DIALOG_UPDATE_APK:
			if (mUpdateVersionInfo.getTip() == null) {
				mUpdateVersionInfo.setTip(getString(R.string.new_version_tip));
			}
			return new AlertDialog.Builder(NanopageSitesActivity.this).setTitle(
					R.string.new_version_title).setMessage(
					mUpdateVersionInfo.getTip()).setPositiveButton(
					R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							try {
								dismissDialog(DIALOG_UPDATE_APK);
							} catch (Exception e) {
								e.printStackTrace();
							}

							Intent intent = new Intent();
							// 指定intent的访问地址
							intent.setData(Uri
									.parse(mUpdateVersionInfo.getUrl()));
							// 指定intent的action
							intent.setAction(Intent.ACTION_VIEW);
							// 开始访问
							startActivity(intent);
							mUpdateVersionInfo = null;
						}
					}).setNegativeButton(R.string.alert_dialog_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							try {
								dismissDialog(DIALOG_UPDATE_APK);
							} catch (Exception e) {
								e.printStackTrace();
							}
							mUpdateVersionInfo = null;
						}
					}).create();
		// Asks the launcher to add a home-screen shortcut: the INSTALL_SHORTCUT broadcast carries
		// an intent for StartupActivity, the app name and, when the application icon is a
		// BitmapDrawable, its bitmap; other icon types are left out.
		case DIALOG_INSTALL_SHORTCUT:
			return new AlertDialog.Builder(NanopageSitesActivity.this)
					.setTitle(R.string.install_shortcut_title).setMessage(
							R.string.install_shortcut_msg).setPositiveButton(
							R.string.alert_dialog_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										dismissDialog(DIALOG_INSTALL_SHORTCUT);

										PackageManager pm = getPackageManager();
										String packageName = getPackageName();
										// The shortcut targets StartupActivity, so launches from
										// the home screen go through normal startup.
										Intent broadCastShortcutIntent = new Intent();
										broadCastShortcutIntent
												.setComponent(new ComponentName(
														NanopageSitesActivity.this,
														StartupActivity.class));

										Intent addShortcutIntent = new Intent();
										addShortcutIntent
												.putExtra(
														"android.intent.extra.shortcut.INTENT",
														broadCastShortcutIntent);
										addShortcutIntent
												.putExtra(
														"android.intent.extra.shortcut.NAME",
														getString(R.string.app_name));
										Drawable icon = pm
												.getApplicationIcon(packageName);
										if (icon instanceof BitmapDrawable) {
											BitmapDrawable bd = (BitmapDrawable) icon;
											addShortcutIntent.putExtra(
													"android.intent.extra.shortcut.ICON",
													bd.getBitmap());
										}
										addShortcutIntent
												.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
										sendBroadcast(addShortcutIntent);

										// Build.VERSION.SDK is the API level as a string; the
										// confirmation toast is shown only on level 3.
										if ("3".equals(Build.VERSION.SDK)) {
											Toast
													.makeText(
															getApplicationContext(),
															R.string.shortcut_created,
															Toast.LENGTH_SHORT)
													.show();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).setNegativeButton(R.string.alert_dialog_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										dismissDialog(DIALOG_INSTALL_SHORTCUT);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).create();
		// About dialog, with the version name formatted into about_version.
		case DIALOG_ABOUT: {
			LayoutInflater inflater = LayoutInflater
					.from(NanopageSitesActivity.this);
			View aboutView = inflater.inflate(R.layout.about_dialog, null);

			TextView version = (TextView) aboutView.findViewById(R.id.version);
			version.setText(String.format(
					getString(R.string.about_version),
					getString(R.string.app_version_name)));

			return new AlertDialog.Builder(NanopageSitesActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.app_name)
					.setIcon(R.drawable.mushroom)
					.setView(aboutView)
					.setNegativeButton(R.string.alert_dialog_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									try {
										dismissDialog(DIALOG_ABOUT);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).create();
		}
		// The changelog dialog; ticking its box stops the changelog from being offered on later
		// upgrades.
		case DIALOG_SHOW_CHANGELOG:
			// The flag as it was when the dialog was built, so Close can tell whether the box
			// changed it and write the preference only then.
			final boolean shouldShowChangeLog = PreferencesStore.shouldShowChangeLog;
			LayoutInflater inflater = LayoutInflater
					.from(NanopageSitesActivity.this);
			View view = inflater.inflate(R.layout.changelog_dialog, null);

			TextView version = (TextView) view.findViewById(R.id.version);
			version.setText(String.format(
					getString(R.string.change_log_current_version),
					getString(R.string.app_version_name)));

			CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
			checkBox.setText(R.string.check_msg);
			checkBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							PreferencesStore.shouldShowChangeLog = !isChecked;
						}
					});

			return new AlertDialog.Builder(NanopageSitesActivity.this).setTitle(
					String.format(
							getString(R.string.change_log_dialog_title),
							getString(R.string.app_name))).setView(view).setNegativeButton(
					R.string.alert_dialog_close,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							try {
								dismissDialog(DIALOG_SHOW_CHANGELOG);
							} catch (Exception e) {
								e.printStackTrace();
							}

							if (PreferencesStore.shouldShowChangeLog != shouldShowChangeLog) {
								SharedPreferences settings = getSharedPreferences(
										"nanopage_config",
										MODE_PRIVATE);
								SharedPreferences.Editor editor = settings
										.edit();
								editor
										.putBoolean(
												"should_show_change_log",
												PreferencesStore.shouldShowChangeLog);
								editor.commit();
							}
						}
					}).create();
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Options-menu ids; MENU_NETWORK_TRAFFIC is placed in group 1 so that onPrepareOptionsMenu can
	 * hide it.
	 */
	static final private int MENU_SETTINGS = 1;
	static final private int MENU_ABOUT = 2;
	static final private int MENU_DOWNLOAD_OFFLINE = 3;
	static final private int MENU_VIEW_OFFLINE = 4;
	static final private int MENU_VIEW_HISTORY = 5;
	static final private int MENU_NETWORK_TRAFFIC = 6;
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; each must be unique among
	 * them.
	 */
	static final private int DIALOG_NETWORK_ERROR = 3;
	static final private int DIALOG_INIT_ERROR = 4;
	static final private int DIALOG_CLEAR_CACHE = 6;
	static final private int DIALOG_UPDATE_APK = 7;
	static final private int DIALOG_INSTALL_SHORTCUT = 8;
	static final private int DIALOG_ABOUT = 9;
	static final private int DIALOG_SHOW_CHANGELOG = 11;

	/**
	 * Only true does anything. Offline mode needs mounted external storage, and pending favorite
	 * uploads are sent before NanopageOfflineSitesActivity opens with is_from_start set to false.
	 */
	public void switchOfflineMode(boolean offline) {
		if (offline) {
			// We don't allow the user to switch to Offline Mode
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				Toast
						.makeText(getApplicationContext(),
								R.string.no_sdcard_cant_goto_offline_mode,
								Toast.LENGTH_SHORT).show();
				return;
			}

			// switch user to Offline Mode
			if (favManager.needUpload) {
				favManager.uploadFavorite();
			}

			Intent i = new Intent();
			i.setClass(getApplicationContext(),
					NanopageOfflineSitesActivity.class);
			i.putExtra("is_from_start", false);
			startActivity(i);
		}
	}

	public void openBlock(int position) {
		Site site = (Site)mAdapter.getItem(position);

		if (site instanceof WeiboSite) {
			Intent i = new Intent();
			i.setClass(getApplicationContext(), SinaWeiboTabActivity.class);
			startActivity(i);
		} else {
		    String siteId = site.getSiteId();
			Intent i = new Intent();
			i.setClass(getApplicationContext(), NanopageReaderActivity.class);
			i.putExtra("site_name", site.getSiteName());
			i.putExtra("site_id", siteId);
			i.putExtra("is_offline", site.getIsOffline());
			i.putExtra("is_from_history", false);
			AppRuntime.getInstance().register("snippet://" + siteId, site);
			startActivity(i);
		}
	}

	/**
	 * Uses the same position ranges as SitesAdapter.getItem. Removing the Weibo block clears the
	 * stored login and provider rows; removing the stock block deletes every MyStock row, which
	 * makes the adapter drop that block on the next notify. The more-sites position matches no
	 * range and only redraws.
	 */
	public void removeBlock(int position) {
		if (position < 0) {
			return;
		}

		if (position < mWeiboBlockCount) {
			SharedPreferences settings = getSharedPreferences(
					"nanopage_config", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor
					.remove("weibo_user_id");
			editor
					.remove("weibo_login_user_id");
			editor
					.remove("weibo_user_name");
			editor
					.remove("weibo_login_user_password");
			editor
					.remove("weibo_access_token");
			editor
					.remove("weibo_access_token_secret");
			// weibo_hide_me keeps updateWeiboBlockCount at 0 even when the language starts with
			// "zh".
			editor.putBoolean(
					"weibo_hide_me", true);
			editor.commit();

			ContentResolver resolver = getContentResolver();
			resolver.delete(Nanopage.WeiboStatus.CONTENT_URI, null, null);
			resolver.delete(Nanopage.WeiboUser.CONTENT_URI, null, null);
			resolver.delete(Nanopage.WeiboMuteUser.CONTENT_URI, null, null);

			updateWeiboBlockCount();
		} else if (position < mWeiboBlockCount + mStockBlockCount) {
			ContentResolver contentResolver = getContentResolver();
			contentResolver.delete(Nanopage.MyStock.CONTENT_URI, null, null);
		} else if (position < mWeiboBlockCount + mStockBlockCount
				+ favManager.getSiteSize()) {
			// Index into FavoriteManager: with one Weibo and one stock block, position 4 is
			// favorite 2.
			int p = position - mStockBlockCount - mWeiboBlockCount;
			Site site = favManager.getSite(p);
			String siteId = site.getSiteId();
			favManager.removeFavorite(siteId);
			favManager.removeSite(p);

			// The logo list is kept index-aligned with the site list, so the logo at p is removed
			// with its site when it has already been loaded.
			if (p < favManager.getSiteLogoSize()) {
				favManager.removeSiteLogo(p);
			}

			// Removing a site shifts later indices, so a running loader is told to stop rather
			// than keep filling the shifted slots.
			if (mLoadLogosThread != null) {
				mStopLoadLogos = true;
			}
		} else if (position < mWeiboBlockCount + mStockBlockCount
				+ favManager.getSiteSize() + feedSitesManager.getSiteSize()) {
			// Feed index: with one Weibo block, one stock block and three favorites, position 6 is
			// feed 1.
			int p = position - favManager.getSiteSize() - mStockBlockCount
					- mWeiboBlockCount;

			feedSitesManager.removeSite(p);
		}

		// The redraw also reloads the stock block, so after a stock removal its count drops to 0.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Positions in the Weibo range are ignored; other blocks are looked up and passed to
	 * downloadOfflineNews.
	 */
	public void downloadBlock(int position) {
		if (position < mWeiboBlockCount) {
			return;
		}

		Site site = (Site)mAdapter.getItem(position);
		downloadOfflineNews(site);
	}

	/**
	 * Only the Weibo block and the current stock block can be edited. The stock check compares
	 * identity with myStockSite, which the adapter replaces on every notify, so the site must come
	 * from the adapter. Other sites are ignored.
	 */
	public void editBlock(int position) {
		Site site = (Site)mAdapter.getItem(position);

		if (site instanceof WeiboSite) {
			Intent i = new Intent();
			i.setClass(getApplicationContext(),
					BindWeiboActivity.class);
			i.putExtra("shoud_goto_sina_weibo", true);
			startActivity(i);
		} else if (site == myStockSite) {
			Intent i = new Intent(this, ChooseStocksActivity.class);
			startActivity(i);
		}
	}

	/**
	 * Starts an offline download of one site through DownloadService. A network mode starting with
	 * "wifi" or "mobile" is refused when the user has not allowed that network, while a null or
	 * other mode passes both checks. External storage must be mounted.
	 */
	private void downloadOfflineNews(Site site) {
		String networkType = WatchData.sNetworkMode == null ? "" : WatchData.sNetworkMode.toLowerCase();

		if (networkType.startsWith("wifi")
				&& !PreferencesStore.downloadByWifi) {
			Toast toast = Toast.makeText(getApplicationContext(),
					getString(R.string.allow_download_by_wifi_tip),
					Toast.LENGTH_LONG);
			toast.show();
		} else if (networkType.startsWith("mobile")
				&& !PreferencesStore.downloadByMobile) {
			Toast toast = Toast.makeText(getApplicationContext(),
					getString(R.string.allow_download_by_mobile_tip),
					Toast.LENGTH_LONG);
			toast.show();
		} else {
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				Toast toast = Toast.makeText(getApplicationContext(),
						getString(R.string.no_sdcard_tip), Toast.LENGTH_LONG);
				toast.show();
			} else {
				Toast toast = Toast
						.makeText(
								getApplicationContext(),
								getString(R.string.nanopage_downloading_offline_news_home),
								Toast.LENGTH_LONG);
				toast.show();

				try {
					Intent sIntent = new Intent(this,
							DownloadService.class);
					sIntent.setAction("com.zentetec.handlenews.ADD_DOWNLOAD_SITE"
							);
					Bundle extra = new Bundle();
					// The extras carry the site's id, name and URL, plus the image flag and page
					// count from preferences.
					extra.putString("site_id", site.getSiteId());
					extra.putString("site_name", site.getSiteName());
					extra.putString("site_url", site.getOriginalUrl());
					extra.putBoolean("with_image", PreferencesStore.downloadImages);
					extra.putInt("headline_count", PreferencesStore.downloadPageCount);

					// SITE_TYPE_FEED marks a feed site, SITE_TYPE_NAOPAGE a normal site
					if (site instanceof FeedSite) {
						extra.putInt("type", Constants.SITE_TYPE_FEED);
					} else {
						extra.putInt("type", Constants.SITE_TYPE_NAOPAGE);
					}

					sIntent.putExtras(extra);
					startService(sIntent);
				} catch (Exception e) {
					Utils.logException(e);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The third argument sets the display order; the traffic item is in group 1 and stays hidden
	 * until the key sequence shows it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SETTINGS, 3, R.string.menu_settings).setIcon(
				R.drawable.menu_settings);
		menu.add(0, MENU_DOWNLOAD_OFFLINE, 1,
				R.string.download_all_fav_sites).setIcon(R.drawable.menu_downloadoffline);
		menu.add(0, MENU_VIEW_OFFLINE, 2, R.string.to_offline)
				.setIcon(R.drawable.menu_viewoffline);
		menu.add(0, MENU_VIEW_HISTORY, 4, R.string.menu_view_history)
				.setIcon(R.drawable.menu_history);
		menu.add(1, MENU_NETWORK_TRAFFIC, 6, "流量统计");
		return true;
	}

	/**
	 * Static, so a traffic menu shown by the key sequence stays shown for every instance of this
	 * screen until the sequence is typed again.
	 */
	private static boolean isShowNetworkTrafficMenu = false;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Applied each time the menu is prepared, so a toggle made in onKeyDown shows on the next
		// opening.
		menu.setGroupVisible(1, isShowNetworkTrafficMenu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DOWNLOAD_OFFLINE: {
			// The same network and storage checks as downloadOfflineNews, but DownloadService is
			// asked for all favorite sites at once.
			String networkType = WatchData.sNetworkMode == null ? "" : WatchData.sNetworkMode.toLowerCase();

			if (networkType.startsWith("wifi")
					&& !PreferencesStore.downloadByWifi) {
				Toast toast = Toast.makeText(getApplicationContext(),
						getString(R.string.allow_download_by_wifi_tip),
						Toast.LENGTH_LONG);
				toast.show();
			} else if (networkType.startsWith("mobile")
					&& !PreferencesStore.downloadByMobile) {
				Toast toast = Toast.makeText(getApplicationContext(),
						getString(R.string.allow_download_by_mobile_tip),
						Toast.LENGTH_LONG);
				toast.show();
			} else {
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					Toast toast = Toast.makeText(getApplicationContext(),
							getString(R.string.no_sdcard_tip),
							Toast.LENGTH_LONG);
					toast.show();
				} else {
					Toast toast = Toast.makeText(getApplicationContext(),
							getString(R.string.downloading_all_fav_sites),
							Toast.LENGTH_LONG);
					toast.show();

					Intent sIntent = new Intent(NanopageSitesActivity.this,
							DownloadService.class);
					sIntent
							.setAction("com.zentetec.handlenews.DOWNLOAD_FAVORIATE_SITES");
					startService(sIntent);
				}
			}
		}
			break;
		case MENU_NETWORK_TRAFFIC:
			showTrafficCounter();
			break;
		case MENU_SETTINGS: {
			Intent i = new Intent(this, NanopagePreferenceActivity.class);
			startActivity(i);
		}
			break;
		case MENU_ABOUT:
			try {
				showDialog(DIALOG_ABOUT);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case MENU_VIEW_OFFLINE:
			switchOfflineMode(true);
			break;
		case MENU_VIEW_HISTORY:
			try {
				Intent i = new Intent(this, HistoryActivity.class);
				startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}

		return false;
	}

	public void showTrafficCounter() {
		Intent i = new Intent();
		i.setClass(getApplicationContext(), NanopageTrafficCounterActivity.class);
		startActivity(i);
	}

	/**
	 * Merges mSiteList into FavoriteManager, then syncs the provider in the background; an empty
	 * list does nothing. On a fresh install the existing sites are cleared and every server site
	 * becomes a favorite; otherwise only sites already marked as favorites are added again.
	 */
	public void updateSites() {
		int size = mSiteList.size();
		if (size > 0) {
			boolean forceRefresh = false;
			if (favManager.isFreshInstall) {
				forceRefresh = true;
				favManager.clearSites();
				favManager.setIsFreshInstall();
			}

			for (int i = 0; i < size; i++) {
				Site s = mSiteList.get(i);
				String id = s.getSiteId();
				if (forceRefresh || favManager.isFavoriated(id)) {
					favManager.addFavorite(id);
					favManager.addSite(s);
				}
			}

			// forceRefresh tells UpdateSitesTask to write every server site, matching the
			// favorites just added.
			if (updateSiteTask == null) {
				updateSiteTask = new UpdateSitesTask();
				updateSiteTask.execute(forceRefresh);
			}
		}
	}

	/**
	 * Checks the server at most once per VERSION_CHECK_TIME_INTERVAL, and a stored timestamp of 0
	 * means it was never checked. The timestamp is saved as soon as the task starts, whatever its
	 * result.
	 */
	public void updateVersion() {
		if (updateVersionTask == null) {
			long time = System.currentTimeMillis();

			if (PreferencesStore.versionCheckTimestamp == 0
					|| time - PreferencesStore.versionCheckTimestamp >= Constants.VERSION_CHECK_TIME_INTERVAL) {
				updateVersionTask = new UpdateVersionTask();
				updateVersionTask.execute();

				PreferencesStore.versionCheckTimestamp = time;

				SharedPreferences settings = getSharedPreferences(
						"nanopage_config", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor
						.putLong(
								"version_check_timestamp",
								PreferencesStore.versionCheckTimestamp);
				editor.commit();
			}
		}
	}

	/**
	 * Starts at most one site-list fetch.
	 */
	public void refresh() {
		if (refreshTask == null) {
			refreshTask = new RefreshTask();
			refreshTask.execute();
		}
	}

	/**
	 * Loads favorite logos into FavoriteManager, index-aligned with its sites. Missing files are
	 * downloaded to .nanopage/logos/<siteId>.png on external storage, and the local path is saved
	 * in the Site provider row. A site without a logo URL gets a null entry, so later indices
	 * still line up.
	 */
	private class LoadLogosThread extends Thread {
		public void run() {
			try {
				favManager.clearSiteLogos();

				boolean isFirstLoad = true;
				StringBuilder sb = new StringBuilder();
				sb.append(Environment.getExternalStorageDirectory()).append(
						"/.nanopage/logos/");
				String dirPath = sb.toString();

				File dir = new File(dirPath);
				if (!dir.exists()) {
					dir.mkdirs();
				}

				ContentResolver contentResolver = getContentResolver();

				// Starts at the current logo count and re-reads the site count on each pass,
				// stopping early once mStopLoadLogos is set.
				for (int i = favManager.getSiteLogoSize(); (i < favManager
						.getSiteSize())
						&& !mStopLoadLogos; i++) {
					Site site = favManager.getSite(i);
					String url = site.getLogoUrl();
					if (url == null) {
						favManager.addSiteLogo(i, null);
					} else {
						String path = site.getLogoLocalPath();

						// download the logo when no local copy exists yet
						if (path == null || !(new File(path)).exists()) {
							sb.setLength(0);
							sb.append(dirPath);
							String siteId = site.getSiteId();
							sb.append(siteId).append(".png");
							site.downloadLogo(sb.toString(), false);
							path = site.getLogoLocalPath();
							if (path != null) {
								try {
									ContentValues values = new ContentValues();
									values.put(
											"logo_local_path",
											path);
									contentResolver
											.update(
													Nanopage.Site.CONTENT_URI,
													values,
													"site_id=?",
													new String[] { siteId });
								} catch (Exception e) {
									e.printStackTrace();
									Utils.logException(e);
								}
							}
						}

						favManager.addSiteLogo(i, Utils.getThumbnail(path));

						// The grid is redrawn early, once, to show the first screen: with ten
						// sites, after the logo at index 5 if that site has a logo URL, and again
						// after the loop ends.
						if (i > 4) {
							if (isFirstLoad) {
								isFirstLoad = false;

								mHandler.sendEmptyMessage(0);
							}
						}
					}
				}

				if (!mStopLoadLogos) {
					mHandler.sendEmptyMessage(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
			}
			// Both fields are cleared on every exit path, so loadLogos can start a fresh loader
			// and a stop request does not carry over.
			mLoadLogosThread = null;
			mStopLoadLogos = false;
		}
	}

	/**
	 * Logos need external storage; without it a toast is shown and nothing is loaded. At most one
	 * loader runs.
	 */
	private void loadLogos() {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast toast = Toast.makeText(getApplicationContext(),
					getString(R.string.no_sdcard_tip3), Toast.LENGTH_LONG);
			toast.show();
		} else {
			if (mLoadLogosThread == null) {
				mLoadLogosThread = new LoadLogosThread();
				mLoadLogosThread.start();
			}
		}
	}

	/**
	 * Writes the server's details for each favorite, or for every site when forceRefresh is set,
	 * into the Site provider, updating the row found by site_id or inserting a new one. needUpdate
	 * and needUpdateLogo record whether names or logo URLs changed, so onPostExecute redraws or
	 * reloads logos only when needed.
	 */
	class UpdateSitesTask extends AsyncTask<Boolean, Object, Object> {
		private boolean needUpdate = false;
		private boolean needUpdateLogo = false;

		@Override
		protected Object doInBackground(Boolean... params) {
			Boolean forceRefresh = params[0];

			int size = mSiteList.size();
			ContentResolver contentResolver = getContentResolver();
			ContentValues values = new ContentValues();
			needUpdate = false;
			needUpdateLogo = false;
			String[] cols = { "_id", "site_name", "logo_url" };

			for (int i = 0; i < size; i++) {
				Site s = mSiteList.get(i);
				String id = s.getSiteId();
				if (forceRefresh || favManager.isFavoriated(id)) {
					try {
						Cursor c = contentResolver.query(
								Nanopage.Site.CONTENT_URI, cols,
								"site_id=?", new String[] {
										id }, null);
						// An existing row is updated through its own row URI; the old name and
						// logo URL are compared with TextUtils.equals, which treats two nulls as
						// equal.
						if (c != null && c.getCount() > 0) {
							c.moveToFirst();

							long rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
							String oldSiteName = c
									.getString(c
											.getColumnIndexOrThrow("site_name"));
							String oldLogoUrl = c
									.getString(c
											.getColumnIndexOrThrow("logo_url"));
							String siteName = s.getSiteName();
							String logoUrl = s.getLogoUrl();

							if (!TextUtils.equals(siteName, oldSiteName)) {
								needUpdate = true;
							}

							if (!TextUtils.equals(logoUrl, oldLogoUrl)) {
								needUpdateLogo = true;
							}

							Uri uri = Uri
									.parse(Nanopage.Site.CONTENT_URI + "/"
											+ rowId);
							values.clear();
							values.put("site_id", id);
							values.put("site_name",
									siteName);
							values.put("category_name",
									s.getCategory());
							values.put("original_url",
									s.getOriginalUrl());
							values.put("logo_url", logoUrl);
							contentResolver.update(uri, values, null, null);
						} else {
							// A new row counts as both a name change and a logo change; its
							// logo_local_path comes from the Site object.
							needUpdate = true;
							needUpdateLogo = true;
							values.clear();
							values.put("site_id", id);
							values.put("site_name",
									s.getSiteName());
							values.put("category_name",
									s.getCategory());
							values.put("original_url",
									s.getOriginalUrl());
							values.put("logo_url",
									s.getLogoUrl());
							values.put("logo_local_path",
									s.getLogoLocalPath());
							contentResolver.insert(Nanopage.Site.CONTENT_URI,
									values);
						}

						if (c != null) {
							c.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Utils.logException(e);
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object ret) {
			if (needUpdate) {
				mAdapter.notifyDataSetChanged();
			}

			if (needUpdateLogo) {
				loadLogos();
			}

			updateSiteTask = null;
		}

		@Override
		protected void onPreExecute() {
		}
	}

	/**
	 * Fetches the favorite site list and version info for Utils.sLang in the background, returning
	 * null on any failure. A version with a URL is stored in AppRuntime, where onCreate and
	 * mRestoreHandler look for it.
	 */
	class RefreshTask extends AsyncTask<Object, Object, List<Site>> {
		@Override
		protected List<Site> doInBackground(Object... params) {
			List<Site> siteList = null;
			try {
				Utils.initWebClientIfNecessary(getApplicationContext());
				WebClient client = AppRuntime.getWebClient();
				List<Site> list = client.getFavoriteSiteList(Utils.sLang);
				UpdateVersionInfo info = client.checkNewVersion(Utils.sLang);
				if (info != null) {
					if (info.getUrl() != null) {
						AppRuntime.getInstance().register(
								"download://apk",
								info);
					}
				}
				siteList = list;
			} catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
			}

			return siteList;
		}

		@Override
		protected void onPostExecute(List<Site> result) {
			try {
				if (result != null) {
					mSiteList = result;
					AppRuntime.getInstance().register("page://sites", result);
					updateSites();
					showProcessIndicator(false);
				} else {
					showProcessIndicator(false);
					if (mSiteList == null) {
						try {
							showDialog(DIALOG_NETWORK_ERROR);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
			}

			refreshTask = null;
		}

		@Override
		protected void onPreExecute() {
			showProcessIndicator(true);
		}
	}

	/**
	 * A standalone version check: the result is stored as in RefreshTask, and onPostExecute shows
	 * the prompt under the same UPDATE_TIME_INTERVAL throttle as startup.
	 */
	class UpdateVersionTask extends AsyncTask<Object, Object, UpdateVersionInfo> {
		@Override
		protected UpdateVersionInfo doInBackground(Object... params) {
			UpdateVersionInfo info = null;
			try {
				Utils.initWebClientIfNecessary(getApplicationContext());
				WebClient client = AppRuntime.getWebClient();
				info = client.checkNewVersion(Utils.sLang);
				if (info != null) {
					if (info.getUrl() != null) {
						AppRuntime.getInstance().register(
								"download://apk",
								info);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
				info = null;
			}

			return info;
		}

		@Override
		protected void onPostExecute(UpdateVersionInfo result) {
			if (result != null) {
				try {
					mUpdateVersionInfo = result;
					if (mUpdateVersionInfo.getUrl() != null) {
						long time = System.currentTimeMillis();

						if (PreferencesStore.versionUpdateTimestamp == 0
								|| time
										- PreferencesStore.versionUpdateTimestamp >= Constants.UPDATE_TIME_INTERVAL) {
							try {
								showDialog(DIALOG_UPDATE_APK);
							} catch (Exception e1) {
								e1.printStackTrace();
							}

							PreferencesStore.versionUpdateTimestamp = time;

							SharedPreferences settings = getSharedPreferences(
									"nanopage_config",
									MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor
									.putLong(
											"version_update_timestamp",
											PreferencesStore.versionUpdateTimestamp);
							editor.commit();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Utils.logException(e);
				}
			}

			updateVersionTask = null;
		}
	}

	/**
	 * Placeholder site for the Weibo block, with a fixed id and a name from resources; it is an
	 * inner class so the constructor can call the activity's getString.
	 */
	class WeiboSite extends Site {
		public WeiboSite() {
			super("weibo://myweibo",
					getString(R.string.sina_weibo), null, null, null, null);
		}
	}

	/**
	 * Grid positions run Weibo, stock, favorites, feeds, then the more-sites cell. With one Weibo
	 * block, one stock block, three favorites and two feeds there are 8 cells: 0 Weibo, 1 stock, 2
	 * to 4 favorites, 5 and 6 feeds, 7 more sites.
	 */
	class SitesAdapter extends BaseAdapter {
		private WeiboSite mWeiboSite = new WeiboSite();
		private Context mContext;

		/**
		 * Sets both block counts before the grid first asks for getCount.
		 */
		public SitesAdapter(Context c) {
			mContext = c;
			myStockSite = loadStockInfo();

			if (myStockSite != null) {
				mStockBlockCount = 1;
			} else {
				mStockBlockCount = 0;
			}

			updateWeiboBlockCount();
		}

		@Override
		public int getCount() {
			return mWeiboBlockCount + mStockBlockCount
					+ favManager.getSiteSize() + feedSitesManager.getSiteSize() + 1;
		}

		/**
		 * Returns null for the more-sites cell; onCreateContextMenu and getView check for that.
		 */
		public Object getItem(int position) {
			if (position < mWeiboBlockCount) {
				return mWeiboSite;
			} else if (position < mWeiboBlockCount + mStockBlockCount) {
				return myStockSite;
			} else if (position < mWeiboBlockCount + mStockBlockCount
					+ favManager.getSiteSize()) {
				return favManager
						.getSite(position - mWeiboBlockCount - mStockBlockCount);
			} else if (position < mWeiboBlockCount + mStockBlockCount
					+ favManager.getSiteSize() + feedSitesManager.getSiteSize()) {
				return feedSitesManager.getSite(position - mWeiboBlockCount - mStockBlockCount
						- favManager.getSiteSize());
			}

			return null;
		}

		/**
		 * The position itself is the id, so ids shift when a block is removed.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Views are recycled, so every branch sets the icon, background and delete button again
		 * instead of relying on what the reused view held.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.grid_item, null);
			}

			LinearLayout layout = (LinearLayout) convertView
					.findViewById(R.id.site_item_layout);
			TextView textView = (TextView) convertView
					.findViewById(R.id.site_name);
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			ImageButton button = (ImageButton) convertView
					.findViewById(R.id.delete_button);

			if (position == getCount() - 1) {
				icon.setImageResource(R.drawable.add_button);
				button.setVisibility(View.GONE);
				textView.setText(R.string.more_sites);

				if (isEditMode) {
					if (PreferencesStore.currentThemeBlack) {
						layout
								.setBackgroundResource(R.drawable.add_site_bg_night_small);
					} else {
						layout
								.setBackgroundResource(R.drawable.add_site_bg_small);
					}
				} else {
					if (PreferencesStore.currentThemeBlack) {
						layout
								.setBackgroundResource(R.drawable.add_site_bg_night);
					} else {
						layout.setBackgroundResource(R.drawable.add_site_bg);
					}
				}
			} else {
				if (isEditMode) {
					if (PreferencesStore.currentThemeBlack) {
						layout
								.setBackgroundResource(R.drawable.site_bg_night_small);
					} else {
						layout.setBackgroundResource(R.drawable.site_bg_small);
					}

					button.setVisibility(View.VISIBLE);
					// The position is stored on the button and read back at click time, so a
					// recycled button removes the cell it currently shows.
					button.setTag(position);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int position = ((Integer) v.getTag()).intValue();
							removeBlock(position);
						}
					});
				} else {
					if (PreferencesStore.currentThemeBlack) {
						layout
								.setBackgroundResource(R.drawable.site_bg_night_status);
					} else {
						layout.setBackgroundResource(R.drawable.site_bg);
					}

					button.setVisibility(View.GONE);
				}

				Site s = (Site) getItem(position);
				if (s != null) {
					textView.setText(s.getSiteName());
					String logoUrl = s.getLogoUrl();
					// The Weibo and stock blocks use bundled icons, favorites use loaded logos,
					// and feeds share one feed icon.
					if (position < mWeiboBlockCount) {
						icon.setImageResource(R.drawable.y_weibo_logo);
					} else if (position < mWeiboBlockCount + mStockBlockCount) {
						icon.setImageResource(R.drawable.y_stock_logo);
					} else if (position < mWeiboBlockCount + mStockBlockCount
							+ favManager.getSiteSize()) {
					    if (logoUrl != null) {
						// A favorite's logo may not be loaded yet, when p is at or past the logo
						// count, or may be null; the icon is cleared then so a recycled view does
						// not show another site's logo.
						int p = position - mStockBlockCount - mWeiboBlockCount;
						if (p < favManager.getSiteLogoSize()
								&& favManager.getSiteLogo(p) != null) {
							icon.setImageBitmap(favManager.getSiteLogo(p));
						} else {
						    icon.setImageBitmap(null);
						}
					    } else {
						    icon.setImageBitmap(null);
					    }
					} else if (position < mWeiboBlockCount + mStockBlockCount
							+ favManager.getSiteSize() + feedSitesManager.getSiteSize()) {
						icon.setImageResource(R.drawable.feed_logo);
					}
				}
			}

			return convertView;
		}

		/**
		 * Reloads the stock block from the provider on every notify, on the calling thread, so
		 * stock changes appear without a separate count update; the Weibo count is not touched
		 * here.
		 */
		public void notifyDataSetChanged() {
			myStockSite = loadStockInfo();
			if (myStockSite != null) {
				mStockBlockCount = 1;
			} else {
				mStockBlockCount = 0;
			}

			super.notifyDataSetChanged();
		}

		/**
		 * Collects every stock_id into a StockSite with a fixed id; no cursor or no rows gives
		 * null, which means no stock block.
		 */
		protected StockSite loadStockInfo() {
			ContentResolver contentResolver = mContext.getContentResolver();
			Cursor c = contentResolver.query(Nanopage.MyStock.CONTENT_URI,
					new String[] { "stock_id" }, null, null, null);
			ArrayList<String> stockCodes = new ArrayList<String>();


			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					do {
						stockCodes.add(c.getString(0));
						c.moveToNext();
					} while (!c.isAfterLast());
					c.close();

					return new StockSite("sc://mystocks",
							getString(R.string.stock_default_name),
							stockCodes.toArray(new String[0]));
				} else {
					c.close();
				}
			}

			return null;
		}
	}

	/**
	 * The count is 1 when a Weibo user id above 0 is stored. Otherwise it is 1 only if the block
	 * was not hidden and Utils.sLang starts with "zh", else 0; for example, no stored id (-1), not
	 * hidden and an "en" language gives 0.
	 */
	private void updateWeiboBlockCount() {
	    SharedPreferences settings = getSharedPreferences(
            "nanopage_config", MODE_PRIVATE);
        int userId = settings.getInt(
                "weibo_user_id", -1);

		if (userId > 0) {
			// login
			mWeiboBlockCount = 1;
		} else {
	        boolean hideMe = settings.getBoolean(
                    "weibo_hide_me", false);
			if (!hideMe) {
				// not logout
				if (Utils.sLang.startsWith("zh")) {
					mWeiboBlockCount = 1;
				} else {
					mWeiboBlockCount = 0;
				}
			} else {
				// logout
				mWeiboBlockCount = 0;
			}
		}
	}

	/**
	 * Uploads the collected watch-data file "data.db" from app storage; the client is fetched in
	 * the constructor, on the thread that creates this object.
	 */
	class SubmitWatchDataThread extends Thread {
		private WebClient client = null;

		public SubmitWatchDataThread() {
			client = AppRuntime.getWebClient();
		}

		@Override
		public void run() {
			SharedPreferences settings = getSharedPreferences(
                          "nanopage_config", MODE_PRIVATE);
			long submitSize = settings.getLong(
					"data_submited_size", 0);

			try {
				// available() serves as the file size; a missing file lands in the
				// FileNotFoundException handler and nothing is sent.
				FileInputStream is = openFileInput("data.db");
				int size = is.available();

				// Sends when the total sent so far is under the first-batch total and the file has
				// reached the start batch size, or whenever the file reaches the maximum size;
				// smaller files are kept for a later start.
				if ((submitSize < Constants.WATCH_DATA_FIRST_BATCH_TOTAL_SIZE
						&& size >= Constants.WATCH_DATA_START_BATCH_MAX_SIZE)
						|| size >= Constants.WATCH_DATA_MAX_SIZE) {
					try {
						// The channel name is read from the "channel" asset, up to 64 bytes, with
						// "default" kept when nothing is read.
						InputStream channelIs = getAssets().open("channel");
						byte[] buffer = new byte[64];
						int readCount = channelIs.read(buffer);
						String channel = "default";

						if (readCount > 0) {
							channel = new String(buffer, 0, readCount);
						}

						client.submitStat(is, size, channel);

						is.close();
						// After a successful submit the file is deleted, so the next batch starts
						// empty.
						deleteFile("data.db");
					} catch (Exception e) {
						e.printStackTrace();
						Utils.logException(e);
					}

					// The running total in data_submited_size drives the first-batch condition
					// above.
					SharedPreferences.Editor editor = settings.edit();
					editor
							.putLong(
									"data_submited_size",
									submitSize + size);
					editor.commit();
				} else {
					is.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
			} finally {
				// Cleared however run ends, so onStart can start another upload.
				submitWatchDataThread = null;
			}
		}
	}
}
