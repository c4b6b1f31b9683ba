/*
 * Built only by HttpAccess.execute through the package-private constructor. It parses the content
 * type, ETag and expiry once, so the getters are plain field reads.
 */
package com.dorterix.nanopage.common;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;

/**
 * A whole HTTP answer as HttpAccess read it, whatever its status.
 */
public class Response
{
	/**
	 * Captures the digits of the first max-age directive found in Cache-Control.
	 */
	private static final Pattern maxAgePattern = Pattern.compile("max-age=(\\d+)");

	private int statusCode;
	private String etag;
	/**
	 * Stays -1 when neither header gives a usable expiry.
	 */
	private long expires = -1;
	private Charset charset = Consts.UTF_8;
	/**
	 * Package-private so that HttpAccess.downloadFile can read the mime type and raw body
	 * directly.
	 */
	String mimeType = null;
	byte[] body;

	Response(HttpResponse resp, byte[] body)
	{
		this.body = body;
		statusCode = resp.getStatusLine().getStatusCode();
		// getLenient gives null instead of throwing on a malformed Content-Type, so a bad header
		// leaves the UTF-8 default.
		ContentType type = resp.getEntity() == null ? null : ContentType.getLenient(resp.getEntity());
		if (type != null) {
			mimeType = type.getMimeType();
			if (type.getCharset() != null)
				charset = type.getCharset();
		}
		Header h = resp.getFirstHeader("ETag");
		etag = h == null ? null : h.getValue();
		h = resp.getFirstHeader("Cache-Control");
		Matcher m = maxAgePattern.matcher(h == null ? "" : h.getValue());
		h = resp.getFirstHeader("Expires");
		// max-age wins over Expires when both are present. max-age=600 received at T seconds gives
		// T + 600.
		if (m.find()) {
			expires = System.currentTimeMillis() / 1000 + Long.parseLong(m.group(1));
		} else if (h != null) {
			try {
				// The Expires date is turned into epoch seconds, matching the max-age branch.
				expires = Utils.parseRFC1123Date(h.getValue()).getTime() / 1000;
			} catch (Utils.DateParseError e) {
				// an unreadable date leaves the page expired at once
			}
		}
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	/**
	 * The body decoded with the charset of Content-Type, UTF-8 when none; "" when empty.
	 */
	public String getContent()
	{
		return new String(body, charset);
	}

	/**
	 * The ETag header, or null when the answer has none.
	 */
	public String getEtag()
	{
		return etag;
	}

	/**
	 * Expiry in seconds since the epoch, from max-age or else Expires; -1 when unknown.
	 */
	public long getExpires()
	{
		return expires;
	}

	public int getContentLength()
	{
		return body.length;
	}
}
