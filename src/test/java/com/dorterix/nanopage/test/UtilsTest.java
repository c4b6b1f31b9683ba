/*
 * Unit tests for the static helpers in Utils: XOR encoding, date parsing, reading and rewriting
 * URL query parameters, resolving URLs, and joining lines then stripping HTML to text. Each test
 * method builds its own inputs, so no state is shared between tests and they can run in any order.
 * Most tests check results with assertions; testParseOTimer, testA and testHtml2Text only print,
 * so they fail only if a call throws.
 */
package com.dorterix.nanopage.test;

import com.dorterix.nanopage.common.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import junit.framework.TestCase;

import org.apache.http.impl.cookie.DateUtils;

/**
 * JUnit 3 style: test methods are found by the "test" name prefix, and setUp/tearDown run around
 * each one.
 */
public class UtilsTest extends TestCase {

	/**
	 * Only defers to TestCase; there are no fixtures to prepare.
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	/**
	 * Checks that XOR encoding undoes itself: encoding the output again with the same key must
	 * give back the exact input string.
	 */
	public void testXor() throws Exception {
		String str = "http:/www.baidu.com/";
		String key = "the-key";
		// The encoded form is only passed back into xorEncode and never inspected, so the test
		// does not pin down what it looks like.
		String p = Utils.xorEncode(str, key);
		String b = Utils.xorEncode(p, key);
		// Passes only if both steps keep every character, including the ':' and '/' in the input.
		assertEquals(str, b);
	}
	
	/**
	 * Smoke test for the year-month-day hour:minute:second format; the result is printed, not
	 * asserted.
	 */
	public void testParseOTimer() throws Exception {
		String time = "2010-07-14 15:15:55";
		Date date = Utils.parseOTime(time);
		// If parseOTime returned null, this call would fail the test with a NullPointerException.
		System.out.println(date.toString());
		System.out.println("------------------------------");

	}
	
	
	/**
	 * Checks Utils.parseRFC1123Date against HttpClient's DateUtils, which serves as the reference
	 * parser for the same string.
	 */
	public void testParseDate() throws Exception {
		
		String rfcDate = "Tue, 29 Jan 2004 21:14:02 GMT";
		Date date1 = Utils.parseRFC1123Date(rfcDate);
		// This pattern matches the RFC 1123 layout: weekday, day, month name, year, time and zone.
		Date date2 =
	      DateUtils.parseDate(rfcDate, new String[] { 
	        "EEE, dd MMM yyyy HH:mm:ss zzz"});
		// Both times are divided by 1000 so only whole seconds are compared; for example, 1000 ms
		// and 1999 ms both become 1, so differences under one second are ignored.
		assertEquals(date1.getTime()/1000, date2.getTime()/1000);
		
		// A second date, checked against the same reference in the same way.
		rfcDate  = "Tue, 15 Jan 2009 22:14:06 GMT";
		date1 = Utils.parseRFC1123Date(rfcDate);
		date2 = DateUtils.parseDate(rfcDate, new String[] { 
	        "EEE, dd MMM yyyy HH:mm:ss zzz"});
		assertEquals(date1.getTime()/1000, date2.getTime()/1000);
	}
	
	/**
	 * Parses the same RFC 1123 form directly with SimpleDateFormat and prints the result without
	 * asserting.
	 */
	public void testA() throws ParseException {
		String rfcDate = "Tue, 29 Jan 2004 21:14:02 GMT";
		// Locale.US is set so the English names "Tue" and "Jan" parse whatever the JVM's default
		// locale is.
		DateFormat format = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.US);
		((SimpleDateFormat) format).setTimeZone(TimeZone.getTimeZone("GMT"));
		// parseObject is declared to return Object, so the result is cast to Date.
		Date date = (Date)((SimpleDateFormat) format).parseObject(rfcDate);
		System.out.println(date);
		 
}
	
	/**
	 * The url parameter is percent-encoded in the query string, but the expected value is plain,
	 * so getQueryParam must return the decoded value.
	 */
	public void testGetQueryParam() {
		String url = "http://pages.sitehost.example/rn.php?result_type=shtml&device_name=android&url=http%3A%2F%2Fwww.chinanews.com.cn";
		String goodUrl = "http://www.chinanews.com.cn";
		String newUrl = Utils.getQueryParam(url, "url");
		System.out.println(newUrl);
		assertTrue(newUrl.equals(goodUrl));
	}

	/**
	 * Covers setQueryParam with the parameter placed first, last, absent, with no query string,
	 * and in the middle; each expected URL keeps every other parameter in its order.
	 */
	public void testSetQueryParam() {
		// The url value holds unencoded ':' and '/', so these must not upset the splitting of the
		// query on '&' and '='.
		String url = "http://pages.sitehost.example/rn.php?result_type=shtml&device_name=android&url=http://cnbeta.com";
		String goodUrl = "http://pages.sitehost.example/rn.php?result_type=chtml&device_name=android&url=http://cnbeta.com";
		String newUrl = Utils.setQueryParam(url, "result_type", "chtml");
		System.out.println(newUrl);
		assertTrue(newUrl.equals(goodUrl));
		
		// The parameter is last, so its value runs to the end of the string with no '&' after it.
		url = "http://pages.sitehost.example/rn.php?device_name=android&url=http://cnbeta.com&result_type=shtml";
		goodUrl = "http://pages.sitehost.example/rn.php?device_name=android&url=http://cnbeta.com&result_type=chtml";
		newUrl = Utils.setQueryParam(url, "result_type", "chtml");
		System.out.println(newUrl);
		assertTrue(newUrl.equals(goodUrl));
		
		// The parameter is absent, so it must be appended to the existing query with '&'.
		url = "http://pages.sitehost.example/rn.php?device_name=android&url=http://cnbeta.com";
		goodUrl = "http://pages.sitehost.example/rn.php?device_name=android&url=http://cnbeta.com&result_type=chtml";
		newUrl = Utils.setQueryParam(url, "result_type", "chtml");
		System.out.println(newUrl);
		assertTrue(newUrl.equals(goodUrl));
		
		
		// There is no '?', so the parameter must start a new query string.
		url = "http://pages.sitehost.example/rn.php";
		goodUrl = "http://pages.sitehost.example/rn.php?result_type=chtml";
		newUrl = Utils.setQueryParam(url, "result_type", "chtml");
		System.out.println(newUrl);
		assertTrue(newUrl.equals(goodUrl));

		// Replaces "chtml" with "shtml", so the method must not depend on one particular old
		// value.
		url = "http://pages.sitehost.example/rn.php?device_name=android&url=http://cnbeta.com&result_type=chtml";
		goodUrl = "http://pages.sitehost.example/rn.php?device_name=android&url=http://cnbeta.com&result_type=shtml";
		newUrl = Utils.setQueryParam(url, "result_type", "shtml");
		System.out.println(newUrl);
		assertTrue(newUrl.equals(goodUrl));
		
		// The parameter sits mid-query, so only its value must be replaced; the replacement stops
		// at the next '&' and "other=1111" is left as it was.
		url = "http://pages.sitehost.example/rn.php?device_name=android&url=http://cnbeta.com&result_type=chtml&other=1111";
		goodUrl = "http://pages.sitehost.example/rn.php?device_name=android&url=http://cnbeta.com&result_type=shtml&other=1111";
		newUrl = Utils.setQueryParam(url, "result_type", "shtml");
		System.out.println(newUrl);
		assertTrue(newUrl.equals(goodUrl));
	}
	
	/**
	 * All four cases give an absolute path, which must come back unchanged, without the base URL
	 * or its trailing '?'.
	 */
	public void testToAbsUrl() throws Exception {
		String base = "http://pages.sitehost.example/rn.php?";
		String path = "http://pages.sitehost.example/rp.php";
		String good = "http://pages.sitehost.example/rp.php";
		// Here the result is stored in newUrl; the later cases compare the return value inline.
		String newUrl = Utils.toAbsUrl(base, path);
		assertTrue(newUrl.equals(good));

		base = "http://pages.sitehost.example/rn.php?";
		path = "http://pages.sitehost.example/rp.php";
		good = "http://pages.sitehost.example/rp.php";
		assertTrue(Utils.toAbsUrl(base, path).equals(good));
		
		base = "http://pages.sitehost.example/rn.php?";
		path = "http://pages.sitehost.example/rp.php";
		good = "http://pages.sitehost.example/rp.php";
		assertTrue(Utils.toAbsUrl(base, path).equals(good));
		
		base = "http://pages.sitehost.example/rn.php?";
		path = "http://pages.sitehost.example/rp.php";
		good = "http://pages.sitehost.example/rp.php";
		assertTrue(Utils.toAbsUrl(base, path).equals(good));
	}
	
	/**
	 * Smoke test: turns a full page into text and prints it, with no assertion on the output.
	 */
	public void testHtml2Text() {
		// The lines cover HTML comments, a DOCTYPE, a style block, meta tags, entity-free Chinese
		// text, links, and a script block, all of which html2Text must handle.
		String[] data = new String[]{
				"<!-- server: 192.168.0.86 --> ",
				"<!-- time: 0.0047 --> ",
				"<!-- hit key: http://news.163.com/10/0920/18/6H1VS02K00014JB5.html --> ",
				"<!-- cs:d:mdb_red--><!-- etag:a5c990fdf3e017ecbe10249212f804e1 --><!-- ctime:1284984763 ftime:1284979634 etime:1285843634 --><!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\" \"http://www.w3.org/TR/REC-html40/loose.dtd\"> ",
				"<!-- etag:a5c990fdf3e017ecbe10249212f804e1 --><!-- page_structure_type:article page_content_type:news --><!-- ctime:1284979634 ftime:1284979634 etime:1285843634 --><html> ",
				"<head><meta name=\"nano_page_type\" content=\"NANOPAGE_ARTICLE\" /><style>body, td, table{font-size:18px;font-family:\"微软雅黑\", \"黑体\";}",
				".articletitle{font-size:25px;font-family:\"微软雅黑\", \"黑体\";line-height:150%;font-weight:bold;text-align:center;}",
				".page_num{text-align:center;padding:5px;font-size:14px;margin-bottom:25px;}",
				".page_num a {margin:0 10px;font-size:14px!important;text-decoration:none!important;display:inline-block;border:1px solid #a7aeb4;color:#575d62;background:#c2c7cd;width:80px;height:28px;border-radius:5px;line-height:28px;}",
				".page_num span span{color:#4375a9;}",
				".page_num span{color:#616161;}",
				"#bbs p.title{font-size:25px;margin-bottom:12px;font-weight:bold;text-align:center;}",
				"#bbs div.authorinfo span.author{float:left;}",
				"#bbs div.authorinfo span.time{float:right;}",
				"#bbs div.authorinfo{border-top:1px solid #4DA1F7;background:#E4F6FF;padding:6px;font-size:18px;line-height:1.2;overflow:hidden;}",
				"#bbs p.post{margin:6px;font-size:18px;line-height: 1.5;word-break:break-all;white-space:normal;word-wrap:break-word;}",
				"img { border: none; }body {margin:0; padding:5px 0 35px 0;background:#dde5ef;}",
				".news_box{border:1px solid #aeb8c2;font-size:12px;border-radius:5px;margin:3px;padding:5px 3px;background:#fff;}",
				".news{font-size:18px;line-height:165%;word-wrap:break-word;overflow:hidden;}",
				".logo input{font-size:12px;border:1px solid #aeb8c2;-webkit-box-shadow:2px 2px 1px #e3e3e3;height:18px;padding:2px;width:99%;}",
				".logo img{border-right:1px solid #bfc9cc;padding-right:5px;margin-right:7px;}",
				".logo table{width:100%;margin:0;padding:0;}",
				".logo table td:first-child{width:80px;}",
				"</style> ",
				"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"> ",
				"<title>新华视点：“拆迁问责”敲响了警钟</title> ",
				"</head> ",
				"<body><div class=\"news_box logo\"><table cellpadding=\"0\" cellspacing=\"0\"><tr><td><img src=\"psimg/news.163.com.png\" /></td><td><input value=\"http://news.163.com/10/0920/18/6H1VS02K00014JB5.html\" /></td></tr></table></div><div class=\"news_box news\"> <div class=\"articletitle\">新华视点：“拆迁问责”敲响了警钟</div> ",
				"<div class=\"page_num\"> ",
				"<span><span>1</span>/2</span><a href=\"http://pages.sitehost.example/rn.php?device_name=android&device_id=win&app_name=browser&secret_key=YOUR_SECRET_KEY&url=http%3A%2F%2Fnews.163.com%2F10%2F0920%2F18%2F6H1VS02K00014JB5_2.html\">下一页→</a> ",
				"</div> <p><strong>　新华网南昌９月２０日电题：“拆迁问责”敲响了警钟 江西宜黄事件追踪</strong></p> <p><strong>　　新华社“新华视点”记者</strong></p> <p>近日，一场发生在江西省抚州市宜黄县的恶性拆迁事件刺痛着人们的神经。</p> <p>目前，江西省政府有关部门组成的调查组已介入此事。抚州市委１７日也对事件中８名相关责任干部作出了处理决定。据悉，这是国务院今年５月发布《关于进一步严格征地拆迁管理工作切实维护群众合法权益的紧急通知》后，第一起集中问责地方相关干部的拆迁事件。</p> <p>有关专家表示，这起事件中一批官员受到处理，具有一定的风向标意义，给类似的拆迁事件敲响了警钟。</p> <p><strong>官员已被问责</strong></p> <p>９月１０日上午，宜黄县凤冈镇拆迁户李建国家发生一起因拆迁引发的自焚事件。</p> <p>事件发生后，新华社记者随即赴宜黄、南昌等地追踪调查，采访了有关领导、拆迁户和部分当地群众。</p> <p>据家属称，抚州市委书记甘良淼曾到医院对伤者家属表示慰问，承诺用最好的医生和最好的药。李建国的小妹李秀英告诉记者，得知相关官员被免职后，一家人悲愤的心情得到了少许安慰。她说：“这件事对官员来说可能只是暂时免职而已，留给我们的却是家破人亡以及亲人身心上永远的创伤。”</p> <p>在与李家仅一路之隔的一个加油站，一位青年工人告诉记者，事发当天，远远看到很多干部围在李建国家楼下，楼上三人身上着火。他说：“有关责任人受到处理是得民心的。”</p> <p>对于这起事件的处理，北京大学法学院教授王锡锌说，“抚州市委出面 回应 ，并且问责相关责任人的做法，有积极意义。只是这种意义究竟有多大，还取决于后续如何落实。”</p> <p><strong>调查正在进行</strong></p> <p>就在拆迁自焚事件发生后的两天，黄宜县在其政府网站上发布“关于 宜黄县一拆迁对象泼洒汽油不慎烧伤 的事实情况”，向公众“解释”了事件起因、经过以及善后处理情况。然而这份１２日下午１时挂在网上的文件，几天后就被撤下。</p> <p>２０日抚州市委、市政府传给新华社一份“宜黄县 ９ １０ 拆迁事件情况”。记者发现这份“最新回应”，与此前宜黄县撤下的“回应”并未有实质变化，在几个关键争议上，仍与拆迁户陈述有较大出入。</p> <p>其一，关于拆迁补偿要求。抚州市发来的情况说明中表示，李家要求过高，补偿协议一直未能达成。李家提出，若不能在自家原址自拆自建或在商业街中置换土地，则必须补偿３３０万元作为安置费。</p> <p>对此，李建国予以否定。他说，对于政府提出补偿４１万多元的提议没有接受是事实，因为补偿款对于当地房价实在太低。但并未提出政府所言的其他“过高要求”，自己有证据可以说明。</p> <p>其二，关于是否违法强拆。抚州市发来的情况说明中表示，对李建国的房屋拆迁资料齐全、手续完备、程序合法，申请了行政强制拆迁，全程没有出现违法违规行为。宜黄县有关方面也表示，事发当天工作人员是去做说服工作，不是实施强制拆迁，而且现场无任何拆迁机械设备，该房也无任何被拆迁痕迹。</p> (本文来源：新华网 ) <div class=\"page_num\"> ",
				"<span><span>1</span>/2</span><a href=\"http://pages.sitehost.example/rn.php?device_name=android&device_id=win&app_name=browser&secret_key=YOUR_SECRET_KEY&url=http%3A%2F%2Fnews.163.com%2F10%2F0920%2F18%2F6H1VS02K00014JB5_2.html\">下一页→</a> ",
				"</div> ",
				"</div><script type=\"text/javascript\"> ",
				"  var _gaq = _gaq || [];",
				"  _gaq.push(['_setAccount', 'UA-XXXXXXXX-X']);",
				"  _gaq.push(['_setDomainName', '.sitehost.example']);",
				"  _gaq.push(['_trackPageview']);",
                " ",
				"  (function() {",
				"    var ga = document.createElement('script'); ga.type = 'text/javascript'; ga.async = true;",
				"    ga.src = ('https:' == document.location.protocol ? 'https://ssl' : 'http://www') + '.google-analytics.com/ga.js';",
				"    var s = document.getElementsByTagName('script')[0]; s.parentNode.insertBefore(ga, s);",
				"  })();",
				"</script></body> ",
				"</html>"
		};
		// The lines are joined with "\n" so html2Text sees a multi-line document, much as a
		// fetched page would arrive.
		String html = Utils.join(data, "\n");
		String text = Utils.html2Text(html);
		// The test passes as long as join and html2Text do not throw; the printed text must be
		// checked by eye.
		System.out.println(text);
	}
	
}
