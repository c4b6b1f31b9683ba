package com.zentetec.handlenews;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.i9i8.provider.Nanopage;
import com.dorterix.nanopage.engine.LinkSnippet;
import com.dorterix.nanopage.engine.LinkSnippetListPage;
import com.dorterix.nanopage.engine.Site;
import com.dorterix.nanopage.engine.StockSite;
import com.dorterix.nanopage.feed.FeedSite;
import com.dorterix.nanopage.watch.WatchData;
import com.dorterix.nanopage.watch.WatchDog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NanopageReaderActivity extends CustomActivity {
	/**
	 * Menu item ids run up from Menu.FIRST so each is distinct; onCreateOptionsMenu adds them and
	 * onOptionsItemSelected and onPrepareOptionsMenu match them.
	 */
	private static final int MENU_DOWNLOAD_OFFLINE = Menu.FIRST;
	private static final int MENU_VIEW_OFFLINE = Menu.FIRST + 1;
	private static final int MENU_REFRESH = Menu.FIRST + 2;
	private static final int MENU_SETTINGS = Menu.FIRST + 3;

	/**
	 * Ids passed to showDialog and matched in onCreateDialog; any other id falls through to the
	 * superclass.
	 */
	private static final int DIALOG_DOWNLOAD_OFFLINE_NEWS = 1;
	private static final int DIALOG_NETWORK_ERROR = 3;
	private static final int DIALOG_DOWNLOAD_OFFLINE_NEWS_FAILED = 4;
	private static final int DIALOG_CHOOSE_SORT_METHOD = 5;
	private static final int DIALOG_CONNECTION_RESET_ERROR = 6;

	/**
	 * Message codes for mHandler, sent by the list adapter, the progress timer thread and the
	 * thumbnail thread.
	 */
	private static final int MSG_DATA_LOADED = 0;
	private static final int MSG_FAKE_PROGRESS = 1;
	private static final int MSG_FIRST_SCREEN_RENDER_DONE = 2;

	/**
	 * Restores the page's own order. The index is the row's position in the fetched page (0, 1, 2
	 * …), so the subtraction cannot overflow.
	 */
	static final Comparator<HeadlineWithIndex> headlineIndexComparator = new Comparator<HeadlineWithIndex>() {
		public int compare(HeadlineWithIndex item1, HeadlineWithIndex item2) {
			return item1.index - item2.index;
		}
	};
	/**
	 * Newest first, with undated items after all dated ones. For example, item1 with no date
	 * against item2 with a date returns 1, which puts item1 later.
	 */
	static final Comparator<HeadlineWithIndex> headlineUpdateTimeComparator = new Comparator<HeadlineWithIndex>() {
		public int compare(HeadlineWithIndex item1, HeadlineWithIndex item2) {
			Date date1 = item1.snippet.getUpdateTime();
			Date date2 = item2.snippet.getUpdateTime();
			if (date1 == null && date2 == null) {
				return 0;
			} else if (date1 == null) {
				return 1;
			} else if (date2 == null) {
				return -1;
			}
			// The arguments are swapped so that the later date sorts first.
			return date2.compareTo(date1);
		}
	};
	/**
	 * Ceiling for the timed progress: one point per 100 ms tick reaches 75 after about 7.5 s and
	 * then waits for the real result.
	 */
	private static final int DATA_READY_PROGRESS = 75;

	private ListView mHeadlinesView = null;
	private ImageButton mSortButton = null;
	private LoadHeadlinesTask mLoadPageTask = null;
	private UpdateVisitStatusTask mUpdateVisitStatusTask = null;
	private LoadThumbnailsThread mLoadThumbnailsThread = null;
	/**
	 * Backing list of the adapter, reordered in place by sorting; the thumbnail thread and the
	 * visit task read and change its items off the UI thread.
	 */
	private ArrayList<HeadlineItem> mHeadLines = new ArrayList<HeadlineItem>();
	/**
	 * Checked before each row by the thumbnail thread; set by onDestroy and onStart, and cleared
	 * when a thread is started or the current one ends.
	 */
	private boolean mStopLoadThumbnails = false;
	private ContentResolver mContentResolver;
	private ProgressBar mProgressBar = null;
	/**
	 * Set only by the refresh menu item. It makes a finished load show a toast instead of adding a
	 * history entry, and the task's finally block resets it.
	 */
	private boolean isRefresh = false;
	private LinkAdapter mHeadlinesAdapter = null;
	private String mSiteName = null;
	private String mSiteId = null;
	private boolean mIsOffline = false;
	private Site mSiteSnippet = null;
	private LinkSnippetListPage mSitePage = null;
	private boolean mIsFromWidget = false;
	private boolean mIsFromHistory = false;
	/**
	 * Null until isShowThumbnail first runs, then fixed for the life of the activity; the adapter
	 * layout chosen in onCreate depends on it.
	 */
	private Boolean mShouldShowThumbnail = null;
	/**
	 * Row a widget launch asked to show, -1 for none; it is cleared once the row is scrolled to.
	 */
	private int mPosition = -1;
	private String mSnippetUrl = null;
	private VisitRecordManager mVisitRecordManager = null;
	private HistoryManager mHistoryManager = null;
	/**
	 * Site name inserted into the connection-reset dialog text.
	 */
	private String mResetSite = "";

	private boolean mSortChanged = false;
	/**
	 * Zero-length array used only as the monitor for mSortChanged between the dialog's OK handler
	 * and the thumbnail thread.
	 */
	private byte[] mSortChangedLock = new byte[0];
	/**
	 * Starts from the global preference. onCreate forces SORT_UPDATE_TIME for a StockSite, and the
	 * sort dialog changes it.
	 */
	private String mSortMethod = PreferencesStore.headlineSortMethod;

	private Boolean mIsFirstScreenDoenMsgSent = false;
	/**
	 * Estimated number of rows on the first screen; the default of 5 holds until the posted
	 * runnable in onCreate measures the list.
	 */
	private int mItemPerScreen = 5;

	/**
	 * Created on the UI thread, so every message is handled there, even those sent from the timer
	 * and thumbnail threads.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case MSG_DATA_LOADED:
					if (mHeadlinesAdapter != null) {
						mHeadlinesAdapter.notifyDataSetChanged();
					}
					break;
				case MSG_FAKE_PROGRESS:
					// Stops the timed progress at DATA_READY_PROGRESS; only onPostExecute moves it
					// further.
					if (mProgressBar.getProgress() < DATA_READY_PROGRESS) {
						mProgressBar.setProgress(mProgressBar.getProgress() + 1);
					}
					break;
				case MSG_FIRST_SCREEN_RENDER_DONE:
					// Check-and-set, so the work below runs once even though the adapter may queue
					// several copies of this message.
					synchronized (mIsFirstScreenDoenMsgSent) {
						if (mIsFirstScreenDoenMsgSent) {
							break;
						}
						mIsFirstScreenDoenMsgSent = true;
					}
					// Deferred until the first screen is drawn: refreshes visited flags from the
					// provider, then adds a history entry of feed or site type.
					loadVisitedRecords();
					try {
						if (mSiteSnippet instanceof FeedSite) {
							mHistoryManager.addItem(
									new HistoryManager.HistoryItem(
											HistoryManager.HistoryItem.TYPE_FEED,
											mSiteId, mSiteName,
											mSiteSnippet.getOriginalUrl(),
											mSiteSnippet.getUrl(), mSiteName,
											mSiteSnippet.getUrl()));
						} else if (mSiteSnippet != null) {
							mHistoryManager.addItem(new HistoryManager.HistoryItem(HistoryManager.HistoryItem.TYPE_SITE, mSiteId, mSiteName,
									mSiteSnippet.getOriginalUrl(), mSiteSnippet.getUrl(), mSiteName, mSiteSnippet.getUrl()));
						}
					} catch (Exception e) {
						e.printStackTrace();
						Utils.logException(e);
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
			}
		}
	};

	private Timer mTimer = null;

	private ReadDatabaseThread readDatabaseThread = null;
	private SaveListPageCacheThread mSaveListPageCacheThread = null;

	/**
	 * Starts a restore only when none is running; the thread clears readDatabaseThread itself when
	 * it ends.
	 */
	public void restoreSiteData() {
		if (readDatabaseThread == null) {
			readDatabaseThread = new ReadDatabaseThread();
			readDatabaseThread.start();
		}
	}

	/**
	 * Receives ReadDatabaseThread's result. 0 loads headlines with whatever mSiteSnippet holds;
	 * any other value goes back to StartupActivity with CLEAR_TOP and closes this screen.
	 */
	private final Handler mRestoreHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				loadHeadlines(mSiteSnippet);
			} else {
				Intent i = new Intent(getApplicationContext(), StartupActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme must be applied before setContentView so the inflated views use it.
		if (PreferencesStore.currentThemeBlack) {
			this.setTheme(R.style.Theme_Black_Custom);
		} else if (PreferencesStore.currentSkin.equals("pink")) {
			this.setTheme(R.style.Theme_Light_PINK);
		} else if (PreferencesStore.currentSkin.equals("black")) {
			this.setTheme(R.style.Theme_Light_BLACK);
		} else if (PreferencesStore.currentSkin.equals("red")) {
			this.setTheme(R.style.Theme_Light_RED);
		} else {
			this.setTheme(R.style.Theme_Light_CustomeTitleBar);
		}

		setContentView(R.layout.nanopage_reader);
		installBackButtonCallback();

		mContentResolver = getContentResolver();
		mProgressBar = (ProgressBar) findViewById(R.id.titleProgressBar);
		mProgressBar.setMax(100);
		mProgressBar.setIndeterminate(false);

		mVisitRecordManager = VisitRecordManager.getInstance();
		// Visit records are saved automatically while the activity lives; onDestroy saves them
		// once more.
		mVisitRecordManager.startAutoSave(getApplicationContext());

		mHistoryManager = HistoryManager.getInstance();
		mHistoryManager.init(getApplicationContext());

		// Saved state wins. Intent extras are read only when the name or the id is missing from
		// it.
		mSiteName = savedInstanceState != null ? savedInstanceState.getString("site_name") : null;
		mSiteId = savedInstanceState != null ? savedInstanceState.getString("site_id") : null;
		if (mSiteName == null || mSiteId == null) {
			Bundle extras = getIntent().getExtras();
			mSiteName = extras != null ? extras.getString("site_name") : null;
			mSiteId = extras != null ? extras.getString("site_id") : null;
			mIsFromWidget = extras != null ? extras.getBoolean("is_from_widget") : false;
			// If the key is absent, the current value is kept rather than reset to false.
			mIsFromHistory = extras != null && extras.containsKey("is_from_history") ? extras.getBoolean("is_from_history") : mIsFromHistory;
			mIsOffline = extras != null ? extras.getBoolean("is_offline") : false;

			// Row position and URL are read only for widget launches; other launches keep -1 and
			// null.
			if (mIsFromWidget) {
				mPosition = extras != null ? extras.getInt("position") : -1;
				mSnippetUrl = extras != null ? extras.getString("url") : null;
			}
		}

		if (!(mSiteName == null || mSiteId == null)) {

			if (mIsOffline) {
				setTitle(mSiteName + getString(R.string.offline_mode));
			} else {
				setTitle(mSiteName);
			}
			mSiteSnippet = (Site) AppRuntime.getInstance().get("snippet://" + mSiteId);
			if (mSiteSnippet != null) {
				// Stock sites always sort by update time, and their sort button is hidden below.
				if(mSiteSnippet instanceof StockSite) {
					mSortMethod = "SORT_UPDATE_TIME";
				}	
				loadHeadlines(mSiteSnippet);
			} else {
				restoreSiteData();
			}
		} else {
			// finish() does not return, so the view setup below still runs.
			finish();
		}

		mSortButton = (ImageButton) findViewById(R.id.font_button);
		if (mSiteSnippet instanceof StockSite) {
			mSortButton.setVisibility(View.INVISIBLE);
		} else {
			mSortButton.setVisibility(View.VISIBLE);
			if (PreferencesStore.currentThemeBlack) {

				mSortButton.setImageResource(R.drawable.sort_night_selector);
			} else if (PreferencesStore.currentSkin.equals("pink")) {
				mSortButton.setImageResource(R.drawable.sort_pink_selector);
			} else if (PreferencesStore.currentSkin.equals("black")) {
				mSortButton.setImageResource(R.drawable.sort_black_selector);
			} else if (PreferencesStore.currentSkin.equals("red")) {
				mSortButton.setImageResource(R.drawable.sort_red_selector);
			} else {
				mSortButton.setImageResource(R.drawable.sort_selector);
			}

			mSortButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						showDialog(DIALOG_CHOOSE_SORT_METHOD);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		mHeadlinesView = (ListView) findViewById(R.id.headlines);
		// isShowThumbnail caches its first answer, so this call fixes the layout. While the site
		// is still being restored, mSiteSnippet is null here, so an offline site gets the
		// text-only layout.
		if (isShowThumbnail()) {
			mHeadlinesAdapter = new LinkAdapter(this, R.layout.headline_item, R.id.title, mHeadLines);
		} else {
			mHeadlinesAdapter = new LinkAdapter(this, R.layout.link_item, R.id.link_name, mHeadLines);
		}
		mHeadlinesView.setAdapter(mHeadlinesAdapter);

		mHeadlinesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				// Rows with a negative id are ignored.
				if (id >= 0) {
					try {
						HeadlineItem headline = mHeadLines.get(position);
						// Opening the article comes before marking it, and setVisitedTag stores
						// the URL only on the first visit.
						openArticle(position, headline.snippet);
						setVisitedTag(position);
					} catch (Exception e) {
						Utils.logException(e);
						e.printStackTrace();
					}
				}
			}
		});

		// Posted so it runs after layout, when the list height is known. For example, a height of
		// 620 gives ceil(620 / 61) = 11 rows.
		mHeadlinesView.post(new Runnable() {

			@Override
			public void run() {
				mItemPerScreen = (int) Math.ceil((double) mHeadlinesView.getHeight() / 61f);

			}
		});
	}

	@Override
	protected void onDestroy() {
		// Cancels the load and visit tasks and the progress timer. The thumbnail thread is not
		// joined: it sees the stop flag at its next row.
		if (mLoadPageTask != null) {
			mLoadPageTask.cancel(true);
			mLoadPageTask = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
		}
		if (mUpdateVisitStatusTask != null) {
			mUpdateVisitStatusTask.cancel(true);
			mUpdateVisitStatusTask = null;
		}
		if (mLoadThumbnailsThread != null) {
			mStopLoadThumbnails = true;
		}

		// Visit records are written before the activity goes away.
		mVisitRecordManager.saveVisitRecords(mContentResolver);
		super.onDestroy();
		// Removes the serialized page and its version that SaveListPageCacheThread stored for this
		// site.
		SharedPreferences settings = getSharedPreferences("nanopage_cache", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("page://" + mSiteId);
		editor.remove("page://" + mSiteId + "/version");
		editor.commit();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Bundle extras = getIntent().getExtras();
		// Reloads only when no site is set yet or the intent names a different site. A first start
		// right after onCreate usually matches and does nothing.
		if (mSiteName == null || (extras != null && !mSiteName.equals(extras.getString("site_name")))) {
			// Stops thumbnail work for the previous site before its rows are replaced.
			if (mLoadThumbnailsThread != null) {
				mStopLoadThumbnails = true;
			}
			mSiteName = extras != null ? extras.getString("site_name") : null;
			mSiteId = extras != null ? extras.getString("site_id") : null;
			mIsFromWidget = extras != null ? extras.getBoolean("is_from_widget") : false;
			mIsFromHistory = extras != null && extras.containsKey("is_from_history") ? extras.getBoolean("is_from_history") : mIsFromHistory;
			mIsOffline = extras != null ? extras.getBoolean("is_offline") : false;
			if (mIsFromWidget) {
				mPosition = extras != null ? extras.getInt("position") : -1;
				mSnippetUrl = extras != null ? extras.getString("url") : null;
			}

			if (!(mSiteName == null || mSiteId == null)) {

				if (mIsOffline) {
					setTitle(mSiteName + getString(R.string.offline_mode));
				} else {
					setTitle(mSiteName);
				}
				mSiteSnippet = (Site) AppRuntime.getInstance().get("snippet://" + mSiteId);
				if (mSiteSnippet != null) {
					loadHeadlines(mSiteSnippet);
				} else {
					restoreSiteData();
				}
			} else {
				finish();
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Returning from an article re-reads visit records, so rows opened elsewhere turn gray.
		loadVisitedRecords();

		mHeadlinesAdapter.notifyDataSetChanged();
	}

	/**
	 * One list row: the formatted date shown after the title, the visited flag that picks colors
	 * and icons, and the decoded thumbnail, null until loaded.
	 */
	private class HeadlineItem extends HeadlineWithIndex {

		String date = null;
		boolean isVisited;
		Bitmap thumbnail = null;

		public HeadlineItem(LinkSnippet snippet, int index, boolean isVisited) {
			super(index, snippet);
			this.isVisited = isVisited;
		}
	}

	private void downloadOfflineNews(Site site) {
		// Each block below blocks the download with a toast: Wi-Fi or mobile networks disallowed
		// by preference, or unmounted external storage. For example, a mode starting with "wifi"
		// while downloadByWifi is false only shows the Wi-Fi tip; other network modes go on to the
		// storage check.
		String networkType = WatchData.sNetworkMode.toLowerCase();
		if (networkType.startsWith("wifi") && !PreferencesStore.downloadByWifi) {
			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.allow_download_by_wifi_tip), Toast.LENGTH_LONG);
			toast.show();
		} else if (networkType.startsWith("mobile") && !PreferencesStore.downloadByMobile) {
			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.allow_download_by_mobile_tip), Toast.LENGTH_LONG);
			toast.show();
		} else if (!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.no_sdcard_tip), Toast.LENGTH_LONG);
			toast.show();
		} else {
			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.nanopage_downloading_offline_news), Toast.LENGTH_LONG);
			toast.show();
			try {
				// DownloadService does the work; this only sends the site id, name, URL, image
				// flag, headline count and site type.
				Intent sIntent = new Intent(this, DownloadService.class);
				sIntent.setAction("com.zentetec.handlenews.ADD_DOWNLOAD_SITE");

				Bundle extra = new Bundle();
				extra.putString("site_id", site.getSiteId());
				extra.putString("site_name", site.getSiteName());
				extra.putString("site_url", site.getOriginalUrl());
				extra.putBoolean("with_image", PreferencesStore.downloadImages);
				extra.putInt("headline_count", PreferencesStore.downloadPageCount);
				// 0 = feed site, 1 = nanopage site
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

	/**
	 * Indexes come from the page's order before sorting, so the index comparator restores that
	 * order. When clear is false, indexes for the appended snippets start again at 0.
	 */
	private void showHeadlines(LinkSnippetListPage headlines, boolean clear) {
		mSitePage = headlines;
		if (clear) {
			mHeadLines.clear();
		}
		List<LinkSnippet> snippets = headlines.getSnippets();

		int index = 0;
		for (LinkSnippet h : snippets) {
			mHeadLines.add(new HeadlineItem(h, index, false));
			index++;
		}
		// Dates are formatted in one batch over the whole list, and the parallel arrays are
		// matched by position.
		Date[] dates = new Date[mHeadLines.size()];
		for (int i = 0; i < mHeadLines.size(); i++) {
			dates[i] = mHeadLines.get(i).snippet.getUpdateTime();
		}
		String[] pubDates = Utils.beautifulPubDateBatch(this, dates);
		for (int i = 0; i < mHeadLines.size(); i++) {
			mHeadLines.get(i).date = pubDates[i];
		}
		// Sorting happens after the dates are attached and before the adapter is notified.
		if (mSortMethod.equals("SORT_UPDATE_TIME")) {
			Collections.sort(mHeadLines, headlineUpdateTimeComparator);
		} else {
			Collections.sort(mHeadLines, headlineIndexComparator);
		}
		mHeadlinesAdapter.notifyDataSetChanged();
		// Every new page restarts thumbnail loading from the first row.
		if (isShowThumbnail()) {
			loadThumbnails();
		}

	}

	/**
	 * Offline sites show thumbnails only if their offline file includes images; online sites
	 * follow the global preference. The answer is computed once.
	 */
	protected boolean isShowThumbnail() {
		if (mShouldShowThumbnail == null) {
			mShouldShowThumbnail = (mIsOffline && mSiteSnippet != null && mSiteSnippet.isOfflineFileIncludeImage())
					|| (!mIsOffline && PreferencesStore.showThumbnails);
		}
		return mShouldShowThumbnail;
	}

	/**
	 * The rows were just replaced, so a thread still walking the old ones is replaced too: it is
	 * no longer the current thread and ends at its next row.
	 */
	private synchronized void loadThumbnails() {
		mStopLoadThumbnails = false;
		mLoadThumbnailsThread = new LoadThumbnailsThread();
		mLoadThumbnailsThread.start();
	}

	/**
	 * Walks the rows in their current order and downloads any missing thumbnail file before
	 * decoding it. It refreshes the list once early and once at the end.
	 */
	private class LoadThumbnailsThread extends Thread {

		@Override
		public void run() {
			try {
				if (mHeadLines != null) {
					boolean flag = true;
					// The size is taken once; rows are read by index from the shared list.
					int size = mHeadLines.size();
					// restart from the first item whenever the sort order changes
					out_loop:
					while(true) {
						// Each row is processed only while the thread is not stopped and is still
						// the current thread.
						loop:for (int i = 0; i < size && !mStopLoadThumbnails && mLoadThumbnailsThread == this; i++) {
							synchronized (mSortChangedLock) {
								// A re-sort changed which row sits at each index, so the pass
								// breaks off and the outer loop starts again at row 0, skipping
								// rows that already have a bitmap.
								if (mSortChanged) {
									break loop;
								}
							}
							HeadlineItem item = mHeadLines.get(i);
							if (item.thumbnail == null) {
								LinkSnippet snippet = item.snippet;
								String url = snippet.getThumbnailUrl();
								if (url == null) {
									// With no thumbnail URL the bitmap stays null, and the adapter
									// hides the image.
									item.thumbnail = null; 
								} else {
									String path = snippet.getThumbnailLocalPath();
									if (path == null) {
										// Downloads synchronously on this thread, then re-reads
										// the local path the download set.
										snippet.downloadThumbnail(null, false);
										path = snippet.getThumbnailLocalPath();
									}
									item.thumbnail = Utils.getThumbnail(path);
									// The first refresh happens once the sixth row (i = 5) has a
									// thumbnail, so early rows show their images before the whole
									// list is done.
									if (i > 4 && flag) {
										mHandler.sendEmptyMessage(MSG_DATA_LOADED);
										flag = false;
									}
								}
							}
						}
						// Clearing the flag and continuing restarts the walk; otherwise the loop
						// ends.
						synchronized (mSortChangedLock) {
							if (mSortChanged) {
								mSortChanged = false;
								continue;
							} else {
								break out_loop;
							}
						}
					}
					if (!mStopLoadThumbnails) {
						mHandler.sendEmptyMessage(MSG_DATA_LOADED);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
			}
			// The current thread resets both fields on every exit, including after an exception;
			// one that loadThumbnails() has replaced leaves them to its successor.
			synchronized (NanopageReaderActivity.this) {
				if (mLoadThumbnailsThread == this) {
					mLoadThumbnailsThread = null;
					mStopLoadThumbnails = false;
				}
			}
		}
	}

	/**
	 * Cancels any running visit update so that only the newest one posts a result; a cancelled
	 * AsyncTask does not call onPostExecute.
	 */
	private void loadVisitedRecords() {
		if (mUpdateVisitStatusTask != null) {
			mUpdateVisitStatusTask.cancel(true);
		}
		mUpdateVisitStatusTask = new UpdateVisitStatusTask();
		mUpdateVisitStatusTask.execute();
	}

	/**
	 * Reloads the visit records from the provider and compares each row's flag with them. It
	 * returns true only if some flag changed, so the list is redrawn only then.
	 */
	class UpdateVisitStatusTask extends AsyncTask<Object, Object, Boolean> {

		@Override
		protected Boolean doInBackground(Object... params) {
			try {
				mVisitRecordManager.loadVisitRecords(mContentResolver);
				if (mHeadLines != null) {
					boolean isChanged = false;
					int size = mHeadLines.size();
					for (int i = 0; i < size; i++) {
						HeadlineItem headline = mHeadLines.get(i);
						boolean isVisited = mVisitRecordManager.isVisited(headline.snippet.getUrl());
						if (headline.isVisited != isVisited) {
							headline.isVisited = isVisited;
							isChanged = true;
						}
					}
					return isChanged;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result && mHeadlinesAdapter != null) {
				mHeadlinesAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPreExecute() {
		}

	}

	/**
	 * The location must be a valid index. Only the first visit to a row adds a record, keyed by
	 * the snippet URL.
	 */
	public void setVisitedTag(int location) {
		HeadlineItem headline = mHeadLines.get(location);
		if (headline.isVisited == false) {
			headline.isVisited = true;
			String id = headline.snippet.getUrl();
			mVisitRecordManager.addVisitRecord(id);
		}
	}

	/**
	 * At most one load runs: the previous task is cancelled before a new one starts with the given
	 * site.
	 */
	private void loadHeadlines(Site snippet) {
		if (mLoadPageTask != null) {
			mLoadPageTask.cancel(true);
		}
		mLoadPageTask = new LoadHeadlinesTask();
		mLoadPageTask.execute(snippet);
	}

	/**
	 * Fetches the site's page in the background. A failure is kept in lastException and reported
	 * on the UI thread in onPostExecute.
	 */
	class LoadHeadlinesTask extends AsyncTask<Object, Object, LinkSnippetListPage> {
		private Exception lastException = null;
		private Site snippet = null;

		@Override
		protected LinkSnippetListPage doInBackground(Object... params) {
			snippet = (Site) params[0];
			LinkSnippetListPage page = null;
			try {
				// With a null site this call throws, and the failure is reported like any other.
				page = snippet.getLinkSnippetListPage();
			} catch (Exception e) {
				e.printStackTrace();
				lastException = e;
			}
			return page;
		}

		@Override
		protected void onPostExecute(LinkSnippetListPage result) {
			mProgressBar.setProgress(DATA_READY_PROGRESS);
			try {
				if (result == null) {
					if (lastException != null) {
						String msg = lastException.getMessage();
						// A reset connection is recognised by its message text and gets its own
						// dialog, which closes the screen; any other failure shows the generic
						// network dialog.
						if (msg != null && msg.contains("The connection was reset")) {
							try {
								mResetSite = snippet.getSiteName();
								showDialog(DIALOG_CONNECTION_RESET_ERROR);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							try {
								showDialog(DIALOG_NETWORK_ERROR);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						Utils.logException(lastException);
					}
					// The task field is cleared only on failure; a successful task stays
					// referenced until the next load replaces it.
					mLoadPageTask = null;
					showProcessIndicator(false);
				} else {
					showHeadlines(result, true);
					// A widget launch scrolls to its row only if the URL at that position still
					// matches. Clearing mPosition keeps later reloads from scrolling again; on a
					// mismatch it is kept.
					if (mIsFromWidget && mPosition >= 0 && mSnippetUrl != null) {
						try {
							if (mPosition < mHeadLines.size()) {
								String url = mHeadLines.get(mPosition).snippet.getUrl();
								if (mSnippetUrl.equals(url)) {
									mHeadlinesView.setSelection(mPosition);
									mPosition = -1;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							WatchDog.saveExceptionWatchData(e);
						}
					}
					showProcessIndicator(false);
					// A refresh only confirms with a toast; a first load adds a history entry.
					if (isRefresh) {
						Toast.makeText(NanopageReaderActivity.this, R.string.refresh_done, Toast.LENGTH_SHORT).show();
					} else {
						try {
							if (mSiteSnippet instanceof FeedSite) {
								mHistoryManager.addItem(new HistoryManager.HistoryItem(HistoryManager.HistoryItem.TYPE_FEED, mSiteId, mSiteName,
										mSiteSnippet.getOriginalUrl(), mSiteSnippet.getUrl(), mSiteName, mSiteSnippet.getUrl()));
							} else {
								mHistoryManager.addItem(new HistoryManager.HistoryItem(HistoryManager.HistoryItem.TYPE_SITE, mSiteId, mSiteName,
										mSiteSnippet.getOriginalUrl(), mSiteSnippet.getUrl(), mSiteName, mSiteSnippet.getUrl()));
							}
						} catch (Exception e) {
							e.printStackTrace();
							Utils.logException(e);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			} finally {
				// Runs even after the early return: the bar is completed and hidden, the timer
				// stopped and the refresh flag reset.
				mProgressBar.setProgress(100);
				mProgressBar.setVisibility(View.GONE);
				mTimer.cancel();
				isRefresh = false;
			}
		}

		@Override
		protected void onPreExecute() {
			// A timer from an earlier load is cancelled before the progress bar restarts at 0.
			if (mTimer != null) {
				mTimer.cancel();
			}
			mProgressBar.setVisibility(View.VISIBLE);
			mProgressBar.setProgress(0);
			showProcessIndicator(true);
			mTimer = new Timer();
			TimerTask fakeProgressTask = new TimerTask() {
				@Override
				public void run() {
					mHandler.sendEmptyMessage(MSG_FAKE_PROGRESS);
				}
			};
			// Ticks every 100 ms from now on; each tick goes through mHandler, so the bar only
			// changes on the UI thread.
			mTimer.schedule(fakeProgressTask, 0, 100);
		}
	}

	/**
	 * Builds rows with either the thumbnail layout or the text-only layout, picked by
	 * isShowThumbnail. Visited rows are dimmed, and the dark theme uses fixed light colors.
	 */
	class LinkAdapter extends ArrayAdapter<HeadlineItem> {
		private int gray = getResources().getColor(R.color.gray);
		private int black = getResources().getColor(android.R.color.black);
		private int white = Color.argb(255, 226, 226, 226);
		private int light_gray = Color.argb(255, 132, 132, 132);

		private Drawable grayDirectorIcon = getResources().getDrawable(R.drawable.director_icon_lightgray);
		private Drawable directorIcon = getResources().getDrawable(R.drawable.director_icon);
		private RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(0.8f);

		public LinkAdapter(Context context, int resource, int textViewResourceId, List<HeadlineItem> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The superclass inflates or reuses the row and fills the text view; the code below
			// overwrites that text.
			View row = super.getView(position, convertView, parent);
			HeadlineItem headline = getItem(position);
			if (isShowThumbnail()) {
				TextView titleTextView = (TextView) row.findViewById(R.id.title);
				TextView summaryTextView = (TextView) row.findViewById(R.id.summary);
				ImageView thumbnailImageView = (ImageView) row.findViewById(R.id.thumbnail);
				if (PreferencesStore.currentThemeBlack) {
					if (headline.isVisited) {
						titleTextView.setTextColor(light_gray);
						summaryTextView.setTextColor(light_gray);
					} else {
						titleTextView.setTextColor(white);
						summaryTextView.setTextColor(white);
					}
				} else {
					if (headline.isVisited) {
						titleTextView.setTextColor(gray);
						summaryTextView.setTextColor(gray);
					} else {
						titleTextView.setTextColor(black);
						summaryTextView.setTextColor(black);
					}
				}
				LinkSnippet snippet = headline.snippet;
				String date = headline.date;
				String title = snippet.getTitle();
				if (date != null) {
					SpannableStringBuilder styled;
					int start, end;

					styled = new SpannableStringBuilder(title);
					// The span covers the two spaces, the parentheses and the date. For example,
					// title "Abc" and date "5m" give "Abc  (5m)", with start 3 and end 3 + 2 + 4 =
					// 9, the full length.
					styled.append("  (").append(date).append(")");
					start = title.length();
					end = start + date.length() + 4;
					styled.setSpan(relativeSizeSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

					titleTextView.setText(styled);
				} else {
					titleTextView.setText(title);
				}
				summaryTextView.setText(snippet.getSummary());

				// The image is hidden only when the snippet has no thumbnail URL. Otherwise a
				// placeholder shows until the thumbnail thread stores a bitmap.
				if (snippet.getThumbnailUrl() == null) {
					thumbnailImageView.setVisibility(View.GONE);
				} else {
					thumbnailImageView.setVisibility(View.VISIBLE);
					if (headline.thumbnail != null) {
						thumbnailImageView.setImageBitmap(headline.thumbnail);
					} else {
						thumbnailImageView.setImageResource(R.drawable.default_thumbnail);
					}
				}
			} else {
				TextView tv = (TextView) row.findViewById(R.id.link_name);
				ImageView image = (ImageView) row.findViewById(R.id.director_icon);
				if (PreferencesStore.currentThemeBlack) {
					// On the dark theme a visited row gets the normal icon and an unvisited row
					// the light gray one; the light theme does the reverse.
					if (headline.isVisited) {
						tv.setTextColor(light_gray);
						image.setImageDrawable(directorIcon);
					} else {
						tv.setTextColor(white);
						image.setImageDrawable(grayDirectorIcon);
					}

				} else {
					if (headline.isVisited) {
						tv.setTextColor(gray);
						image.setImageDrawable(grayDirectorIcon);
					} else {
						tv.setTextColor(black);
						image.setImageDrawable(directorIcon);
					}
				}
				String date = headline.date;
				String title = headline.snippet.getTitle();
				if (date != null) {

					SpannableStringBuilder styled;
					int start, end;

					styled = new SpannableStringBuilder(title);
					styled.append("  (").append(date).append(")");
					start = title.length();
					end = start + date.length() + 4;
					styled.setSpan(relativeSizeSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					tv.setText(styled);
				} else {
					tv.setText(title);
				}
			}

			// Once a row at or beyond the last row of the first screen, or the last row of a shorter
			// list, is built, the deferred work is queued 500 ms later. The handler drops every copy
			// after the first.
			if (position >= mItemPerScreen - 1 || position == getCount() - 1) {
				synchronized (mIsFirstScreenDoenMsgSent) {
					if (!mIsFirstScreenDoenMsgSent) {
						mHandler.sendEmptyMessageDelayed(MSG_FIRST_SCREEN_RENDER_DONE, 500);
					}
				}
			}

			return row;
		}
	}

	/**
	 * Image snippets need mounted external storage and the load-images preference; if either is
	 * missing, a toast is shown and nothing opens. Other snippets open in the article view.
	 */
	protected void openArticle(int position, LinkSnippet snippet) {
		Intent i = new Intent();
		if (snippet.getIsImage()) {
			if (!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.no_sdcard_tip4), Toast.LENGTH_LONG);
				toast.show();
				return;
			} else if (!PreferencesStore.loadImages) {
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.download_image_not_set_tip), Toast.LENGTH_LONG);
				toast.show();
				return;
			}

			i.setClass(getApplicationContext(), ViewImageActivity.class);
		} else {
			i.setClass(getApplicationContext(), NanopageArticleActivity.class);
		}
		i.putExtra("sort_method", mSortMethod);
		i.putExtra("site_name", mSiteName);
		i.putExtra("site_id", mSiteId);
		i.putExtra("snippet_url", snippet.getUrl());
		i.putExtra("position", position);
		i.putExtra("is_offline", mIsOffline);

		AppRuntime.getInstance().register("page://" + mSiteId, mSitePage);

		startActivity(i);

		saveListPageCache();
	}

	/**
	 * At most one save thread runs; a call while one runs is dropped, and the thread clears the
	 * field when done.
	 */
	private void saveListPageCache() {
		if (mSaveListPageCacheThread == null) {
			mSaveListPageCacheThread = new SaveListPageCacheThread();
			mSaveListPageCacheThread.start();
		}
	}

	/**
	 * Stores the serialized page and its version under this site's keys, but only when the stored
	 * version differs. On a first save the stored version defaults to "", so the page is written.
	 */
	private class SaveListPageCacheThread extends Thread {

		@Override
		public void run() {
			long startTime = System.currentTimeMillis();
			SharedPreferences settings = getSharedPreferences("nanopage_cache", MODE_PRIVATE);
			String version = settings.getString("page://" + mSiteId + "/version", "");
			if (!version.equals(mSitePage.getVersion())) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("page://" + mSiteId, Utils.serializeListPage(mSitePage));
				editor.putString("page://" + mSiteId + "/version", mSitePage.getVersion());
				editor.commit();
				long endTime = System.currentTimeMillis();
			}
			mSaveListPageCacheThread = null;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// When volume paging is on, volume up and down page the list and the keys go no further.
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (PreferencesStore.volumePage) {
				prevPage();
				return true;
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (PreferencesStore.volumePage) {
				nextPage();
				return true;
			}
			break;
		// Back from a widget or history launch goes through back() so the sites list is shown.
		case KeyEvent.KEYCODE_BACK:
			if (mIsFromWidget || mIsFromHistory) {
				back();
				return true;
			}
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// The matching key-ups are consumed too while volume paging is on.
		if (PreferencesStore.volumePage) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);

	}

	protected void nextPage() {
		if (mHeadlinesView.getCount() != 0) {
			// The last visible row becomes the top row.
			int lvp = mHeadlinesView.getLastVisiblePosition();
			mHeadlinesView.setSelectionFromTop(lvp, 0);
		}
	}

	protected void prevPage() {
		if (mHeadlinesView.getCount() != 0) {
			int c, to;
			int fvp = mHeadlinesView.getFirstVisiblePosition();
			// Rows per screen come from the first row's height plus the divider. For example, a
			// height of 800 with a 90 px row and a 10 px divider gives 8; from first row 5 the
			// target is -3, clamped to 0.
			c = mHeadlinesView.getHeight() / (mHeadlinesView.getChildAt(0).getHeight() + mHeadlinesView.getDividerHeight());
			to = fvp - c;
			if (to < 0) {
				to = 0;
			}
			mHeadlinesView.setSelectionFromTop(to, 0);
		}
	}

	@Override
	protected void back() {
		// Widget and history launches return to the sites list with CLEAR_TOP; every path finishes
		// this screen.
		if (mIsFromWidget || mIsFromHistory) {
			Intent i = new Intent();
			i.setClass(getApplicationContext(), NanopageSitesActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		finish();
	}

	@Override
	public void showProcessIndicator(boolean flag) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_REFRESH, 0, R.string.menu_refresh).setIcon(R.drawable.menu_refresh);
		menu.add(0, MENU_DOWNLOAD_OFFLINE, 1, R.string.download_offline_news).setIcon(R.drawable.menu_downloadoffline);
		menu.add(0, MENU_VIEW_OFFLINE, 2, R.string.read_offline_issue).setIcon(R.drawable.menu_viewoffline);
		menu.add(0, MENU_SETTINGS, 3, R.string.menu_settings).setIcon(R.drawable.menu_settings);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Offline mode disables the whole menu group. A stock site online loses only the two
		// offline items.
		if (mIsOffline) {
			menu.setGroupEnabled(0, false);
		} else {
			menu.setGroupEnabled(0, true);
			if (mSiteSnippet instanceof StockSite) {
				menu.findItem(MENU_DOWNLOAD_OFFLINE).setEnabled(false);
				menu.findItem(MENU_VIEW_OFFLINE).setEnabled(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_DOWNLOAD_OFFLINE:
			downloadOfflineNews(mSiteSnippet);
			break;
		case MENU_VIEW_OFFLINE:
			// Opens the offline sites list and closes this screen.
			Intent i = new Intent();
			i.setClass(getApplicationContext(), NanopageOfflineSitesActivity.class);
			startActivity(i);
			finish();
			break;
		case MENU_REFRESH:
			// Refresh needs a site; the refresh flag makes the finished load show a toast.
			if (mSiteSnippet != null) {
				isRefresh = true;
				loadHeadlines(mSiteSnippet);
			}
			break;
		case MENU_SETTINGS:
			Intent intent = new Intent(this, NanopagePreferenceActivity.class);
			intent.putExtra("which", Constants.PREFS_HEADLINES);
			startActivity(intent);
			break;
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog alertDialog = null;
		switch (id) {
		case DIALOG_NETWORK_ERROR:
			alertDialog = new AlertDialog.Builder(this).setTitle(R.string.no_connection_title).setMessage(R.string.no_connection_tip).setNegativeButton(R.string.alert_dialog_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					try {
						dismissDialog(DIALOG_NETWORK_ERROR);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).create();
			break;
		case DIALOG_DOWNLOAD_OFFLINE_NEWS:
			alertDialog = new AlertDialog.Builder(this).setTitle(R.string.nanopage_downloading_offline_news_title).setMessage(R.string.nanopage_downloading_offline_news).setNegativeButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					try {
						dismissDialog(DIALOG_DOWNLOAD_OFFLINE_NEWS);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).create();
			break;
		case DIALOG_DOWNLOAD_OFFLINE_NEWS_FAILED:
			alertDialog = new AlertDialog.Builder(this).setTitle(R.string.nanopage_downloading_offline_news_failed_title).setMessage(R.string.nanopage_downloading_offline_news_failed).setNegativeButton(R.string.alert_dialog_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					try {
						dismissDialog(DIALOG_DOWNLOAD_OFFLINE_NEWS_FAILED);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).create();
			break;
		case DIALOG_CONNECTION_RESET_ERROR:
			// The site name fills two placeholders in the message; closing the dialog also closes
			// the screen.
			alertDialog = new AlertDialog.Builder(this).setTitle(R.string.connection_reset_title).setMessage(String.format(getString(R.string.connection_reset_msg), mResetSite, mResetSite))
					.setNegativeButton(R.string.alert_dialog_close, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							try {
								dismissDialog(DIALOG_CONNECTION_RESET_ERROR);
								finish();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).create();
			break;
		// showDialog creates this dialog only once, and again after Cancel, so the preselected
		// item reflects mSortMethod at the time the dialog is built.
		case DIALOG_CHOOSE_SORT_METHOD:
			// The current method's position in the values array is preselected, with row 0 when
			// there is no match.
			String[] sortMethodArray = getResources().getStringArray(R.array.entryvalues_headline_sort_method);
			int checkItem = 0;
			for (int i = 0; i < sortMethodArray.length; i++) {
				if (mSortMethod.equals(sortMethodArray[i])) {
					checkItem = i;
					break;
				}
			}
			alertDialog = new AlertDialog.Builder(this).setTitle(R.string.sort_dialog_title).setSingleChoiceItems(R.array.entries_headline_sort_method, checkItem, new DialogInterface.OnClickListener() {
				// Picking a row only changes mSortMethod; nothing is applied until OK.
				public void onClick(DialogInterface dialog, int whichButton) {
					String[] sortMethodArray = getResources().getStringArray(R.array.entryvalues_headline_sort_method);
					if (whichButton >= 0 && whichButton < sortMethodArray.length) {
						mSortMethod = sortMethodArray[whichButton];
					}
				}
			}).setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						dismissDialog(DIALOG_CHOOSE_SORT_METHOD);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Compares against the global preference. On a change it re-sorts, saves
					// "headline_sort_method", redraws, broadcasts the change and flags the
					// thumbnail thread to restart.
					String oldSort = PreferencesStore.headlineSortMethod;
					if (!oldSort.equals(mSortMethod)) {
						PreferencesStore.headlineSortMethod = mSortMethod;
						if (mSortMethod.equals("SORT_UPDATE_TIME")) {
							Collections.sort(mHeadLines, headlineUpdateTimeComparator);
						} else {
							Collections.sort(mHeadLines, headlineIndexComparator);
						}
						SharedPreferences settings = getSharedPreferences("nanopage_config", MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("headline_sort_method", PreferencesStore.headlineSortMethod);
						editor.commit();
						mHeadlinesAdapter.notifyDataSetChanged();
						Intent i = new Intent("com.zentetec.handlenews.HEADLINE_SORT_METHOD_CHANGED");
						getApplicationContext().sendBroadcast(i);
						synchronized (mSortChangedLock) {
							mSortChanged = true;
						}

					}
				}
			}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Cancel reverts to the stored method and removes the dialog, so the next
					// showDialog rebuilds it.
					mSortMethod = PreferencesStore.headlineSortMethod;
					try {
						removeDialog(DIALOG_CHOOSE_SORT_METHOD);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).create();
			break;
		default:
			alertDialog = super.onCreateDialog(id);
			break;
		}

		return alertDialog;
	}

	/**
	 * Pairs a snippet with its position in the fetched page, which the index comparator uses to
	 * restore page order.
	 */
	public static class HeadlineWithIndex {
		int index;
		LinkSnippet snippet;

		public HeadlineWithIndex(int index, LinkSnippet snippet) {
			this.index = index;
			this.snippet = snippet;
		}
	}

	class ReadDatabaseThread extends Thread {

		@Override
		public void run() {
			Utils.initWebClientIfNecessary(getApplicationContext());
			try {
				String[] projection = new String[] { "site_id", "site_name", "category_name", "original_url", "logo_url", "logo_local_path" };

				ContentResolver contentResolver = getContentResolver();
				Cursor c = contentResolver.query(Nanopage.Site.CONTENT_URI, projection, "site_id=?", new String[] { mSiteId }, null);
				// With no matching row, mSiteSnippet keeps its value and 0 is still sent.
				if (c != null && c.getCount() > 0) {
					c.moveToFirst();
					mSiteSnippet = AppRuntime.getWebClient().makeSiteWithoutUrl(mSiteId, c.getString(c.getColumnIndexOrThrow("site_name")),
							c.getString(c.getColumnIndexOrThrow("category_name")), c.getString(c.getColumnIndexOrThrow("original_url")),
							c.getString(c.getColumnIndexOrThrow("logo_url")), c.getString(c.getColumnIndexOrThrow("logo_local_path")));
					AppRuntime.getInstance().register("snippet://" + mSiteId, mSiteSnippet);
				}
				if (c != null) {
					c.close();
					c = null;
				}

				mRestoreHandler.sendEmptyMessage(0);
			} catch (Exception e) {
				e.printStackTrace();
				WatchDog.saveExceptionWatchData(e);
				mRestoreHandler.sendEmptyMessage(1);
			}
			// Cleared on both paths, so restoreSiteData can start a new restore.
			readDatabaseThread = null;
		}
	}
}
