/*
 * Runs HttpAccess.http2Response against an in-process HTTP server on a loopback port and checks
 * the status, the GBK-decoded body, the ETag, the expiry and the traffic record it returns. The
 * handler answers 404 for /missing. It answers 304 with no body when If-None-Match carries the
 * ETag it serves, and otherwise 200 with cache headers. The JVM proxy properties are read when
 * each test instance is built and put back after each test, and the proxy given to setProxy is
 * reset too. The TrafficCounter singleton is switched off and cleared so no records cross tests.
 */
package com.dorterix.nanopage.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpAccessTest {
	private HttpServer server;
	private String base;
	/**
	 * Written on the server's handler thread and read on the test thread, hence volatile; it holds
	 * the raw request target of the latest request.
	 */
	private volatile String lastUri;
	private final String proxyHost = System.getProperty("http.proxyHost");
	private final String proxyPort = System.getProperty("http.proxyPort");

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which base reads back after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				lastUri = ex.getRequestURI().toString();
				// The body is sent as GBK bytes with a matching charset in Content-Type, so the
				// content comes back intact only if the client decodes with the declared charset.
				byte[] body = "新闻".getBytes("GBK");
				int status = 200;
				if (ex.getRequestURI().getPath().equals("/missing")) {
					status = 404;
				} else if ("\"v1\"".equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
					status = 304;
					body = null;
				} else {
					ex.getResponseHeaders().add("ETag", "\"v1\"");
					ex.getResponseHeaders().add("Cache-Control", "max-age=60");
					ex.getResponseHeaders().add("Content-Type", "text/html; charset=gbk");
				}
				// A length of -1 tells the server there is no body, which the 304 answer needs.
				ex.sendResponseHeaders(status, body == null ? -1 : body.length);
				if (body != null)
					ex.getResponseBody().write(body);
				ex.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
		// setProxy and the JVM proxy properties outlive a test, so both are reset here or the next
		// test would send its requests through them.
		HttpAccess.setProxy(null, null);
		restore("http.proxyHost", proxyHost);
		restore("http.proxyPort", proxyPort);
		TrafficCounter.getInstance().turnOff();
		TrafficCounter.getInstance().clear();
	}

	private static void restore(String key, String value) {
		if (value == null)
			System.clearProperty(key);
		else
			System.setProperty(key, value);
	}

	@Test
	public void okAnswerGivesBodyEtagExpiryAndOneTrafficRecord() throws IOException {
		TrafficCounter counter = TrafficCounter.getInstance();
		counter.turnOn(TrafficCounter.MODE_VERBOSE);
		String url = base + "/page";
		counter.addLabel(url, TrafficCounter.CAT_READ, "site");
		Response r = HttpAccess.http2Response(url, "", null);
		assertEquals(200, r.getStatusCode());
		assertEquals("新闻", r.getContent());
		assertEquals("\"v1\"", r.getEtag());
		// max-age=60 gives an expiry in seconds of about now plus 60; two seconds of slack covers
		// the time the call takes.
		assertTrue(Math.abs(r.getExpires() - (System.currentTimeMillis() / 1000 + 60)) <= 2);
		assertEquals(1, counter.getRecords().size());
		assertEquals(url, counter.getRecords().get(0).url);
		assertTrue(counter.subTotals.get(1).download > 0);
	}

	@Test
	public void matchingEtagGives304WithEmptyContent() throws IOException {
		Response r = HttpAccess.http2Response(base + "/page", "\"v1\"", null);
		assertEquals(304, r.getStatusCode());
		assertEquals("", r.getContent());
	}

	@Test
	public void errorStatusIsReturnedNotThrown() throws IOException {
		assertEquals(404, HttpAccess.http2Response(base + "/missing", null, null).getStatusCode());
	}

	@Test
	public void jvmProxyIsUsedUnlessSetProxyGivesOne() throws IOException {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// This host is not the server's address, so the call only succeeds by going through the
		// proxy properties set above. A request sent to a proxy carries the absolute URL, which is
		// why lastUri equals the whole url.
		String url = "http://gateway.service.example/pick?version=2_0";
		assertEquals(200, HttpAccess.http2Response(url, null, null).getStatusCode());
		assertEquals(url, lastUri);

		// Binding port 0 and closing at once gives a port with no listener, so a proxy there
		// refuses the connection and the call must throw.
		ServerSocket closed = new ServerSocket(0, 1, server.getAddress().getAddress());
		closed.close();
		HttpAccess.setProxy("127.0.0.1", closed.getLocalPort());
		try {
			HttpAccess.http2Response(url, null, null);
			fail("the proxy given to setProxy was not used");
		} catch (IOException expected) {
		}
	}
}
