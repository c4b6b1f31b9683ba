/*
 * Single-call contract that produces a FeedPage; NotAFeedException signals content that is not a
 * readable feed.
 */
package com.dorterix.nanopage.feed;

import com.dorterix.nanopage.engine.exception.NotAFeedException;

import java.io.IOException;

/**
 * Parser for RSS Feeds.
 *
 */
public interface FeedParser {
    FeedPage parse() throws IOException, NotAFeedException;
}
