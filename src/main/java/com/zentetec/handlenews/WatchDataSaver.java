/*
 * Acts as WatchDog's saver: init registers the shared instance and keeps the context. Each save
 * appends one gzip member holding the record's formatted text to the private file data.db. In
 * append mode the file becomes a series of concatenated gzip members. init must run before save,
 * since save uses mContext.
 */
package com.zentetec.handlenews;

import android.content.Context;

import com.dorterix.nanopage.watch.WatchData;
import com.dorterix.nanopage.watch.WatchDog;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class WatchDataSaver implements WatchDog.Saver{
	static WatchDataSaver instance = new WatchDataSaver();
	private Context mContext;
	boolean isInited = false;

	protected void init(Context context) {
		mContext = context;
		WatchDog watchDog = WatchDog.getInstance();
		watchDog.setSaver(this);
		isInited = true;
	}
	
	
	@Override
	public void save(WatchData watchData) {
		try {
			FileOutputStream os = mContext.openFileOutput("data.db", Context.MODE_APPEND);
			GZIPOutputStream gzout= new GZIPOutputStream(os);
			// getBytes encodes with the platform default charset.
			gzout.write(watchData.getFormattedData().getBytes());
			// Closing gzout writes the gzip trailer for this member before the file stream is
			// closed. I/O errors are printed only.
			gzout.close();
			os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	public static WatchDataSaver getInstance() {
		return instance;
	}
}
