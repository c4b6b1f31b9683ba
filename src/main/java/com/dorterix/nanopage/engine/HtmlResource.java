/*
 * A Resource that also carries a page title and its HTML content; getUrlWithAnchorTextList parses
 * the links from that content with PageParseHelper on every call and keeps no copy.
 */
package com.dorterix.nanopage.engine;

import java.util.List;

public class HtmlResource extends Resource {
	
	private String title= null;
	private String content= null;
	
	public HtmlResource(String url, long expires, String etag, String title, String content) 
	{
		super(url, expires, etag);
		this.title = title;
		this.content =content; 
	}
	
	public String getHtmlContent()
	{
		return content; 
	} 
	
	public String getTitle()
	{
		return title; 
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public List<UrlWithAnchorText> getUrlWithAnchorTextList() {
		return PageParseHelper.parseLinks(content);
	}

}
