/*
 * Draws the small home-screen widget and schedules its background work, while AppWidgetService
 * does the fetching and calls back in. On a system update it asks the service to refresh, shows a
 * blank skinned frame, and sets two repeating alarms, one for news refresh and one for headline
 * rotation. Settings broadcasts reschedule those alarms. The service then calls performUpdate with
 * the headline to show, or showError for the loading and failure states. Skin, alpha and periods
 * are read from PreferencesStore static fields on each call, so a changed setting takes effect on
 * the next redraw.
 */
package com.zentetec.handlenews;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Small widget provider. It draws the skinned background itself and sends prev, next, open and
 * retry taps to AppWidgetService as actions with widget_type SMALL_APPWIDGET.
 */
public class NanopageAppWidgetProvider extends AppWidgetProvider {

    /**
     * Lazily created shared instance handed out by getInstance; it is a separate object from any
     * instance the system creates to deliver broadcasts.
     */
    private static NanopageAppWidgetProvider sInstance;
    /**
     * Names this provider so pushUpdate can redraw every placed small widget when no widget ids
     * are passed.
     */
    static final ComponentName THIS_APPWIDGET = new ComponentName("com.zentetec.handlenews", "com.zentetec.handlenews.NanopageAppWidgetProvider");

    /**
     * Synchronized so two threads calling at once cannot each create an instance; the class has no
     * instance fields, so one shared copy serves every caller.
     */
    static synchronized NanopageAppWidgetProvider getInstance() {
        if (sInstance == null) {
            sInstance = new NanopageAppWidgetProvider();
        }
        return sInstance;
    }

    /**
     * Runs when the last small widget is removed: it stops the service, resets the cached page and
     * small index to an empty cache and index 0, then cancels both alarms.
     */
    @Override
    public void onDisabled(Context context) {
        // clear cached data
        Intent intent = new Intent(context, AppWidgetService.class);
        context.stopService(intent);

        SharedPreferences settings = context.getSharedPreferences("nanopage_cache", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        // Writing null for a key removes that key from the preferences file.
        ed.putString("widget_site_page", null);
        ed.putInt("widget_small_index", 0);
        // commit writes synchronously and returns only after both values are stored.
        ed.commit();

        intent = new Intent(context, AppWidgetService.class);
        intent.setAction("com.zentetec.handlenews.news_update");
        // This intent matches the alarm's intent in action, component and request code 0, and
        // extras are ignored when matching, so getService returns the same token and cancel
        // removes the scheduled refresh.
        PendingIntent sender = PendingIntent.getService(context, 0,
                intent, 0);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);

        intent = new Intent(context, AppWidgetService.class);
        intent.setAction("com.zentetec.handlenews.auto_rotate");
        // The same matching rule applies to the rotation alarm; cancelling an alarm that was never
        // set does nothing.
        sender = PendingIntent.getService(context, 0,
                intent, 0);
        am.cancel(sender);

        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {

        // Asks the service to fetch content for the small widget; everything below only paints the
        // placeholder frame shown until the service redraws.
        Intent intent = new Intent(context, AppWidgetService.class);    //启动AppWidgetService
        intent.setAction("com.zentetec.handlenews.appwidget_update");
        intent.putExtra("widget_type", AppWidgetService.SMALL_APPWIDGET);
        context.startService(intent);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.nanopage_appwidget);

        // Customize the background
        int res = R.drawable.appwidget_small_bg;
        // Unknown skin names keep the default background; widgetSkin must not be null, or equals
        // throws.
        if (PreferencesStore.widgetSkin.equals("pink")) {
            res = R.drawable.appwidget_small_bg_pink;
        } else if (PreferencesStore.widgetSkin.equals("black")) {
            res = R.drawable.appwidget_small_bg_black;
        } else if (PreferencesStore.widgetSkin.equals("red")) {
            res = R.drawable.appwidget_small_bg_red;
        }
        Bitmap backgroundBitmap = BitmapFactory.decodeResource(
                context.getResources(), res);
        // A fresh ARGB_8888 bitmap of the same size receives the background drawn with the
        // configured alpha (0 is transparent, 255 opaque), baking the transparency into pixels
        // that RemoteViews can carry.
        Bitmap bitmap = Bitmap.createBitmap(backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAlpha(PreferencesStore.widgetAlpha);
        canvas.drawBitmap(backgroundBitmap, 0, 0, paint);
        views.setImageViewBitmap(R.id.widget_background, bitmap);

        // News, errors and both arrows are hidden, so only the background and the layout's default
        // content show until performUpdate or showError redraws.
        views.setViewVisibility(R.id.news_layout, View.GONE);
        views.setViewVisibility(R.id.errors_layout, View.GONE);

        views.setViewVisibility(R.id.prev_button, View.INVISIBLE);
        views.setViewVisibility(R.id.next_button, View.INVISIBLE);

        // Only the ids the system passed in are updated here.
        pushUpdate(context, appWidgetIds, views);

        intent = new Intent(context, AppWidgetService.class);
        intent.setAction("com.zentetec.handlenews.news_update");
        PendingIntent sender = PendingIntent.getService(context, 0,
                intent, 0);
        //更新间隔
        long time = SystemClock.elapsedRealtime()
                + (3600000L * PreferencesStore.widgetUpdatePeriod);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot, including sleep, and does not wake the device, so a
        // due refresh waits until it is awake. Setting an alarm with an equal PendingIntent
        // replaces the earlier one, so repeated onUpdate calls keep a single schedule.
        // widgetUpdatePeriod is in hours: a value of 2 gives 7,200,000 ms for both the first delay
        // and the repeat.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME, time, 3600000L * PreferencesStore.widgetUpdatePeriod, sender);

        // auto-news rotate
        intent = new Intent(context, AppWidgetService.class);
        intent.setAction("com.zentetec.handlenews.auto_rotate");
        // Built even when rotation is off, so the else branch can cancel a schedule left from an
        // earlier setting.
        sender = PendingIntent.getService(context, 0,
                intent, 0);

        // widgetAutoRotate is in seconds, and 0 or less turns rotation off. For 5, the alarm first
        // fires after 5,000 ms and then every 5,000 ms.
        if (PreferencesStore.widgetAutoRotate > 0) {
            // 更新间隔
            time = SystemClock.elapsedRealtime() + (1000 * PreferencesStore.widgetAutoRotate);
            am.setRepeating(AlarmManager.ELAPSED_REALTIME, time, 1000 * PreferencesStore.widgetAutoRotate, sender);
        } else {
            am.cancel(sender);
        }
    }

    /**
     * Handles the two settings-change broadcasts itself, then passes every intent to the base
     * class, which dispatches the standard widget broadcasts to onUpdate and onDisabled.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.zentetec.handlenews.NEWS_UPDATE_PERIOD_CHANGED")) {
            Intent alarm = new Intent(context, AppWidgetService.class);
            alarm.setAction("com.zentetec.handlenews.news_update");
            PendingIntent sender = PendingIntent.getService(context, 0,
                    alarm, 0);
            //更新间隔
            long time = SystemClock.elapsedRealtime();
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // Unlike onUpdate, the first trigger is now, so a changed period refreshes at once and
            // then once per new period; the equal PendingIntent replaces the old schedule.
            am.setRepeating(AlarmManager.ELAPSED_REALTIME, time, 3600000L * PreferencesStore.widgetUpdatePeriod, sender);
        } else if (action.equals("com.zentetec.handlenews.AUTO_ROTATE_PERIOD_CHANGED")) {
            // auto-news rotate
            Intent alarm = new Intent(context, AppWidgetService.class);
            alarm.setAction("com.zentetec.handlenews.auto_rotate");
            PendingIntent sender = PendingIntent.getService(context, 0,
                    alarm, 0);
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // Same rule as onUpdate: a positive seconds value reschedules starting one interval
            // from now, otherwise the rotation alarm is cancelled.
            if (PreferencesStore.widgetAutoRotate > 0) {
                // 更新间隔
                long time = SystemClock.elapsedRealtime() + (1000 * PreferencesStore.widgetAutoRotate);
                am.setRepeating(AlarmManager.ELAPSED_REALTIME, time, 1000 * PreferencesStore.widgetAutoRotate, sender);
            } else {
                am.cancel(sender);
            }
        }
        super.onReceive(context, intent);
    }

    /**
     * Called by the service with the current small headline. It redraws the skinned frame and
     * matching arrow images, fills title and source from the service, and wires each visible arrow
     * and the news pane to service actions.
     */
    public void performUpdate(AppWidgetService service, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(service.getPackageName(), R.layout.nanopage_appwidget);

        // Customize button background and widget background
        int res = R.drawable.appwidget_small_bg;
        // The skin picks both the background and the arrow selectors; any other value falls
        // through to the default pair in the else branch.
        if (PreferencesStore.widgetSkin.equals("pink")) {
            res = R.drawable.appwidget_small_bg_pink;

            views.setImageViewResource(R.id.prev_button, R.drawable.widget_btn_prev_pink_selector);
            views.setImageViewResource(R.id.next_button, R.drawable.widget_btn_next_pink_selector);
        } else if (PreferencesStore.widgetSkin.equals("black")) {
            res = R.drawable.appwidget_small_bg_black;

            views.setImageViewResource(R.id.prev_button, R.drawable.widget_btn_prev_black_selector);
            views.setImageViewResource(R.id.next_button, R.drawable.widget_btn_next_black_selector);
        } else if (PreferencesStore.widgetSkin.equals("red")) {
            res = R.drawable.appwidget_small_bg_red;

            views.setImageViewResource(R.id.prev_button, R.drawable.widget_btn_prev_red_selector);
            views.setImageViewResource(R.id.next_button, R.drawable.widget_btn_next_red_selector);
        } else {
            views.setImageViewResource(R.id.prev_button, R.drawable.widget_btn_prev_selector);
            views.setImageViewResource(R.id.next_button, R.drawable.widget_btn_next_selector);
        }
        Bitmap backgroundBitmap = BitmapFactory.decodeResource(
                service.getResources(), res);
        Bitmap bitmap = Bitmap.createBitmap(backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAlpha(PreferencesStore.widgetAlpha);
        canvas.drawBitmap(backgroundBitmap, 0, 0, paint);
        views.setImageViewBitmap(R.id.widget_background, bitmap);

        // Shows the news pane and hides the progress and error panes that onUpdate or showError
        // may have left.
        views.setViewVisibility(R.id.progress_layout, View.GONE);
        views.setViewVisibility(R.id.news_layout, View.VISIBLE);
        views.setViewVisibility(R.id.errors_layout, View.GONE);

        String title = service.getSmallTitle();
        views.setTextViewText(R.id.title, title);

        views.setTextViewText(R.id.source, service.getSmallSourceAndTime());

        // The index comes from static state in the service, so every small widget shows the same
        // position.
        int index = AppWidgetService.getSmallCurrentIndex();
        // Prev is hidden at the first headline; index 0 or any negative value counts as the start.
        if (index <= 0) {
            views.setViewVisibility(R.id.prev_button, View.INVISIBLE);
        } else {
            views.setViewVisibility(R.id.prev_button, View.VISIBLE);

            Intent intent = new Intent(service, AppWidgetService.class);
            intent.setAction("com.zentetec.handlenews.appwidget_prev");
            intent.putExtra("widget_type", AppWidgetService.SMALL_APPWIDGET);
            // Request code 0 is reused for prev, next and open; their differing actions keep the
            // PendingIntents distinct from each other and from the refresh alarm.
            PendingIntent pi = PendingIntent.getService(service, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.prev_button, pi);
        }

        // Next is hidden on the last headline: with 5 headlines, index 4 ≥ 4 hides it. An empty
        // list gives size − 1 = −1, so next is hidden for any index of −1 or more.
        if (index >= AppWidgetService.mHeadlines.size() - 1) {
            views.setViewVisibility(R.id.next_button, View.INVISIBLE);
        } else {
            views.setViewVisibility(R.id.next_button, View.VISIBLE);

            Intent intent = new Intent(service, AppWidgetService.class);
            intent.setAction("com.zentetec.handlenews.appwidget_next");
            intent.putExtra("widget_type", AppWidgetService.SMALL_APPWIDGET);
            PendingIntent pi = PendingIntent.getService(service, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.next_button, pi);
        }

        Intent intent = new Intent(service, AppWidgetService.class);
        intent.setAction("com.zentetec.handlenews.appwidget_open");
        intent.putExtra("widget_type", AppWidgetService.SMALL_APPWIDGET);
        PendingIntent pi = PendingIntent.getService(service, 0, intent, 0);
        // The whole news pane is the tap target that opens the current headline through the
        // service.
        views.setOnClickPendingIntent(R.id.news_layout, pi);

        pushUpdate(service, appWidgetIds, views);
    }

    /**
     * Redraws the small widget either as a loading view (false) or as an error tip with a retry
     * button (true), with both arrows hidden in either case. Any exception while building or
     * pushing the views is printed and logged rather than thrown, so it never reaches the service.
     */
    public void showError(AppWidgetService service, boolean showErrorMessage) {
        try {
            RemoteViews views = new RemoteViews(service.getPackageName(), R.layout.nanopage_appwidget);

            // Customize the background
            int res = R.drawable.appwidget_small_bg;
            if (PreferencesStore.widgetSkin.equals("pink")) {
                res = R.drawable.appwidget_small_bg_pink;
            } else if (PreferencesStore.widgetSkin.equals("black")) {
                res = R.drawable.appwidget_small_bg_black;
            } else if (PreferencesStore.widgetSkin.equals("red")) {
                res = R.drawable.appwidget_small_bg_red;
            }
            Bitmap backgroundBitmap = BitmapFactory.decodeResource(
                    service.getResources(), res);
            Bitmap bitmap = Bitmap.createBitmap(backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setAlpha(PreferencesStore.widgetAlpha);
            canvas.drawBitmap(backgroundBitmap, 0, 0, paint);
            views.setImageViewBitmap(R.id.widget_background, bitmap);

            views.setViewVisibility(R.id.prev_button, View.INVISIBLE);
            views.setViewVisibility(R.id.next_button, View.INVISIBLE);

            if (showErrorMessage) {
                views.setViewVisibility(R.id.progress_layout, View.GONE);
                views.setViewVisibility(R.id.news_layout, View.GONE);
                views.setViewVisibility(R.id.errors_layout, View.VISIBLE);

                views.setTextViewText(R.id.tip, service.getString(R.string.appwidget_error_tip));

                Intent intent = new Intent(service, AppWidgetService.class);
                // Retry sends the same news_update action the refresh alarm uses, marked for the
                // small widget.
                intent.setAction("com.zentetec.handlenews.news_update");
                intent.putExtra("widget_type", AppWidgetService.SMALL_APPWIDGET);
                PendingIntent retryPi = PendingIntent.getService(service, 0,
                        intent, 0);
                views.setOnClickPendingIntent(R.id.retry_button, retryPi);
            } else {
                views.setViewVisibility(R.id.progress_layout, View.VISIBLE);
                views.setViewVisibility(R.id.news_layout, View.GONE);
                views.setViewVisibility(R.id.errors_layout, View.GONE);
            }

            // Null ids redraw every placed small widget.
            pushUpdate(service, null, views);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.logException(e);
        }
    }

    /**
     * AppWidgetManager replaces each target's whole view with these RemoteViews, so each caller
     * must set every visibility and click handler it needs.
     */
    private void pushUpdate(Context context, int[] appWidgetIds,
            RemoteViews views) {
        // Update specific list of appWidgetIds if given, otherwise default to
        // all
        final AppWidgetManager gm = AppWidgetManager.getInstance(context);
        if (appWidgetIds != null) {
            gm.updateAppWidget(appWidgetIds, views);
        } else {
            gm.updateAppWidget(THIS_APPWIDGET, views);
        }
    }

}
