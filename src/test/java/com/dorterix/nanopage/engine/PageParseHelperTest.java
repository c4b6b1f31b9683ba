/*
 * Feeds hand-written page markup to PageParseHelper and checks the snippets and sites it pulls
 * out. Headline pages start with the page-type meta tag in HEAD and live at PAGE, against which
 * relative links resolve. Each parse fills the page's snippet list, which the tests read back in
 * document order. Times are compared through local() because the otime and ad_expire attributes
 * are read in the default time zone.
 */
package com.dorterix.nanopage.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class PageParseHelperTest {
	private static final String PAGE = "http://pages.sitehost.example/rn.php?version=2_0&url=http%3A%2F%2Fent.qq.com%2F";
	private static final String HEAD = "<html><head><meta name=\"nano_page_type\" content=\"NANOPAGE_HEADLINES\" /></head><body>\n";

	/**
	 * Calendar months count from zero, hence mo - 1. clear() first zeroes the milliseconds and
	 * every field not set, so the Date matches a parsed timestamp exactly.
	 */
	private static Date local(int y, int mo, int d, int h, int mi, int s) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(y, mo - 1, d, h, mi, s);
		return cal.getTime();
	}

	@Test
	public void shtmlHeadlines() {
		LinkSnippetListPage page = new LinkSnippetListPage(PAGE, -1, null, "娱乐", HEAD
				+ "<a href=\"rn.php?version=2_0&amp;url=http%3A%2F%2Fent.qq.com%2Fa%2F1.htm\" otime=\"2011-05-12 18:32:14\">明星 &amp; 电影</a>\n"
				+ "<a href=\"http://pages.sitehost.example/rn.php?version=2_0&amp;url=http%3A%2F%2Fent.qq.com%2Fp%2F2.htm\" otime=\"2011-05-12 17:00:00\" img=\"1\">图集</a>\n"
				+ "<a href=\"http://pages.sitehost.example/rn.php?url=x\" otime=\"昨天\">无时间</a>\n</body></html>");
		assertEquals("NANOPAGE_HEADLINES", PageParseHelper.getPageType(page.getHtmlContent()));
		PageParseHelper.parseShtmlHeadlines(page);
		List<LinkSnippet> s = page.getSnippets();
		assertEquals(3, s.size());
		// The relative href resolves against PAGE's directory and &amp; is decoded to &, while the
		// percent-encoded url parameter stays encoded.
		assertEquals("http://pages.sitehost.example/rn.php?version=2_0&url=http%3A%2F%2Fent.qq.com%2Fa%2F1.htm", s.get(0).getUrl());
		// The original URL is the decoded value of the url parameter.
		assertEquals("http://ent.qq.com/a/1.htm", s.get(0).getOriginalUrl());
		assertEquals("明星 & 电影", s.get(0).getTitle());
		assertEquals(local(2011, 5, 12, 18, 32, 14), s.get(0).getUpdateTime());
		assertFalse(s.get(0).getIsImage());
		assertTrue(s.get(1).getIsImage());
		// An otime that is not a timestamp leaves the update time null but the link is still kept,
		// which is why there are three snippets.
		assertNull(s.get(2).getUpdateTime());
	}

	@Test
	public void chtmlHeadlinesWithSummaryThumbnailAndAd() {
		LinkSnippetListPage page = new LinkSnippetListPage(PAGE, -1, null, "娱乐", HEAD
				+ "<div class=\"headline\">\n<span class=\"summary\">开头几句。</span>\n<img class=\"thumbnail\" src=\"/thumb?id=1&amp;s=2\"/>\n"
				+ "<a href=\"http://pages.sitehost.example/rn.php?url=a\" otime=\"2011-05-12 18:32:14\">明星</a>\n</div>\n"
				+ "<div class=\"headline\" ad=\"rw\" ad_expire=\"2030-01-01 00:00:00\">\n<a href=\"http://gateway.service.example/ad?id=7\">广告</a>\n</div>\n"
				+ "<div class=\"headline\"><span class=\"summary\">没有链接</span></div>\n</body></html>");
		PageParseHelper.parseChtmlHeadlines(page);
		List<LinkSnippet> s = page.getSnippets();
		// The third headline div has no link and is dropped, so three divs give two snippets.
		assertEquals(2, s.size());
		assertEquals("开头几句。", s.get(0).getSummary());
		// A root-relative src takes PAGE's scheme and host, and its &amp; becomes &.
		assertEquals("http://pages.sitehost.example/thumb?id=1&s=2", s.get(0).getThumbnailUrl());
		AdLinkSnippet ad = (AdLinkSnippet) s.get(1);
		// A div with an ad attribute yields an AdLinkSnippet; the value rw maps to
		// AD_TYPE_ARTICLE.
		assertEquals(AdLinkSnippet.AD_TYPE_ARTICLE, ad.getAdType());
		assertEquals(local(2030, 1, 1, 0, 0, 0), ad.getAdExpire());
	}

	@Test
	public void siteListBySection() throws Exception {
		List<Site> sites = PageParseHelper.parseSites("<html><body>\n<div name=\"section_娱乐\">\n"
				+ "<a id=\"176\" logo=\"http://img.newsfeed.example/psimg/ent.qq.com.png\" href=\"http://ent.qq.com/\">娱乐-腾讯</a>\n"
				+ "<a id=\"181\" logo=\"http://img.newsfeed.example/psimg/163.com.png\" href=\"http://ent.163.com/\">娱乐-网易</a>\n"
				+ "</div>\n<div name=\"section_科技\">\n"
				+ "<a id=\"155\" logo=\"http://img.newsfeed.example/psimg/engadget.com.png\" href=\"http://cn.engadget.com/rss.xml\">首页-Engadget中国版</a>\n"
				+ "</div>\n</body></html>");
		assertEquals(3, sites.size());
		Site first = sites.get(0);
		assertEquals("176", first.getSiteId());
		assertEquals("娱乐-腾讯", first.getSiteName());
		// The category is the div's name without the section_ prefix, and the sites of all
		// sections come back in one list in document order.
		assertEquals("娱乐", first.getCategory());
		assertEquals("http://ent.qq.com/", first.getOriginalUrl());
		assertEquals("http://img.newsfeed.example/psimg/ent.qq.com.png", first.getLogoUrl());
		assertEquals("181", sites.get(1).getSiteId());
		assertEquals("科技", sites.get(2).getCategory());
	}
}
