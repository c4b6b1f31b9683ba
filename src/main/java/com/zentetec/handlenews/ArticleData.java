/*
 * Holds one article's web view, source snippet, loaded text and loading-state flags.
 */
package com.zentetec.handlenews;

import com.dorterix.nanopage.engine.LinkSnippet;

class ArticleData {
    public MyWebView webview = null;
    public LinkSnippet snippet = null;
    public String articleContent = null;
    public boolean isLoaded  = false;
    public boolean isLoading = false;
}
