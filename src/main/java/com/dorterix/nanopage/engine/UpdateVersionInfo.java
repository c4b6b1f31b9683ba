/*
 * Holds an update URL and tip text; the tip is publicly settable, the URL only within the package
 * or subclasses.
 */
package com.dorterix.nanopage.engine;

public class UpdateVersionInfo {
	private String mUrl;
	private String mTip;

	public UpdateVersionInfo(String url, String tip){
		mUrl = url;
		mTip = tip;
	}
	
	protected void setUrl(String url) {
		mUrl = url;
	}

	public void setTip(String tip) {
		mTip = tip;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getTip() {
		return mTip;
	}
	
}
