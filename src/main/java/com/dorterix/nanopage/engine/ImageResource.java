/*
 * Represents an image with two files: a source file fetched from sourceFileUrl, and a best-view
 * file fetched from the inherited url, which the constructor sets to the page URL passed in. Each
 * download method first accepts an existing readable file: URL as it is. Otherwise it saves to the
 * given path, or to a name built under the DataFetchProfile image directory, and records the
 * resulting local path. Either method returns false instead of throwing when nothing was saved.
 */
package com.dorterix.nanopage.engine;

import com.dorterix.nanopage.common.HttpAccess;
import com.dorterix.nanopage.common.Log;
import com.dorterix.nanopage.common.Registry;
import com.dorterix.nanopage.common.TrafficCounter;
import com.dorterix.nanopage.common.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageResource extends Resource
{
	private static final String LOG_TAG = "ImageResource";
	
	protected String sourceFileUrl = null;
	protected String sourceFileLocalPath = null;
	protected String bestViewFileLocalPath = null;
	
	public ImageResource(String pageUrl, String sourceUrl)
	{
		super(pageUrl, 0, null);
		this.sourceFileUrl = sourceUrl;
	}

	public String getSourceFileUrl() { return sourceFileUrl; }

	public String getSourceFileLocalPath() { return sourceFileLocalPath; }

	public void setSourceFileLocalPath(String localPath) { this.sourceFileLocalPath = localPath; }

	public void setBestViewFileLocalPath(String localPath) { this.bestViewFileLocalPath = localPath; }

	public String getBestViewFileLocalPath() { return bestViewFileLocalPath; }

	public String getBestViewFileUrl() { return url; }

	/**
	 * Both names hash sourceFileUrl, so the source and best-view files of one image share a stem
	 * and differ only by the _source or _best suffix.
	 */
	protected String makeSourceFilePath(String downloadPath)
	{
		StringBuilder sb = new StringBuilder(downloadPath);
		sb.append(Utils.md5(sourceFileUrl)).append("_source");
		return sb.toString();
	}
	
	protected String makeBestViewFilePath(String downloadPath)
	{
		StringBuilder sb = new StringBuilder(downloadPath);
		sb.append(Utils.md5(sourceFileUrl)).append("_best");
		return sb.toString();
	}
	
	public boolean downloadSourceFile(String localPath, boolean overwrite)
	{
		// "file:" is stripped and the rest, from its slash, is used as the path. A missing or
		// unreadable file falls through to the download branch.
		if (sourceFileUrl != null && sourceFileUrl.startsWith("file:/"))
		{
			// Example: file:/a/b.png gives the path /a/b.png.
			File f = new File(sourceFileUrl.substring(5)); // "file:" has 5 characters
			if (f.exists() && f.canRead())
			{
				sourceFileLocalPath = f.getAbsolutePath();
				return true;
			}
		}
		
		if (sourceFileUrl != null)
		{
			String filepath = localPath;
			// With no explicit path, the file name is derived from the shared profile; the third
			// argument to downloadFile is true only in this case.
			if (localPath == null)
			{
				DataFetchProfile profile = (DataFetchProfile) Registry.get("DataFetchProfile");
				if (profile == null || profile.getImageDownloadPath() == null)
				{
					Log.e(LOG_TAG, "ImageDownloadPathNotDefined");
					return false;
				}
				filepath = makeSourceFilePath(profile.getImageDownloadPath());
			}
	        
	        try
	        {
	    		// Tags the source URL as CAT_READ for this resource's site before the request, so
	    		// traffic logged for this URL counts there rather than under CAT_OTHER.
	    		TrafficCounter.getInstance().addLabel(sourceFileUrl, TrafficCounter.CAT_READ, siteName);
	        	
				if (localPath == null)
					filepath = HttpAccess.downloadFile(sourceFileUrl, filepath, true, overwrite);
				else filepath = HttpAccess.downloadFile(sourceFileUrl, filepath, false, overwrite);
				// Keeps the path returned by downloadFile, not the one requested.
				sourceFileLocalPath = filepath;
				return true;
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Follows the same steps as downloadSourceFile for the inherited url, except that it adds no
	 * traffic label and stores into bestViewFileLocalPath.
	 */
	public boolean downloadBestViewFile(String localPath, boolean overwrite)
	{
		if (url != null && url.startsWith("file:/"))
		{
			File f = new File(url.substring(5)); // "file:" has 5 characters
			if (f.exists() && f.canRead())
			{
				bestViewFileLocalPath = f.getAbsolutePath();
				return true;
			}
		}
		
		if (url != null)
		{
			String filepath = localPath;
			if (localPath == null)
			{
				DataFetchProfile profile = (DataFetchProfile) Registry.get("DataFetchProfile");
				if (profile == null || profile.getImageDownloadPath() == null)
				{
					Log.e(LOG_TAG, "ImageDownloadPathNotDefined");
					return false;
				}
				filepath = makeBestViewFilePath(profile.getImageDownloadPath());
			}
	        
	        try
	        {
				if (localPath == null)
					filepath = HttpAccess.downloadFile(url, filepath, true, overwrite);
				else filepath = HttpAccess.downloadFile(url, filepath, false, overwrite);
				bestViewFileLocalPath = filepath;
				return true;
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
