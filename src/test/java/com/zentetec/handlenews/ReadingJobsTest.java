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
import android.content.Context;
import android.content.Intent;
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
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ZoomButtonsController;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.dorterix.nanopage.common.HttpAccess;
import com.dorterix.nanopage.common.Registry;
import com.dorterix.nanopage.engine.Site;
import com.dorterix.nanopage.engine.cache.CacheManager;
import com.dorterix.nanopage.feed.FeedSite;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.SequenceInputStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The reading jobs run from the app's start: headline lists, articles, pictures, history, visited
 * marks, prefetch with the speed test, diagnostics and the page cache; then the faults mended.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReadingJobsTest.RealZoomButtons.class)
public class ReadingJobsTest {

	/** Robolectric's own shadow leaves ZoomButtonsController without controls; the real class works. */
	@Implements(ZoomButtonsController.class)
	public static class RealZoomButtons {
	}

	private static final String GALLERY = "Gallery: hands-on photos", PHONE = "New phone announced";

	/**
	 * Each test starts as a new process would: settings read again, the engine and the diagnostics
	 * saver set up for this run, no history, visits or registered pages in memory, no speed test yet.
	 */
	@Before
	public void freshProcess() {
		ReflectionHelpers.setStaticField(Utils.class, "sInited", false);
		PreferencesStore.isConfigLoaded = false;
		ReflectionHelpers.setStaticField(HistoryManager.class, "instance", ReflectionHelpers.callConstructor(HistoryManager.class));
		ReflectionHelpers.setStaticField(VisitRecordManager.class, "instance", ReflectionHelpers.callConstructor(VisitRecordManager.class));
		ReflectionHelpers.setField(AppRuntime.getInstance(), "registry", new java.util.HashMap<String, Object>());
		ReflectionHelpers.setField(AppRuntime.getInstance(), "lastSpeedTestTime", -1L);
	}

	@Test
	public void headlineListOfASite() throws Exception {
		Activity reader = cell(StartApp.launch(), "Engadget");
		ListView list = list(reader);
		assertEquals(PHONE + "  (2011-05-12)", text(list.getChildAt(0)));
		// headline settings: thumbnails and summaries on, seen once the list is opened again
		setting(reader, 4, "show_thumbnails");
		assertEquals("重新打开列表后生效", ShadowToast.getTextOfLatestToast());
		key(reader, KeyEvent.KEYCODE_BACK);
		assertTrue(reader.isFinishing());
		ListView thumbs = list(reader = cell(StartApp.launch(), "Engadget"));
		assertEquals("A new phone with a bigger screen.", ((TextView) thumbs.getChildAt(0).findViewById(R.id.summary)).getText().toString());
		until(() -> thumbnail(thumbs.getChildAt(0)) == 16);
		list = thumbs;

		reader.onOptionsItemSelected(new RoboMenuItem(3));
		until(() -> "刷新完成".equals(ShadowToast.getTextOfLatestToast()));
		// newest first: the ad, which has no time, goes last; the choice is kept
		sort(reader, 1);
		assertEquals(GALLERY, title(list.getChildAt(1)));
		assertEquals("SORT_UPDATE_TIME", reader.getSharedPreferences("nanopage_config", 0).getString("headline_sort_method", null));

		wifi();
		reader.onOptionsItemSelected(new RoboMenuItem(1));
		assertEquals("正在下载离线新闻，可在离线阅读中查看进度", ShadowToast.getTextOfLatestToast());
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.zentetec.handlenews.ADD_DOWNLOAD_SITE", download.getAction());
		assertEquals("296", download.getStringExtra("site_id"));
		reader.onOptionsItemSelected(new RoboMenuItem(2));
		assertEquals(NanopageOfflineSitesActivity.class.getName(), next().getComponent().getClassName());
		assertTrue(reader.isFinishing());
	}

	@Test
	@Config(qualifiers = "w320dp-h200dp")
	public void volumeKeysPageTheHeadlines() throws Exception {
		Activity reader = cell(StartApp.launch(), "Engadget");
		setting(reader, 4, "show_thumbnails");
		key(reader, KeyEvent.KEYCODE_BACK);
		reader = cell(StartApp.launch(), "Engadget");
		ListView list = list(reader);
		key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
		settle();
		assertTrue(list.getFirstVisiblePosition() > 0);
		key(reader, KeyEvent.KEYCODE_VOLUME_UP);
		settle();
		assertEquals(0, list.getFirstVisiblePosition());
	}

	@Test
	public void headlinesOfAFeedAndTheStockBlock() throws Exception {
		Activity grid = StartApp.launch();
		Activity stocks = start(new Intent(grid, ChooseStocksActivity.class));
		until(() -> stocks.getContentResolver().query(com.i9i8.provider.Nanopage.Stock.CONTENT_URI, null, null, null, null).getCount() > 0);
		((TextView) stocks.findViewById(R.id.stock_code_query)).setText("600000");
		stocks.findViewById(R.id.add_btn).performClick();
		stocks.finish();
		FeedSite feed = new FeedSite("Engadget (Atom)", "http://feeds.example/engadget.atom");
		FeedSitesManager.getInstance().addSite(feed);
		try {
			grid = start(new Intent(grid, NanopageSitesActivity.class));
			Activity reader = cell(grid, "我的股票");
			assertEquals("浦发银行 600000 12.34 +1.20%", title(list(reader).getChildAt(0)));
			assertEquals(View.INVISIBLE, reader.findViewById(R.id.font_button).getVisibility());
			assertEquals("浦发银行(600000)", shown(open(reader, "浦发银行")));
			// an Atom entry keeps the link of its href
			reader = cell(grid, "Engadget (Atom)");
			assertEquals(GALLERY, title(list(reader).getChildAt(1)));
			Activity article = open(reader, PHONE);
			assertEquals("http://www.engadget.com/2011/05/12/phone/", article.getIntent().getStringExtra("snippet_url"));
			assertTrue(html(article).contains("A new phone with a bigger screen was announced today."));
		} finally {
			FeedSitesManager.getInstance().removeSite(FeedSitesManager.getInstance().getSiteSize() - 1);
		}
	}

	@Test
	public void headlinesOfAnOfflinePackage() throws Exception {
		Activity reader = cell(StartApp.launch(), "Engadget");
		// what DownloadService runs for the reader's "download offline" (extras: 20 headlines, images)
		((Site) AppRuntime.getInstance().get("snippet://296")).downloadOfflineFile(20, true);
		reader.onOptionsItemSelected(new RoboMenuItem(2));
		Activity issues = start(next());
		ExpandableListView packages = (ExpandableListView) issues.findViewById(R.id.default_links);
		packages.expandGroup(0);
		settle();
		int p = packages.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
		packages.performItemClick(packages.getChildAt(p), p, packages.getItemIdAtPosition(p));
		Activity offline = start(next());
		until(() -> list(offline).getChildCount() == 3);
		assertEquals("Engadget（离线）", ((TextView) offline.findViewById(R.id.myTitle)).getText().toString());
		// thumbnails and pictures come from the package's files
		until(() -> thumbnail(list(offline).getChildAt(0)) == 16);
		assertTrue(html(open(offline, PHONE)).contains("A new phone with a bigger screen was announced today."));
		ViewImageActivity viewer = (ViewImageActivity) open(offline, GALLERY);
		until(() -> picture(viewer) == 48);
	}

	@Test
	public void readAnArticle() throws Exception {
		Activity art = open(cell(StartApp.launch(), "Top Stories-Google News U.S."), "Storm moves up the coast");
		ShadowDialog.getLatestDialog().findViewById(R.id.close_button).performClick();
		assertEquals("Storm moves up the coast", shown(art));
		// the next page of a two-page article, through its link
		Matcher link = Pattern.compile("href=\"([^\"]+)\">下一页").matcher(html(art));
		assertTrue(link.find());
		shadowOf(web(art)).getWebViewClient().shouldOverrideUrlLoading(web(art), link.group(1).replace("&amp;", "&"));
		until(() -> html(art).contains("Residents are advised to stay indoors."));
		// next and previous by fling, then by D-pad once it is on in the article settings
		fling(web(art), 300, 10);
		until(() -> "Markets close higher".equals(shown(art)));
		fling(web(art), 10, 300);
		until(() -> "Storm moves up the coast".equals(shown(art)));
		setting(art, 7, "enable_trace_ball_turn_page");
		key(art, KeyEvent.KEYCODE_DPAD_RIGHT);
		until(() -> "Markets close higher".equals(shown(art)));
		key(art, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("已经是最后一篇", ShadowToast.getTextOfLatestToast());
		key(art, KeyEvent.KEYCODE_DPAD_LEFT);
		until(() -> "Storm moves up the coast".equals(shown(art)));

		art.findViewById(R.id.font_button).performClick();
		art.findViewById(R.id.font_larger_button).performClick();
		assertEquals(3, art.getSharedPreferences("nanopage_config", 0).getInt("web_font_size", 0));
		assertEquals(android.webkit.WebSettings.TextSize.LARGER, web(art).getSettings().getTextSize());
		doubleTap(web(art));
		assertEquals("已切换全屏，双击可恢复", ShadowToast.getTextOfLatestToast());
		assertTrue(art.getSharedPreferences("nanopage_config", 0).getBoolean("is_fullscreen", false));
		assertTrue(art.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));

		// an image: saved to the downloads folder with a notice that opens it, and its original
		String image = "http://img.newsfeed.example/img.php?id=343_1";
		imageMenu(art, image).performIdentifierAction(0, 0);
		File downloads = new File(Environment.getExternalStorageDirectory(), "dorterix/downloads");
		until(() -> downloads.list() != null && downloads.list().length == 1);
		android.app.NotificationManager nm = (android.app.NotificationManager) art.getSystemService(Context.NOTIFICATION_SERVICE);
		until(() -> shadowOf(nm).getNotification(4) != null);
		assertEquals("image/*", shadowOf(shadowOf(nm).getNotification(4).contentIntent).getSavedIntent().getType());
		imageMenu(art, image).performIdentifierAction(1, 0);
		assertEquals("http://news.google.com/news/1_0.jpg", next().getDataString());

		art.onOptionsItemSelected(new RoboMenuItem(1));
		assertEquals("http://news.google.com/news/1", next().getDataString());
		art.onOptionsItemSelected(new RoboMenuItem(3));
		assertEquals("Storm moves up the coast\nhttp://news.google.com/news/1\n（来自新闻阅读器）", shared().getStringExtra(Intent.EXTRA_TEXT));
		art.onOptionsItemSelected(new RoboMenuItem(6));
		assertTrue(shared().getStringExtra(Intent.EXTRA_TEXT).contains("A storm is moving up the east coast."));
		art.onOptionsItemSelected(new RoboMenuItem(8));
		Intent weibo = next();
		assertEquals(WriteWeiboActivity.class.getName(), weibo.getComponent().getClassName());
		assertEquals("Storm moves up the coast", weibo.getStringExtra(Intent.EXTRA_SUBJECT));
		art.onOptionsItemSelected(new RoboMenuItem(2));
		assertEquals("feedback@example.com", shared().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		art.onOptionsItemSelected(new RoboMenuItem(4));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		art.onOptionsItemSelected(new RoboMenuItem(7));
		assertEquals(2, next().getIntExtra("which", 0));
		key(art, KeyEvent.KEYCODE_BACK);
		assertTrue(art.isFinishing());
		assertNull(next());
	}

	@Test
	public void picturesOfAnImageHeadline() throws Exception {
		Activity reader = newestFirstWithThumbnails();
		ViewImageActivity viewer = (ViewImageActivity) open(reader, GALLERY);
		until(() -> picture(viewer) == 48);
		View screen = viewer.findViewById(R.id.rootLayout);
		fling(screen, 300, 10);
		until(() -> viewer.mCurrentIndex == 1);
		// past the last picture the next image headline follows
		fling(screen, 300, 10);
		until(() -> "Gallery: launch event".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, viewer.mCurrentIndex);
		viewer.findViewById(R.id.prev_image).performClick();
		until(() -> GALLERY.equals(ShadowToast.getTextOfLatestToast()));
		fling(screen, 10, 300);
		assertEquals("已经是第一张", ShadowToast.getTextOfLatestToast());
		doubleTap(screen);
		assertEquals(3f, ((ImageViewTouch) viewer.findViewById(R.id.image)).getScale(), 0.01f);
		doubleTap(screen);
		assertEquals(1f, ((ImageViewTouch) viewer.findViewById(R.id.image)).getScale(), 0.01f);

		pictureMenu(viewer, 0);
		until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("图片已保存到 " + Environment.getExternalStorageDirectory() + "/dorterix/images/"));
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
		open(reader, "Free news by SMS").finish();
		open(reader, GALLERY).finish();
		key(reader, KeyEvent.KEYCODE_BACK);
		Activity grid = StartApp.launch();
		grid.onOptionsItemSelected(new RoboMenuItem(5));
		Activity history = start(next());
		assertEquals(GALLERY, text(list(history).getChildAt(0)));
		assertEquals("Free news by SMS", text(list(history).getChildAt(1)));
		assertEquals("Engadget", text(list(history).getChildAt(2)));

		Activity site = open(history, "Engadget");
		key(site, KeyEvent.KEYCODE_BACK);
		assertEquals(NanopageSitesActivity.class.getName(), next().getComponent().getClassName());
		ViewImageActivity viewer = (ViewImageActivity) open(history, GALLERY);
		until(() -> picture(viewer) == 48);
		assertEquals(GALLERY, viewer.mImageHeadlines.get(viewer.mCurrentIndexInSite).getTitle());
		Activity article = open(history, "Free news by SMS");
		assertEquals("Free news by SMS", shown(article));
		fling(web(article), 10, 300);
		until(() -> "Gallery: launch event".equals(shown(article)));
	}

	@Test
	public void visitedHeadlinesAreGreyWhenTheListOpensAgain() throws Exception {
		Activity reader = cell(StartApp.launch(), "Top Stories-Google News U.S.");
		open(reader, "Storm moves up the coast").finish();
		key(reader, KeyEvent.KEYCODE_BACK);
		Activity again = cell(StartApp.launch(), "Top Stories-Google News U.S.");
		int grey = again.getResources().getColor(R.color.gray);
		until(() -> ((TextView) list(again).getChildAt(0).findViewById(R.id.link_name)).getCurrentTextColor() == grey);
	}

	@Test
	public void prefetchSpeedTestDiagnosticsAndPageCache() throws Exception {
		wifi();
		Activity reader = cell(StartApp.launch(), "Engadget");
		setting(reader, 4, "show_thumbnails");
		key(reader, KeyEvent.KEYCODE_BACK);
		reader = cell(StartApp.launch(), "Engadget");
		Activity article = open(reader, PHONE);
		CacheManager cache = (CacheManager) Registry.get("CacheManager");
		// on wifi the three headlines after the one read are fetched ahead
		until(() -> cache.isCached(target("http://www.engadget.com/2011/05/11/gallery/")));
		until(() -> article.getSharedPreferences("nanopage_config", 0).getLong("last_speed_test", 0) > 0);
		until(() -> Pattern.compile("^s\\t2\\.1\\t\\d+\\to\\tWIFI\\t\\w+\\t32768\\t\\d+$", Pattern.MULTILINE).matcher(diagnostics()).find());
		// the page cache keeps its copy when the server says it is unchanged
		Object copy = cache.load(target("http://www.engadget.com/2011/05/12/phone/")).getObj();
		article.finish();
		Activity again = open(reader, PHONE);
		until(() -> PHONE.equals(shown(again)));
		assertSame(copy, cache.load(target("http://www.engadget.com/2011/05/12/phone/")).getObj());
	}

	// ---- faults mended ----

	@Test
	public void articleTurnedToWhileItIsPrefetchedIsShown() throws Exception {
		Activity art = open(cell(StartApp.launch(), "Top Stories-Google News U.S."), "Storm moves up the coast");
		// the page cache's lock holds the prefetch of the next article inside its fetch
		synchronized (Registry.get("CacheManager")) {
			Thread.sleep(3500);
			fling(web(art), 300, 10);
		}
		until(() -> "Markets close higher".equals(shown(art)));
	}

	@Test
	public void articleRestoredFromTheCacheKeepsItsSitesKey() throws Exception {
		Activity reader = cell(StartApp.launch(), "Top Stories-Google News U.S.");
		ListView list = list(reader);
		list.performItemClick(list.getChildAt(0), 0, 0);
		ActivityController<? extends Activity> art = Robolectric.buildActivity(NanopageArticleActivity.class, next()).setup();
		settle();
		Object widgetPage = AppRuntime.getInstance().get("page://widget");
		// a turn of the screen rebuilds the article from the saved list page
		art.recreate();
		settle();
		assertSame(widgetPage, AppRuntime.getInstance().get("page://widget"));
		assertNotNull(AppRuntime.getInstance().get("page://343"));
	}

	@Test
	public void historyOpensPicturesFromTheRegisteredPageWithoutNetwork() throws Exception {
		Activity reader = cell(StartApp.launch(), "Engadget");
		open(reader, GALLERY).finish();
		key(reader, KeyEvent.KEYCODE_BACK);
		Activity grid = StartApp.launch();
		grid.onOptionsItemSelected(new RoboMenuItem(5));
		Activity history = start(next());
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		HttpAccess.setProxy("127.0.0.1", closed.getLocalPort());
		try {
			list(history).performItemClick(list(history).getChildAt(0), 0, 0);
			Intent pictures = next();
			assertEquals(ViewImageActivity.class.getName(), pictures.getComponent().getClassName());
			assertEquals(1, pictures.getIntExtra("position", -1));
		} finally {
			HttpAccess.setProxy(null, null);
		}
	}

	/** Engadget's list with thumbnails and summaries (the chtml page with its ad), newest first. */
	static Activity newestFirstWithThumbnails() throws Exception {
		Activity reader = cell(StartApp.launch(), "Engadget");
		setting(reader, 4, "show_thumbnails");
		key(reader, KeyEvent.KEYCODE_BACK);
		reader = cell(StartApp.launch(), "Engadget");
		sort(reader, 1);
		assertEquals(GALLERY, title(list(reader).getChildAt(1)));
		return reader;
	}

	static String target(String url) throws Exception {
		return "http://pages.sitehost.example/rn.php?version=2_0&url=" + java.net.URLEncoder.encode(url, "UTF-8") + "&result_type=chtml";
	}

	/** The records in data.db, each a gzip member. */
	static String diagnostics() throws Exception {
		File db = RuntimeEnvironment.getApplication().getFileStreamPath("data.db");
		if (!db.exists()) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(db))) {
			in.transferTo(out);
		}
		return out.toString("UTF-8");
	}

	static WebView web(Activity article) {
		return (WebView) ((ViewFlipper) article.findViewById(R.id.flipper)).getCurrentView();
	}

	static String html(Activity article) {
		org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL last = shadowOf(web(article)).getLastLoadDataWithBaseURL();
		return last == null ? "" : last.data;
	}

	/** The title of the article the current view shows. */
	static String shown(Activity article) {
		Matcher m = Pattern.compile("<title>(.*?)</title>").matcher(html(article));
		return m.find() ? m.group(1) : null;
	}

	static Intent shared() {
		return (Intent) next().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	static ContextMenuBuilder imageMenu(Activity article, String image) {
		shadowOf(web(article)).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
		ContextMenuBuilder menu = new ContextMenuBuilder(article);
		web(article).createContextMenu(menu);
		return menu;
	}

	/** Long-presses the picture and picks an item of its list. */
	static void pictureMenu(Activity viewer, int item) throws Exception {
		View screen = viewer.findViewById(R.id.rootLayout);
		long t = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 100, 0));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(dialog.getListView().getChildAt(item), item, item);
	}

	static int picture(Activity viewer) {
		BitmapDrawable d = (BitmapDrawable) ((ImageView) viewer.findViewById(R.id.image)).getDrawable();
		return d == null ? 0 : d.getBitmap().getWidth();
	}

	static void fling(View v, float from, float to) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, to, 100, 0));
	}

	static void doubleTap(View v) {
		long t = SystemClock.uptimeMillis();
		for (long at : new long[] {t, t + 100}) {
			v.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 100, 100, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, 100, 100, 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int thumbnail(View row) {
		ImageView image = (ImageView) row.findViewById(R.id.thumbnail);
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
	}

	// ---- helpers: a user's hands on the app, and the host's part ----

	static void settle() throws InterruptedException {
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(60);
		}
	}

	static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		assertTrue(done.call());
	}

	static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static Activity start(Intent intent) throws Exception {
		Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		settle();
		return a;
	}

	/** Opens the grid cell of the named site. */
	static Activity cell(Activity grid, String name) throws Exception {
		GridView g = (GridView) grid.findViewById(R.id.sites);
		for (int p = 0; p < g.getAdapter().getCount() - 1; p++) {
			if (((Site) g.getAdapter().getItem(p)).getSiteName().equals(name)) {
				g.performItemClick(g.getChildAt(p), p, p);
				Activity reader = start(next());
				until(() -> list(reader).getChildCount() > 0);
				return reader;
			}
		}
		throw new AssertionError(name);
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(a instanceof HistoryActivity ? R.id.historyitems : R.id.headlines);
	}

	/** Taps the row whose text starts with title and starts what it starts. */
	static Activity open(Activity a, String title) throws Exception {
		ListView list = list(a);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i)).startsWith(title)) {
				int p = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), p, p);
				return start(next());
			}
		}
		throw new AssertionError(title);
	}

	static String text(View v) {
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

	static String title(View row) {
		return text(row).replaceFirst("  \\(.*\\)$", "");
	}

	static void key(Activity a, int code) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** Opens the settings of a menu and ticks the check box of key there. */
	static void setting(Activity from, int menuId, String key) throws Exception {
		from.onOptionsItemSelected(new RoboMenuItem(menuId));
		PreferenceActivity settings = (PreferenceActivity) start(next());
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				list.performItemClick(list.getChildAt(i), i, i);
			}
		}
		settings.finish();
	}

	static void sort(Activity reader, int which) throws Exception {
		reader.findViewById(R.id.font_button).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(dialog.getListView().getChildAt(which), which, which);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The host's part: the device is on wifi, as the sticky connectivity broadcast tells the app. */
	static void wifi() throws Exception {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		settle();
	}
}
