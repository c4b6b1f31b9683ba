/*
 * Keeps browsing history as one process-wide singleton, in memory and mirrored to the Nanopage
 * content provider. init must run before addItem, because addItem uses the Context that init
 * stores. init loads the provider rows once, putting each row at the front of the list. addItem
 * keeps items from only one site, puts the newest first, and skips URLs it already holds. The
 * methods lock on the instance, but getHistoryItems returns the live list, so callers read it
 * outside that lock.
 */
package com.zentetec.handlenews;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.i9i8.provider.Nanopage;

import java.util.ArrayList;
import java.util.Iterator;

class HistoryManager {
    private static final String LOG_TAG = "HistoryManager";
    
    private static HistoryManager instance = new HistoryManager();
    private Context mContext = null;
    
    SharedPreferences settings = null;

    boolean isInited = false;
    
    /**
     * A plain record of one visited entry. type holds one of the five constants. The strings
     * default to "" but take whatever the constructor is given, null included.
     */
    static class HistoryItem {
        public static final int TYPE_FEED = 0;
        public static final int TYPE_SITE = 1;
        public static final int TYPE_OFFLINE_SITE = 2;
        public static final int TYPE_ARTICLE = 3;
        public static final int TYPE_IMAGE = 4;

        public int type = 0;
        public String siteId = "";
        public String siteName = "";
        public String siteOriginalUrl = "";
        public String siteUrl = "";
        public String title = "";
        public String url = "";
        
        public HistoryItem(int type, String siteId, String siteName, String siteOrigianlUrl, String siteUrl, String title, String url) {
            this.type = type;
            this.siteId = siteId;
            this.siteName = siteName;
            this.siteOriginalUrl = siteOrigianlUrl;
            this.siteUrl = siteUrl;
            this.title = title;
            this.url = url;
        }
    }
    
    ArrayList<HistoryItem> mHistoryItems = null;
    
    private HistoryManager() {
        mHistoryItems = new ArrayList<HistoryItem>();
    }
    
    synchronized void addItem(HistoryItem historyItem) {
        
    	// Articles are only kept for numeric site ids, except the stocks page
    	if (historyItem.type == HistoryItem.TYPE_ARTICLE) {
    		if (!historyItem.siteId.equals("sc://mystocks")) {
				try {
					Integer.parseInt(historyItem.siteId);
				} catch (Exception e) {
					return;
				}
    			
    		}
    	}
    	
        Iterator<HistoryItem> iterator = mHistoryItems.iterator();
        HistoryItem item;
        while (iterator.hasNext()) {
            item = iterator.next();
            // Duplicates are matched by url alone. A repeat visit is ignored and does not move the
            // existing entry to the front.
            if (item.url.equals(historyItem.url)) {
                return;
            }
        }
        
        // mContext is null until init has run.
        ContentResolver cr = mContext.getContentResolver();

        // History only holds items of one site; a new site clears it
        if (mHistoryItems.size() > 0 && !mHistoryItems.get(0).siteId.equals(historyItem.siteId)) {
            mHistoryItems.clear();
            // A null selection deletes every stored row, so the provider matches the cleared list.
            cr.delete(Nanopage.HistoryItem.CONTENT_URI, null, null);
        }

        // The newest item goes to index 0 in memory, while the provider just receives a new row.
        mHistoryItems.add(0, historyItem);

        ContentValues values = new ContentValues();
        values.put("type", historyItem.type);
        values.put("site_id", historyItem.siteId);
        values.put("site_name", historyItem.siteName);
        values.put("site_url", historyItem.siteUrl);
        // The column name "site_origianl_url" must be spelled exactly as in init's projection, or
        // stored values cannot be read back.
        values.put("site_origianl_url", historyItem.siteOriginalUrl);
        values.put("title", historyItem.title);
        values.put("url", historyItem.url);
        cr.insert(Nanopage.HistoryItem.CONTENT_URI, values);
    }

    synchronized ArrayList<HistoryItem> getHistoryItems() {
        return mHistoryItems;
    }
    
    /**
     * Runs once per process. isInited turns later calls, including calls with another Context,
     * into no-ops.
     */
    synchronized void init(Context context) {
        if (!isInited) {
            mContext = context;
            
            ContentResolver cr = context.getContentResolver();
            
            String[] projection = {
                    "type",
                    "site_id",
                    "site_name",
                    "site_origianl_url",
                    "site_url",
                    "title",
                    "url",
                   };
            Cursor c = cr.query(Nanopage.HistoryItem.CONTENT_URI, projection, null, null, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    try {
                        HistoryItem item = new HistoryItem(c.getInt(c.getColumnIndexOrThrow("type")), 
                                c.getString(c.getColumnIndexOrThrow("site_id")), 
                                c.getString(c.getColumnIndexOrThrow("site_name")), 
                                c.getString(c.getColumnIndexOrThrow("site_origianl_url")), 
                                c.getString(c.getColumnIndexOrThrow("site_url")), 
                                c.getString(c.getColumnIndexOrThrow("title")), 
                                c.getString(c.getColumnIndexOrThrow("url")));
                        // Putting each row at index 0 reverses the cursor order: rows A, B, C
                        // become [C, B, A].
                        mHistoryItems.add(0, item);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        Utils.logException(e);
                        // A row that fails to read stops the load but keeps the rows already read.
                        // isInited is still set, so the load is not retried.
                        break;
                    }
                    c.moveToNext();
                }
            }
            
            if (c != null) c.close();
            
            isInited = true;
        }
    }
    
    protected static HistoryManager getInstance() {
        return instance;
    }
}
