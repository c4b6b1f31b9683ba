package com.zentetec.handlenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorterix.nanopage.engine.AdLinkSnippet;
import com.dorterix.nanopage.engine.ImageSnippet;
import com.dorterix.nanopage.engine.ImageSnippetListPage;
import com.dorterix.nanopage.engine.LinkSnippet;
import com.dorterix.nanopage.engine.LinkSnippetListPage;
import com.dorterix.nanopage.feed.FeedItem;
import com.dorterix.nanopage.feed.FeedPage;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private static final String PAGE = "http://pages.sitehost.example/rn.php?version=2_0&url=http%3A%2F%2Fent.qq.com%2F";
	private static final long MINUTE = 60 * 1000L;

	private static LinkSnippet link(String name, Date time) {
		LinkSnippet s = new LinkSnippet(PAGE + name, name);
		s.setUpdateTime(time);
		return s;
	}

	private static String order(List<NanopageReaderActivity.HeadlineWithIndex> headlines) {
		StringBuilder sb = new StringBuilder();
		for (NanopageReaderActivity.HeadlineWithIndex h : headlines) {
			sb.append(h.snippet.getTitle());
		}
		return sb.toString();
	}

	private static String describe(LinkSnippetListPage page) {
		StringBuilder sb = new StringBuilder(page.getClass().getSimpleName()).append('|').append(page.getUrl())
				.append('|').append(page.getVersion()).append('|').append(page.getTitle()).append('|').append(page.getSiteName());
		for (LinkSnippet s : page.getSnippets()) {
			sb.append("\n").append(s.getClass().getSimpleName()).append('|').append(s.getUrl()).append('|').append(s.getTitle())
					.append('|').append(s.getSummary()).append('|').append(s.getThumbnailUrl()).append('|').append(s.getUpdateTime())
					.append('|').append(s.getIsImage()).append('|').append(s.getSiteName()).append('|').append(s.getOriginalUrl());
			if (s instanceof AdLinkSnippet) {
				sb.append('|').append(((AdLinkSnippet) s).getAdType()).append('|').append(((AdLinkSnippet) s).getAdExpire());
			} else if (s instanceof FeedItem) {
				sb.append('|').append(((FeedItem) s).getDescriotion());
			}
		}
		return sb.toString();
	}

	@Test
	public void headlinesFollowTheSortPreference() {
		LinkSnippetListPage page = new LinkSnippetListPage(PAGE, -1, "v1", "娱乐", "");
		long now = System.currentTimeMillis();
		page.addSnippet(link("a", null));
		page.addSnippet(link("b", new Date(now - 60 * MINUTE)));
		page.addSnippet(link("c", new Date(now - MINUTE)));
		try {
			PreferencesStore.headlineSortMethod = "SORT_UPDATE_TIME";
			assertEquals("cba", order(Utils.getSortedHeadlinesFromPage(page)));
			PreferencesStore.headlineSortMethod = "SORT_INDEX";
			assertEquals("abc", order(Utils.getSortedHeadlinesFromPage(page)));
			assertNull(Utils.getSortedHeadlinesFromPage(null));
		} finally {
			PreferencesStore.headlineSortMethod = "SORT_INDEX";
		}
	}

	@Test
	public void listPagesSurviveTheCacheRoundTrip() throws Exception {
		LinkSnippetListPage page = new LinkSnippetListPage(PAGE, 1305196334L, "\"etag-1\"", "娱乐", "<html/>");
		page.setSiteName("腾讯娱乐");
		LinkSnippet plain = new LinkSnippet(PAGE + "1", "明星", "摘要");
		plain.setThumbnailUrl("http://img.example/1.jpg");
		plain.setUpdateTime(new Date(1305196334000L));
		plain.setIsImage(true);
		plain.setOriginalUrl("http://ent.qq.com/a/1.htm");
		page.addSnippet(plain);
		AdLinkSnippet ad = new AdLinkSnippet(PAGE + "2", "广告");
		ad.setAdType(AdLinkSnippet.AD_TYPE_ARTICLE);
		ad.setAdExpire(new Date(1305200000000L));
		page.addSnippet(ad);
		ad.setSiteName("其他");
		FeedPage feed = new FeedPage("http://feeds.example/rss", "新闻", "");
		FeedItem item = new FeedItem("http://feeds.example/1", "标题", "概要");
		item.setDescriotion("<p>正文</p>");
		feed.addSnippet(item);

		assertEquals(describe(page), describe(Utils.deserializeListPage(Utils.serializeListPage(page))));
		assertEquals(describe(feed), describe(Utils.deserializeListPage(Utils.serializeListPage(feed))));

		ImageSnippetListPage images = new ImageSnippetListPage(PAGE, 0, "v2", "图集", "");
		ImageSnippet image = new ImageSnippet(PAGE + "p1", PAGE + "p1&tid=7", PAGE + "p1&original=1");
		image.setOriginalUrl("http://ent.qq.com/p/1.htm");
		images.addSnippet(image);
		ImageSnippet restored = Utils.deserializeImageSnippetListPage(Utils.serializeImageSnippetListPage(images)).getSnippet(0);
		assertEquals(PAGE + "p1&tid=7", restored.getThumbnailUrl());
		assertEquals(PAGE + "p1&original=1", restored.getTargetResource().getSourceFileUrl());
		assertEquals("http://ent.qq.com/p/1.htm", restored.getTargetResource().getOriginalUrl());
		assertNull(Utils.deserializeImageSnippetListPage(Utils.serializeImageSnippetListPage(null)));
	}

	@Test
	public void datesReadRelativeToNow() {
		Context ctx = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();
		Calendar yesterdayNoon = Calendar.getInstance();
		yesterdayNoon.add(Calendar.DAY_OF_MONTH, -1);
		yesterdayNoon.set(Calendar.HOUR_OF_DAY, 12);
		yesterdayNoon.set(Calendar.MINUTE, 0);
		Calendar longAgo = Calendar.getInstance();
		longAgo.set(2011, Calendar.MAY, 12);
		String[] texts = Utils.beautifulPubDateBatch(ctx, new Date[] { new Date(now), null, new Date(now - 5 * MINUTE),
				yesterdayNoon.getTime(), longAgo.getTime() });
		assertEquals(ctx.getString(R.string.pub_time_new), texts[0]);
		assertNull(texts[1]);
		assertEquals(Utils.simpleFormat(ctx.getString(R.string.pub_time_minutes), new Object[] { 5L }), texts[2]);
		assertEquals(Utils.simpleFormat(ctx.getString(R.string.pub_time_yesterday), new Object[] { "12:00" }), texts[3]);
		assertEquals(Utils.simpleFormat(ctx.getString(R.string.pub_time_long_ago), new Object[] { "2011-05-12" }), texts[4]);
		assertTrue(texts[2].contains("5"));
		assertEquals("", Utils.beautifulDate(ctx, null));

		assertEquals("2天3小时", Utils.releaseTimeBeautifulDate(ctx, (51 * 60 + 1) * MINUTE - 1));
		assertEquals("2小时0分钟", Utils.releaseTimeBeautifulDate(ctx, 119 * MINUTE + 30 * 1000));
		assertEquals("09:05", Utils.formatToHHMM("9:5"));
	}
}
