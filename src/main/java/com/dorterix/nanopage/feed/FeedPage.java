/*
 * A LinkSnippetListPage for one feed, whose timestamp is the moment it is constructed.
 */
package com.dorterix.nanopage.feed;

import com.dorterix.nanopage.engine.LinkSnippetListPage;

/**
 * 封装了Feed
 *
 */
public class FeedPage extends LinkSnippetListPage{

	public FeedPage(String url, String title, String content) {
        super(url, System.currentTimeMillis(), "", title, content);
    }

}
