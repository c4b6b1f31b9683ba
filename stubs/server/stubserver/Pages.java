/*
 * Stand-in server, part 2: the data and the bodies built from it. The data folder is read from the
 * class path as data/* (stubs/server/data, a test resource folder): sites.txt, news.txt, stocks.txt,
 * feeds.txt and server.properties, each describing its own columns at its top. Every body the server
 * sends (site lists, headline pages, articles, image lists, stock pages, feeds, the offline zip,
 * placeholder PNG images) is built here from that data.
 */
package stubserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Loads the tab-separated data once in the constructor, then builds each body as a string or byte
 * array from it without changing that state. Sites own their items in file order, and an item's
 * 1-based number n names its pages, images and image ids throughout, so offline links, zip entry
 * names and online ids stay in step. HTML bodies go through head or articlePage, and headlines
 * serves both site pages and stock lists. The offline package reuses index, article and gallery
 * with relative links and adds placeholder PNGs made by png and chunk.
 */
final class Pages {
	static final String ROOT = "http://pages.sitehost.example/rn.php?version=2_0";
	static final String IMG = "http://img.newsfeed.example/img.php?id=";
	static final String SHORT_LINK = "http://sinaurl.cn/";
	/**
	 * Every item otime must have this pattern, since feed parses otime with it for RSS dates.
	 */
	static final DateTimeFormatter OTIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	record Site(String id, String lang, String cat, String name, String url, String logo, boolean fav, List<Item> items) {}
	record Item(Site site, int n, String url, String otime, int pics, String title, String summary, String body) {}
	record Stock(String code, String name, String added, String removed, String price, String change) {}
	record Feed(String url, boolean atom, String title, Site site) {}

	/**
	 * Keyed by site id; the linked map keeps sites.txt order, which sitesOf and then siteList
	 * keep.
	 */
	final Map<String, Site> sites = new LinkedHashMap<>();
	final Map<String, Site> siteByUrl = new HashMap<>();
	/**
	 * Keyed by the item's absolute URL as resolved in the constructor, the form that gate looks
	 * up.
	 */
	final Map<String, Item> items = new HashMap<>();
	final Map<String, Feed> feeds = new LinkedHashMap<>();
	final List<Stock> stocks = new ArrayList<>();
	final Properties props = new Properties();

	Pages() throws IOException {
		// Sites must be read before news and feeds, since both look their site up by id; a news
		// row naming an unknown id gives a null site and the constructor throws.
		for (String[] f : rows("sites.txt")) {
			Site s = new Site(f[0], f[1], f[2], f[3], f[4], f[5], f[6].equals("1"), new ArrayList<>());
			sites.put(s.id, s);
			siteByUrl.put(s.url, s);
		}
		for (String[] f : rows("news.txt")) {
			Site s = sites.get(f[0]);
			Item it = new Item(s, s.items.size() + 1, URI.create(s.url).resolve(f[1]).toString(), f[2], Integer.parseInt(f[3]), f[4], f[5], f[6]);
			s.items.add(it);
			items.put(it.url, it);
		}
		for (String[] f : rows("stocks.txt")) {
			stocks.add(new Stock(f[0], f[1], f[2], f[3], f[4], f[5]));
		}
		for (String[] f : rows("feeds.txt")) {
			feeds.put(f[0], new Feed(f[0], f[1].equals("atom"), f[2], sites.get(f[3])));
		}
		try (InputStream in = resource("data/server.properties")) {
			props.load(new InputStreamReader(in, UTF_8));
		}
	}

	static InputStream resource(String name) {
		return Pages.class.getClassLoader().getResourceAsStream(name);
	}

	static List<String[]> rows(String name) throws IOException {
		List<String[]> rows = new ArrayList<>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(resource("data/" + name), UTF_8))) {
			// Blank lines and lines starting with # are skipped; split drops trailing empty
			// columns, so every column a caller indexes must be non-empty in the file.
			for (String l; (l = r.readLine()) != null; ) {
				if (!l.isEmpty() && !l.startsWith("#")) {
					rows.add(l.split("\t"));
				}
			}
		}
		return rows;
	}

	static String esc(String s) {
		// & is replaced first, so the entities made by the later replacements are not escaped
		// again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// href of a content page for an original URL, as put in an HTML attribute
	static String link(String url) {
		return ROOT + "&amp;url=" + URLEncoder.encode(url, UTF_8);
	}

	static String img(String id, boolean thumb) {
		return IMG + id + (thumb ? "&amp;tid=s" : "");
	}

	static String head(String type, String title) {
		return "<html><head><meta name=\"nano_page_type\" content=\"" + type + "\" /><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><title>"
				+ esc(title) + "</title></head><body>\n";
	}

	List<Site> sitesOf(String lang, boolean favOnly) {
		List<Site> list = new ArrayList<>();
		for (Site s : sites.values()) {
			if (s.lang.equals(lang) && (s.fav || !favOnly)) {
				list.add(s);
			}
		}
		return list;
	}

	// one section per run of sites of the same category, or one section named cat
	static String siteList(List<Site> list, String cat) {
		StringBuilder b = new StringBuilder("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>\n");
		// A section closes only when the category changes, so categories A, A, B, A give three
		// sections, two named A; an empty list writes no section.
		String open = null;
		for (Site s : list) {
			String c = cat != null ? cat : s.cat;
			if (!c.equals(open)) {
				b.append(open == null ? "" : "</div>\n").append("<div name=\"section_").append(c).append("\">\n");
				open = c;
			}
			b.append("<a id=\"").append(s.id).append("\" logo=\"").append(s.logo).append("\" href=\"").append(s.url).append("\">").append(s.name).append("</a>\n");
		}
		return b.append(open == null ? "" : "</div>\n").append("</body></html>").toString();
	}

	// rows: href, otime, img, title, summary, thumbnail, ad attributes (an ad row is left out of shtml)
	static String headlines(String title, List<String[]> rows, boolean chtml) {
		StringBuilder b = new StringBuilder(head("NANOPAGE_HEADLINES", title));
		for (String[] r : rows) {
			// href and img go in unescaped, so callers pass them already escaped, as link and img
			// do; only the title is escaped here.
			String a = "<a href=\"" + r[0] + "\"" + (r[1] == null ? "" : " otime=\"" + r[1] + "\"") + (r[2] == null ? "" : " img=\"" + r[2] + "\"") + ">" + esc(r[3]) + "</a>\n";
			if (!chtml) {
				// shtml keeps only the anchor and drops every row that has ad attributes.
				b.append(r[6] == null ? a : "");
				continue;
			}
			// In chtml the ad attributes land on the headline div, followed by the summary, the
			// thumbnail when present, then the anchor.
			b.append("<div class=\"headline\"").append(r[6] == null ? "" : r[6]).append(">\n<span class=\"summary\">").append(esc(r[4])).append("</span>\n");
			b.append(r[5] == null ? "" : "<img class=\"thumbnail\" src=\"" + r[5] + "\"/>\n").append(a).append("</div>\n");
		}
		return b.append("</body></html>").toString();
	}

	// a site's headline page online, or the index.htm of its offline package
	String index(Site s, List<Item> list, boolean chtml, boolean offline) {
		List<String[]> rows = new ArrayList<>();
		for (Item it : list) {
			// img is "1" only for items with pictures; offline rows point at n.htm and thumb/n.png
			// inside the package, online rows at the content page and a thumbnail id of site id,
			// underscore and n.
			rows.add(new String[] {offline ? it.n + ".htm" : link(it.url), it.otime, it.pics > 0 ? "1" : null, it.title, it.summary,
					offline ? "thumb/" + it.n + ".png" : img(s.id + "_" + it.n, true), null});
			// Online pages get one ad row right after the first headline, so three items give item
			// 1, ad, item 2, item 3, and an empty list gets none. ad.<lang> needs four |-separated
			// fields: the ad and ad_expire values, title and summary.
			if (!offline && rows.size() == 1) {
				String[] ad = props.getProperty("ad." + s.lang).split("\\|");
				rows.add(new String[] {"http://gateway.service.example/ad?hl=" + s.lang, null, null, ad[2], ad[3], null, " ad=\"" + ad[0] + "\" ad_expire=\"" + ad[1] + "\""});
			}
		}
		return headlines(s.name, rows, chtml);
	}

	static String articlePage(String title, String top, String[] paras) {
		StringBuilder b = new StringBuilder(head("NANOPAGE_ARTICLE", title));
		// top is inserted as is because it holds markup; the title and each paragraph are escaped.
		b.append("<div class=\"news_box news\"><div class=\"articletitle\">").append(esc(title)).append("</div>\n").append(top);
		for (String p : paras) {
			b.append("<p>").append(esc(p)).append("</p>\n");
		}
		return b.append("</div></body></html>").toString();
	}

	static String[] pages(Item it) {
		// || separates pages and a single | separates paragraphs within a page, so body a|b||c
		// gives page 1 with paragraphs a and b, and page 2 with c.
		return it.body.split("\\|\\|");
	}

	static String orig(Item it, int i) {
		return URI.create(it.url).resolve(it.n + "_" + i + ".jpg").toString();
	}

	// page (from 1) of an article; offline links are relative, images are local files when local
	static String article(Item it, int page, boolean offline, boolean local) {
		String[] pages = pages(it);
		String top = "";
		// page runs from 1 to the page count; the pager appears only for multi-page articles, its
		// next link only before the last page. Offline next links match the names offline writes:
		// n.htm for page 1, n_p.htm after it.
		if (pages.length > 1) {
			String next = offline ? it.n + "_" + (page + 1) + ".htm" : link(it.url) + "&amp;page_num=" + (page + 1);
			top = "<div class=\"page_num\"><span><span>" + page + "</span>/" + pages.length + "</span>"
					+ (page < pages.length ? "<a href=\"" + next + "\">下一页→</a>" : "") + "</div>\n";
		}
		// The lead image sits on page 1 except offline without images, where no image file is
		// packed.
		if (page == 1 && (local || !offline)) {
			top += "<p><img src=\"" + (local ? "img/" + it.n + ".png" : img(it.site.id + "_" + it.n, false)) + "\" osrc=\"" + orig(it, 0) + "\"/></p>\n";
		}
		return articlePage(it.title, top, pages[page - 1].split("\\|"));
	}

	static String gallery(Item it, boolean local) {
		StringBuilder b = new StringBuilder(head("NANOPAGE_IMAGES", it.title));
		for (int i = 1; i <= it.pics; i++) {
			b.append(local ? "<img p=\"1\" src=\"img/" + it.n + "_" + i + ".png\"/>\n"
					: "<img p=\"1\" src=\"" + img(it.site.id + "_" + it.n + "_" + i, false) + "\" tid=\"s\" osrc=\"" + orig(it, i) + "\"/>\n");
		}
		return b.append("</body></html>").toString();
	}

	Stock stock(String code) {
		for (Stock s : stocks) {
			// Only stocks whose removed column is "-" count; a removed or unknown code gives null.
			if (s.code.equals(code) && s.removed.equals("-")) {
				return s;
			}
		}
		return null;
	}

	// quote list for sc://CODE....sc://CODE, one headline per known stock
	String stocks(String url, boolean chtml) {
		String now = LocalDateTime.now().format(OTIME);
		List<String[]> rows = new ArrayList<>();
		for (String c : url.split("\\.\\.\\.\\.")) {
			Stock s = stock(c.substring(5));
			if (s != null) {
				rows.add(new String[] {link("sc://" + s.code) + "&amp;detail=1", now, null, s.name + " " + s.code + " " + s.price + " " + s.change,
						"现价 " + s.price + "，涨跌幅 " + s.change, null, null});
			}
		}
		return headlines("自选股", rows, chtml);
	}

	String quote(String code) {
		// code must be a listed stock; a null stock makes this throw.
		Stock s = stock(code);
		return articlePage(s.name + "(" + s.code + ")", "", new String[] {"现价：" + s.price, "涨跌幅：" + s.change, "更新时间：" + LocalDateTime.now().format(OTIME)});
	}

	// changes since version v; an empty or unknown v gets the whole list
	String stockDiff(String v) {
		// Versions are compared as strings, so they order numerically only while all have the same
		// width; cur ends as the greatest added or removed value.
		String cur = "";
		Set<String> known = new HashSet<>();
		for (Stock s : stocks) {
			known.add(s.added);
			known.add(s.removed);
			cur = s.added.compareTo(cur) > 0 ? s.added : cur;
			cur = s.removed.compareTo(cur) > 0 ? s.removed : cur;
		}
		// "-" or a version not found in the data gets the full list with delete_all.
		boolean all = v.equals("-") || !known.contains(v);
		StringBuilder del = new StringBuilder(), add = new StringBuilder();
		for (Stock s : stocks) {
			boolean listed = s.removed.equals("-");
			// Against v = 3, a listed stock added at 4 goes into add and one added at 2 and
			// removed at 5 into delete; one added and removed after v appears in neither.
			if (listed && (all || s.added.compareTo(v) > 0)) {
				add.append(add.length() == 0 ? "" : ",").append("{\"code\":\"").append(s.code).append("\",\"name\":\"").append(s.name).append("\"}");
			} else if (!all && !listed && s.added.compareTo(v) <= 0 && s.removed.compareTo(v) > 0) {
				del.append(del.length() == 0 ? "" : ",").append("\"").append(s.code).append("\"");
			}
		}
		return "{\"stockversion\":\"" + cur + "\"" + (all ? ",\"delete_all\":1" : "") + (del.length() == 0 ? "" : ",\"delete\":[" + del + "]")
				+ (add.length() == 0 ? "" : ",\"add\":[" + add + "]") + "}";
	}

	String langs() {
		StringBuilder b = new StringBuilder();
		for (String l : props.getProperty("langs").split(",")) {
			// Each entry is code:name; the limit of 2 lets a name contain colons.
			String[] cn = l.split(":", 2);
			b.append(b.length() == 0 ? "[" : ",").append("{\"code\":\"").append(cn[0]).append("\",\"name\":\"").append(cn[1]).append("\"}");
		}
		return b.append("]").toString();
	}

	String skins() {
		StringBuilder b = new StringBuilder("<skins>\n");
		// The TreeSet sorts the keys, so skins come out in name order whatever the file order.
		for (String k : new TreeSet<>(props.stringPropertyNames())) {
			if (k.startsWith("skin.")) {
				b.append("<skin name=\"").append(k.substring(5)).append("\"><![CDATA[").append(props.getProperty(k)).append("]]></skin>\n");
			}
		}
		return b.append("</skins>").toString();
	}

	// the update block when appVersion is older than the data's version, else nothing
	String update(String appVersion) {
		String[] a = appVersion.split("\\."), b = props.getProperty("update.version").split("\\.");
		// Parts compare as integers and a missing part counts as 0, so 1.2 equals 1.2.0 and is
		// older than 1.10; the first differing part decides.
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int d = Integer.compare(i < a.length ? Integer.parseInt(a[i]) : 0, i < b.length ? Integer.parseInt(b[i]) : 0);
			if (d != 0) {
				return d > 0 ? "" : "<update><link>" + props.getProperty("update.link") + "</link><tips>" + props.getProperty("update.tips") + "</tips></update>";
			}
		}
		return "";
	}

	String feed(Feed f) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		b.append(f.atom ? "<feed xmlns=\"http://www.w3.org/2005/Atom\">\n<title>" + esc(f.title) + "</title>\n"
				: "<rss version=\"2.0\"><channel><title>" + esc(f.title) + "</title><link>" + esc(f.site.url) + "</link><description>" + esc(f.title) + "</description>\n");
		for (Item it : f.site.items) {
			// Picture items show their summary, others their body; a run of | is one break, so
			// page breaks become plain paragraph breaks.
			String html = "<p>" + String.join("</p><p>", (it.pics > 0 ? it.summary : it.body).split("\\|+")) + "</p>";
			if (f.atom) {
				// Atom turns otime into ISO form with T and a trailing Z, so otime is taken as
				// UTC, as the RSS pubDate also does.
				b.append("<entry>\n<title>").append(esc(it.title)).append("</title>\n<link rel=\"alternate\" type=\"text/html\" href=\"").append(esc(it.url))
						.append("\"/>\n<updated>").append(it.otime.replace(' ', 'T')).append("Z</updated>\n<summary>").append(esc(it.summary))
						.append("</summary>\n<content type=\"html\">").append(esc(html)).append("</content>\n</entry>\n");
			} else {
				// RSS carries the HTML raw inside CDATA, while Atom escapes it in the content
				// element.
				b.append("<item><title>").append(esc(it.title)).append("</title><link>").append(esc(it.url)).append("</link><description><![CDATA[").append(html)
						.append("]]></description><pubDate>").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(LocalDateTime.parse(it.otime, OTIME).atOffset(ZoneOffset.UTC)))
						.append("</pubDate></item>\n");
			}
		}
		return b.append(f.atom ? "</feed>" : "</channel></rss>").toString();
	}

	String subscriptions() {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<object><list name=\"subscriptions\">\n");
		for (Feed f : feeds.values()) {
			b.append("<object><string name=\"id\">feed/").append(esc(f.url)).append("</string><string name=\"title\">").append(esc(f.title)).append("</string></object>\n");
		}
		return b.append("</list></object>").toString();
	}

	// the link-preview gate: the mobile page of a known short link, else the not-reachable page
	String gate(String src) {
		// Only links under SHORT_LINK are looked up: the rest of the link keys a gate. property
		// holding an item URL; any other src, or a key with no property, looks up null and gets
		// the not-reachable page.
		Item it = items.get(src != null && src.startsWith(SHORT_LINK) ? props.getProperty("gate." + src.substring(SHORT_LINK.length())) : null);
		if (it == null) {
			return "<html><head><title>网址无法访问</title></head><body><p>网址无法访问</p></body></html>";
		}
		// Escaping leaves | untouched, so each run of | can then become a paragraph break.
		return "<html><head><title>" + esc(it.title) + "</title></head><body><p>" + esc(it.body).replaceAll("\\|+", "</p><p>") + "</p><div class=\"footer\">网页由百度转码</div></body></html>";
	}

	String ad(String lang) {
		String[] ad = props.getProperty("ad." + lang).split("\\|");
		return articlePage(ad[2], "", new String[] {ad[3]});
	}

	// offline package: <id>/meta, index.htm, logo.png, the first count headlines, images when img
	byte[] offline(Site s, int count, boolean img) throws IOException {
		// A negative count or one above the item count packs every item.
		List<Item> list = count < 0 || count > s.items.size() ? s.items : s.items.subList(0, count);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bytes)) {
			String d = s.id + "/";
			z.putNextEntry(new ZipEntry(d));
			// result_type follows img, the same flag index gets as chtml, so thumbnails are
			// referenced only when they are packed.
			put(z, d + "meta", ("name=" + s.name + "\nid=" + s.id + "\nurl=" + s.url + "\nlogo=logo.png\nresult_type=" + (img ? "chtml" : "shtml") + "\n").getBytes(UTF_8));
			put(z, d + "index.htm", index(s, list, img, true).getBytes(UTF_8));
			put(z, d + "logo.png", png(false, URI.create(s.logo).getPath()));
			for (Item it : list) {
				String id = s.id + "_" + it.n;
				// A picture item is packed as its gallery under n.htm, any other as its article
				// pages n.htm, n_2.htm and on; either way n.htm is what index links to.
				if (it.pics > 0) {
					put(z, d + it.n + ".htm", gallery(it, img).getBytes(UTF_8));
				}
				for (int p = 1; it.pics == 0 && p <= pages(it).length; p++) {
					put(z, d + it.n + (p > 1 ? "_" + p : "") + ".htm", article(it, p, true, img).getBytes(UTF_8));
				}
				// Thumbnails and images are written only with images, the lead image only for
				// items without pictures.
				if (img) {
					put(z, d + "thumb/" + it.n + ".png", png(true, id));
				}
				if (img && it.pics == 0) {
					put(z, d + "img/" + it.n + ".png", png(false, id));
				}
				for (int i = 1; img && i <= it.pics; i++) {
					put(z, d + "img/" + it.n + "_" + i + ".png", png(false, id + "_" + i));
				}
			}
		}
		return bytes.toByteArray();
	}

	static void put(ZipOutputStream z, String name, byte[] data) throws IOException {
		// Each file gets its own entry, closed before the next opens; offline's try block finishes
		// the zip before the bytes are read.
		z.putNextEntry(new ZipEntry(name));
		z.write(data);
		z.closeEntry();
	}

	// a one-colour placeholder PNG, its colour taken from key, 16 pixels square for thumbnails, else 48
	static byte[] png(boolean thumb, String key) {
		// Only the low 24 bits of the key's hash count, since write keeps the low byte: red from
		// bits 16-23, green 8-15, blue 0-7; the same key always gives the same colour.
		int size = thumb ? 16 : 48, rgb = key.hashCode();
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			// Each scanline starts with filter type 0, so a 48-pixel image has 48 rows of 1 + 144
			// bytes, 6960 in all.
			raw.write(0);
			for (int x = 0; x < size; x++) {
				raw.write(rgb >> 16);
				raw.write(rgb >> 8);
				raw.write(rgb);
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		// DeflaterOutputStream writes a zlib stream, the format PNG IDAT data needs.
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			raw.writeTo(d);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		// Width, height, bit depth 8 and colour type 2 (RGB); compression, filter and interlace
		// stay 0 from allocate.
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		// The CRC covers the type and data but not the length, as PNG requires; the cast keeps its
		// low 32 bits for putInt.
		CRC32 crc = new CRC32();
		byte[] t = type.getBytes(ISO_8859_1);
		crc.update(t);
		crc.update(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
		out.writeBytes(t);
		out.writeBytes(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
