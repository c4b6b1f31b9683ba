/*
 * Resolves a link snippet to the page it points at. A "file:/" URL is read from local disk; any
 * other URL is fetched over HTTP, through the cache when caching is on. Before fetching, network
 * URLs get a result_type query parameter chosen from the registry's DataFetchProfile and are
 * counted by TrafficCounter. PageParseHelper sorts the content into a headline list, an image list
 * or a plain HtmlResource, and list pages are filled by the matching parser. Expired cache entries
 * are revalidated with their stored version.
 */
package com.dorterix.nanopage.engine;

import com.dorterix.nanopage.common.Configuration;
import com.dorterix.nanopage.common.HttpAccess;
import com.dorterix.nanopage.common.Log;
import com.dorterix.nanopage.common.Registry;
import com.dorterix.nanopage.common.Response;
import com.dorterix.nanopage.common.TrafficCounter;
import com.dorterix.nanopage.common.Utils;
import com.dorterix.nanopage.engine.cache.CacheEntry;
import com.dorterix.nanopage.engine.cache.CacheManager;

import java.io.IOException;

import org.apache.http.Header;

public class LinkSnippet extends Snippet {

	private static final String LOG_TAG = "LinkSnippet";
	protected String summary = null;
	protected boolean isImage = false;
	/**
	 * Picks the headline parser for offline files; any value other than "chtml", including null,
	 * falls back to the shtml parser.
	 */
	protected String offlineResultType = "shtml";
	
	public LinkSnippet(String url, String title) {
		super(url, title);
		summary = null;
	}
	
	public LinkSnippet(String url, String title, String summary) {
		super(url, title);
		this.summary = summary;
	}

	public String getSummary() {
		return summary;
	}

	public boolean getIsImage() {
		return isImage;
	}

	public void setIsImage(boolean isImage) {
		this.isImage = isImage;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}
	
	@Override
	public HtmlResource getTargetResource() throws IOException {
		HtmlResource ret = null;
		
		if (url.startsWith("file:/")) {
			// strip the "file:/" prefix to get the local path
			ret = makeResourceFromOfflineFile(getUrl().substring(6));
		} else {
			// The rewritten URL, not the raw url, is what gets counted and used as the cache key.
			// If the profile changes the chosen result_type, the same link is cached under a
			// different key.
			String targetUrl = makeTargetUrl();
			TrafficCounter.getInstance().addLabel(targetUrl, "阅读", siteName);
			// Without the cache, every call goes to the network with an empty version.
			if (Configuration.cacheEnabled) {
				ret = makeResourceFromCacheOrNet(targetUrl);
			} else {
				ret = makeResourceFromNet(targetUrl, "");
			}
		}

		return ret;
	}

	protected HtmlResource makeResourceFromCacheOrNet(String targetUrl) throws IOException {
		HtmlResource obj = null;
		
		ApiUrlMaker auMaker = (ApiUrlMaker)Registry.get("ApiUrlMaker");
		CacheManager cm = (CacheManager)Registry.get("CacheManager");
		Header header = null;
		if (auMaker != null) {
			header = auMaker.makeAuthHeader();
		}

		boolean hasCache = false;
		CacheEntry entry = null;
		// An entry counts as cached only if its stored object is an HtmlResource; otherwise it is
		// treated as a miss and fetched again.
		if (cm.isCached(targetUrl)) {
			entry = cm.load(targetUrl);
			if (entry.getObj() instanceof HtmlResource) {
				hasCache = true;
			}
		}
		
		if (hasCache) {
			// Example: an expired entry with version "abc" sends "abc" with the request. A 304
			// reuses the cached page and only extends its expiry. A 200 replaces the entry with
			// the newly parsed page. Any other status drops the entry and throws IOException, so
			// no stale page is served.
			if (cm.isCacheExpirated(targetUrl)) {
				Response response = HttpAccess.http2Response(targetUrl, entry.getMeta().getVersion(), header);
				if (response.getStatusCode() == 304) {
					obj = (HtmlResource)entry.getObj();
					cm.updatExpiration(targetUrl, response.getExpires());
				} else if (response.getStatusCode() == 200) {
					cm.remove(targetUrl);
					obj = makeResourceFromResponse(targetUrl, response);
					cm.save(targetUrl, new CacheEntry(targetUrl, obj, response.getContentLength()));
				} else {
					cm.remove(targetUrl);
					Log.d(LOG_TAG, "error " + response.getStatusCode());
					throw new IOException("Http Request Error, status code is " + response.getStatusCode());
				}
			} else {
				obj = (HtmlResource)entry.getObj();
			}
		} else {
			// On a miss, a non-200 reply is neither cached nor thrown; the method returns null.
			Response response = HttpAccess.http2Response(targetUrl, "", header);
			if (response.getStatusCode() == 200) {
				obj = makeResourceFromResponse(targetUrl, response);
				cm.save(targetUrl, new CacheEntry(targetUrl, obj, response.getContentLength()));
			}
		}
		
		return obj;
	}

	protected HtmlResource makeResourceFromNet(String targetUrl, String version) throws IOException {
		ApiUrlMaker auMaker = (ApiUrlMaker)Registry.get("ApiUrlMaker");
		Header header = null;
		if (auMaker != null) {
			header = auMaker.makeAuthHeader();
		}
		Response response = HttpAccess.http2Response(targetUrl, version, header);
		return makeResourceFromResponse(targetUrl, response);
	}

	protected HtmlResource makeResourceFromOfflineFile(String url) throws IOException {
		HtmlResource obj = null;
		String content = Utils.getFileContents(url);
		String pageType = PageParseHelper.getPageType(content);
		// Offline pages get expiry 0 and an empty version, and keep getUrl() rather than a
		// rewritten URL.
		if (pageType.equals("NANOPAGE_HEADLINES")) {
			LinkSnippetListPage listPage = new LinkSnippetListPage(getUrl(), 0, "", title, content);
			if (offlineResultType != null && offlineResultType.equals("chtml")) {
				PageParseHelper.parseChtmlHeadlines(listPage);
			} else {
				PageParseHelper.parseShtmlHeadlines(listPage);
			}
			obj = listPage;
		} else if (pageType.equals("NANOPAGE_IMAGES")) {
			ImageSnippetListPage listPage = new ImageSnippetListPage(getUrl(), 0, "", title, content);
			PageParseHelper.parseImageList(listPage);
			obj = listPage;
		} else {
			obj = new HtmlResource(getUrl(), 0, "", title, content);
		}

		return obj;
	}

	protected String makeTargetUrl() {
		return changeResultType(url);
	}

	protected HtmlResource makeResourceFromResponse(String targetUrl, Response response) {
		HtmlResource obj;
		
		String content = response.getContent();
		String pageType = PageParseHelper.getPageType(content);
		if (pageType.equals("NANOPAGE_HEADLINES")) {
			LinkSnippetListPage listPage = new LinkSnippetListPage(targetUrl, response.getExpires(), response.getEtag(), title, content);
			// LinkSnippetListPage.addSnippet copies the page's siteName onto each snippet it adds,
			// so the name must be set before snippets are added.
			listPage.setSiteName(siteName);
			// The parser follows the result_type actually in targetUrl, so it matches what
			// changeResultType requested; for example, a URL ending "result_type=chtml" uses
			// parseChtmlHeadlines.
			String resultType = Utils.getQueryParam(targetUrl, "result_type");
			if (resultType != null && resultType.equals("chtml")) {
				PageParseHelper.parseChtmlHeadlines(listPage);
			} else {
				PageParseHelper.parseShtmlHeadlines(listPage);
			}
			obj = listPage;
		} else if (pageType.equals("NANOPAGE_IMAGES")) {
			ImageSnippetListPage listPage = new ImageSnippetListPage(targetUrl, response.getExpires(), response.getEtag(), title, content);
			PageParseHelper.parseImageList(listPage);
			obj = listPage;
		} else {
			obj = new HtmlResource(targetUrl, response.getExpires(), response.getEtag(), title, response.getContent());
		}

		return obj;
	}
	
	protected String changeResultType(String url) {
		String ret;
		
		DataFetchProfile defaultProfile = (DataFetchProfile)Registry.get("DataFetchProfile");
		// Uses shtml when there is no profile or the profile needs neither summary nor thumbnail;
		// for example, a profile that needs only summaries gets chtml.
		if (defaultProfile == null || (!defaultProfile.isNeedSummary() && !defaultProfile.isNeedThumbnail())) {
			ret = Utils.setQueryParam(url, "result_type", "shtml");
		} else {
			ret = Utils.setQueryParam(url, "result_type", "chtml");
		}
		
		return ret;
	}

	protected void setOfflineResultType(String resultType) {
		offlineResultType = resultType;
	}

}
