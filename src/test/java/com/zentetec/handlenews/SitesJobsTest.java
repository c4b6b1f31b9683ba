/*
 * Exercises the start and the sites grid from the launcher intent. It covers what each cell opens,
 * removal in edit mode and by long press, the options menu, the first-start shortcut, update and
 * changelog dialogs, a start with no reachable server, and the exit prompt that clears the cache.
 * Helpers act like a user: tap and longPress on cells, press on the latest dialog's buttons, and
 * leaveAndReturn or close replaying lifecycle calls through Instrumentation. idle and until pump
 * the main looper with real sleeps so the app's own threads can finish. seedBlocks must run before
 * launch so the grid shows every kind of block.
 */
package com.zentetec.handlenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;

import com.dorterix.nanopage.common.HttpAccess;
import com.dorterix.nanopage.engine.Site;
import com.dorterix.nanopage.watch.WatchData;
import com.i9i8.provider.Nanopage;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs of the start and the sites grid, run from the launcher against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SitesJobsTest {

	@Before
	public void freshProcess() throws Exception {
		StartApp.newProcess();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Each round runs the main looper and then sleeps 100 ms, so the argument is the number of
	 * tenths of a second of real time given to other threads.
	 */
	static void idle(int tenths) throws Exception {
		for (int i = 0; i < tenths; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	/** Lets the app's threads and messages run until done, at most ten seconds. */
	static void until(BooleanSupplier done) throws Exception {
		// Returns quietly at the limit; the caller's following assertion reports a timeout.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			idle(1);
	}

	static Intent started() {
		return shadowOf(app()).getNextStartedActivity();
	}

	static AlertDialog dialog() {
		// Null before any dialog has been shown; the cast fails if the latest dialog is not an
		// AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void press(int button) throws Exception {
		dialog().getButton(button).performClick();
		idle(1);
	}

	static GridView grid(Activity sites) {
		return (GridView) sites.findViewById(R.id.sites);
	}

	static String name(GridView grid, int position) {
		Site s = (Site) grid.getAdapter().getItem(position);
		// Null when the adapter holds no site at that position.
		return s == null ? null : s.getSiteName();
	}

	/** Taps a cell and returns the intent it starts. */
	static Intent tap(GridView grid, int position) {
		// The position is passed as both position and id.
		grid.performItemClick(grid.getChildAt(position), position, position);
		return started();
	}

	/** Long-presses a cell and picks the menu item with this title. */
	static void longPress(GridView grid, int position, int title) throws Exception {
		// The long press opens a dialog whose list is searched for the title's resource string; a
		// missing title fails the test.
		grid.getChildAt(position).performLongClick();
		idle(1);
		ListView items = dialog().getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(app().getString(title))) {
				items.performItemClick(items.getChildAt(i), i, i);
				idle(1);
				return;
			}
		}
		throw new AssertionError("no menu item " + app().getString(title));
	}

	/** The user leaves the screen for another and comes back. */
	static void leaveAndReturn(Activity a) throws Exception {
		// Replays pause, stop, restart and start, with no resume, then allows one second for the
		// work that onStart begins.
		Instrumentation host = new Instrumentation();
		host.callActivityOnPause(a);
		host.callActivityOnStop(a);
		host.callActivityOnRestart(a);
		host.callActivityOnStart(a);
		idle(10);
	}

	/** The host's part when a screen is closed. */
	static void close(Activity a) {
		// Pause, stop and destroy are called in the order the framework uses when a screen goes
		// away.
		Instrumentation host = new Instrumentation();
		host.callActivityOnPause(a);
		host.callActivityOnStop(a);
		host.callActivityOnDestroy(a);
	}

	/** A bound weibo account, one chosen stock and one feed, as left by earlier sessions. */
	static void seedBlocks() {
		// commit writes synchronously, so the value is in place before the launch reads it.
		app().getSharedPreferences("nanopage_config", 0).edit().putInt("weibo_user_id", 1).commit();
		ContentResolver cr = app().getContentResolver();
		ContentValues v = new ContentValues();
		v.put("stock_code", "600000");
		v.put("stock_name", "浦发银行");
		cr.insert(Nanopage.Stock.CONTENT_URI, v);
		v = new ContentValues();
		// The MyStock row names the Stock row by its stock_code.
		v.put("stock_id", "600000");
		cr.insert(Nanopage.MyStock.CONTENT_URI, v);
		v = new ContentValues();
		v.put("site_id", "http://feeds.example/engadget.atom");
		v.put("site_name", "Engadget");
		v.put("original_url", "http://feeds.example/engadget.atom");
		cr.insert(Nanopage.FeedSite.CONTENT_URI, v);
	}

	static int count(android.net.Uri uri, String where, String... args) {
		// The where arguments go to the provider as given, and the cursor is closed before the
		// count is returned.
		android.database.Cursor c = app().getContentResolver().query(uri, null, where, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void gridOpensSiteFeedStockAndWeiboBlocks() throws Exception {
		seedBlocks();
		GridView grid = grid(StartApp.launch());
		// weibo, stock, the four en-US favourites, the feed, "more sites"
		assertEquals(8, grid.getAdapter().getCount());
		assertEquals(SinaWeiboTabActivity.class.getName(), tap(grid, 0).getComponent().getClassName());
		Intent stock = tap(grid, 1);
		assertEquals(app().getString(R.string.stock_default_name), stock.getStringExtra("site_name"));
		assertEquals("sc://600000", ((Site) AppRuntime.getInstance().get("snippet://" + stock.getStringExtra("site_id"))).getOriginalUrl());
		Intent site = tap(grid, 2);
		assertEquals(NanopageReaderActivity.class.getName(), site.getComponent().getClassName());
		assertEquals("296", site.getStringExtra("site_id"));
		assertEquals("Engadget", site.getStringExtra("site_name"));
		// A feed cell uses the feed URL as its site_id.
		assertEquals("http://feeds.example/engadget.atom", tap(grid, 6).getStringExtra("site_id"));
	}

	@Test
	public void editModeRemovesEachKindOfBlock() throws Exception {
		seedBlocks();
		Activity sites = StartApp.launch();
		GridView grid = grid(sites);
		// font_button is clicked once to enter edit mode and once to leave it.
		sites.findViewById(R.id.font_button).performClick();
		idle(1);
		// the x of the feed, a favourite, the stock block and the weibo block, last first
		for (int position : new int[] { 6, 3, 1, 0 }) {
			grid.getChildAt(position).findViewById(R.id.delete_button).performClick();
			idle(1);
		}
		sites.findViewById(R.id.font_button).performClick();
		idle(1);
		// Four cells remain: the three favourites left and the "more sites" cell.
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals("Engadget", name(grid, 0));
		assertEquals(0, count(Nanopage.FeedSite.CONTENT_URI, null));
		assertEquals(0, count(Nanopage.MyStock.CONTENT_URI, null));
		SharedPreferences config = app().getSharedPreferences("nanopage_config", 0);
		// Removing the account block unbinds the account and also sets a flag that keeps the block
		// hidden.
		assertFalse(config.contains("weibo_user_id"));
		assertTrue(config.getBoolean("weibo_hide_me", false));
		SharedPreferences fav = app().getSharedPreferences("nanopage_fav", 0);
		// The favourites are saved as a JSON array of site ids, without the removed one, and
		// marked for upload.
		assertEquals("[\"296\",\"906\",\"869\"]", fav.getString("headline", null));
		assertTrue(fav.getBoolean("need_upload", false));
		// a removal saved while the upload of the ones before is under way reaches the server too
		FavoriteManager favourites = FavoriteManager.getInstance();
		Thread upload;
		// leaveAndReturn starts an upload while this thread holds the client's lock, so the next
		// removal is saved while that upload is still under way.
		synchronized (AppRuntime.getWebClient()) { // the upload waits for the client
			leaveAndReturn(sites);
			// The thread is captured while the lock is held, so join waits for that exact upload.
			upload = favourites.uploadFavoriteThread;
			sites.findViewById(R.id.font_button).performClick();
			idle(1);
			grid.getChildAt(2).findViewById(R.id.delete_button).performClick();
			idle(1);
			sites.findViewById(R.id.font_button).performClick();
			idle(1);
		}
		upload.join();
		// Returning again must start another upload carrying the later removal; needUpload clears
		// once it succeeds.
		leaveAndReturn(sites);
		until(() -> !favourites.needUpload);
		assertEquals(List.of("296", "906"), CatalogueJobsTest.favouriteIdsOnServer());
	}

	@Test
	public void longPressMenuEditsDownloadsAndRemoves() throws Exception {
		seedBlocks();
		GridView grid = grid(StartApp.launch());
		longPress(grid, 0, R.string.home_menu_weibo_edit);
		Intent bind = started();
		assertEquals(BindWeiboActivity.class.getName(), bind.getComponent().getClassName());
		// The extra asks the bind screen to go on to the account's own screen afterwards.
		assertTrue(bind.getBooleanExtra("shoud_goto_sina_weibo", false));
		longPress(grid, 1, R.string.home_menu_stock_edit);
		assertEquals(ChooseStocksActivity.class.getName(), started().getComponent().getClassName());
		// the network label is still unknown: no connectivity broadcast came yet
		longPress(grid, 2, R.string.home_menu_download);
		Intent download = shadowOf(app()).getNextStartedService();
		assertEquals("com.zentetec.handlenews.ADD_DOWNLOAD_SITE", download.getAction());
		assertEquals("296", download.getStringExtra("site_id"));
		assertEquals("http://www.engadget.com/", download.getStringExtra("site_url"));
		assertEquals(20, download.getIntExtra("headline_count", 0));
		// A grid site is downloaded with type 1 and a feed with type 0, as the feed's download
		// below shows.
		assertEquals(1, download.getIntExtra("type", -1));
		assertEquals(app().getString(R.string.nanopage_downloading_offline_news_home), ShadowToast.getTextOfLatestToast());
		longPress(grid, 6, R.string.home_menu_download);
		assertEquals(0, shadowOf(app()).getNextStartedService().getIntExtra("type", -1));
		longPress(grid, 6, R.string.home_menu_remove);
		// Removing the feed through the menu leaves seven cells and deletes its row.
		assertEquals(7, grid.getAdapter().getCount());
		assertEquals(0, count(Nanopage.FeedSite.CONTENT_URI, null));
	}

	@Test
	public void menuDownloadsAllAndOpensOfflineSettingsAndHistory() throws Exception {
		NanopageSitesActivity sites = (NanopageSitesActivity) StartApp.launch();
		// Menu item 3 downloads all favourites, 4 opens the offline list, 1 opens settings and 5
		// opens history.
		sites.onOptionsItemSelected(new RoboMenuItem(3));
		assertEquals("com.zentetec.handlenews.DOWNLOAD_FAVORIATE_SITES", shadowOf(app()).getNextStartedService().getAction());
		assertEquals(app().getString(R.string.downloading_all_fav_sites), ShadowToast.getTextOfLatestToast());
		sites.onOptionsItemSelected(new RoboMenuItem(4));
		Intent offline = started();
		assertEquals(NanopageOfflineSitesActivity.class.getName(), offline.getComponent().getClassName());
		assertFalse(offline.getBooleanExtra("is_from_start", true));
		sites.onOptionsItemSelected(new RoboMenuItem(1));
		assertEquals(NanopagePreferenceActivity.class.getName(), started().getComponent().getClassName());
		sites.onOptionsItemSelected(new RoboMenuItem(5));
		assertEquals(HistoryActivity.class.getName(), started().getComponent().getClassName());
		// on a mobile network, which the settings do not allow by default
		WatchData.sNetworkMode = "MOBILE-cmnet";
		sites.onOptionsItemSelected(new RoboMenuItem(3));
		assertNull(shadowOf(app()).getNextStartedService());
		assertEquals(app().getString(R.string.allow_download_by_mobile_tip), ShadowToast.getTextOfLatestToast());
	}

	static Intent launcher() {
		return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
	}

	/** The last shortcut the app asked the launcher to add. */
	static Intent shortcut() {
		// Scans every broadcast sent and keeps the last install-shortcut one, or null if none was
		// sent.
		Intent shortcut = null;
		for (Intent i : shadowOf(app()).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction()))
				shortcut = i;
		}
		return shortcut;
	}

	/** The activity the shortcut opens, as the launcher resolves it. */
	static String shortcutTarget(Intent shortcut) {
		// Resolves the shortcut's target intent as the launcher would; null means no activity
		// matches it.
		Intent target = shortcut.getParcelableExtra("android.intent.extra.shortcut.INTENT");
		android.content.pm.ResolveInfo found = app().getPackageManager().resolveActivity(target, 0);
		return found == null ? null : found.activityInfo.name;
	}

	@Test
	public void startWithoutServerOpensOfflineListOrClosingDialog() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A port that was bound and then closed refuses connections, so with the proxy pointed
		// there every HTTP call fails at once.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		HttpAccess.setProxy("127.0.0.1", closed.getLocalPort());
		try {
			// The shortcut dialog needs the app's icon from the package manager.
			shadowOf(app().getPackageManager()).setApplicationIcon(app().getPackageName(), app().getDrawable(R.drawable.title_logo));
			// With no server, the launch ends on the offline list, whose intent marks it as
			// reached from the start.
			assertTrue(StartApp.follow(launcher()).getIntent().getBooleanExtra("is_from_start", false));
			// the first start offers the shortcut on the offline list too
			assertEquals(app().getString(R.string.install_shortcut_title), shadowOf(dialog()).getTitle());
			press(DialogInterface.BUTTON_POSITIVE);
			assertEquals(StartupActivity.class.getName(), shortcutTarget(shortcut()));
			StartApp.newProcess();
			// A second start, now with storage removed, has to end in the error dialog.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
			Activity splash = Robolectric.buildActivity(StartupActivity.class, launcher()).setup().get();
			String title = app().getString(R.string.init_nanopage_error_title_and_no_sdcard);
			until(() -> dialog() != null && title.equals(shadowOf(dialog()).getTitle()));
			assertEquals(title, shadowOf(dialog()).getTitle());
			press(DialogInterface.BUTTON_NEGATIVE);
			// Its negative button finishes the splash without starting any other screen.
			assertTrue(splash.isFinishing());
			assertNull(started());
		} finally {
			// The proxy is cleared even when an assertion fails, so later tests reach the server
			// again.
			HttpAccess.setProxy(null, null);
		}
	}

	@Test
	public void favouritesOfAnOlderReleaseOutliveAFirstStartWithoutServer() throws Exception {
		// an older release's store: a flag per site name, no version
		app().getSharedPreferences("nanopage_fav", 0).edit().putBoolean("_is_fresh_install", false)
				.putBoolean("Engadget", true).putBoolean("腾讯娱乐", true).commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		HttpAccess.setProxy("127.0.0.1", closed.getLocalPort());
		Activity offline;
		try {
			offline = StartApp.follow(launcher());
			// Any upload the start began is joined while the proxy still points at the closed
			// port, so it ends before normal access returns.
			Thread upload = FavoriteManager.getInstance().uploadFavoriteThread;
			if (upload != null)
				upload.join();
		} finally {
			HttpAccess.setProxy(null, null);
		}
		offline.onOptionsItemSelected(new RoboMenuItem(4)); // online
		// The intent opened by menu item 4 on the offline list builds the online grid.
		Activity sites = Robolectric.buildActivity(NanopageSitesActivity.class, started()).setup().get();
		GridView grid = grid(sites);
		// The grid fills asynchronously once the server answers.
		until(() -> grid.getAdapter().getCount() == 2);
		assertEquals("Engadget", name(grid, 0));
		sites.findViewById(R.id.font_button).performClick();
		idle(1);
		grid.getChildAt(0).findViewById(R.id.delete_button).performClick();
		idle(1);
		sites.findViewById(R.id.font_button).performClick();
		// the favourite the server did not list yet is kept
		assertEquals("[\"176\"]", app().getSharedPreferences("nanopage_fav", 0).getString("headline", null));
	}

	@Test
	public void startRoutesOnceWhenTheClientCannotStart() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// stored favourites the client cannot read
		app().getSharedPreferences("nanopage_fav", 0).edit().putString("fav_version", "2").commit();
		// The client cannot start because of the unreadable favourites, yet only one route may be
		// taken.
		Robolectric.buildActivity(StartupActivity.class, launcher()).setup();
		until(() -> shadowOf(app()).peekNextStartedActivity() != null);
		idle(10);
		assertEquals(NanopageOfflineSitesActivity.class.getName(), started().getComponent().getClassName());
		// A second start would still be queued after the extra second of idling, so null proves
		// the offline list was opened exactly once.
		assertNull(started());
	}

	@Test
	public void firstStartOffersTheUpdateAndAShortcut() throws Exception {
		// the launcher's own part: the icon of the installed app
		shadowOf(app().getPackageManager()).setApplicationIcon(app().getPackageName(), app().getDrawable(R.drawable.title_logo));
		StartApp.launch();
		// The list keeps the order in which dialogs were shown: the update dialog first, with the
		// shortcut dialog shown over it.
		List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
		assertEquals(app().getString(R.string.install_shortcut_title), shadowOf(dialog()).getTitle());
		press(DialogInterface.BUTTON_POSITIVE);
		Intent shortcut = shortcut();
		assertEquals(app().getString(R.string.app_name), shortcut.getStringExtra("android.intent.extra.shortcut.NAME"));
		assertEquals(StartupActivity.class.getName(), shortcutTarget(shortcut));
		AlertDialog update = (AlertDialog) shown.get(0);
		assertEquals(app().getString(R.string.new_version_title), shadowOf(update).getTitle());
		assertEquals("新版本2.2已发布，修正了若干问题。", shadowOf(update).getMessage());
		// Accepting the update opens the download URL with ACTION_VIEW and records when the offer
		// was made.
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1);
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://gateway.service.example/download/app-2.2.apk", view.getDataString());
		assertTrue(app().getSharedPreferences("nanopage_config", 0).getLong("version_update_timestamp", 0) > 0);
	}

	@Test
	public void newVersionShowsItsChangelogUntilTurnedOff() throws Exception {
		// Turning install_shortcut off keeps the shortcut dialog away, and a last_version older
		// than the app's brings up the changelog.
		app().getSharedPreferences("nanopage_config", 0).edit().putBoolean("install_shortcut", false)
				.putString("last_version", "2.0").commit();
		StartApp.launch();
		AlertDialog changelog = dialog();
		assertEquals("新闻阅读器 更新说明", shadowOf(changelog).getTitle());
		((CheckBox) changelog.findViewById(R.id.checkbox)).setChecked(true);
		// The checked box stops the changelog on the next start, and last_version moves up to the
		// running version.
		press(DialogInterface.BUTTON_NEGATIVE);
		SharedPreferences config = app().getSharedPreferences("nanopage_config", 0);
		assertFalse(config.getBoolean("should_show_change_log", true));
		assertEquals("2.1", config.getString("last_version", null));
	}

	@Test
	public void leavingAsksToClearTheCacheAndRemembersTheChoice() throws Exception {
		Activity sites = StartApp.launch();
		// An empty file in the cache directory shows whether the cache was cleared.
		File cached = new File(app().getCacheDir(), "page");
		cached.createNewFile();
		sites.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = dialog();
		assertEquals(app().getString(R.string.exit_title), shadowOf(exit).getTitle());
		CheckBox dontAsk = (CheckBox) exit.findViewById(R.id.checkbox);
		dontAsk.setChecked(true);
		// Cancel neither finishes nor saves the choice, even with the box checked.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(sites.isFinishing());
		// after Cancel the next back asks again
		sites.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The same dialog is shown again with its box cleared.
		assertTrue(exit.isShowing());
		assertFalse(dontAsk.isChecked());
		dontAsk.setChecked(true);
		press(DialogInterface.BUTTON_POSITIVE);
		// The cache is cleared off the main thread, so the test waits for the file to go.
		until(() -> !cached.exists());
		assertTrue(sites.isFinishing());
		assertFalse(cached.exists());
		SharedPreferences config = app().getSharedPreferences("nanopage_config", 0);
		assertFalse(config.getBoolean("show_clear_cache_dlg", true));
		assertTrue(config.getBoolean("clear_cache", false));
		// the next visit leaves at once and clears again
		Activity again = Robolectric.buildActivity(NanopageSitesActivity.class).setup().get();
		cached.createNewFile();
		again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		until(() -> !cached.exists());
		assertTrue(again.isFinishing());
		assertFalse(cached.exists());
	}
}
