/*
 * Holds app-wide fixed values in one class: key prefixes and page keys, SharedPreferences file and
 * key names, skin and theme identifiers, font-size and text-size tables, intent action strings,
 * limits and the list of supported locales. Most members are static final primitives or strings,
 * so they are compile-time constants that the Java compiler copies into each class that reads
 * them, and a changed value reaches only classes that are recompiled. The CONFIG_ key strings are
 * the names that saved settings are stored under, so editing one leaves values saved earlier
 * unread. supportedLocales differs from the rest: it is a list that the static block fills when
 * the class loads.
 */
package com.zentetec.handlenews;

import android.view.Menu;
import android.webkit.WebSettings;

import com.dorterix.nanopage.engine.Locale;

import java.util.ArrayList;
import java.util.List;

public class Constants {
	public static final String pageKeyPrefix = "page://";
	public static final String siteKeyPrefix = "snippet://";
	
	public static final String sitesPageKey = pageKeyPrefix + "sites";
	public static final String offlineSitesPageKey = pageKeyPrefix + "offline_sites";	
	public static final String imageSnippetListPageKey = pageKeyPrefix + "images";
	public static final String widgetPageKey = pageKeyPrefix + "widget";
	
	/**
	 * This is a compile-time constant, separate from the stored CONFIG_SHOULD_SHOW_CHANGELOG_KEY
	 * setting, so changing it needs a rebuild rather than a preference edit.
	 */
	public static final boolean shouldShowChangeLog = true;
	public static final int PREFS_ALL = 0;
	public static final int PREFS_HEADLINES = 1;
	public static final int PREFS_ARTICLE = 2;
	
	/**
	 * Each *_PREFS_NAME names a separate SharedPreferences file, and the *_KEY constants after it
	 * name entries inside that file; CustomActivity, for instance, opens CONFIG_PREFS_NAME and
	 * writes CONFIG_FULLSCREEN_KEY there.
	 */
	public static final String CACHE_PREFS_NAME = "nanopage_cache";	
	public static final String CACHE_WIDGET_SITE_ID_KEY = "widget_site_id";
	public static final String CACHE_WIDGET_SITE_NAME_KEY = "widget_site_name";	
	public static final String CACHE_WIDGET_SITE_PAGE_KEY = "widget_site_page";	
	public static final String CACHE_WIDGET_SMALL_INDEX_KEY = "widget_small_index";
	
	public static final String CATEGORY_EXPANDED_PREFS_NAME = "nanopage_expanded_category";
	public static final String CATEGORY_EXPANDED_PREFS_KEY = "expanded_category";
	
	public static final String CONFIG_PREFS_NAME = "nanopage_config";
	public static final String CONFIG_LAST_VERSION_KEY = "last_version";
	public static final String CONFIG_FULLSCREEN_KEY = "is_fullscreen";
	public static final String CONFIG_ENABLE_TRACE_BALL_TURN_PAGE = "enable_trace_ball_turn_page";
	public static final String CONFIG_ENABLE_FLIP_TURN_PAGE = "enable_flip_turn_page";	
	public static final String CONFIG_WAKELOCK_KEY = "wakelock";
	public static final String CONFIG_SKINS_KEY = "skins";
	public static final String CONFIG_SKINS_VERSION_KEY = "skins_version";
	public static final String CONFIG_THEME_KEY = "black_theme";
	public static final String CONFIG_ENABLE_TRAFFIC_COUNTER_KEY = "enable_traffic_counter";
	public static final String CONFIG_LOAD_IMAGES_KEY = "load_images";
	public static final String CONFIG_SHOW_THUMBNAILS_KEY = "show_thumbnails";
	public static final String CONFIG_SHOW_GUESTURES_KEY = "show_guestrues";	
	public static final String CONFIG_CLEAR_CACHE_KEY = "clear_cache";
	public static final String CONFIG_SHOW_CLEAR_CACHE_DLG_KEY = "show_clear_cache_dlg";	
	public static final String CONFIG_DATA_SUBMITED_SIZE_KEY = "data_submited_size";
	public static final String CONFIG_LAST_SPEED_TIME_KEY = "last_speed_test";
	public static final String CONFIG_DOWNLOAD_ON_TIMER_KEY = "download_on_timer";
	public static final String CONFIG_DOWNLOAD_TIMER_KEY = "download_timer";
	public static final String CONFIG_DOWNLOAD_BY_WIFI_KEY = "download_by_wifi";
	public static final String CONFIG_DOWNLOAD_BY_MOBILE_KEY = "download_by_mobile";
	public static final String CONFIG_DOWNLOAD_PAGE_COUNT_KEY = "download_page_count";
	public static final String CONFIG_DOWNLOAD_IMAGES_KEY = "download_images";
	public static final String CONFIG_WEB_FONT_SIZE_KEY = "web_font_size";
	public static final String CONFIG_PREFER_LOCALE_KEY = "prefer_locale";
	public static final String CONFIG_SUPPORT_ZOOM_KEY = "support_zoom";
	public static final String CONFIG_HEADLINE_SORT_METHOD_KEY = "headline_sort_method";
	public static final String CONFIG_LAST_CLEAN_CACHE_TIME_KEY = "last_clean_cache_time";
	public static final String CONFIG_SHOULD_SHOW_CHANGELOG_KEY = "should_show_change_log";
	public static final String CONFIG_INSTALL_SHORTCUT_KEY = "install_shortcut";
	public static final String CONFIG_IS_WIDGET_SERVICE_NEEDED_KEY = "is_widget_service_needed";
	public static final String CONFIG_SITES_UPDATE_TIMESTAMP_KEY = "sites_update_timestamp";
	public static final String CONFIG_VERSION_UPDATE_TIMESTAMP_KEY = "version_update_timestamp";
	public static final String CONFIG_VERSION_CHECK_TIMESTAMP_KEY = "version_check_timestamp";
	public static final String CONFIG_STOCK_DATA_VERSION = "stock_data_version";
	public static final String CONFIG_PREFETCH_COUNT = "prefetch_count";
	public static final String CONFIG_ENABLE_DBCLICK_FULLSCREEN_KEY = "enable_dbclick_fullscreen";
	public static final String CONFIG_STOCK_DATA_VERSION_DEFAULT_VALUE = "";
	public static final String CONFIG_VOLUME_PAGE_KEY = "volume_page";
	public static final String CONFIG_WIDGET_SITE_KEY = "widget_site";
	public static final String CONFIG_WIDGET_ALPHA_KEY = "widget_alpha";
	public static final String CONFIG_WIDGET_UPDATE_PERIOD_KEY = "widget_update_period";
	public static final String CONFIG_WIDGET_AUTO_ROTATE_KEY = "widget_auto_rotate";
	public static final String CONFIG_WIDGET_SKINS_KEY = "widget_skins";
	public static final String CONFIG_WEIBO_USER_NAME_KEY = "weibo_user_name";
	public static final String CONFIG_WEIBO_USER_PASSWORD_KEY = "weibo_login_user_password";
	public static final String CONFIG_WEIBO_AUTO_LOAD_LINK_KEY = "weibo_auto_load_link";
	public static final String CONFIG_WEIBO_USER_ID_KEY = "weibo_user_id";
	public static final String CONFIG_WEIBO_LOGIN_USER_ID_KEY = "weibo_login_user_id";
	public static final String CONFIG_WEIBO_ACCESS_TOKEN_KEY = "weibo_access_token";
	public static final String CONFIG_WEIBO_ACCESS_TOKEN_SECRET_KEY = "weibo_access_token_secret";
	public static final String CONFIG_WEIBO_LAST_USE_TIME_KEY = "weibo_last_use_time";
	public static final String CONFIG_WEIBO_CONTINUOUS_DAYS_COUNT_KEY = "weibo_continuous_use_days_count";
	public static final String CONFIG_WEIBO_MUTE_IS_FIRST_TIME_KEY = "weibo_mute_is_first_time";
	public static final String CONFIG_WEIBO_HIDE_ME_KEY = "weibo_hide_me";
	public static final String CONFIG_WEIBO_HIDE_RECOMMEND_KEY = "weibo_hide_recommend";
	/**
	 * The product is evaluated in int arithmetic: 1000*60*60*24 = 86,400,000 ms, which fits. A
	 * longer period written the same way, such as 30 days (2,592,000,000), would pass
	 * Integer.MAX_VALUE before widening to long, so it would need an L suffix on the first factor.
	 */
	public static final long VERSION_CHECK_TIME_INTERVAL = 1000*60*60*24;//check update period time, 1 day
	
	public static final int WEIBO_ENABLE_MUTE_FOLLOWER_COUNT = 10000;
	public static final int WEIBO_SHOW_ITEMS_COUNT = 25;
	public static final int WEIBO_SHOW_RECOMMEND_TIP_THRESHOLD = 3;
	
	public static final String RED_SKIN = "red";
	public static final String PINK_SKIN = "pink";
	public static final String BLACK_SKIN = "black";
	public static final String DEFAULT_SKIN = "default";
		
	/**
	 * These site IDs use a scheme-like prefix, as the page keys do, which keeps these built-in
	 * sites apart from IDs that carry other prefixes.
	 */
	public static final String MY_STOCK_SITE_ID = "sc://mystocks";	
	public static final String MY_WEIBO_SITE_ID = "weibo://myweibo";
	
	/**
	 * The array runs from smallest to largest so that position i matches the FONT_SIZE_* value i
	 * below; for example FONT_SIZE_NORMAL (2) is at index 2, which holds
	 * WebSettings.TextSize.NORMAL. Reordering either list breaks that pairing.
	 */
	public static final WebSettings.TextSize[] webTextSizes = {
		WebSettings.TextSize.SMALLEST,
		WebSettings.TextSize.SMALLER,
		WebSettings.TextSize.NORMAL,
		WebSettings.TextSize.LARGER,
		WebSettings.TextSize.LARGEST
	};		
	
	public static final int THEME_LIGHT = 0;
	public static final int THEME_BLACK = 1;
	
	public static final int FONT_SIZE_SMALLEST = 0;
	public static final int FONT_SIZE_SMALLER = 1;
	public static final int FONT_SIZE_NORMAL = 2;
	public static final int FONT_SIZE_LARGER = 3;
	public static final int FONT_SIZE_LARGEST = 4;
	
	
	/**
	 * CustomActivity passes this to openFileInput as a file name in the app's private files, and
	 * stores the text read from it in PreferencesStore.themeNightCSS.
	 */
	public static final String THEME_BLACK_CSS_FILE = "nightmode";
	
	public static final String CONFIG_ENGINE_NAME = "nanopage_engine_config";
	public static final String CONFIG_RENAMEED_DIR = "nanopage_renameed_dir";
	public static final String IMEI = "imei";
	
	public static final int SITE_TYPE_FEED = 0;
	public static final int SITE_TYPE_NAOPAGE = 1;
	
	public static final String WHICH_PREFS_NAME = "which";
	public static final int TIMELINE_HOME = 1;
	public static final int TIMELINE_METIONS = 2;
	
	/**
	 * 432,000,000 ms equals 5 × 24 × 3,600 × 1,000. It is written as a literal rather than a
	 * product, and it stays within int range.
	 */
	public static final long UPDATE_TIME_INTERVAL = 432000000;//5 days
	public static final String FAV_PREFS_NAME = "nanopage_fav";
	public static final String FAV_PREFS_VERSION_KEY = "fav_version";
	public static final String FAV_NEED_UPLOAD_KEY = "need_upload";	
	public static final String FAV_IS_FRESH_INSTALL_KEY = "_is_fresh_install";
	public static final int FAV_PREFS_VERSION = 2;		
	public static final String TEST_MODE_PREFS_NAME = "test_mode";
	public static final String TEST_MODE_PREFS_KEY = "is_test_mode";
	public static final String watchDataFile = "data.db";
	/**
	 * Each action string starts with the application package, so it does not clash with broadcast
	 * actions from other apps. Senders and receivers must use the same constant for a broadcast to
	 * match.
	 */
	public static final String INTENT_ACTION_MY_STOCK_LIST_CHANGED = "com.zentetec.handlenews.my_stock_list.changed";
	public static final String INTENT_ACTION_WEIBO_ACCOUNT_CHANGED = "com.zentetec.handlenews.weibo_account.changed";
	public static final String INTENT_ACTION_WEIBO_PUBLISH_SUCCESS= "com.zentetec.handlenews.weibo.publish.success";
	public static final String INTENT_ACTION_WEIBO_PUBLISH_FAILED= "com.zentetec.handlenews.weibo.publish.fail";
	public static final String INTENT_ACTION_WEIBO_COMMENT_SUCCESS= "com.zentetec.handlenews.weibo.comment.success";
	public static final String INTENT_ACTION_WEIBO_COMMENT_FAILED= "com.zentetec.handlenews.weibo.comment.fail";
	
	public static final int MAX_VISITE_RECORD_COUNT = 1000;
	public static final int WATCH_DATA_MAX_SIZE = 5120;
	public static final int WATCH_DATA_START_BATCH_MAX_SIZE = 1024;
	public static final int WATCH_DATA_FIRST_BATCH_TOTAL_SIZE = 10240;
	
	/*
	 * menu constants
	 */
	public static final int MENU_VIEW_OFFLINE_ISSUE = Menu.FIRST;	
	
	public static final String SINA_WEIBO_MOREGOODNEWS_APP_HOME = "http://t.sina.com.cn/app/detail/YOUR_APP_ID";
	
	public static final String updateVersionInfoKey = "download://apk"; 	
	
	/**
	 * final fixes only the reference, not the contents. The static block adds three entries, in
	 * the order zh-CN, zh-TW, en-US, when the class is first initialised, so the list is already
	 * filled before any other code can read it.
	 */
	public static final List<Locale> supportedLocales = new ArrayList<Locale>(); 
	
	static {
		supportedLocales.add(new Locale("zh-CN", "中文(简体)"));
		supportedLocales.add(new Locale("zh-TW", "中文(繁體)"));
		supportedLocales.add(new Locale("en-US", "English"));
	}
}
