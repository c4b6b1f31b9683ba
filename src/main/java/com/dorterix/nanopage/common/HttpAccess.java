/*
 * Fetches are funnelled through one lazily built, pooled HttpClient. Every public fetch ends in
 * execute, which reads the whole body into memory, logs its size with logTraffic and wraps status,
 * headers and body in a Response. downloadFile and speedTest are built on http2Response. The proxy
 * lives in a volatile field that the client's route planner reads on every request, so setProxy
 * works without rebuilding the client.
 */
package com.dorterix.nanopage.common;

import com.dorterix.nanopage.watch.SpeedWatchData;
import com.dorterix.nanopage.watch.WatchData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * HTTP for the engine: one shared client, every request counted in TrafficCounter once, under
 * the URL the caller labelled.
 */
public class HttpAccess
{
	/**
	 * Thirty seconds in milliseconds, used for both the connect timeout and the socket read
	 * timeout.
	 */
	private static final int TIMEOUT = 30 * 1000;

	/**
	 * Built on the first getHttpClient call and never replaced, so the pool and timeout settings
	 * hold for the life of the process.
	 */
	private static HttpClient sClient = null;

	/**
	 * Set by setProxy; when null the JVM's proxy settings (http.proxyHost, ...) apply.
	 */
	private static volatile HttpHost sProxy = null;

	/**
	 * The shared, thread-safe client. It does not count traffic: its callers call logTraffic.
	 * Its pool knows plain http only: building the default https factory fails where Android's
	 * own copies of a few org.apache.http classes come first (as under Robolectric).
	 */
	public static synchronized HttpClient getHttpClient()
	{
		// The null check runs under the class lock, so concurrent first calls still build only one
		// client.
		if (sClient == null) {
			PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager(RegistryBuilder
					.<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
			// At most 40 connections in all and 20 to any one route, so two busy hosts can use up
			// the whole pool.
			pool.setMaxTotal(40);
			pool.setDefaultMaxPerRoute(20);
			// The route planner subclass looks up the proxy per request: sProxy when set,
			// otherwise the system default from the superclass.
			sClient = HttpClientBuilder.create().useSystemProperties().setConnectionManager(pool)
				.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build())
				.setRoutePlanner(new SystemDefaultRoutePlanner(null) {
					@Override
					protected HttpHost determineProxy(HttpHost target, HttpRequest request, HttpContext context)
							throws HttpException {
						// The volatile field is read once into a local, so the null test and the
						// returned value agree even if setProxy runs at the same moment.
						HttpHost proxy = sProxy;
						return proxy != null ? proxy : super.determineProxy(target, request, context);
					}
				}).build();
		}
		return sClient;
	}

	/**
	 * A null host clears the proxy; it applies to every later request.
	 */
	public static void setProxy(String host, Integer port)
	{
		// A non-null host needs a non-null port, because the Integer is unboxed for the HttpHost
		// constructor.
		sProxy = host == null ? null : new HttpHost(host, port);
	}

	/**
	 * GET with the auth header when given, conditional on etag unless it is null or "". Any
	 * status gives a Response; only a transport failure throws.
	 */
	public static Response http2Response(String url, String etag, Header authHeader) throws IOException
	{
		HttpGet get = new HttpGet(url);
		if (authHeader != null)
			get.addHeader(authHeader);
		if (etag != null && etag.length() > 0)
			get.addHeader("If-None-Match", etag);
		return execute(url, get);
	}

	public static String http2Str(String url) throws IOException
	{
		// The status is not checked, so an error page comes back as text like any other body.
		return http2Response(url, null, null).getContent();
	}

	public static String http2Str(HttpUriRequest req) throws IOException
	{
		// The request's own URI string is the label the traffic is counted under.
		return execute(req.getURI().toString(), req).getContent();
	}

	public static byte[] http2bytes(String url) throws IOException
	{
		return http2Response(url, null, null).body;
	}

	public static byte[] http2bytes(HttpUriRequest req) throws IOException
	{
		return execute(req.getURI().toString(), req).body;
	}

	/**
	 * Saves the body of url to filePath and returns the path written. A generated path (no
	 * extension of its own) gets one from an image Content-Type. Without overwrite an existing
	 * file is returned as it is.
	 */
	public static String downloadFile(String url, String filePath, boolean generatedPath, boolean overwrite)
			throws IOException
	{
		// The parent directory is scanned, so filePath must have one. For a generated path, a file
		// from an earlier run that has an added extension also counts: "abc" matches "abc.png".
		if (!overwrite) {
			File f = new File(filePath);
			File[] found = f.getParentFile().listFiles();
			for (int i = 0; found != null && i < found.length; i++) {
				String name = found[i].getName();
				if (name.equals(f.getName()) || generatedPath && name.startsWith(f.getName() + "."))
					return found[i].getPath();
			}
		}
		Response resp = http2Response(url, null, null);
		int code = resp.getStatusCode();
		// 404 and 410 become FileNotFoundException so callers can tell a gone resource from other
		// failures. Any code below 400, 304 included, has its body written.
		if (code >= 400) {
			if (code == 404 || code == 410)
				throw new FileNotFoundException(url);
			throw new IOException("Server returned HTTP response code: " + code + " for URL: " + url);
		}
		// The subtype is used as it stands: "image/jpeg" gives ".jpeg" and "image/svg+xml" gives
		// ".svg+xml".
		if (generatedPath && resp.mimeType != null && resp.mimeType.startsWith("image/"))
			filePath += "." + resp.mimeType.substring("image/".length());
		Files.write(new File(filePath).toPath(), resp.body);
		return filePath;
	}

	/**
	 * Times a whole download of url and saves it as SpeedWatchData.
	 */
	public static void speedTest(String url) throws IOException
	{
		// The time covers connecting, reading the whole body and logging the traffic, because
		// http2Response does all three before it returns.
		long start = System.currentTimeMillis();
		Response resp = http2Response(url, null, null);
		// Any code outside 200–299 fails the test, 304 included.
		if (resp.getStatusCode() / 100 != 2)
			throw new IOException("Speed test failed, status code is " + resp.getStatusCode());
		// The URL is stored as its 32-character MD5 and the size as the body's byte count.
		new SpeedWatchData(WatchData.sNetworkMode, Utils.md5(url), resp.getContentLength(),
				System.currentTimeMillis() - start).save();
	}

	/**
	 * Counts the request line, headers and body sent, and the status line, headers and
	 * contentLength (when known) received.
	 */
	public static void logTraffic(String url, HttpRequest req, HttpResponse resp, long contentLength)
	{
		// The request line plus its headers is counted in characters, not encoded bytes. "GET /a
		// HTTP/1.1" (15 + 4) with the header Host: x (4 + 1 + 4) counts 28.
		long upload = headerBytes(req.getRequestLine().toString(), req.getAllHeaders());
		if (req instanceof HttpEntityEnclosingRequest) {
			HttpEntity entity = ((HttpEntityEnclosingRequest) req).getEntity();
			// A length of -1 means unknown, as with chunked bodies, so only a positive length is
			// added.
			if (entity != null && entity.getContentLength() > 0)
				upload += entity.getContentLength();
		}
		long download = headerBytes(resp.getStatusLine().toString(), resp.getAllHeaders());
		// execute passes the buffered body length, so 0 adds nothing and a known size is exact.
		if (contentLength > 0)
			download += contentLength;
		TrafficCounter.getInstance().log(url, download, upload);
	}

	private static long headerBytes(String firstLine, Header[] headers)
	{
		long n = firstLine.length() + 4;
		for (Header h : headers)
			n += h.getName().length() + h.getValue().length() + 4;
		return n;
	}

	/**
	 * A URL without a host fails with IllegalStateException, as with the platform's client.
	 */
	private static Response execute(String url, HttpUriRequest req) throws IOException
	{
		// A relative URI such as "/path" has no host and is rejected before the client sees it.
		if (req.getURI().getHost() == null)
			throw new IllegalStateException("Target host must not be null: " + url);
		HttpResponse resp = getHttpClient().execute(req);
		// The entity is read to its end into memory, which lets the pooled connection be reused. A
		// response with no entity gets an empty body.
		byte[] body = resp.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(resp.getEntity());
		// Logging waits until after the read so that the actual body size is counted.
		logTraffic(url, req, resp, body.length);
		return new Response(resp, body);
	}
}
