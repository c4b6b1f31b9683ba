/*
 * Downloads the skin stylesheets on a background thread and stores each one in an app-private file
 * named after the skin. The thread reads the last stored version tag, passes it to the web client,
 * and lets the client fill a list of skins. Each skin with both a name and content is wrapped in a
 * style element before it is written. The night-mode skin is also kept in memory for direct use.
 * Any unexpected exception is printed and passed to Utils.logException.
 */
package com.zentetec.handlenews;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorterix.nanopage.engine.Skin;
import com.dorterix.nanopage.engine.WebClient;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class RefreshSkinsThread extends Thread {

	/**
	 * Used for both the preferences store and the file writes, so it must stay valid until run
	 * finishes.
	 */
	private Context mContext = null;
	private WebClient client = null;
	
	public RefreshSkinsThread(Context context) {
		this.mContext = context;
		client = AppRuntime.getWebClient();
	}
	
	@Override
	public void run() {
		try {
			SharedPreferences settings = mContext.getSharedPreferences("nanopage_config", Context.MODE_PRIVATE);
			// An empty default is sent when no tag has been stored yet.
			String oldETag = settings.getString("skins_version", "");
			ArrayList<Skin> data = new ArrayList<Skin>();
			
			// getSkins fills data and returns the new tag; a null tag ends the run with no file
			// written and no tag stored.
			String newETag = client.getSkins(oldETag, data);
			if (newETag == null || data == null) {
				return;
			}
			
			for (Skin skin : data) {
				String name = skin.getName();
				String content = skin.getContent();
				if (name == null || content == null) {
					continue;
				}
				
				// Wraps the raw CSS so the stored text can be inserted into a page as it is, e.g.
				// "a{}" becomes "<style type=\"text/css\">a{}</style>".
				content = new StringBuilder("<style type=\"text/css\">").append(content).append("</style>").toString();
				if (name.equals("nightmode")) {
					PreferencesStore.themeNightCSS = content;
				}
				
				FileOutputStream outputStream = null;
				try {
					// MODE_PRIVATE replaces any file already stored under this skin name.
					outputStream = mContext.openFileOutput(name, Context.MODE_PRIVATE);
					outputStream.write(content.getBytes());
	
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return;
				} catch (IOException e) {
					e.printStackTrace();
					return;
				} finally {
					try {
						if (outputStream != null)
							outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			// The new tag is stored only once every skin is written, so a failed write is fetched
			// again on the next run.
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("skins_version", newETag);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
			Utils.logException(e);
		}
	}
}
