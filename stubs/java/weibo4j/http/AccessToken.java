// Stand-in for weibo4j.http.AccessToken of the Sina Weibo client library (the Weibo service cannot
// be reached): the token pair that the in-memory service in weibo4j.Weibo hands out at login.
package weibo4j.http;

public class AccessToken {
	private final String token;
	private final String tokenSecret;

	public AccessToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}
}
