// Stand-in for weibo4j.WeiboException of the Sina Weibo client library (the Weibo service cannot
// be reached): the checked error of every service call.
package weibo4j;

public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String msg) {
		super(msg);
	}
}
