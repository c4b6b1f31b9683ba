/*
 * Treats a feed url as a Site. getLinkSnippetListPage parses the feed live through SaxFeedParser,
 * while downloadOfflineFile saves the raw feed under the offline download path taken from the
 * Registry's DataFetchProfile. Each feed gets a subdirectory named by the md5 of its url, holding
 * index.feed.xml and a feedmeta file written after the body. Progress goes to
 * notifyDownloadProgress.
 */
package com.dorterix.nanopage.feed;

import com.dorterix.nanopage.common.HttpAccess;
import com.dorterix.nanopage.common.Log;
import com.dorterix.nanopage.common.Registry;
import com.dorterix.nanopage.common.TrafficCounter;
import com.dorterix.nanopage.common.Utils;
import com.dorterix.nanopage.engine.DataFetchProfile;
import com.dorterix.nanopage.engine.LinkSnippetListPage;
import com.dorterix.nanopage.engine.OfflineModeHelper;
import com.dorterix.nanopage.engine.Site;
import com.dorterix.nanopage.engine.exception.AbortDownloadException;
import com.dorterix.nanopage.engine.exception.InvalidOfflineFileException;
import com.dorterix.nanopage.engine.exception.InvalidServerResponseException;
import com.dorterix.nanopage.engine.exception.NoServerAvailableException;
import com.dorterix.nanopage.engine.exception.NotAFeedException;
import com.dorterix.nanopage.engine.exception.OfflineFileDownloadPathNotDefinedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * 封装了feed的拉取 解析
 *
 */
public class FeedSite extends Site {
    private final static String LOG_TAG = "FeedSite";

    public FeedSite(String siteName, String url) {
        // The url fills three of Site's arguments and the site name one; the other two are null.
        super(url, siteName, null, url, url, null);
    }

    @Override
    public LinkSnippetListPage getLinkSnippetListPage() throws IOException, InvalidServerResponseException {
        return getFeedPage();
    }

    public FeedPage getFeedPage() throws NotAFeedException, IOException {
        // The label is recorded before fetching, so it counts even when parsing fails.
        TrafficCounter.getInstance().addLabel(this.url, "阅读", this.siteName);
        FeedParser feedParser = new SaxFeedParser(this.url);
        FeedPage page = feedParser.parse();
        // The parser knows only the url, so the site name is stamped on afterwards.
        page.setSiteName(this.siteName);
        return page;
    }

	@Override
	public void downloadOfflineFile(int headlineCount, boolean withImage)
			throws NoServerAvailableException, OfflineFileDownloadPathNotDefinedException, IOException,
			InvalidOfflineFileException {

        Log.d(LOG_TAG, "download offline file from " + url);
        DataFetchProfile dataFecher = (DataFetchProfile)Registry.get("DataFetchProfile");
        // With no profile or no download path nothing can be saved, so this fails before any
        // network access.
        if(dataFecher == null || dataFecher.getOfflineFileDownloadPath() == null){
            throw new OfflineFileDownloadPathNotDefinedException("No Download Path defined.");
        }
        TrafficCounter.getInstance().addLabel(url, "离线下载", siteName);
        // The md5 of the url names the subdirectory, so downloading the same feed again replaces
        // its earlier copy.
        String subDirName = Utils.md5(url);
        // create directory
        File offlineDir = new File(dataFecher.getOfflineFileDownloadPath(), subDirName);
        try{
            if(offlineDir.exists()){
                Utils.deleteDirectory(offlineDir);
            }
            offlineDir.mkdirs();

        }catch(Exception ex){
            // Failures here are only printed; if the directory is missing, opening the output file
            // below throws FileNotFoundException.
            ex.printStackTrace();
        }

        String path = dataFecher.getOfflineFileDownloadPath() + "/" + subDirName + "/index.feed.xml";
        Log.d(LOG_TAG, "download file request url is " + url);
        Log.d(LOG_TAG, "download file path is " + path);
        InputStream is;
        long actualContentLength;
        long contentLength;
        long numRead;
        long bytesReadForCallBack = 0;
        long sizeOfEachCallBack = 0;
        HttpGet hp = new HttpGet(url);

        // get file length from response header "Content-Length"
        HttpResponse hr = HttpAccess.getHttpClient().execute(hp);
        Header clHeader = hr.getFirstHeader("Content-Length");

        try{
            // A missing or non-numeric Content-Length becomes -1, meaning the size is unknown.
            if (clHeader == null) {
                contentLength = -1;
            } else {
                try{
                    contentLength = Long.valueOf(clHeader.getValue());
                } catch (NumberFormatException ex) {
                    contentLength = -1;
                    ex.printStackTrace();
                }
            }

            // 记录流量
            HttpAccess.logTraffic(url, hp, hr, contentLength);

            // Traffic is logged before the status is checked, so error responses are counted too.
            int responseCode = hr.getStatusLine().getStatusCode();


            // Codes 404 and 410 raise FileNotFoundException, and any other code of 400 or more
            // raises IOException; neither is caught here, and the finally block still aborts the
            // request.
            if (responseCode >= 400) {

                // some errors we want to throw a FileNotFoundException, for
                // others, a standard IOException

                if (responseCode == 404 || responseCode == 410) {
                    throw new FileNotFoundException(url.toString());
                }

                throw new IOException("Server returned HTTP response code: " + responseCode + " for URL: "
                        + url.toString());
            }

            is = hr.getEntity().getContent();

            actualContentLength = 0;
            if (contentLength <= 0 && contentLength / 20 > 100) {
                sizeOfEachCallBack = 100;
            } else {
                // Aims at about 20 progress calls: a 200000-byte body gives 10000 bytes per call,
                // while an unknown length of -1 gives 0, since -1/20 is 0 in integer division, so
                // every chunk reports.
                sizeOfEachCallBack = contentLength / 20;
            }
            // Reports 0 bytes before the first read.
            notifyDownloadProgress(actualContentLength, contentLength);
            FileOutputStream out = new FileOutputStream(path);
            try {
                byte[] buf = new byte[10240];
                while ((numRead = is.read(buf)) > 0) {
                    out.write(buf, 0, (int) numRead);
                    actualContentLength += numRead;
                    bytesReadForCallBack += numRead;
                    // The equality check also reports the exact final size when the last chunk
                    // does not fill a whole interval.
                    if (bytesReadForCallBack >= sizeOfEachCallBack || actualContentLength == contentLength) {
                        notifyDownloadProgress(actualContentLength, contentLength);
                        bytesReadForCallBack = 0;
                    }
                }
            } finally {
                is.close();
                out.close();
            }
            // write meta file
            File mataFlie = new File(dataFecher.getOfflineFileDownloadPath() + "/" + subDirName + "/feedmeta");
            OfflineModeHelper.writeMetaFile(mataFlie, siteName, url);
            Log.d(LOG_TAG, "download successs");
        }catch(AbortDownloadException ade){
            // if the download wasn't completed, remove the corrupted file
            Log.d(LOG_TAG, "abort download " + ade.getMessage());
            // An abort removes the partial index.feed.xml, and the method returns normally,
            // leaving the subdirectory in place.
            File tempFile = new File(path);
            if (tempFile.exists()) {
                tempFile.delete();
            }

        } finally {
            // releases the connection when the body was not read to its end
            hp.abort();
        }
	}

}
