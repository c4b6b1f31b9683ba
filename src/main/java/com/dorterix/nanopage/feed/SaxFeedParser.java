/*
 * Parses a feed by reading it through getInputSource and driving a namespace-aware SAX reader. The
 * reader's content handler, a FeedHandler built from the url, assembles the FeedPage that is
 * returned.
 */
package com.dorterix.nanopage.feed;

import com.dorterix.nanopage.common.Log;
import com.dorterix.nanopage.engine.exception.NotAFeedException;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Parser for RSS Feeds.
 *
 */
public class SaxFeedParser extends BaseFeedParser {
    private final static String LOG_TAG = "SaxFeedParser";

    protected SaxFeedParser(String feedUrl) {
        super(feedUrl);
    }

    @Override
    public FeedPage parse() throws IOException, NotAFeedException{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {

            Log.d(LOG_TAG, "feed url is " + feedUrl);
            // Fetch and read errors escape as IOException, unlike parser errors, which are wrapped
            // below.
            InputSource inp = getInputSource();
			// With namespaces on, SAX fills localName, which handlers compare against tag names.
			factory.setFeature("http://xml.org/sax/features/namespaces", true);
			SAXParser parser = factory.newSAXParser();
			FeedHandler handler = new FeedHandler(feedUrl);
			XMLReader reader = parser.getXMLReader();
			reader.setContentHandler(handler);
			// never fetch external entities or DTDs referenced by the feed
			reader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Every external entity or DTD resolves to empty text, so parsing never opens
					// another source.
					return new InputSource(new StringReader(""));
				}
			});
			reader.parse(inp);
			return handler.getFeedPage();

		} catch (SAXException e) {
			// Malformed input becomes a NotAFeedException carrying the url; a factory that cannot
			// be configured also gives one.
			e.printStackTrace();
			throw new NotAFeedException("Feed Format Error for url " + feedUrl, e);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new NotAFeedException("Config Error", e);
		}
	}
}
