/*
 * Keeps a singleton set of visited-link tags in memory and mirrors new ones to the visit record
 * content provider. Links are normalized by turning "&amp;" into "&" and removing "&fuv="
 * parameters, then hashed with Utils.md5, and the digest from index 22 on becomes the tag.
 * addVisitRecord queues each new tag and wakes AutoSaveThread, which writes the queue through
 * saveVisitRecords. startAutoSave must run first to set the resolver, and loadVisitRecords fills
 * the map from stored rows once.
 */
package com.zentetec.handlenews;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.i9i8.provider.Nanopage;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VisitRecordManager {
	private static final String LOG_TAG = "VisitRecordManager";
	public ContentResolver mContentResolver = null;
	/**
	 * Removes "&fuv=" together with its whole value, so "&fuv=12" leaves nothing.
	 */
	private static Pattern fuvPattern = Pattern.compile("&fuv=[^&]*");
	/**
	 * Maps each tag to 1; only the keys are used.
	 */
	private HashMap<String, Integer> mVisitedTags = null;
	/**
	 * Tags added since the last save; the list is also the lock that guards the queue during a
	 * save.
	 */
	private ArrayList<String> mNewVisitedArticles = null;
	private boolean mIsVisitTagsLoaded = false;
	/**
	 * Zero-length array used only as a monitor for waking the saver thread.
	 */
	private byte[] isDirtyLock = new byte[0];
	AutoSaveThread saveThread = null;
	
	private static VisitRecordManager instance = new VisitRecordManager();
	
	private VisitRecordManager() {
		mVisitedTags = new HashMap<String, Integer>();
		mNewVisitedArticles = new ArrayList<String>();
	}

	public void addVisitRecord(String link) {
	
		link = link.replace("&amp;", "&");

		Matcher m = fuvPattern.matcher(link);
		if (m.find()) { // 去掉fuv参数
			link = m.replaceAll("");
		}

		String tag;
		try {
			// Only the digest from index 22 onward is kept, here and in isVisited, so the two must
			// use the same cut.
			tag = Utils.md5(link).substring(22);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		// A tag already in the map is neither queued nor saved again.
		if (!mVisitedTags.containsKey(tag)) {
			mVisitedTags.put(tag, 1);
			synchronized (mNewVisitedArticles) {
				mNewVisitedArticles.add(tag);
				// notify is called while the queue lock is held, so the woken saver blocks in
				// saveVisitRecords until this add returns.
				synchronized (isDirtyLock) {
					isDirtyLock.notify();
				}
			}
		}
	}

	/**
	 * Applies the same normalization and tag cut as addVisitRecord, and returns false if hashing
	 * throws.
	 */
	public boolean isVisited(String link) {
		boolean found = false;
		try {
			link = link.replace("&amp;", "&");

			Matcher m = fuvPattern.matcher(link);
			if (m.find()) { // 去掉fuv参数
				link = m.replaceAll("");
			}

			String tag = Utils.md5(link).substring(22);
			found = mVisitedTags.containsKey(tag);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return found;
	}
	
	/**
	 * Only the first call sets the resolver and starts the thread; later calls do nothing, even
	 * with another context.
	 */
	public void startAutoSave(Context context) {
		if (saveThread == null) {
            mContentResolver = context.getContentResolver();
            saveThread = new AutoSaveThread();
            saveThread.start();
		}
		
	}

	/**
	 * Replaces the map with one built from every stored article_id. The loaded flag is set even
	 * when the query fails, so loading is never retried.
	 */
	public void loadVisitRecords(ContentResolver contentResolver) {
		if (!mIsVisitTagsLoaded) {
			try {
				mVisitedTags = new HashMap<String, Integer>();

				Cursor c = contentResolver.query(Nanopage.VisitRecord.CONTENT_URI,
						new String[] { "article_id" }, null, new String[] {}, null);

				if (c != null && c.getCount() > 0) {
					int count = c.getCount();
					c.moveToFirst();
					do {
						String tag = c.getString(c.getColumnIndexOrThrow("article_id"));
						mVisitedTags.put(tag, 1);
					} while (c.moveToNext());
				}

				c.close();
			} catch (Exception e) {
				Utils.logException(e);
				e.printStackTrace();
			}
			mIsVisitTagsLoaded = true;
		}
	}


	public void saveVisitRecords(ContentResolver contentResolver) {

		Log.v(LOG_TAG, "enter saveVisitedRecords");
		// 如果有未保存的已访问链接,则写入到数据库
		synchronized (mNewVisitedArticles) {
			if (mNewVisitedArticles.size() > 0) {
				try {
					Log.v(LOG_TAG, "try to save visited records");
					Cursor c = contentResolver.query(Nanopage.VisitRecord.CONTENT_URI,
							new String[] { "_id", "article_id" }, null,
							new String[] {}, null);

					if (c != null) {
						int count = c.getCount();
						// Trims the table toward MAX_VISITE_RECORD_COUNT. Example: 98 stored, 5
						// new and a maximum of 100 give needRemove 3. The cursor then moves to row
						// 3, and rows whose _id is below that row's _id are deleted, which is the
						// first three when rows come back in ascending _id order.
						int needRemove = count
								+ mNewVisitedArticles.size()
								- Constants.MAX_VISITE_RECORD_COUNT;

						if (needRemove > 0) {
							c.moveToPosition(needRemove);
							int _id = c
									.getInt(c.getColumnIndexOrThrow("_id"));
							c.close();
							contentResolver.delete(Nanopage.VisitRecord.CONTENT_URI,
									"_id<?", new String[] { _id + "" });
						} else {
							c.close();
						}

						// A failed insert is logged and skipped. The queue is cleared after the
						// loop either way, so failed tags are not retried.
						for (String str : mNewVisitedArticles) {
							try {
								ContentValues values = new ContentValues();
								values.put("article_id", str);
								values.put("is_visited", 1);
								contentResolver.insert(Nanopage.VisitRecord.CONTENT_URI, values);
							} catch (Exception e) {
								e.printStackTrace();
								Log.e(LOG_TAG, "save visite record to database error");
							}
						}
						mNewVisitedArticles.clear();
					}
					Log.v(LOG_TAG, "visite records save finished");

				} catch (Exception e) {
					Utils.logException(e);
					e.printStackTrace();
				}
			}
		}
	
	}
	
	public static synchronized VisitRecordManager getInstance() {
		return instance;
	}
	
	
	/**
	 * Loops forever, waiting for a notify and then saving. An interrupt is printed and also leads
	 * to a save.
	 */
	class AutoSaveThread extends Thread {
		@Override
		public void run() {
			while (true) {
				try {
					synchronized (isDirtyLock) {
						isDirtyLock.wait();
					}

				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				saveVisitRecords(mContentResolver);
			}
		}
		
	}

}
