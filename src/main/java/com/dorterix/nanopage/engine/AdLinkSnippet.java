/*
 * Extends LinkSnippet with an ad kind, AD_TYPE_EXTERNAL or AD_TYPE_ARTICLE, and an expiry date; a
 * new instance is external with no expiry until the setters change them.
 */
package com.dorterix.nanopage.engine;

import java.util.Date;

public class AdLinkSnippet extends LinkSnippet
{
	public static final int AD_TYPE_EXTERNAL = 1;
	public static final int AD_TYPE_ARTICLE = 2;
	
	protected int adType = AD_TYPE_EXTERNAL;
	protected Date adExpire = null;
	
	public AdLinkSnippet(String url, String title)
	{
		super(url, title);
	}
	
	public AdLinkSnippet(String url, String title, String summary)
	{
		super(url, title, summary);
	}

	public int getAdType()
	{
		return adType;
	}

	public void setAdType(int adType)
	{
		this.adType = adType;
	}

	public Date getAdExpire()
	{
		return adExpire;
	}

	public void setAdExpire(Date adExpire)
	{
		this.adExpire = adExpire;
	}
}
