/*
 * Runs a queue of offline site downloads inside an Android service. addDownloadSite stores each
 * request as a PENDING provider row, and startDownload turns the first pending row into a
 * DownloadThread and marks the row RECEIVING. Each thread calls Site.downloadOfflineFile with the
 * service as progress listener, so onProgress drives the broadcasts and the notification and also
 * delivers cancels as AbortDownloadException. When a thread ends, onDownloadFinished or
 * onDownloadCanceled stores its final status, frees the slot and calls startDownload again, so the
 * queue drains until it is empty or suspended, and then the service may stop itself. The service
 * lock guards the thread list, the counter and the suspend flag.
 */
package com.zentetec.handlenews;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.format.Time;
import android.widget.RemoteViews;

import com.i9i8.provider.Nanopage;
import com.dorterix.nanopage.engine.Site;
import com.dorterix.nanopage.engine.WebClient;
import com.dorterix.nanopage.engine.exception.AbortDownloadException;
import com.dorterix.nanopage.feed.FeedSite;
import com.dorterix.nanopage.watch.WatchData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Queues site downloads as rows of Nanopage.DownloadingSite, each with a status column, and runs
 * at most mDownloadingLimit DownloadThreads at once. Progress goes out as broadcasts and
 * notification SITES_DOWNLOAD_STATUS; the summary goes to notification SITES_DOWNLOAD_FINISHED.
 */
public class DownloadService extends Service implements Site.OfflineFileDownloadProgressListener {
	public static final String LOG_TAG = "DownloadService";
	/**
	 * Notification ids: SITES_DOWNLOAD_STATUS is the ongoing progress entry and
	 * SITES_DOWNLOAD_FINISHED is the summary entry, so the two never replace each other.
	 */
	public static final int SITES_DOWNLOAD_STATUS = 1;
	public static final int IMAGE_DOWNLOAD_STATUS = 3;
	public static final int SITES_DOWNLOAD_FINISHED = 2;
	public static final int IMAGE_DOWNLOAD_FINISHED = 4;
	/**
	 * Status values kept in the provider's status column and in DownloadThread.status. The
	 * selections in cleanReceving and startDownload write RECEIVING and PENDING as the literals 1
	 * and 0, so these numbers must stay as they are.
	 */
	public static final int PENDING = 0;
	public static final int RECEIVING = 1;
	public static final int FINISHED = 2;
	public static final int ERROR = 3;
	public static final int CANCELED = 4;
	/**
	 * Extra keys used in the broadcasts sent by the notify methods.
	 */
	public static final String SITE_ID = "id";
	public static final String FILE_SIZE = "size";
	public static final String DOWNLOAD_PROGRESS = "progress";
	public static final String SITE_NAME = "site_name";
	public static final String DOWNLOAD_SUCCESS = "success";
	/**
	 * DOWNLOAD_FAVORIATE_SITES and ADD_DOWNLOAD_SITE are start-intent actions read in onStart.
	 * SUSPEND_DOWNLOAD, RESUME_DOWNLOAD and RESET_SUSPEND_STATE are the broadcasts that mListener
	 * is registered for in onCreate.
	 */
	public static final String DOWNLOAD_FAVORIATE_SITES =  "com.zentetec.handlenews.DOWNLOAD_FAVORIATE_SITES";
	public static final String ADD_DOWNLOAD_SITE = "com.zentetec.handlenews.ADD_DOWNLOAD_SITE";
	public static final String SUSPEND_DOWNLOAD = "com.zentetec.handlenews.SUSPEND_DOWNLOAD";
	public static final String RESUME_DOWNLOAD = "com.zentetec.handlenews.RESUME_DOWNLOAD";
	public static final String RESET_SUSPEND_STATE =  "com.zentetec.handlenews.RESET_SUSPEND_SATE";
	/**
	 * Broadcast actions sent by notifyDownloadAdded, notifyDownloadFinished,
	 * notifyDownloadCanceled and notifyDownloadProgress. Each one carries the site id under
	 * SITE_ID.
	 */
	public static final String SITE_DOWNLOAD_FINISHED = "com.zentetec.handlenews.site_download_finished";
	public static final String SITE_DOWNLOAD_CANCELED = "com.zentetec.handlenews.site_download_canceled";
	public static final String SITE_DOWNLOAD_ADDED = "com.zentetec.handlenews.site_download_added";
	public static final String SITE_DOWNLOAD_PROGRESS = "com.zentetec.handlenews.site_download_progress";
	static DownloadService instance = new DownloadService(); 
	protected ArrayList<HashMap<String, Object>> downloadingInfo = new ArrayList<HashMap<String, Object>>();
	private ContentResolver mContentResolver;
	/**
	 * Threads started by startDownload and not yet finished or cancelled; the synchronized lookups
	 * scan this list by site id.
	 */
	private ArrayList<DownloadThread> mDownloadThreads = new ArrayList<DownloadThread>();
	/**
	 * Site ids flagged by cancelDownloadSite. onProgress uses up a flag by throwing
	 * AbortDownloadException, and onDownloadCanceled drops any flag that is still left.
	 */
	private HashMap<String, Boolean> mCanceledSites = new HashMap<String, Boolean>();
	/**
	 * Number of running downloads. startDownload raises it, and onDownloadFinished or
	 * onDownloadCanceled lower it. No new thread starts while it is at mDownloadingLimit.
	 */
	private int mDownloadingCount = 0;
	private int mDownloadingLimit = 1; //only one at a time
	/**
	 * While true, startDownload returns without starting anything. It is set and cleared through
	 * suspendDownloadSites, resumeDownloadSites and resetSuspendState.
	 */
	private boolean mIsSuspended = false;
	/**
	 * Set by onBind and cleared by onUnbind; while it is true, stopSelfIfNoWorkToDo returns at
	 * once.
	 */
	private boolean mIsBinded = false;
	
	static final int MSG_DOWNLOAD_ALL_FAV = 0;
	static final int MSG_START_DOWNLOAD = 1;
	static final int MSG_ADD_DOWNLOAD = 2;
	/**
	 * Runs the work that onStart schedules, on the looper of the thread that created the service.
	 * An exception from any case is caught and dropped, so it never leaves handleMessage.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg)
		{
			try
			{
				switch(msg.what)
				{
				case MSG_DOWNLOAD_ALL_FAV:
					downloadFavoriateSitesAsyn();
					break;
				case MSG_START_DOWNLOAD:
					startDownload();
					break;
				case MSG_ADD_DOWNLOAD:
					// The bundle is the start intent's extras, passed on by onStart. Missing keys
					// read as 0, null or false.
					Bundle extra = msg.getData();
					if(extra != null){
						int type = extra.getInt("type");
						String siteId = extra.getString("site_id");
						String siteName = extra.getString("site_name");
						String siteUrl = extra.getString("site_url");
						boolean withImage = extra.getBoolean("with_image");
						int headlineCount = extra.getInt("headline_count");
					
						addDownloadSite(type,siteId,siteName,siteUrl,headlineCount,withImage);
					}
					break;
				default:
						break;
				}
			}
			catch(Exception e){
				
			}


		}	
	};

	/**
	 * Stays non-null while a favourites thread runs, so downloadFavoriateSitesAsyn does not start
	 * a second one.
	 */
	private Thread mDownloadFavoriateSitesThread = null;
	@Override
	public void onCreate()
	{
		super.onCreate();
		try {
		// startDownload and downloadFavoriateSites both rely on the web client and the
		// preferences. A failure here is logged and creation goes on.
		Utils.initWebClientIfNecessary(this);
		PreferencesStore.loadPreferences(this);
		} catch (Exception e) {
			Utils.logException(e);
			e.printStackTrace();
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(SUSPEND_DOWNLOAD);
		intentFilter.addAction(RESUME_DOWNLOAD);
		intentFilter.addAction(RESET_SUSPEND_STATE);
		// Only the suspend, resume and reset actions are registered; onDestroy unregisters the
		// receiver.
		registerReceiver(mListener, intentFilter);
		mContentResolver = getContentResolver();
		// At creation no DownloadThread exists yet, so rows still marked RECEIVING are returned to
		// PENDING and startDownload picks them up again.
		cleanReceving();
		//cancel download notification	
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(SITES_DOWNLOAD_STATUS);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mListener);
	}
	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		// Each start re-checks the network against the preferences, which may suspend or resume
		// the queue before the delayed message runs.
		resetSuspendState();
		if(intent != null){
			String action = intent.getAction();
			if(action != null)
			{
				//delay 1 second before starting the work
				if(action.equals(DOWNLOAD_FAVORIATE_SITES)){
					mHandler.sendEmptyMessageDelayed(MSG_DOWNLOAD_ALL_FAV, 1000);
				}
				else if(action.equals(ADD_DOWNLOAD_SITE)){
					// The whole extras bundle travels in the message. MSG_ADD_DOWNLOAD reads the
					// type, site_id, site_name, site_url, headline_count and with_image keys from
					// it.
					Bundle extra = intent.getExtras();
					Message msg = Message.obtain();
					msg.setData(extra);
					msg.what = MSG_ADD_DOWNLOAD;
					mHandler.sendMessageDelayed(msg, 1000);
				}
				else 
					mHandler.sendEmptyMessageDelayed(MSG_START_DOWNLOAD, 1000);
			}
			else 
				mHandler.sendEmptyMessageDelayed(MSG_START_DOWNLOAD, 1000);
		}
		else
			mHandler.sendEmptyMessageDelayed(MSG_START_DOWNLOAD, 1000);
	}
	/**
	 * The literal 1 in the selection is RECEIVING and PENDING is written in its place.
	 */
	protected void cleanReceving()
	{
		ContentValues values = new ContentValues();
		values.put("status", PENDING);
		mContentResolver.update(Nanopage.DownloadingSite.CONTENT_URI, values, "status = 1", null);
		
	}
	/**
	 * Works out WatchData.sNetworkMode and the web client's proxy only while sNetworkMode is null,
	 * so later calls reuse the cached value. A connected network of type T with extra info x gives
	 * "T-x"; without extra info it gives just "T". No connected network gives "NoNetwork". Two
	 * named mobile APNs switch the client to a fixed proxy, and every other case clears the proxy.
	 */
	protected void updateNetworkMode(){
		try {
		if(WatchData.sNetworkMode == null){
		ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connManager.getActiveNetworkInfo();
		if(netInfo != null && netInfo.isConnected()){
			String apnName = netInfo.getExtraInfo();
			String typeName = netInfo.getTypeName();	

			WebClient webClient = AppRuntime.getWebClient();
			if((apnName != null) && (typeName != null)) {
				// Both named APNs use the same fixed proxy host and port.
				if (typeName.equalsIgnoreCase("MOBILE") && apnName.equalsIgnoreCase("cmwap")){
					webClient.switchProxy("10.0.0.172", 80);
				}else if(typeName.equalsIgnoreCase("MOBILE") && apnName.equalsIgnoreCase("uniwap")){
					webClient.switchProxy("10.0.0.172", 80);
				}else {
					webClient.switchProxy(null, null);
				}
			}
			else
				webClient.switchProxy(null, null);

			if (apnName != null) {
				WatchData.sNetworkMode = typeName + '-' + apnName;
			}else{
				WatchData.sNetworkMode = typeName;
			}
		}else
		{
			WatchData.sNetworkMode = "NoNetwork";
		}
		}
		} catch (Exception e) {
			Utils.logException(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs downloadFavoriateSites away from the handler's thread. The synchronized null check
	 * starts at most one such thread from here, and the run clears the field when it ends.
	 */
	public synchronized void downloadFavoriateSitesAsyn(){
		if(mDownloadFavoriateSitesThread == null){
			mDownloadFavoriateSitesThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					downloadFavoriateSites();	
					mDownloadFavoriateSitesThread = null;
				}
			});
			mDownloadFavoriateSitesThread.start();
		}
	}
	
	
	/**
	 * Queues every favourite site, but only when the network mode starts with wifi or mobile and
	 * the matching preference allows it. Any other mode, such as NoNetwork, queues nothing.
	 */
	public void downloadFavoriateSites(){
		//check network mode or not download by mobile
		updateNetworkMode();
		// For example, "MOBILE-x" lowercases to "mobile-x" and so selects downloadByMobile.
		String networkMode = WatchData.sNetworkMode.toLowerCase();
		boolean autoDownload = false;
		if(networkMode.startsWith("wifi"))
			autoDownload = PreferencesStore.downloadByWifi;
		else if(networkMode.startsWith("mobile"))
			autoDownload = PreferencesStore.downloadByMobile;
		
		if(autoDownload)
		{
			ArrayList<Site> tmpList = new ArrayList<Site>();
			//avoid race condition
			tmpList.addAll(FavoriteManager.getInstance().favSitesInfo);
			for (Site site : tmpList) {
				addDownloadSite(site,PreferencesStore.downloadPageCount,PreferencesStore.downloadImages);
			}
		}
	}

	/**
	 * Replaces any earlier row for the site id with a fresh PENDING row, then starts that row if a
	 * slot is free. A site already RECEIVING is left alone and nothing is broadcast. A PENDING row
	 * is removed with a cancel broadcast before the added broadcast. A finished, failed or
	 * cancelled row is replaced with no broadcast for the removal. Only the first row found for
	 * the id is examined.
	 */
	public void addDownloadSite(int type,String siteId, String siteName, String siteUrl ,int headlineCount, boolean withImage)
	{
		Cursor cursor = mContentResolver.query(Nanopage.DownloadingSite.CONTENT_URI, 
				new String[]{"_id","status"}, 
				"site_id = ?", new String[]{siteId}, null);
		if(cursor != null
				&& cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			int status = cursor.getInt(cursor.getColumnIndex("status"));
			if(status == PENDING)
			{
				mContentResolver.delete(Nanopage.DownloadingSite.CONTENT_URI, "_id=" +id, null);
				notifyDownloadCanceled(siteId);
			}
			else if(status == RECEIVING) {
				// Returning here leaves the running download and its row untouched.
				cursor.close();
				return;
			}
			else
				mContentResolver.delete(Nanopage.DownloadingSite.CONTENT_URI, "_id=" +id, null);

		}
		if (cursor != null)
			cursor.close();

		try {
		ContentValues values = new ContentValues();
		values.put("site_id", siteId);
		values.put("type", type);
		values.put("site_id", siteId);
		values.put("site_name", siteName);
		values.put("site_url", siteUrl);
		values.put("headline_count", headlineCount);
		values.put("with_image", withImage ? 1 : 0);
		values.put("status", PENDING);
		mContentResolver.insert(Nanopage.DownloadingSite.CONTENT_URI, values);
		notifyDownloadAdded(siteId);
		// startDownload checks the limit and the suspend flag again under the service lock; this
		// check only skips a needless call.
		if (mDownloadingCount < mDownloadingLimit)
			startDownload();
		} catch (Exception e) {
			Utils.logException(e);
			e.printStackTrace();
		}
	}
	public void addDownloadSite(Site site,int headlineCount,boolean withImage){
		
		// The stored type tells startDownload how to rebuild the Site: SITE_TYPE_FEED means
		// FeedSite, SITE_TYPE_NAOPAGE the web client.
		if(site instanceof FeedSite)
			addDownloadSite(Constants.SITE_TYPE_FEED,site.getSiteId(),site.getSiteName(),site.getOriginalUrl(),PreferencesStore.downloadPageCount,PreferencesStore.downloadImages);
		else
			addDownloadSite(Constants.SITE_TYPE_NAOPAGE,site.getSiteId(),site.getSiteName(),site.getOriginalUrl(),PreferencesStore.downloadPageCount,PreferencesStore.downloadImages);
	}
	/**
	 * Stops or dequeues one site. A thread found for the id is taken off mDownloadThreads. Only a
	 * thread that is RECEIVING is also flagged in mCanceledSites and set to CANCELED; onProgress
	 * turns that flag into an abort, and DownloadThread.run then calls onDownloadCanceled. The
	 * provider row is deleted in every case.
	 */
	public synchronized void cancelDownloadSite(String siteId)
	{
		//cancel download is tricky
		boolean cancelByThread = false;
		int count = mDownloadThreads.size();
		for (int i = 0; i < count; i ++) {
			DownloadThread downloadThread = mDownloadThreads.get(i);
			String tmpId = downloadThread.mSite.getSiteId();
			if (!siteId.equals(tmpId)) 
				continue;

			// statusLock keeps this check and update from interleaving with DownloadThread.run
			// setting RECEIVING or reading the final status.
			synchronized (downloadThread.statusLock) {
				if (downloadThread.status == RECEIVING) {
					mCanceledSites.put(downloadThread.mSite.getSiteId(),true);
					downloadThread.status = CANCELED;
					cancelByThread = true;
				}
			}
			mDownloadThreads.remove(i);
			break;
		}
		mContentResolver.delete(Nanopage.DownloadingSite.CONTENT_URI, "site_id=?", new String[]{siteId});
		// When a running thread was cancelled, onDownloadCanceled sends the cancel broadcast.
		if(!cancelByThread)
			notifyDownloadCanceled(siteId);
	}
	/**
	 * index is a position in mDownloadThreads; an index out of range gives null.
	 */
	public synchronized Site getDownloadSite(int index)
	{
		if (index >= 0 && index < mDownloadThreads.size()) {
			DownloadThread downloadThread = mDownloadThreads.get(index);
			return downloadThread.mSite;
		}
		return null;
	}
	/**
	 * Linear scan; null when no running thread has the id.
	 */
	public synchronized Site getDownloadSite(String siteId)
	{
		Site site = null;
		for (DownloadThread thread : mDownloadThreads) {
			if (siteId.equals(thread.mSite.getSiteId())){
				site = thread.mSite;
				break;	
			}
		}
		return site;
	}
	public synchronized DownloadThread getDownloadThread(String siteId)
	{
		DownloadThread downloadThread = null;
		for (DownloadThread thread : mDownloadThreads) {
			if (siteId.equals(thread.mSite.getSiteId())){
				downloadThread = thread;
				break;	
			}
		}
		return downloadThread;
	}
	/**
	 * Only sets the flag: running threads keep going, and startDownload stops taking new rows.
	 */
	public synchronized void suspendDownloadSites()
	{
		mIsSuspended = true;
	}
	/**
	 * Acts only when suspended, and then starts the next pending row at once.
	 */
	public synchronized void resumeDownloadSites()
	{
		if (mIsSuspended) {
			mIsSuspended = false;
			startDownload();
		}
	}
	/**
	 * Resumes only on a connected MOBILE or WIFI network whose preference allows downloads, and
	 * suspends in every other case. For example, a connected mobile network with downloadByMobile
	 * false suspends, and no active network also suspends.
	 */
	public synchronized void resetSuspendState()
	{
		//resume downloading
		ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connManager.getActiveNetworkInfo();
		String typeName = null;
		if(netInfo != null){
			typeName =netInfo.getTypeName();
		}
		if(netInfo != null && netInfo.isConnected())
		{
			if (typeName == null)
				suspendDownloadSites();
			else if (typeName.equalsIgnoreCase("MOBILE")) {
				if(!PreferencesStore.downloadByMobile){
					suspendDownloadSites();
				}
				else
					resumeDownloadSites();
			}
			else if (typeName.equalsIgnoreCase("WIFI")) {
				if(!PreferencesStore.downloadByWifi){
					suspendDownloadSites();
				}
				else
					resumeDownloadSites();
			}
			else
				suspendDownloadSites();
		}
		else{
			suspendDownloadSites();
		}
	}
	
	/**
	 * Removes the first thread with the same site id. Nothing happens if cancelDownloadSite
	 * already took it out.
	 */
	private synchronized void remove(DownloadThread downloadThread)
	{
		int count = mDownloadThreads.size();
		for (int i = 0; i < count; i ++) {
			DownloadThread thread = mDownloadThreads.get(i);
			if (thread.mSite.getSiteId().equals(downloadThread.mSite.getSiteId())) {
				mDownloadThreads.remove(i);
				break;

			}
		}
	}

	/**
	 * Starts at most one download per call. It queries the PENDING rows and takes the first one in
	 * whatever order the provider returns, since no sort order is given. It rebuilds the Site from
	 * the stored fields, starts a DownloadThread at minimum priority and marks the row RECEIVING.
	 * With no pending row, or when suspended with nothing running, the progress notification is
	 * removed.
	 */
	private synchronized void startDownload()
	{
		//check if already suspended 
		if(mIsSuspended)
		{
			// When suspended while downloads still run, their progress notification stays.
			if (mDownloadingCount == 0 ) {
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				nm.cancel(SITES_DOWNLOAD_STATUS);
			}
			return;
		}
		if (mDownloadingCount < mDownloadingLimit) {
			//check if exist pending 
			String[] projection = new String[] {
				"type",	
				"site_id",
				"site_name",
				"site_url",
				"headline_count",
				"with_image",
				"status"};
			Cursor cursor = mContentResolver.query(Nanopage.DownloadingSite.CONTENT_URI, 
					projection, 
					"status = 0", 
					null, null);
			if(cursor != null
					&& cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				int columnIndex;
				columnIndex = cursor.getColumnIndexOrThrow("type");
				int type = cursor.getInt(columnIndex);
				
				columnIndex = cursor.getColumnIndexOrThrow("site_id");
				String siteId = cursor.getString(columnIndex);

				columnIndex = cursor.getColumnIndexOrThrow("site_name");
				String siteName = cursor.getString(columnIndex);

				columnIndex = cursor.getColumnIndexOrThrow("site_url");
				String siteUrl = cursor.getString(columnIndex);

				columnIndex = cursor.getColumnIndexOrThrow("headline_count");
				int headlineCount = cursor.getInt(columnIndex);

				columnIndex = cursor.getColumnIndexOrThrow("with_image");
				int withImage = cursor.getInt(columnIndex);

				Site site = null;
				// SITE_TYPE_FEED was stored for FeedSite in addDownloadSite(Site,...). Any other type
				// is rebuilt through the web client. If makeSite throws, the exception is logged and
				// site stays null.
				if(type == Constants.SITE_TYPE_FEED)
				  site = new FeedSite(siteName, siteUrl);
				else{
					try {
						site = AppRuntime.getWebClient().makeSite(siteId, siteName, "", siteUrl, null,null);
					} catch (Exception e) {
						Utils.logException(e);
						e.printStackTrace();
					}
				}
				if (site == null) {
					// A site that cannot be rebuilt ends as an error, so its row leaves the queue
					// and the next pending site is started.
					ContentValues values = new ContentValues();
					values.put("status", ERROR);
					mContentResolver.update(Nanopage.DownloadingSite.CONTENT_URI, values, 
							"site_id = ?", new String[]{siteId});
					cursor.close();
					notifyDownloadFinished(siteId);
					// The recursive call cannot pick this row again because it is no longer
					// PENDING. The recursion ends once a site is built or no pending row remains.
					startDownload();
					return;
				}
				
				DownloadThread thread = new DownloadThread(site, headlineCount, withImage > 0);
				
				showNotificationStatus(thread.mSite.getSiteId(),0, 0);
				thread.totalBytes = 0;
				thread.receivedBytes = 0;
				thread.setPriority(Thread.MIN_PRIORITY);
				mDownloadThreads.add(thread);
				thread.start();
				// The count goes up here and comes back down once per thread, in
				// onDownloadFinished or onDownloadCanceled.
				mDownloadingCount++;
				//change status
				ContentValues values = new ContentValues();
				// RECEIVING keeps this row out of the next pending query, and a repeat
				// addDownloadSite for the id then returns without changes.
				values.put("status", RECEIVING);
				mContentResolver.update(Nanopage.DownloadingSite.CONTENT_URI, values, 
						"site_id = ?", new String[]{siteId});
			}
			else
			{
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				nm.cancel(SITES_DOWNLOAD_STATUS);
			}
			if (cursor != null) {
				cursor.close();
			}	
		}
	}

	//stop only when not bound, nothing is running and nothing is pending
	protected void stopSelfIfNoWorkToDo(){
		
		if(mIsBinded)
			return;
		if(mDownloadThreads.size() > 0)
			return;
		String[] projection = new String[] {
				"site_id"
		};
		Cursor cursor = mContentResolver.query(Nanopage.DownloadingSite.CONTENT_URI, 
				projection, 
				"status = 0", 
				null, null);
		// A null cursor leaves the service running.
		if(cursor != null){
			if(cursor.getCount() == 0){
				stopSelf();
			}
		}
		if (cursor != null) {
			cursor.close();
		}	
	}
	/**
	 * Runs on the download thread while it holds the service lock. It writes the thread's final
	 * status to its row, frees the slot and starts the next pending site before deciding on a
	 * summary, so a summary is posted only when nothing else started. Example with A and B queued:
	 * A ends, B starts and the list holds one thread, so there is no summary. B ends with nothing
	 * pending, the list is empty, and the summary names B.
	 */
	private synchronized void onDownloadFinished(DownloadThread downloadThread)
	{
		
		String siteId = downloadThread.mSite.getSiteId();
		String siteName = downloadThread.mSite.getSiteName();
		//update downloading info;
		ContentValues values = new ContentValues();
		values.put("status", downloadThread.status);
		mContentResolver.update(Nanopage.DownloadingSite.CONTENT_URI, values, 
				"site_id = ?", new String[]{siteId});
		
		remove(downloadThread);
		mDownloadingCount--;
		startDownload();
		
		if(mDownloadThreads.size() <= 0)
		{
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.statusbar2);
			// The title reflects only the last site: ERROR gives the failed text, and anything
			// else gives the finished text.
			if (downloadThread.status == ERROR) 
				contentView.setTextViewText(R.id.title, String.format(getString(R.string.download_failed), siteName));
			else
				contentView.setTextViewText(R.id.title, String.format(getString(R.string.download_finished), siteName));
			//show current time
			Time t = new Time();
			t.setToNow();
			// The %H:%M pattern gives the 24-hour hour and minute, for example 14:05.
			contentView.setTextViewText(R.id.time, t.format("%H:%M"));
			
			Notification status = new Notification();
			status.flags = status.flags | Notification.FLAG_AUTO_CANCEL;
			status.contentView = contentView;
			status.icon = R.drawable.title_logo;
			Intent intent = new Intent("com.zentetec.handlenews.DOWNLOAD_STATUS_VIEWER");
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
			status.contentIntent = pendingIntent;
			// Its own id keeps the summary apart from the ongoing progress notification.
			// FLAG_AUTO_CANCEL removes it when tapped.
			nm.notify(SITES_DOWNLOAD_FINISHED, status);
		}

		// Sent for both FINISHED and ERROR.
		notifyDownloadFinished(siteId);

		if(mDownloadThreads.size() <= 0)
			stopSelfIfNoWorkToDo();
	}
	/**
	 * Also runs under the service lock from DownloadThread.run. cancelDownloadSite has already
	 * taken the thread off mDownloadThreads, so only the row status, the counter and the flag are
	 * handled here before the next pending site is started.
	 */
	private synchronized void onDownloadCanceled(DownloadThread downloadThread)
	{
		//no notification 
		String siteId = downloadThread.mSite.getSiteId();
		//update downloading info;
		ContentValues values = new ContentValues();
		values.put("status", downloadThread.status);
		mContentResolver.update(Nanopage.DownloadingSite.CONTENT_URI, values, 
				"site_id = ?", new String[]{siteId});
		mDownloadingCount--;
		// A cancel after the last progress report left its flag unused.
		mCanceledSites.remove(siteId);
		notifyDownloadCanceled(siteId);

		startDownload();
	}
	/**
	 * Each of these broadcasts carries only the site id under SITE_ID.
	 */
	void notifyDownloadAdded(String siteId)
	{
		Intent i = new Intent(SITE_DOWNLOAD_ADDED);
		i.putExtra(SITE_ID, siteId);		
		sendBroadcast(i);	
	}
	void notifyDownloadFinished(String siteId)
	{
		Intent i = new Intent(SITE_DOWNLOAD_FINISHED);
		i.putExtra(SITE_ID, siteId);		
		sendBroadcast(i);	
	}
	void notifyDownloadCanceled(String site_id)
	{
		Intent i = new Intent(SITE_DOWNLOAD_CANCELED);
		i.putExtra(SITE_ID, site_id);		
		sendBroadcast(i);	
	}
	/**
	 * Sends the byte counts as long extras and mirrors them on the notification, where they are
	 * narrowed to int.
	 */
	void notifyDownloadProgress(String siteId, long receivedBytes, long totalBytes)
	{
		Intent i = new Intent(SITE_DOWNLOAD_PROGRESS);
		i.putExtra(SITE_ID, siteId);		
		i.putExtra(DOWNLOAD_PROGRESS, receivedBytes);		
		i.putExtra(FILE_SIZE, totalBytes);		
		sendBroadcast(i);	
		showNotificationStatus(siteId, (int)receivedBytes, (int)totalBytes);
	}
	/**
	 * Called through the Site listener during the download. It records the counts on the thread,
	 * then checks mCanceledSites. For a flagged site it clears the flag and throws
	 * AbortDownloadException back into the download, so no progress is sent; otherwise the
	 * progress is broadcast.
	 */
	public void onProgress(String siteId, long receivedBytes,
			long totalBytes) throws AbortDownloadException {
		DownloadThread thread = getDownloadThread(siteId);
		if (thread != null) {
			thread.totalBytes = totalBytes;
			thread.receivedBytes = receivedBytes;
		}
		Boolean isCanceled = mCanceledSites.get(siteId);

		if(isCanceled != null && isCanceled.booleanValue()){
			mCanceledSites.remove(siteId);
			throw new AbortDownloadException(siteId);
		}
		notifyDownloadProgress(siteId, receivedBytes, totalBytes);
	}

	/**
	 * Draws the ongoing notification only for a site found in mDownloadThreads. Equal counts show
	 * the connecting text when both are 0 and the unzipping text otherwise. For example, 51200 of
	 * 204800 bytes shows "(50/200K)" and 25%, while a total of 0 with some bytes read shows the
	 * downloading text and 0%.
	 */
	void showNotificationStatus(String siteId,int readBytes, int totalBytes)
	{
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.statusbar);
		Site site = getDownloadSite(siteId);
		if (site != null) {
			contentView.setTextViewText(R.id.title, site.getSiteName());
			if(readBytes == totalBytes) //complete
			{
				if (readBytes == 0)
					contentView.setTextViewText(R.id.percent, getString(R.string.is_connecting));
				else
					contentView.setTextViewText(R.id.percent, getString(R.string.is_unziping));
			}else {
				StringBuilder sb = new StringBuilder();
				if (totalBytes > 0)  {
					sb.append('(').append(readBytes/1024).append('/').append(totalBytes/1024).append('K').append(')');
				}else {
					sb.append(getString(R.string.is_downloading));
				}
				contentView.setTextViewText(R.id.percent, sb.toString());
			}

			int percent = totalBytes>0?readBytes*100/totalBytes:0;
			contentView.setTextViewText(R.id.progress_text, String.valueOf(percent)+"%");
			// The bar is scaled by the raw byte counts, not by the percentage.
			contentView.setProgressBar(R.id.progress_bar, totalBytes, readBytes, false);
			Notification status = new Notification();
			status.contentView = contentView;
			// FLAG_ONGOING_EVENT stops the user from dismissing the entry; startDownload and
			// onCreate remove it with nm.cancel.
			status.flags = status.flags | Notification.FLAG_ONGOING_EVENT;
			status.icon = R.drawable.stat_download;
			Intent intent = new Intent("com.zentetec.handlenews.DOWNLOAD_STATUS_VIEWER");
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
			status.contentIntent = pendingIntent;
			nm.notify(SITES_DOWNLOAD_STATUS, status);
		}

	}
	public int getStatus(String siteId) {
		// A thread also reads as PENDING until its run sets RECEIVING. Finished and cancelled
		// threads are gone from the list, so their final status is kept only in the provider row.
		DownloadThread thread = getDownloadThread(siteId);
		// PENDING is returned when no thread exists.
		return thread == null?PENDING:thread.status;
	}
	/**
	 * Counts come from the latest onProgress call, and are 0 when no thread runs for the id.
	 */
	public long getTotalBytes(String siteId)
	{
		DownloadThread thread = getDownloadThread(siteId);
		return thread == null?0:thread.totalBytes;	
	}
	public long getReceivedBytes(String siteId)
	{
		DownloadThread thread = getDownloadThread(siteId);
		return thread == null?0:thread.receivedBytes;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		mIsBinded = true;
		return mBinder;
	}
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning false asks the system not to call onRebind.
		mIsBinded =false;
		stopSelfIfNoWorkToDo();
		return false;
	}
	/**
	 * Runs on the main thread for the actions registered in onCreate.
	 */
	public BroadcastReceiver mListener = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(DOWNLOAD_FAVORIATE_SITES))
				downloadFavoriateSites();
			else if(action.equals(RESET_SUSPEND_STATE))
				resetSuspendState();
			else if(action.equals(RESUME_DOWNLOAD))
				resumeDownloadSites();
			else if(action.equals(SUSPEND_DOWNLOAD))
				suspendDownloadSites();
		}
	};
	/**
	 * This is the object that receives interactions from clients.
	 */
	private IBinder mBinder = new IDownloadService.Stub() {
		public void addDownloadSite(int type,String siteId, String siteName, String siteUrl ,int headlineCount, boolean withImage){
			DownloadService.this.addDownloadSite(type,siteId, siteName, siteUrl, headlineCount, withImage);
		}
		public void cancelDownloadSite(String siteId) {
			DownloadService.this.cancelDownloadSite(siteId);
		}
		public int getStatus(String siteId) {
			return DownloadService.this.getStatus(siteId);
		}
		public long getTotalBytes(String siteId) {
			return DownloadService.this.getTotalBytes(siteId);
		}
		public long getReceivedBytes(String siteId) {
			return DownloadService.this.getReceivedBytes(siteId);
		}

	};

	/**
	 * One site download. status stays 0 (PENDING) until run sets RECEIVING, and cancelDownloadSite
	 * marks only threads that have reached RECEIVING. totalBytes and receivedBytes are written by
	 * onProgress and read by the getters.
	 */
	class DownloadThread extends Thread {
		Site mSite;
		int mHeadlineCount;
		boolean mWithImage;
		int status;
		long totalBytes = 0;
		long receivedBytes = 0;
		/**
		 * A zero-length array used only as the monitor for status.
		 */
		byte[] statusLock = new byte[0];
		public DownloadThread(Site site, int headlineCount, boolean withImage) {
			mSite = site;
			mHeadlineCount = headlineCount;
			mWithImage = withImage;
		}
		public void run() {
			synchronized (statusLock) {
				status = RECEIVING;
			}
			try {
				// Registering the service as listener routes both progress and cancels through
				// onProgress.
				mSite.setOfflineFileDownloadProgressListener(DownloadService.this);
				mSite.downloadOfflineFile(mHeadlineCount, mWithImage);
			} catch (Exception e) {
				e.printStackTrace();
				// A cancel has already set CANCELED. Keeping it sends the thread to
				// onDownloadCanceled instead of reporting an error.
				if (status != CANCELED) {
					status = ERROR;
				}
			}
			// The final branch is taken under the service lock and then statusLock, the order
			// cancelDownloadSite takes them in, so a concurrent cancel is either fully seen or not
			// seen at all.
			synchronized (DownloadService.this) {
				synchronized (statusLock) {
					if (status == CANCELED ) {
						DownloadService.this.onDownloadCanceled(this);
					}else {
						// A normal return becomes FINISHED, while an ERROR set in the catch is
						// kept.
						if (status != ERROR)
							status = FINISHED;

						DownloadService.this.onDownloadFinished(this);
					}
				}
			}

		}
	}
}
