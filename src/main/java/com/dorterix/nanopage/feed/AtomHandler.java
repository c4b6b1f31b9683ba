/*
 * Builds a FeedPage from the SAX events of an Atom document. characters collects text, and
 * startElement opens a FeedItem at each entry and takes its alternate html link. endElement gives
 * the collected text to the open item's title, summary, content or updated time, or to the page
 * title when no entry is open. The builder and currentMessage are shared by all callbacks, so the
 * callbacks must arrive in document order.
 */
package com.dorterix.nanopage.feed;

import com.dorterix.nanopage.common.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The Atom Handler
 *
 */
public class AtomHandler implements IFeedHandler{
	/**
	 * Holds the text since the last end tag, because endElement always empties it; each value read
	 * is only the text that follows the previous closing tag.
	 */
	private StringBuilder builder;
	private final static String LOG_TAG = "AtomHandler";
    private FeedPage feedPage;
    /**
     * Null outside an entry, which is how endElement tells entry titles from the feed title.
     */
    private FeedItem currentMessage;

	public AtomHandler(FeedPage page) {
		super();
        this.feedPage = page;
		builder = new StringBuilder();
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		builder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
        if (currentMessage != null) {
            if (localName.equalsIgnoreCase(TITLE)) {
                currentMessage.setTitle(builder.toString().trim());
            } else if (localName.equalsIgnoreCase(SUMMARY)) {
                String s = builder.toString().trim();
                // Keeps at most 150 characters: a 400-character summary keeps its first 150, and a
                // 90-character one stays whole.
                s = s.substring(0, s.length() > 150 ? 150 : s.length());
                currentMessage.setSummary(s);
            } else if (localName.equalsIgnoreCase(CONTENT)) {
                String s = builder.toString();
                // Content is not trimmed, so its leading and trailing whitespace is kept.
                currentMessage.setDescriotion(s);
            } else if (localName.equalsIgnoreCase(UPDATED_DATE)) {
                try {
                    // A date that fails to parse is only printed; the item gets no update time and
                    // parsing goes on.
                    currentMessage.setUpdateTime(Utils.parseAtomDate(builder.toString()));
                } catch (Utils.DateParseError e) {
                    e.printStackTrace();
                }
            } else if (localName.equalsIgnoreCase(ENTRY)) {
                // Ending an entry hands the item to the page and closes it, so later titles go to
                // the page again.
                feedPage.addSnippet(currentMessage);
                currentMessage = null;
            }
        } else {
            if (localName.equalsIgnoreCase(TITLE)) {
                feedPage.setTitle(builder.toString().trim());
            }
        }
        builder.setLength(0);
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {

        if (localName.equalsIgnoreCase(ENTRY)) {
            currentMessage = new FeedItem();
        }

        // use the href of an alternate html link as the entry url
        if (localName.equals("link") && currentMessage != null) {
            String rel = attributes.getValue("rel");
            String type = attributes.getValue("type");
            // Both attributes must match exactly; a link without a type is ignored, and if several
            // links match, the last one wins.
            if (rel != null && type != null && rel.equals("alternate") && type.equals("text/html")) {
                currentMessage.setUrl(attributes.getValue("href"));
            }
        }
    }

	static final String ENTRY = "entry";
	static final String TITLE = "title";
	static final String LINK = "link";
	static final String CONTENT = "content";
	static final String SUMMARY = "summary";
	static final String UPDATED_DATE = "updated";

}
