/*
 * Extracts structured data from page markup with regular expressions instead of a document parser.
 * Each pattern expects one fixed attribute order and spacing, so markup in any other shape is
 * silently skipped. Headline and image parsers read a page's HTML and URL, make link targets
 * absolute against that URL, and add each result to the same page in document order. The other
 * methods take a raw string and return a value, list or single object, or fill a list the caller
 * passes in.
 */
package com.dorterix.nanopage.engine;

import com.dorterix.nanopage.common.Utils;
import com.dorterix.nanopage.engine.exception.EngineNotInitedException;
import com.dorterix.nanopage.engine.exception.InvalidServerResponseException;
import com.dorterix.nanopage.engine.exception.NoServerAvailableException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageParseHelper {

	// 匹配 <div class="articletitle">...</div> 来获取页面标题
	private static Pattern titlePattern = Pattern.compile("<div class=\"articletitle\">(.*?)</div>");
	// <meta name="nano_page_type" (.*?)/>
	private static Pattern pageTypePattern = Pattern.compile("<meta name=\"nano_page_type\" content=\"(.*?)\" />");
	
	/**
	 * The lazy body stops at the first "</div>", so a nested div inside a section cuts that
	 * section short; group 1 is the text after "section_" and becomes the category.
	 */
	private final static Pattern sectionPattern = Pattern.compile("<div name=\"section_(.*?)\">(.*?)</div>",Pattern.DOTALL);
	
	/**
	 * Anchor text on more than one line does not match, because the pattern has no DOTALL.
	 */
	private final static Pattern linkPattern = Pattern.compile("<a.*?href=[\"'](.+?)[\"'].*?>(.*?)</a>");
	
	/**
	 * 匹配shtml星空页的内容
	 * <a href="p.cgi?id=aaa" otime="2011-05-12 18:32:14" img="1">about</a>
	 * 1:url 3:otime 5:img 6:text
	 */
	private final static Pattern headlinePattern = Pattern.compile("<a.*?href=\"(.+?)\"(.*?otime=\"(.+?)\")?.*?(.*?img=\"(.+?)\")?.*?>(.*?)</a>");
	
	/**
	 * The id attribute must come before href. Groups are 1 id, 3 optional logo, 4 href and 5 link
	 * text.
	 */
	private final static Pattern sitePattern = Pattern.compile("<a.*?id=\"(.+?)\"(.*?logo=\"(.+?)\")?.*?href=[\"'](.+?)[\"'].*?>(.*?)</a>");
	
	/**
	 * Groups 2 and 4 hold the optional ad and ad_expire values and are null when absent. Group 6
	 * is the body up to the first "</div>".
	 */
	private final static Pattern chtmlHeadlinePattern = Pattern.compile("<div class=\"headline\"[^<>]*?(\\s+ad=\"([^\"<>]+?)\")?(\\s+ad_expire=\"([^\"<>]+?)\")?([^<>]*?)>(.*?)</div>",Pattern.DOTALL);
	private final static Pattern summaryPattern = Pattern.compile("<span class=\"summary\">(.*?)</span>",Pattern.DOTALL);
	private final static Pattern thumbnailPattern = Pattern.compile("<img class=\"thumbnail\".*?src=\"(.*?)\".*?>",Pattern.DOTALL);
	
	/**
	 * <img p="1" src="image/1.jpg"></img>
	 */
	private final static Pattern imageItemPattern = Pattern.compile("<img\\s+p=\"1\"\\s+src=\"(.+?)\"(\\stid=\"(.+?)\")?(\\sosrc=\"(.+?)\")?[^>]*?>");

	/**
	 * Group 1 is the skin name and group 3 the CDATA text. Groups 2 and 4 catch the text around
	 * the CDATA and are not used.
	 */
	private final static Pattern skinPattern = Pattern.compile("<skin name=\"(.*?)\">(.*?)<!\\[CDATA\\[(.*?)\\]\\]>(.*?)</skin>",Pattern.DOTALL);

	/* 匹配更新版本的正则表达式 */
	private final static Pattern updatePattern = Pattern.compile(
			"<update>.*?<link>(.+?)</link>.*?<tips>(.+?)</tips>.*?</update>",
			Pattern.DOTALL);
	
	/* 匹配图片广告的正则表达式 */
	private final static Pattern imageAdPattern = Pattern.compile("<img\\s+src=\"([^\"]+?)\"\\s+title=\"([^\"]+?)\"\\s+expire=\"([^\"]+?)\"(\\s+link=\"([^\"]+?)\")?[^>]*?>");
	
	/**
	 * 获取页面标题
	 * content的格式必须为:
	 * <div class="articletitle">Title</div>
	 * 只返回第一个匹配的
	 * @param content
	 * @return
	 */
	public static String parsePageTitle(String content){
		// Returns the raw group text, with entities left encoded, or null when there is no match.
		Matcher m = titlePattern.matcher(content);
		if(m.find()){
			return m.group(1);
		}else{
			return null;
		}
	}
	
	/**
	 * Returns an empty string, not null, when the meta tag is missing, so callers can compare it
	 * without a null check.
	 */
	public static String getPageType(String content){
		Matcher m = pageTypePattern.matcher(content);
		if(m.find()) {
			return m.group(1);
		} else {
			return "";
		}
	}
	
	/**
	 * One Calendar serves every otime parse in this call. A bad img or otime value is logged and
	 * skipped, and the snippet is still added without that field.
	 */
	public static void parseShtmlHeadlines(LinkSnippetListPage page){
		Calendar cal = Calendar.getInstance();
		
		Matcher m = headlinePattern.matcher(page.getHtmlContent());
		while(m.find()){
			String href = m.group(1);
			href = href.replace("&amp;", "&");
			String linkUrl = Utils.toAbsUrl(page.getUrl(), href);
			String otime = m.group(3);
			String strIsImg = m.group(5);
			boolean isImage = false;
			String linkText = m.group(6);
			// "&amp;" is decoded first, so "&amp;lt;" ends up as "<".
			linkText = linkText.replace("&amp;", "&");
			linkText = linkText.replace("&gt;", ">");
			linkText = linkText.replace("&lt;", "<");
			linkText = linkText.replace("&quot;", "\"");
			
			LinkSnippet snippet = new LinkSnippet(linkUrl, linkText);
			if(strIsImg != null){
				try {
					int intIsImg  = Integer.parseInt(strIsImg);
					// Only a positive number marks the snippet as an image; "0" and negative
					// values leave the default.
					if(intIsImg > 0){
						isImage =true;
						snippet.setIsImage(isImage);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			if(otime != null){
				try {
					Date updateTime = Utils.parseOTime(otime, cal);
					snippet.setUpdateTime(updateTime);
				} catch (Utils.DateParseError e) {
					e.printStackTrace();
				}
			}
			page.addSnippet(snippet);
		}
	}
	
	/**
	 * Each section's category tag goes on every site found inside it. Sites get a null page URL
	 * and take the href as original URL, so getUrl later builds the page URL through the
	 * registered ApiUrlMaker.
	 */
	public static List<Site> parseSites(String html) throws NoServerAvailableException, InvalidServerResponseException, EngineNotInitedException, IOException{
		Matcher sectionM = sectionPattern.matcher(html);
		List<Site> result = new ArrayList<Site>();
		while (sectionM.find()) {
			String category = sectionM.group(1);
			String subContent = sectionM.group(2);
			Matcher siteM = sitePattern.matcher(subContent);
			while (siteM.find()) {
				String id = siteM.group(1);
				String logoUrl = siteM.group(3);
				String url = siteM.group(4);
				String name = siteM.group(5);
				// In this pattern id, href and text are required groups, so a match carries all
				// three.
				if (url == null || id == null
						|| name == null) {
					throw new InvalidServerResponseException(
							"Invalid Server Response, subcontent is : "
									+ subContent);
				}
				Site site = new Site(id, name, category, null, url, logoUrl);
				result.add(site);
			}
		}
		return result;
	}
	
	/**
	 * <div class="headline">
	 * <span class="summary"></span>
	 * <img class="thumbnail" src="image.png?mediaid=xxx"/>
	 * <a href="p.cgi?id=aaa" otime="2011-05-12 18:32:14" img="1">about</a>
	 * </div>
	 * 
	 * @param page
	 */
	public static void parseChtmlHeadlines(LinkSnippetListPage page){
		// Each headline div yields at most one snippet, built from its first anchor only. A div
		// with no matching anchor adds nothing, even if it holds a summary or thumbnail.
		Matcher mc = chtmlHeadlinePattern.matcher(page.getHtmlContent());
		// The Calendar is shared across every headline parsed in this call.
		Calendar cal = Calendar.getInstance();
		while(mc.find()){
			String adPrefix = mc.group(2);
			String adExpire = mc.group(4);
			String content = mc.group(6);
			Matcher m = headlinePattern.matcher(content);
			LinkSnippet snippet = null;
			if(m.find()){
				String href = m.group(1);
				href = href.replace("&amp;", "&");
				String linkUrl = Utils.toAbsUrl(page.getUrl(), href);
				String otime = m.group(3);
				String strIsImg = m.group(5);
				boolean isImage = false;
				String linkText = m.group(6);
				linkText = linkText.replace("&amp;", "&");
				linkText = linkText.replace("&gt;", ">");
				linkText = linkText.replace("&lt;", "<");
				linkText = linkText.replace("&quot;", "\"");
				
				if(adPrefix == null){
					snippet = new LinkSnippet(linkUrl, linkText);
				} else {
					AdLinkSnippet aSnippet = new AdLinkSnippet(linkUrl, linkText);
					// "rw" maps to AD_TYPE_ARTICLE; "wb" and any other value map to AD_TYPE_EXTERNAL.
					if(adPrefix.equals("rw")){
						aSnippet.setAdType(AdLinkSnippet.AD_TYPE_ARTICLE);
					} else if(adPrefix.equals("wb")){
						aSnippet.setAdType(AdLinkSnippet.AD_TYPE_EXTERNAL);
					} else {
						aSnippet.setAdType(AdLinkSnippet.AD_TYPE_EXTERNAL); // unknown type
					}
					
					if(adExpire != null) {
						try {
							// Unlike the otime parse below, the expiry uses the overload that
							// takes no Calendar.
							Date expire = Utils.parseOTime(adExpire);
							aSnippet.setAdExpire(expire);
						} catch (Utils.DateParseError e) {
							e.printStackTrace();
						}
					}
					
					snippet = aSnippet;
				} // end if adPrefix == null
				if(strIsImg != null){
					try {
						int intIsImg  = Integer.parseInt(strIsImg);
						if(intIsImg > 0){
							isImage =true;
							snippet.setIsImage(isImage);
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				if(otime != null){
					try {
						Date updateTime = Utils.parseOTime(otime, cal);
						snippet.setUpdateTime(updateTime);
					} catch (Utils.DateParseError e) {
						e.printStackTrace();
					}
				} // end if otime != null
			} // end if match headline pattern
			
			// The summary is stored raw, without entity decoding.
			if (snippet != null) {
				Matcher m1 = summaryPattern.matcher(content);
				if(m1.find()){
					String summary = m1.group(1);
					snippet.setSummary(summary);	
				}
				
				Matcher m2 = thumbnailPattern.matcher(content);
				if(m2.find()){
					String url = m2.group(1);
					// Here "&amp;" is decoded before the thumbnail URL is made absolute, which is
					// the reverse of the order in parseImageList.
					url = url.replace("&amp;", "&");
					url = Utils.toAbsUrl(page.getUrl(), url);
					snippet.setThumbnailUrl(url);
				}
				
				page.addSnippet(snippet);
			}
		} // end while(mc.find())
	}
	
	/**
	 * 将一组<img p="1" src="" tid=""/>元素
	 * 转换为一组ImageSnippet
	 * @param page
	 */
	public static void parseImageList(ImageSnippetListPage page){
		// Here the URL is made absolute before "&amp;" is decoded. tid is replaced by a full URL.
		// Example: with url ".../1.jpg?a=1" and tid "7", tid becomes ".../1.jpg?a=1&tid=7" and
		// source becomes ".../1.jpg?a=1&original=1".
		Matcher m = imageItemPattern.matcher(page.getHtmlContent());
		while(m.find()){
			String url = m.group(1);
			url = Utils.toAbsUrl(page.getUrl(), url);
			url = url.replace("&amp;", "&");
			String tid = m.group(3);
			String originalUrl = m.group(5);
			String source = url + "&original=1";
			if(tid != null){
				tid = url + "&tid=" + tid;
			}
			ImageSnippet snippet = new ImageSnippet(url, tid, source);
			// The osrc value is kept as written, neither made absolute nor decoded.
			if(originalUrl != null) {
				snippet.setOriginalUrl(originalUrl);
			}
			page.addSnippet(snippet);
		}
	}
	
	/**
	 * URLs are returned as written in the href, not made absolute and not decoded. Content with no
	 * anchors gives an empty list.
	 */
	public static ArrayList<UrlWithAnchorText> parseLinks(String content){
		ArrayList<UrlWithAnchorText> urls = new ArrayList<UrlWithAnchorText>();
		Matcher m = linkPattern.matcher(content);
		while(m.find()){
			String url = m.group(1);
			String text = m.group(2);
			urls.add(new UrlWithAnchorText(url, text));
		}
		return urls;
	}
	
	/**
	 * 解析一个挂件页的内容，内容的格式例如
	 * 
	 * <div name="section_widget">
	 * <a id="siteid" href="p.cgi?id=siteid">About</a>
	 *</div>
	 * @param content
	 * @return
	 */
	public static Site parseWidgetPage(String content) throws NoServerAvailableException, InvalidServerResponseException, EngineNotInitedException, IOException{
		Site site = null;
		// Only the first site is used, so a widget page with several links ignores all but the
		// first.
		List<Site> sites = parseSites(content);
		if(sites.size() > 0){ // 只取第一个site
			site = sites.get(0);
		} else {
			throw new InvalidServerResponseException("Widget site list length is 0.");
		}
		return site;
	}
	
	/**
	 * <skin name="皮肤的名字">
	 * <![CDATA[皮肤css文件的URL]]>
	 * </skin>
	 * 
	 * @param content
	 * @param skins
	 */
	public static void parseSkins(String content, ArrayList<Skin> skins){
		// Appends to the caller's list and leaves existing entries in place. Content with no skin
		// blocks leaves the list unchanged.
		Matcher m = skinPattern.matcher(content);
		while(m.find()){
			String skinName = m.group(1);
			Skin skin = new Skin(skinName, m.group(3));
			skins.add(skin);
		}
	}
	
	/**
	 * Only the first update block is read. Returns null when there is none.
	 */
	public static UpdateVersionInfo parseUpdateInfo(String content){
		Matcher m = updatePattern.matcher(content);
		UpdateVersionInfo info = null;
		if(m.find()){
			info = new UpdateVersionInfo(m.group(1), m.group(2));
		}
		return info;
	}
	
	/**
	 * The ad is added even when its expiry cannot be parsed; mExpiration then keeps whatever value
	 * ImageAd gives it.
	 */
	public static List<ImageAd> parseImageAds(String content){
		List<ImageAd> imageAds = new ArrayList<ImageAd>();
		
		Matcher m = imageAdPattern.matcher(content);
		while(m.find()){
			String src = m.group(1).replace("&amp;", "&");
			String title = m.group(2);
			String link = m.group(5);
			if(link != null){
				link = link.replace("&amp;", "&");
			}
			ImageAd imageAd = new ImageAd(src, title, link);
			String expire = m.group(3);
			try{
				Date expiration = Utils.parseRFC1123Date(expire);
				imageAd.mExpiration = expiration.getTime();
			}catch(Exception e){
				e.printStackTrace();
			}
			imageAds.add(imageAd);	
		}
		
		return imageAds;
	}
	
}
