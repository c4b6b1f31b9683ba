// Stand-in for weibo4j.http.RequestToken of the Sina Weibo client library (the Weibo service cannot
// be reached). The in-memory service in weibo4j.Weibo signs in by user name and password only: it
// hands out request tokens but never a PIN, so no request token is ever exchanged.
package weibo4j.http;

import weibo4j.WeiboException;

public class RequestToken {
	private final String token;

	public RequestToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public String getAuthorizationURL() {
		return "http://api.t.sina.com.cn/oauth/authorize?oauth_token=" + token;
	}

	public AccessToken getAccessToken(String pin) throws WeiboException {
		throw new WeiboException("PIN 无效");
	}
}
