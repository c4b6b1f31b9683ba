/*
 * Keeps the home-screen news widgets fed: it fetches one site's headline page on a background
 * thread, caches it, and steps the small and medium widgets through its headlines. Commands arrive
 * as intent actions in onStart, some from the repeating AlarmManager alarms set in onCreate; a
 * registered receiver also reacts to sort changes, connectivity and screen on/off.
 * UpdateNewsThread swaps the page, headline list and indexes under the service's monitor, the same
 * lock onStart and the sort handler hold, then posts to mHandler so the widget providers redraw on
 * the main thread. The site, page and small index are persisted in the "nanopage_cache"
 * preferences so a new process can redraw without a fetch.
 */
package com.zentetec.handlenews;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import com.i9i8.provider.Nanopage;
import com.dorterix.nanopage.engine.LinkSnippetListPage;
import com.dorterix.nanopage.engine.Site;
import com.dorterix.nanopage.engine.WebClient;
import com.dorterix.nanopage.watch.WatchData;
import com.dorterix.nanopage.watch.WatchDog;

import java.util.ArrayList;
import java.util.List;

public class AppWidgetService extends Service {

    /**
     * Widget size codes carried in the APPWIDGET_TYPE extra; an intent without that extra is
     * handled as SMALL_APPWIDGET.
     */
    public static final int SMALL_APPWIDGET = 0;
    public static final int MEDIUM_APPWIDGET = 1;
    public static final int LARGE_APPWIDGET = 2;

    /**
     * Message codes UpdateNewsThread posts to mHandler when a fetch ends.
     */
    static final int SUCCESS = 0;
    static final int FAILED = 1;

    /**
     * Actions dispatched in onStart; NEWS_UPDATE and AUTO_ROTATE are also the actions of the
     * repeating alarms set in onCreate.
     */
    public static final String APPWIDGET_OPEN = "com.zentetec.handlenews.appwidget_open";
    public static final String APPWIDGET_PREV = "com.zentetec.handlenews.appwidget_prev";
    public static final String APPWIDGET_NEXT = "com.zentetec.handlenews.appwidget_next";
    public static final String APPWIDGET_UPDATE = "com.zentetec.handlenews.appwidget_update";
    public static final String IS_FROM_APPWIDGET= "is_from_widget";
    public static final String APPWIDGET_TYPE = "widget_type";
    public static final String NEWS_UPDATE = "com.zentetec.handlenews.news_update";
    public static final String AUTO_ROTATE = "com.zentetec.handlenews.auto_rotate";

    public static final String WIDGET_SITE_CHANGED = "com.zentetec.handlenews.widget_site_changed";
    public static final String HEADLINE_SORT_METHOD_CHANGED = "com.zentetec.handlenews.HEADLINE_SORT_METHOD_CHANGED";
    public static final String WIDGET_UPDATE_PERIOD_CHANGED = "com.zentetec.handlenews.NEWS_UPDATE_PERIOD_CHANGED";
    public static final String WIDGET_AUTO_ROTATE_CHANGED = "com.zentetec.handlenews.AUTO_ROTATE_PERIOD_CHANGED";
    public static final String WIDGET_SKIN_CHANGED = "com.zentetec.handlenews.widget_skin_changed";
    private static final String LOG_TAG = "AppWidgetService";


    /**
     * Static, so the headline list, indexes and site outlive a single service instance while the
     * process lives.
     */
    static List<NanopageReaderActivity.HeadlineWithIndex> mHeadlines = new ArrayList<NanopageReaderActivity.HeadlineWithIndex>();
    /**
     * Position of each widget in mHeadlines; only the small index is saved to preferences, the
     * medium one restarts at 0 with each new process.
     */
    static int mSmallCurrentIndex = 0;
    static int mMediumCurrentIndex = 0;
    /**
     * Snippet count reported by the page itself, set together with mHeadlines on each fetch and on
     * restore.
     */
    static int mSize = 0;
    static String mSiteName = null;
    static String mSiteId = null;

    /**
     * Per-instance and null in every new instance, so onCreate reparses the cached page each time
     * the service is created.
     */
    private LinkSnippetListPage mSitePage = null;

    /**
     * Wall-clock time of the last successful fetch; the connectivity handler refetches only once a
     * full update period has passed since it.
     */
    private long lastSuccessUpdateTime = 0L;
    private NanopageAppWidgetProvider mAppWidgetProviderSmall = NanopageAppWidgetProvider.getInstance();
    private NanopageAppWidgetProviderMedium mAppWidgetProviderMedium = NanopageAppWidgetProviderMedium.getInstance();

    /**
     * Created on the thread that constructs the service, so its messages run there and the widget
     * providers are never redrawn from UpdateNewsThread. On failure the error is shown only when
     * no headlines are cached, so a failed refresh keeps older headlines on screen.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SUCCESS:
                    mAppWidgetProviderSmall.performUpdate(AppWidgetService.this, null);
                    performMediumUpdate();
                    break;
                case FAILED:
                    if (mHeadlines.size() <= 0) {
                        mAppWidgetProviderSmall.showError(AppWidgetService.this, true);
                        mAppWidgetProviderMedium.showError(AppWidgetService.this, true);
                    }
                    break;
            }
        }
    };

    /**
     * Non-null while a fetch runs; updateNews starts no new thread until this is cleared, which
     * the thread does itself on every exit path, including early returns and exceptions.
     */
    private volatile UpdateNewsThread mUpdateNewsThread = null;

    /**
     * Registered in onCreate and removed in onDestroy.
     */
    private BroadcastReceiver mListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(HEADLINE_SORT_METHOD_CHANGED)) {
                // Holds the service monitor so UpdateNewsThread cannot swap mHeadlines or reset
                // the index while it is being remapped.
                synchronized (AppWidgetService.this) {
                    // URL of the headline the small widget shows, or empty when the index is out
                    // of range.
                    String oldUrl = "";
                    if (mSmallCurrentIndex >= 0 && mSmallCurrentIndex < mHeadlines.size())
                        oldUrl = mHeadlines.get(mSmallCurrentIndex).snippet.getUrl();
                    // Re-sorts the current page under the new method; on null the old list and
                    // index stay. Example: if the shown headline was at 3 and lands at 0 after
                    // sorting, the index becomes 0 and is saved; with no URL match the index is
                    // left as it was.
                    List<NanopageReaderActivity.HeadlineWithIndex> headlines = Utils.getSortedHeadlinesFromPage(mSitePage);
                    if (headlines != null) {
                        mHeadlines = headlines;
                        int size = mHeadlines.size();
                        // keep the widget on the same headline after re-sorting
                        for (int i = 0; i < size; i++) {
                            if (mHeadlines.get(i).snippet.getUrl().equals(oldUrl)) {
                                mSmallCurrentIndex = i;
                                SharedPreferences settings = getSharedPreferences(
                                        "nanopage_cache", MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putInt("widget_small_index", mSmallCurrentIndex);
                                editor.commit();
                                break;
                            }
                        }
                    }
                }
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Network change: fetch again only when connected and the last success is older
                // than one update period.
                Bundle extras = intent.getExtras();
                NetworkInfo info = (NetworkInfo) extras
                        .get(ConnectivityManager.EXTRA_NETWORK_INFO);
                boolean noConnectivity = extras.getBoolean(
                        ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

                if (!noConnectivity) {
                    NetworkInfo.State state = info.getState();
                    if (state.equals(NetworkInfo.State.CONNECTED)) {
                        // widgetUpdatePeriod is in hours: 2 gives 7,200,000 ms, so a reconnect 90
                        // minutes after a success does nothing and one three hours after
                        // refetches.
                        long updatePeriod = 3600000L * PreferencesStore.widgetUpdatePeriod;
                        long now = System.currentTimeMillis();
                        if (now > lastSuccessUpdateTime + updatePeriod)
                            updateNews();
                    }
                }
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // Screen off: cancel the auto-rotate alarm so headlines stop rotating while the
                // screen is off. The PendingIntent matches the one set in onCreate because its
                // intent has the same component and action.
                if (PreferencesStore.widgetAutoRotate > 0) {
                    Intent i = new Intent(AppWidgetService.this, AppWidgetService.class);
                    i.setAction(AUTO_ROTATE);
                    PendingIntent sender = PendingIntent.getService(
                            AppWidgetService.this, 0, i, 0);
                    AlarmManager am = (AlarmManager) context
                            .getSystemService(Context.ALARM_SERVICE);
                    am.cancel(sender);
                }
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // Screen on: restart auto-rotation with the first step now; widgetAutoRotate is in
                // seconds, so 10 rotates every 10,000 ms. The intent carries no APPWIDGET_TYPE, so
                // onStart rotates the small widget only.
                if (PreferencesStore.widgetAutoRotate > 0) {
                    Intent i = new Intent(AppWidgetService.this, AppWidgetService.class);
                    i.setAction(AUTO_ROTATE);
                    PendingIntent sender = PendingIntent.getService(
                            AppWidgetService.this, 0, i, 0);
                    AlarmManager am = (AlarmManager) context
                            .getSystemService(Context.ALARM_SERVICE);
                    long time = SystemClock.elapsedRealtime();
                    am.setRepeating(
                            AlarmManager.ELAPSED_REALTIME,
                            time,
                            PreferencesStore.widgetAutoRotate * 1000,
                            sender);
                }
            }
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service is driven only by start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Loads the update period, rotation interval and other settings read below.
        PreferencesStore.loadPreferences(this);
        
        SharedPreferences settings = getSharedPreferences("nanopage_cache", MODE_PRIVATE);
        // Restores site and small index only when the static fields are empty, as after a process
        // restart; a live process keeps its in-memory values.
        if (mSiteId == null || mSiteName == null) {
            mSiteId = settings.getString("widget_site_id", null);
            mSiteName = settings.getString("widget_site_name", null);
            mSmallCurrentIndex = settings.getInt("widget_small_index", 0);
        }
        
        // A parse failure is logged and leaves mHeadlines as it was.
        if (mSitePage == null || mSize <= 0) {
            try {
                String jsonString = settings.getString("widget_site_page", null);
                if (jsonString != null) {
                    mSitePage = Utils.deserializeListPage(jsonString);
                    mSize = mSitePage.getSnippetCount();
                    mHeadlines = Utils.getSortedHeadlinesFromPage(mSitePage);
                }
            } catch (Exception e) {
                e.printStackTrace();
                WatchDog.saveExceptionWatchData(e);
            }
        }
        
        // Repeating refresh alarm: first run one update period from now, then every period.
        // ELAPSED_REALTIME does not wake the device, so a due alarm fires when it next wakes;
        // setRepeating with the same PendingIntent replaces the earlier alarm, so recreating the
        // service resets the schedule instead of adding a second one.
        Intent i = new Intent(this, AppWidgetService.class);
        i.setAction(NEWS_UPDATE);
        PendingIntent sender = PendingIntent.getService(this, 0, i, 0);
        long time = SystemClock.elapsedRealtime() + 3600000L * PreferencesStore.widgetUpdatePeriod;
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME,
                time,
                3600000L * PreferencesStore.widgetUpdatePeriod,
                sender);
        
        // Same for auto-rotation, or cancel it when the interval is 0 or less so turning rotation
        // off also clears an alarm set before.
        Intent i1 = new Intent(this, AppWidgetService.class);
        i1.setAction(AUTO_ROTATE);
        sender = PendingIntent.getService(this, 0, i1, 0);
        if (PreferencesStore.widgetAutoRotate > 0) {
            time = SystemClock.elapsedRealtime() + PreferencesStore.widgetAutoRotate * 1000;
            am.setRepeating(
                AlarmManager.ELAPSED_REALTIME,
                time,
            PreferencesStore.widgetAutoRotate * 1000,
            sender);
        } else {
            am.cancel(sender);
        }
        
        // Fills the diagnostic fields of WatchData once per process, only while they are still
        // null.
        if (WatchData.sVersionCode == null)
            WatchData.sVersionCode = getString(R.string.app_version_name);
        if (WatchData.sNetworkMode == null) {
            ConnectivityManager connMgr = (ConnectivityManager) this
                    .getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
            // Network mode is the type name plus the APN when there is one, so type "WIFI" with no
            // APN gives "WIFI"; no active connection gives "NoNetwork".
            if (netInfo != null && netInfo.isConnected()) {
                String apn = netInfo.getExtraInfo();
                String type = netInfo.getTypeName();
                WebClient client = AppRuntime.getWebClient();
                // WAP access points need the carrier gateway proxy
                if (apn != null && type != null) {
                    if (type.equalsIgnoreCase("MOBILE")
                            && apn.equalsIgnoreCase("cmwap")) {
                        client.switchProxy("10.0.0.172", 80);
                    } else if (type.equalsIgnoreCase("MOBILE")
                            && apn.equalsIgnoreCase("uniwap")) {
                        client.switchProxy("10.0.0.172", 80);
                    } else {
                        // Other APNs, and connections lacking an APN or type name, go without a
                        // proxy.
                        client.switchProxy(null, null);
                    }
                } else {
                    client.switchProxy(null, null);
                }
                if (apn != null) {
                    WatchData.sNetworkMode = type + "-" + apn;
                } else {
                    WatchData.sNetworkMode = type;
                }
            } else {
                WatchData.sNetworkMode = "NoNetwork";
            }
        }
 
        // Zero means the first connected broadcast after creation always triggers a fetch.
        lastSuccessUpdateTime = 0L;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(HEADLINE_SORT_METHOD_CHANGED);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mListener, intentFilter);
    }

    /**
     * Synchronized on the service, the monitor the sort handler and UpdateNewsThread's swap also
     * hold, so index moves here never interleave with a page swap. A null intent or a null action
     * does nothing.
     */
    @Override
    public synchronized void onStart(Intent intent, int startId) {

        super.onStart(intent, startId);
        if (intent == null)
            return;

        int type = intent.getIntExtra(APPWIDGET_TYPE, SMALL_APPWIDGET);
        String action = intent.getAction();
        if (action == null)
            return;
        // Refetch; a request while a fetch runs is dropped by updateNews.
        if (action.equals(NEWS_UPDATE) || action.equals(WIDGET_SITE_CHANGED)) {
            updateNews(); 
        } else if (action.equals(APPWIDGET_UPDATE)) {
            // Redraws the requested widget from cached headlines at once, then refetches
            // regardless.
            if (mHeadlines.size() > 0) {
                switch (type) {
                    case SMALL_APPWIDGET:
                        mAppWidgetProviderSmall.performUpdate(this, null);
                        break;
                    case MEDIUM_APPWIDGET:
                        performMediumUpdate();
                        break;
                }
            }
            updateNews();
        } else if (action.equals(AUTO_ROTATE)) {
            // Rotation moves only the small widget and wraps: with 5 headlines index 4 goes to 0.
            // Each step is saved so a new process resumes at the same headline.
            switch(type) {
                case SMALL_APPWIDGET:
                    if (mHeadlines.size() > 0) {
                        mSmallCurrentIndex++;
                        if (mSmallCurrentIndex >= mHeadlines.size()) {
                            mSmallCurrentIndex = 0;
                        }
                        mAppWidgetProviderSmall.performUpdate(this, null);
                        SharedPreferences settings = getSharedPreferences("nanopage_cache", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("widget_small_index", mSmallCurrentIndex);
                        editor.commit();
                    }
                    break;
            }
        } else if (action.equals(APPWIDGET_PREV)) {
            switch (type) {
                case SMALL_APPWIDGET:
                    // Stops at the first headline instead of wrapping.
                    if (mHeadlines.size() > 0 && mSmallCurrentIndex > 0) {
                        mSmallCurrentIndex--;
                        mAppWidgetProviderSmall.performUpdate(this, null);
                        SharedPreferences settings = getSharedPreferences("nanopage_cache", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("widget_small_index", mSmallCurrentIndex);
                        editor.commit();
                    }
                    break;
                case MEDIUM_APPWIDGET:
                    // The medium index is redrawn but not persisted.
                    if (mHeadlines.size() > 0 && mMediumCurrentIndex > 0) {
                        mMediumCurrentIndex--;
                        performMediumUpdate();
                    }
                    break;
            }
        } else if (action.equals(APPWIDGET_NEXT)) {
            switch (type) {
                case SMALL_APPWIDGET:
                    // Stops at the last headline: with 5 headlines, index 4 stays 4.
                    if (mHeadlines.size() > 0
                            && mSmallCurrentIndex < mHeadlines.size() - 1) {
                        mSmallCurrentIndex++;
                        mAppWidgetProviderSmall.performUpdate(this, null);
                        SharedPreferences settings = getSharedPreferences("nanopage_cache", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("widget_small_index", mSmallCurrentIndex);
                        editor.commit();
                    }
                    break;
                case MEDIUM_APPWIDGET:
                    if (mHeadlines.size() > 0
                            && mMediumCurrentIndex < mHeadlines.size() - 1) {
                        mMediumCurrentIndex++;
                        performMediumUpdate();
                    }
                    break;
            }
        } else if (action.equals(APPWIDGET_OPEN)) {
            // For any type but SMALL_APPWIDGET the index stays 0, so the first headline opens.
            int index = 0;
            switch(type) {
                case SMALL_APPWIDGET:
                    index = mSmallCurrentIndex;
                    break;
            }
            // With no headline there (none loaded yet, or the saved page did not parse) there is
            // nothing to open.
            if (index >= mHeadlines.size())
                return;
            // Image headlines open the image viewer when image loading is on, otherwise the reader
            // for the widget's site; other headlines open the article screen.
            boolean isImage = mHeadlines.get(index).snippet.getIsImage();
            
            Intent i = new Intent();
            if (isImage) {
                if (PreferencesStore.loadImages) {
                    i.setClass(getApplicationContext(), ViewImageActivity.class);
                } else {
                    i.setClass(getApplicationContext(), NanopageReaderActivity.class);
                    i.putExtra("site_name", mSiteName);
                    i.putExtra("site_id", mSiteId);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
            } else {
                i.setClass(getApplicationContext(), NanopageArticleActivity.class);
            }
            // setFlags replaces the flags set above, so every branch gets NEW_TASK and CLEAR_TOP;
            // NEW_TASK is required to start an activity from a service context.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Tells the activity it was launched from a widget, and from which size.
            i.putExtra(IS_FROM_APPWIDGET, true);
            i.putExtra(APPWIDGET_TYPE, type);
            startActivity(i);
        } else if (action.equals(WIDGET_SKIN_CHANGED)) {
            // Redraws with the new skin; with nothing cached it shows the error, unless a fetch is
            // still running and will report its own result.
            if (mHeadlines.size() > 0) {
                mAppWidgetProviderSmall.performUpdate(this, null);
            } else {
                if (mUpdateNewsThread == null)
                    mAppWidgetProviderSmall.showError(this, true);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with registerReceiver in onCreate; the alarms are not cancelled here and will
        // start the service again.
        unregisterReceiver(mListener);
        super.onDestroy();
    }

    /**
     * Starts a fetch unless one is running. With nothing cached it first calls showError on the
     * small widget with false; the failure path in mHandler passes true instead.
     */
    private void updateNews() {
        if (mUpdateNewsThread == null) {
            if (mHeadlines.size() <= 0)
                mAppWidgetProviderSmall.showError(this, false);
            mUpdateNewsThread = new UpdateNewsThread();
            mUpdateNewsThread.start();
        }
    }

    /**
     * Needs mMediumCurrentIndex within mHeadlines, else get throws IndexOutOfBoundsException; the
     * headline's image flag is passed on to the provider.
     */
    private void performMediumUpdate() {
        mAppWidgetProviderMedium.performUpdate(this, null, mHeadlines.get(mMediumCurrentIndex).snippet.getIsImage());
    }

    /**
     * These getters read the shared list without locking and turn any exception, such as an empty
     * list or an out-of-range index, into a null result.
     */
    public String getMediumTitle() {
        String s = null;
        try {
            s = mHeadlines.get(mMediumCurrentIndex).snippet.getTitle();
        } catch(Exception e) {            
        }
        return s;
    }

    /**
     * Site name, a space, then the headline's update time as formatted by Utils.beautifulDate.
     */
    public String getMediumSourceAndTime() {
        String s = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(mSiteName).append(
                    " ").append(
                    Utils.beautifulDate(this, mHeadlines.get(mMediumCurrentIndex).snippet.getUpdateTime()));
            s = sb.toString();
        } catch(Exception e) {
            
        }
        return s;
    }

    /**
     * Static, so callers without a service instance can read the current URL.
     */
    public static String getMediumSnippetUrl() {
        String s = null;
        try {
            s = mHeadlines.get(mMediumCurrentIndex).snippet.getUrl();
        } catch (Exception e) {
        }
        return s;
    }

    public static int getMediumCurrentIndex() {
        return mMediumCurrentIndex;
    }

    public String getSmallTitle() {
        String s = null;
        try {
            s = mHeadlines.get(mSmallCurrentIndex).snippet.getTitle();
        } catch (Exception e) {
        }
        return s;
    }

    public String getSmallSourceAndTime() {
        String s = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(mSiteName).append(
                    " ").append(
                    Utils.beautifulDate(this, mHeadlines.get(mSmallCurrentIndex).snippet.getUpdateTime()));
            s = sb.toString();
        } catch (Exception e) {
        }
        return s;
    }

    public static String getSmallSnippetUrl() {
        String s = null;
        try {
            s = mHeadlines.get(mSmallCurrentIndex).snippet.getUrl();
        } catch (Exception e) {
        }
        return s;
    }

    public static int getSmallCurrentIndex() {
        return mSmallCurrentIndex;
    }

    public static String getSiteId() {
        return mSiteId;
    }

    public static String getSiteName() {
        return mSiteName;
    }

    public int getSnippetCount() {
        return mSize;
    }

    /**
     * Runs one fetch. The site comes from the configured widgetSite row in the content provider
     * or, failing that, from the server, whose site is stored locally if new. Results are swapped
     * in under the service monitor, cached in preferences and reported to mHandler.
     */
    class UpdateNewsThread extends Thread {
        @Override
        public void run() {
            try {
                Utils.initWebClientIfNecessary(getApplicationContext());
                // Reloaded so a site chosen after the service started is used.
                PreferencesStore.loadPreferences(AppWidgetService.this);

                AppRuntime runtime = AppRuntime.getInstance();
                Site site = null;
                ContentResolver resolver = AppWidgetService.this.getContentResolver();
                if (PreferencesStore.widgetSite != null) {
                    String siteId = PreferencesStore.widgetSite;
                    String[] projection = new String[] { "_id", "site_name",
                            "original_url", "category_name", "logo_url" };
                    Cursor c = resolver.query(Nanopage.Site.CONTENT_URI, projection,
                            "site_id=?", new String[] { siteId }, null);
                    // Only the first row is used if several share the id.
                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst();
                        String siteName = c.getString(c.getColumnIndexOrThrow("site_name"));
                        String url = c.getString(c.getColumnIndexOrThrow("original_url"));
                        String category = c.getString(c.getColumnIndexOrThrow("category_name"));
                        String logoUrl = c.getString(c.getColumnIndexOrThrow("logo_url"));
                        site = new Site(siteId, siteName, category, null, url, logoUrl);
                    }
                    if (c != null)
                        c.close();
                }
                // Reached when no site is configured or its row is missing.
                if (site == null) {
                    // no configured site, let the server pick one
                    WebClient client = AppRuntime.getWebClient();
                    site = client.getWidgetSite(Utils.sLang);
                    if (site == null) {
                        mHandler.sendEmptyMessage(FAILED);
                        mUpdateNewsThread = null;
                        return;
                    }
                    String siteId = site.getSiteId();
                    try {
                        ContentValues values = new ContentValues();
                        String[] projection = new String[] { "_id" };
                        Cursor c = resolver.query(Nanopage.Site.CONTENT_URI, projection,
                                "site_id=?", new String[] { siteId }, null);
                        // Inserts the server's site only if no row with its id exists, so repeated
                        // fallbacks add no duplicates; a failure here is logged and does not stop
                        // the fetch.
                        if (c == null || c.getCount() <= 0) {
                            values.clear();
                            values.put("site_id", siteId);
                            values.put("site_name", site.getSiteName());
                            values.put("original_url", site.getOriginalUrl());
                            values.put("logo_url", site.getLogoUrl());
                            resolver.insert(Nanopage.Site.CONTENT_URI, values);
                        }
                        if (c != null)
                            c.close();
                    } catch(Exception e) {
                        e.printStackTrace();
                        WatchDog.saveExceptionWatchData(e);
                    }
                }

                String siteId = site.getSiteId();
                String siteName = site.getSiteName();
                LinkSnippetListPage sitePage = site.getLinkSnippetListPage();

                // Registers the site with the runtime under a key built from its id.
                runtime.register("snippet://" + siteId, site);

                // Persists the id and name only when they changed, so a restart restores the site
                // last fetched.
                if (!siteId.equals(mSiteId) || !siteName.equals(mSiteName)) {
                    mSiteId = siteId;
                    mSiteName = siteName;
                    SharedPreferences settings = getSharedPreferences("nanopage_cache", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("widget_site_id", mSiteId);
                    editor.putString("widget_site_name", mSiteName);
                    editor.commit();
                }

                // A null or empty page counts as a failure; cached headlines stay, so mHandler
                // shows the error only if there were none.
                if (sitePage == null) {
                    mHandler.sendEmptyMessage(FAILED);
                    mUpdateNewsThread = null;
                    return;
                }
                int size = sitePage.getSnippetCount();

                if (size <= 0) {
                    mHandler.sendEmptyMessage(FAILED);
                    mUpdateNewsThread = null;
                    return;
                }
                
                // A new page resets both cursors to the first headline. Written under the lock
                // onStart and the receiver hold, so the main thread never sees half of it.
                synchronized (AppWidgetService.this) {
                    mSitePage = sitePage;
                    mMediumCurrentIndex = 0;
                    mSmallCurrentIndex = 0;
                    mSize = size;
                    mHeadlines = Utils.getSortedHeadlinesFromPage(mSitePage);
                }

                runtime.register("page://widget", mSitePage);

                long now = System.currentTimeMillis();
                SharedPreferences settings = getSharedPreferences("nanopage_cache", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Caches the page and the reset small index of 0 so a restored widget matches the
                // new page.
                editor.putString("widget_site_page", Utils.serializeListPage(mSitePage));
                editor.putInt("widget_small_index", mSmallCurrentIndex);
                editor.commit();

                // mHandler runs the redraw on its own thread; the success time is recorded right
                // after posting.
                mHandler.sendEmptyMessage(SUCCESS);
                lastSuccessUpdateTime = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
                Utils.logException(e);
                mHandler.sendEmptyMessage(FAILED);
            }
            mUpdateNewsThread = null;
        }
    }
}
