package com.zentetec.handlenews;

//container for content, with its URL
class ContentWithUrl {
	String url;
	String content;
	
	/**
	 * Both values are stored as given, with no null check.
	 */
	ContentWithUrl(String url, String content) {
		this.url = url;
		this.content = content;
	}
}
