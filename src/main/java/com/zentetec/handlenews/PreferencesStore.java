/*
 * Holds the app's settings in public static fields that other code reads directly. loadPreferences
 * fills them once per process from the nanopage_config preferences. Most fields start with the
 * same default that loadPreferences passes when a key is absent, so code that runs before loading
 * sees those defaults. Loading also derives the preferred locale from the system language and,
 * when timed downloading is on, schedules a daily alarm that starts DownloadService.
 */
package com.zentetec.handlenews;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dorterix.nanopage.engine.Locale;

import java.util.Calendar;

public class PreferencesStore {

	/**
	 * Set only at the end of a successful load. A failure leaves it false, so the next
	 * loadPreferences call retries from the beginning.
	 */
	public static boolean isConfigLoaded = false;
	public static boolean isThemeCSSLoaded = false;
	
	public static boolean fullScreenFlag = false;
	public static boolean loadImages = true;
	public static boolean currentThemeBlack = false;
	public static boolean showThumbnails = false;
	public static boolean supportZoom = false;
	public static boolean volumePage = true;
	public static boolean clearCache = false;
	public static boolean showClearCacheDlg = true;
	public static String currentSkin = "default";
	public static long versionUpdateTimestamp = 0;
	public static long versionCheckTimestamp = 0;
	public static boolean downloadImages = true;
	public static boolean enableDbClickFullScreen = true;
	public static int downloadPageCount = 20;
	public static int widgetUpdatePeriod = 1;
	public static int widgetAutoRotate = 0;
	public static String widgetSkin = "default";
	public static int widgetAlpha = 255;
	public static String widgetSite = null;
	public static String preferLocale = "";
	public static String headlineSortMethod = "SORT_INDEX";
	public static boolean downloadByWifi = true;
	public static boolean downloadByMobile = false;
	public static boolean downloadOnTimer = false;
	public static String downloadTimer = null;
	public static int prefetchCount = 3;
	public static boolean enableFlipTurnPage = true;
	public static boolean enableTraceBallTurnPage = false;
	public static boolean wakeLock = false;
	public static int webFontSize = Constants.FONT_SIZE_NORMAL;
	public static boolean enableTrafficCounter = false;
	public static String stockDataVersion = "";
	public static boolean weiboAutoLoadLinkContent = true;
	public static boolean shouldShowChangeLog = true;
	public static String imei = null;
	
	public static final String themePinkCSS = "<style type=\"text/css\">body{background:#fff6fa;}</style>";
	public static final String themeBlackCSS = "<style type=\"text/css\">body{background:#fbfbfb;}</style>";
	public static final String themeRedCSS = "<style type=\"text/css\">body{background:#fff8f8;}</style>";
	public static String themeNightCSS = "<style type=\"text/css\">body{color:#e2e2e2;background:black;} input{border:none;color:#848484;background:black;} .news_box{border:1px solid #364147;background:#273237;} .logo input{border:none;-webkit-box-shadow:none;background:#273237;} #bbs div.authorinfo{border-top:1px solid #364147;background:#273237;}</style>";
	
	public static void loadPreferences(Context context) {
		
		if(!isConfigLoaded) {

			try {
				
		  		// Uses the same file name and private mode as the traffic counter screen uses when
		  		// saving enable_traffic_counter.
		  		SharedPreferences settings = context.getSharedPreferences("nanopage_config", Context.MODE_PRIVATE);
		  		
		  		fullScreenFlag = settings.getBoolean("is_fullscreen", false);
		  		currentThemeBlack = settings.getBoolean("black_theme", false);
		  		loadImages = settings.getBoolean("load_images", true);
		  		webFontSize = settings.getInt("web_font_size", Constants.FONT_SIZE_NORMAL);
		  		showThumbnails = settings.getBoolean("show_thumbnails", false);
		  		supportZoom = settings.getBoolean("support_zoom", false);
		  		volumePage = settings.getBoolean("volume_page", true);
		  		clearCache = settings.getBoolean("clear_cache", false);
		  		showClearCacheDlg = settings.getBoolean("show_clear_cache_dlg", true);
		  		currentSkin = settings.getString("skins", "default");
		  		versionUpdateTimestamp = settings.getLong("version_update_timestamp", 0);
		  		versionCheckTimestamp = settings.getLong("version_check_timestamp", 0);
		  		downloadImages = settings.getBoolean("download_images", true);
		  		enableDbClickFullScreen = settings.getBoolean("enable_dbclick_fullscreen", true);
		  		// Counts are stored as strings and parsed here. A non-numeric value throws
		  		// NumberFormatException, which skips every later assignment and the timer setup
		  		// and leaves isConfigLoaded false. Fields read before the failure keep their new
		  		// values.
		  		String value = settings.getString("download_page_count", "20");		  		
		  		downloadPageCount = Integer.parseInt(value);
		  		value = settings.getString("widget_update_period", "1");
		  		widgetUpdatePeriod = Integer.parseInt(value);
		  		value = settings.getString("widget_auto_rotate", "0");
		  		widgetAutoRotate = Integer.parseInt(value);
		  		widgetSkin = settings.getString("widget_skins", "default");
		  		widgetAlpha = settings.getInt("widget_alpha", 255);
		  		widgetSite = settings.getString("widget_site", null);
		  		headlineSortMethod = settings.getString("headline_sort_method", "SORT_INDEX");
		  		downloadByWifi = settings.getBoolean("download_by_wifi", true);
		  		downloadByMobile = settings.getBoolean("download_by_mobile", false);
		  		downloadOnTimer = settings.getBoolean("download_on_timer", false);
		  		downloadTimer = settings.getString("download_timer", null);
		  		wakeLock = settings.getBoolean("wakelock", false);
		  		enableTrafficCounter = settings.getBoolean("enable_traffic_counter", false);
		  		imei = settings.getString("imei", null);
				value = settings.getString("prefetch_count", "3");
				prefetchCount = Integer.parseInt(value);
		  		enableFlipTurnPage = settings.getBoolean("enable_flip_turn_page", true);
		  		enableTraceBallTurnPage = settings.getBoolean("enable_trace_ball_turn_page", false);
		  		stockDataVersion = settings.getString("stock_data_version", "");
		  		shouldShowChangeLog = settings.getBoolean("should_show_change_log", true);
		  		weiboAutoLoadLinkContent = settings.getBoolean("weibo_auto_load_link", true);
		  		
		  		String localLang = "en-US";
		  		// The default locale is the system language with underscores turned into hyphens,
		  		// used only if it matches a supported locale code. For example, "zh_CN" becomes
		  		// "zh-CN" and is kept if listed; otherwise "en-US" is used. A stored prefer_locale
		  		// overrides this default.
		  		String sLang = Utils.sLang.replace("_", "-");
		  		for(Locale locale : Constants.supportedLocales) {
		  			
		  			if(locale.getCode().equals(sLang)) {
		  				
			  			localLang = sLang;
			  			break;
		  			}
		  		}
		  		
		  		preferLocale = settings.getString("prefer_locale", localLang);
		  		
		  		// Register download favorite sites timer.
		  		if(downloadOnTimer && downloadTimer != null) {
		  			
		  			Intent downLoadIntent = new Intent(context.getApplicationContext(), DownloadService.class); 
		  			downLoadIntent.setAction("com.zentetec.handlenews.DOWNLOAD_FAVORIATE_SITES");
		  			PendingIntent sender = PendingIntent.getService(context.getApplicationContext(), 0, downLoadIntent, 0); 
		  			
		  			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);  
		  			// Cancel removes an earlier alarm built from a matching PendingIntent (same
		  			// service intent, application context and request code 0), so reloading does
		  			// not add a second daily alarm.
		  			am.cancel(sender);
		  			
		  	        // downloadTimer is read as "hour:minute" in 24-hour form; for example, "7:30"
		  	        // gives hour 7 and minute 30. A value without a colon throws, and the catch
		  	        // block then aborts the rest of the load.
		  	        int hour = Integer.valueOf(downloadTimer.split(":")[0]); 
		  	        int minute =Integer.valueOf(downloadTimer.split(":")[1]); 
		  	        Calendar calendar = Calendar.getInstance(); 
		  	        calendar.setTimeInMillis(System.currentTimeMillis()); 
		  	        calendar.set(Calendar.HOUR_OF_DAY, hour); 
		  	        calendar.set(Calendar.MINUTE, minute);
		  	        Calendar nowcal=Calendar.getInstance();
		  	        if(calendar.before(nowcal))
		  	        	//设置的时间已经过了则明天执行
		  	        	calendar.add(Calendar.DAY_OF_MONTH, 1); 
		  	        
		  	        // The interval 24*3600*1000 is 86,400,000 ms, so the alarm repeats once a day
		  	        // from its first trigger, and RTC_WAKEUP wakes the device for it. Example: at
		  	        // 09:00 a timer of 7:30 first fires at 07:30 the next day.
		  	        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 24*3600*1000, sender); 
		  		}
		  		
		  		isConfigLoaded = true;
			}
			catch(Exception e) {
				
				e.printStackTrace();
				Utils.logException(e);
			}
		}
	}
}
