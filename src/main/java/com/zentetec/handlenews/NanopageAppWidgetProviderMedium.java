/*
 * Draws the medium home-screen widget for AppWidgetService, choosing a whole layout per skin
 * instead of painting a background bitmap. onUpdate asks the service to refresh and shows an empty
 * frame. The service later calls performUpdate with the current item, or showError for the loading
 * and failure states. The skin comes from PreferencesStore.currentSkin, no alarms are scheduled
 * here, and a tap on the news opens an activity directly instead of going through the service.
 */
package com.zentetec.handlenews;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

public class NanopageAppWidgetProviderMedium extends AppWidgetProvider {

    /**
     * Lazily created shared copy for getInstance; the class has no instance fields of its own.
     */
    private static NanopageAppWidgetProviderMedium sInstance;
    static final ComponentName THIS_APPWIDGET = new ComponentName("com.zentetec.handlenews", "com.zentetec.handlenews.NanopageAppWidgetProviderMedium");

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    static synchronized NanopageAppWidgetProviderMedium getInstance() {
        if(sInstance == null) {
            sInstance = new NanopageAppWidgetProviderMedium();
        }
        return sInstance;
    }

    /**
     * Only stops the service; this provider schedules no alarms and clears no cache.
     */
    @Override
    public void onDisabled(Context context) {
        context.stopService(new Intent(context, AppWidgetService.class));
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Asks the service for a medium-widget refresh; the frame built below stays until
        // performUpdate or showError redraws it.
        context.startService(new Intent(context, AppWidgetService.class).setAction(AppWidgetService.APPWIDGET_UPDATE)
                .putExtra(AppWidgetService.APPWIDGET_TYPE, AppWidgetService.MEDIUM_APPWIDGET));

        RemoteViews views = null;
        // Each skin has its own layout, and any other name uses the default layout; currentSkin
        // must not be null.
        if (PreferencesStore.currentSkin.equals("pink")) {
            views = new RemoteViews(context.getPackageName(), R.layout.nanopage_appwidget_medium_pink);
        } else if (PreferencesStore.currentSkin.equals("black")) {
            views = new RemoteViews(context.getPackageName(), R.layout.nanopage_appwidget_medium_black);
        } else if (PreferencesStore.currentSkin.equals("red")) {
            views = new RemoteViews(context.getPackageName(), R.layout.nanopage_appwidget_medium_red);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.nanopage_appwidget_medium);
        }

        // News, errors and both arrows are hidden in the placeholder.
        views.setViewVisibility(R.id.news_layout, View.GONE);
        views.setViewVisibility(R.id.errors_layout, View.GONE);

        views.setViewVisibility(R.id.prev_button, View.INVISIBLE);
        views.setViewVisibility(R.id.next_button, View.INVISIBLE);

        pushUpdate(context, appWidgetIds, views);
    }

    /**
     * Fills the skinned layout with the service's current medium title and source, shows the
     * arrows according to the medium index and snippet count, and points the news pane at an
     * activity chosen by hasImage and the image setting.
     */
    public void performUpdate(AppWidgetService service, int[] appWidgetIds, boolean hasImage) {
        RemoteViews views = null;
        if (PreferencesStore.currentSkin.equals("pink")) {
            views = new RemoteViews(service.getPackageName(), R.layout.nanopage_appwidget_medium_pink);
        } else if (PreferencesStore.currentSkin.equals("black")) {
            views = new RemoteViews(service.getPackageName(), R.layout.nanopage_appwidget_medium_black);
        } else if (PreferencesStore.currentSkin.equals("red")) {
            views = new RemoteViews(service.getPackageName(), R.layout.nanopage_appwidget_medium_red);
        } else {
            views = new RemoteViews(service.getPackageName(), R.layout.nanopage_appwidget_medium);
        }

        // Hides the progress and error panes that onUpdate or showError may have left.
        views.setViewVisibility(R.id.progress_layout, View.GONE);
        views.setViewVisibility(R.id.news_layout, View.VISIBLE);
        views.setViewVisibility(R.id.errors_layout, View.GONE);

        views.setTextViewText(R.id.title, service.getMediumTitle());

        views.setTextViewText(R.id.source, service.getMediumSourceAndTime());

        // Next hides once index ≥ snippet count − 1, for example index 4 of 5. Prev and next go to
        // the service with request code 1, apart from the small widget's PendingIntents.
        int index = AppWidgetService.getMediumCurrentIndex();
        // Index 0 or below hides prev.
        if (index <= 0) {
            views.setViewVisibility(R.id.prev_button, View.INVISIBLE);
        } else {
            views.setViewVisibility(R.id.prev_button, View.VISIBLE);
            views.setOnClickPendingIntent(R.id.prev_button, PendingIntent.getService(service, 1, new Intent(service, AppWidgetService.class)
                    .setAction(AppWidgetService.APPWIDGET_PREV).putExtra(AppWidgetService.APPWIDGET_TYPE, AppWidgetService.MEDIUM_APPWIDGET), 0));
        }

        if (index >= service.getSnippetCount() - 1) {
            views.setViewVisibility(R.id.next_button, View.INVISIBLE);
        } else {
            views.setViewVisibility(R.id.next_button, View.VISIBLE);
            views.setOnClickPendingIntent(R.id.next_button, PendingIntent.getService(service, 1, new Intent(service, AppWidgetService.class)
                    .setAction(AppWidgetService.APPWIDGET_NEXT).putExtra(AppWidgetService.APPWIDGET_TYPE, AppWidgetService.MEDIUM_APPWIDGET), 0));
        }

        // Three targets: with an image and image loading on, the image viewer; with an image but
        // loading off, the reader for the current site; without an image, the article view.
        Intent intent = new Intent();
        if (hasImage) {
            if (PreferencesStore.loadImages) {
                intent.setClass(service, ViewImageActivity.class);
            } else {
                intent.setClass(service, NanopageReaderActivity.class);

                intent.putExtra("site_name", AppWidgetService.getSiteName());
                intent.putExtra("site_id", AppWidgetService.getSiteId());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        } else {
            intent.setClass(service, NanopageArticleActivity.class);
        }
        // setFlags replaces any earlier flags, so every branch ends with NEW_TASK and CLEAR_TOP;
        // NEW_TASK is required to start an activity from the service's context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // These extras mark the launch as coming from the medium widget.
        intent.putExtra("is_from_widget", true);
        intent.putExtra("widget_type", AppWidgetService.MEDIUM_APPWIDGET);
        // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent but replaces its extras, so
        // the site name and id stay current across redraws.
        PendingIntent pi = PendingIntent.getActivity(service, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.news_layout, pi);

        pushUpdate(service, appWidgetIds, views);
    }

    /**
     * Redraws with both arrows hidden, as a loading view when showErrorMessage is false or as an
     * error tip with retry when it is true; exceptions are printed and logged, not thrown.
     */
    public void showError(AppWidgetService service, boolean showErrorMessage) {
        try {
            RemoteViews views = null;
            if (PreferencesStore.currentSkin.equals("pink")) {
                views = new RemoteViews(service.getPackageName(), R.layout.nanopage_appwidget_medium_pink);
            } else if (PreferencesStore.currentSkin.equals("black")) {
                views = new RemoteViews(service.getPackageName(), R.layout.nanopage_appwidget_medium_black);
            } else if (PreferencesStore.currentSkin.equals("red")) {
                views = new RemoteViews(service.getPackageName(), R.layout.nanopage_appwidget_medium_red);
            } else {
                views = new RemoteViews(service.getPackageName(), R.layout.nanopage_appwidget_medium);
            }

            views.setViewVisibility(R.id.prev_button, View.INVISIBLE);
            views.setViewVisibility(R.id.next_button, View.INVISIBLE);

            if (showErrorMessage) {
                views.setViewVisibility(R.id.progress_layout, View.GONE);
                views.setViewVisibility(R.id.news_layout, View.GONE);
                views.setViewVisibility(R.id.errors_layout, View.VISIBLE);

                views.setTextViewText(R.id.tip, service.getString(R.string.appwidget_error_tip));

                Intent intent = new Intent(service, AppWidgetService.class);
                // Retry sends news_update to the service with request code 0 and no widget type
                // extra.
                intent.setAction("com.zentetec.handlenews.news_update");
                PendingIntent retryPi = PendingIntent.getService(service, 0, intent, 0);
                views.setOnClickPendingIntent(R.id.retry_button, retryPi);
            } else {
                views.setViewVisibility(R.id.progress_layout, View.VISIBLE);
                views.setViewVisibility(R.id.news_layout, View.GONE);
                views.setViewVisibility(R.id.errors_layout, View.GONE);
            }

            // Null ids redraw every placed medium widget.
            pushUpdate(service, null, views);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.logException(e);
        }
    }

    /**
     * Targets the listed ids, or every instance of this provider when the array is null.
     */
    private void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views) {
        // Update specific list of appWidgetIds if given, otherwise default to all
        final AppWidgetManager gm = AppWidgetManager.getInstance(context);
        if (appWidgetIds != null) {
            gm.updateAppWidget(appWidgetIds, views);
        } else {
            gm.updateAppWidget(THIS_APPWIDGET, views);
        }
    }

}
