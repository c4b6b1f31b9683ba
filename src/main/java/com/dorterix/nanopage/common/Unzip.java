/*
 * Opens the archive with ZipFile and copies its entries in archive order into destDir. Directory
 * entries become directories, and file entries are streamed to disk. Both the ZipFile and each
 * entry stream are closed in finally blocks, so a failing entry still releases them.
 */
package com.dorterix.nanopage.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Unzip
{
	/**
	 * Extracts every entry under destDir, replacing existing files.
	 */
	public static void unzip(String zipFile, String destDir) throws IOException
	{
		File dest = new File(destDir);
		ZipFile zip = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Entry names are resolved against destDir as they stand.
				File f = new File(dest, entry.getName());
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				// The parent is created because an archive may list a file before its directory
				// entry, or leave directory entries out.
				f.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				try {
					Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} finally {
					in.close();
				}
			}
		} finally {
			zip.close();
		}
	}
}
