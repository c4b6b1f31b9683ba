// Stand-in for net.youmi.android.AdManager of the Youmi ads SDK: it keeps nothing and opens no
// connection, so no ad is ever loaded, shown or paid for.
package net.youmi.android;

public class AdManager {
	public static void init(String appId, String appSecret, int requestInterval, boolean testMode, String appVersion) {
	}
}
