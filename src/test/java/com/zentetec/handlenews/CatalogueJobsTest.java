/*
 * Walks the site catalogue opened from the last cell of the sites grid: subscribing and
 * unsubscribing, the sixty-favourite limit, search, language choice, adding feeds, importing them
 * with a login, binding weibo and picking stocks. Each test starts a new app process through
 * StartApp and uses the SitesJobsTest helpers to tap, press dialog buttons, wait and count
 * provider rows. Robolectric does not start activities by itself, so a test takes the Intent an
 * action started and builds the next activity from it. Results are checked in three places: the
 * rows shown, the local provider tables and what the web client reports.
 */
package com.zentetec.handlenews;

import static com.zentetec.handlenews.SitesJobsTest.app;
import static com.zentetec.handlenews.SitesJobsTest.close;
import static com.zentetec.handlenews.SitesJobsTest.count;
import static com.zentetec.handlenews.SitesJobsTest.dialog;
import static com.zentetec.handlenews.SitesJobsTest.grid;
import static com.zentetec.handlenews.SitesJobsTest.idle;
import static com.zentetec.handlenews.SitesJobsTest.leaveAndReturn;
import static com.zentetec.handlenews.SitesJobsTest.name;
import static com.zentetec.handlenews.SitesJobsTest.press;
import static com.zentetec.handlenews.SitesJobsTest.started;
import static com.zentetec.handlenews.SitesJobsTest.tap;
import static com.zentetec.handlenews.SitesJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorterix.nanopage.engine.Site;
import com.i9i8.provider.Nanopage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs of the site catalogue and the stock list, reached from the sites grid. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueJobsTest {

	@Before
	public void freshProcess() throws Exception {
		// Runs before every test so each one launches the app from a new process.
		StartApp.newProcess();
	}

	/** Taps the grid's last cell, "more sites", and waits for the catalogue's list. */
	static NanopageMoreSitesActivity catalogue(GridView grid) throws Exception {
		// tap returns the Intent the cell started, and the catalogue is built from it because
		// Robolectric does not launch it. Its list fills asynchronously, so the helper returns
		// only once rows are laid out.
		Intent more = tap(grid, grid.getAdapter().getCount() - 1);
		NanopageMoreSitesActivity catalogue = Robolectric.buildActivity(NanopageMoreSitesActivity.class, more).setup().get();
		ListView list = (ListView) catalogue.findViewById(R.id.default_links);
		until(() -> list.getChildCount() > 0);
		return catalogue;
	}

	/** Presses OK and waits for the toast that ends the work. */
	static String pressForToast() throws Exception {
		// The count is taken before pressing, so a toast shown earlier cannot end the wait.
		int shown = ShadowToast.shownToastCount();
		press(DialogInterface.BUTTON_POSITIVE);
		until(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	/** The texts of the list's rows as shown. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		// Only laid-out children are read. Group rows have no site_name view, so their
		// category_name text is used instead.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.site_name);
			rows.add(name != null ? name.getText().toString() : ((TextView) list.getChildAt(i).findViewById(R.id.category_name)).getText().toString());
		}
		return rows;
	}

	static void customFunction(Activity catalogue, int position) throws Exception {
		catalogue.findViewById(R.id.rss_tab).performClick();
		ListView functions = (ListView) catalogue.findViewById(R.id.custome_site_function_view);
		// idle lets posted work run, here so the function list is laid out before its child is
		// clicked, and after the click so its result shows.
		idle(1);
		functions.performItemClick(functions.getChildAt(position), position, position);
		idle(1);
	}

	/** Taps a group or row of a catalogue list (the list as laid out after the tap before). */
	static void tapRow(ExpandableListView list, int position) throws Exception {
		// Positions are those of the list as laid out now: expanding a group pushes the later
		// groups down by its number of children.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		idle(1);
	}

	static List<String> favouriteIdsOnServer() throws Exception {
		List<String> ids = new ArrayList<String>();
		// Reads favourites from the web client, so the result reflects what reached the server,
		// not the local table.
		for (Site s : AppRuntime.getWebClient().getFavoriteSiteList(Utils.sLang))
			ids.add(s.getSiteId());
		return ids;
	}

	@Test
	public void subscribeAndUnsubscribeReachGridAndServer() throws Exception {
		Activity sites = StartApp.launch();
		GridView grid = grid(sites);
		NanopageMoreSitesActivity catalogue = catalogue(grid);
		ExpandableListView list = (ExpandableListView) catalogue.findViewById(R.id.default_links);
		// Only the three category groups show until one is expanded.
		assertEquals(List.of("Tech", "News", "World"), rows(list));
		tapRow(list, 0);
		assertEquals(List.of("Tech", "Engadget", "Science - Yahoo!", "News", "World"), rows(list));
		// the star of Science - Yahoo! subscribes, a tap on the Engadget row unsubscribes
		list.getChildAt(2).findViewById(R.id.star_icon).performClick();
		tapRow(list, 1);
		catalogue.findViewById(R.id.back_button).performClick();
		assertTrue(catalogue.isFinishing());
		close(catalogue);
		leaveAndReturn(sites);
		// One favourite added and one dropped keeps the grid at five cells, with the new site just
		// before the more-sites block.
		assertEquals(5, grid.getAdapter().getCount());
		assertEquals("Science - Yahoo!", name(grid, 3));
		// One local row for the new site shows the subscription was stored in the provider table.
		assertEquals(1, count(Nanopage.Site.CONTENT_URI, "site_id=?", "1003"));
		// The upload runs in the background, so the server list is read only after needUpload
		// clears; the new favourite comes last.
		until(() -> !FavoriteManager.getInstance().needUpload);
		assertEquals(List.of("343", "906", "869", "1003"), favouriteIdsOnServer());
	}

	@Test
	public void subscribingStopsAtSixtyFavourites() throws Exception {
		NanopageMoreSitesActivity catalogue = catalogue(grid(StartApp.launch()));
		FavoriteManager favourites = FavoriteManager.getInstance();
		// Fills the favourites up to sixty straight through FavoriteManager, starting from however
		// many the server gave.
		for (int i = favourites.getSiteSize(); i < 60; i++) {
			favourites.addFavorite("x" + i);
			favourites.addSite(new Site("x" + i, "x" + i, "Tech", null, null, null));
		}
		ExpandableListView list = (ExpandableListView) catalogue.findViewById(R.id.default_links);
		tapRow(list, 0);
		// With group 0 expanded, row 2 is a site not yet subscribed, and adding it at sixty is
		// refused with a toast.
		tapRow(list, 2);
		assertEquals(app().getString(R.string.no_more_fav_tip), ShadowToast.getTextOfLatestToast());
		assertFalse(favourites.isFavoriated("1003"));
		// a favourite can still be dropped
		tapRow(list, 1);
		assertFalse(favourites.isFavoriated("296"));
		// Removing still works at the limit and leaves fifty-nine.
		assertEquals(59, favourites.getSiteSize());
	}

	@Test
	public void searchShowsMatchesToOpenOrSaysThereIsNone() throws Exception {
		NanopageMoreSitesActivity catalogue = catalogue(grid(StartApp.launch()));
		catalogue.findViewById(R.id.search_tab).performClick();
		EditText query = (EditText) catalogue.findViewById(R.id.query_word);
		TextView noResult = (TextView) catalogue.findViewById(R.id.search_no_result);
		query.setText("Reuters");
		catalogue.findViewById(R.id.search_btn).performClick();
		assertEquals(View.VISIBLE, noResult.getVisibility());
		// The no-match text quotes the query word.
		assertEquals("没有找到与“Reuters”相关的网站", noResult.getText().toString());
		query.setText("Yahoo");
		catalogue.findViewById(R.id.search_btn).performClick();
		idle(1);
		assertEquals(View.GONE, noResult.getVisibility());
		ExpandableListView results = (ExpandableListView) catalogue.findViewById(R.id.search_result);
		// Matches are shown under their category rows, one group per category that has a match.
		assertEquals(List.of("Tech", "Science - Yahoo!", "World", "World - Yahoo!"), rows(results));
		results.getChildAt(1).findViewById(R.id.site_name).performClick();
		Intent reader = started();
		assertEquals(NanopageReaderActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("1003", reader.getStringExtra("site_id"));
		assertEquals("Science - Yahoo!", reader.getStringExtra("site_name"));
		assertEquals("http://rss.news.yahoo.com/rss/science", ((Site) AppRuntime.getInstance().get("snippet://1003")).getOriginalUrl());
	}

	@Test
	public void languageChoiceIsSavedAndReloadsTheCatalogue() throws Exception {
		NanopageMoreSitesActivity catalogue = catalogue(grid(StartApp.launch()));
		catalogue.findViewById(R.id.language_tab).performClick();
		ListView locales = (ListView) catalogue.findViewById(R.id.locale_list_view);
		idle(1);
		// Three locales are offered; picking one saves it under prefer_locale and reloads the
		// catalogue in that language.
		assertEquals(3, locales.getCount());
		locales.performItemClick(locales.getChildAt(1), 1, 1);
		until(() -> rows((ListView) catalogue.findViewById(R.id.default_links)).contains("娛樂"));
		assertEquals("zh-TW", app().getSharedPreferences("nanopage_config", 0).getString("prefer_locale", null));
		assertEquals(List.of("總覽", "本地", "娛樂"), rows((ListView) catalogue.findViewById(R.id.default_links)));
		// picked again while the list of another language is still loading, it keeps its own list
		catalogue.findViewById(R.id.language_tab).performClick();
		locales.performItemClick(locales.getChildAt(0), 0, 0);
		// refreshTask is the private field holding the load started by the pick just made; it is
		// read by reflection so the test can wait for that load.
		AsyncTask<?, ?, ?> loading = ReflectionHelpers.getField(catalogue, "refreshTask");
		catalogue.findViewById(R.id.language_tab).performClick();
		locales.performItemClick(locales.getChildAt(1), 1, 1);
		// Once the superseded load finishes, the list must still show the language picked last, so
		// a late result does not replace a newer one.
		until(() -> loading.getStatus() == AsyncTask.Status.FINISHED);
		idle(1);
		assertEquals(List.of("總覽", "本地", "娛樂"), rows((ListView) catalogue.findViewById(R.id.default_links)));
	}

	@Test
	public void feedAddedByUrlReachesTheGridAndANonFeedIsRefused() throws Exception {
		Activity sites = StartApp.launch();
		NanopageMoreSitesActivity catalogue = catalogue(grid(sites));
		customFunction(catalogue, 0);
		// Pressing OK with the URL field left empty is refused as an invalid URL and stores
		// nothing.
		assertEquals(app().getString(R.string.af_error_invalid_url_msg), pressForToast());
		assertEquals(0, count(Nanopage.FeedSite.CONTENT_URI, null));
		customFunction(catalogue, 0);
		((EditText) dialog().findViewById(R.id.feedurl)).setText("http://www.engadget.com/");
		// A web page that is not a feed is refused with its own message.
		assertEquals(app().getString(R.string.af_error_not_a_feed_msg), pressForToast());
		customFunction(catalogue, 0);
		((EditText) dialog().findViewById(R.id.feedurl)).setText("http://feeds.example/ent.qq.com.xml");
		assertEquals(app().getString(R.string.af_success_msg), pressForToast());
		// The saved feed's site_id is its URL. After returning, the grid shows the feed by its
		// title at index 4, before the more-sites block.
		assertEquals(1, count(Nanopage.FeedSite.CONTENT_URI, "site_id=?", "http://feeds.example/ent.qq.com.xml"));
		close(catalogue);
		leaveAndReturn(sites);
		assertEquals("腾讯娱乐", name(grid(sites), 4));
	}

	@Test
	public void googleReaderImportRefusesAWrongPassword() throws Exception {
		NanopageMoreSitesActivity catalogue = catalogue(grid(StartApp.launch()));
		customFunction(catalogue, 1);
		((TextView) dialog().findViewById(R.id.gr_user_edit)).setText("test@mail.example");
		((TextView) dialog().findViewById(R.id.gr_pass_edit)).setText("wrong");
		// A wrong password gives the login error and adds no feed, while the right one imports
		// two.
		assertEquals(app().getString(R.string.gr_error_login_msg), pressForToast());
		assertEquals(0, count(Nanopage.FeedSite.CONTENT_URI, null));
		customFunction(catalogue, 1);
		((TextView) dialog().findViewById(R.id.gr_pass_edit)).setText("test-password");
		assertEquals(app().getString(R.string.gr_success_msg), pressForToast());
		assertEquals(2, count(Nanopage.FeedSite.CONTENT_URI, null));
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void customTabBindsWeiboAndChoosesStocksForTheGrid() throws Exception {
		Activity sites = StartApp.launch();
		GridView grid = grid(sites);
		// weibo block, six zh-CN favourites, "more sites"
		assertEquals(8, grid.getAdapter().getCount());
		NanopageMoreSitesActivity catalogue = catalogue(grid);
		customFunction(catalogue, 2);
		Intent bind = started();
		assertEquals(BindWeiboActivity.class.getName(), bind.getComponent().getClassName());
		// Function 2 starts the binding screen with the shoud_goto_sina_weibo extra set.
		assertTrue(bind.getBooleanExtra("shoud_goto_sina_weibo", false));
		customFunction(catalogue, 3);
		Activity stocks = Robolectric.buildActivity(ChooseStocksActivity.class, started()).setup().get();
		// The stock list is fetched in the background. The wait ends once its version is stored,
		// and idle then lets the progress dialog close.
		until(() -> !PreferencesStore.stockDataVersion.equals(""));
		idle(1);
		assertFalse(dialog().isShowing());
		assertEquals(3, count(Nanopage.Stock.CONTENT_URI, null));
		assertEquals("20110602", app().getSharedPreferences("nanopage_config", 0).getString("stock_data_version", null));
		AutoCompleteTextView code = (AutoCompleteTextView) stocks.findViewById(R.id.stock_code_query);
		code.setText("000002");
		stocks.findViewById(R.id.add_btn).performClick();
		// 000002, which the stock update lists for deletion, is refused as invalid.
		assertEquals(app().getString(R.string.invalid_stock_code), ShadowToast.getTextOfLatestToast());
		for (String c : new String[] { "600000", "600036" }) {
			code.setText(c);
			stocks.findViewById(R.id.add_btn).performClick();
		}
		idle(1);
		ListView added = (ListView) stocks.findViewById(R.id.added_stocks);
		assertEquals(2, added.getCount());
		added.getChildAt(0).findViewById(R.id.delete_icon).performClick();
		idle(1);
		// Deleting row 0 drops 600000 and leaves 600036.
		assertEquals(1, added.getCount());
		stocks.findViewById(R.id.back_button).performClick();
		close(stocks);
		close(catalogue);
		idle(1);
		assertEquals(9, grid.getAdapter().getCount());
		assertEquals("sc://600036", ((Site) grid.getAdapter().getItem(1)).getOriginalUrl());
	}
}
