/*
 * Keeps an in-memory list of feed sites that mirrors the Nanopage FeedSite content provider,
 * through one shared instance returned by getInstance. init loads the name and URL of each stored
 * row once and keeps its Context. addSite and removeSite then change the list and the provider
 * together, while clearSites empties only the list. Every instance method is synchronized on the
 * instance, and addSite and removeSite need init to have run first, because they use the Context
 * it stores.
 */
package com.zentetec.handlenews;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.i9i8.provider.Nanopage;
import com.dorterix.nanopage.feed.FeedSite;

import java.util.ArrayList;

class FeedSitesManager {
	/*
	Access to the site list is guarded by synchronizing on the singleton instance.
	*/
	
	private static FeedSitesManager instance = new FeedSitesManager();
	
	/**
	 * Once this is true, later init calls return at once, even when they pass a different Context.
	 */
	boolean isInited = false;
	boolean isDirty = false;
	
	//data
	ArrayList<FeedSite> feedSitesInfo = new ArrayList<FeedSite>();
	private Context mContext;
	
    private FeedSitesManager(){}
    
    protected synchronized void init(Context context) {
    	if (isInited)
    		return;
    	
        this.mContext = context;
		
		feedSitesInfo.clear();
		
		try {
			ContentResolver cr = context.getContentResolver();
			String[] projection = {"site_id", "site_name", 
					"category_name", "original_url", "logo_url", "logo_local_path"};
			Cursor c = cr.query(Nanopage.FeedSite.CONTENT_URI, projection, null, null, null);			
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					FeedSite feedSite = new FeedSite(c.getString(c.getColumnIndexOrThrow("site_name")), 
							c.getString(c.getColumnIndexOrThrow("original_url")));
					feedSitesInfo.add(feedSite);
					
					c.moveToNext();
				}
			}
			if (c != null)
				c.close();
		} catch (Exception e) {
			Utils.logException(e);			
			e.printStackTrace();
		}
		
		// This is set even after an exception, so a failed query leaves the list with whatever
		// rows were read, and later init calls do not retry.
		isInited = true;
    }
    
    /**
     * A site whose siteId is already in the list is ignored, with no database write. Otherwise the
     * provider row is upserted: if a row with that site_id exists, say _id 7, it is updated at
     * CONTENT_URI + "/7"; otherwise a new row is inserted.
     */
    synchronized void addSite(FeedSite site) {    
    	int size = feedSitesInfo.size();
    	for (int i = 0; i < size; i++) {
    		if (feedSitesInfo.get(i).getSiteId().equals(site.getSiteId()))
        		return;
    	}
    	
    	this.feedSitesInfo.add(site);
    	
    	//update database
    	ContentResolver cr = mContext.getContentResolver();
    	
    	ContentValues values = new ContentValues();
    	values.put("site_id", site.getSiteId());
    	values.put("site_name", site.getSiteName());
    	values.put("category_name", "");
    	values.put("original_url", site.getOriginalUrl());
    	values.put("logo_url", ""); 

		//search by site_id, if found, update, otherwise add
		Cursor c = cr.query(Nanopage.FeedSite.CONTENT_URI, new String[] {"_id"}, 
				"site_id=?", new String[] {site.getSiteId()}, null);
		
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			long id = c.getLong(c.getColumnIndexOrThrow("_id"));
			Uri uri = Uri.parse(Nanopage.FeedSite.CONTENT_URI + "/" + id);
			cr.update(uri, values, null, null);
		} else {
			cr.insert(Nanopage.FeedSite.CONTENT_URI, values);
		}
		if (c != null)
			c.close();
    }    
    
    synchronized int getSiteSize() {
    	return this.feedSitesInfo.size();
    }
    
    /**
     * An out-of-range index throws from get before the list or the database changes. The delete
     * removes every row with that site_id.
     */
    synchronized void removeSite(int which) {
    	FeedSite site = this.feedSitesInfo.get(which);    	
    	this.feedSitesInfo.remove(which);
    	
    	//update database
    	ContentResolver cr = mContext.getContentResolver();
		cr.delete(Nanopage.FeedSite.CONTENT_URI, "site_id=?", new String[] {site.getSiteId()});
    } 
    
    synchronized FeedSite getSite(int index) {
    	return feedSitesInfo.get(index);
    }
    
    /**
     * The database is untouched and isInited stays true, so init will not reload the list
     * afterwards.
     */
    synchronized void clearSites() {    	
    	this.feedSitesInfo.clear();
    }

	//get instance
    protected static FeedSitesManager getInstance() {
    	return instance;
    }
}
