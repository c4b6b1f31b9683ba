/*
 * Holds the options for fetching content: whether summaries and thumbnails are wanted, whether
 * link and image snippet thumbnails are downloaded, and where images and offline files are saved.
 * ImageResource reads it from Registry under the key DataFetchProfile to find its image directory.
 * That download fails when the profile or its image path is null.
 */
package com.dorterix.nanopage.engine;

public class DataFetchProfile
{
	private boolean needSummary = false;
	private boolean needThumbnail = false;
	private boolean downloadLinkSnippetThumbnail = false;
	private boolean downloadImageSnippetThumbnail = false;
	/**
	 * Used as a plain prefix before a hashed file name, with no separator added, so it should end
	 * with the path separator; for example /img/ gives /img/ followed by the hash and _source.
	 */
	private String imageDownloadPath = null;
	private String offlineFileDownloadPath = null;
	
	public DataFetchProfile(boolean _needSummary, boolean _needThumbnail, boolean _downloadLinkSnippetThumbnail, boolean _downloadImageSnippetThumbnail, String _imageDownloadPath, String _offlineFileDownloadPath)
	{
		needSummary = _needSummary;
		needThumbnail = _needThumbnail;
		imageDownloadPath = _imageDownloadPath;
		offlineFileDownloadPath = _offlineFileDownloadPath;
		downloadLinkSnippetThumbnail = _downloadLinkSnippetThumbnail;
		downloadImageSnippetThumbnail = _downloadImageSnippetThumbnail;
	}

	/**
	 * Everything is off and both paths are null, so image downloads without an explicit path fail
	 * until setImageDownloadPath is called.
	 */
	public DataFetchProfile()
	{
		needSummary = false;
		needThumbnail = false;
		imageDownloadPath = null;
		offlineFileDownloadPath = null;
		downloadLinkSnippetThumbnail = false;
		downloadImageSnippetThumbnail = false;
	}
	
	public String getOfflineFileDownloadPath()
	{
		return offlineFileDownloadPath;
	}

	public void setOfflineFileDownloadPath(String offlineFileDownloadPath)
	{
		this.offlineFileDownloadPath = offlineFileDownloadPath;
	}

	public String getImageDownloadPath()
	{
		return imageDownloadPath;
	}

	public void setImageDownloadPath(String imageDownloadPath)
	{
		this.imageDownloadPath = imageDownloadPath;
	}

	public boolean isNeedSummary()
	{
		return needSummary;
	}

	public void setNeedSummary(boolean needSummary)
	{
		this.needSummary = needSummary;
	}

	public boolean isNeedThumbnail()
	{
		return needThumbnail;
	}

	public void setNeedThumbnail(boolean needThumbnail)
	{
		this.needThumbnail = needThumbnail;
	}

	public boolean isDownloadLinkSnippetThumbnail()
	{
		return downloadLinkSnippetThumbnail;
	}

	public void setDownloadLinkSnippetThumbnail(boolean downloadLinkSnippetThumbnail)
	{
		this.downloadLinkSnippetThumbnail = downloadLinkSnippetThumbnail;
	}

	public boolean isDownloadImageSnippetThumbnail()
	{
		return downloadImageSnippetThumbnail;
	}

	public void setDownloadImageSnippetThumbnail(
			boolean downloadImageSnippetThumbnail)
	{
		this.downloadImageSnippetThumbnail = downloadImageSnippetThumbnail;
	}
}
