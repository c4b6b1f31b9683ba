/*
 * Both fields are public and final, so instances are fixed values. Neither field is resolved or
 * unescaped here.
 */
package com.dorterix.nanopage.engine;

/**
 * A link found in a page: the raw href and the raw inner HTML of the anchor.
 */
public class UrlWithAnchorText {
	public final String url;
	public final String anchorText;

	public UrlWithAnchorText(String url, String anchorText) {
		this.url = url;
		this.anchorText = anchorText;
	}
}
