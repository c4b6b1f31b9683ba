/*
 * Stand-in server for the maker's servers and the outside hosts the app reaches: one small HTTP
 * server on 127.0.0.1 that the JVM uses as its HTTP and HTTPS proxy. It answers absolute-URI
 * requests by host, path and query (server pick, rn.php actions and content pages, stats upload,
 * speed test, images, feeds, the link-preview gate, Google Reader), with bodies built by Pages from
 * the data folder. It answers CONNECT too and ends TLS with the self-signed certificate for
 * www.google.com in stub-server.p12 (PKCS12, password stubpass); stub-trust.p12 (PKCS12, password
 * stubpass) holds that certificate for javax.net.ssl.trustStore. Both files sit in stubs/server and
 * are read from the class path.
 * In-process: StubServer.start(0).install() (before the first HTTPS use); alone: StubServer PORT.
 */
package stubserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Each accepted connection gets its own thread running serve, which reads requests one after
 * another, turns each into a Req, dispatches it by host and then by path in route, and writes one
 * reply, while favourites, widget picks, stats uploads and login tokens are kept in memory in
 * concurrent maps shared by all connection threads.
 */
public class StubServer {
	private static final String PASS = "stubpass";
	private static final Pattern BK = Pattern.compile("\"(headline|widget)\":\\[(.*?)\\]");
	private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");

	private final ServerSocket server;
	private final SSLSocketFactory tls;
	private final Pages pages = new Pages();
	// per device_id: the last uploaded favourites and widget site, the stats uploads
	private final Map<String, List<String>> favorites = new ConcurrentHashMap<>();
	private final Map<String, String> widgets = new ConcurrentHashMap<>();
	private final Map<String, ByteArrayOutputStream> stats = new ConcurrentHashMap<>();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	private record Req(String host, String path, String url, Map<String, String> q, Map<String, String> h, byte[] body) {}

	private record Reply(int status, String type, byte[] body, String etag) {
		Reply(String type, String body) {
			this(200, type, body.getBytes(UTF_8), null);
		}
	}

	private static final String HTML = "text/html; charset=utf-8", JSON = "application/json; charset=utf-8", TEXT = "text/plain; charset=utf-8";
	private static final Reply NOT_FOUND = new Reply(404, TEXT, new byte[0], null);

	StubServer(int port) throws Exception {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Pages.resource("stub-server.p12")) {
			ks.load(in, PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		tls = ctx.getSocketFactory();
	}

	/** Starts the server on a daemon thread; port 0 picks a free port. */
	public static StubServer start(int port) throws Exception {
		StubServer s = new StubServer(port);
		Thread t = new Thread(s::accept, "stub-server");
		t.setDaemon(true);
		t.start();
		return s;
	}

	public static void main(String[] args) throws Exception {
		StubServer s = new StubServer(Integer.parseInt(args[0]));
		System.out.println("stand-in server listening on 127.0.0.1:" + s.getPort());
		s.accept();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Makes this JVM use the server as HTTP and HTTPS proxy and trust its certificate. */
	public StubServer install() throws Exception {
		for (String scheme : new String[] {"http", "https"}) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", String.valueOf(getPort()));
		}
		System.setProperty("javax.net.ssl.trustStore", new File(Pages.class.getClassLoader().getResource("stub-trust.p12").toURI()).getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASS);
		return this;
	}

	private void accept() {
		while (true) {
			try {
				Socket c = server.accept();
				new Thread(() -> serve(c, null)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	// one connection, several requests; tunnelHost is set inside a CONNECT tunnel
	private void serve(Socket s, String tunnelHost) {
		try (s) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) {
				String[] rl = line.split(" ");
				Map<String, String> h = new HashMap<>();
				for (String l; !(l = readLine(in)).isEmpty(); ) {
					int i = l.indexOf(':');
					h.put(l.substring(0, i).trim().toLowerCase(), l.substring(i + 1).trim());
				}
				// Request bodies are read only by Content-Length, so a chunked request body is not
				// decoded, unlike an HTTP/1.1 server, which must accept Transfer-Encoding:
				// chunked.
				byte[] body = in.readNBytes(Integer.parseInt(h.getOrDefault("content-length", "0")));
				if (rl[0].equals("CONNECT")) {
					out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
					out.flush();
					SSLSocket ssl = (SSLSocket) tls.createSocket(s, rl[1], s.getPort(), true);
					ssl.setUseClientMode(false);
					serve(ssl, rl[1].split(":")[0]);
					return;
				}
				write(out, handle(request(rl[1], h, body, tunnelHost)));
				// The connection stays open unless the request says Connection: close; the HTTP
				// version in the request line is ignored, so an HTTP/1.0 request without
				// keep-alive is not closed after its reply, as a real server would do.
				if ("close".equalsIgnoreCase(h.get("connection"))) {
					return;
				}
			}
		} catch (IOException | RuntimeException e) {
			// the connection ends
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n'; ) {
			if (c < 0) {
				return b.size() == 0 ? null : b.toString(ISO_8859_1);
			}
			if (c != '\r') {
				b.write(c);
			}
		}
		return b.toString(ISO_8859_1);
	}

	private static Req request(String target, Map<String, String> h, byte[] body, String tunnelHost) {
		String host = tunnelHost != null ? tunnelHost : h.getOrDefault("host", "");
		if (!target.startsWith("/")) {
			target = target.substring(target.indexOf("://") + 3);
			int i = target.indexOf('/');
			host = i < 0 ? target : target.substring(0, i);
			target = i < 0 ? "/" : target.substring(i);
		}
		host = host.split(":")[0];
		int q = target.indexOf('?');
		return new Req(host, q < 0 ? target : target.substring(0, q), "http://" + host + target, params(q < 0 ? "" : target.substring(q + 1)), h, body);
	}

	private static Map<String, String> params(String s) {
		Map<String, String> m = new HashMap<>();
		for (String kv : s.split("&")) {
			String[] p = kv.split("=", 2);
			m.put(URLDecoder.decode(p[0], UTF_8), p.length > 1 ? URLDecoder.decode(p[1], UTF_8) : "");
		}
		return m;
	}

	private static void write(OutputStream out, Reply r) throws IOException {
		// Any status other than 200 and 304 gets the reason phrase Error rather than the standard
		// one such as Not Found or Forbidden; clients that read only the status code see no
		// difference.
		StringBuilder b = new StringBuilder("HTTP/1.1 ").append(r.status).append(r.status == 200 ? " OK" : r.status == 304 ? " Not Modified" : " Error").append("\r\n");
		b.append("Content-Type: ").append(r.type).append("\r\nContent-Length: ").append(r.body.length).append("\r\n");
		b.append(r.etag == null ? "" : "ETag: " + r.etag + "\r\n").append("\r\n");
		out.write(b.toString().getBytes(ISO_8859_1));
		out.write(r.body);
		out.flush();
	}

	private Reply handle(Req r) {
		try {
			return route(r);
		} catch (Exception e) {
			e.printStackTrace();
			return new Reply(500, TEXT, String.valueOf(e).getBytes(UTF_8), null);
		}
	}

	private Reply route(Req r) throws IOException {
		switch (r.host) {
		case "img.newsfeed.example":
			return new Reply(200, "image/png", Pages.png(r.q.containsKey("tid"), r.q.getOrDefault("id", r.path)), null);
		case "img.weibo.example":
			return new Reply(200, "image/png", Pages.png(false, r.path), null);
		case "gateway.service.example":
			if (r.path.equals("/pick")) {
				String root = Pages.ROOT.replace("2_0", r.q.get("version"));
				return new Reply(JSON, "{\"content_url_root\":\"" + root + "&url=\",\"action_url_root\":\"" + root + "\",\"offline_url_root\":\"" + root + "\"}");
			}
			return r.path.equals("/ad") ? new Reply(HTML, pages.ad(lang(r.q.get("hl")))) : NOT_FOUND;
		case "stat.service.example":
			// answers with all this device has sent, so a bodiless request reads it back
			ByteArrayOutputStream sent = stats.computeIfAbsent(r.q.getOrDefault("device_id", ""), k -> new ByteArrayOutputStream());
			sent.writeBytes(r.body);
			return new Reply(200, TEXT, sent.toByteArray(), null);
		case "gate.baidu.com":
			return new Reply(HTML, pages.gate(r.q.get("src")));
		case "www.google.com":
			return google(r);
		}
		if (r.host.matches("dns\\d\\.mirror-[ab]\\.example")) {
			byte[] b = new byte[32 * 1024];
			Arrays.fill(b, (byte) '0');
			return new Reply(200, TEXT, b, null);
		}
		if (r.path.equals("/rn.php")) {
			String action = r.q.getOrDefault("action", "");
			return action.isEmpty() ? tagged(r, content(r, r.q.getOrDefault("url", ""))) : action(r, action);
		}
		Pages.Feed f = pages.feeds.get(r.url);
		if (f != null) {
			return new Reply(f.atom() ? "application/atom+xml; charset=utf-8" : "application/rss+xml; charset=utf-8", pages.feed(f));
		}
		// an article fetched at its own address, e.g. a feed item's full-text link
		String u = r.url.replaceFirst("[?&]result_type=[^&]*", "");
		return pages.items.containsKey(u) ? content(r, u) : NOT_FOUND;
	}

	// a content page carries an ETag made from its body; a request whose If-None-Match names it gets 304
	private static Reply tagged(Req r, Reply p) {
		String etag = "\"" + Integer.toHexString(Arrays.hashCode(p.body)) + "\"";
		return etag.equals(r.h.get("if-none-match")) ? new Reply(304, TEXT, new byte[0], etag) : new Reply(p.status, p.type, p.body, etag);
	}

	private Reply content(Req r, String url) {
		boolean chtml = "chtml".equals(r.q.get("result_type"));
		if (url.startsWith("sc://")) {
			return new Reply(HTML, r.q.containsKey("detail") ? pages.quote(url.substring(5)) : pages.stocks(url, chtml));
		}
		Pages.Site s = pages.siteByUrl.get(url);
		if (s != null) {
			return new Reply(HTML, pages.index(s, s.items(), chtml, false));
		}
		Pages.Item it = pages.items.get(url);
		if (it != null) {
			return new Reply(HTML, it.pics() > 0 ? Pages.gallery(it, false) : Pages.article(it, Integer.parseInt(r.q.getOrDefault("page_num", "1")), false, false));
		}
		return new Reply(HTML, Pages.articlePage("无法获取该页面", "", new String[] {"该页面暂时无法获取，请稍后再试。"}));
	}

	private Reply action(Req r, String action) throws IOException {
		Map<String, String> auth = params(r.h.getOrDefault("x-dorterix-auth", ""));
		String device = auth.getOrDefault("device_id", ""), hl = lang(r.q.get("hl"));
		switch (action) {
		case "getlink":
			List<Pages.Site> favs = favorites.containsKey(device) ? new ArrayList<>() : pages.sitesOf(hl, true);
			for (String id : favorites.getOrDefault(device, List.of())) {
				favs.add(pages.sites.get(id));
			}
			switch (r.q.getOrDefault("site_list", "")) {
			case "moresites":
				return new Reply(HTML, Pages.siteList(pages.sitesOf(hl, false), null));
			case "favorites":
				return new Reply(HTML, Pages.siteList(favs, null));
			case "widget":
				Pages.Site w = widgets.containsKey(device) ? pages.sites.get(widgets.get(device)) : favs.isEmpty() ? null : favs.get(0);
				return new Reply(HTML, Pages.siteList(w == null ? List.of() : List.of(w), "widget"));
			}
			return NOT_FOUND;
		case "bk":
			Matcher m = BK.matcher(params(new String(r.body, UTF_8)).getOrDefault("bk_data", ""));
			while (m.find()) {
				List<String> ids = new ArrayList<>();
				for (Matcher q = QUOTED.matcher(m.group(2)); q.find(); ) {
					ids.add(q.group(1));
				}
				if (m.group(1).equals("widget")) {
					widgets.put(device, ids.get(0));
				} else {
					ids.removeIf(id -> !pages.sites.containsKey(id));
					favorites.put(device, ids);
				}
			}
			return new Reply(JSON, "{\"info\":{\"code\":0,\"msg\":\"ok\"}}");
		case "getskin":
			String skins = pages.skins(), etag = "\"" + Integer.toHexString(skins.hashCode()) + "\"";
			return etag.equals(r.h.get("if-none-match")) ? new Reply(304, TEXT, new byte[0], etag) : new Reply(200, "text/xml; charset=utf-8", skins.getBytes(UTF_8), etag);
		case "getlang":
			return new Reply(JSON, pages.langs());
		case "getlatestversion":
			return new Reply("text/xml; charset=utf-8", pages.update(auth.getOrDefault("app_version", "0")));
		case "getstockcode":
			return new Reply(JSON, pages.stockDiff(r.q.getOrDefault("stockversion", "")));
		case "readoffline":
			Pages.Site s = pages.sites.get(r.q.get("site_id"));
			return s == null ? NOT_FOUND : new Reply(200, "application/zip", pages.offline(s, Integer.parseInt(r.q.get("count")), "1".equals(r.q.get("img"))), null);
		}
		return NOT_FOUND;
	}

	// hl as zh-CN, zh_TW...; an unknown Chinese locale gets zh-CN, any other en-US
	private String lang(String hl) {
		hl = hl == null ? "" : hl.replace('_', '-');
		return ("," + pages.props.getProperty("langs")).contains("," + hl + ":") ? hl : hl.startsWith("zh") ? "zh-CN" : "en-US";
	}

	private Reply google(Req r) {
		if (r.path.equals("/accounts/ClientLogin")) {
			Map<String, String> form = params(new String(r.body, UTF_8));
			String pass = pages.props.getProperty("greader." + form.get("Email"));
			if (pass == null || !pass.equals(form.get("Passwd"))) {
				return new Reply(403, TEXT, "Error=BadAuthentication\n".getBytes(UTF_8), null);
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.add(token);
			return new Reply(TEXT, "SID=" + token + "\nLSID=" + token + "\nAuth=" + token + "\n");
		}
		if (r.path.equals("/reader/api/0/subscription/list")) {
			String auth = r.h.getOrDefault("authorization", "");
			return tokens.contains(auth.replace("GoogleLogin auth=", "")) ? new Reply("text/xml; charset=utf-8", pages.subscriptions()) : new Reply(401, TEXT, new byte[0], null);
		}
		return NOT_FOUND;
	}
}
