/*
 * A Snippet whose target is an ImageResource built from the original URL and the target image URL;
 * setOriginalUrl passes a new URL on to that image as well.
 */
package com.dorterix.nanopage.engine;

public class ImageSnippet extends Snippet 
{
	protected ImageResource targetImage = null;
	
	public ImageSnippet(String originalUrl, String thumbnailUrl, String targetImageUrl)
	{
		super(originalUrl, null);
		this.setThumbnailUrl(thumbnailUrl);
		this.targetImage = new ImageResource(originalUrl, targetImageUrl);
	}
	
	@Override
	public ImageResource getTargetResource() { return this.targetImage; }
	
	@Override
	public void setOriginalUrl(String url)
	{
		this.originalUrl = url;
		this.targetImage.setOriginalUrl(url);
	}
}
