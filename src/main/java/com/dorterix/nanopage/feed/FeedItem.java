/*
 * Holds one parsed feed entry as a LinkSnippet and can render it as a standalone HTML page. Feed
 * handlers fill the url, title, summary and description through setters. getTargetResource then
 * wraps the title and description in a styled page that shows the url and links to it.
 */
package com.dorterix.nanopage.feed;

import com.dorterix.nanopage.common.Utils;
import com.dorterix.nanopage.engine.HtmlResource;
import com.dorterix.nanopage.engine.LinkSnippet;

import java.io.IOException;

/**
 * 封装了feed的一条记录，也可作为有效的LinkSnippet
 *
 */
public class FeedItem extends LinkSnippet {
    /**
     * Entry content as read from the feed; getTargetResource inserts it without escaping, so its
     * markup renders.
     */
    protected String descriotion;

	public FeedItem() {
		// Leaves url, title and summary null until a feed handler sets them during parsing.
		super(null, null, null);
	}

	/**
	 * Sets all three snippet fields at once; descriotion stays null until setDescriotion is
	 * called.
	 */
	public FeedItem(String url, String title, String summary) {
		super(url, title, summary);
	}

	public String getDescriotion() {

		return descriotion;
	}

    @Override
    public HtmlResource getTargetResource() throws IOException {
		// The fragments are joined with no separator. The url and title go through escapeHtml, so
		// a quote cannot break out of the input's value attribute, while descriotion is placed raw
		// as the body.
		String[] data = new String[]{
				"<html>",
				"<head>",
				"<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">",
				"<style>body, td, table{font-size:18px;font-family:\"微软雅黑\", \"黑体\";}",
				".articletitle{font-size:25px;font-family:\"微软雅黑\", \"黑体\";line-height:150%;font-weight:bold;text-align:center;}",
				".page_num{text-align:center;padding:5px;font-size:14px;margin-bottom:25px;}",
				".page_num a {margin:0 10px;font-size:14px!important;text-decoration:none!important;display:inline-block;border:1px solid #a7aeb4;color:#575d62;background:#c2c7cd;width:80px;height:28px;border-radius:5px;line-height:28px;}",
				".page_num span span{color:#4375a9;}",
				".page_num span{color:#616161;}",
				"#bbs p.title{font-size:25px;margin-bottom:12px;font-weight:bold;text-align:center;}",
				"#bbs div.authorinfo span.author{float:left;}",
				"#bbs div.authorinfo span.time{float:right;}",
				"#bbs div.authorinfo{border-top:1px solid #4DA1F7;background:#E4F6FF;padding:6px;font-size:18px;line-height:1.2;overflow:hidden;}",
				"#bbs p.post{margin:6px;font-size:18px;line-height: 1.5;word-break:break-all;white-space:normal;word-wrap:break-word;}",
				"img { border: none; }body {margin:0; padding:5px 0 35px 0;background:#dde5ef;}",
				".news_box{border:1px solid #aeb8c2;font-size:12px;border-radius:5px;margin:3px;padding:5px 3px;background:#fff;}",
				".news{font-size:18px;line-height:165%;word-wrap:break-word;overflow:hidden;}",
				".logo input{font-size:12px;border:1px solid #aeb8c2;-webkit-box-shadow:2px 2px 1px #e3e3e3;height:18px;padding:2px;width:99%;}",
				".logo img{border-right:1px solid #bfc9cc;padding-right:5px;margin-right:7px;}",
				".logo table{width:100%;margin:0;padding:0;}",
				".logo table td:first-child{width:80px;}",
				"</style> ",
				"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"> ",
				"</head> ",
				"<body>",
				"<div class=\"news_box logo\">",
				"<table cellpadding=\"0\" cellspacing=\"0\"><tr><td></td><td><input value=\"",
				escapeHtml(url),
				"\" /></td></tr></table></div><div class=\"news_box news\"> ",
				"<div class=\"articletitle\">",
				escapeHtml(title),
				"</div>",
				"<div>",
				descriotion,
				"<p><a href=\"",
				escapeHtml(url),
				"\">查看全文</a></p>",
				"</div> ",
				"</body> ",
				"</html>" };
		HtmlResource r = new HtmlResource(url, 0L, "", title, Utils.join(data, ""));
		r.setOriginalUrl(url);
		return r;
	}

	public void setDescriotion(String descriotion) {
		this.descriotion = descriotion;
	}

	/**
	 * Replaces the five HTML-special characters with entities, e.g. a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;; null is returned as null.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

    @Override
    public String getOriginalUrl() {
        // Returns the entry's own link, not the url of the feed it came from.
        return url;
    }

    @Override
	public String toString() {
		// Concatenates url, title, summary and description; null fields print as null.
		return "Url:" + url + "\ntitle=" + title + "\nsummary:" + summary + ";description=" + descriotion;
	}


}
