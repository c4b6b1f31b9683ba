/*
 * Drives the reader app from its launch under Robolectric. Each test opens a site cell in the
 * grid, then headlines, articles or pictures, and checks the views, toasts, preferences, started
 * intents and files that result. The helpers at the end supply the steps: start builds and sets up
 * the activity an intent names, next takes the intent the app last started, and settle and until
 * run the main looper while background work goes on in real threads. The singletons and the
 * registry outlive a single test, so freshProcess resets them before and after each one. wifi
 * sends a connectivity broadcast to put the device on wifi, and networkDown sends every request to
 * a port where nothing listens.
 */
package com.zentetec.handlenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.dorterix.nanopage.common.HttpAccess;
import com.dorterix.nanopage.common.Registry;
import com.dorterix.nanopage.engine.Site;
import com.dorterix.nanopage.engine.cache.CacheManager;
import com.dorterix.nanopage.feed.FeedSite;
import com.i9i8.provider.Nanopage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The reading jobs run from the app's start: headline lists, articles, pictures, history, visited
 * marks, prefetch with the speed test, diagnostics and the page cache; then the faults mended.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingJobsTest {

	/**
	 * Site names as the grid shows them; cell compares them with Site.getSiteName.
	 */
	private static final String ENGADGET = "Engadget", NEWS = "Top Stories-Google News U.S.";
	/**
	 * Headline titles. open matches them as prefixes of a row's text, so a row that ends in a date
	 * still matches.
	 */
	private static final String PHONE = "New phone announced", GALLERY = "Gallery: hands-on photos", AD = "Free news by SMS";
	/**
	 * Two articles of the NEWS list that come one after the other, so a fling or a D-pad press
	 * turns from one to the other.
	 */
	private static final String STORM = "Storm moves up the coast", MARKETS = "Markets close higher";

	/**
	 * Each test starts, and leaves the app, as a new process would: settings read again, the engine
	 * and the diagnostics saver set up for the run, no history, visits or registered pages in memory,
	 * no speed test yet.
	 */
	@Before
	@After
	public void freshProcess() {
		ReflectionHelpers.setStaticField(Utils.class, "sInited", false);
		PreferencesStore.isConfigLoaded = false;
		// Fresh instances are built through the constructor by reflection and replace the
		// singletons, so history and visits recorded in one test never show up in the next.
		ReflectionHelpers.setStaticField(HistoryManager.class, "instance", ReflectionHelpers.callConstructor(HistoryManager.class));
		ReflectionHelpers.setStaticField(VisitRecordManager.class, "instance", ReflectionHelpers.callConstructor(VisitRecordManager.class));
		ReflectionHelpers.setField(AppRuntime.getInstance(), "registry", new HashMap<String, Object>());
		// With -1 the first article opened in the prefetch test runs a speed test, so no earlier
		// test's run can count against the hourly limit.
		ReflectionHelpers.setField(AppRuntime.getInstance(), "lastSpeedTestTime", -1L);
	}

	/**
	 * Covers a site's list as plain rows with dates, with thumbnails and summaries after the
	 * setting, refresh, sort, the offline download and the offline-sites screen.
	 */
	@Test
	public void headlineListOfASite() throws Exception {
		Activity grid = StartApp.launch();
		Activity reader = cell(grid, ENGADGET);
		// A plain row is the title, two spaces and the date in parentheses, which is the form
		// title() strips.
		assertEquals(PHONE + "  (2011-05-12)", text(list(reader).getChildAt(0)));
		// BACK finishes only the reader, so the same grid can open the cell again inside
		// withThumbnails.
		key(reader, KeyEvent.KEYCODE_BACK);
		assertTrue(reader.isFinishing());
		Activity thumbs = withThumbnails(grid);
		// This is the latest toast after withThumbnails, so it is the one shown once the thumbnail
		// box was ticked in the settings.
		assertEquals("重新打开列表后生效", ShadowToast.getTextOfLatestToast());
		View row = list(thumbs).getChildAt(0);
		assertEquals("A new phone with a bigger screen.", ((TextView) row.findViewById(R.id.summary)).getText().toString());
		// Thumbnails load off the main thread, so until polls until the row's bitmap has the
		// 16-pixel width of the loaded image.
		until(() -> thumbnail(list(thumbs).getChildAt(0)) == 16);

		// Menu item 3 refreshes the list; the test waits until the toast that ends the refresh
		// appears.
		thumbs.onOptionsItemSelected(new RoboMenuItem(3));
		until(() -> "刷新完成".equals(ShadowToast.getTextOfLatestToast()));
		// newest first: the ad, which has no time, goes last; the choice is kept
		sort(thumbs, 1);
		assertEquals(GALLERY, title(list(thumbs).getChildAt(1)));
		assertEquals(AD, title(list(thumbs).getChildAt(3)));
		// The sort choice is stored in nanopage_config under headline_sort_method, so it survives
		// the list being closed.
		assertEquals("SORT_UPDATE_TIME", thumbs.getSharedPreferences("nanopage_config", 0).getString("headline_sort_method", null));

		wifi();
		thumbs.onOptionsItemSelected(new RoboMenuItem(1));
		assertEquals("正在下载离线新闻，可在离线阅读中查看进度", ShadowToast.getTextOfLatestToast());
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.zentetec.handlenews.ADD_DOWNLOAD_SITE", download.getAction());
		assertEquals("296", download.getStringExtra("site_id"));
		// Menu item 2 opens the offline-sites screen and finishes the reader.
		thumbs.onOptionsItemSelected(new RoboMenuItem(2));
		assertEquals(NanopageOfflineSitesActivity.class.getName(), next().getComponent().getClassName());
		assertTrue(thumbs.isFinishing());
	}

	/**
	 * A screen 200dp high cannot show every row, which gives the volume keys somewhere to scroll.
	 */
	@Test
	@Config(qualifiers = "w320dp-h200dp")
	public void volumeKeysPageTheHeadlines() throws Exception {
		Activity reader = withThumbnails(StartApp.launch());
		key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
		// settle runs 1.5 s of looper time, so the scroll started by the key has finished before
		// the position is read.
		settle();
		assertTrue(list(reader).getFirstVisiblePosition() > 0);
		key(reader, KeyEvent.KEYCODE_VOLUME_UP);
		settle();
		assertEquals(0, list(reader).getFirstVisiblePosition());
	}

	@Test
	public void headlinesOfTheStockBlockAndAFeed() throws Exception {
		Activity grid = StartApp.launch();
		Activity stocks = start(new Intent(grid, ChooseStocksActivity.class));
		// The stocks screen fills the Stock provider in the background, so the test waits until a
		// query returns rows before it types a code.
		until(() -> {
			try (Cursor c = stocks.getContentResolver().query(Nanopage.Stock.CONTENT_URI, null, null, null, null)) {
				return c.getCount() > 0;
			}
		});
		((TextView) stocks.findViewById(R.id.stock_code_query)).setText("600000");
		stocks.findViewById(R.id.add_btn).performClick();
		stocks.finish();
		// a feed as the catalogue's "add feed" leaves it
		FeedSitesManager.getInstance().addSite(new FeedSite("Engadget (Atom)", "http://feeds.example/engadget.atom"));
		try {
			// The grid is started again so that its cells include the stock block and the new
			// feed.
			grid = start(new Intent(grid, NanopageSitesActivity.class));
			Activity reader = cell(grid, "我的股票");
			// A stock row reads name, code, price and change, with no date suffix.
			assertEquals("浦发银行 600000 12.34 +1.20%", title(list(reader).getChildAt(0)));
			// The font button, which opens the sort dialog in other lists, is hidden for the stock
			// block.
			assertEquals(View.INVISIBLE, reader.findViewById(R.id.font_button).getVisibility());
			assertEquals("浦发银行(600000)", shown(open(reader, "浦发银行")));

			reader = cell(grid, "Engadget (Atom)");
			assertEquals(GALLERY, title(list(reader).getChildAt(1)));
			// an Atom entry keeps the link of its href
			Activity article = open(reader, PHONE);
			assertEquals("http://www.engadget.com/2011/05/12/phone/", article.getIntent().getStringExtra("snippet_url"));
			assertTrue(html(article).contains("A new phone with a bigger screen was announced today."));
			// Grid menu item 5 opens history. Tapping the feed's entry there must build its list
			// again with all three entries.
			grid.onOptionsItemSelected(new RoboMenuItem(5));
			Activity again = open(start(next()), "Engadget (Atom)");
			until(() -> list(again).getChildCount() == 3);
		} finally {
			// Removes the last site, which is the one added above if addSite appends.
			FeedSitesManager.getInstance().removeSite(FeedSitesManager.getInstance().getSiteSize() - 1);
		}
	}

	@Test
	public void headlinesOfAnOfflinePackage() throws Exception {
		Activity reader = cell(StartApp.launch(), ENGADGET);
		// what DownloadService runs for the reader's "download offline" (20 headlines, with images)
		((Site) AppRuntime.getInstance().get("snippet://296")).downloadOfflineFile(20, true);
		reader.onOptionsItemSelected(new RoboMenuItem(2));
		ExpandableListView packages = (ExpandableListView) start(next()).findViewById(R.id.default_links);
		packages.expandGroup(0);
		settle();
		// The child's flat list position counts the header of the expanded group, so it is
		// converted before the row is clicked.
		int p = packages.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
		packages.performItemClick(packages.getChildAt(p), p, packages.getItemIdAtPosition(p));
		Activity offline = start(next());
		until(() -> list(offline).getChildCount() == 3);
		assertEquals("Engadget（离线）", ((TextView) offline.findViewById(R.id.myTitle)).getText().toString());
		// thumbnails and pictures come from the package's files
		until(() -> thumbnail(list(offline).getChildAt(0)) == 16);
		assertTrue(html(open(offline, PHONE)).contains("A new phone with a bigger screen was announced today."));
		Activity viewer = open(offline, GALLERY);
		until(() -> picture(viewer) == 48);
	}

	@Test
	public void readAnArticle() throws Exception {
		Activity art = open(cell(StartApp.launch(), NEWS), STORM);
		// the gestures help shows on the first article
		ShadowDialog.getLatestDialog().findViewById(R.id.close_button).performClick();
		assertEquals(STORM, shown(art));
		// the next page of a two-page article, through its link
		Matcher link = Pattern.compile("href=\"([^\"]+)\">下一页").matcher(html(art));
		assertTrue(link.find());
		// The shadow WebView never follows a link, so the client's shouldOverrideUrlLoading is
		// called as a tap on the link would call it.
		shadowOf(web(art)).getWebViewClient().shouldOverrideUrlLoading(web(art), link.group(1).replace("&amp;", "&"));
		until(() -> html(art).contains("Residents are advised to stay indoors."));
		// next and previous by fling, then by D-pad once it is on in the article settings
		fling(web(art), 300, 10);
		until(() -> MARKETS.equals(shown(art)));
		fling(web(art), 10, 300);
		until(() -> STORM.equals(shown(art)));
		// Article settings sit behind menu item 7. Until the trackball setting is ticked there,
		// D-pad keys do not turn articles.
		setting(art, 7, "enable_trace_ball_turn_page");
		key(art, KeyEvent.KEYCODE_DPAD_RIGHT);
		until(() -> MARKETS.equals(shown(art)));
		// MARKETS is the last article here, so a second press shows a toast and does not turn the
		// page.
		key(art, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("已经是最后一篇", ShadowToast.getTextOfLatestToast());
		key(art, KeyEvent.KEYCODE_DPAD_LEFT);
		until(() -> STORM.equals(shown(art)));

		art.findViewById(R.id.font_button).performClick();
		art.findViewById(R.id.font_larger_button).performClick();
		// The larger size is stored as 3 in web_font_size and is applied to the WebView as
		// TextSize.LARGER.
		assertEquals(3, art.getSharedPreferences("nanopage_config", 0).getInt("web_font_size", 0));
		assertEquals(WebSettings.TextSize.LARGER, web(art).getSettings().getTextSize());
		// A double tap switches to fullscreen and saves the state in is_fullscreen.
		doubleTap(web(art));
		assertEquals("已切换全屏，双击可恢复", ShadowToast.getTextOfLatestToast());
		assertTrue(art.getSharedPreferences("nanopage_config", 0).getBoolean("is_fullscreen", false));
		// dispatchKeyEvent returns true because the article consumes the volume key itself.
		assertTrue(art.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));

		// an image: saved to the downloads folder with a notice that opens it, and its original
		String image = "http://img.newsfeed.example/img.php?id=343_1";
		// Item 0 of the image's context menu saves the file; the test waits until the downloads
		// folder holds one file and notification 4 exists.
		imageMenu(art, image).performIdentifierAction(0, 0);
		File downloads = new File(Environment.getExternalStorageDirectory(), "dorterix/downloads");
		until(() -> downloads.list() != null && downloads.list().length == 1);
		NotificationManager notices = (NotificationManager) art.getSystemService(Context.NOTIFICATION_SERVICE);
		until(() -> shadowOf(notices).getNotification(4) != null);
		assertEquals("image/*", shadowOf(shadowOf(notices).getNotification(4).contentIntent).getSavedIntent().getType());
		// Item 1 opens the image's source URL.
		imageMenu(art, image).performIdentifierAction(1, 0);
		assertEquals("http://news.google.com/news/1_0.jpg", next().getDataString());

		// Menu item 1 opens the article's page in a viewer.
		art.onOptionsItemSelected(new RoboMenuItem(1));
		assertEquals("http://news.google.com/news/1", next().getDataString());
		// Share text is the title, the URL and a signature line, sent through a chooser that
		// chosen() unwraps.
		art.onOptionsItemSelected(new RoboMenuItem(3));
		assertEquals(STORM + "\nhttp://news.google.com/news/1\n（来自新闻阅读器）", chosen().getStringExtra(Intent.EXTRA_TEXT));
		// Item 6 shares the article's body text, not its link.
		art.onOptionsItemSelected(new RoboMenuItem(6));
		assertTrue(chosen().getStringExtra(Intent.EXTRA_TEXT).contains("A storm is moving up the east coast."));
		art.onOptionsItemSelected(new RoboMenuItem(8));
		Intent weibo = next();
		assertEquals(WriteWeiboActivity.class.getName(), weibo.getComponent().getClassName());
		assertEquals(STORM, weibo.getStringExtra(Intent.EXTRA_SUBJECT));
		// Item 2 mails feedback to the address in EXTRA_EMAIL.
		art.onOptionsItemSelected(new RoboMenuItem(2));
		assertEquals("feedback@example.com", chosen().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		art.onOptionsItemSelected(new RoboMenuItem(4));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		// Item 7 starts a screen with which set to 2.
		art.onOptionsItemSelected(new RoboMenuItem(7));
		assertEquals(2, next().getIntExtra("which", 0));
		key(art, KeyEvent.KEYCODE_BACK);
		assertTrue(art.isFinishing());
		// BACK finishes the article without starting another screen, so the queue of started
		// intents is empty.
		assertNull(next());
	}

	@Test
	public void picturesOfAnImageHeadline() throws Exception {
		ViewImageActivity viewer = (ViewImageActivity) open(newestFirstWithThumbnails(), GALLERY);
		until(() -> picture(viewer) == 48);
		View screen = viewer.findViewById(R.id.rootLayout);
		fling(screen, 300, 10);
		// mCurrentIndex counts pictures within the current headline, so 1 is the second picture.
		until(() -> viewer.mCurrentIndex == 1);
		// past the last picture the next image headline follows; the button goes back a headline
		fling(screen, 300, 10);
		until(() -> "Gallery: launch event".equals(ShadowToast.getTextOfLatestToast()));
		// After moving to the next gallery headline, the index starts again at its first picture.
		assertEquals(0, viewer.mCurrentIndex);
		viewer.findViewById(R.id.prev_image).performClick();
		until(() -> GALLERY.equals(ShadowToast.getTextOfLatestToast()));
		fling(screen, 10, 300);
		assertEquals("已经是第一张", ShadowToast.getTextOfLatestToast());

		ImageViewTouch image = (ImageViewTouch) viewer.findViewById(R.id.image);
		doubleTap(screen);
		// A double tap zooms to 3x and the second one goes back to 1x. Between them a drag moves
		// the zoomed image.
		assertEquals(3f, image.getScale(), 0.01f);
		float[] before = new float[9], after = new float[9];
		image.getImageMatrix().getValues(before);
		long t = SystemClock.uptimeMillis();
		// Seven events: a down, five moves and an up. x goes from 210 down to 150 in steps of 10,
		// a leftward drag of 60 pixels.
		for (int i = 0; i <= 6; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, action, 210 - 10 * i, 100, 0));
		}
		image.getImageMatrix().getValues(after);
		// Index 2 of the matrix values is the x translation, so a smaller value means the image
		// moved left with the finger.
		assertTrue(after[2] < before[2]);
		doubleTap(screen);
		assertEquals(1f, image.getScale(), 0.01f);

		// Item 0 saves into the images folder. Saving the same picture again gives a different
		// toast, and item 1 opens the picture's URL.
		pictureMenu(viewer, 0);
		String saved = "图片已保存到 " + Environment.getExternalStorageDirectory() + "/dorterix/images/";
		until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(saved));
		pictureMenu(viewer, 0);
		until(() -> "图片已经保存过了".equals(ShadowToast.getTextOfLatestToast()));
		pictureMenu(viewer, 1);
		assertEquals("http://www.engadget.com/2011/05/12/gallery/2_1.jpg", next().getDataString());
		key(viewer, KeyEvent.KEYCODE_BACK);
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void historyReopensEachKindAtItsItem() throws Exception {
		Activity reader = newestFirstWithThumbnails();
		// Each opened item goes into history. The newest entry comes first, and the site opened
		// first ends up third.
		open(reader, AD).finish();
		open(reader, GALLERY).finish();
		key(reader, KeyEvent.KEYCODE_BACK);
		Activity history = history();
		assertEquals(GALLERY, text(list(history).getChildAt(0)));
		assertEquals(AD, text(list(history).getChildAt(1)));
		assertEquals(ENGADGET, text(list(history).getChildAt(2)));

		// Reopened from history, the site's list goes back to the sites grid, because no grid
		// started it here.
		key(open(history, ENGADGET), KeyEvent.KEYCODE_BACK);
		assertEquals(NanopageSitesActivity.class.getName(), next().getComponent().getClassName());
		ViewImageActivity viewer = (ViewImageActivity) open(history, GALLERY);
		until(() -> picture(viewer) == 48);
		// The viewer opens at the gallery's place among the site's image headlines, not at the
		// first one.
		assertEquals(GALLERY, viewer.mImageHeadlines.get(viewer.mCurrentIndexInSite).getTitle());
		Activity article = open(history, AD);
		assertEquals(AD, shown(article));
		// The article reopened from history still turns back to its neighbour in the newest-first
		// list.
		fling(web(article), 10, 300);
		until(() -> "Gallery: launch event".equals(shown(article)));
		key(article, KeyEvent.KEYCODE_BACK);
		assertEquals(NanopageReaderActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void visitedHeadlinesAreGreyWhenTheListOpensAgain() throws Exception {
		Activity grid = StartApp.launch();
		Activity reader = cell(grid, NEWS);
		Activity article = open(reader, STORM);
		article.finish();
		key(reader, KeyEvent.KEYCODE_BACK);
		Activity again = cell(grid, NEWS);
		int grey = again.getResources().getColor(R.color.gray);
		// Visited rows are drawn in gray, and until waits for the list to apply the visit marks.
		until(() -> ((TextView) list(again).getChildAt(0).findViewById(R.id.link_name)).getCurrentTextColor() == grey);
		// a link to it with a tracking value is the same article
		assertTrue(VisitRecordManager.getInstance().isVisited(article.getIntent().getStringExtra("snippet_url") + "&fuv=12"));
	}

	@Test
	public void prefetchSpeedTestDiagnosticsAndPageCache() throws Exception {
		wifi();
		Activity reader = withThumbnails(StartApp.launch());
		Activity article = open(reader, PHONE);
		// Registry returns the cache instance the app itself uses, so the test sees the app's own
		// entries.
		CacheManager cache = (CacheManager) Registry.get("CacheManager");
		// on wifi the three headlines after the one read are fetched ahead
		until(() -> cache.isCached(target("http://www.engadget.com/2011/05/11/gallery/")));
		// The speed test leaves both a stored time and one record in data.db.
		until(() -> article.getSharedPreferences("nanopage_config", 0).getLong("last_speed_test", 0) > 0);
		until(() -> speedRecords() == 1);
		// the page cache keeps its copy when the server says it is unchanged
		Object copy = cache.load(target("http://www.engadget.com/2011/05/12/phone/")).getObj();
		article.finish();
		Activity again = open(reader, PHONE);
		until(() -> PHONE.equals(shown(again)));
		// assertSame shows that the cached object was kept, not replaced by a new copy after the
		// second load.
		assertSame(copy, cache.load(target("http://www.engadget.com/2011/05/12/phone/")).getObj());
		// the speed test runs at most once an hour
		assertEquals(1, speedRecords());
	}

	// ---- faults mended ----

	@Test
	public void articleTurnedToWhileItIsPrefetchedIsShown() throws Exception {
		Activity art = open(cell(StartApp.launch(), NEWS), STORM);
		// the page cache's lock holds the prefetch of the next article (3 s on) inside its fetch
		synchronized (Registry.get("CacheManager")) {
			// 3.5 s is longer than the 3 s delay, so the prefetch is already waiting when the
			// fling asks for the same article.
			Thread.sleep(3500);
			fling(web(art), 300, 10);
		}
		until(() -> MARKETS.equals(shown(art)));
	}

	@Test
	public void articleRestoredFromTheSavedListKeepsItsSitesKey() throws Exception {
		ListView list = list(cell(StartApp.launch(), NEWS));
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The article is built through a controller and not through start, so that recreate() can
		// be called on it.
		ActivityController<NanopageArticleActivity> art = Robolectric.buildActivity(NanopageArticleActivity.class, next()).setup();
		settle();
		// a turn of the screen rebuilds the article from the list page the reader saved
		art.recreate();
		settle();
		assertNull(AppRuntime.getInstance().get("page://widget"));
		assertNotNull(AppRuntime.getInstance().get("page://343"));
	}

	@Test
	public void historyOpensPicturesFromTheRegisteredPageWithoutNetwork() throws Exception {
		Activity reader = cell(StartApp.launch(), ENGADGET);
		open(reader, GALLERY).finish();
		key(reader, KeyEvent.KEYCODE_BACK);
		Activity history = history();
		// try-with-resources puts the proxy back even when an assertion fails.
		try (AutoCloseable down = networkDown()) {
			list(history).performItemClick(list(history).getChildAt(0), 0, 0);
			Intent pictures = next();
			assertEquals(ViewImageActivity.class.getName(), pictures.getComponent().getClassName());
			// Position 1 is GALLERY's row in ENGADGET's unsorted list, so the viewer can be
			// started from the registered page with no fetch.
			assertEquals(1, pictures.getIntExtra("position", -1));
		}
	}

	@Test
	public void listAndArticleClosedWhileTheyLoadLeaveNoTimerRunning() throws Exception {
		Activity reader = cell(StartApp.launch(), NEWS);
		list(reader).performItemClick(list(reader).getChildAt(0), 0, 0);
		// The article's intent is only taken from the queue. Both screens are then built fresh
		// inside closedWhileLoading.
		Intent article = next();
		closedWhileLoading(reader.getIntent());
		closedWhileLoading(article);
	}

	// ---- error paths ----

	@Test
	public void withoutNetworkTheListAndTheFirstArticleSaySo() throws Exception {
		Activity reader = cell(StartApp.launch(), NEWS);
		try (AutoCloseable down = networkDown()) {
			// The list's own first dialog is kept, so the wait below waits for a different, new
			// dialog.
			Dialog start = ShadowDialog.getLatestDialog();
			reader.onOptionsItemSelected(new RoboMenuItem(3));
			until(() -> ShadowDialog.getLatestDialog() != start);
			AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("网络错误", shadowOf(error).getTitle().toString());
			// closing it leaves the list; on the first article it leaves the article
			error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			// Running the looper carries out the work the button click posted before the test
			// checks the result.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(reader.isFinishing());
			// Timers alive before the article opens are left out, so only its own progress timer
			// is watched.
			Set<Thread> before = timers();
			Activity art = open(reader, STORM);
			until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != error);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(art.isFinishing());
			// its progress stopped with the error
			until(() -> {
				Set<Thread> progress = timers();
				progress.removeAll(before);
				return progress.isEmpty();
			});
		}
	}

	// ---- the jobs' screens and what they show ----

	/** Engadget's list after thumbnails and summaries are turned on in its settings: the page with its ad. */
	static Activity withThumbnails(Activity grid) throws Exception {
		Activity reader = cell(grid, ENGADGET);
		// Menu item 4 opens the site's settings. The list is opened again so the returned reader
		// is built with the setting on.
		setting(reader, 4, "show_thumbnails");
		key(reader, KeyEvent.KEYCODE_BACK);
		return cell(grid, ENGADGET);
	}

	/** That list sorted newest first: the galleries come before the ad, unlike in the page. */
	static Activity newestFirstWithThumbnails() throws Exception {
		Activity reader = withThumbnails(StartApp.launch());
		sort(reader, 1);
		assertEquals(GALLERY, title(list(reader).getChildAt(1)));
		return reader;
	}

	static Activity history() throws Exception {
		// Item 5 on a newly launched grid opens history.
		StartApp.launch().onOptionsItemSelected(new RoboMenuItem(5));
		return start(next());
	}

	/** Opens the grid cell of the named site. */
	static Activity cell(Activity grid, String name) throws Exception {
		GridView cells = (GridView) grid.findViewById(R.id.sites);
		// The loop stops at count - 1, so the grid's last adapter item is never compared.
		for (int p = 0; p < cells.getAdapter().getCount() - 1; p++) {
			if (((Site) cells.getAdapter().getItem(p)).getSiteName().equals(name)) {
				// The position is also passed as the item id.
				cells.performItemClick(cells.getChildAt(p), p, p);
				Activity reader = start(next());
				// The reader is returned only once at least one headline row exists.
				until(() -> list(reader).getChildCount() > 0);
				return reader;
			}
		}
		throw new AssertionError(name);
	}

	static ListView list(Activity a) {
		// The history screen keeps its rows in a list with a different id.
		return (ListView) a.findViewById(a instanceof HistoryActivity ? R.id.historyitems : R.id.headlines);
	}

	/** Taps the row whose text starts with title, and runs what that starts. */
	static Activity open(Activity a, String title) throws Exception {
		ListView list = list(a);
		// Only rows laid out as children are searched, so a title scrolled out of view ends in the
		// AssertionError.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i)).startsWith(title)) {
				// A child index counts from the first visible row, so adding that row's position
				// gives the adapter position.
				int p = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), p, p);
				return start(next());
			}
		}
		throw new AssertionError(title);
	}

	/** The first text of a view. */
	static String text(View v) {
		// Depth first, so in a row with a title above a summary, the title's text is returned.
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String t = text(((ViewGroup) v).getChildAt(i));
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** A headline row's title without its date. */
	static String title(View row) {
		// Removes two spaces and a parenthesised tail: "New phone announced  (2011-05-12)" gives
		// "New phone announced".
		return text(row).replaceFirst("  \\(.*\\)$", "");
	}

	static int thumbnail(View row) {
		// There is no null check, so the row must already hold a bitmap drawable or the call
		// throws.
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.thumbnail)).getDrawable()).getBitmap().getWidth();
	}

	static int picture(Activity viewer) {
		BitmapDrawable d = (BitmapDrawable) ((ImageView) viewer.findViewById(R.id.image)).getDrawable();
		// 0 while no drawable is set, so until keeps polling and does not throw.
		return d == null ? 0 : d.getBitmap().getWidth();
	}

	static WebView web(Activity article) {
		// The flipper's current child is the article on screen, so after a turn this returns the
		// new view.
		return (WebView) ((ViewFlipper) article.findViewById(R.id.flipper)).getCurrentView();
	}

	static String html(Activity article) {
		ShadowWebView.LoadDataWithBaseURL last = shadowOf(web(article)).getLastLoadDataWithBaseURL();
		// An empty string when nothing was loaded, so contains and the title regex simply fail.
		return last == null ? "" : last.data;
	}

	/** The title of the article the current view shows. */
	static String shown(Activity article) {
		Matcher m = Pattern.compile("<title>(.*?)</title>").matcher(html(article));
		return m.find() ? m.group(1) : null;
	}

	/** What the chooser just started offers to send. */
	static Intent chosen() {
		return (Intent) next().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	static String target(String url) throws Exception {
		return "http://pages.sitehost.example/rn.php?version=2_0&url=" + URLEncoder.encode(url, "UTF-8") + "&result_type=chtml";
	}

	/** Speed records in data.db: "s", version, time, "o", network, md5 of the url, bytes, milliseconds. */
	static int speedRecords() throws Exception {
		File db = RuntimeEnvironment.getApplication().getFileStreamPath("data.db");
		if (!db.exists()) {
			return 0;
		}
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		// data.db is gzip-compressed text, so the whole file is decompressed before matching.
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(db))) {
			in.transferTo(records);
		}
		// MULTILINE anchors each match to one line, so each speed record of 32768 bytes on WIFI
		// counts once.
		Matcher m = Pattern.compile("^s\\t2\\.1\\t\\d+\\to\\tWIFI\\t\\w+\\t32768\\t\\d+$", Pattern.MULTILINE).matcher(records.toString("UTF-8"));
		int n = 0;
		while (m.find()) {
			n++;
		}
		return n;
	}

	/** The live threads of java.util.Timer, which the list's and the article's progress run on. */
	static Set<Thread> timers() {
		Set<Thread> timers = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// java.util.Timer names its threads "Timer-" followed by a number.
			if (t.getName().startsWith("Timer-")) {
				timers.add(t);
			}
		}
		return timers;
	}

	/**
	 * Runs the screen an intent names and closes it while the page cache's lock holds its load
	 * inside the fetch; the one timer its progress started ends with it.
	 */
	static void closedWhileLoading(Intent intent) throws Exception {
		Set<Thread> before = timers();
		// The lock is held while the screen is built and destroyed, so the screen goes away while
		// its load is still blocked.
		synchronized (Registry.get("CacheManager")) {
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
			Set<Thread> progress = timers();
			progress.removeAll(before);
			// Exactly one new timer thread must have started with the screen.
			assertEquals(1, progress.size());
			screen.pause().stop().destroy();
			// The lock is still held, so the timer cannot end because the load finished; it must
			// end because the screen was destroyed.
			until(() -> !progress.iterator().next().isAlive());
		}
	}

	// ---- a user's hands, and the host's part ----

	static void settle() throws InterruptedException {
		// Fifteen rounds of 100 ms looper time and a 60 ms real sleep: 1.5 s of main-thread time
		// while background threads post their results.
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(60);
		}
	}

	static void until(Callable<Boolean> done) throws Exception {
		// Up to 100 polls, about 10 s. The condition is checked once more at the end, so a timeout
		// fails the test.
		for (int i = 0; i < 100 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		assertTrue(done.call());
	}

	static Intent next() {
		// Takes the oldest started intent not yet taken; null when there is none.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static Activity start(Intent intent) throws Exception {
		// setup() takes the activity through create, start and resume, then settle lets its
		// loading run.
		Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		settle();
		return a;
	}

	static void key(Activity a, int code) {
		// A down followed by an up makes a full press, as key handlers that act on the up expect.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** Opens the settings a menu item leads to and ticks the check box of key there. */
	static void setting(Activity from, int menuId, String key) throws Exception {
		from.onOptionsItemSelected(new RoboMenuItem(menuId));
		PreferenceActivity settings = (PreferenceActivity) start(next());
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				// A click toggles the box, so this ticks only a box that starts clear.
				list.performItemClick(list.getChildAt(i), i, i);
			}
		}
		settings.finish();
	}

	static void sort(Activity reader, int which) {
		// In a headline list the font button opens the sort dialog.
		reader.findViewById(R.id.font_button).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(dialog.getListView().getChildAt(which), which, which);
		// The positive button confirms the choice, and idle runs what it posted.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void fling(View v, float from, float to) {
		long t = SystemClock.uptimeMillis();
		// Three events within 40 ms across the span, for example 300, 155 and 10, fast enough for
		// a fling.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, 100, 0));
	}

	static void doubleTap(View v) {
		long t = SystemClock.uptimeMillis();
		// Two 10 ms taps 100 ms apart, inside the platform's double-tap timeout.
		for (long at : new long[] {t, t + 100}) {
			v.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100, 100, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, 100, 100, 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ContextMenuBuilder imageMenu(Activity article, String image) {
		// The hit test result makes the WebView build the context menu it shows for a press on
		// that image.
		shadowOf(web(article)).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
		ContextMenuBuilder menu = new ContextMenuBuilder(article);
		web(article).createContextMenu(menu);
		return menu;
	}

	/** Long-presses the picture and picks an item of the list that shows. */
	static void pictureMenu(Activity viewer, int item) {
		View screen = viewer.findViewById(R.id.rootLayout);
		long t = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// One second of looper time with the finger down passes the long-press timeout, so the
		// list appears before the up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 100, 0));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(dialog.getListView().getChildAt(item), item, item);
	}

	/** The connection drops: every request goes to a port nothing listens on, until closed. */
	static AutoCloseable networkDown() throws Exception {
		// Binding to port 0 and closing again gives a port that is known to be free, so
		// connections to it are refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		HttpAccess.setProxy("127.0.0.1", closed.getLocalPort());
		// Closing the returned resource clears the proxy again.
		return () -> HttpAccess.setProxy(null, null);
	}

	/** The host's part: the device is on wifi, as the sticky connectivity broadcast tells the app. */
	static void wifi() throws Exception {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The type name is set to "WIFI" because speedRecords only counts records whose network
		// field is WIFI.
		ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		// The broadcast lets the app's receivers see the change, and settle runs them.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		settle();
	}
}
