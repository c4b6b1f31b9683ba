/*
 * Holds one image ad: the image URL, a title and an optional target URL from the three-argument
 * constructor. The local path stays null until setLocalPath records where the image was saved, and
 * expiration starts at 0.
 */
package com.dorterix.nanopage.engine;

public class ImageAd
{
	protected String mImageUrl = null;
	protected String mAdUrl = null;
	protected String mTitle = null;
	protected String mLocalPath = null;
	protected long mExpiration = 0;
	public ImageAd(String imageUrl, String title)
	{
		mImageUrl = imageUrl;
		mTitle = title;
	}
	
	public ImageAd(String imageUrl, String title, String adUrl)
	{
		mImageUrl = imageUrl;
		mTitle = title;
		mAdUrl = adUrl;
	}
	
	public String getImageUrl() { return mImageUrl; }
	public String getTitle() { return mTitle; }
	public String getAdUrl() { return mAdUrl; }
	public String getLocalpath() {return mLocalPath; }
	public long getExpiration() { return mExpiration; }
	public void setLocalPath(String localPath) { mLocalPath = localPath; }
}
