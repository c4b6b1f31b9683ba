/*
 * Fetches a page through one of two HTML conversion gateways and returns the gateway URL together
 * with the HTML it sent back. Each fetch puts the encoded target URL after a fixed gateway prefix,
 * reads the reply with HttpAccess.http2Str and then hides the gateway's own header or footer by
 * adding display:none to their inline styles. getMobileVersion always takes the second gateway.
 * findSinaUrl picks the first short link out of a message.
 */
package com.zentetec.handlenews;

import com.dorterix.nanopage.common.HttpAccess;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SinaUrlUtil {
	public static final String T_SINA_CN_ROOT = "http://t.sina.cn";
	public static final String T_SINA_CN_SINAL_URL_PREFIX = T_SINA_CN_ROOT + "/dpool/ttt/sinaurlc.php?vt=3&u=";
	
	public static final String sH2WUrlPrefix = "http://h2w.iask.cn/html2wml?client=ms-sina-t_cmcc-cn&url=";
	public static final String sBaiduGateUrlPrefix = "http://gate.baidu.com/tc?from=opentc&src=";
	public static final Pattern sContinueLinkPattern = Pattern.compile("<a href=\"(.*?)\">\u7ee7\u7eed</a>");
	public static final Pattern sH2WLinkPattern = Pattern.compile("<a href=\"(.*?)\">\u70b9\u51fb\u8fd9\u91cc</a>");
    public static final Pattern sSinaUrlPattern = Pattern.compile("(http://sinaurl.cn/[a-zA-Z0-9]+)");
    
    /**
     * Only the second gateway is used here; getMobileVersionViaSina runs only when it is called
     * directly.
     */
    public static ContentWithUrl getMobileVersion(String sURL) throws IOException
    {
        return getMobileVersionViaBaidu(sURL);
    }

    public static ContentWithUrl getMobileVersionViaSina(String sURL) throws IOException
    {
        // The target is UTF-8 URL-encoded so that its own query string stays inside the single url
        // parameter.
        String URL = sH2WUrlPrefix + URLEncoder.encode(sURL, "UTF-8");
        String content = HttpAccess.http2Str(URL);
        
        content = hideHeaderAndFooter(content);
        return new ContentWithUrl(URL, content);
    }

    public static ContentWithUrl getMobileVersionViaBaidu(String sURL) throws IOException
    {
        String URL = sBaiduGateUrlPrefix + URLEncoder.encode(sURL, "UTF-8");
        String content = HttpAccess.http2Str(URL);

        // The gateway sends back its own page even when it fails, so its two marker texts become
        // IOExceptions rather than content returned to the caller.
        if (content.indexOf("<title>网址无法访问</title>") >= 0)
        {
            throw new IOException("can't found the page");
        }
        
        if (content.indexOf("链接指向非网页文件") >= 0)
        {
            throw new IOException("not html");
        }
        
        content = hideHeaderAndFooterForBaidu(content);
        
        return new ContentWithUrl(URL, content);
    }

    public static String hideHeaderAndFooterForBaidu(String content)
    {
        // String.replace changes every exact footer opening tag, not just the first.
        return content.replace("<div class=\"footer\">", "<div class=\"footer\" style=\"display:none\">");
    }
    
    public static String hideHeaderAndFooter(String content)
    {
        // Lazily matches a div whose inline style starts with this background color, up to the
        // "'>" that comes just before whitespace and the marker text. The first group ends where
        // the style value ends, so the replacement adds ";display:none;" just before the closing
        // quote.
        Pattern pattern = Pattern.compile("(<div style='background-color:#eff3fa;.*?)('>\\s该网页)");
        Matcher matcher = pattern.matcher(content);
        
        int nPos = 0;
        
        if (matcher.find())
        {
            // The start is taken before the replacement, and the added text comes after it, so
            // nPos still points at the div in the new content.
            nPos = matcher.start();
            content = matcher.replaceFirst("$1;display:none;$2");
        }
        
        // Splits just after the first match's start so the second search, run on content1, cannot
        // hit the same div again. When nothing matched, nPos stays 0 and the split falls after the
        // first character, or at the end of an empty page.
        String content0 = content.substring(0, Math.min(nPos + 1, content.length()));
        String content1 = content.substring(Math.min(nPos + 1, content.length()));
        
        // DOTALL lets the lazy groups run across line breaks, so this footer div is found even
        // when its text spans several lines.
        pattern = Pattern.compile("(<div style='background-color:#eff3fa;.*?)('>.+?爱问搜索.+?</div>)", Pattern.DOTALL);
        matcher = pattern.matcher(content1);
        
        if (matcher.find())
        {
            content1 = matcher.replaceFirst("$1;display:none;$2");
        }
        
        return content0 + content1;
    }

    /**
     * Returns the first link as a whole, or null if the message has none.
     */
    public static String findSinaUrl(final String msg)
    {
        Matcher matcher = sSinaUrlPattern.matcher(msg);
        if (matcher.find())
        {
            return matcher.group(1);
        }
        else
        {
            return null;
        }
    }

}
