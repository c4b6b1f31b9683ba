/*
 * Holds one downloadable resource: its URL, version, expiry time, site name, and an original URL
 * that defaults to the "url" query parameter of the resource URL.
 */
package com.dorterix.nanopage.engine;

import com.dorterix.nanopage.common.Utils;

/**
 * 一个可下载的资源
 */
public class Resource {

	protected String url = null;
	protected String version = null;
	/**
	 * -1 until set; the constructor always replaces it with the given expiry.
	 */
	protected long expireTime = -1; //超时时间
	
	protected String originalUrl = null;
	
	protected String siteName = null;
	
	public Resource(String url, long expires, String version) {
		this.url = url;
		this.version = version;
		this.expireTime = expires;
	}
	
	public String getUrl(){
		return url;
	}
	
	public String getOriginalUrl(){
		// The result is cached only if it is not null. A URL without a "url" parameter is
		// therefore looked up again on every call.
		if(this.originalUrl == null){
			this.originalUrl = Utils.getQueryParam(url, "url");
		}
		return this.originalUrl;
	}
	
	public void setOriginalUrl(String originalUrl){
		this.originalUrl = originalUrl;
	}
	
	public String getVersion(){
		return version;
	}
	
	protected void setVersion(String version){
		this.version = version;
	}
	
	public long getExpireTime(){
		return this.expireTime;
	}
	
	protected void setExpireTime(long expires){
		this.expireTime = expires;
	}
	
	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}
}
