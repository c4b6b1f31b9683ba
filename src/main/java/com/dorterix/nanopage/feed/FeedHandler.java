/*
 * A SAX handler that creates the FeedPage up front with the feed URL. The first start tag chooses
 * a delegate, and every later event is forwarded to it, so the delegate fills the page during the
 * parse. getFeedPage is meant to be read once parsing ends.
 */
package com.dorterix.nanopage.feed;

import com.dorterix.nanopage.common.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Picks the handler by the root element: Atom (feed) or RSS 2.0 (rss). Any other root is not
 * a feed.
 */
public class FeedHandler extends DefaultHandler {
    private FeedPage feedPage;
    /**
     * Null until the first start tag, the root, picks it.
     */
    private IFeedHandler handler = null;

    public FeedHandler(String feedUrl) {
        feedPage = new FeedPage(feedUrl, null, "");
    }

    public FeedPage getFeedPage() {
        return feedPage;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        if (handler == null) {
            // Only localName is compared, so the parser must report local names (namespace-aware
            // SAX). An empty local name is rejected as not a feed.
            if (localName.equals("feed")) {
                handler = new AtomHandler(feedPage);
            } else if (localName.equals("rss")) {
                handler = new RssHandler(feedPage);
            } else {
                throw new SAXException("Not a feed, root element is " + localName);
            }
        }
        handler.startElement(uri, localName, name, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        // No null check is needed: every end tag follows a start tag that set handler or threw.
        handler.endElement(uri, localName, name);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text before the root element arrives while handler is still null and is ignored.
        if (handler != null) {
            handler.characters(ch, start, length);
        }
    }

    /**
     * channel/title gives the page title; each item gives a FeedItem from its title, link,
     * description (also the summary, as text cut to 150 chars) and pubDate.
     */
    private static class RssHandler implements IFeedHandler {
        /**
         * Cleared at every start and end tag, so at an end tag it holds only the text since the
         * last tag. For a leaf such as title, that is the element's whole text.
         */
        private StringBuilder builder = new StringBuilder();
        private FeedPage feedPage;
        private FeedItem currentMessage;

        RssHandler(FeedPage page) {
            feedPage = page;
        }

        public void startDocument() {
        }

        public void startElement(String uri, String localName, String name, Attributes atts) {
            if (localName.equals("item")) {
                currentMessage = new FeedItem();
            }
            builder.setLength(0);
        }

        public void characters(char[] ch, int start, int length) {
            builder.append(ch, start, length);
        }

        public void endElement(String uri, String localName, String name) {
            String s = builder.toString().trim();
            // Outside an item, only the first title is kept, which is the channel's. Later titles
            // outside items, such as an image title, no longer replace it.
            if (currentMessage == null) {
                if (localName.equals("title") && feedPage.getTitle() == null) {
                    feedPage.setTitle(s);
                }
            } else if (localName.equals("title")) {
                currentMessage.setTitle(s);
            } else if (localName.equals("link")) {
                currentMessage.setUrl(s);
            } else if (localName.equals("description")) {
                // The description is stored as raw HTML, while the summary below is plain text.
                currentMessage.setDescriotion(s);
                String text = Utils.html2Text(s);
                // A 200-character text is cut to its first 150 characters. A shorter one is kept
                // whole.
                currentMessage.setSummary(text.substring(0, text.length() > 150 ? 150 : text.length()));
            } else if (localName.equals("pubDate")) {
                try {
                    // An unreadable date leaves the item's update time unset, but the item is
                    // still added.
                    currentMessage.setUpdateTime(Utils.parseRFC1123Date(s));
                } catch (Utils.DateParseError e) {
                    e.printStackTrace();
                }
            } else if (localName.equals("item")) {
                // The item is added only at its own end tag, then cleared so that following
                // elements count as channel-level again.
                feedPage.addSnippet(currentMessage);
                currentMessage = null;
            }
            builder.setLength(0);
        }
    }
}
