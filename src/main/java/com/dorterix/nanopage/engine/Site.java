/*
 * Represents one site and the work done on its behalf: fetching its headline page, downloading and
 * unpacking its offline zip, downloading its logo and deleting offline files. The URL maker and
 * download paths come from objects registered under "ApiUrlMaker" and "DataFetchProfile". The page
 * URL can be given directly or built lazily from the original URL and then cached. isOffline is
 * set from whether that URL starts with "file:/".
 */
package com.dorterix.nanopage.engine;

import com.dorterix.nanopage.common.HttpAccess;
import com.dorterix.nanopage.common.Log;
import com.dorterix.nanopage.common.Registry;
import com.dorterix.nanopage.common.TrafficCounter;
import com.dorterix.nanopage.common.Unzip;
import com.dorterix.nanopage.common.Utils;
import com.dorterix.nanopage.engine.exception.AbortDownloadException;
import com.dorterix.nanopage.engine.exception.EngineNotInitedException;
import com.dorterix.nanopage.engine.exception.InvalidOfflineFileException;
import com.dorterix.nanopage.engine.exception.InvalidServerResponseException;
import com.dorterix.nanopage.engine.exception.NoServerAvailableException;
import com.dorterix.nanopage.engine.exception.OfflineFileDownloadPathNotDefinedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * 一个网站
 */
public class Site {
	private final static String LOG_TAG = "Site";

	public interface OfflineFileDownloadProgressListener {
		/**
		 * 
		 * @param siteId 下载离线文件的站点id
		 * 
		 * @param current 当前下载的大小，单位为byte
		 * @param total 当前站点离线文件的大小，单位为byte，如果服务器不返回，此值为-1
		 * @throws AbortDownloadException 如果返回此异常，则下载流程将终止
		 */
		void onProgress(String siteId, long current, long total) throws AbortDownloadException;
	}
	
	/**
	 * 站点id
	 */
	protected String siteId = null;
	protected String siteName = null;
	protected String category = null;
	protected String url = null;
	protected String originalUrl = null;
	
	protected String logoUrl = null;
	protected String logoLocalPath = null;
	protected String offlineResultType = null;
	
	protected OfflineFileDownloadProgressListener progressListener = null;
	
	protected Date lastUpdateTime = null;
	protected String formattedUpdateTime = null;
	
	protected boolean isOffline = false;
	
	/**
	 * A null siteUrl leaves isOffline false until setUrl or another non-null URL is supplied.
	 */
	public Site(String id, String name, String category, String siteUrl, String originalUrl, String logoUrl){
		siteId = id;
		siteName = name;
		this.category = category;
		url = siteUrl;
		this.originalUrl = originalUrl;
		this.logoUrl = logoUrl;
		if(siteUrl != null){
			if(siteUrl.startsWith("file:/")){
				isOffline = true;
			} else {
				isOffline = false;
			}
		}
	}
	
	public void setUrl(String siteUrl){
		url = siteUrl;
		// A null URL leaves isOffline at its previous value.
		if(url != null){
			if(url.startsWith("file:/")){
				isOffline = true;
			} else {
				isOffline = false;
			}
		}
	}
	
	public String getSiteId(){
		return siteId;
	}
	
	public String getSiteName(){
		return siteName;
	}
	
	public void setSiteName(String siteName){
		this.siteName = siteName;
	}
	
	public String getUrl() throws NoServerAvailableException, EngineNotInitedException, IOException{
		// The built URL is cached in the field, so later calls and getLinkSnippetListPage reuse
		// it.
		if(url == null) {
			Log.d(Site.LOG_TAG, "make url in getUrl()");
			ApiUrlMaker urlMaker = (ApiUrlMaker)Registry.get("ApiUrlMaker");
			url = urlMaker.makePageUrl(originalUrl);
		}
		return url;
	}
	
	public String getCategory(){
		return category;
	}
	
	public String getOriginalUrl(){
		return originalUrl;
	}
	
	public void setOriginalUrl(String url){
		originalUrl = url;
	}
	
	public String getLogoUrl(){
		return logoUrl;
	}
	
	public boolean getIsOffline(){
		return isOffline;
	}
	
	/**
	 * 获取一个LinkSnippetPage为内容的web资源
	 */
	public LinkSnippetListPage getLinkSnippetListPage() throws IOException, InvalidServerResponseException, NoServerAvailableException, EngineNotInitedException{
		// Uses the same lazy URL building as getUrl. A page result of any type other than
		// LinkSnippetListPage is logged and turned into InvalidServerResponseException.
		if(url == null) { // for api
			Log.d(Site.LOG_TAG, "make url in getLinkSnippetListPage()");
			ApiUrlMaker urlMaker = (ApiUrlMaker)Registry.get("ApiUrlMaker");
			url = urlMaker.makePageUrl(originalUrl);
		}
		TrafficCounter.getInstance().addLabel(url, "阅读", siteName);
		LinkSnippet rootSnippet = new LinkSnippet(url, siteName);
		rootSnippet.setSiteName(siteName);
		// Offline pages carry the stored result type, so the snippet knows which stored format to
		// read.
		if(url.startsWith("file:/")){ //离线文件
			rootSnippet.setOfflineResultType(offlineResultType);
		}
		HtmlResource r = rootSnippet.getTargetResource();
		if(r instanceof LinkSnippetListPage){
			return (LinkSnippetListPage)r;
		} else {
			Log.e(Site.LOG_TAG, "Not a LinkSnippetListPage, url: " + url);
			if(r != null) {
				Log.e(Site.LOG_TAG, r.getHtmlContent());
			}
			throw new InvalidServerResponseException("Fail to parse server response, bad format.");
		}
	}
	
	public void downloadOfflineFile(int headlineCount, boolean includeImage) 
			throws NoServerAvailableException, 
			OfflineFileDownloadPathNotDefinedException, 
			IOException, InvalidOfflineFileException, EngineNotInitedException{
		ApiUrlMaker urlMaker = (ApiUrlMaker)Registry.get("ApiUrlMaker");
		if(urlMaker == null) {
			throw new NoServerAvailableException("No Server Avaiable.");
		}
		String url = urlMaker.makeOfflineFileUrl(siteId, headlineCount, includeImage);
		Log.d(Site.LOG_TAG, "download offline file from " + url);
		TrafficCounter.getInstance().addLabel(url, "离线下载", siteName);
		DataFetchProfile profile = (DataFetchProfile)Registry.get("DataFetchProfile");
		if(profile == null || profile.getOfflineFileDownloadPath() == null) {
			throw new OfflineFileDownloadPathNotDefinedException("No Server Avaiable.");
		}
		String file = profile.getOfflineFileDownloadPath() + "/" + siteId + ".zip";
		File downloadDir = new File(profile.getOfflineFileDownloadPath() + "/");
		// Both the zip path and the extraction folder must lie under the download folder. For
		// example, with folder "/data/off" and site id "../etc", the zip path resolves to
		// "/etc.zip", which fails the check.
		if(!isInsideDirectory(downloadDir, new File(file))
				|| !isInsideDirectory(downloadDir, new File(profile.getOfflineFileDownloadPath() + "/" + siteId))) {
			throw new IOException("Invalid site id: " + siteId);
		}
		
		// this.url is the site's page URL, not the download URL in the local variable.
		Log.d(Site.LOG_TAG, "download file request url is " + this.url);
		// download the file
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader(urlMaker.makeAuthHeader());// add Authorization header
		HttpResponse resp = HttpAccess.getHttpClient().execute(httpGet);
		
		// 获取文件大小
		long contentLength = -1;
		Header h = resp.getFirstHeader("Content-Length");
		try{
			if(h != null){
				contentLength = Long.valueOf(h.getValue());
			}
		}catch(NumberFormatException e){
			e.printStackTrace();
		}
		HttpAccess.logTraffic(url, httpGet, resp, contentLength);

		int respCode = resp.getStatusLine().getStatusCode();
		// The request is aborted before throwing so the connection is not left open. 404 and 410
		// become FileNotFoundException and every other code of 400 or more becomes a general
		// IOException.
		if(respCode >= 400){
		    httpGet.abort();
		    if ( respCode == 404 || respCode == 410 ) {
		        throw new FileNotFoundException(url);
		    } else {
		        throw new IOException("Server returned HTTP response code: " + respCode + " for URL: " + url);
		    }
		}
		
		InputStream is = null;

		is = resp.getEntity().getContent();
		
		// 将提示框显示的进度每1/20或每100KB更新一次
		long updateInterval = 100*1024;
		// The interval is the smaller of 100 KB and one twentieth of the length. For example,
		// 1,000,000 bytes gives 50,000, but 5,000,000 gives 250,000 and so keeps 102,400. A length
		// under 20 gives 0, so every read reports progress.
		if (contentLength > 0) {
			if ((contentLength / 20) <= updateInterval) {
				updateInterval = contentLength / 20;
			} 
		}
		long lastUpdateProgress = 0;
		long current = 0;
		try{
			notifyDownloadProgress(current, contentLength);
			
			FileOutputStream fos = new FileOutputStream(file);
			try{
				int count = 0;
				byte[] buff = new byte[10*1024];
				while((count = is.read(buff)) > 0){
					fos.write(buff, 0, count);
					current += count;
					// The check on the exact length makes sure the final size is reported even
					// when the last step is smaller than the interval.
					if (current - lastUpdateProgress >= updateInterval || current == contentLength) {
						notifyDownloadProgress(current, contentLength);
						lastUpdateProgress = current;
					}
				}
			} finally{
				fos.close();
			}
		} catch(AbortDownloadException e){
			Log.d(Site.LOG_TAG, "abort download " + e.getMessage());
			//delete the file
			File f = new File(file);
			if (f.exists()) {
				f.delete();
			}
			return;
		} finally {
			// releases the connection when the body was not read to its end
			httpGet.abort();
		}
		
		try{
			//删除以前的文件
			File f = new File(profile.getOfflineFileDownloadPath() + "/" + this.getSiteId());
			if (f.exists()) {
				Utils.deleteDirectory(f);
			}
			//unzip
			Unzip.unzip(file, profile.getOfflineFileDownloadPath());
			//verify
			File destDirectory = new File(file.substring(0, file.lastIndexOf(".zip")));
			if(!OfflineModeHelper.isValidOfflineFile(destDirectory)){
				throw new InvalidOfflineFileException("The offline file is invalid, can't found meta file or bad meta file.");
			}
		}finally{
			//delete zip file
            File f = new File(file);
            if (f.exists()) {
            	f.delete();
            }
		}	

	}
	
	/**
	 * 下载站点缩略图
	 * 
	 * @param filePath 如果为null，则使用默认路径，文件名为logo url的md5值加上"_logo"
	 * @param overwriteIfExist
	 */
	public boolean downloadLogo(String filePath, boolean overwriteIfExist){
		// Returns false when there is no logo URL, no image path can be resolved, or the download
		// throws. On success logoLocalPath holds the path the download reports.
		if(logoUrl != null){
			boolean success = false;
			try {
				String localPath = filePath;
				if(filePath == null) {
					// construct the filePath
					DataFetchProfile profile = (DataFetchProfile)Registry.get("DataFetchProfile");
					if(profile == null || profile.getImageDownloadPath() == null){
						Log.e(LOG_TAG, "ImageDownloadPathNotDefined");
						return false;
					}
					localPath = makeLogoLocalPath(profile.getImageDownloadPath());
				}
				
				String downloadedFilePath = null;
				if(filePath == null){
					downloadedFilePath = HttpAccess.downloadFile(logoUrl, localPath, true, overwriteIfExist);
				} else {
					downloadedFilePath = HttpAccess.downloadFile(logoUrl, localPath, false, overwriteIfExist);
				}
				logoLocalPath = downloadedFilePath;
				success = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return success;
		} else {
			return false;
		}		
	}
	
	/**
	 * Canonical paths resolve ".." and links. The added separator stops "/data/off2" from counting
	 * as inside "/data/off".
	 */
	private static boolean isInsideDirectory(File dir, File f) throws IOException {
		String base = dir.getCanonicalPath();
		if(!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return f.getCanonicalPath().startsWith(base);
	}
	
	protected String makeLogoLocalPath(String dir){
		// The file name is joined to dir without a separator, so dir must end with one, as in
		// "/img/" plus the md5 plus "_logo".
		StringBuilder fileName = new StringBuilder(dir);
		fileName.append(Utils.md5(logoUrl)).append("_logo");
		return fileName.toString();
	}
	
	/**
	 * 站点缩略图在本地的位置
	 */
	public String getLogoLocalPath(){
		return logoLocalPath;
	}
	
	/**
	 * 设置站点缩略图的本地位置
	 */
	public String setLogoLocalPath(String logoLocalPath) {
		this.logoLocalPath = logoLocalPath;
		return logoLocalPath;
	}
	
	protected void setOfflineResultType(String resultType){
		offlineResultType = resultType;
	}
	
	public boolean isOfflineFileIncludeImage(){
		return offlineResultType != null && offlineResultType.equals("chtml");
	}
	
	/**
	 * Deletes the whole folder that holds the file named by the file URL. For example,
	 * "file:/data/off/abc/index.html" removes "/data/off/abc". Success means the folder no longer
	 * exists afterwards.
	 */
	public boolean deleteOfflineFile() {
		boolean success = false;
		if(!isOffline) {
			Log.e(LOG_TAG, "url not stat with file:/, is it a offline site ? ");
			return false;
		} else {
			URI uri;
			try {
				uri = new URI(url);
				File f = new File(uri);
				f = f.getParentFile();
				Utils.deleteDirectory(f);
				if(!f.exists()) {
					success = true;
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		return success;
	}
	
	/**
	 * 获取站点的最后更新时间
	 */
	public Date getLastUpdateTime(){
		return lastUpdateTime;
	}
	
	public void setLastUpdateTime(Date lastUpdateTime){
		this.lastUpdateTime = lastUpdateTime;
	}
	
	/**
	 * @return 格式化后的时间
	 */
	public String getFormattedUpdateTime(){
		return formattedUpdateTime;
	}
	
	public void setFormattedUpdateTime(String formattedUpdateTime){
		this.formattedUpdateTime = formattedUpdateTime;
	}
	
	public void setOfflineFileDownloadProgressListener(OfflineFileDownloadProgressListener l){
		progressListener = l;
	}
	
	protected void notifyDownloadProgress(long current, long total) throws AbortDownloadException{
		// With no listener this does nothing; an AbortDownloadException from the listener
		// propagates and stops the download loop.
		if(progressListener != null) {
			progressListener.onProgress(getSiteId(), current, total);
		}
	}
}
