/*
 * Drives the app's settings screens under Robolectric and checks that each preference is both
 * stored in the "nanopage_config" preferences and acted on. Theme changes relaunch the sites grid.
 * Reader and article switches update static PreferencesStore fields and the fetch profile.
 * Download rules broadcast to a live DownloadService and arm a repeating alarm, and widget choices
 * start AppWidgetService or reach the widget provider. Each test opens settings through an
 * activity's options menu with openSettings, taps preferences by key with click, picks dialog
 * entries by their visible text with choose, and runs idle after every step so posted main-thread
 * work is done before any assertion.
 */
package com.zentetec.handlenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TimePicker;

import com.dorterix.nanopage.engine.DataFetchProfile;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** J19-J22: the settings screens, each preference saved and acted on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	private Application app;
	/**
	 * The same preference file the app writes; tests read saved values straight from it, and
	 * tearDown passes it to forget after every test.
	 */
	private SharedPreferences config;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		config = app.getSharedPreferences("nanopage_config", 0);
		StartApp.newProcess();
	}

	@After
	public void tearDown() {
		ToolsAndBackgroundJobsTest.forget(config);
	}

	@Test
	public void lookIsSavedAndTheGridRelaunchedInIt() throws Exception {
		// Menu item 1 on the grid opens the full settings list.
		PreferenceActivity prefs = openSettings(StartApp.launch(), 1);
		click(prefs, "skins");
		// Choosing a skin only shows a toast; the theme applies when the grid is created again
		// after leaving settings.
		choose("粉色");
		assertEquals("返回后新皮肤生效", ShadowToast.getTextOfLatestToast());
		// The title bar's back button must finish settings and start the grid again;
		// relaunchedGrid checks that start.
		prefs.findViewById(R.id.back_button).performClick();
		assertTrue(prefs.isFinishing());
		Activity grid = relaunchedGrid();
		assertEquals(R.style.Theme_Light_PINK, ((ContextThemeWrapper) grid).getThemeResId());

		prefs = openSettings(grid, 1);
		click(prefs, "black_theme");
		assertEquals("返回后夜间模式生效", ShadowToast.getTextOfLatestToast());
		// Night mode disables the skin preference, and the assertion below shows the dark theme
		// wins even though "pink" stays saved.
		assertFalse(prefs.findPreference("skins").isEnabled());
		click(prefs, "is_fullscreen");
		assertTrue(fullScreen(prefs));
		// A single ACTION_DOWN of the back key is enough here to leave and relaunch.
		prefs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		grid = relaunchedGrid();
		assertEquals(R.style.Theme_Black_Custom, ((ContextThemeWrapper) grid).getThemeResId());
		// Full screen is read again by the relaunched grid, not only by the settings window.
		assertTrue(fullScreen(grid));
		assertEquals("pink", config.getString("skins", null));
		assertTrue(config.getBoolean("black_theme", false) && config.getBoolean("is_fullscreen", false));
	}

	@Test
	public void themeTurnedBackLeavesWithoutRelaunch() throws Exception {
		PreferenceActivity prefs = openSettings(StartApp.launch(), 1);
		// Two clicks bring the value back to where it was, so leaving must finish settings without
		// starting anything; the null next activity proves there was no relaunch.
		click(prefs, "black_theme");
		click(prefs, "black_theme");
		prefs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		prefs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(prefs.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void readerAndArticleSettingsAreSavedAndActedOn() throws Exception {
		GridView sites = (GridView) StartApp.launch().findViewById(R.id.sites);
		sites.performItemClick(sites.getChildAt(0), 0, 0);
		Activity reader = open(shadowOf(app).getNextStartedActivity());
		ListView headlines = (ListView) reader.findViewById(R.id.headlines);
		// Settings are opened only once headlines have loaded, waiting about ten seconds at most.
		waitFor(() -> headlines.getChildCount() > 0);
		// the reader's menu item "settings" (Menu.FIRST + 3) opens the headline subset
		PreferenceActivity prefs = openSettings(reader, 4);
		// The reader subset shows exactly four preferences.
		assertEquals(4, prefs.getListView().getAdapter().getCount());
		click(prefs, "show_thumbnails");
		assertEquals("重新打开列表后生效", ShadowToast.getTextOfLatestToast());
		// The toast says thumbnails apply on reopening the list, yet the web client's fetch
		// profile already asks for both thumbnails and summaries.
		DataFetchProfile profile = AppRuntime.getWebClient().getDataFetchProfile();
		assertTrue(profile.isNeedThumbnail() && profile.isNeedSummary());
		click(prefs, "prefetch_count");
		choose("5篇");
		assertEquals("预读5篇文章", prefs.findPreference("prefetch_count").getSummary());
		click(prefs, "download_page_count");
		choose("全部");
		assertEquals("每个网站下载全部页面", prefs.findPreference("download_page_count").getSummary());
		// This entry is kept in PreferencesStore.downloadPageCount as -1 rather than as a page
		// count.
		assertEquals(-1, PreferencesStore.downloadPageCount);

		headlines.performItemClick(headlines.getChildAt(0), 0, 0);
		Activity article = open(shadowOf(app).getNextStartedActivity());
		// the article's menu item "settings" (7) opens the article subset
		prefs = openSettings(article, 7);
		ListAdapter items = prefs.getListView().getAdapter();
		// The article subset has eight check boxes, each clicked once.
		assertEquals(8, items.getCount());
		for (int i = 0; i < items.getCount(); i++) {
			CheckBoxPreference box = (CheckBoxPreference) items.getItem(i);
			boolean was = box.isChecked();
			click(prefs, box.getKey());
			// The stored boolean must be the opposite of what the box showed; because the default
			// passed is the old value, a key that was never written fails this check.
			assertEquals(!was, config.getBoolean(box.getKey(), was));
		}
		// After every box has flipped once, the four flags below that read false were checked
		// before, and the three that read true were unchecked.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(fullScreen(prefs));
		assertFalse(PreferencesStore.loadImages || PreferencesStore.volumePage || PreferencesStore.enableDbClickFullScreen
				|| PreferencesStore.enableFlipTurnPage);
		assertTrue(PreferencesStore.supportZoom && PreferencesStore.enableTraceBallTurnPage && PreferencesStore.wakeLock);
		// Building a new article activity from the same intent must take the wake lock again from
		// the saved setting.
		Robolectric.buildActivity(NanopageArticleActivity.class, article.getIntent()).setup();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void downloadRulesReachTheServiceAndTheTimerArmsADailyAlarm() throws Exception {
		PreferenceActivity prefs = openSettings(StartApp.launch(), 1);
		// A created DownloadService has registered mListener, so the broadcast's receivers can be
		// matched against it.
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		click(prefs, "download_by_wifi");
		Intent reset = ToolsAndBackgroundJobsTest.lastBroadcast();
		assertEquals("com.zentetec.handlenews.RESET_SUSPEND_SATE", reset.getAction());
		assertTrue(shadowOf(app).getReceiversForIntent(reset).contains(service.mListener));
		// One click left downloadByWifi false, so it was on before.
		assertFalse(PreferencesStore.downloadByWifi);

		// The timer time stays disabled until download_on_timer is switched on.
		assertFalse(prefs.findPreference("download_timer").isEnabled());
		click(prefs, "download_on_timer");
		click(prefs, "download_timer");
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		((TimePicker) picker.findViewById(R.id.time_picker)).setCurrentHour(9);
		((TimePicker) picker.findViewById(R.id.time_picker)).setCurrentMinute(5);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The time is saved as "9:5" with no padding, while the summary pads both parts to two
		// digits.
		assertEquals("9:5", config.getString("download_timer", null));
		assertEquals("定时下载时间：09:05", prefs.findPreference("download_timer").getSummary());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertDailyDownloadAt(9, 5, alarms.peekNextScheduledAlarm());

		click(prefs, "download_on_timer");
		// Switching the timer off cancels every scheduled alarm and blanks the time in the
		// summary, but the saved time survives, so switching it back on shows 09:05 again.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals("定时下载时间：", prefs.findPreference("download_timer").getSummary());
		click(prefs, "download_on_timer");
		assertEquals("定时下载时间：09:05", prefs.findPreference("download_timer").getSummary());
		// Taking out the alarm armed by switching back on leaves the queue empty, so the peek
		// after the restart can only see the alarm the launch arms.
		alarms.getNextScheduledAlarm();

		// the next start arms the alarm again from the saved time
		StartApp.newProcess();
		StartApp.launch();
		assertDailyDownloadAt(9, 5, alarms.peekNextScheduledAlarm());
	}

	@Test
	public void widgetSettingsReachTheServiceTheProviderAndTheServer() throws Exception {
		PreferenceActivity prefs = openSettings(StartApp.launch(), 1);
		click(prefs, "widget_site");
		assertEquals("Engadget", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
		choose("World - Yahoo!");
		// The site choice starts AppWidgetService, and the web client only picks up the new site
		// later, so the test polls widgetSite.
		assertEquals(AppWidgetService.WIDGET_SITE_CHANGED, startedService().getAction());
		waitFor(() -> widgetSite().equals("World - Yahoo!"));
		assertEquals("World - Yahoo!", widgetSite());

		click(prefs, "widget_update_period");
		choose("6小时");
		assertEquals("每6小时更新一次", prefs.findPreference("widget_update_period").getSummary());
		// The period change is a broadcast that the package manager resolves to
		// NanopageAppWidgetProvider.
		assertReachesWidgetProvider("com.zentetec.handlenews.NEWS_UPDATE_PERIOD_CHANGED");
		click(prefs, "widget_auto_rotate");
		choose("每30秒");
		assertEquals("自动切换：每30秒", prefs.findPreference("widget_auto_rotate").getSummary());
		assertReachesWidgetProvider("com.zentetec.handlenews.AUTO_ROTATE_PERIOD_CHANGED");

		click(prefs, "widget_skins");
		choose("红色");
		assertEquals(AppWidgetService.WIDGET_SKIN_CHANGED, startedService().getAction());
		click(prefs, "widget_alpha");
		AlertDialog tuner = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) tuner.findViewById(android.R.id.progress)).setProgress(128);
		tuner.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(AppWidgetService.WIDGET_SKIN_CHANGED, startedService().getAction());
		assertEquals(128, config.getInt("widget_alpha", 0));
		// The list preferences store their entry values ("6", "red", "30"), while their summaries
		// show the display text.
		assertEquals("6", config.getString("widget_update_period", null));
		assertEquals("red", config.getString("widget_skins", null));
		assertEquals("30", config.getString("widget_auto_rotate", null));
	}

	/**
	 * Turns the checked exceptions of getWidgetSite into an AssertionError so the call fits inside
	 * a BooleanSupplier lambda.
	 */
	private static String widgetSite() {
		try {
			return AppRuntime.getWebClient().getWidgetSite(Utils.sLang).getSiteName();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Checks the last broadcast's action and that the first receiver the package manager resolves
	 * for it is the widget provider class.
	 */
	private void assertReachesWidgetProvider(String action) {
		Intent sent = ToolsAndBackgroundJobsTest.lastBroadcast();
		assertEquals(action, sent.getAction());
		assertEquals(NanopageAppWidgetProvider.class.getName(),
				app.getPackageManager().queryBroadcastReceivers(sent, 0).get(0).activityInfo.name);
	}

	/**
	 * Drains every queued service start and returns the last one, or null if there was none, so
	 * starts left over from earlier steps cannot be mistaken for the current one.
	 */
	private Intent startedService() {
		Intent started = null;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
			started = i;
		return started;
	}

	/**
	 * Checks a daily wake-up alarm: RTC_WAKEUP, an interval of 86,400,000 ms, local time of day
	 * matching (9:05 gives 9*60+5 = 545 minutes), and a trigger within the next 24 hours, meaning
	 * today if that time is still ahead and otherwise tomorrow.
	 */
	private static void assertDailyDownloadAt(int hour, int minute, ShadowAlarmManager.ScheduledAlarm alarm) {
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(24 * 3600 * 1000L, alarm.getIntervalMs());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(hour * 60 + minute, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
		assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() < 24 * 3600 * 1000L);
		// The pending intent must start DownloadService itself with DOWNLOAD_FAVORIATE_SITES.
		Intent download = shadowOf(alarm.operation).getSavedIntent();
		assertTrue(shadowOf(alarm.operation).isService());
		assertEquals(DownloadService.DOWNLOAD_FAVORIATE_SITES, download.getAction());
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
	}

	private Activity relaunchedGrid() throws Exception {
		Intent next = shadowOf(app).getNextStartedActivity();
		// Compares the whole flag set, so any flag beyond FLAG_ACTIVITY_CLEAR_TOP fails.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
		return open(next);
	}

	/**
	 * The menu item id goes straight to onOptionsItemSelected; the cast fails if the activity
	 * started next is not NanopagePreferenceActivity.
	 */
	static PreferenceActivity openSettings(Activity from, int menuItem) throws Exception {
		from.onOptionsItemSelected(new RoboMenuItem(menuItem));
		return (NanopagePreferenceActivity) open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Runs the activity an intent names, without waiting for one it might start. */
	static Activity open(Intent intent) throws Exception {
		// The class is loaded from the intent's component name, and setup takes it through create,
		// start and resume before idle runs its posted messages.
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
		idle();
		return activity;
	}

	/**
	 * Polls up to 100 times, running the main looper and sleeping 100 ms each round, for about ten
	 * seconds; on timeout it returns quietly and the caller's next assertion reports the failure.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(100);
		}
	}

	static void click(PreferenceActivity prefs, String key) {
		ListView list = prefs.getListView();
		// Rows are matched by identity against findPreference, so a key that exists but is not
		// listed in this screen's subset is reported as missing.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == prefs.findPreference(key)) {
				// A null view is passed, and the list delivers the click by position, as a tap on
				// that row would.
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	static void choose(String entry) {
		// Uses the most recent AlertDialog and matches item text exactly, so the entry must be
		// given as displayed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().equals(entry)) {
				shadowOf(dialog).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no entry " + entry);
	}

	private static boolean fullScreen(Activity activity) {
		// Tests the FLAG_FULLSCREEN bit of the window's layout flags.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	static void idle() {
		// Runs only the tasks already queued on the main looper; background threads are not waited
		// for.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
