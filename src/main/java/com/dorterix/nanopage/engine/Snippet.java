/*
 * Holds one item's URL, title, site name, update time and thumbnail, and leaves fetching its
 * Resource to subclasses. A thumbnail is either a "file:/" URL that points at a readable local
 * file, or a remote URL that downloadThumbnail saves through HttpAccess. The save path is either
 * given by the caller or built from the registered DataFetchProfile's image download path. Once a
 * thumbnail resolves, thumbnailLocalPath records where the file is.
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
import java.util.Date;

public abstract class Snippet {
	private static final String LOG_TAG = "Snippet";

	protected Snippet(String url, String title) {
		super();
		this.url = url;
		this.title = title;
	}

	protected String url = null;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	protected String originalUrl = null;

	public String getOriginalUrl() {
		// Computed only while null, so a null result is retried on every call, and a value once
		// found is kept even if setUrl later changes url.
		if (originalUrl == null) {
			originalUrl = Utils.getQueryParam(url, "url");
		}
		return originalUrl;
	}
	
	public void setOriginalUrl(String url) {
		originalUrl = url;
	}

	protected String title = null;

	public String getTitle() {
		return title;
	}

	protected String thumbnailUrl = null;
	protected String thumbnailLocalPath = null;

	public String getThumbnailLocalPath() {
		// Only "file:/" thumbnails are resolved here. "file:" is cut and the rest, from its slash, is
		// used as the file path.
		if (thumbnailUrl != null && thumbnailLocalPath == null && thumbnailUrl.startsWith("file:/")) {
			File file = new File(thumbnailUrl.substring("file:".length()));
			if (file != null && file.exists() && file.canRead()) {
				// 检查本地文件是否已经缓存好了。
				thumbnailLocalPath = file.getAbsolutePath();
			}
		}
		return thumbnailLocalPath;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	protected Date updateTime = null;

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	protected String makeThumbnailFilePath(String path) {
		// The base path is joined with no separator added, so it must end with one: "/img/" gives
		// "/img/" + the md5 of thumbnailUrl + "_thumb".
		StringBuilder builder = new StringBuilder(path);
		builder.append(Utils.md5(thumbnailUrl)).append("_thumb");
		return builder.toString();
	}

	public boolean downloadThumbnail(String filepath, boolean updateThumbnail) {
		boolean ret = false;

		// Returns false when thumbnailUrl is null, the local file is missing or unreadable, no
		// download path is registered, or the download throws; in each of these cases
		// thumbnailLocalPath is left as it was.
		if (thumbnailUrl != null && thumbnailUrl.startsWith("file:/")) {
			File file = new File(thumbnailUrl.substring("file:".length()));
			if (file != null && file.exists() && file.canRead()) {
				// 检查本地文件是否已经缓存好了。
				ret = true;
				thumbnailLocalPath = file.getAbsolutePath();
			}
		} else if (thumbnailUrl != null) {
			// pathGiven is taken before filepath may be replaced, so downloadFile gets false as
			// its third argument for a caller's path and true for a path built from the profile.
			boolean pathGiven = filepath != null;
			if (filepath == null) {
				DataFetchProfile mProfile = (DataFetchProfile) Registry.get("DataFetchProfile");
				if (mProfile == null || mProfile.getImageDownloadPath() == null) {
					Log.e(LOG_TAG, "ImageDownloadPathNotDefined");
					return false;
				}
				filepath = makeThumbnailFilePath(mProfile.getImageDownloadPath());
			}
			try {
				TrafficCounter.getInstance().addLabel(thumbnailUrl, "阅读", getSiteName());
				if (pathGiven) {
					// 指定路径，应该是为了存储到应用程序缓存中
					filepath = HttpAccess.downloadFile(thumbnailUrl, filepath, false, updateThumbnail);
				} else {
					// 没有指定路径，应该是为了在SDCard中长久保留
					filepath = HttpAccess.downloadFile(thumbnailUrl, filepath, true, updateThumbnail);
				}
				ret = true;
				// filepath now holds the value downloadFile returned, not necessarily the path
				// passed in.
				thumbnailLocalPath = filepath;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	protected String siteName = null;

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String name) {
		siteName = name;
	}

	// 子类必须实现这个接口
	public abstract Resource getTargetResource() throws IOException;
}
