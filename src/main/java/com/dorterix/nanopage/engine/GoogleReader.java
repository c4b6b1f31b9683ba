/*
 * Reads a user's feed subscriptions from the Google Reader API. Every public call logs in afresh
 * through ClientLogin with the user name and password. It then sends the returned key in an
 * Authorization header built from _AUTHPARAMS. getRSS walks the XML subscription list and turns
 * each object with a title and a feed id into a FeedSite, while getSubList returns the text of
 * every string element.
 */
package com.dorterix.nanopage.engine;

import com.dorterix.nanopage.feed.FeedSite;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class GoogleReader {

	// API URL
	private static final String _API_URL = "http://www.google.com/reader/api/0/";
	private static final String _SUBSCRIPTION_LIST_URL = _API_URL + "subscription/list";
	
	// Authentication URL
	private static final String _GOOGLE_LOGIN_URL = "https://www.google.com/accounts/ClientLogin";
	private static final String _AUTHPARAMS = "GoogleLogin auth=";
	private static final int _MAX_RSS = 100;

	/**
	 * Posts the credentials as form data with a 5 second timeout and returns what follows Auth= in
	 * the response body.
	 */
	public static String getGoogleAuthKey(String _USERNAME, String _PASSWORD) throws UnsupportedEncodingException, IOException {
		SocketAddress addr = new InetSocketAddress("localhost", 8888);
		            // Create an HTTP Proxy
		Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);
		Document doc = Jsoup.connect(_GOOGLE_LOGIN_URL)
				.data("accountType", "GOOGLE",
					"Email", _USERNAME,
					"Passwd", _PASSWORD,
					"service", "reader",
					"source", "&lt;moregoodnews&gt;")
				.userAgent("&lt;moregoodnews&gt;").timeout(5000).post();
		// Example: a body of SID=a LSID=b Auth=xyz yields xyz; if Auth= is absent, indexOf gives
		// -1 and substring throws StringIndexOutOfBoundsException.
		return doc.body().text().substring(doc.body().text().indexOf("Auth="), doc.body().text().length()).replace("Auth=","");
	}
	/**
	 * Logs in, then fetches the token endpoint with that key and returns the body text as it is.
	 */
	public static String getGoogleToken(String _USERNAME, String _PASSWORD) throws UnsupportedEncodingException, IOException {
		final String _TOKEN_URL = _API_URL + "token";
		Document doc = Jsoup
				.connect(_TOKEN_URL)
				.header("Authorization", _AUTHPARAMS +getGoogleAuthKey(_USERNAME, _PASSWORD))
				.userAgent("&lt;your app name").timeout(5000)
				.get();
		String _TOKEN = doc.body().text();
		return _TOKEN;
	}
	public static String[] getSubList(String _USERNAME, String _PASSWORD, int maxRSS) throws UnsupportedEncodingException, IOException {
		ArrayList<String> _SUBTITLE_ARRAYLIST = new ArrayList<String>();
		Document doc = Jsoup
				.connect(_SUBSCRIPTION_LIST_URL)
				.header("Authorization", _AUTHPARAMS+getGoogleAuthKey(_USERNAME, _PASSWORD))
				.userAgent("&lt;your app name&gt;").timeout(5000)
				.get();
		// Each string element becomes one entry, whatever its name attribute.
		Elements links = doc.select("string");
		for (Element link : links) {
			String tagName = link.attr("name");
			String tagText = link.text();
			_SUBTITLE_ARRAYLIST.add(tagText);
		}
		String[] _SUBTITLE_ARRAY = new String[_SUBTITLE_ARRAYLIST.size()];
		_SUBTITLE_ARRAYLIST.toArray(_SUBTITLE_ARRAY);
		return _SUBTITLE_ARRAY;
	}
	
	public static final ArrayList<FeedSite>getRSS(String username, String password)
		throws UnsupportedEncodingException, IOException {
		
		return getRSS(username, password, _MAX_RSS);
	}
	
	public static final ArrayList<FeedSite> getRSS(String username, String password, int maxRSS)
			throws UnsupportedEncodingException, IOException {
		final String _URL_TAG = "feed/";
		ArrayList<FeedSite> siteList = new ArrayList<FeedSite>();
		Document doc = null;
		
		try
		{
			doc = Jsoup
				.connect(_SUBSCRIPTION_LIST_URL)
				.header("Authorization", _AUTHPARAMS+getGoogleAuthKey(username, password))
				.userAgent("&lt;moregoodnews&gt;").timeout(5000).get();
		}
		catch (IOException e)
		{
			// Only a 403 answer becomes a login failure; every other IOException is rethrown
			// unchanged.
			if (e instanceof HttpStatusException && ((HttpStatusException) e).getStatusCode() == 403)
				throw new GoogleReaderLoginFailureException();
			else throw e;
		}
		String title = null;
		String url = null;
		int titleCount = 0;
		// Each object element is one subscription; title and url are reset per object so a value
		// never carries over to the next.
		Elements objs = doc.select("object");
		for (Element obj : objs) {
			title = null;
			url = null;
			List<Node> nodes = obj.childNodes();
			for (Node child : nodes)
			{
				if (child.nodeName().equals("string"))
				{
					String nodeName = child.attributes().get("name");
					if (nodeName.equals("title"))
					{
						// Takes the first child node's text and turns the five listed entities
						// back into characters.
						title = child.childNode(0).toString().replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ").replace("&quot;", "\"");
					}
					if (nodeName.equals("id"))
					{
						String innerText = child.childNode(0).toString().trim();
						// Only ids that start with feed/ give a URL, for example feed/X becomes X;
						// other ids leave url null, so the object is skipped.
						if (innerText.indexOf(_URL_TAG) == 0)
						{
							innerText = innerText.substring(_URL_TAG.length());
							url = innerText;
						}
					}
				}
			}
			
			if (title != null && url != null)
			{
				siteList.add(new FeedSite(title.trim(), url));
				titleCount++;
			}
			// Checked after every object, so a maxRSS of 0 or less stops after the first object
			// and keeps at most one site.
			if (titleCount >= maxRSS) break;
		}
		return siteList;
	}
	
	/**
	 * Runs getRSS with fixed sample credentials and prints each site name and URL.
	 */
	public static void main(String[] args) throws IOException
	{
		final String _USERNAME = "test@mail.example";
		final String _PASSWORD = "test-password";
		ArrayList<FeedSite> sites = getRSS(_USERNAME, _PASSWORD);
		for (FeedSite site : sites)
		{
			System.out.println(site.siteName + "   " + site.originalUrl);
		}
	}
}
