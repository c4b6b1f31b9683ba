/*
 * Shows the app's settings screen and pushes every change it makes into the static
 * PreferencesStore fields right away. The screen loads one of three preference XML sets, chosen by
 * the "which" intent extra, and takes its theme from the stored black-theme flag and skin. It
 * registers itself as change listener on each preference that set contains. Some changes also
 * refresh summaries, send broadcasts, start AppWidgetService, or reschedule a daily download
 * alarm. The themeChanged and skinChanged flags are set in onPreferenceChange and read by both the
 * title-bar back button and the hardware back key, which then start NanopageSitesActivity with
 * FLAG_ACTIVITY_CLEAR_TOP. The screen-dim wake lock is created in onCreate, acquired in onStart
 * when the flag is on, and released in onStop.
 */
package com.zentetec.handlenews;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dorterix.nanopage.common.Registry;
import com.dorterix.nanopage.engine.DataFetchProfile;
import com.dorterix.nanopage.engine.Site;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class NanopagePreferenceActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    /**
     * Flips on each black_theme change, so turning the theme on and then off again returns it to
     * false. skinChanged, once set, stays true for the life of the activity.
     */
    private boolean themeChanged = false;
    private boolean skinChanged = false;
    /**
     * Records which preference set was inflated. onPreferenceChange reads it so the thumbnail
     * toast appears only on the headlines screen.
     */
    private int mWhichPref = Constants.PREFS_HEADLINES;
    /**
     * Refers to the worker started by setWidgetSite. The worker sets it back to null in its
     * finally block, whatever the outcome.
     */
    private SetWidgetSiteThread setWidgetSiteThread = null;
    /**
     * Created once in onCreate and driven by the wakelock preference together with the
     * onStart/onStop pair.
     */
    private PowerManager.WakeLock mWakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate because Android applies a theme only to views
        // created after setTheme.
        if (PreferencesStore.currentThemeBlack)
            setTheme(R.style.Theme_Preference_Black_Custom);
        else {
            // The skin counts only when the black theme is off. Any skin value other than pink,
            // black or red falls back to the custom-title-bar light theme.
            if (PreferencesStore.currentSkin.equals("pink"))
                setTheme(R.style.Theme_Preference_Light_PINK);
            else if (PreferencesStore.currentSkin.equals("black"))
                setTheme(R.style.Theme_Preference_Light_BLACK);
            else if (PreferencesStore.currentSkin.equals("red"))
                setTheme(R.style.Theme_Preference_Light_RED);
            else
                setTheme(R.style.Theme_Preference_Light_CustomeTitleBar);
        }
        // The custom-title feature has to be requested before the window's content is set up. The
        // title layout itself is installed later by setFeatureInt.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);

        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // SCREEN_DIM keeps the screen on but dimmed while the lock is held. ON_AFTER_RELEASE
        // resets the user-activity timer on release, so the screen does not go dark at once.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "nanopage");

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.preference_titlebar);
        // This goes through the overridden setTitle below, which writes into the custom title
        // bar's TextView.
        setTitle(getString(R.string.app_name) + getString(R.string.settings));

        // Must follow setFeatureInt, because the back button lives in the title-bar layout
        // inflated there.
        installBackButtonCallback();

        // Set before addPreferencesFromResource so that the inflated preferences read and write
        // the "nanopage_config" file instead of the default one.
        getPreferenceManager().setSharedPreferencesName("nanopage_config");
        // With no extras, or no "which" key, the full preference set is shown. Any unrecognised
        // value also falls to the default branch.
        int which = Constants.PREFS_ALL;
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            which = extras.getInt("which", Constants.PREFS_ALL);
        switch (which) {
            case Constants.PREFS_HEADLINES:
                addPreferencesFromResource(R.xml.preferences_headlines);
                break;
            case Constants.PREFS_ARTICLE:
                addPreferencesFromResource(R.xml.preferences_article);
                break;
            default:
                addPreferencesFromResource(R.xml.preferences);
                break;
        }
        mWhichPref = which;
        // Applies the stored full-screen state when the screen opens. The is_fullscreen handler
        // reapplies it whenever the value changes.
        enableFullScreen(PreferencesStore.fullScreenFlag);
        // Every lookup below is null-checked because the headlines and article XML sets hold only
        // some of these keys. A missing preference is simply skipped.
        CheckBoxPreference clearCachePref = (CheckBoxPreference)findPreference("clear_cache");
        if (clearCachePref != null)
            clearCachePref.setOnPreferenceChangeListener(this);
        CheckBoxPreference loadImagePref = (CheckBoxPreference)findPreference("load_images");
        if (loadImagePref != null)
            loadImagePref.setOnPreferenceChangeListener(this);
        CheckBoxPreference blackThemePref = (CheckBoxPreference)findPreference("black_theme");
        if (blackThemePref != null)
            blackThemePref.setOnPreferenceChangeListener(this);
        CheckBoxPreference showThumbnailsPref = (CheckBoxPreference)findPreference("show_thumbnails");
        if (showThumbnailsPref != null)
            showThumbnailsPref.setOnPreferenceChangeListener(this);
        CheckBoxPreference supportZoom = (CheckBoxPreference)findPreference("support_zoom");
        if (supportZoom != null)
            supportZoom.setOnPreferenceChangeListener(this);
        CheckBoxPreference volumePage = (CheckBoxPreference)findPreference("volume_page");
        if (volumePage != null)
            volumePage.setOnPreferenceChangeListener(this);
        SkinsPreference skinsPreference = (SkinsPreference)findPreference("skins");
        if (skinsPreference != null) {
            skinsPreference.setOnPreferenceChangeListener(this);
        }
        // Builds the choices from the favourite sites. Each site's name is the label and its ID is
        // the stored value, added in step so that index i matches in both lists. If favSitesInfo
        // is null, the list has no entries.
        ListPreference widgetSitePreference = (ListPreference)findPreference("widget_site");
        if (widgetSitePreference != null) {
            widgetSitePreference.setOnPreferenceChangeListener(this);
            ArrayList<CharSequence> widgetSiteEntries = new ArrayList<CharSequence>();
            ArrayList<CharSequence> widgetSiteEntryValues = new ArrayList<CharSequence>();
            if (FavoriteManager.getInstance().favSitesInfo != null) {
                for (Site s : FavoriteManager.getInstance().favSitesInfo) {
                    widgetSiteEntries.add(s.getSiteName());
                    widgetSiteEntryValues.add(s.getSiteId());
                }
            }
            widgetSitePreference.setEntries(widgetSiteEntries
                    .toArray(new CharSequence[0]));
            widgetSitePreference.setEntryValues(widgetSiteEntryValues
                    .toArray(new CharSequence[0]));
            widgetSitePreference.setOnPreferenceChangeListener(this);
        }
        ListPreference widgetUpdatePeriodPreference = (ListPreference)findPreference("widget_update_period");
        if (widgetUpdatePeriodPreference != null) {
            widgetUpdatePeriodPreference.setOnPreferenceChangeListener(this);
            // The summary shows the stored period, formatted into the summary string. The change
            // handler rewrites it the same way.
            widgetUpdatePeriodPreference
                    .setSummary(String.format(
                            getString(R.string.summary_widget_update_period),
                            PreferencesStore.widgetUpdatePeriod));
        }
        ListPreference widgetAutoRotatePreference = (ListPreference)findPreference("widget_auto_rotate");
        if (widgetAutoRotatePreference != null) {
            widgetAutoRotatePreference.setOnPreferenceChangeListener(this);
            // Uses the label of the current value, not the raw value. The change handler finds the
            // same label by searching the value and entry arrays.
            widgetAutoRotatePreference.setSummary(String.format(
                    getString(R.string.summary_widget_auto_rotate),
                    widgetAutoRotatePreference.getEntry()));
        }
        ListPreference widgetSkinPreference = (ListPreference)findPreference("widget_skins");
        if (widgetSkinPreference != null) {
            widgetSkinPreference.setOnPreferenceChangeListener(this);
        }
        SkinTunerPreference widgetAlphaPreference = (SkinTunerPreference)findPreference("widget_alpha");
        if (widgetAlphaPreference != null) {
            widgetAlphaPreference.setOnPreferenceChangeListener(this);
        }

        CheckBoxPreference downloadImages = (CheckBoxPreference)findPreference("download_images");
        if (downloadImages != null)
            downloadImages.setOnPreferenceChangeListener(this);
        ListPreference downloadPageCount = (ListPreference)findPreference("download_page_count");
        if (downloadPageCount != null) {
            // A count of -1 selects the "all pages" summary. Any other count is formatted into the
            // numeric summary, for example 5 into summary_download_page_count.
            if (PreferencesStore.downloadPageCount == -1) {
                downloadPageCount
                        .setSummary(getString(R.string.summary_download_page_count_all));
            }
            else {
                downloadPageCount
                        .setSummary(String
                                .format(getString(R.string.summary_download_page_count),
                                        PreferencesStore.downloadPageCount));
            }
            downloadPageCount.setOnPreferenceChangeListener(this);
        }
        CheckBoxPreference downloadByWifi = (CheckBoxPreference)findPreference("download_by_wifi");
        if (downloadByWifi != null)
            downloadByWifi.setOnPreferenceChangeListener(this);
        CheckBoxPreference downloadByMobile = (CheckBoxPreference)findPreference("download_by_mobile");
        if (downloadByMobile != null)
            downloadByMobile.setOnPreferenceChangeListener(this);
        CheckBoxPreference downloadOnTimer = (CheckBoxPreference)findPreference("download_on_timer");
        if (downloadOnTimer != null)
            downloadOnTimer.setOnPreferenceChangeListener(this);
        TimePickerPreference downloadTimer = (TimePickerPreference)findPreference("download_timer");
        if (downloadTimer != null) {
            downloadTimer.setOnPreferenceChangeListener(this);
            // The time is shown only when timed download is on and a time has been stored.
            // Otherwise the summary is formatted with an empty string.
            String time = "";
            if (PreferencesStore.downloadOnTimer
                    && PreferencesStore.downloadTimer != null)
                time = Utils.formatToHHMM(PreferencesStore.downloadTimer);
            downloadTimer.setSummary(String.format(
                    getString(R.string.summary_download_timer), time));
        }

        CheckBoxPreference flipTurnPagePref = (CheckBoxPreference)findPreference("enable_flip_turn_page");
        if (flipTurnPagePref != null)
            flipTurnPagePref.setOnPreferenceChangeListener(this);
        CheckBoxPreference traceBallTurnPagePref = (CheckBoxPreference)findPreference("enable_trace_ball_turn_page");
        if (traceBallTurnPagePref != null)
            traceBallTurnPagePref.setOnPreferenceChangeListener(this);

        ListPreference prefetch = (ListPreference)findPreference("prefetch_count");
        if (prefetch != null) {
            prefetch.setOnPreferenceChangeListener(this);
            prefetch.setSummary(String.format(getString(R.string.summary_prefetch_count), PreferencesStore.prefetchCount));
        }

        CheckBoxPreference isFullScreen = (CheckBoxPreference)findPreference("is_fullscreen");
        if (isFullScreen != null)
            isFullScreen.setOnPreferenceChangeListener(this);
        CheckBoxPreference enableDbClickFullScreen = (CheckBoxPreference)findPreference("enable_dbclick_fullscreen");
        if (enableDbClickFullScreen != null)
            enableDbClickFullScreen.setOnPreferenceChangeListener(this);

        CheckBoxPreference keepScreenOnPref = (CheckBoxPreference)findPreference("wakelock");
        if (keepScreenOnPref != null)
            keepScreenOnPref.setOnPreferenceChangeListener(this);

        CheckBoxPreference showChangeLogScreenOnPref = (CheckBoxPreference)findPreference("should_show_change_log");
        if (showChangeLogScreenOnPref != null)
            showChangeLogScreenOnPref.setOnPreferenceChangeListener(this);

        CheckBoxPreference weiboAutoLoadLinkContentPref = (CheckBoxPreference)findPreference("weibo_auto_load_link");
        if (weiboAutoLoadLinkContentPref != null)
            weiboAutoLoadLinkContentPref.setOnPreferenceChangeListener(this);
    }

    /**
     * Overridden so the title goes into the custom title bar's myTitle view. super is not called,
     * and if that view is absent the title is dropped.
     */
    @Override
    public void setTitle(CharSequence title) {
        TextView v = (TextView)findViewById(R.id.myTitle);
        if (v != null)
            v.setText(title);
    }

    /**
     * Wires the title-bar back button to behave like the hardware back key. If the theme or skin
     * changed, it starts NanopageSitesActivity with CLEAR_TOP. Unlike onKeyDown, it calls finish
     * even when that start throws.
     */
    protected void installBackButtonCallback() {

        ImageButton btn = (ImageButton)findViewById(R.id.back_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (themeChanged || skinChanged) {
                    try {
                        Context context = getApplicationContext();
                        Intent i = new Intent();
                        i.setClass(context, NanopageSitesActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.logException(e);
                    }
                }
                finish();
            }
        });
    }

    /**
     * The two window flags are swapped as a pair, so FULLSCREEN and FORCE_NOT_FULLSCREEN are never
     * set together.
     */
    protected void enableFullScreen(boolean flag) {
        if (flag) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (themeChanged || skinChanged) {
                    try {
                        Context context = getApplicationContext();
                        Intent i = new Intent();
                        i.setClass(context, NanopageSitesActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.logException(e);
                    }
                }
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if (key.equals("load_images"))
            PreferencesStore.loadImages = (Boolean)newValue;
        else if (key.equals("black_theme")) {
            PreferencesStore.currentThemeBlack = (Boolean)newValue;
            // Because this toggles instead of copying newValue, a second change that restores the
            // original theme clears the flag. No toast is shown then, and back no longer restarts
            // the sites screen.
            themeChanged = !themeChanged;
            if (themeChanged) {
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.msg_on_change_theme), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
        else if (key.equals("skins")) {
            PreferencesStore.currentSkin = (String)newValue;
            skinChanged = true;
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.msg_on_change_skin), Toast.LENGTH_SHORT);
            toast.show();
        }
        else if (key.equals("show_thumbnails")) {
            PreferencesStore.showThumbnails = (Boolean)newValue;
            if (PreferencesStore.showThumbnails) {
                // The shared DataFetchProfile comes from the Registry. If it is absent, only the
                // PreferencesStore flag changes.
                DataFetchProfile profile = (DataFetchProfile)Registry.get("DataFetchProfile");
                if (profile != null) {
                    profile.setNeedSummary(true);
                    profile.setNeedThumbnail(true);
                    // Only a warning: the profile is still switched to fetch thumbnails when
                    // external storage is not mounted.
                    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.no_sdcard_tip2), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    // The download path is set only when the profile has none, so an existing path
                    // is kept.
                    if (profile.getImageDownloadPath() == null) {
                        profile.setImageDownloadPath(Utils.makeThumbnailDir());
                    }
                }
            }
            else {
                DataFetchProfile profile = (DataFetchProfile)Registry.get("DataFetchProfile");
                if (profile != null) {
                    profile.setNeedSummary(false);
                    profile.setNeedThumbnail(false);
                }
            }
            if (mWhichPref == Constants.PREFS_HEADLINES) {
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.msg_on_change_show_thumbnail), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
        else if (key.equals("clear_cache")) {
            PreferencesStore.clearCache = (Boolean)newValue;
        }
        else if (key.equals("support_zoom")) {
            PreferencesStore.supportZoom = (Boolean)newValue;
        }
        else if (key.equals("volume_page")) {
            PreferencesStore.volumePage = (Boolean)newValue;
        }
        else if (key.equals("download_images")) {
            PreferencesStore.downloadImages = (Boolean)newValue;
        }
        else if (key.equals("download_page_count")) {
            String pageCount = (String)newValue;
            // List values arrive as strings. parseInt throws NumberFormatException if an entry
            // value is not numeric.
            PreferencesStore.downloadPageCount = Integer.parseInt(pageCount);
            ListPreference downloadPageCount = (ListPreference)findPreference("download_page_count");
            if (PreferencesStore.downloadPageCount == -1)
                downloadPageCount.setSummary(getString(R.string.summary_download_page_count_all));
            else
                downloadPageCount.setSummary(String.format(getString(R.string.summary_download_page_count), PreferencesStore.downloadPageCount));

        }
        else if (key.equals("enable_dbclick_fullscreen")) {
            PreferencesStore.enableDbClickFullScreen = (Boolean)newValue;
        }
        else if (key.equals("is_fullscreen")) {
            PreferencesStore.fullScreenFlag = (Boolean)newValue;
            // Takes effect on this settings window immediately, not only on later screens.
            enableFullScreen(PreferencesStore.fullScreenFlag);

        }
        else if (key.equals("widget_site")) {
            String newWidgetSite = (String)newValue;
            setWidgetSite(newWidgetSite);

        }
        else if (key.equals("widget_update_period")) {
            PreferencesStore.widgetUpdatePeriod = Integer
                    .parseInt((String)newValue);
            ListPreference widgetUpdatePeriodPreference = (ListPreference)findPreference("widget_update_period");
            widgetUpdatePeriodPreference
                    .setSummary(String.format(
                            getString(R.string.summary_widget_update_period),
                            PreferencesStore.widgetUpdatePeriod));
            // Receivers learn of the new period through this broadcast. This screen does not
            // reschedule anything itself for the widget.
            Intent i = new Intent("com.zentetec.handlenews.NEWS_UPDATE_PERIOD_CHANGED");
            Context context = getApplicationContext();
            context.sendBroadcast(i);
        }
        else if (key.equals("widget_auto_rotate")) {
            String entryValue = (String)newValue;
            // The value is stored and broadcast before the summary is looked up. A failed label
            // lookup therefore never undoes the change.
            PreferencesStore.widgetAutoRotate = Integer.parseInt(entryValue);
            Intent intent = new Intent(
                    "com.zentetec.handlenews.AUTO_ROTATE_PERIOD_CHANGED");
            getApplicationContext().sendBroadcast(intent);
            ListPreference widgetAutoRotatePreference = (ListPreference)findPreference("widget_auto_rotate");
            Resources res = getResources();
            String[] values = res
                    .getStringArray(R.array.entryvalues_widget_auto_rotate);
            String[] entries = res.getStringArray(R.array.entries_widget_auto_rotate);
            // If the value and label arrays differ in length, the summary keeps its old text, but
            // the new value is already stored and broadcast.
            if (values.length != entries.length)
                return true;
            // Show the display entry matching the selected value
            for (int i = 0; i < values.length; ++i) {
                if (values[i].equals(entryValue)) {
                    widgetAutoRotatePreference.setSummary(String.format(
                            getString(R.string.summary_widget_auto_rotate),
                            entries[i]));
                    break;
                }
            }
        }
        else if (key.equals("widget_skins")) {
            // The skin and alpha changes both send the same widget_skin_changed action to
            // AppWidgetService.
            PreferencesStore.widgetSkin = (String)newValue;
            Intent intent = new Intent(getApplicationContext(),
                    AppWidgetService.class);
            intent.setAction("com.zentetec.handlenews.widget_skin_changed");
            startService(intent);
        }
        else if (key.equals("widget_alpha")) {
            // The tuner preference delivers an Integer, unlike the list preferences, which deliver
            // strings.
            PreferencesStore.widgetAlpha = (Integer)newValue;
            Intent intent = new Intent(getApplicationContext(),
                    AppWidgetService.class);
            intent.setAction("com.zentetec.handlenews.widget_skin_changed");
            startService(intent);
        }
        else if (key.equals("download_by_wifi")) {
            PreferencesStore.downloadByWifi = ((Boolean)newValue).booleanValue();
            // Both network toggles send the same RESET_SUSPEND_SATE broadcast after updating their
            // flag.
            sendBroadcast(new Intent("com.zentetec.handlenews.RESET_SUSPEND_SATE"));
        }
        else if (key.equals("download_by_mobile")) {
            PreferencesStore.downloadByMobile = ((Boolean)newValue)
                    .booleanValue();
            sendBroadcast(new Intent("com.zentetec.handlenews.RESET_SUSPEND_SATE"));
        }
        else if (key.equals("download_timer")) {
            // The time is expected as "H:MM". For example, "07:30" gives hour 7 and minute 30. A
            // value without a colon makes the [1] index throw ArrayIndexOutOfBoundsException.
            String time = (String)newValue;
            PreferencesStore.downloadTimer = time;
            int hour = Integer.valueOf(time.split(":")[0]);
            int minute = Integer.valueOf(time.split(":")[1]);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            Calendar now = Calendar.getInstance();
            // Moves the first firing to tomorrow when today's time has passed. At 09:00, choosing
            // "07:30" schedules 07:30 the next day. Seconds and milliseconds are left at the
            // current values.
            if (calendar.before(now)) {
                calendar.add(Calendar.DATE, 1);
            }

            Intent intent = new Intent(getApplicationContext(),
                    DownloadService.class);
            intent.setAction("com.zentetec.handlenews.DOWNLOAD_FAVORIATE_SITES");
            // Built with the same intent, request code 0 and flags 0 as in the download_on_timer
            // branch. Both PendingIntents therefore match, and cancel removes any earlier alarm
            // before the new one is set.
            PendingIntent sender = PendingIntent.getService(
                    getApplicationContext(), 0, intent, 0);
            AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
            am.cancel(sender);
            // The interval 1000 * 60 * 60 * 24 is 86,400,000 ms, one day. RTC_WAKEUP wakes the
            // device to start DownloadService.
            am.setRepeating(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), 1000 * 60 * 60 * 24, sender);

            TimePickerPreference downloadTimer = (TimePickerPreference)findPreference("download_timer");
            time = Utils.formatToHHMM(PreferencesStore.downloadTimer);
            downloadTimer.setSummary(String.format(
                    getString(R.string.summary_download_timer), time));
        }
        else if (key.equals("download_on_timer")) {
            PreferencesStore.downloadOnTimer = (Boolean)newValue;
            Intent intent = new Intent(getApplicationContext(),
                    DownloadService.class);
            intent.setAction("com.zentetec.handlenews.DOWNLOAD_FAVORIATE_SITES");
            PendingIntent sender = PendingIntent.getService(
                    getApplicationContext(), 0, intent, 0);
            AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
            // The alarm is always cancelled first. Turning the option off therefore leaves no
            // alarm, and turning it on rebuilds the alarm from the stored time.
            am.cancel(sender);

            TimePickerPreference downloadTimer = (TimePickerPreference)findPreference("download_timer");
            // When the option is on but no time is stored, the alarm stays cancelled and the
            // summary is blank.
            if (PreferencesStore.downloadOnTimer
                    && PreferencesStore.downloadTimer != null) {
                int hour = Integer.valueOf(PreferencesStore.downloadTimer
                        .split(":")[0]);
                int minute = Integer.valueOf(PreferencesStore.downloadTimer
                        .split(":")[1]);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                Calendar now = Calendar.getInstance();
                if (calendar.before(now)) {
                    calendar.add(Calendar.DATE, 1);
                }

                am.setRepeating(AlarmManager.RTC_WAKEUP,
                        calendar.getTimeInMillis(), 1000 * 60 * 60 * 24, sender);
                downloadTimer.setSummary(String.format(
                        getString(R.string.summary_download_timer),
                        Utils.formatToHHMM(PreferencesStore.downloadTimer)));
            }
            else
                downloadTimer.setSummary(String.format(
                        getString(R.string.summary_download_timer), ""));

        }
        else if (key.equals("enable_flip_turn_page")) {
            PreferencesStore.enableFlipTurnPage = (Boolean)newValue;
        }
        else if (key.equals("enable_trace_ball_turn_page")) {
            PreferencesStore.enableTraceBallTurnPage = (Boolean)newValue;
        }
        else if (key.equals("prefetch_count")) {
            String count = (String)newValue;
            PreferencesStore.prefetchCount = Integer.parseInt(count);
            ListPreference prefetch = (ListPreference)findPreference("prefetch_count");
            prefetch.setSummary(String.format(getString(R.string.summary_prefetch_count), PreferencesStore.prefetchCount));
        }
        else if (key.equals("wakelock")) {
            PreferencesStore.wakeLock = (Boolean)newValue;
            // Acquires at once so the setting applies while this screen is open. Release is
            // guarded by isHeld because releasing a lock that is not held throws.
            if (PreferencesStore.wakeLock)
                mWakeLock.acquire();
            else if (mWakeLock.isHeld())
                mWakeLock.release();
        }
        else if (key.equals("should_show_change_log")) {
            PreferencesStore.shouldShowChangeLog = (Boolean)newValue;
        }
        else if (key.equals("weibo_auto_load_link")) {
            PreferencesStore.weiboAutoLoadLinkContent = (Boolean)newValue;
        }

        return true;
    }

    /**
     * Runs the web client's setWidgetSite off the main thread, since that call can throw
     * IOException. Every exception is caught and printed, and only the generic case is also logged
     * through Utils.
     */
    class SetWidgetSiteThread extends Thread {
        private String widgetSite = null;

        public SetWidgetSiteThread(String widgetSite) {
            this.widgetSite = widgetSite;
        }

        public void run() {
            try {
                AppRuntime.getWebClient().setWidgetSite(
                        new String[] {
                            widgetSite
                        });
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                Utils.logException(e);
            } finally {
                // Clears the outer reference on every outcome, so a non-null field means a worker
                // is still running.
                NanopagePreferenceActivity.this.setWidgetSiteThread = null;
            }
        }
    }

    /**
     * Stores the new site, tells AppWidgetService through its widget_site_changed action, and then
     * starts a worker to pass the site to the web client. A worker started by an earlier change is
     * not stopped; the field is simply replaced.
     */
    private void setWidgetSite(String widgetSite) {
        PreferencesStore.widgetSite = widgetSite;
        Intent intent = new Intent(getApplicationContext(),
                AppWidgetService.class);
        intent.setAction("com.zentetec.handlenews.widget_site_changed");
        startService(intent);
        setWidgetSiteThread = new SetWidgetSiteThread(widgetSite);
        setWidgetSiteThread.start();
    }

    /**
     * The release here pairs with the acquire in onStart() so the screen is not held on after this
     * activity stops. It goes by the lock, not the flag, which may have been loaded since.
     */
    @Override
    protected void onStop() {
        if (mWakeLock.isHeld())
            mWakeLock.release();
        super.onStop();
    }

    @Override
    protected void onStart() {
        // Re-acquires the lock released in onStop, so returning to this screen restores the
        // keep-screen-on setting.
        super.onStart();
        if (PreferencesStore.wakeLock)
            mWakeLock.acquire();
    }
}
