/*
 * Tests the offline download path end to end under Robolectric: the grid's context and options
 * menus, a headline list's menu and the daily timer queue sites, DownloadService downloads them,
 * and the offline list, notifications, offline reader and content provider are checked. Host
 * stands in for the system: it turns started-service intents into one ServiceController per class,
 * registered for binding too, announces network changes, runs the main looper, polls conditions
 * and applies setting changes through the preference screen. Each test starts with launch, sets a
 * network, then drives the screens, and freshProcessNext resets the config flag and folder
 * afterwards. Several tests hold the service's monitor so a download thread blocks at a known
 * point, then act while it waits.
 */
package com.zentetec.handlenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dorterix.nanopage.common.Registry;
import com.dorterix.nanopage.engine.DataFetchProfile;
import com.dorterix.nanopage.feed.FeedSite;
import com.i9i8.provider.Nanopage;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Offline download (grid, headline list, favourites, timer), the offline list, offline reading, the provider. */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest {
	// grid context menu: position * 5 + action; grid and offline-list menu ids
	private static final int DOWNLOAD_FIRST_CELL = 2, MENU_DOWNLOAD_ALL = 3, MENU_VIEW_OFFLINE = 4;

	private final Host host = new Host();
	/**
	 * The same application object the host uses, so services, broadcasts and started intents are
	 * seen on one shadow.
	 */
	private final Application app = host.app;

	/** The host's part: the network, the app's services (one instance each, bound by whoever binds), settings taps. */
	static class Host {
		final Application app = RuntimeEnvironment.getApplication();
		/**
		 * Keyed by service class name: the first start of a class creates its controller and later
		 * starts reuse it, so service returns the instance that handled every start.
		 */
		final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
		/**
		 * Built on the first set call and reused, so every setting change goes through one
		 * preference screen.
		 */
		private PreferenceActivity settings;

		/** A connected network of this type, announced as the system does. */
		void network(int type, String name) throws Exception {
			// Arguments are connected state, the given type, subtype 0, available, and connected.
			NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
			ReflectionHelpers.setField(info, "mTypeName", name); // the shadow leaves the type name unset
			shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
			// The broadcast carries the same info the ConnectivityManager now reports, so
			// receivers reading either agree; run then handles any service the receivers started.
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
			run();
		}

		/** Runs the service starts the app asked for and what the main looper has due now. */
		void run() throws Exception {
			// Loops until the started-service queue is empty, so a service started while an
			// earlier start is handled is run in the same call.
			for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
				String name = s.getComponent().getClassName();
				ServiceController<? extends Service> c = services.get(name);
				if (c == null) {
					// create runs onCreate once, and its onBind result is registered so a later
					// bindService to this component reaches this same instance.
					services.put(name, c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), s).create());
					shadowOf(app).setComponentNameAndServiceForBindService(s.getComponent(), c.get().onBind(s));
				}
				// Delivers this start's intent to onStartCommand with flags 0 and start id 0.
				c.withIntent(s).startCommand(0, 0);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}

		/** Lets time pass and the app's threads work until done holds. */
		void settle(BooleanSupplier done) throws Exception {
			// At most 100 rounds, each advancing the main looper 500 ms and sleeping 50 ms for
			// real threads: about 50 s of simulated time and 5 s of real time before giving up.
			for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
				run();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				Thread.sleep(50);
			}
			// Checked once more so a condition that never held fails here instead of returning
			// silently.
			assertTrue(done.getAsBoolean());
		}

		/** Builds the activity an intent names, as the host starts it. */
		Activity open(Intent intent) throws Exception {
			Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			run();
			return a;
		}

		<T extends Service> T service(Class<T> c) {
			// The map has no entry until run has handled a start of this class, so calling earlier
			// throws a NullPointerException.
			return c.cast(services.get(c.getName()).get());
		}

		/** The user picks this value for the setting key. */
		void set(String key, Object value) throws Exception {
			if (settings == null)
				settings = Robolectric.buildActivity(NanopagePreferenceActivity.class).setup().get();
			((Preference.OnPreferenceChangeListener) settings).onPreferenceChange(settings.findPreference(key), value);
			run();
		}
	}

	@After
	public void freshProcessNext() {
		// Reset so the next test's launch does not find the configuration already marked loaded.
		PreferencesStore.isConfigLoaded = false;
		emptyOfflineFolder();
	}

	/** The engine keeps the offline folder of the first test of the JVM: each test starts with it empty. */
	private static void emptyOfflineFolder() {
		// Deletes the offline folder with its contents and recreates it empty.
		com.dorterix.nanopage.common.Utils.deleteDirectory(offlineDir(""));
		offlineDir("").mkdirs();
	}

	/** "group:text" of every row of the offline list, as its adapter draws them. */
	private static String rows(ExpandableListView list) {
		// Each child row is built fresh through the adapter and its site_name text read, giving
		// for example "1:A, 2:B, " for one child in group 1 and one in group 2; every expected
		// string keeps the trailing ", ".
		StringBuilder b = new StringBuilder();
		ExpandableListAdapter a = list.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++)
				b.append(g).append(':').append(((TextView) row(list, g, c).findViewById(R.id.site_name)).getText()).append(", ");
		return b.toString();
	}

	private static View row(ExpandableListView list, int group, int child) {
		// A null convertView makes the adapter build a new row view on every call.
		return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
	}

	private static void tap(ExpandableListView list, int group, int child) {
		// Packs group and child into a packed position and converts it to the flat position the
		// list's click expects; the child index is passed as the id.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
	}

	private ExpandableListView offlineList(Activity grid) throws Exception {
		// The options item starts the offline list screen; its intent is taken from the
		// started-activity queue and opened by the host.
		grid.onOptionsItemSelected(new RoboMenuItem(MENU_VIEW_OFFLINE));
		Activity offline = host.open(shadowOf(app).getNextStartedActivity());
		loadEnded(offline);
		return offline.findViewById(R.id.default_links);
	}

	/** The offline list drops a reload asked for while its last load is still ending. */
	private static void loadEnded(Activity offline) throws InterruptedException {
		// Read by reflection from the private field; a null value means no load has started, so
		// there is nothing to join.
		Thread load = ReflectionHelpers.getField(offline, "mLoadDownloadingSitesThread");
		if (load != null)
			load.join();
	}

	private static Activity launch() throws Exception {
		Activity grid = StartApp.launch();
		// Emptied after launch as well as after each test.
		emptyOfflineFolder();
		return grid;
	}

	private static boolean blocked(Thread t) {
		// BLOCKED means waiting to enter a monitor, so a thread that is sleeping, waiting or
		// running does not count.
		return t != null && t.getState() == Thread.State.BLOCKED;
	}

	/** Whether t waits for a lock on entering this method or a block in it. */
	private static boolean at(Thread t, String method) {
		StackTraceElement[] s = t.getStackTrace();
		// The top frame is where the blocked thread stands; endsWith also accepts longer method
		// names ending in the given text.
		return blocked(t) && s.length > 0 && s[0].getMethodName().endsWith(method);
	}

	private static File offlineDir(String name) {
		// Resolved under the path of the DataFetchProfile in the Registry; a site's files sit in a
		// folder named by its id.
		return new File(((DataFetchProfile) Registry.get("DataFetchProfile")).getOfflineFileDownloadPath(), name);
	}

	@Test
	public void siteDownloadedFromTheGridShowsLiveThenReadsOffline() throws Exception {
		Activity grid = launch();
		host.network(ConnectivityManager.TYPE_WIFI, "WIFI");
		// Under the position * 5 + action scheme, id 2 is position 0 with action 2.
		grid.onContextItemSelected(new RoboMenuItem(DOWNLOAD_FIRST_CELL));
		assertEquals("已加入离线下载队列", ShadowToast.getTextOfLatestToast());
		// Runs the DownloadService start the menu queued, which creates the service the next lines
		// read.
		host.run();
		ExpandableListView list = offlineList(grid);
		DownloadService service = host.service(DownloadService.class);
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// While the test holds the service's monitor the download thread blocks on entering it;
		// settle polls until it is BLOCKED, then the pending row in group 1 is read mid-download.
		synchronized (service) { // the download waits at its first progress report
			host.settle(() -> blocked(service.getDownloadThread("296")));
			assertEquals("1:Engadget  正在连接…, 2:返回在线阅读, ", rows(list));
		}
		// After the monitor is released the download completes, and the row moves to group 0 with
		// its update note.
		host.settle(() -> rows(list).equals("0:Engadget  (刚刚更新), 2:返回在线阅读, "));
		// No notification with id 1 is left; the one with id 2 is read by inflating its
		// RemoteViews into a throwaway FrameLayout.
		assertNull(shadowOf(nm).getNotification(1));
		Notification done = shadowOf(nm).getNotification(2);
		assertEquals("Engadget 下载完成", ((TextView) done.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.title)).getText().toString());
		Intent viewer = shadowOf(done.contentIntent).getSavedIntent();
		// Resolved through the package manager, so the notification's intent counts whether it
		// names the screen or only matches its filter.
		assertEquals(NanopageOfflineSitesActivity.class.getName(), app.getPackageManager().resolveActivity(viewer, 0).activityInfo.name);

		tap(list, 0, 0);
		Activity reader = host.open(shadowOf(app).getNextStartedActivity());
		// Tapping the finished row must open the reader with is_offline set.
		assertTrue(reader.getIntent().getBooleanExtra("is_offline", false));
		ListView headlines = reader.findViewById(R.id.headlines);
		// Waits until the offline reader's adapter has three rows before clicking the first.
		host.settle(() -> headlines.getAdapter().getCount() == 3);
		headlines.performItemClick(null, 0, 0);
		Activity article = host.open(shadowOf(app).getNextStartedActivity());
		WebView page = (WebView) ((ViewFlipper) article.findViewById(R.id.flipper)).getCurrentView();
		host.settle(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		// A file: base URL shows the article was loaded from the offline folder and not the
		// network.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().baseUrl.startsWith("file:"));
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("It ships next month."));
	}

	@Test
	public void cancelledDownloadsLeaveTheListAndSpoilNoLaterDownload() throws Exception {
		Activity grid = launch();
		host.network(ConnectivityManager.TYPE_WIFI, "WIFI");
		grid.onContextItemSelected(new RoboMenuItem(DOWNLOAD_FIRST_CELL));
		host.run();
		ExpandableListView list = offlineList(grid);
		Activity offline = (Activity) list.getContext();
		DownloadService service = host.service(DownloadService.class);
		offline.findViewById(R.id.font_button).performClick(); // edit mode
		synchronized (service) { // cancelled while it waits at its first progress report
			// The cancel below is clicked while the download is still blocked, so the thread only
			// meets it after the lock is released.
			host.settle(() -> blocked(service.getDownloadThread("296")));
			// In edit mode the pending row's star icon cancels the download; the list must then
			// drop the row and no folder for site 296 may remain.
			row(list, 1, 0).findViewById(R.id.star_icon).performClick();
		}
		host.settle(() -> rows(list).equals("2:返回在线阅读, "));
		assertFalse(offlineDir("296").exists());

		// cancelled after the last cancel check of its progress reports, so it still unzips: the
		// download is let on a lock at a time, the service's and the main queue's in turn, into its
		// last report
		loadEnded(offline);
		grid.onContextItemSelected(new RoboMenuItem(DOWNLOAD_FIRST_CELL));
		Object queue = Looper.getMainLooper().getQueue();
		// Holding both monitors, the loop lets the download through one lock at a time, since wait
		// releases only its own monitor: if blocked entering enqueueMessage it waits on the queue,
		// if blocked in getDownloadThread or getDownloadSite on the service, otherwise it spins.
		synchronized (service) {
			host.settle(() -> blocked(service.getDownloadThread("296")));
			DownloadService.DownloadThread download = service.getDownloadThread("296");
			synchronized (queue) {
				// Stops only once the thread is blocked in getDownloadSite with receivedBytes at
				// or past totalBytes, so the cancel lands after every byte has arrived.
				while (!at(download, "getDownloadSite") || download.receivedBytes < download.totalBytes) {
					if (at(download, "enqueueMessage"))
						queue.wait(1);
					else if (at(download, "getDownloadThread") || at(download, "getDownloadSite"))
						service.wait(1);
					else
						Thread.onSpinWait();
				}
				service.cancelDownloadSite("296");
			}
		}
		// Cancelled that late, the download still ends as finished in group 0.
		host.settle(() -> rows(list).equals("0:Engadget  (刚刚更新), 2:返回在线阅读, "));

		row(list, 0, 0).findViewById(R.id.star_icon).performClick();
		// A star click on a finished row deletes its files; settle then waits for the folder and
		// row to go.
		assertEquals("离线文件已删除", ShadowToast.getTextOfLatestToast());
		host.settle(() -> !offlineDir("296").exists() && rows(list).equals("2:返回在线阅读, "));
		// cancelled at the moment it finishes: held at its last step until the cancel has the
		// service, it ends finished and the cancel returns
		loadEnded(offline);
		grid.onContextItemSelected(new RoboMenuItem(DOWNLOAD_FIRST_CELL));
		CountDownLatch held = new CountDownLatch(1), in = new CountDownLatch(1);
		Thread holder, canceller;
		// Order: the holder takes statusLock before the main thread lets go of the service, so
		// once released the download runs on until it blocks on statusLock inside run.
		synchronized (service) {
			host.settle(() -> blocked(service.getDownloadThread("296")));
			DownloadService.DownloadThread download = service.getDownloadThread("296");
			// Takes the service's monitor, then spins until the download is blocked in
			// onDownloadFinished or has ended, and only then cancels, while still holding the
			// monitor.
			canceller = new Thread(() -> {
				synchronized (service) {
					in.countDown();
					while (download.isAlive() && !at(download, "onDownloadFinished"))
						Thread.onSpinWait();
					service.cancelDownloadSite("296");
				}
			});
			// Releases statusLock only after the canceller has entered its synchronized block or
			// is blocked entering it, so the download reaches its finishing step with the cancel
			// already holding the service.
			holder = new Thread(() -> {
				synchronized (download.statusLock) {
					held.countDown();
					while (download.isAlive() && !at(download, "run"))
						Thread.onSpinWait();
					canceller.start();
					while (in.getCount() > 0 && !blocked(canceller))
						Thread.onSpinWait();
				}
			});
			holder.start();
			// The main thread leaves its synchronized block only after the holder has statusLock.
			held.await();
		}
		holder.join();
		// Bounded at 30 s so a mutual wait fails the next assertion instead of hanging the test.
		canceller.join(30000);
		assertFalse("the cancel and the finishing download wait on each other", canceller.isAlive());
		host.settle(() -> rows(list).startsWith("0:Engadget"));
		// The meta file remaining shows the download kept its finished files despite the cancel.
		assertTrue(new File(offlineDir("296"), "meta").exists());
	}

	@Test
	public void allFavouritesFromTheMenuOrTheDailyTimerThenDeleteAllAndGoOnline() throws Exception {
		Activity grid = launch();
		host.network(ConnectivityManager.TYPE_WIFI, "WIFI");
		grid.onOptionsItemSelected(new RoboMenuItem(MENU_DOWNLOAD_ALL));
		assertEquals("已开始下载全部收藏网站", ShadowToast.getTextOfLatestToast());
		// peek leaves the intent queued, so the run inside the first set call starts the service.
		Intent all = shadowOf(app).peekNextStartedService();
		assertEquals(DownloadService.DOWNLOAD_FAVORIATE_SITES, all.getAction());
		host.set("download_on_timer", true);
		host.set("download_timer", "7:30");
		ShadowAlarmManager.ScheduledAlarm timer = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, timer.getType());
		// 24 * 3600 * 1000 = 86,400,000 ms, a daily repeat.
		assertEquals(24 * 3600 * 1000L, timer.getIntervalMs());
		// filterEquals compares action, data, type, class and categories but not extras, so the
		// timer must fire the same kind of intent as the menu item.
		assertTrue(shadowOf(timer.operation).getSavedIntent().filterEquals(all));

		ExpandableListView list = offlineList(grid);
		// Waits for four finished rows in group 0 and nothing left pending in group 1.
		host.settle(() -> list.getExpandableListAdapter().getChildrenCount(0) == 4 && list.getExpandableListAdapter().getChildrenCount(1) == 0);
		// The regex strips each two-space, parenthesised status note, so only group numbers and
		// names are compared.
		assertEquals("0:World - Yahoo!, 0:Home - Drudge Report, 0:Top Stories-Google News U.S., 0:Engadget, 2:返回在线阅读, ",
				rows(list).replaceAll("  \\([^)]*\\)", ""));

		Activity offline = (Activity) list.getContext();
		// Menu.FIRST + 2 on the offline screen must remove every row and leave the offline folder
		// empty.
		offline.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 2));
		host.settle(() -> rows(list).equals("2:返回在线阅读, "));
		assertEquals(0, offlineDir("").list().length);
		tap(list, 2, 0);
		// The group 2 row finishes the offline screen without starting another activity.
		assertTrue(offline.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void downloadsWaitOnMobileUntilTheSettingAllowsThem() throws Exception {
		Activity grid = launch();
		host.network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
		grid.onContextItemSelected(new RoboMenuItem(DOWNLOAD_FIRST_CELL));
		// On a mobile network without the setting, the request is refused with a toast and no
		// service start is queued.
		assertEquals("设置中未允许通过移动网络下载离线新闻", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).peekNextStartedService());

		host.network(ConnectivityManager.TYPE_WIFI, "WIFI");
		grid.onContextItemSelected(new RoboMenuItem(DOWNLOAD_FIRST_CELL));
		host.run(); // queued on wifi, then the phone moves to the mobile network
		host.network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
		ExpandableListView list = offlineList(grid);
		// The queued site stays pending in group 1 once the phone is on mobile.
		host.settle(() -> rows(list).equals("1:Engadget, 2:返回在线阅读, "));
		// Five more simulated seconds must leave the row pending.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("1:Engadget, 2:返回在线阅读, ", rows(list));

		// Allowing mobile downloads through the settings screen lets the queued site finish with
		// no new request.
		host.set("download_by_mobile", true);
		host.settle(() -> rows(list).startsWith("0:Engadget"));
	}

	@Test
	public void feedDownloadedFromItsHeadlineList() throws Exception {
		launch();
		host.network(ConnectivityManager.TYPE_WIFI, "WIFI");
		ContentValues unbuilt = new ContentValues(); // queued earlier without its address: the web client cannot rebuild it
		unbuilt.put("type", 1);
		unbuilt.put("site_id", "906");
		unbuilt.put("site_name", "site 906");
		unbuilt.put("status", DownloadService.PENDING);
		app.getContentResolver().insert(Nanopage.DownloadingSite.CONTENT_URI, unbuilt);
		FeedSite feed = new FeedSite("Engadget", "http://feeds.example/engadget.atom");
		AppRuntime.getInstance().register("snippet://" + feed.getSiteId(), feed); // as the grid opens a feed block
		Activity reader = host.open(new Intent(app, NanopageReaderActivity.class)
				.putExtra("site_name", feed.getSiteName()).putExtra("site_id", feed.getSiteId()));
		// The feed's files go in a folder named by the MD5 of its original URL, with its index
		// under a fixed name.
		final File index = new File(offlineDir(Utils.md5(feed.getOriginalUrl())), "index.feed.xml");
		// Menu.FIRST on the reader queues the feed for download.
		reader.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
		assertEquals("正在下载离线新闻，可在离线阅读中查看进度", ShadowToast.getTextOfLatestToast());
		// Done only when the index file exists and the service no longer holds a thread for the
		// feed.
		host.settle(() -> index.exists()
				&& host.service(DownloadService.class).getDownloadThread(feed.getSiteId()) == null);
		Cursor c = app.getContentResolver().query(Nanopage.DownloadingSite.CONTENT_URI, new String[] {"type", "status"}, "site_id=?",
				new String[] {feed.getSiteId()}, null);
		assertTrue(c.moveToFirst());
		// The feed's row is stored with type 0 and FINISHED status.
		assertEquals(0, c.getInt(0));
		assertEquals(DownloadService.FINISHED, c.getInt(1));
		c.close();
		c = app.getContentResolver().query(Nanopage.DownloadingSite.CONTENT_URI, new String[] {"status"}, "site_id=?", new String[] {"906"}, null);
		assertTrue(c.moveToFirst());
		// The earlier row, queued without an address, ends in ERROR.
		assertEquals(DownloadService.ERROR, c.getInt(0));
		c.close();
	}

	@Test
	public void aFinishedDownloadTakesOnlyItsOwnRow() throws Exception {
		Activity grid = launch();
		ExpandableListView list = offlineList(grid);
		// Rows are inserted straight into the provider; no service runs in this test.
		for (String id : new String[] {"906", "6"}) {
			ContentValues v = new ContentValues();
			v.put("site_id", id);
			v.put("site_name", "site " + id);
			v.put("status", DownloadService.PENDING);
			app.getContentResolver().insert(Nanopage.DownloadingSite.CONTENT_URI, v);
		}
		// An added broadcast for one id makes the list reload, showing both pending rows.
		app.sendBroadcast(new Intent(DownloadService.SITE_DOWNLOAD_ADDED).putExtra(DownloadService.SITE_ID, "6"));
		host.settle(() -> rows(list).equals("1:site 906, 1:site 6, 2:返回在线阅读, "));
		// Ids 906 and 6 share a trailing 6, so matching the finished id by suffix or substring
		// instead of the whole id would drop both rows.
		app.sendBroadcast(new Intent(DownloadService.SITE_DOWNLOAD_FINISHED).putExtra(DownloadService.SITE_ID, "6"));
		// A plain idle with no settle: the row must go on the main looper alone.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1:site 906, 2:返回在线阅读, ", rows(list));
	}

	@Test
	public void providerTablesThroughTheirUris() throws Exception {
		launch();
		ContentResolver cr = app.getContentResolver();
		// table, its key column, another column
		String[][] tables = {{"site", "site_id", "site_name"}, {"feed_site", "site_id", "site_name"},
				{"downloading_site", "site_id", "site_name"}, {"history_item", "url", "title"},
				{"image_resource", "resource_id", "local_path"}, {"stock", "stock_code", "stock_name"}};
		// For each table, updating through the row URI must change exactly one row, reading it
		// back must give the new value, and deleting by key must remove one row.
		for (String[] t : tables) {
			Uri table = Uri.parse("content://com.zentetec.handlenews.provider/" + t[0]);
			ContentValues v = new ContentValues();
			v.put(t[1], "k1");
			v.put(t[2], "a");
			Uri row = cr.insert(table, v);
			assertEquals(t[0], row, cr.insert(table, v)); // get-or-create by the key
			v.put(t[2], "b");
			assertEquals(t[0], 1, cr.update(row, v, null, null));
			Cursor c = cr.query(row, new String[] {t[2]}, null, null, null);
			assertTrue(t[0], c.moveToFirst());
			assertEquals(t[0], "b", c.getString(0));
			c.close();
			assertEquals(t[0], 1, cr.delete(table, t[1] + "=?", new String[] {"k1"}));
		}
		ContentValues stock = new ContentValues();
		stock.put("stock_code", "600000");
		stock.put("stock_name", "浦发银行");
		cr.insert(Nanopage.Stock.CONTENT_URI, stock);
		ContentValues mine = new ContentValues();
		mine.put("stock_id", "600000");
		// The MyStock row holds only stock_id; the stock name read back must come from the Stock
		// row with that code.
		cr.insert(Nanopage.MyStock.CONTENT_URI, mine);
		Cursor c = cr.query(Nanopage.MyStock.CONTENT_URI, new String[] {"stock_code", "stock_name"}, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("浦发银行", c.getString(1));
		c.close();
		ContentValues user = new ContentValues();
		user.put("user_id", 7);
		user.put("name", "小王");
		cr.insert(Nanopage.WeiboUser.CONTENT_URI, user);
		ContentValues status = new ContentValues();
		status.put("timeline", 0);
		status.put("status_id", 1);
		status.put("user_id", 7);
		// The status row holds only user_id; the query on its URI must also return the name stored
		// on the WeiboUser row with that id.
		c = cr.query(cr.insert(Nanopage.WeiboStatus.CONTENT_URI, status), new String[] {"user_id", "name"}, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(7, c.getInt(0));
		assertEquals("小王", c.getString(1));
		c.close();
		ContentValues visit = new ContentValues();
		visit.put("article_id", "tag");
		visit.put("is_visited", 1);
		Uri visited = cr.insert(Nanopage.VisitRecord.CONTENT_URI, visit);
		// Visit records are get-or-create too: a second insert with the same article_id returns
		// the same URI, and one delete removes the row.
		assertEquals(visited, cr.insert(Nanopage.VisitRecord.CONTENT_URI, visit));
		assertEquals(1, cr.delete(Nanopage.VisitRecord.CONTENT_URI, "article_id=?", new String[] {"tag"}));
	}
}
