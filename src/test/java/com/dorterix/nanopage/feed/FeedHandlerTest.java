/*
 * Parses feeds written to temporary files and checks what FeedSite.getFeedPage makes of RSS, Atom
 * and a document that is not a feed. parse writes the XML as UTF-8 and loads it through a file:
 * URL, so no network is needed, and TemporaryFolder removes the files after each test.
 */
package com.dorterix.nanopage.feed;

import static org.junit.Assert.assertEquals;

import com.dorterix.nanopage.engine.exception.NotAFeedException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FeedHandlerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FeedPage parse(String xml) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return new FeedSite("订阅", "file:" + f.getPath()).getFeedPage();
	}

	@Test
	public void rssChannelAndItems() throws Exception {
		// The channel's own title is taken, not the nested image title, and the second item is
		// listed even though it has no description or date.
		FeedPage page = parse("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\"><channel>"
				+ "<title>示例频道</title><link>http://feeds.example/</link><image><title>标志</title></image>\n"
				+ " <item><title>第一条</title><link>http://feeds.example/1.html</link>"
				+ "<description><![CDATA[<p>正文 &amp; 更多</p>]]></description>"
				+ "<pubDate>Thu, 12 May 2011 18:32:14 GMT</pubDate></item>\n"
				+ " <item><title>第二条</title><link>http://feeds.example/2.html</link></item></channel></rss>");
		assertEquals("示例频道", page.getTitle());
		assertEquals(2, page.getSnippetCount());
		FeedItem item = (FeedItem) page.getSnippets().get(0);
		assertEquals("第一条", item.getTitle());
		assertEquals("http://feeds.example/1.html", item.getUrl());
		// The description keeps the CDATA text as written, while the summary strips the tags and
		// decodes &amp;.
		assertEquals("<p>正文 &amp; 更多</p>", item.getDescriotion());
		assertEquals("正文 & 更多", item.getSummary());
		// The GMT pubDate becomes this epoch value in milliseconds.
		assertEquals(1305225134000L, item.getUpdateTime().getTime());
		assertEquals("http://feeds.example/2.html", page.getSnippets().get(1).getUrl());
	}

	@Test
	public void atomFeedGoesThroughAtomHandler() throws Exception {
		FeedPage page = parse("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\">"
				+ "<title>Atom 示例</title><entry><title>条目</title>"
				+ "<link rel=\"alternate\" type=\"text/html\" href=\"http://feeds.example/a.html\">http://feeds.example/a.html</link>"
				+ "<updated>2011-05-12T18:32:14+08:00</updated><summary>摘要</summary>"
				+ "<content type=\"html\">&lt;p&gt;正文&lt;/p&gt;</content></entry></feed>");
		assertEquals("Atom 示例", page.getTitle());
		FeedItem item = (FeedItem) page.getSnippet(0);
		assertEquals("条目", item.getTitle());
		assertEquals("http://feeds.example/a.html", item.getUrl());
		assertEquals("摘要", item.getSummary());
		// Content of type html arrives entity-escaped and is unescaped into the description.
		assertEquals("<p>正文</p>", item.getDescriotion());
		// The +08:00 offset puts the same wall-clock time eight hours earlier than the GMT case:
		// 1305225134000 - 28800000 = 1305196334000.
		assertEquals(1305196334000L, item.getUpdateTime().getTime());
	}

	/**
	 * A root that is neither rss nor an Atom feed makes getFeedPage throw NotAFeedException.
	 */
	@Test(expected = NotAFeedException.class)
	public void otherRootIsNotAFeed() throws Exception {
		parse("<html><body><p>不是订阅</p></body></html>");
	}
}
