/*
 * Static helpers for hashing, query strings, URL resolution, three date formats, file reading and
 * deletion, HTML to text, and a char XOR. All three date parsers report failure with the checked
 * DateParseError.
 */
package com.dorterix.nanopage.common;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class Utils
{
	/**
	 * A date that does not read in the expected format.
	 */
	public static class DateParseError extends Exception
	{
		private static final long serialVersionUID = -7129445126393381092L;

		public DateParseError(String msg, Throwable cause)
		{
			super(msg, cause);
		}
	}

	/**
	 * otime: "yyyy-MM-dd HH:mm:ss" in the default time zone.
	 */
	private static final Pattern oTimePattern = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2}) (\\d{1,2}):(\\d{1,2}):(\\d{1,2})");

	/**
	 * Lowercase hex of the MD5 of the UTF-8 bytes, always 32 characters.
	 */
	public static String md5(String s)
	{
		try {
			// BigInteger(1, ...) reads the digest as positive. %032x restores the leading zeros
			// that BigInteger drops, so a digest starting 0x0f still gives 32 characters.
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The decoded value of the first query parameter with this exact name, or null when the url
	 * is null or has no such parameter.
	 */
	public static String getQueryParam(String url, String name)
	{
		// A null url gives -1 here, so it returns null the same way a url without a query does.
		int q = url == null ? -1 : url.indexOf('?');
		if (q < 0)
			return null;
		// Each "&"-separated part must start with name and "=", so "id" does not match "pid=3" or
		// "idx=1".
		for (String param : url.substring(q + 1).split("&")) {
			if (param.startsWith(name + "=")) {
				try {
					// The decoder turns "+" into a space and %XX escapes into characters. UTF-8 is
					// always supported, so the catch is not reached.
					return URLDecoder.decode(param.substring(name.length() + 1), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return null;
	}

	/**
	 * Replaces the value of the parameter in place, or appends it; the rest of the url is kept
	 * as it is.
	 */
	public static String setQueryParam(String url, String name, String value)
	{
		// The value is inserted as given, not URL-encoded.
		int q = url.indexOf('?');
		if (q < 0)
			return url + "?" + name + "=" + value;
		String prefix = name + "=";
		// start points at the first character of each parameter. For "a?x=1&y=2" and name y, the
		// second pass has start 6 and end 9, giving "a?x=1&y=" plus the value.
		for (int start = q + 1; start < url.length();) {
			int end = url.indexOf('&', start);
			if (end < 0)
				end = url.length();
			if (url.startsWith(prefix, start))
				return url.substring(0, start) + prefix + value + url.substring(end);
			start = end + 1;
		}
		return url + "&" + prefix + value;
	}

	/**
	 * Resolves path against base; an absolute path comes back unchanged.
	 */
	public static String toAbsUrl(String base, String path)
	{
		try {
			// The two-argument URL constructor resolves a relative path against base. If either
			// one is malformed, path comes back unchanged, possibly still relative.
			return new URL(new URL(base), path).toString();
		} catch (MalformedURLException e) {
			return path;
		}
	}

	/**
	 * Reads an otime into the given calendar, which is cleared first; each call returns a new
	 * Date.
	 */
	public static Date parseOTime(String s, Calendar cal) throws DateParseError
	{
		Matcher m = oTimePattern.matcher(s);
		// The whole string must match. Fields may have one or two digits, so "2011-5-3 7:04:09" is
		// accepted.
		if (!m.matches())
			throw new DateParseError("Bad otime: " + s, null);
		// Clearing drops any leftover fields, milliseconds included, so the result always has 0
		// ms.
		cal.clear();
		// Calendar months start at 0, hence the minus 1. A lenient calendar, which is what
		// Calendar.getInstance gives, rolls out-of-range fields such as month 13 into the next
		// year.
		cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
				Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
		return cal.getTime();
	}

	public static Date parseOTime(String s) throws DateParseError
	{
		// A fresh calendar per call, in the default time zone and locale.
		return parseOTime(s, Calendar.getInstance());
	}

	/**
	 * An HTTP date such as "Thu, 29 Jan 2004 21:14:02 GMT". The weekday is not checked against
	 * the date.
	 */
	public static Date parseRFC1123Date(String s) throws DateParseError
	{
		// A new SimpleDateFormat per call because the class is not thread-safe. Locale.US lets
		// English day and month names parse whatever the default locale is.
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		// GMT is the format's own zone. The zone named in the text sets the parsed instant.
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			return format.parse(s);
		} catch (ParseException e) {
			throw new DateParseError("Bad date: " + s, e);
		}
	}

	/**
	 * An RFC 3339 date as Atom uses, e.g. "2011-05-12T18:32:14Z" or "2011-05-12T18:32:14.5+08:00".
	 */
	public static Date parseAtomDate(String s) throws DateParseError
	{
		try {
			// An offset is required, so "2011-05-12T18:32:14" without Z or ±hh:mm fails. Digits
			// finer than a millisecond are dropped.
			return new Date(OffsetDateTime.parse(s.trim()).toInstant().toEpochMilli());
		} catch (DateTimeParseException e) {
			throw new DateParseError("Bad date: " + s, e);
		}
	}

	/**
	 * Deletes a file, or a directory with everything in it.
	 */
	public static void deleteDirectory(File dir)
	{
		// listFiles gives null for a plain file, which is then deleted directly. Children go first
		// because a directory is only removed once it is empty. Each failed delete goes unnoticed.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files)
				deleteDirectory(f);
		}
		dir.delete();
	}

	/**
	 * A local file as UTF-8 text. A relative path is read from the root, as "file:/" urls leave
	 * it without its leading "/".
	 */
	public static String getFileContents(String path) throws IOException
	{
		// "tmp/a.txt" becomes "/tmp/a.txt".
		if (!new File(path).isAbsolute())
			path = "/" + path;
		return new String(readFileToBytes(path), StandardCharsets.UTF_8);
	}

	public static byte[] readFileToBytes(String path) throws IOException
	{
		return Files.readAllBytes(new File(path).toPath());
	}

	public static String join(String[] parts, String sep)
	{
		// An empty array gives "". A single part gives that part with no separator.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0)
				sb.append(sep);
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	/**
	 * The text of the page body, one line per paragraph, block or line break.
	 */
	public static String html2Text(String html)
	{
		Element body = Jsoup.parse(html).body();
		// "\\n" is a literal backslash-n marker placed after each block. text() collapses real
		// whitespace, so the marker outlives it and is turned into a newline afterwards. Spaces
		// around each newline are then squeezed out, so "<p>a</p><p>b</p>" gives "a\nb".
		body.select("br, p, div, tr, li, h1, h2, h3, h4, h5, h6").after("\\n");
		return body.text().replace("\\n", "\n").replaceAll("\\s*\n\\s*", "\n").trim();
	}

	/**
	 * XORs each char with the key, repeated; applying it twice with the same key gives the input
	 * back.
	 */
	public static String xorEncode(String s, String key)
	{
		// Key characters repeat by index modulo the key length: with a 2-character key, characters
		// 0, 2, 4 use key character 0. The result can hold any char value, control characters
		// included.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++)
			chars[i] ^= key.charAt(i % key.length());
		return new String(chars);
	}
}
