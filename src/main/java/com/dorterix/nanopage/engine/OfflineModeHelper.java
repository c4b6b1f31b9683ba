/*
 * Finds offline site downloads on disk by reading small key=value metadata files. Each download
 * directory holds a "meta" file, parsed into a Site pointing at its index.htm, or else a
 * "feedmeta" file, parsed into a FeedSite pointing at index.feed.xml. writeMetaFile writes the
 * name and url lines that the parsers read back. A read failure or a missing required key yields
 * null, and the scanners skip those directories.
 */
package com.dorterix.nanopage.engine;

import com.dorterix.nanopage.common.Log;
import com.dorterix.nanopage.feed.FeedSite;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OfflineModeHelper {

	
	public static List<Site> scanOfflineDownloadDir(String downloadDir) throws MalformedURLException {
		File dir = new File(downloadDir);
		File[] subDirs = dir.listFiles();
		List<Site> sites = new ArrayList<Site>();
		// listFiles() returns null when the directory does not exist
		if (subDirs == null) {
			return sites;
		}
		for (File f : subDirs) {
			if (f.isDirectory()) {
				// meta takes precedence: a directory with both files is read only as a site, and a
				// directory whose meta is incomplete is not retried as a feed.
				File meta = new File(f.getAbsolutePath() + "/" + "meta");
				if (meta.exists()) {
					Site s = parseMetaFile(f, meta);
					if (s != null) {
						sites.add(s);
					}
				} else {
					File feedMeta = new File(f.getAbsolutePath() + "/" + "feedmeta");
					if (feedMeta.exists()) {
						FeedSite s = parseFeedMetaFile(f, feedMeta);
						if (s != null) {
							sites.add(s);
						}
					}
				}
			}
		}
		
		return sites;
	}
	
	public static Site getOfflineSite(String url) throws MalformedURLException {
		String s = url;
		// Metadata is looked up in the parent directory of the named file, with the same "file:/"
		// stripping LinkSnippet uses.
		if (url.startsWith("file:/")) {
			s = url.substring(6);
		}
		File file = new File(s);
		File f = file.getParentFile();
		if (f.isDirectory()) {
			File meta = new File(f.getAbsolutePath() + "/" + "meta");
			Site site = null;
			if (meta.exists()) {
				site = parseMetaFile(f, meta);
				if (site != null) {
					return site;
				}
			} else {
				File feedMeta = new File(f.getAbsolutePath() + "/" + "feedmeta");
				if (feedMeta.exists()) {
					FeedSite feedSite = parseFeedMetaFile(f, feedMeta);
					if (feedSite != null) {
						return feedSite;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Checks only "meta", so a feed-only directory reports false; any exception is logged and also
	 * reported as false.
	 */
	public static boolean isValidOfflineFile(File dir) {
		try {
			File meta = new File(dir.getAbsolutePath() + "/" + "meta");
			return parseMetaFile(dir, meta) != null;
		} catch (Exception e) {
			e.printStackTrace();
			
			return false;
		}
	}
	
	public static FeedSite parseFeedMetaFile(File dir, File metaFile) {
		try {
			URI dirUri = dir.toURI();
			FileInputStream fstream = new FileInputStream(metaFile);
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in), 8*1024);
			String strLine;
			String name = null;
			String url = null;
			try {
				while ((strLine = br.readLine()) != null) {
					Log.d("FeedSite", "strLine " + strLine);
					// Lines are split at the first '=' only, so values may contain '=': "url=a=b"
					// gives key "url" and value "a=b". Lines without '=' and unknown keys are
					// ignored, and a repeated key keeps its last value.
					if (strLine.indexOf("=") >= 0) {
						String[] value = strLine.split("=", 2);
						if (value.length == 2) {
							if (value[0].equals("name")) {
								name = value[1];
							} else if (value[0].equals("url")) {
								url = value[1];
							}
						}
					}
				}
				
				if (name != null && url != null) {
					FeedSite site = new FeedSite(name, url);
					// The site URL is replaced by the local index.feed.xml in this directory,
					// while the remote url is kept as the original URL.
					site.setUrl(dirUri.resolve("index.feed.xml").toString());
					site.setOriginalUrl(url);
					site.setOfflineResultType("chtml");
					// The last update time is the metadata file's modification time, not a value
					// stored inside the file.
					site.setLastUpdateTime(new Date(metaFile.lastModified()));

					return site;
				}
			} finally {
				// Closing the outer reader also closes the wrapped file stream, even when reading
				// throws.
				br.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Writes only name and url, so parseMetaFile returns null for such a file because id is
	 * missing, while parseFeedMetaFile accepts it.
	 */
	public static void writeMetaFile(File metaFile, String name, String url) throws IOException {
		OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(metaFile), "UTF-8");
		out.write("name=");
		out.write(name);
		out.write("\n");
		out.write("url=");
		out.write(url);				
		out.write("\n");		
		out.close();
	}
	
	public static Site parseMetaFile(File dir, File metaFile) {
		try {
			URI dirUri = dir.toURI();
			FileInputStream fstream = new FileInputStream(metaFile);
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in), 8*1024);
			String strLine;
			String name = null;
			String id = null;
			String url = null;
			String logo = null;
			String resultType = null;
			try {
				while ((strLine = br.readLine()) != null) {
					if (strLine.indexOf("=") >= 0) {
						String[] value = strLine.split("=", 2);
						if (value.length == 2) {
							if (value[0].equals("name")) {
								name = value[1];
							} else if (value[0].equals("id")) {
								id = value[1];
							} else if (value[0].equals("url")) {
								url = value[1];
							} else if (value[0].equals("logo")) {
								logo = value[1];
							} else if (value[0].equals("result_type")) {
								resultType = value[1];
							}
						}
					}
				}

				// name, id and url are required; logo and result_type are optional.
				if (name != null && id != null && url != null) {
					// The logo is resolved against the directory URI. The local path drops the
					// six-character "file:/" prefix that File.toURI produces.
					String logoUri = logo == null ? null : dirUri.resolve(logo).toString();
					Site site = new Site(id, name, "offline", dirUri.resolve("index.htm").toString(), url, logoUri);
					site.setLogoLocalPath(logoUri == null ? null : logoUri.substring(6));
					site.setOfflineResultType(resultType);
					site.setLastUpdateTime(new Date(metaFile.lastModified()));

					return site;
				}
			} finally {
				br.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
