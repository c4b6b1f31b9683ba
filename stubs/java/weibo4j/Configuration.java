// Stand-in for weibo4j.Configuration of the Sina Weibo client library (the Weibo service cannot be
// reached): the in-memory service in Weibo opens no connection, so the proxy setting is not used.
package weibo4j;

public class Configuration {
	public static void setProxy(String host, String port) {
	}
}
