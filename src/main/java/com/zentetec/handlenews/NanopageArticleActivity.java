/*
 * Shows one article of a site's headline list in a full-screen web view, lets the user swipe or
 * press keys to move to the neighbouring articles, and follows links inside the article. Article
 * HTML is fetched on background threads (PrepareArticleThread for list items,
 * PrepareArticleOfSpecifiedUrl for tapped links); each thread posts MSG_LOAD_FINISHED to mHandler,
 * which loads the HTML into the matching web view on the UI thread. Two web views live in a
 * ViewFlipper: one shows the current article, and the other slot receives the next article. After
 * the current article loads, the next headline is prefetched 3 seconds later into
 * mNextArticleData, so moving forward can reuse content that is already loaded. A timer-driven
 * fake progress fills the title bar to 210 of 310 while data downloads, and WebView rendering
 * progress fills the rest.
 */
package com.zentetec.handlenews;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dorterix.nanopage.engine.HtmlResource;
import com.dorterix.nanopage.engine.ImageResource;
import com.dorterix.nanopage.engine.LinkSnippet;
import com.dorterix.nanopage.engine.LinkSnippetListPage;
import com.dorterix.nanopage.watch.WatchDog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Besides handling article navigation, it acts as the context-menu listener for every web view it
 * creates, so a long press on an image can offer to save the image or open its full-size version.
 */
public class NanopageArticleActivity extends CustomActivity implements
		View.OnCreateContextMenuListener {

	/**
	 * Bundle keys for MSG_LOAD_FINISHED messages. Both loader threads and mHandler must use the
	 * same keys.
	 */
	private static final String ARTICLE_CONTENT = "content";
	private static final String ARTICLE_URL = "url";
	/**
	 * Set by a loader thread when fetching failed. In that case the message carries no URL or
	 * content.
	 */
	private static final String HAS_EXCEPTION_FLAG = "has_exception";
	/**
	 * Marks a result as belonging to the article on screen. Without it, the result is treated as a
	 * prefetch for mNextArticleData.
	 */
	private static final String IS_CURRENT_FLAG = "is_current";
	private static final String LOG_TAG = "NanoPageArticle";

	/**
	 * Widget size the activity was launched from. It picks which AppWidgetService getters supply
	 * the snippet URL and index.
	 */
	private int mWidgetType;

	/**
	 * Message codes for mDownloadImageHandler, sent from DownloadImageThread.
	 */
	static final int NO_SDCARD = 0;
	static final int SUCCESS = 2, FAILED = 3;
	/**
	 * Marks a result from PrepareArticleOfSpecifiedUrl, meaning a link the user tapped rather than
	 * a list headline.
	 */
	private static final String IS_SPEC_FLAG = "is_spec";
	/**
	 * Fake progress stops at this value. Real WebView progress (0–100) is then added on top, so
	 * the bar's maximum of 310 means fully rendered.
	 */
	private static final int DATA_READY_PROGRESS = 210;
	private static final int DIALOG_NETWORK_ERROR = 3;
	private static final int DIALOG_GESTURES = 5;
	private static final int DIALOG_OFFLINE_ERROR = 6;
	private static final int MENU_VIEW_ORIGINAL = 1;
	private static final int MENU_SEND_ERROR_REPORT = 2;
	private static final int MENU_GESTURES = 4;
	private static final int MENU_SHARE = 3;
	private static final int MENU_SHARE_FULL = 6;
	private static final int MENU_SHARE_BY_WEIBO = 8;
	private static final int MENU_SETTINGS = 7;
	/**
	 * Minimum horizontal fling speed, in pixels per second, that turns the page.
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private static final int MSG_LOAD_FINISHED = 0;
	private static final int MSG_FAKE_PROGRESS = 1;
	private ViewFlipper mFlipper = null;
	/**
	 * The two web views held by mFlipper. mCurrentWebViewIndex (0 or 1) picks the visible one, and
	 * the other slot is replaced on every page turn.
	 */
	private MyWebView[] mWebViews = new MyWebView[2];
	private int mCurrentWebViewIndex = 0;
	private Animation mAnimPushInLeft = null;
	private Animation mAnimPushOutLeft = null;
	private Animation mAnimPushInRight = null;
	private Animation mAnimPushOutRight = null;
	private RelativeLayout mFontAdjustLayout = null;
	/**
	 * Headlines of mSitePage after sorting. mCurrentIndexInSite is a position in this sorted list,
	 * not in the page itself.
	 */
	private List<NanopageReaderActivity.HeadlineWithIndex> mHeadlines = new ArrayList<NanopageReaderActivity.HeadlineWithIndex>();
	private String mSiteName = null;
	private String mSiteId = null;
	private String mSnippetUrl = null;
	private boolean mIsOffline = false;
	private VisitRecordManager mVisiteRecordManager = null;
	private HistoryManager mHistoryManager = null;
	private LinkSnippetListPage mSitePage = null;
	/**
	 * Position of the current article in mHeadlines. It is -1 when the article is not in the list,
	 * for example when opened from history; in that case both page turns are refused.
	 */
	private int mCurrentIndexInSite = -1;
	private ProgressBar mProgressBar = null;
	private boolean mIsFromWidget = false;
	private boolean mIsFromHistory = false;
	private ArticleData mCurrentArticleData = null;
	/**
	 * Set at the start of onDestroy so that load results arriving later are not written into
	 * destroyed web views.
	 */
	private boolean mOnDestroy = false;
	private MyWebViewClient mMyWebViewClient = new MyWebViewClient();
	private MyWebChromeClient mMyWebChromeClient = new MyWebChromeClient();
	/**
	 * Stays true until the user moves to another article or follows a link. While it is true,
	 * closing an error dialog finishes the activity, since there is nothing else to show.
	 */
	private boolean mIsJustEnter = true;
	/**
	 * Values of the zoom and image preferences when the views were configured. onRestart compares
	 * them with the current values to reapply only settings that changed.
	 */
	private boolean mPreviousSupportZoomPrefValue = false;
	private boolean mPreviousLoadImagePrefValue = false;
	/**
	 * Headline ordering. It is overridden by the saved state or launch extras and decides which
	 * comparator setHeadlinesFromPage uses.
	 */
	private String mSortMethod = PreferencesStore.headlineSortMethod;

	/**
	 * Runs on the UI thread and receives the results of both loader threads and the fake-progress
	 * timer ticks.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_FINISHED:
				try {
					Bundle extras = msg.getData();
					if (extras == null)
						break;
					// isSpec and isCurrent decide which ArticleData receives the HTML. A tapped
					// link only updates the current article. A list load goes to the current
					// article or, if not current, to the prefetched next one.
					boolean isSpec = extras.getBoolean(IS_SPEC_FLAG);
					boolean hasException = extras
							.getBoolean(HAS_EXCEPTION_FLAG);
					// A prefetch that became the current article while loading is current now.
					boolean isCurrent = extras.getBoolean(IS_CURRENT_FLAG)
							|| msg.obj == mCurrentArticleData;
					// A failure only disturbs the user when it concerns the visible article.
					// Failed prefetches are dropped silently.
					if (hasException) {
						if (isCurrent) {
							showProcessIndicator(false);
							if (mFakeProgressTimer != null) {
								mFakeProgressTimer.cancel();
							}
							try {
								if (mIsOffline) {
									showDialog(DIALOG_OFFLINE_ERROR);
								} else {
									showDialog(DIALOG_NETWORK_ERROR);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						break;
					}
					// The URL returned by the resource becomes the base URL. This lets relative
					// links and images in the HTML resolve against the article's own address.
					String url = extras.getString(ARTICLE_URL);
					String content = extras.getString(ARTICLE_CONTENT);
					// Stays null for a tapped-link result whose web view is no longer current.
					// Such a result is then discarded.
					ArticleData targetArticleData = null;
					if (isSpec) {
						if (isCurrent) {
							targetArticleData = mCurrentArticleData;
						} else {
							targetArticleData = null;
						}
					} else {
						if (isCurrent) {
							targetArticleData = mCurrentArticleData;
						} else {
							targetArticleData = mNextArticleData;
						}
					}
					// need to set text into the web control
					if (targetArticleData != null && !mOnDestroy) {
						// Theme and skin styles are appended after the article HTML so they
						// override its own body background. Example: with the "pink" skin, a style
						// block setting a pink-tinted body background is appended. An unknown skin
						// name gets the HTML unchanged.
						try {
							if (PreferencesStore.currentThemeBlack)
								targetArticleData.webview
										.loadDataWithBaseURL(url, content
												+ PreferencesStore.themeNightCSS,
												"text/html", "UTF-8", "");
							else {
								if (PreferencesStore.currentSkin
										.equals("pink"))
									targetArticleData.webview
											.loadDataWithBaseURL(
													url,
													content
															+ "<style type=\"text/css\">body{background:#fff6fa;}</style>",
													"text/html", "UTF-8", "");
								else if (PreferencesStore.currentSkin
										.equals("black"))
									targetArticleData.webview
											.loadDataWithBaseURL(
													url,
													content
															+ "<style type=\"text/css\">body{background:#fbfbfb;}</style>",
													"text/html", "UTF-8", "");
								else if (PreferencesStore.currentSkin
										.equals("red"))
									targetArticleData.webview
											.loadDataWithBaseURL(
													url,
													content
															+ "<style type=\"text/css\">body{background:#fff8f8;}</style>",
													"text/html", "UTF-8", "");
								else
									targetArticleData.webview
											.loadDataWithBaseURL(url, content,
													"text/html", "UTF-8", "");
							}
						} catch (NullPointerException ne) {
							// webview may have been destroyed
							throw new Exception(
									"call webview.loadDataWithBaseURL() after webview.destroy()",
									ne);
						} catch (Exception e) {
							// Marking the failure here stops the location report and prefetch
							// below from running for an article that did not load.
							hasException = true;
							e.printStackTrace();
							Utils.logException(e);
							if (isCurrent) {
								showProcessIndicator(false);
								try {
									if (mIsOffline) {
										showDialog(DIALOG_OFFLINE_ERROR);
									} else {
										showDialog(DIALOG_NETWORK_ERROR);
									}
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							}
						}
						// Only list articles are reported and prefetched. A tapped link has no
						// position in mHeadlines, so it has no next article.
						if (isCurrent && !isSpec && !hasException) {
							// only report the location as read for articles in
							// list
							AppRuntime.getInstance().reportUserLocation(
									AppRuntime.LOCATION_ARTICLE,
									mSitePage, mCurrentIndexInSite,
									getApplicationContext());
							// Starts the delayed prefetch of the following headline now that the
							// visible one is in place.
							prepareNextArticle();
						}
						// The progress jumps to 210 so WebView progress can take it to 310. The
						// fake timer is stopped here so it cannot overwrite that value.
						if (isCurrent || isSpec) {
							// For a tapped link, the history entry records the fetched URL rather
							// than the snippet URL. The title still comes from the current
							// snippet.
							mProgressBar.setProgress(DATA_READY_PROGRESS);
							if (mFakeProgressTimer != null) {
								mFakeProgressTimer.cancel();
							}
							// Add history item
							mHistoryManager
									.addItem(new HistoryManager.HistoryItem(
											HistoryManager.HistoryItem.TYPE_ARTICLE, mSiteId,
											mSiteName, mSitePage
													.getOriginalUrl(),
											mSitePage.getUrl(),
											targetArticleData.snippet
													.getTitle(), isSpec ? url
													: targetArticleData.snippet.getUrl()));
						}
					}
				} catch (Exception e) {
					// Any failure in the steps above, including the wrapped NullPointerException
					// from a destroyed web view, is logged here. The message is then dropped.
					e.printStackTrace();
					Utils.logException(e);
				}
				break;

			// Sent every 100 ms by the timer from startFakeProgress. Example: starting at 0, it
			// takes 70 ticks (about 7 seconds) of +3 to reach 210, after which it stops growing.
			case MSG_FAKE_PROGRESS:
				if (mProgressBar.getProgress() < DATA_READY_PROGRESS) {
					mProgressBar.setProgress(mProgressBar.getProgress() + 3);
				}
				break;
			}
		}
	};

	/**
	 * Shows the result of an image download. Notification 3 is the ongoing "downloading" entry
	 * posted by onDownloadStartNoStream, and notification 4 is the finished one.
	 */
	private Handler mDownloadImageHandler = new Handler() {
		public void handleMessage(Message msg) {
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			switch (msg.what) {
			case NO_SDCARD:
				Toast.makeText(NanopageArticleActivity.this,
						getString(R.string.slide_save_no_sdcard_tip),
						Toast.LENGTH_SHORT).show();
				break;
			// Replaces the ongoing notification with a finished one showing the file name and
			// time. Tapping it opens the saved file in an image viewer.
			case SUCCESS:
				nm.cancel(3);
				String path = msg.getData().getString("path");
				// Keeps only the text after the last slash. Example: ".../downloads/abc.jpg"
				// yields "abc.jpg".
				int pos = path.lastIndexOf("/");
				String fileName = path.substring(pos + 1);
				RemoteViews views2 = new RemoteViews(getPackageName(),
						R.layout.statusbar2);
				views2.setTextViewText(R.id.title,
						getString(R.string.download_image_finish));
				views2.setTextViewText(R.id.appName, fileName);
				Time t = new Time();
				t.setToNow(); // 取得系统时间。
				views2.setTextViewText(R.id.time, t.format("%H:%M"));
				Notification status = new Notification();
				// FLAG_AUTO_CANCEL removes the notification once the user taps it.
				status.flags |= Notification.FLAG_AUTO_CANCEL;
				status.contentView = views2;
				status.icon = R.drawable.title_logo;
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setDataAndType(Uri.parse("file://" + path), "image/*");
				status.contentIntent = PendingIntent.getActivity(
						getApplicationContext(), 0, intent, 0);

				nm.notify(4, status);
				break;
			// On failure the ongoing notification is only removed. No message is shown to the
			// user.
			case FAILED:
				nm.cancel(3);
				break;
			}
		}
	};

	/**
	 * Drives MSG_FAKE_PROGRESS ticks while article data downloads. It is replaced by each call to
	 * startFakeProgress and cancelled when data arrives or the activity is destroyed.
	 */
	private Timer mFakeProgressTimer = null;

	/**
	 * Rebuilds mHeadlines from the page, pairing each snippet with its page index. It then sorts
	 * by update time only when mSortMethod is "SORT_UPDATE_TIME"; any other value sorts by page
	 * index.
	 */
	public void setHeadlinesFromPage(LinkSnippetListPage page) {
		mHeadlines.clear();
		for (int i = 0; i < page.getSnippetCount(); i++) {
			mHeadlines
					.add(new NanopageReaderActivity.HeadlineWithIndex(i, page.getSnippet(i)));
		}
		if (mSortMethod.equals("SORT_UPDATE_TIME")) {
			Collections.sort(mHeadlines,
					NanopageReaderActivity.headlineUpdateTimeComparator);
		} else {
			Collections.sort(mHeadlines,
					NanopageReaderActivity.headlineIndexComparator);
		}
	}

	/**
	 * Sets the theme before setContentView so it takes effect. It then builds the two web views,
	 * restores the launch parameters, finds the site page, and either shows saved article HTML or
	 * starts loading the article. Any failure sends the user back to StartupActivity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (PreferencesStore.currentThemeBlack)
			setTheme(R.style.Theme_Black_Custom);
		else {
			if (PreferencesStore.currentSkin.equals("pink")) {
				setTheme(R.style.Theme_Light_PINK);
			} else if (PreferencesStore.currentSkin.equals("black")) {
				setTheme(R.style.Theme_Light_BLACK);
			} else if (PreferencesStore.currentSkin.equals("red")) {
				setTheme(R.style.Theme_Light_RED);
			} else
				setTheme(R.style.Theme_Light_CustomeTitleBar);
		}
		setContentView(R.layout.nanopage_article);
		mPreviousSupportZoomPrefValue = PreferencesStore.supportZoom;
		mPreviousLoadImagePrefValue = PreferencesStore.loadImages;
		mProgressBar = (ProgressBar) findViewById(R.id.titleProgressBar);
		mProgressBar.setIndeterminate(false);
		// Matches DATA_READY_PROGRESS (210) plus the WebView's 0–100 range.
		mProgressBar.setMax(310);
		mFontAdjustLayout = (RelativeLayout) findViewById(R.id.font_adjust_layout);

		installBackButtonCallback();
		// Skins other than pink, black and red keep the button's layout image.
		ImageButton fontButton = (ImageButton) findViewById(R.id.font_button);
		fontButton.setVisibility(View.VISIBLE);
		if (PreferencesStore.currentThemeBlack)
			fontButton.setImageResource(R.drawable.font_btn_night_status);
		else {
			if (PreferencesStore.currentSkin.equals("pink")) {
				fontButton.setImageResource(R.drawable.font_btn_pink_status);
			} else if (PreferencesStore.currentSkin.equals("black")) {
				fontButton.setImageResource(R.drawable.font_btn_black_status);
			} else if (PreferencesStore.currentSkin.equals("red")) {
				fontButton.setImageResource(R.drawable.font_btn_red_status);
			}
		}
		// Toggles the font panel. The larger/smaller listeners are reattached on every toggle.
		fontButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {
					if (mFontAdjustLayout.isShown()) {
						mFontAdjustLayout.setVisibility(View.GONE);
					} else {
						mFontAdjustLayout.setVisibility(View.VISIBLE);
					}

					ImageButton fontLargerButton = (ImageButton) findViewById(R.id.font_larger_button);
					fontLargerButton
							.setOnClickListener(new View.OnClickListener() {

								public void onClick(View v) {
									// Stays within Constants.FONT_SIZE_LARGEST. The new size is
									// applied to both web views and then saved as "web_font_size"
									// so later web views and later launches use it.
									if (PreferencesStore.webFontSize < Constants.FONT_SIZE_LARGEST) {
										PreferencesStore.webFontSize++;
										for (int i = 0; i < 2; i++) {
											if (mWebViews[i] != null) {
												mWebViews[i].getSettings()
														.setTextSize(
																Constants.webTextSizes[PreferencesStore.webFontSize]);

											}
										}
										SharedPreferences settings = getSharedPreferences(
												"nanopage_config",
												Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = settings
												.edit();
										editor.putInt(
												"web_font_size",
												PreferencesStore.webFontSize);
										editor.commit();
									}
								}
							});

					ImageButton fontSmallerButton = (ImageButton) findViewById(R.id.font_smaller_button);
					fontSmallerButton
							.setOnClickListener(new View.OnClickListener() {

								public void onClick(View v) {
									// Mirror of the larger button, bounded below by
									// Constants.FONT_SIZE_SMALLEST.
									if (PreferencesStore.webFontSize > Constants.FONT_SIZE_SMALLEST) {
										PreferencesStore.webFontSize--;
										for (int i = 0; i < 2; i++) {
											if (mWebViews[i] != null) {
												mWebViews[i].getSettings()
														.setTextSize(
																Constants.webTextSizes[PreferencesStore.webFontSize]);
											}
										}
										SharedPreferences settings = getSharedPreferences(
												"nanopage_config",
												Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = settings
												.edit();
										editor.putInt(
												"web_font_size",
												PreferencesStore.webFontSize);
										editor.commit();
									}
								}
							});

				} catch (Exception e) {
					e.printStackTrace();
					Utils.logException(e);
				}
			}
		});

		mOnDestroy = false;
		// Visit records and history are singletons shared with the rest of the app. They are
		// initialised here before any article is shown.
		mVisiteRecordManager = VisitRecordManager.getInstance();
		mVisiteRecordManager.startAutoSave(getApplicationContext());
		mHistoryManager = HistoryManager.getInstance();
		mHistoryManager.init(getApplicationContext());
		mFlipper = (ViewFlipper) findViewById(R.id.flipper);
		mAnimPushInLeft = AnimationUtils.loadAnimation(this,
				R.anim.push_in_left);
		mAnimPushInRight = AnimationUtils.loadAnimation(this,
				R.anim.push_in_right);
		mAnimPushOutLeft = AnimationUtils.loadAnimation(this,
				R.anim.push_out_left);
		mAnimPushOutRight = AnimationUtils.loadAnimation(this,
				R.anim.push_out_right);
		// Both flipper slots need a web view from the start, because page turns always destroy and
		// replace the slot that is not on screen.
		for (int i = 0; i < 2; i++) {
			mWebViews[i] = makeWebView();
			mFlipper.addView(mWebViews[i]);
		}
		SharedPreferences settings = getSharedPreferences("nanopage_config",
				Context.MODE_PRIVATE);
		// The gesture help dialog appears once; the flag is cleared after the first successful
		// show.
		boolean showGestures = settings.getBoolean(
				"show_guestrues", true);
		if (showGestures) {
			try {
				showDialog(DIALOG_GESTURES);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("show_guestrues", false);
				editor.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Non-null only after a restore. It then lets the article be shown without fetching it
		// again.
		String articleContent = null;
		// restore the state saved by onSaveInstanceState
		if (savedInstanceState != null) {
			mSiteName = savedInstanceState.getString("site_name");
			mSiteId = savedInstanceState.getString("site_id");
			mSnippetUrl = savedInstanceState.getString("snippet_url");
			mCurrentIndexInSite = savedInstanceState.getInt("position");
			mIsFromWidget = savedInstanceState.getBoolean("is_from_widget");
			mWidgetType = savedInstanceState.getInt("widget_type");
			mIsFromHistory = savedInstanceState.getBoolean("is_from_history");
			mIsOffline = savedInstanceState.getBoolean("is_offline");
			// Saved state written by onSaveInstanceState takes priority over the launching intent.
			mSortMethod = savedInstanceState.containsKey("sort_method") ? savedInstanceState
					.getString("sort_method") : PreferencesStore.headlineSortMethod;
			articleContent = savedInstanceState.getString("article");
		} else {
			// With no extras, all flags default to false, the widget type to 0 and the sort method
			// to the global preference.
			Bundle extras = getIntent().getExtras();
			mIsFromWidget = extras != null ? extras
					.getBoolean("is_from_widget") : false;
					mWidgetType = extras != null ? extras.getInt("widget_type") : 0;
					mIsFromHistory = extras != null ? extras
							.getBoolean("is_from_history") : false;
							mIsOffline = extras != null ? extras.getBoolean("is_offline") : false;
							mSortMethod = extras != null && extras.containsKey("sort_method") ? extras
									.getString("sort_method")
									: PreferencesStore.headlineSortMethod;
		}

		try {
			Bundle extras = getIntent().getExtras();
			// The site is still unknown on a fresh launch. On a restore it came from the saved
			// state, and this lookup is skipped.
			if (mSiteName == null || mSiteId == null) {
				if (mIsFromWidget) {
					try {
						mSiteName = AppWidgetService.mSiteName;
						mSiteId = AppWidgetService.mSiteId;
						// fall back to the cached widget site
						if (mSiteId == null || mSiteName == null) {
							// The widget service's static fields can be empty, for example after
							// the process restarted. The widget site saved in the "nanopage_cache"
							// preferences is used in that case.
							SharedPreferences settings2 = getSharedPreferences(
									"nanopage_cache", Context.MODE_PRIVATE);
							mSiteId = settings2.getString("widget_site_id",
									null);
							mSiteName = settings2.getString("widget_site_name",
									null);
						}
						// The small widget uses its own URL and index. Every other widget type
						// uses the medium widget's values.
						switch (mWidgetType) {
						case AppWidgetService.SMALL_APPWIDGET:
							mSnippetUrl = AppWidgetService.getSmallSnippetUrl();
							mCurrentIndexInSite = AppWidgetService.mSmallCurrentIndex;
							break;
						default:
							mSnippetUrl = AppWidgetService.getMediumSnippetUrl();
							mCurrentIndexInSite = AppWidgetService.getMediumCurrentIndex();
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
						Utils.logException(e);
					}
				} else {
					// A normal launch passes the site, the snippet URL and the position as extras.
					// Without a "position" extra the index is -1.
					mSiteName = extras != null ? extras.getString("site_name")
							: null;
					mSiteId = extras != null ? extras.getString("site_id")
							: null;
							mSnippetUrl = extras != null ? extras
									.getString("snippet_url") : null;
									mCurrentIndexInSite = extras != null ? extras
											.getInt("position") : -1;
				}
			}
			// Without a site, nothing can be shown, so the else branch restarts StartupActivity.
			if (mSiteName != null && mSiteId != null) {
				if (mIsFromWidget) {
					// try to get page from AppRuntime
					mSitePage = (LinkSnippetListPage) AppRuntime
							.getInstance().get("page://widget");
					// The in-memory page registry can be empty after the process was recreated.
					// The page is then rebuilt from JSON saved in "nanopage_cache" and registered
					// again for other screens.
					if (mSitePage == null) {
						// restore the page from the cache
						long t0 = System.currentTimeMillis();
						SharedPreferences settings2 = getSharedPreferences(
								"nanopage_cache", Context.MODE_PRIVATE);
						String json = settings2.getString("widget_site_page",
								null);
						if (json != null) {
							mSitePage = Utils.deserializeListPage(json);
							AppRuntime.getInstance().register("page://widget",
									mSitePage);
							// When no URL was passed, it is taken from the restored page at the
							// given index. A missing URL with an out-of-range index throws, which
							// leads to the restart of StartupActivity.
							if (mSnippetUrl == null) {
								if (mCurrentIndexInSite >= 0
										&& mCurrentIndexInSite < mSitePage
										.getSnippetCount()) {
									mSnippetUrl = mSitePage.getSnippet(
											mCurrentIndexInSite).getUrl();
								} else {
									throw new Exception(
											"mSnippetUrl is null, restore from cache failed, isFromWidget ? "
													+ mIsFromWidget);
								}
							}
						}
						long t1 = System.currentTimeMillis();
					}
					mVisiteRecordManager.addVisitRecord(mSnippetUrl);
				} else {
					mSitePage = (LinkSnippetListPage) AppRuntime
							.getInstance().get("page://" + mSiteId);
					if (mSitePage == null) {
						// restore the page from the cache
						long t0 = System.currentTimeMillis();
						SharedPreferences settings2 = getSharedPreferences(
								"nanopage_cache", Context.MODE_PRIVATE);
						String json = settings2.getString("page://" + mSiteId,
								null);
						if (json != null) {
							mSitePage = Utils.deserializeListPage(json);
							AppRuntime.getInstance().register("page://" + mSiteId,
									mSitePage);
							if (mSnippetUrl == null) {
								if (mCurrentIndexInSite >= 0
										&& mCurrentIndexInSite < mSitePage
										.getSnippetCount()) {
									mSnippetUrl = mSitePage.getSnippet(
											mCurrentIndexInSite).getUrl();
								} else {
									throw new Exception(
											"mSnippetUrl is null, restore from cache failed, isFromWidget ? "
													+ mIsFromWidget);
								}
							}
						}
						long t1 = System.currentTimeMillis();
					}
				}
				// Reaching here without a page means neither the registry nor the cache had it.
				if (mSitePage == null) {
					throw new Exception("sitepage is null,mIsFromWidget="
							+ mIsFromWidget + ",mSiteId=" + mSiteId);
				}
				setHeadlinesFromPage(mSitePage);
				// Records an out-of-list article that was not opened from history in the watch
				// data. It carries the launch details and does not stop the flow.
				if (mCurrentIndexInSite < 0 && !mIsFromHistory) {
					WatchDog.saveExceptionWatchData(new Exception(
							"NOT A EXCEPTION mCurrentIndexInSite is -1, no such article in list, mIsFromWidget "
									+ mIsFromWidget + ",mSiteId=" + mSiteId
									+ ",mSnippetUrl" + mSnippetUrl));
				}
				setTitle(mSiteName);
				mCurrentArticleData = new ArticleData();
				// Articles outside the list get a placeholder snippet with the URL and a generic
				// "unknown" title, so menus and history still have something to use.
				if (mCurrentIndexInSite < 0) {
					mCurrentArticleData.snippet = new LinkSnippet(mSnippetUrl,
							getString(R.string.unknow_title));
				} else {
					mCurrentArticleData.snippet = mHeadlines
							.get(mCurrentIndexInSite).snippet;
				}
				// The first article always uses the web view in slot mCurrentWebViewIndex, which
				// is 0 at this point.
				mCurrentArticleData.webview = mWebViews[mCurrentWebViewIndex];
				mNextArticleData = null;
				// Restored HTML is marked loaded so PrepareArticleThread will not fetch it again.
				// It is rendered with the same theme styles that mHandler uses.
				if (articleContent != null) {
					mCurrentArticleData.articleContent = articleContent;
					mCurrentArticleData.isLoaded = true;
					mCurrentArticleData.isLoading = false;
					if (mCurrentArticleData.webview.getProgress() >= 100) {
						mProgressBar.setProgress(DATA_READY_PROGRESS);
					}
					try {
						String url = mCurrentArticleData.snippet.getUrl();
						if (PreferencesStore.currentThemeBlack)
							mCurrentArticleData.webview.loadDataWithBaseURL(
									url, mCurrentArticleData.articleContent
									+ PreferencesStore.themeNightCSS,
									"text/html", "UTF-8", "");
						else {
							if (PreferencesStore.currentSkin
									.equals("pink"))
								mCurrentArticleData.webview.loadDataWithBaseURL(
										url,
										mCurrentArticleData.articleContent
										+ "<style type=\"text/css\">body{background:#fff6fa;}</style>",
										"text/html", "UTF-8", "");
							else if (PreferencesStore.currentSkin
									.equals("black"))
								mCurrentArticleData.webview.loadDataWithBaseURL(
										url,
										mCurrentArticleData.articleContent
										+ "<style type=\"text/css\">body{background:#fbfbfb;}</style>",
										"text/html", "UTF-8", "");
							else if (PreferencesStore.currentSkin
									.equals("red"))
								mCurrentArticleData.webview.loadDataWithBaseURL(
										url,
										mCurrentArticleData.articleContent
										+ "<style type=\"text/css\">body{background:#fff8f8;}</style>",
										"text/html", "UTF-8", "");
							else
								mCurrentArticleData.webview.loadDataWithBaseURL(
										url, mCurrentArticleData.articleContent,
										"text/html", "UTF-8", "");
						}
						// Add history item
						mHistoryManager
								.addItem(new HistoryManager.HistoryItem(HistoryManager.HistoryItem.TYPE_ARTICLE,
										mSiteId, mSiteName, mSitePage
										.getOriginalUrl(), mSitePage
										.getUrl(), mCurrentArticleData.snippet
										.getTitle(),
										mCurrentArticleData.snippet.getUrl()));
						// Report user's current location to the central.
						AppRuntime.getInstance().reportUserLocation(
								AppRuntime.LOCATION_ARTICLE,
								mSitePage, mCurrentIndexInSite,
								getApplicationContext());
						// The restore path skips mHandler, so it does the history entry, location
						// report and prefetch itself.
						prepareNextArticle();
					} catch (Exception e) {
						e.printStackTrace();
						Utils.logException(e);
					}
				} else {
					prepareCurrentArticle();
				}
			} else {
				// FLAG_ACTIVITY_CLEAR_TOP brings StartupActivity back to the top of the task
				// before this activity finishes.
				Intent i = new Intent(getApplicationContext(),
						StartupActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utils.logException(e);
			// something wrong with NanopageArticle, restart StartupActivity...
			Intent i = new Intent(getApplicationContext(), StartupActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
	}

	/**
	 * Preferences may change while another activity is in front, for example the settings screen
	 * started from the menu. Only changed settings are pushed to both web views.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		if (mPreviousSupportZoomPrefValue != PreferencesStore.supportZoom) {
			for (WebView webview : mWebViews) {
				if (webview != null) {
					webview.getSettings().setBuiltInZoomControls(
							PreferencesStore.supportZoom);
				}
			}
			mPreviousSupportZoomPrefValue = PreferencesStore.supportZoom;
		}
		if (mPreviousLoadImagePrefValue != PreferencesStore.loadImages) {
			for (WebView webview : mWebViews) {
				if (webview != null) {
					webview.getSettings().setLoadsImagesAutomatically(
							PreferencesStore.loadImages);
				}
			}
			mPreviousLoadImagePrefValue = PreferencesStore.loadImages;
		}
	}

	/**
	 * Builds a web view with this activity's gesture detector, clients, context-menu listener,
	 * theme background and current preference values. It is used for both flipper slots and for
	 * each new article.
	 */
	protected MyWebView makeWebView() {
		MyWebView webView = new MyWebView(this);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		webView.setLayoutParams(lp);
		// Swipes and double taps on the article reach gestureScanner through this detector.
		webView.setGestureDetector(gestureScanner);

		WebSettings webSettings = webView.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setSupportZoom(true);
		// Offline articles are loaded with JavaScript turned off; online ones have it on.
		if (mIsOffline) {
			webSettings.setJavaScriptEnabled(false);
		} else {
			webSettings.setJavaScriptEnabled(true);
		}
		webSettings.setBuiltInZoomControls(PreferencesStore.supportZoom);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setLoadsImagesAutomatically(PreferencesStore.loadImages);
		webSettings.setTextSize(Constants.webTextSizes[PreferencesStore.webFontSize]);
		webView.setWebViewClient(mMyWebViewClient);
		webView.setWebChromeClient(mMyWebChromeClient);
		// The background matches the theme (black for the night theme, white otherwise), so an
		// empty view does not flash the wrong colour before the HTML loads.
		if (PreferencesStore.currentThemeBlack)
			webView.setBackgroundColor(0xff000000);
		else
			webView.setBackgroundColor(0xffffffff);
		webView.setOnCreateContextMenuListener(this);
		return webView;
	}

	/**
	 * The article HTML is saved as well, so onCreate can redraw the article without fetching it
	 * again.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("site_name", mSiteName);
		outState.putString("site_id", mSiteId);
		outState.putString("snippet_url", mSnippetUrl);
		outState.putInt("position", mCurrentIndexInSite);
		outState.putBoolean("is_from_widget", mIsFromWidget);
		outState.putInt("widget_type", mWidgetType);
		outState.putBoolean("is_from_history", mIsFromHistory);
		outState.putBoolean("is_offline", mIsOffline);
		outState.putString("sort_method", mSortMethod);
		outState.putString("article", mCurrentArticleData.articleContent);

	}

	/**
	 * Cancels the pending prefetch and the fake-progress timer before destroying both web views,
	 * so neither can post work that touches them afterwards.
	 */
	@Override
	protected void onDestroy() {
		mOnDestroy = true;
		cancelPrepareNextArticle();
		if (mFakeProgressTimer != null) {
			mFakeProgressTimer.cancel();
		}
		for (int i = 0; i < 2; i++) {
			if (mWebViews[i] != null) {
				mWebViews[i].destroy();
				mWebViews[i] = null;
			}
		}

		super.onDestroy();
		// Drops the site page from the shared registry once the article screen closes.
		AppRuntime.getInstance().remove("page://" + mSiteId);
	}

	/**
	 * Group 0 holds the items that need the network. The gestures item is in group 1, so it stays
	 * usable offline.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_VIEW_ORIGINAL, 0, R.string.nanopage_view_original)
		.setIcon(R.drawable.menu_viewlink);
		menu.add(0, MENU_SHARE_BY_WEIBO, 1, R.string.share_link_by_weibo)
		.setIcon(R.drawable.menu_share_link);
		menu.add(0, MENU_SHARE, 1, R.string.share_link).setIcon(
				R.drawable.menu_share_link);
		menu.add(0, MENU_SHARE_FULL, 2, R.string.share_full)
		.setIcon(R.drawable.menu_share_content);
		menu.add(0, MENU_SEND_ERROR_REPORT, 3, R.string.send_error_report)
		.setIcon(R.drawable.menu_errorreport);
		menu.add(1, MENU_GESTURES, 4, R.string.gestures_dialog_title)
		.setIcon(R.drawable.hand);
		menu.add(0, MENU_SETTINGS, 5, R.string.menu_settings)
		.setIcon(R.drawable.menu_settings);
		return true;
	}

	/**
	 * Offline, all of group 0 is disabled, and then the item at position 3 is enabled again.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (mIsOffline) {
			menu.setGroupEnabled(0, false);
		} else {
			menu.setGroupEnabled(0, true);
		}
		menu.getItem(3).setEnabled(true);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Every action needs the current snippet, so nothing is handled before an article exists.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mCurrentArticleData == null || mCurrentArticleData.snippet == null)
			return false;
		String originalUrl = mCurrentArticleData.snippet.getOriginalUrl();
		String pageUrl = mCurrentArticleData.snippet.getUrl();
		String title = mCurrentArticleData.snippet.getTitle();
		switch (item.getItemId()) {
		case MENU_VIEW_ORIGINAL:
			Uri uri = Uri.parse(originalUrl);
			Intent intent = new Intent();
			intent.setData(uri);
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
			return true;
		case MENU_GESTURES:
			try {
				showDialog(DIALOG_GESTURES);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		// Builds a plain-text report with the title, site, time and app version. The URL line is
		// left out when offline and uses the fetched page URL instead of the original one in test
		// mode.
		case MENU_SEND_ERROR_REPORT:
			Date dateNow = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			String dateNowStr = dateFormat.format(dateNow);
			String body = Utils.join(
					new String[] {
							"\n\n\n",
							"---------------------------------\n",
							"Title:" + title + "\n",
							"Site:" + mSiteName + "\n",
							mIsOffline ? "" : "URL:"
									+ (TestModeUtils.isTestMode ? pageUrl
											: originalUrl) + "\n",
											"Time:" + dateNowStr + "\n",
											"Version:"
													+ this.getString(R.string.app_version_name)
													+ "\n" }, "");
			// The subject gets the formatted time appended, making each report distinct.
			sendEmail(this.getString(R.string.error_report_email), this
					.getString(R.string.error_report_title) + " " + dateNowStr,
					body);
			return true;
		case MENU_SETTINGS:
			Intent i = new Intent(this, NanopagePreferenceActivity.class);
			i.putExtra("which", Constants.PREFS_ARTICLE);
			startActivity(i);
			break;
		case MENU_SHARE:
			shareLink();
			return true;
		case MENU_SHARE_BY_WEIBO:
			shareByWeibo();
			return true;
		case MENU_SHARE_FULL:
			shareFull();
			return true;

		}
		return false;
	}

	/**
	 * Builds a menu only for long presses on images. Item 0 saves the image and item 1 opens its
	 * full-size version, both bound to the pressed image URL.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		WebView webview = (WebView) v;
		WebView.HitTestResult result = webview.getHitTestResult();
		if (result == null) {
			return;
		}
		if (result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
			String url = result.getExtra();
			menu.setHeaderTitle(mCurrentArticleData.snippet.getTitle());
			menu.add(0, 0, 0, R.string.save_image);
			menu.add(0, 1, 1, R.string.view_image);
			menu.findItem(0).setOnMenuItemClickListener(new Download(url));
			menu.findItem(1).setOnMenuItemClickListener(
					new ViewOriginalImage(url));
		}

	}

	/**
	 * Checks external storage first. A card shared over USB gets a "busy" dialog and any other
	 * unmounted state gets a "no card" dialog. Otherwise an ongoing notification (id 3) is posted
	 * and the copy runs on DownloadImageThread.
	 */
	void onDownloadStartNoStream(String url, String useragent,
			String contentDisposition, String mimetype, long contentLength) {
		// Check to see if we have an SDCard
		String status = Environment.getExternalStorageState();
		if (!status.equals(Environment.MEDIA_MOUNTED)) {
			int title;
			String msg;

			// Check to see if the SDCard is busy, same as the music app
			if (status.equals(Environment.MEDIA_SHARED)) {
				msg = this.getString(R.string.download_sdcard_busy_dlg_msg);
				title = R.string.download_sdcard_busy_dlg_title;
			} else {
				msg = this.getString(R.string.download_no_sdcard_dlg_msg);
				title = R.string.download_no_sdcard_dlg_title;
			}

			new AlertDialog.Builder(this).setTitle(title).setIcon(
					android.R.drawable.ic_dialog_alert).setMessage(msg)
					.setPositiveButton(R.string.alert_dialog_ok, null).show();
			return;
		}
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		RemoteViews views = new RemoteViews(getPackageName(),
				R.layout.statusbar);
		views.setTextViewText(R.id.title, getString(R.string.is_downloading));
		views.setTextViewText(R.id.percent, "");
		views.setTextViewText(R.id.progress_text, "0%");
		views.setProgressBar(R.id.progress_bar, 0, 0, false);
		Notification status2 = new Notification();
		status2.contentView = views;
		// FLAG_ONGOING_EVENT keeps the notification up until mDownloadImageHandler cancels id 3.
		status2.flags |= Notification.FLAG_ONGOING_EVENT;
		status2.icon = R.drawable.stat_download;
		Intent intent = new Intent();
		status2.contentIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, intent, 0);

		nm.notify(3, status2);
		new DownloadImageThread(url).start();
	}

	/**
	 * Downloads an image through the engine's ImageResource and copies it to the downloads folder
	 * on external storage. It reports SUCCESS with the path, or FAILED, to mDownloadImageHandler.
	 */
	class DownloadImageThread extends Thread {
		String mUrl;

		DownloadImageThread(String url) {
			mUrl = url;
		}

		@Override
		public void run() {
			// Done before ImageResource is used, so the engine's web client is ready when this
			// thread runs first.
			Utils.initWebClientIfNecessary(getApplicationContext());
			try {
				ImageResource iResource = new ImageResource(mUrl, mUrl);
				String path = null;
				iResource.downloadBestViewFile(null, false);
				StringBuilder sb = new StringBuilder();
				sb.append(Environment.getExternalStorageDirectory()).append(
						"/dorterix/downloads/");
				path = sb.toString();
				File folder = new File(path);
				if (!folder.exists()) {
					folder.mkdirs();
				}
				// The engine keeps its own copy of the file. Its extension is reused for the saved
				// copy, and that copy is deleted after the file has been copied.
				String oldPath = iResource.getBestViewFileLocalPath();
				// The file name is the part of Utils.md5(mUrl) from index 22 on. appendPos marks
				// where a numeric suffix goes if the name is taken.
				sb.append(Utils.md5(mUrl).substring(22));
				int appendPos = sb.length();
				String extension = "";
				// A dot at position 0 or none at all gives no extension.
				int pos = oldPath.lastIndexOf(".");
				if (pos > 0) {
					extension = oldPath.substring(pos);
					sb.append(extension);
				}
				path = sb.toString();
				File f = new File(path);

				// Tries numbered names until one is free. Example: if "<name>.jpg" exists, it
				// tries "<name>_1.jpg", then "<name>_2.jpg", and so on.
				int i = 1;
				while (f.exists()) {
					sb.replace(appendPos, sb.length(), "_").append(i).append(
							extension);
					path = sb.toString();
					f = new File(path);
					i++;
				}

				File fromFile = new File(oldPath);

				// Open the file
				FileInputStream in = new FileInputStream(fromFile);
				// The input stream is closed in the finally block even if opening the output
				// fails, since out stays null then.
				FileOutputStream out = null;
				try {
					// Copy the downloaded file to the new file
					out = new FileOutputStream(f);
					byte[] buf = new byte[1024 * 10];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				} finally {
					// Close the streams
					in.close();
					if (out != null) {
						out.close();
					}
				}
				Message msg = Message.obtain();
				msg.what = SUCCESS;
				Bundle msgData = new Bundle();
				msgData.putString("path", path);
				msg.setData(msgData);
				mDownloadImageHandler.sendMessage(msg);
				// The source file is deleted after the success message is posted.
				fromFile.delete();

			} catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
				mDownloadImageHandler.sendEmptyMessage(FAILED);
			}

		}

	}

	// Saving File
	private class Download implements MenuItem.OnMenuItemClickListener {
		/**
		 * Image URL from the hit test, captured when the context menu was built.
		 */
		private String mText;

		public boolean onMenuItemClick(MenuItem item) {
			onDownloadStartNoStream(mText, null, null, null, -1);
			return true;
		}

		public Download(String toDownload) {
			mText = toDownload;
		}
	}

	/**
	 * Looks up the long-pressed image in the current article HTML. An img tag that carries both
	 * src and osrc (in that order) gives the full-size address in osrc, which is opened in a
	 * viewer. Otherwise a toast says no original image exists.
	 */
	private class ViewOriginalImage implements MenuItem.OnMenuItemClickListener {
		private String mText;

		public boolean onMenuItemClick(MenuItem item) {
			// Example: a tag with src "a.jpg?x=1&amp;y=2" and osrc "big.jpg", pressed at hit URL
			// "a.jpg?x=1&y=2", opens "big.jpg".
			Pattern imageItemPattern = Pattern
					.compile(
							"<img[^<>]*?src=\"([^\"]+?)\"[^<>]*?osrc=\"([^\"]+?)\"[^<>]*?>",
							Pattern.DOTALL);
			Matcher matcher = imageItemPattern
					.matcher(mCurrentArticleData.articleContent);
			boolean found = false;
			while (matcher.find()) {
				// The hit-test URL is unescaped, while the HTML source has &amp;, so the src is
				// decoded before comparing. The first matching src ends the search.
				String src = matcher.group(1).replace("&amp;", "&");
				String original = matcher.group(2);
				if (src.equals(mText)) {
					if (original != null) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(original));
						startActivity(intent);
						found = true;
					}
					break;
				}
			}
			if (!found) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.no_original_image_tip),
						Toast.LENGTH_LONG).show();
			}
			return true;
		}

		public ViewOriginalImage(String url) {
			mText = url;
		}
	}

	/**
	 * Moves forward one headline. It reuses the prefetched ArticleData when there is one, swaps
	 * its web view into the hidden flipper slot, flips to it and starts or finishes loading
	 * through prepareCurrentArticle.
	 */
	protected void nextArticle() {

		mIsJustEnter = false;
		// Refused for an out-of-list article (-1) and for the last headline.
		if (mCurrentIndexInSite < 0
				|| mCurrentIndexInSite >= mHeadlines.size() - 1) {
			Toast toast = Toast.makeText(getApplicationContext(),
					getString(R.string.no_next_article), Toast.LENGTH_SHORT);
			toast.show();
		} else {
			// The pending prefetch is cancelled first, because prepareCurrentArticle will schedule
			// the next one relative to the new index.
			cancelPrepareNextArticle();
			mFlipper.setInAnimation(mAnimPushInRight);
			mFlipper.setOutAnimation(mAnimPushOutLeft);
			mCurrentIndexInSite++;

			// A prefetch that already loaded or is still loading becomes the current article. The
			// handler then recognises its late result by msg.obj.
			mCurrentArticleData = mNextArticleData;
			mNextArticleData = null;
			if (mCurrentArticleData == null) {
				mCurrentArticleData = new ArticleData();
				mCurrentArticleData.snippet = mHeadlines
						.get(mCurrentIndexInSite).snippet;
				mCurrentArticleData.webview = makeWebView();
			}
			mSnippetUrl = mCurrentArticleData.snippet.getUrl();
			// Example: with slot 0 visible, slot 1 is removed, its web view is destroyed and
			// replaced by the new article's view, and then showNext makes slot 1 the visible one.
			mFlipper.removeView(mWebViews[(mCurrentWebViewIndex + 1) % 2]);
			mWebViews[(mCurrentWebViewIndex + 1) % 2].destroy();
			mWebViews[(mCurrentWebViewIndex + 1) % 2] = mCurrentArticleData.webview;
			mFlipper.addView(mWebViews[(mCurrentWebViewIndex + 1) % 2]);
			mFlipper.showNext();
			mCurrentWebViewIndex = (mCurrentWebViewIndex + 1) % 2;
			mVisiteRecordManager.addVisitRecord(mSnippetUrl);
			// Loads the article, or, if the prefetch already finished, just records history and
			// schedules the next prefetch.
			prepareCurrentArticle();
		}
	}

	/**
	 * Moves back one headline. Nothing is cached behind the current article, so it always creates
	 * a new ArticleData and web view and fetches the article again.
	 */
	protected void prevArticle() {
		mIsJustEnter = false;
		// Index 0 and -1 have no previous article.
		if (mCurrentIndexInSite <= 0) {
			Log.w(LOG_TAG, "no prev article");
			Toast toast = Toast.makeText(getApplicationContext(),
					getString(R.string.no_prev_article), Toast.LENGTH_SHORT);
			toast.show();
		} else {
			cancelPrepareNextArticle();
			mFlipper.setInAnimation(mAnimPushInLeft);
			mFlipper.setOutAnimation(mAnimPushOutRight);
			mCurrentIndexInSite--;

			// The prefetched next article no longer follows the new position, so it is discarded.
			mNextArticleData = null;
			mCurrentArticleData = new ArticleData();
			mCurrentArticleData.snippet = mHeadlines.get(mCurrentIndexInSite).snippet;
			mCurrentArticleData.webview = makeWebView();
			mSnippetUrl = mCurrentArticleData.snippet.getUrl();
			mFlipper.removeView(mWebViews[(mCurrentWebViewIndex + 1) % 2]);
			mWebViews[(mCurrentWebViewIndex + 1) % 2].destroy();
			mWebViews[(mCurrentWebViewIndex + 1) % 2] = mCurrentArticleData.webview;
			mFlipper.addView(mWebViews[(mCurrentWebViewIndex + 1) % 2]);
			mFlipper.showNext();
			mCurrentWebViewIndex = (mCurrentWebViewIndex + 1) % 2;
			mVisiteRecordManager.addVisitRecord(mSnippetUrl);
			prepareCurrentArticle();
		}
	}

	/**
	 * Shared by every web view through makeWebView. A touch hides the font panel, a double tap
	 * toggles full screen when enabled, and a fast horizontal fling turns the page.
	 */
	private GestureDetector gestureScanner = new GestureDetector(
			new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					if (mFontAdjustLayout.isShown()) {
						mFontAdjustLayout.setVisibility(View.GONE);
					}
					return super.onDown(e);
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					if (PreferencesStore.enableDbClickFullScreen) {
						NanopageArticleActivity.this.onDoubleTap();
					}
					return false;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					boolean result = false;
					// A fling turns the page only if it travels more than half the view's width,
					// moves more sideways than up or down, and exceeds SWIPE_THRESHOLD_VELOCITY.
					// Example: on a 480-pixel view, a 300-pixel swipe to the right goes to the
					// previous article and the same swipe to the left goes to the next one.
					if (!PreferencesStore.enableFlipTurnPage) {
						return false;
					}
					float absX = Math.abs(velocityX);
					float absY = Math.abs(velocityY);
					if (e2.getX() - e1.getX() > mWebViews[mCurrentWebViewIndex]
							.getWidth() / 2
							&& absX > absY
							&& absX > SWIPE_THRESHOLD_VELOCITY) {
						prevArticle();
						result = true;
					} else if (e1.getX() - e2.getX() > mWebViews[mCurrentWebViewIndex]
							.getWidth() / 2
							&& absX > absY
							&& absX > SWIPE_THRESHOLD_VELOCITY) {
						nextArticle();
						result = true;
					}
					return result;
				}
			});

	/**
	 * Keeps navigation inside the app. Tapped links are fetched through the engine by
	 * PrepareArticleOfSpecifiedUrl and shown as HTML in the same web view.
	 */
	final class MyWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Offline mode follows only file URLs and online mode only http(s) URLs. Any other
			// scheme is ignored.
			if (mIsOffline ? url.startsWith("file") : url.startsWith("http")) {
				showProcessIndicator(true);
				mProgressBar.setProgress(0);
				mProgressBar.setVisibility(View.VISIBLE);
				startFakeProgress();
				String title = null;
				try {
					title = mCurrentArticleData.snippet.getTitle();
				} catch (Exception e) {
					e.printStackTrace();
					Utils.logException(e);
				}
				new PrepareArticleOfSpecifiedUrl(url, title, view).start();
				mIsJustEnter = false;
			}
			// Returning true in every case means the WebView never navigates by itself.
			return true;
		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			try {
				if (mIsOffline) {
					showDialog(DIALOG_OFFLINE_ERROR);
				} else {
					showDialog(DIALOG_NETWORK_ERROR);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps the current web view's rendering progress onto the top 100 units of the title bar.
	 */
	final class MyWebChromeClient extends WebChromeClient {

		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// Only the visible article moves the bar. Example: 40% rendered shows 250 of 310.
			if (mCurrentArticleData.webview == view) {
				mProgressBar.setProgress(newProgress + DATA_READY_PROGRESS);
			}
			// Any web view reaching 100, including the prefetched one, hides the bar.
			if (newProgress == 100) {
				showProcessIndicator(false);
				mProgressBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Fetches the page behind a tapped link and posts it with IS_SPEC_FLAG set. It has no msg.obj,
	 * so the handler learns that it is current only from IS_CURRENT_FLAG.
	 */
	class PrepareArticleOfSpecifiedUrl extends Thread {

		private String mUrl;
		private String mTitle;
		private WebView mWebView;

		PrepareArticleOfSpecifiedUrl(String url, String title, WebView webview) {
			mUrl = url;
			mTitle = title;
			mWebView = webview;
		}

		@Override
		public void run() {

			LinkSnippet snippet = new LinkSnippet(mUrl, mTitle);
			try {

				HtmlResource article = snippet.getTargetResource();
				if (article == null) {
					throw new Exception("Fail to get TargetWebObject for "
							+ mUrl);
				}
				Message msg = Message.obtain();
				Bundle msgData = new Bundle();
				msgData.putString(ARTICLE_URL, article.getUrl());
				msgData.putString(ARTICLE_CONTENT, article.getHtmlContent());
				// The check runs when the fetch finishes. A link tapped before a page turn is
				// therefore not marked current, and the handler discards it.
				if (mCurrentArticleData != null
						&& mWebView == mCurrentArticleData.webview) {
					msgData.putBoolean(IS_CURRENT_FLAG, true);
				}
				msgData.putBoolean(IS_SPEC_FLAG, true);
				msg.setData(msgData);
				msg.what = MSG_LOAD_FINISHED;
				mHandler.sendMessage(msg);

				// After a link load, the activity's snippet URL points at the followed page, and
				// back() hands that URL to the reader.
				mSnippetUrl = mUrl;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				IllegalArgumentException ex = new IllegalArgumentException(
						"IllegalArgumentException for get " + mUrl, e);
				Utils.logException(ex);
				Message msg = Message.obtain();
				Bundle msgData = new Bundle();
				msgData.putBoolean(IS_SPEC_FLAG, true);
				msgData.putBoolean(HAS_EXCEPTION_FLAG, true);
				if (mCurrentArticleData != null
						&& mWebView == mCurrentArticleData.webview) {
					msgData.putBoolean(IS_CURRENT_FLAG, true);
				}
				msg.setData(msgData);
				msg.what = MSG_LOAD_FINISHED;
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
				Message msg = Message.obtain();
				Bundle msgData = new Bundle();
				msgData.putBoolean(IS_SPEC_FLAG, true);
				msgData.putBoolean(HAS_EXCEPTION_FLAG, true);
				if (mCurrentArticleData != null
						&& mWebView == mCurrentArticleData.webview) {
					msgData.putBoolean(IS_CURRENT_FLAG, true);
				}

				msg.setData(msgData);
				msg.what = MSG_LOAD_FINISHED;
				mHandler.sendMessage(msg);
			}

		}

	}

	/**
	 * Restarts the fake progress. Any earlier timer is cancelled, and a new one posts a tick
	 * immediately and then every 100 ms until it is cancelled by mHandler, a new start or
	 * onDestroy.
	 */
	private void startFakeProgress() {
		if (mFakeProgressTimer != null) {
			mFakeProgressTimer.cancel();
		}
		mFakeProgressTimer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				mHandler.sendEmptyMessage(MSG_FAKE_PROGRESS);
			}
		};

		long period = 100;
		mFakeProgressTimer.schedule(task, 0, period);
	}

	/**
	 * Shows the current article. If it is not loaded, the fake progress starts and a loader thread
	 * is launched. If a prefetch already loaded it, the activity just records history, reports the
	 * location and schedules the next prefetch. The lock is the same one PrepareArticleThread uses
	 * for the loading flags.
	 */
	protected void prepareCurrentArticle() {
		synchronized (mCurrentArticleData) {
			showProcessIndicator(true);
			mProgressBar.setProgress(0);
			mProgressBar.setVisibility(View.VISIBLE);
			boolean isCurrent = true;
			if (!mCurrentArticleData.isLoaded) {
				startFakeProgress();
				new PrepareArticleThread(mCurrentArticleData, isCurrent).start();
			} else {
				if (mCurrentArticleData.webview.getProgress() >= 100) {
					showProcessIndicator(false);
					mProgressBar.setVisibility(View.GONE);
				}
				// Add history item
				mHistoryManager.addItem(new HistoryManager.HistoryItem(
						HistoryManager.HistoryItem.TYPE_ARTICLE, mSiteId, mSiteName,
						mSitePage.getOriginalUrl(), mSitePage.getUrl(),
						mCurrentArticleData.snippet.getTitle(), mCurrentArticleData.snippet.getUrl()));
				// Report user's current location to the central.
				AppRuntime.getInstance().reportUserLocation(
						AppRuntime.LOCATION_ARTICLE, mSitePage,
						mCurrentIndexInSite, getApplicationContext());
				prepareNextArticle();
			}
		}
	}

	/**
	 * Left empty here, so the calls in this class do nothing visible. Progress is shown by
	 * mProgressBar instead.
	 */
	@Override
	public void showProcessIndicator(boolean flag) {

	}

	/**
	 * Back always goes through back(). Volume keys scroll the article when volumePage is enabled,
	 * and left/right on the D-pad turn pages when enableTraceBallTurnPage is enabled. Other keys
	 * get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		} else {
			if (PreferencesStore.volumePage) {
				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					mWebViews[mCurrentWebViewIndex].pageDown(false);
					return true;
				}
				else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					mWebViews[mCurrentWebViewIndex].pageUp(false);
					return true;
				}
			}
			if (PreferencesStore.enableTraceBallTurnPage) {
				if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
					nextArticle();
					return true;
				}
				else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					prevArticle();
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Consumes the key-up events matching the keys onKeyDown handles, so the system does not also
	 * act on them (for example, by changing the volume).
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (PreferencesStore.volumePage) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				return true;
			}
		}
		if (PreferencesStore.enableTraceBallTurnPage) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	// Async-prepare next article.
	private PrepareArticleThread mPrepareNextArticleThread = null;
	/**
	 * The following article, created by prepareNextArticle and taken over by nextArticle. It is
	 * cleared on page turns.
	 */
	private ArticleData mNextArticleData = null;
	/**
	 * Created lazily and set to null on cancel, because a cancelled Timer cannot take new tasks.
	 */
	private Timer mTimer = null;

	/**
	 * Schedules the following headline to load 3 seconds after the current one is in place. There
	 * is nothing to do for an out-of-list article or for the last headline. An existing
	 * mNextArticleData is reused rather than replaced.
	 */
	private void prepareNextArticle() {
		if (mCurrentIndexInSite >= 0
				&& mCurrentIndexInSite < mHeadlines.size() - 1) {
			if (mNextArticleData == null) {
				mNextArticleData = new ArticleData();
				mNextArticleData.snippet = mHeadlines
						.get(mCurrentIndexInSite + 1).snippet;
				mNextArticleData.webview = makeWebView();
			}
			if (mTimer == null) {
				mTimer = new Timer();
			}
			boolean isCurrent = false;
			// The delay leaves time for a quick page turn to cancel the prefetch before any
			// network work starts.
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mPrepareNextArticleThread = new PrepareArticleThread(
							mNextArticleData, isCurrent);
					mPrepareNextArticleThread.start();
				}
			}, 3000);
		}
	}

	/**
	 * Stops only prefetches that have not started yet. A thread already running keeps going, and
	 * its result is matched by msg.obj in the handler.
	 */
	protected void cancelPrepareNextArticle() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Shares the title, the original URL and a footer as plain text through the system chooser.
	 */
	protected void shareLink() {
		String originalUrl = mCurrentArticleData.snippet.getOriginalUrl();
		String title = mCurrentArticleData.snippet.getTitle();

		StringBuilder sb = new StringBuilder();
		sb.append(title).append("\n").append(originalUrl).append("\n");
		sb.append(this.getString(R.string.share_link_footer));

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, this
				.getString(R.string.share_title));
		intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
		startActivity(Intent.createChooser(intent, this
				.getString(R.string.share_link)));
	}

	/**
	 * Sends the original URL and footer straight to the app's WriteWeiboActivity, with the title
	 * as the subject, instead of opening a chooser.
	 */
	protected void shareByWeibo() {
		String originalUrl = mCurrentArticleData.snippet.getOriginalUrl();
		String title = mCurrentArticleData.snippet.getTitle();

		StringBuilder sb = new StringBuilder();
		sb.append(originalUrl).append("\n");
		sb.append(this.getString(R.string.share_link_footer));

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
		intent.setClass(this,
				WriteWeiboActivity.class);
		startActivity(intent);
	}

	/**
	 * Shares the original URL followed by the article converted from HTML to plain text.
	 */
	protected void shareFull() {
		String originalUrl = mCurrentArticleData.snippet.getOriginalUrl();
		String content = mCurrentArticleData.articleContent;
		content = com.dorterix.nanopage.common.Utils.html2Text(content);

		StringBuilder sb = new StringBuilder(originalUrl);
		sb.append("\n\n");
		sb.append(content);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, this
				.getString(R.string.share_title));
		intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
		startActivity(Intent.createChooser(intent, this
				.getString(R.string.share_full)));
	}

	/**
	 * Creates the dialogs opened by showDialog. Both error dialogs hide the progress bar when
	 * closed and finish the activity if the user has not yet moved away from the first article.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_NETWORK_ERROR:
			dialog = new AlertDialog.Builder(NanopageArticleActivity.this)
			.setTitle(R.string.no_connection_title).setMessage(
					R.string.no_connection_tip).setNegativeButton(
							R.string.alert_dialog_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									try {
										dismissDialog(DIALOG_NETWORK_ERROR);
									} catch (Exception e) {
										e.printStackTrace();
									}
									mProgressBar.setVisibility(View.GONE);
									if (mIsJustEnter) {
										NanopageArticleActivity.this.finish();
									}
								}
							}).create();
			break;
		case DIALOG_OFFLINE_ERROR:
			dialog = new AlertDialog.Builder(NanopageArticleActivity.this)
			.setTitle(R.string.offline_error_title).setMessage(
					R.string.offline_error_tip).setNegativeButton(
							R.string.alert_dialog_close,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									try {
										dismissDialog(DIALOG_OFFLINE_ERROR);
									} catch (Exception e) {
										e.printStackTrace();
									}
									mProgressBar.setVisibility(View.GONE);
									if (mIsJustEnter) {
										NanopageArticleActivity.this.finish();
									}
								}
							}).create();
			break;
		// The gesture help uses its own layout, and its close button dismisses it by id.
		case DIALOG_GESTURES:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.gestures_dialog);
			dialog.setTitle(R.string.gestures_dialog_title);
			Button closeButton = (Button) dialog
			.findViewById(R.id.close_button);
			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						dismissDialog(DIALOG_GESTURES);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Opens a chooser for a message to one recipient with the given subject and body.
	 */
	protected void sendEmail(String email, String subject, String text) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		String[] emailReceiver = new String[] { email };
		emailIntent.putExtra(Intent.EXTRA_EMAIL, emailReceiver);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(emailIntent, this
				.getString(R.string.send_error_report)));
	}

	/**
	 * Toggles full screen, saves the choice and applies it. A toast is shown only when entering
	 * full screen.
	 */
	public void onDoubleTap() {
		PreferencesStore.fullScreenFlag = !PreferencesStore.fullScreenFlag;
		saveFullScreenFlag();
		enableFullScreen(PreferencesStore.fullScreenFlag);
		if (PreferencesStore.fullScreenFlag) {
			Toast toast = Toast.makeText(getApplicationContext(),
					getString(R.string.msg_on_switch_to_fullscreen),
					Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Returns to the site's headline list when launched from a widget or from history, passing the
	 * current position and URL so the reader can restore its place. From anywhere else, it only
	 * finishes.
	 */
	@Override
	protected void back() {
		if (mIsFromWidget) {
			Intent i = new Intent();
			i.setClass(getApplicationContext(), NanopageReaderActivity.class);
			i.putExtra("site_name", mSiteName);
			i.putExtra("site_id", mSiteId);
			i.putExtra("is_from_widget", mIsFromWidget);
			i.putExtra("is_offline", mIsOffline);
			i.putExtra("position", mCurrentIndexInSite);
			i.putExtra("url", mSnippetUrl);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		} else if (mIsFromHistory) {
			Intent i = new Intent();
			i.setClass(getApplicationContext(), NanopageReaderActivity.class);
			i.putExtra("site_name", mSiteName);
			i.putExtra("site_id", mSiteId);
			i.putExtra("is_from_history", mIsFromHistory);
			i.putExtra("is_offline", mIsOffline);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		finish();
	}

	/**
	 * Fetches one ArticleData's HTML, either for the current article or as a prefetch. The
	 * isLoading/isLoaded flags are checked and set under the ArticleData's lock, so a second
	 * thread on the same article, such as a current load while its prefetch runs, returns at once
	 * and the first thread's result is used.
	 */
	class PrepareArticleThread extends Thread {
		private ArticleData articleData;
		private boolean mCurrentFlag;

		PrepareArticleThread(ArticleData articleData, boolean currentFlag) {
			this.articleData = articleData;
			mCurrentFlag = currentFlag;
		}

		@Override
		public void run() {
			try {
				synchronized (articleData) {
					if (this.articleData.isLoading
							|| this.articleData.isLoaded) {
						return;
					}
					// Marked as loading before the network call so a thread started in the
					// meantime exits early.
					this.articleData.isLoading = true;
				}
				HtmlResource article = this.articleData.snippet
						.getTargetResource();
				if (article == null) {
					throw new Exception("Fail to get TargetWebObject for "
							+ this.articleData.snippet.getUrl());
				}
				// The content is stored on the ArticleData before isLoaded is set. A later
				// prepareCurrentArticle that sees isLoaded therefore also sees the HTML, which
				// onSaveInstanceState and the share actions read.
				this.articleData.articleContent = article.getHtmlContent();
				synchronized (articleData) {
					this.articleData.isLoaded = true;
					this.articleData.isLoading = false;
				}

				Message msg = Message.obtain();
				Bundle msgData = new Bundle();
				msgData.putString(ARTICLE_URL, article.getUrl());
				msgData.putString(ARTICLE_CONTENT, article.getHtmlContent());
				msgData.putBoolean(IS_CURRENT_FLAG, mCurrentFlag);
				msg.setData(msgData);
				msg.what = MSG_LOAD_FINISHED;
				// msg.obj carries the ArticleData itself, so the handler can treat a prefetch that
				// has since become current as current.
				msg.obj = articleData;
				mHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
				// Clearing isLoading without setting isLoaded lets a later call retry the fetch.
				synchronized (articleData) {
					this.articleData.isLoading = false;
				}
				Message msg = Message.obtain();
				Bundle msgData = new Bundle();
				msgData.putBoolean(IS_CURRENT_FLAG, mCurrentFlag);
				msgData.putBoolean(HAS_EXCEPTION_FLAG, true);
				msg.setData(msgData);
				msg.what = MSG_LOAD_FINISHED;
				msg.obj = articleData;
				mHandler.sendMessage(msg);
			}
			// Drops this thread's reference to the ArticleData once its result has been posted.
			this.articleData = null;
		}
	}

}
