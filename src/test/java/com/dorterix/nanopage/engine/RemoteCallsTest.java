/*
 * Drives WebClient, Site, LinkSnippet, ImageResource and FeedSite against StubServer, which
 * answers every host the tests name. One client is built for the whole class. Its property store
 * is a static map, so tests can read what the client saved, and its data profile is rooted in a
 * fresh temporary directory. Because the tests share that client, a test that changes its server
 * URL puts PICK back before it ends. Calls run from the server pick at PICK, whose answer is
 * stored under cu, to site lists, headline pages, articles, offline packages, stock updates and
 * feeds.
 */
package com.dorterix.nanopage.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorterix.nanopage.common.HttpAccess;
import com.dorterix.nanopage.common.IPropertyStore;
import com.dorterix.nanopage.common.Utils;
import com.dorterix.nanopage.engine.exception.AbortDownloadException;
import com.dorterix.nanopage.feed.FeedItem;
import com.dorterix.nanopage.feed.FeedPage;
import com.dorterix.nanopage.feed.FeedSite;
import com.dorterix.nanopage.watch.WatchData;
import com.dorterix.nanopage.watch.WatchDog;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.StubServer;

/**
 * The engine's own remote calls, set up as the app sets up its WebClient, answered by the
 * stand-in server through the JVM proxy settings.
 */
public class RemoteCallsTest {
	private static final String PICK = "http://gateway.service.example/pick?version=2_0";
	private static final Map<String, String> store = new HashMap<String, String>();
	private static WebClient client;

	@BeforeClass
	public static void startServer() throws Exception {
		// install routes the client's requests to the stub server, so it runs before the client is
		// built or used.
		StubServer.start(0).install();
		File dir = Files.createTempDirectory("nanopage").toFile();
		// The offline directory exists before init, and getSiteList with true later reads the
		// unpacked packages from it.
		new File(dir, "offline").mkdir();
		client = new WebClient();
		client.setPropertyStore(new IPropertyStore() {
			public void put(String key, String value) {
				store.put(key, value);
			}

			public String get(String key) {
				return store.get(key);
			}
		});
		client.init("android", "handlenews", "secret", "2.1", "device-1",
				new DataFetchProfile(true, true, false, false, dir + "/images/", dir + "/offline"));
		client.enableCache(true);
	}

	@Test
	public void siteListComesFromPickedServer() throws Exception {
		List<Site> sites = client.getSiteList("zh-CN");
		// Listing sites first picks a server: the root the pick answers with is saved under cu,
		// and each site URL is built on that root.
		assertEquals("http://pages.sitehost.example/rn.php?version=2_0&url=", store.get("cu"));
		assertEquals(7, sites.size());
		Site site = sites.get(0);
		assertEquals("176", site.getSiteId());
		assertEquals("娱乐", site.getCategory());
		assertEquals("http://img.newsfeed.example/psimg/ent.qq.com.png", site.getLogoUrl());
		assertTrue(site.getUrl().startsWith(store.get("cu")));
	}

	@Test
	public void failedServerPickIsRecordedOnOneLine() throws Exception {
		final List<String> records = new ArrayList<String>();
		WatchDog.getInstance().setSaver(new WatchDog.Saver() {
			public void save(WatchData data) {
				records.add(data.getFormattedData());
			}
		});
		// the pick address answers with a page of several lines instead of the roots
		client.setServerUrl("http://pages.sitehost.example/rn.php?version=2_0&url=http%3A%2F%2Fent.qq.com%2F");
		// There is no catch, so makeSite must return normally: the failed pick is handed to the
		// saver, not thrown. The finally restores the saver and PICK so other tests are
		// unaffected.
		try {
			client.makeSite("176", "娱乐-腾讯", "娱乐", "http://ent.qq.com/", null, null);
		} finally {
			WatchDog.getInstance().setSaver(null);
			client.setServerUrl(PICK);
		}
		assertTrue(records.get(0).contains("NoServerAvailableException"));
		for (String record : records) {
			// Each record has six tab-separated fields, and its first newline is its last
			// character, so the several lines of the bad answer never split a record.
			assertEquals(6, record.split("\t").length);
			assertEquals(record.length() - 1, record.indexOf('\n'));
		}
	}

	@Test
	public void headlinePageLeadsToArticleAndItsNextPage() throws Exception {
		Site site = client.makeSite("176", "娱乐-腾讯", "娱乐", "http://ent.qq.com/", null, null);
		List<LinkSnippet> list = site.getLinkSnippetListPage().getSnippets();
		assertEquals(4, list.size());
		LinkSnippet first = list.get(0);
		assertEquals("http://ent.qq.com/a/20110512/1.htm", first.getOriginalUrl());
		assertEquals("第六十四届电影节昨晚开幕，多位华语明星亮相红毯。", first.getSummary());
		assertEquals("http://img.newsfeed.example/img.php?id=176_1&tid=s", first.getThumbnailUrl());
		// In the stub's headline page the second entry is an ad and the third an image link.
		assertTrue(list.get(1) instanceof AdLinkSnippet);
		assertTrue(list.get(2).getIsImage());

		String html = first.getTargetResource().getHtmlContent();
		assertTrue(html.contains("开幕影片首映后获得观众长时间掌声"));
		// parseLinks gives the href as written, so &amp; is turned back into & before the URL is
		// fetched; the article's first link leads to its next page.
		String next = PageParseHelper.parseLinks(html).get(0).url.replace("&amp;", "&");
		assertTrue(new LinkSnippet(next, first.getTitle()).getTargetResource().getHtmlContent().contains("评审团主席"));
	}

	@Test
	public void offlinePackageIsUnpackedAndRead() throws Exception {
		// The package is fetched and unpacked under the offline directory, and the listing with
		// true reads only such packages.
		client.makeSite("176", "娱乐-腾讯", "娱乐", "http://ent.qq.com/", null, null).downloadOfflineFile(2, true);
		List<Site> offline = client.getSiteList("zh-CN", true);
		assertEquals(1, offline.size());
		Site site = offline.get(0);
		assertEquals("娱乐-腾讯", site.getSiteName());
		assertTrue(site.isOfflineFileIncludeImage());
		List<LinkSnippet> list = site.getLinkSnippetListPage().getSnippets();
		assertEquals(2, list.size());
		assertTrue(list.get(0).getThumbnailUrl().endsWith("/offline/176/thumb/1.png"));
		assertTrue(list.get(0).getTargetResource().getHtmlContent().contains("<a href=\"1_2.htm\">"));

		// a package whose meta names no logo is listed too
		File bare = new File(client.getDataFetchProfile().getOfflineFileDownloadPath(), "900");
		bare.mkdir();
		Files.write(new File(bare, "meta").toPath(), "name=无图标\nid=900\nurl=http://nologo.example/\n".getBytes("UTF-8"));
		offline = client.getSiteList("zh-CN", true);
		// The bare package is deleted before the assertion, so it is gone even when the count is
		// wrong and later offline listings see one site again.
		Utils.deleteDirectory(bare);
		assertEquals(2, offline.size());
	}

	@Test(timeout = 60000)
	public void failedAndCancelledOfflineDownloadsFreeTheirConnection() throws Exception {
		// Sets PICK again so the downloads below go through the known pick address, whatever ran
		// before.
		client.setServerUrl(PICK);
		Site gone = client.makeSiteWithoutUrl("999", "已下线", "娱乐", "http://gone.example/", null, null);
		Site cancelled = client.makeSiteWithoutUrl("176", "娱乐-腾讯", "娱乐", "http://ent.qq.com/", null, null);
		cancelled.setOfflineFileDownloadProgressListener(new Site.OfflineFileDownloadProgressListener() {
			public void onProgress(String siteId, long current, long total) throws AbortDownloadException {
				throw new AbortDownloadException("cancelled");
			}
		});
		// more downloads than connections to one host
		for (int i = 0; i < 21; i++) {
			try {
				gone.downloadOfflineFile(2, false);
				fail();
			} catch (FileNotFoundException e) {
				// The stub has no package for site 999, and the error names the site_id that was
				// asked for.
				assertTrue(e.getMessage().contains("site_id=999"));
			}
			// The listener throws on the first progress report, yet downloadOfflineFile returns
			// normally, so the abort is handled inside it.
			cancelled.downloadOfflineFile(2, false);
		}
	}

	@Test
	public void stockUpdateKeepsAddsOutOfDeletes() throws Exception {
		StockUpdateInfo info = client.getStockUpdateInfo("20110601");
		// Asked with an older version, the answer carries the newer version, one code to delete
		// and the codes to add.
		assertEquals("20110602", info.version);
		assertEquals(Arrays.asList("000002"), info.deleteStocks);
		assertEquals("600036", info.addStocks.get(0).getCode());
	}

	@Test
	public void imageSourceFileHoldsTheSourceImage() throws Exception {
		String source = "http://img.newsfeed.example/img.php?id=176_3_1_source";
		ImageResource image = new ImageResource("http://img.newsfeed.example/img.php?id=176_3_1", source);
		File saved = File.createTempFile("source", ".png");
		assertTrue(image.downloadSourceFile(saved.getPath(), true));
		// The saved file must match a direct fetch of the source URL byte for byte, not the image
		// at the first URL.
		assertArrayEquals(HttpAccess.http2bytes(source), Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void rssAndAtomFeedsAreRead() throws Exception {
		FeedPage rss = new FeedSite("腾讯娱乐", "http://feeds.example/ent.qq.com.xml").getFeedPage();
		assertEquals(3, rss.getSnippetCount());
		assertEquals("http://ent.qq.com/a/20110512/1.htm", rss.getSnippet(0).getUrl());
		// An Atom entry takes its URL from its link element and its title from its title element.
		FeedItem entry = (FeedItem) new FeedSite("Engadget", "http://feeds.example/engadget.atom").getFeedPage().getSnippet(0);
		assertEquals("New phone announced", entry.getTitle());
		assertEquals("http://www.engadget.com/2011/05/12/phone/", entry.getUrl());
		assertTrue(entry.getDescriotion().contains("It ships next month."));
	}
}
