/*
 * Loads a feed's raw bytes from a local file or over HTTP and wraps them in a SAX InputSource,
 * decoded with the charset named in the XML declaration.
 */
package com.dorterix.nanopage.feed;

import com.dorterix.nanopage.common.HttpAccess;
import com.dorterix.nanopage.common.Log;
import com.dorterix.nanopage.common.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;

/**
 * common functions to parse feed.
 *
 */
public abstract class BaseFeedParser implements FeedParser {
    private static final String LOG_TAG = "BaseFeedParser";
	final String feedUrl;
	protected BaseFeedParser(String feedUrl) {
        this.feedUrl = feedUrl;
	}

	protected InputSource getInputSource() throws IOException {
		byte[] content;
		// 使用离线文件 如果是离线模式，需要从文件中读取
		if (feedUrl.startsWith("file:/")) {
			// Strips only the scheme, e.g. file:/sdcard/a.xml becomes /sdcard/a.xml.
			String filePath = feedUrl.substring("file:".length());

			content = Utils.readFileToBytes(filePath);
		} else {
			content = HttpAccess.http2bytes(feedUrl);
		}

		// Only the first 100 bytes, or fewer for a shorter body, are decoded with the platform
		// charset to look for the declaration; a declaration that ends later is not found, and
		// UTF-8 is used.
		String quickContent = new String(content, 0, 100<content.length?100:content.length);
		// take the encoding from the xml declaration, defaulting to UTF-8
		String inpurtEncoding = "UTF-8";
		Matcher matcher = xmlEncodingPattern.matcher(quickContent);
		if (matcher.find()) {
			// For encoding="GBK" in the declaration this yields GBK; an unknown name makes the
			// InputStreamReader constructor throw UnsupportedEncodingException.
			inpurtEncoding = matcher.group(1);
		}
        Log.d(LOG_TAG, "encoding is " + inpurtEncoding);
		InputStreamReader streamReader = new InputStreamReader(new ByteArrayInputStream(content), inpurtEncoding);
		InputSource is = new InputSource(streamReader);

		return is;
	}
    private static Pattern xmlEncodingPattern = Pattern.compile("<\\?xml.*?encoding=['|\"](.*?)['|\"].*?\\?>");
}
