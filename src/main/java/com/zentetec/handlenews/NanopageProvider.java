/*
 * Serves one SQLite database, nanopage.db, through a ContentProvider whose tables are reached by
 * content URIs under the authority com.zentetec.handlenews.provider. A static UriMatcher turns
 * each URI into an int code, and insert, query and getTableAndWhere switch on that code to pick
 * the table, adding an _id or aggregation_id condition taken from the URI path for single-row and
 * nested forms. For most tables, insert first looks for an existing row by a natural key and
 * returns that row's _id instead of adding a second row. Query joins some pairs of tables, such as
 * headlines with snippets and statuses with users, while update and delete act on one table
 * through getTableAndWhere and a shared out-parameter object that they lock. DatabaseHelper builds
 * the schema on a fresh file and brings an older stored version forward by creating the missing
 * tables or by dropping and rebuilding them.
 */
package com.zentetec.handlenews;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Content provider for authority com.zentetec.handlenews.provider over the single SQLite file
 * nanopage.db. Each table has a collection URI, and most also have a "/#" single-row URI; insert
 * works on collection URIs only.
 */
public class NanopageProvider extends ContentProvider {
	private static final String TAG = "NanopageProvider";
	private static final String DATABASE_NAME = "nanopage.db";
	/**
	 * Android calls DatabaseHelper.onUpgrade with the stored number as oldVersion when this value
	 * is higher than the version on disk. If this is raised without adding a case for 24, that
	 * version falls into the default branch, which drops the tables and rebuilds them.
	 */
	private static final int DATABASE_VERSION = 24;
	
	/**
	 * Each table name is used both as the SQL table name and as the first URI path segment
	 * registered in the static block, so renaming one changes the stored table and the URIs that
	 * callers must use.
	 */
	private static final String VISIT_RECORD_TABLE_NAME = "visite_record";
	private static final String SITE_TABLE_NAME = "site";
	private static final String FEED_SITE_TABLE_NAME = "feed_site";
	private static final String IMAGE_RESOURCE_TABLE_NAME = "image_resource";
	private static final String HISTORY_ITEM_TABLE_NAME = "history_item";
	private static final String DOWNLOADING_SITE_TABLE_NAME = "downloading_site";
	private static final String LINK_SNIPPET_TABLE_NAME = "link_snippet";
	private static final String HEADLINE_ITEM_TABLE_NAME = "headline_item";
	/**
	 * Public, unlike the other table names, so code outside this class can refer to the stock
	 * table.
	 */
	public static final String STOCK_TABLE_NAME = "stock";
	private static final String MY_STOCK_TABLE_NAME = "my_stock";
	private static final String FAV_TABLE_NAME = "fav";
	private static final String AGGREGATION_TABLE_NAME = "aggregation";
	private static final String AGGREGATION_ITEM_TABLE_NAME = "aggregation_item";
	private static final String KEYWORD_TABLE_NAME = "keyword";
	private static final String WEIBO_STATUS_TABLE_NAME = "weibo_status";
	private static final String WEIBO_USER_TABLE_NAME = "weibo_user";
	private static final String WEIBO_MUTE_USER_TABLE_NAME = "weibo_mute_user";
	
	/**
	 * Used only in the DROP statements in onUpgrade; no URI or create method refers to it.
	 */
	private static final String ISSUE_TABLE_NAME = "issue";

	/**
	 * Shared by all instances of the provider; it is filled once in the static block and only read
	 * afterwards.
	 */
	private static final UriMatcher URI_MATCHER;
	
	/**
	 * Codes returned by URI_MATCHER.match. Each must be distinct, because every switch below picks
	 * its branch by this value alone. Where a table has a "/#" single-row form, that code is the
	 * collection code plus one.
	 */
	private static final int VISITE_RECORD = 182;
	private static final int SITE = 190;
	private static final int SITE_ID = 191;
	private static final int FEED_SITE = 192;
	private static final int FEED_SITE_ID =193;
	private static final int IMAGE_RESOURCE = 200;
	private static final int IMAGE_RESOURCE_ID = 201;
	private static final int HISTORY_ITEM = 210;
	private static final int HISTORY_ITEM_ID = 211;
	private static final int DOWNLOADING_SITE = 220;
	private static final int DOWNLOADING_SITE_ID = 221;
	private static final int LINK_SNIPPET = 230;
	private static final int LINK_SNIPPET_ID = 231;
	private static final int HEADLINE_ITEM = 240;
	private static final int HEADLINE_ITEM_ID = 241;
	private static final int STOCK = 250;
	private static final int STOCK_ID = 251;
	private static final int MY_STOCK = 252;
	private static final int MY_STOCK_ID = 253;
	private static final int FAV = 260;
	private static final int FAV_ID = 261;
	private static final int AGGREGATION = 270;
	private static final int AGGREGATION_ID = 271;
	private static final int AGGREGATION_ID_ITEM = 272;
	private static final int AGGREGATION_ID_ITEM_ID = 273;
	private static final int KEYWORD = 280;
	private static final int KEYWORD_ID = 281;
	private static final int WEIBO_STATUS = 290;
	private static final int WEIBO_STATUS_ID = 291;
	private static final int WEIBO_USER = 300;
	private static final int WEIBO_USER_ID = 301;
	private static final int WEIBO_MUTE_USER = 310;
	
	/**
	 * Out parameter that getTableAndWhere fills: table gets the one table to change, and where
	 * gets the combined selection, which may be null to mean every row.
	 */
	private static final class GetTableAndWhereOutParameter {
		public String table;
		public String where;
	}
	/**
	 * One instance shared by every update and delete call on any thread. Callers hold its monitor
	 * from the moment it is filled until the database call has read it; otherwise another thread
	 * could overwrite table or where in between.
	 */
	static final GetTableAndWhereOutParameter sGetTableAndWhereParam = new GetTableAndWhereOutParameter();
	
	static {
		// With NO_MATCH, a URI that is not registered matches as -1, which falls to the default
		// branch of each switch and throws.
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		
		// The "#" wildcard matches only a numeric segment, so /site/7 gives SITE_ID and /site/abc
		// matches nothing. Code below relies on this when it parses path segment 1 or places it
		// into SQL as a number.
		URI_MATCHER.addURI("com.zentetec.handlenews.provider",SITE_TABLE_NAME,SITE);
		URI_MATCHER.addURI("com.zentetec.handlenews.provider",SITE_TABLE_NAME + "/#",SITE_ID);
		URI_MATCHER.addURI("com.zentetec.handlenews.provider",FEED_SITE_TABLE_NAME,FEED_SITE);
		URI_MATCHER.addURI("com.zentetec.handlenews.provider",FEED_SITE_TABLE_NAME + "/#",FEED_SITE_ID);
		URI_MATCHER.addURI("com.zentetec.handlenews.provider", VISIT_RECORD_TABLE_NAME, VISITE_RECORD);
		URI_MATCHER.addURI("com.zentetec.handlenews.provider", IMAGE_RESOURCE_TABLE_NAME, IMAGE_RESOURCE);
		URI_MATCHER.addURI("com.zentetec.handlenews.provider", IMAGE_RESOURCE_TABLE_NAME + "/#", IMAGE_RESOURCE_ID);
		URI_MATCHER.addURI("com.zentetec.handlenews.provider", HISTORY_ITEM_TABLE_NAME, HISTORY_ITEM);
		URI_MATCHER.addURI("com.zentetec.handlenews.provider", HISTORY_ITEM_TABLE_NAME + "/#", HISTORY_ITEM_ID);
		URI_MATCHER.addURI("com.zentetec.handlenews.provider", DOWNLOADING_SITE_TABLE_NAME, DOWNLOADING_SITE);
		URI_MATCHER.addURI("com.zentetec.handlenews.provider", DOWNLOADING_SITE_TABLE_NAME + "/#", DOWNLOADING_SITE_ID);
		URI_MATCHER.addURI("com.zentetec.handlenews.provider", LINK_SNIPPET_TABLE_NAME, LINK_SNIPPET);
		URI_MATCHER.addURI("com.zentetec.handlenews.provider", LINK_SNIPPET_TABLE_NAME + "/#", LINK_SNIPPET_ID);
		URI_MATCHER.addURI("com.zentetec.handlenews.provider", HEADLINE_ITEM_TABLE_NAME, HEADLINE_ITEM);
		URI_MATCHER.addURI("com.zentetec.handlenews.provider", HEADLINE_ITEM_TABLE_NAME + "/#", HEADLINE_ITEM_ID);
		URI_MATCHER.addURI("com.zentetec.handlenews.provider", STOCK_TABLE_NAME, STOCK);
		URI_MATCHER.addURI("com.zentetec.handlenews.provider", STOCK_TABLE_NAME + "/#", STOCK_ID);
		URI_MATCHER.addURI("com.zentetec.handlenews.provider", MY_STOCK_TABLE_NAME, MY_STOCK);
		URI_MATCHER.addURI("com.zentetec.handlenews.provider", MY_STOCK_TABLE_NAME + "/#", MY_STOCK_ID);
		URI_MATCHER.addURI("com.zentetec.handlenews.provider", FAV_TABLE_NAME, FAV);
		URI_MATCHER.addURI("com.zentetec.handlenews.provider", FAV_TABLE_NAME + "/#", FAV_ID);
		URI_MATCHER.addURI("com.zentetec.handlenews.provider", AGGREGATION_TABLE_NAME, AGGREGATION);
		URI_MATCHER.addURI("com.zentetec.handlenews.provider", AGGREGATION_TABLE_NAME + "/#", AGGREGATION_ID);
		// Nested item URIs: /aggregation/5/item has the path segments aggregation, 5 and item, so
		// segment 1 holds the aggregation id; /aggregation/5/item/9 adds the item _id as segment
		// 3.
		URI_MATCHER.addURI("com.zentetec.handlenews.provider", AGGREGATION_TABLE_NAME + "/#/item", AGGREGATION_ID_ITEM);
		URI_MATCHER.addURI("com.zentetec.handlenews.provider", AGGREGATION_TABLE_NAME + "/#/item/#", AGGREGATION_ID_ITEM_ID);
		URI_MATCHER.addURI("com.zentetec.handlenews.provider", KEYWORD_TABLE_NAME, KEYWORD);
		URI_MATCHER.addURI("com.zentetec.handlenews.provider", KEYWORD_TABLE_NAME + "/#", KEYWORD_ID);
		URI_MATCHER.addURI("com.zentetec.handlenews.provider", WEIBO_STATUS_TABLE_NAME, WEIBO_STATUS);
		URI_MATCHER.addURI("com.zentetec.handlenews.provider", WEIBO_STATUS_TABLE_NAME + "/#", WEIBO_STATUS_ID);
		URI_MATCHER.addURI("com.zentetec.handlenews.provider", WEIBO_USER_TABLE_NAME, WEIBO_USER);
		URI_MATCHER.addURI("com.zentetec.handlenews.provider", WEIBO_USER_TABLE_NAME + "/#", WEIBO_USER_ID);
		// The mute-user table is reachable only as a collection; it has no single-row URI.
		URI_MATCHER.addURI("com.zentetec.handlenews.provider", WEIBO_MUTE_USER_TABLE_NAME, WEIBO_MUTE_USER);
	}
	
	/**
	 * Created in onCreate; update and delete check it for null before use.
	 */
	private DatabaseHelper mOpenHelper;
	
	
	@Override
	public boolean onCreate() {
		// SQLiteOpenHelper does not open the file at construction, so creating or upgrading the
		// database happens on the first getReadableDatabase or getWritableDatabase call, not here.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}
	
	/**
	 * Adds a row through a collection URI and returns that URI with the row _id appended, or null
	 * when no positive row id comes back. For most tables the row is first looked up by a natural
	 * key. No match inserts the values. One match returns the existing _id and leaves that row
	 * unchanged, ignoring the new values. More than one match yields null. Observers of the passed
	 * URI are notified only when a URI is returned.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		int match = URI_MATCHER.match(uri);
		Uri loadedUri = null;
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		
		// A null ContentValues is replaced by an empty one, so the getAsString lookups below
		// return null instead of throwing.
		if (initialValues == null) {
			initialValues = new ContentValues();
		}
		
		switch (match) {
		case SITE: {
			// Check for no duplication
			String siteId = initialValues.getAsString("site_id");
			// Duplicate check on site_id, a column the site table also guards with a unique index.
			// Every create method declares _id first, so with no projection column 0 is _id, and
			// c.getLong(0) returns the existing row's id.
			Cursor c = db.query(SITE_TABLE_NAME, null, "site_id=?", new String[]{siteId}, null, null, null);
			long rowId;
			try {
				// Example: with no row whose site_id is "abc", the values are inserted and the new
				// _id, say 12, is used. With one matching row whose _id is 4, 4 is returned and
				// nothing is written. With two matching rows, an error is logged and -1 is used,
				// so the caller gets null.
				switch (c.getCount()) {
				case 0: 
					rowId = db.insert(SITE_TABLE_NAME, null, initialValues); 
					break;
				case 1:
					c.moveToFirst();
					rowId = c.getLong(0);
					break;
				default:
					Log.e(TAG,"Multiple entries in table site for site_id " + siteId);
					rowId = -1;
					break;
				}
			} finally {
				// The cursor is closed in finally, so it is released even if the insert throws.
				if (c != null)
					c.close();
			}
			if (rowId > 0) {
				loadedUri = ContentUris.withAppendedId(uri, rowId);
			}
			}
			break;
		case FEED_SITE: {
			// Check for no duplication
			String siteId = initialValues.getAsString("site_id");
			// Same lookup-then-insert as site, on feed_site keyed by site_id. feed_site has no
			// unique index, so this check alone keeps a site_id from repeating.
			Cursor c = db.query(FEED_SITE_TABLE_NAME, null, "site_id=?", new String[]{siteId}, null, null, null);
			long rowId;
			try {
				switch (c.getCount()) {
				case 0: 
					rowId = db.insert(FEED_SITE_TABLE_NAME, null, initialValues); 
					break;
				case 1:
					c.moveToFirst();
					rowId = c.getLong(0);
					break;
				default:
					Log.e(TAG,"Multiple entries in table feed_site for site_id " + siteId);
					rowId = -1;
					break;
				}
			} finally {
				if (c != null)
					c.close();
			}
			if (rowId > 0) {
				loadedUri = ContentUris.withAppendedId(uri, rowId);
			}
			}
			break;
		case VISITE_RECORD:
		{
			String articleId = initialValues.getAsString("article_id");
			// String.valueOf turns a missing article_id into the text "null", which is then
			// matched literally. visite_record also has a unique index on article_id.
			Cursor c = db.query(VISIT_RECORD_TABLE_NAME, null, "article_id=?", new String[]{String.valueOf(articleId)}, null, null, null);
			long rowId;
			try {
				switch (c.getCount()) {
				case 0: 
					rowId = db.insert(VISIT_RECORD_TABLE_NAME, null, initialValues); 
					break;
				case 1:
					c.moveToFirst();
					rowId = c.getLong(0);
					break;
				default:
					Log.e(TAG,"Multiple entries in table visite_record for article_id " + articleId);
					rowId = -1;
					break;
				}
			} finally {
				if (c != null)
					c.close();
			}
			if (rowId > 0) {
				loadedUri = ContentUris.withAppendedId(uri, rowId);
			}
		}
		break;
		case IMAGE_RESOURCE: {
			String resourceId = initialValues.getAsString("resource_id");
			// Keyed by resource_id, which image_resource also protects with a unique index.
			Cursor c = db.query(IMAGE_RESOURCE_TABLE_NAME, 
							null, 
							"resource_id=?", 
							new String[]{String.valueOf(resourceId)}, 
							null, 
							null, 
							null);
			long rowId;
			try {
				switch (c.getCount()) {
				case 0: 
					rowId = db.insert(IMAGE_RESOURCE_TABLE_NAME, null, initialValues); 
					break;
				case 1:
					c.moveToFirst();
					rowId = c.getLong(0);
					break;
				default:
					Log.e(TAG,new StringBuilder("Multiple entries in table image_resource for resource_id ").append(resourceId).toString());
					rowId = -1;
					break;
				}
			} finally {
				if (c != null)
					c.close();
			}
			if (rowId > 0) {
				loadedUri = ContentUris.withAppendedId(uri, rowId);
			}
			}
			break;
		case HISTORY_ITEM: {
			
			String url = initialValues.getAsString("url");
			// Keyed by url. Unlike most branches, several matching rows give -1 without a log
			// message.
			Cursor c = db.query(HISTORY_ITEM_TABLE_NAME, 
							null, 
							"url=?", 
							new String[]{url}, 
							null, 
							null, 
							null);
			long rowId;
			try {
				switch (c.getCount()) {
				case 0: 
					rowId = db.insert(HISTORY_ITEM_TABLE_NAME, null, initialValues); 
					break;
				case 1:
					c.moveToFirst();
					rowId = c.getLong(0);
					break;
				default:
					rowId = -1;
					break;
				}
			} finally {
				if (c != null)
					c.close();
			}
			if (rowId > 0) {
				loadedUri = ContentUris.withAppendedId(uri, rowId);
			}
			}
			break;
		case DOWNLOADING_SITE: {
			
			String siteId = initialValues.getAsString("site_id");
			// Keyed by site_id, backed by the unique downloading_site_id index. Several matches
			// also return -1 without a log message.
			Cursor c = db.query(DOWNLOADING_SITE_TABLE_NAME, 
							null, 
							"site_id=?", 
							new String[]{siteId}, 
							null, 
							null, 
							null);
			long rowId;
			try {
				switch (c.getCount()) {
				case 0: 
					rowId = db.insert(DOWNLOADING_SITE_TABLE_NAME, null, initialValues); 
					break;
				case 1:
					c.moveToFirst();
					rowId = c.getLong(0);
					break;
				default:
					rowId = -1;
					break;
				}
			} finally {
				if (c != null)
					c.close();
			}
			if (rowId > 0) {
				loadedUri = ContentUris.withAppendedId(uri, rowId);
			}
			}
			break;
		case LINK_SNIPPET: {
			
			String url = initialValues.getAsString("url");
			// Keyed by url, backed by the unique link_snippet_url index. Query's headline join
			// matches headline rows against this column.
			Cursor c = db.query(LINK_SNIPPET_TABLE_NAME, 
							null, 
							"url=?", 
							new String[]{url}, 
							null, 
							null, 
							null);
			long rowId;
			try {
				switch (c.getCount()) {
				case 0: 
					rowId = db.insert(LINK_SNIPPET_TABLE_NAME, null, initialValues); 
					break;
				case 1:
					c.moveToFirst();
					rowId = c.getLong(0);
					break;
				default:
					Log.e(TAG, "Multiple entries in table link_snippet");
					rowId = -1;
					break;
				}
			} finally {
				if (c != null)
					c.close();
			}
			if (rowId > 0) {
				loadedUri = ContentUris.withAppendedId(uri, rowId);
			}
			}
			break;
		case HEADLINE_ITEM: {
			
			String type = initialValues.getAsString("type");
			String fid = initialValues.getAsString("fid");
			String snippetUrl = initialValues.getAsString("snippet_url");
			// A headline is identified by the three values type, fid and snippet_url together, so
			// one snippet may appear once for each type and fid pair. headline_item has no index
			// enforcing this.
			Cursor c = db.query(HEADLINE_ITEM_TABLE_NAME, 
							null, 
							"type=? AND fid=? AND snippet_url=?", 
							new String[]{type,fid,snippetUrl}, 
							null, 
							null, 
							null);
			long rowId;
			try {
				switch (c.getCount()) {
				case 0: 
					rowId = db.insert(HEADLINE_ITEM_TABLE_NAME, null, initialValues); 
					break;
				case 1:
					c.moveToFirst();
					rowId = c.getLong(0);
					break;
				default:
					Log.e(TAG, "Multiple entries in table headline_item");
					rowId = -1;
					break;
				}
			} finally {
				if (c != null)
					c.close();
			}
			if (rowId > 0) {
				loadedUri = ContentUris.withAppendedId(uri, rowId);
			}
			}
			break;
		case STOCK: {
			// Check for no duplication
			String stockCode = initialValues.getAsString("stock_code");
			// Keyed by stock_code, which has a unique index. Query joins my_stock rows to these
			// codes through stock_id.
			Cursor c = db.query(STOCK_TABLE_NAME, null, "stock_code=?", new String[]{stockCode}, null, null, null);
			long rowId;
			try {
				switch (c.getCount()) {
				case 0: 
					rowId = db.insert(STOCK_TABLE_NAME, null, initialValues); 
					break;
				case 1:
					c.moveToFirst();
					rowId = c.getLong(0);
					break;
				default:
					Log.e(TAG,"Multiple entries in table stock for stock_code " + stockCode);
					rowId = -1;
					break;
				}
			} finally {
				if (c != null)
					c.close();
			}
			if (rowId > 0) {
				loadedUri = ContentUris.withAppendedId(uri, rowId);
			}
			}
			break;
		case MY_STOCK: {
			// Check for no duplication
			String stockId = initialValues.getAsString("stock_id");
			// Keyed by stock_id, so through this path a stock code can appear in my_stock at most
			// once.
			Cursor c = db.query(MY_STOCK_TABLE_NAME, null, "stock_id=?", new String[]{stockId}, null, null, null);
			long rowId;
			try {
				switch (c.getCount()) {
				case 0: 
					rowId = db.insert(MY_STOCK_TABLE_NAME, null, initialValues); 
					break;
				case 1:
					c.moveToFirst();
					rowId = c.getLong(0);
					break;
				default:
					Log.e(TAG,"Multiple entries in table my_stock for stock_id " + stockId);
					rowId = -1;
					break;
				}
			} finally {
				if (c != null)
					c.close();
			}
			if (rowId > 0) {
				loadedUri = ContentUris.withAppendedId(uri, rowId);
			}
			}
			break;
		case FAV: {
			
			String type = initialValues.getAsString("type");
			String fid = initialValues.getAsString("fid");
			// A favourite is identified by the pair type and fid; no index on fav enforces this.
			Cursor c = db.query(FAV_TABLE_NAME, 
							null, 
							"type=? AND fid=?", 
							new String[]{type,fid}, 
							null, 
							null, 
							null);
			long rowId;
			try {
				switch (c.getCount()) {
				case 0: 
					rowId = db.insert(FAV_TABLE_NAME, null, initialValues); 
					break;
				case 1:
					c.moveToFirst();
					rowId = c.getLong(0);
					break;
				default:
					Log.e(TAG, "Multiple entries in table fav");
					rowId = -1;
					break;
				}
			} finally {
				if (c != null)
					c.close();
			}
			if (rowId > 0) {
				loadedUri = ContentUris.withAppendedId(uri, rowId);
			}
			}
			break;
		case AGGREGATION: {
				
				// Aggregations are inserted without a duplicate check, so every call adds a row.
				long rowId = db.insert(AGGREGATION_TABLE_NAME, null, initialValues);
				if (rowId > 0) {
					loadedUri = ContentUris.withAppendedId(uri, rowId);
				}
			}
			break;
		case AGGREGATION_ID:
		case AGGREGATION_ID_ITEM:
			{
				// Segment 1 is the aggregation id from the URI, for example 5 in
				// /aggregation/5/item. The "#" pattern guarantees that it parses as a long.
				Long aggregationId = Long.parseLong(uri.getPathSegments().get(1));
				// The caller's values are copied before aggregation_id is added, so the
				// ContentValues passed in is left unchanged. Any aggregation_id in it is replaced
				// by the one from the URI.
				ContentValues values = new ContentValues(initialValues);
				values.put("aggregation_id", aggregationId);
				// Naming aggregation_id as the null-column hack lets an otherwise empty insert
				// succeed. The unique aggregation_site index rejects a second item with the same
				// aggregation_id and site_id; insert then returns -1 and the caller gets null.
				long rowId = db.insert(AGGREGATION_ITEM_TABLE_NAME, "aggregation_id" , values);
				if (rowId > 0) {
					// Example: inserting through /aggregation/5/item and getting row id 12 returns
					// /aggregation/5/item/12, which matches AGGREGATION_ID_ITEM_ID.
					loadedUri = ContentUris.withAppendedId(uri, rowId);
				}
			}
			break;
		case KEYWORD: {
			// Check for no duplication
			String name = initialValues.getAsString("keyword_name");
			// Keyed by keyword_name. The keyword table has no index, so this lookup is the only
			// guard against a repeated name.
			Cursor c = db.query(KEYWORD_TABLE_NAME, null, "keyword_name=?", new String[]{name}, null, null, null);
			long rowId;
			try {
				switch (c.getCount()) {
				case 0: 
					rowId = db.insert(KEYWORD_TABLE_NAME, null, initialValues); 
					break;
				case 1:
					c.moveToFirst();
					rowId = c.getLong(0);
					break;
				default:
					Log.e(TAG,"Multiple entries in table keyword for name  " + name);
					rowId = -1;
					break;
				}
			} finally {
				if (c != null)
					c.close();
			}
			if (rowId > 0) {
				loadedUri = ContentUris.withAppendedId(uri, rowId);
			}
			}
			break;
		case WEIBO_STATUS: {
			// Check for no duplication
			String statusId = initialValues.getAsString("status_id");
			String timeline = initialValues.getAsString("timeline");
			// Keyed by the pair status_id and timeline, the same columns as the unique
			// weibo_status_id index, so one status may be stored once for each timeline.
			Cursor c = db.query(WEIBO_STATUS_TABLE_NAME, null, "status_id=? AND timeline=?", new String[]{statusId,timeline}, null, null, null);
			long rowId;
			try {
				switch (c.getCount()) {
				case 0: 
					rowId = db.insert(WEIBO_STATUS_TABLE_NAME, null, initialValues); 
					break;
				case 1:
					c.moveToFirst();
					rowId = c.getLong(0);
					break;
				default:
					Log.e(TAG,"Multiple entries in table weibo_status for status id  " + statusId);
					rowId = -1;
					break;
				}
			} finally {
				if (c != null)
					c.close();
			}
			if (rowId > 0) {
				loadedUri = ContentUris.withAppendedId(uri, rowId);
			}
			}
			break;
		case WEIBO_USER: {
			// Check for no duplication
			String userId = initialValues.getAsString("user_id");
			// Keyed by user_id. The index on weibo_user.user_id is not unique, so only this lookup
			// prevents repeats.
			Cursor c = db.query(WEIBO_USER_TABLE_NAME, null, "user_id=?", new String[]{userId}, null, null, null);
			long rowId;
			try {
				switch (c.getCount()) {
				case 0: 
					rowId = db.insert(WEIBO_USER_TABLE_NAME, null, initialValues); 
					break;
				case 1:
					c.moveToFirst();
					rowId = c.getLong(0);
					break;
				default:
					Log.e(TAG,"Multiple entries in table weibo_user for user id  " + userId);
					rowId = -1;
					break;
				}
			} finally {
				if (c != null)
					c.close();
			}
			if (rowId > 0) {
				loadedUri = ContentUris.withAppendedId(uri, rowId);
			}
			}
			break;
		case WEIBO_MUTE_USER: {
			// Check for no duplication
			String userId = initialValues.getAsString("user_id");
			// Keyed by user_id, whose index on weibo_mute_user is not unique either, so repeats
			// are kept out only here.
			Cursor c = db.query(WEIBO_MUTE_USER_TABLE_NAME, null, "user_id=?", new String[]{userId}, null, null, null);
			long rowId;
			try {
				switch (c.getCount()) {
				case 0: 
					rowId = db.insert(WEIBO_MUTE_USER_TABLE_NAME, null, initialValues); 
					break;
				case 1:
					c.moveToFirst();
					rowId = c.getLong(0);
					break;
				default:
					Log.e(TAG,"Multiple entries in table weibo_mute_user for user id  " + userId);
					rowId = -1;
					break;
				}
			} finally {
				if (c != null)
					c.close();
			}
			if (rowId > 0) {
				loadedUri = ContentUris.withAppendedId(uri, rowId);
			}
			}
			break;
		default:
			// Unmatched URIs throw here, and so do single-row URIs other than the aggregation
			// ones.
			throw new UnsupportedOperationException("Invalid URI " + uri);
		}
		
		if (loadedUri != null) {
			// Observers are notified on the URI that was passed in, not on the returned URI with
			// the row id.
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return loadedUri;
	}

	/**
	 * Builds a SQLiteQueryBuilder for the matched URI. A collection URI selects a whole table, a
	 * "/#" URI adds an _id condition, and some codes join two tables. The builder combines any
	 * condition appended here with the caller's selection as (appended) AND (selection), then runs
	 * it with the caller's projection, arguments and sort order.
	 */
	@Override
	public Cursor query(Uri uri, String[] projectionIn, String selection,
			String[] selectionArgs, String sortOrder) {
		int match = URI_MATCHER.match(uri);
		
		Cursor c;
		String groupBy = null;
		// Generate the body of the query.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch(match) {
		case SITE:
			qb.setTables(SITE_TABLE_NAME);
			break;
		case SITE_ID:
			qb.setTables(SITE_TABLE_NAME);
			// The id segment is placed straight into the SQL text; it holds only digits because
			// the "/#" pattern matched.
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case FEED_SITE:
			qb.setTables(FEED_SITE_TABLE_NAME);
			break;
		case FEED_SITE_ID:
			qb.setTables(FEED_SITE_TABLE_NAME);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case VISITE_RECORD:
			qb.setTables(VISIT_RECORD_TABLE_NAME);
			break;
		case IMAGE_RESOURCE:
			qb.setTables(IMAGE_RESOURCE_TABLE_NAME);
			break;
		case IMAGE_RESOURCE_ID:
			qb.setTables(IMAGE_RESOURCE_TABLE_NAME);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case HISTORY_ITEM:
			qb.setTables(HISTORY_ITEM_TABLE_NAME);
			break;
		case HISTORY_ITEM_ID:
			qb.setTables(HISTORY_ITEM_TABLE_NAME);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case DOWNLOADING_SITE:
			qb.setTables(DOWNLOADING_SITE_TABLE_NAME);
			break;
		case DOWNLOADING_SITE_ID:
			qb.setTables(DOWNLOADING_SITE_TABLE_NAME);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case LINK_SNIPPET:
			qb.setTables(LINK_SNIPPET_TABLE_NAME);
			break;
		case LINK_SNIPPET_ID:
			qb.setTables(LINK_SNIPPET_TABLE_NAME);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case HEADLINE_ITEM:
			// Both joined tables have an _id column, so a bare "_id" would be ambiguous. It is
			// rewritten as headline_item._id AS _id so the cursor still has a plain _id column.
			// The caller's projection array is changed in place, and a null projection returns
			// every column of both tables.
			if (projectionIn != null) {
				for (int i = 0; i < projectionIn.length; i++) {
					if (projectionIn[i].equals("_id")) {
						projectionIn[i] = HEADLINE_ITEM_TABLE_NAME + "._id AS _id";
					}
				}
			}
			// Implicit join: each headline row is paired with the link_snippet whose url equals
			// its snippet_url, so a headline with no stored snippet is left out.
			qb.setTables(HEADLINE_ITEM_TABLE_NAME + ", " + LINK_SNIPPET_TABLE_NAME);
			qb.appendWhere("link_snippet.url = snippet_url");
			break;
		case HEADLINE_ITEM_ID:
			if (projectionIn != null) {
				for (int i = 0; i < projectionIn.length; i++) {
					if (projectionIn[i].equals("_id")) {
						projectionIn[i] = HEADLINE_ITEM_TABLE_NAME + "._id AS _id";
					}
				}
			}
			qb.setTables(HEADLINE_ITEM_TABLE_NAME + ", " + LINK_SNIPPET_TABLE_NAME);
			// Example: /headline_item/3 gives the condition link_snippet.url = snippet_url AND
			// headline_item._id=3.
			qb.appendWhere("link_snippet.url = snippet_url AND " + HEADLINE_ITEM_TABLE_NAME+ "._id=" + uri.getPathSegments().get(1));
			break;
		case STOCK:
			qb.setTables(STOCK_TABLE_NAME);
			break;
		case STOCK_ID:
			qb.setTables(STOCK_TABLE_NAME);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case MY_STOCK:
			// _id is taken from my_stock, so the ids returned are the ones the my_stock single-row
			// URIs and the update and delete paths work with.
			if (projectionIn != null) {
				for (int i = 0; i < projectionIn.length; i++) {
					if (projectionIn[i].equals("_id")) {
						projectionIn[i] = MY_STOCK_TABLE_NAME + "._id AS _id";
					}
				}
			}
			qb.setTables(STOCK_TABLE_NAME + ", " + MY_STOCK_TABLE_NAME);
			// Each my_stock row is joined with the stock whose stock_code equals its stock_id. A
			// stock_id with no matching stock row produces no result row.
			qb.appendWhere("my_stock.stock_id = stock.stock_code");
			break;
		case MY_STOCK_ID:
			if (projectionIn != null) {
				for (int i = 0; i < projectionIn.length; i++) {
					if (projectionIn[i].equals("_id")) {
						projectionIn[i] = MY_STOCK_TABLE_NAME + "._id AS _id";
					}
				}
			}
			qb.setTables(STOCK_TABLE_NAME + ", " + MY_STOCK_TABLE_NAME);
			qb.appendWhere("my_stock.stock_id = stock.stock_code AND " + MY_STOCK_TABLE_NAME+ "._id = " + uri.getPathSegments().get(1));
			break;
		case FAV:
			qb.setTables(FAV_TABLE_NAME);
			break;
		case FAV_ID:
			qb.setTables(FAV_TABLE_NAME);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case AGGREGATION:
				qb.setTables(AGGREGATION_TABLE_NAME);
				break;
		case AGGREGATION_ID:
			qb.setTables(AGGREGATION_TABLE_NAME);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		case AGGREGATION_ID_ITEM:
			// _id is taken from aggregation_item, which is the id that the item insert returns.
			if (projectionIn != null) {
				for (int i = 0; i < projectionIn.length; i++) {
					if (projectionIn[i].equals("_id")) {
						projectionIn[i] = AGGREGATION_ITEM_TABLE_NAME + "._id AS _id";
					}
				}
			}
			qb.setTables(AGGREGATION_ITEM_TABLE_NAME + "," + SITE_TABLE_NAME);
			// Joins each item to the site row whose _id equals the item's site_id, and keeps only
			// the aggregation given in segment 1. Parsing that segment as a long and formatting it
			// with %d keeps the clause numeric. Example: /aggregation/5/item gives site._id =
			// aggregation_item.site_id AND aggregation_id = 5.
			qb.appendWhere(String.format("%s._id = %s.%s AND %s = %d",SITE_TABLE_NAME,AGGREGATION_ITEM_TABLE_NAME,"site_id","aggregation_id",Long.parseLong(uri.getPathSegments().get(1))));
			break;
			case AGGREGATION_ID_ITEM_ID:
				if (projectionIn != null) {
					for (int i = 0; i < projectionIn.length; i++) {
						if (projectionIn[i].equals("_id")) {
							projectionIn[i] = AGGREGATION_ITEM_TABLE_NAME + "._id AS _id";
						}
					}
				}
				qb.setTables(AGGREGATION_ITEM_TABLE_NAME + "," + SITE_TABLE_NAME);
				// Adds the item id from segment 3. Example: /aggregation/5/item/9 adds AND
				// aggregation_item._id=9.
				qb.appendWhere(String.format("%s._id = %s.%s AND %s = %d AND %s._id=%d",SITE_TABLE_NAME,AGGREGATION_ITEM_TABLE_NAME,"site_id","aggregation_id",Long.parseLong(uri.getPathSegments().get(1)),AGGREGATION_ITEM_TABLE_NAME,Long.parseLong(uri.getPathSegments().get(3))));
				break;
			case KEYWORD:
				qb.setTables(KEYWORD_TABLE_NAME);
				break;
			case KEYWORD_ID:
				qb.setTables(KEYWORD_TABLE_NAME);
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				break;
			case WEIBO_STATUS:
				// weibo_status and weibo_user both have _id and user_id columns, so both names are
				// qualified with weibo_status to avoid an ambiguous-column error.
				if (projectionIn != null) {
					for (int i = 0; i < projectionIn.length; i++) {
						if (projectionIn[i].equals("_id")) {
							projectionIn[i] = WEIBO_STATUS_TABLE_NAME + "._id AS _id";
						}
						if (projectionIn[i].equals("user_id")) {
							projectionIn[i] = WEIBO_STATUS_TABLE_NAME + ".user_id AS user_id";
						}
					}
				}
				qb.setTables(WEIBO_STATUS_TABLE_NAME + "," + WEIBO_USER_TABLE_NAME);
				// Pairs each status with every user row that shares its user_id. A status whose
				// user is not stored drops out, and two user rows with the same user_id would
				// return the status twice.
				qb.appendWhere(String.format("%s.%s = %s.%s", WEIBO_STATUS_TABLE_NAME,"user_id",WEIBO_USER_TABLE_NAME,"user_id"));
				break;
			case WEIBO_STATUS_ID:
				if (projectionIn != null) {
					for (int i = 0; i < projectionIn.length; i++) {
						if (projectionIn[i].equals("_id")) {
							projectionIn[i] = WEIBO_STATUS_TABLE_NAME + "._id AS _id";
						}
						if (projectionIn[i].equals("user_id")) {
							projectionIn[i] = WEIBO_STATUS_TABLE_NAME + ".user_id AS user_id";
						}
					}
				}
				qb.setTables(WEIBO_STATUS_TABLE_NAME + "," + WEIBO_USER_TABLE_NAME);
				qb.appendWhere(String.format("%s.%s = %s.%s", WEIBO_STATUS_TABLE_NAME,"user_id",WEIBO_USER_TABLE_NAME,"user_id"));
				// appendWhere adds text without any separator, so the second condition has to
				// begin with " AND ".
				qb.appendWhere(" AND " + WEIBO_STATUS_TABLE_NAME + "._id=" + uri.getPathSegments().get(1));
				break;
			case WEIBO_USER:
				qb.setTables(WEIBO_USER_TABLE_NAME);
				break;
			case WEIBO_USER_ID:
				qb.setTables(WEIBO_USER_TABLE_NAME);
				qb.appendWhere("_id=" + uri.getPathSegments().get(1));
				break;
			case WEIBO_MUTE_USER:
				qb.setTables(WEIBO_MUTE_USER_TABLE_NAME);
				break;
		default:
			// Unlike insert and getTableAndWhere, an unknown URI here throws
			// IllegalStateException.
			throw new IllegalStateException("Unknown URL: " + uri.toString());
		}
		
		// The database is opened only after the switch, so an unmatched URI fails before the file
		// is touched.
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		c = qb.query(db, projectionIn, selection, selectionArgs,
				groupBy, null, sortOrder);
		
		if (c != null) {
			// Registers the cursor on the request URI, so the notifyChange calls in insert, update
			// and delete on that URI reach its observers.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		
		return c;
	}

	/**
	 * No MIME type is reported for any URI.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	
	/**
	 * Maps a matched code to the one table that update and delete act on, plus an optional id or
	 * aggregation condition from the path, then merges the caller's where clause into out. Unlike
	 * query, headline_item, my_stock and weibo_status act here on their own table alone, and their
	 * "/#" forms restrict by that table's _id.
	 */
	private void getTableAndWhere(Uri uri, int match, String userWhere, GetTableAndWhereOutParameter out) {
		// Stays null for collection URIs, meaning the path adds no condition of its own.
		String where = null;
		switch (match) {
		case SITE:
			out.table = SITE_TABLE_NAME;
			break;
		case SITE_ID:
			out.table = SITE_TABLE_NAME;
			where = "_id=" + uri.getPathSegments().get(1);
			break;
		case FEED_SITE:
			out.table = FEED_SITE_TABLE_NAME;
			break;
		case FEED_SITE_ID:
			out.table = FEED_SITE_TABLE_NAME;
			where = "_id=" + uri.getPathSegments().get(1);
			break;
		case VISITE_RECORD:
			out.table = VISIT_RECORD_TABLE_NAME;
			break;
		case IMAGE_RESOURCE:
			out.table = IMAGE_RESOURCE_TABLE_NAME;
			break;
		case IMAGE_RESOURCE_ID:
			out.table = IMAGE_RESOURCE_TABLE_NAME;
			where = "_id=" + uri.getPathSegments().get(1);
			break;
		case HISTORY_ITEM:
			out.table = HISTORY_ITEM_TABLE_NAME;
			break;
		case HISTORY_ITEM_ID:
			out.table = HISTORY_ITEM_TABLE_NAME;
			where = "_id=" + uri.getPathSegments().get(1);
			break;
		case DOWNLOADING_SITE:
			out.table = DOWNLOADING_SITE_TABLE_NAME;
			break;
		case DOWNLOADING_SITE_ID:
			out.table = DOWNLOADING_SITE_TABLE_NAME;
			where = "_id=" + uri.getPathSegments().get(1);
			break;
		case LINK_SNIPPET:
			out.table = LINK_SNIPPET_TABLE_NAME;
			break;
		case LINK_SNIPPET_ID:
			out.table = LINK_SNIPPET_TABLE_NAME;
			where = "_id=" + uri.getPathSegments().get(1);
			break;
		case HEADLINE_ITEM:
			out.table = HEADLINE_ITEM_TABLE_NAME;
			break;
		case HEADLINE_ITEM_ID:
			out.table = HEADLINE_ITEM_TABLE_NAME;
			where = "_id=" + uri.getPathSegments().get(1);
			break;
		case STOCK:
			out.table = STOCK_TABLE_NAME;
			break;
		case STOCK_ID:
			out.table = STOCK_TABLE_NAME;
			where = "_id=" + uri.getPathSegments().get(1);
			break;
		case MY_STOCK:
			out.table = MY_STOCK_TABLE_NAME;
			break;
		case MY_STOCK_ID:
			out.table = MY_STOCK_TABLE_NAME;
			where = "_id=" + uri.getPathSegments().get(1);
			break;
		case FAV:
			out.table = FAV_TABLE_NAME;
			break;
		case FAV_ID:
			out.table = FAV_TABLE_NAME;
			where = "_id=" + uri.getPathSegments().get(1);
			break;
		case AGGREGATION:
			out.table = AGGREGATION_TABLE_NAME;
			break;
	case AGGREGATION_ID:
		out.table = AGGREGATION_TABLE_NAME;
		where = "_id=" + uri.getPathSegments().get(1);
		break;
	case AGGREGATION_ID_ITEM:
		out.table = AGGREGATION_ITEM_TABLE_NAME;
		where = "aggregation_id=" + uri.getPathSegments().get(1);
		break;
	case AGGREGATION_ID_ITEM_ID:
		// Example: /aggregation/5/item/9 gives aggregation_id=5 AND _id = 9, so an item id given
		// under a different aggregation matches no row.
		out.table = AGGREGATION_ITEM_TABLE_NAME;
		where = "aggregation_id=" + uri.getPathSegments().get(1) + " AND _id = " + uri.getPathSegments().get(3);
		break;
	case KEYWORD:
		out.table = KEYWORD_TABLE_NAME;
		break;
	case KEYWORD_ID:
		out.table = KEYWORD_TABLE_NAME;
		where = "_id=" + uri.getPathSegments().get(1);
		break;
	case WEIBO_STATUS:
		out.table = WEIBO_STATUS_TABLE_NAME;
		break;
	case WEIBO_STATUS_ID:
		out.table = WEIBO_STATUS_TABLE_NAME;
		where = "_id=" + uri.getPathSegments().get(1);
		break;
	case WEIBO_USER:
		out.table = WEIBO_USER_TABLE_NAME;
		break;
	case WEIBO_USER_ID:
		out.table = WEIBO_USER_TABLE_NAME;
		where = "_id=" + uri.getPathSegments().get(1);
		break;
	case WEIBO_MUTE_USER:
		out.table = WEIBO_MUTE_USER_TABLE_NAME;
		break;
		default:
			// An unmatched URI, with code -1, throws here, and update and delete pass the
			// exception on to the caller.
			throw new UnsupportedOperationException("Unknown or unsupported URL: "
					+ uri.toString());
		}
		
		// Add the user-supplied where clause
		if (!TextUtils.isEmpty(userWhere)) {
			// Example: /site/7 with userWhere "a=1 OR b=2" gives _id=7 AND (a=1 OR b=2). The
			// parentheses keep the OR from escaping the id condition. A collection URI passes
			// userWhere through alone.
			if (!TextUtils.isEmpty(where)) {
				out.where = where + " AND (" + userWhere + ")";
			} else {
				out.where = userWhere;
			}
		} else {
			// No user clause: only the path condition is used, or null for a collection URI, which
			// acts on every row.
			out.where = where;
		}
	}
	
	/**
	 * Resolves the table and where clause through getTableAndWhere, then updates the matching
	 * rows, binding whereArgs to the caller's placeholders. Returns the number of rows changed.
	 */
	@Override
	public int update(Uri uri, ContentValues initialValues, String userWhere,
			String[] whereArgs) {
		int count;
		int match = URI_MATCHER.match(uri);
		// mOpenHelper is set in onCreate, so this only throws if the provider is used before
		// onCreate has run.
		if (mOpenHelper == null){
			throw new UnsupportedOperationException("Unknown URI: "+ uri);
		}
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		
		// The shared out object stays locked across both the fill and the update call, so another
		// thread cannot replace table or where between them.
		synchronized (sGetTableAndWhereParam) {
			getTableAndWhere(uri, match, userWhere, sGetTableAndWhereParam);
			count = db.update(sGetTableAndWhereParam.table, initialValues, sGetTableAndWhereParam.where, whereArgs);
		}
		// A count of 0 means nothing matched, so observers are not woken.
		if (count > 0)
		{
			getContext().getContentResolver().notifyChange(uri, null);
		}
		
		return count;
	}

	/**
	 * Deletes through the same table and where resolution as update and returns db.delete's count.
	 * A collection URI with no where clause removes every row of its table. The notification and
	 * the return both happen inside the lock, and observers are notified on every call.
	 */
	@Override
	public int delete(Uri uri, String userWhere, String[] whereArgs) {
		int count;
		
		int match = URI_MATCHER.match(uri);
		if (mOpenHelper == null) {
			throw new UnsupportedOperationException("Unknown URI: " + uri);
		}
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		
		synchronized (sGetTableAndWhereParam) {
			getTableAndWhere(uri, match, userWhere, sGetTableAndWhereParam);
			count = db.delete(sGetTableAndWhereParam.table, sGetTableAndWhereParam.where, whereArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			return count;
		}
	}
	
	/**
	 * Opens nanopage.db at DATABASE_VERSION. A missing file is built by onCreate, and an older
	 * stored version is brought forward by onUpgrade, which reuses the same create methods. Every
	 * create statement uses IF NOT EXISTS, so calling a create method for a table or index that
	 * already exists leaves it and its rows as they are.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context,DATABASE_NAME,null,DATABASE_VERSION);
		}
		
		/**
		 * Builds every table and index on a fresh database. createSiteTableIndex must run after
		 * createSiteTable because the index needs the table. The other calls can run in any order,
		 * since no table references another through a constraint.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			
			this.createSiteTable(db);
			this.createVisiteRecordTable(db);
			this.createFeedSiteTable(db);
			this.createImageResourceTable(db);
			this.createHistoryItemTable(db);
			this.createSiteTableIndex(db);
			this.createDownloadingSiteTable(db);
			this.createLinkSnippetTable(db);
			this.createHeadlineItemTable(db);
			this.createStockTable(db);
			this.createMyStockTable(db);
			this.createFavTable(db);
			this.createAggregationTable(db);
			this.createAggregationItemTable(db);
			this.createKeywordTable(db);
			this.createWeiboStatusTable(db);
			this.createWeiboUserTable(db);
			this.createWeiboMuteUserTable(db);
		}
		
		/**
		 * Adds a unique index on article_id besides the table, so SQLite itself rejects a second
		 * row with the same article_id.
		 */
		private void createVisiteRecordTable(SQLiteDatabase db) {
			String sql = "CREATE TABLE IF NOT EXISTS " + VISIT_RECORD_TABLE_NAME + " ("
		            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
		            + "article_id TEXT, "
		            + "is_visited INTEGER "
		            + ");";
			
			db.execSQL(sql);
			
			// Index names share one namespace per database, so short names like article_id,
			// site_id, resource_id and url must not be reused by any other index.
			String index = "CREATE UNIQUE INDEX IF NOT EXISTS article_id "
				+ "ON " + VISIT_RECORD_TABLE_NAME + "(article_id);";
			db.execSQL(index);
		}
		
		/**
		 * Creates site without its unique site_id index, which createSiteTableIndex adds
		 * separately. onUpgrade calls the index method on its own for old versions 5 to 8, where
		 * the table already exists.
		 */
		private void createSiteTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + SITE_TABLE_NAME + " ("
		            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
		            + "site_id TEXT, "
		            + "site_name TEXT, "
		            + "category_name TEXT, "
		            + "original_url TEXT, "
		            + "logo_url TEXT, "
		            + "logo_local_path TEXT "
		            + ");");
		}
		
		private void createSiteTableIndex(SQLiteDatabase db) {
			String index = "CREATE UNIQUE INDEX IF NOT EXISTS site_id "
				+ "ON " + SITE_TABLE_NAME + "(site_id);";
			db.execSQL(index);
		}
		
		/**
		 * Same columns as site, but with no unique index on site_id.
		 */
		private void createFeedSiteTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + FEED_SITE_TABLE_NAME + " ("
		            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
		            + "site_id TEXT, "
		            + "site_name TEXT, "
		            + "category_name TEXT, "
		            + "original_url TEXT, "
		            + "logo_url TEXT, "
		            + "logo_local_path TEXT "
		            + ");");
		}
		
		/**
		 * resource_id is made unique; insert also looks a resource up by this column before adding
		 * it.
		 */
		private void createImageResourceTable(SQLiteDatabase db) {
			String sql = "CREATE TABLE IF NOT EXISTS " + IMAGE_RESOURCE_TABLE_NAME + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "resource_id TEXT, "
				+ "local_path TEXT "
				+ ");";
					
			db.execSQL(sql);
			
			String index = "CREATE UNIQUE INDEX IF NOT EXISTS resource_id "
				+ "ON " + IMAGE_RESOURCE_TABLE_NAME + "(resource_id);";
			db.execSQL(index);
		}
		
		/**
		 * The unique index is on url, the same column that the insert branch checks.
		 */
		private void createHistoryItemTable(SQLiteDatabase db) {
			String sql = "CREATE TABLE IF NOT EXISTS " + HISTORY_ITEM_TABLE_NAME + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "type INTEGER, "
				+ "site_id TEXT, "
				+ "site_name TEXT, "
				+ "site_origianl_url TEXT, "
				+ "site_url TEXT, "
				+ "title TEXT, "
				+ "url TEXT "
				+ ");";
			db.execSQL(sql);
						
			String index = "CREATE UNIQUE INDEX IF NOT EXISTS url "
				+ "ON " + HISTORY_ITEM_TABLE_NAME + "(url);";
			db.execSQL(index);
		}
		
		/**
		 * Its unique index on site_id has a name of its own, because index names must be unique
		 * across the database and site_id is already the name of the site index.
		 */
		private void createDownloadingSiteTable(SQLiteDatabase db) {
			String sql = "CREATE TABLE IF NOT EXISTS " + DOWNLOADING_SITE_TABLE_NAME + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "type INTEGER, "
				+ "site_id TEXT, "
				+ "headline_count INTEGER, "
				+ "with_image INTEGER, "
				+ "site_name TEXT, "
				+ "site_url TEXT, "
				+ "status INTEGER "
				+ ");";
			db.execSQL(sql);
			String index = String.format("CREATE UNIQUE INDEX IF NOT EXISTS downloading_site_id ON %s(%s);", DOWNLOADING_SITE_TABLE_NAME, "site_id");
			db.execSQL(index);
		}
		
		/**
		 * The unique url index keeps each url to one row, so a headline's snippet_url joins at
		 * most one snippet in query.
		 */
		private void createLinkSnippetTable(SQLiteDatabase db) {
			String sql = "CREATE TABLE IF NOT EXISTS " + LINK_SNIPPET_TABLE_NAME + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "url TEXT, "
				+ "title TEXT, "
				+ "thumbnail_url TEXT, "
				+ "thumbnail_local_path TEXT, "
				+ "summary TEXT, "
				+ "original_url TEXT, "
				+ "update_time INTEGER, "
				+ "is_image INTEGER "
				+ ");";
			db.execSQL(sql);
			
			String index = String.format("CREATE UNIQUE INDEX IF NOT EXISTS link_snippet_url ON %s(%s);", LINK_SNIPPET_TABLE_NAME, "url");
			db.execSQL(index);
		}
		
		/**
		 * No index: insert's lookup alone keeps the combination of type, fid and snippet_url
		 * unique.
		 */
		private void createHeadlineItemTable(SQLiteDatabase db) {
			String sql = "CREATE TABLE IF NOT EXISTS " + HEADLINE_ITEM_TABLE_NAME + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "type INTEGER, "
				+ "fid TEXT, "
				+ "snippet_url TEXT, "
				+ "position INTEGER "
				+ ");";
			db.execSQL(sql);
		}
		
		/**
		 * stock_code is unique; my_stock rows refer to it through stock_id in query's join.
		 */
		private void createStockTable(SQLiteDatabase db) {
			String sql = "CREATE TABLE IF NOT EXISTS " + STOCK_TABLE_NAME + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "stock_code TEXT, "
				+ "stock_name TEXT "
				+ ");";
			db.execSQL(sql);
			
			String index = String.format("CREATE UNIQUE INDEX IF NOT EXISTS stock_code ON %s(%s);", STOCK_TABLE_NAME, "stock_code");
			db.execSQL(index);
		}
		
		/**
		 * Each row holds only a stock_id; the stock columns come from the join in query.
		 */
		private void createMyStockTable(SQLiteDatabase db) {
			String sql = "CREATE TABLE IF NOT EXISTS " + MY_STOCK_TABLE_NAME + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "stock_id TEXT "
				+ ");";
			db.execSQL(sql);
		}
		
		/**
		 * No index; insert's lookup alone keeps the type and fid pair unique.
		 */
		private void createFavTable(SQLiteDatabase db) {
			String sql = "CREATE TABLE IF NOT EXISTS " + FAV_TABLE_NAME + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "type INTEGER, "
				+ "fid TEXT, "
				+ "position INTEGER "
				+ ");";
			db.execSQL(sql);
		}
		
		/**
		 * Parent rows whose _id aggregation_item rows store in aggregation_id.
		 */
		private void createAggregationTable(SQLiteDatabase db) {
			String sql = "CREATE TABLE IF NOT EXISTS " + AGGREGATION_TABLE_NAME + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "aggregation_name TEXT, "
				+ "aggregation_url TEXT"
				+ ");";
			db.execSQL(sql);
		}
		
		/**
		 * site_id holds a site row's _id, which query's join matches. The unique index on
		 * aggregation_id and site_id keeps a site from being added twice to one aggregation.
		 */
		private void createAggregationItemTable(SQLiteDatabase db) {
			String sql = "CREATE TABLE IF NOT EXISTS " + AGGREGATION_ITEM_TABLE_NAME + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "aggregation_id INTEGER, "
				+ "site_id INTEGER"
				+ ");";
			db.execSQL(sql);
			String index = String.format("CREATE UNIQUE INDEX IF NOT EXISTS aggregation_site ON %s(%s,%s);", AGGREGATION_ITEM_TABLE_NAME, "aggregation_id", "site_id");
			db.execSQL(index);
		}
		
		/**
		 * No index; insert's lookup on keyword_name is the only duplicate guard.
		 */
		private void createKeywordTable(SQLiteDatabase db) {
			String sql = "CREATE TABLE IF NOT EXISTS " + KEYWORD_TABLE_NAME + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "keyword_name TEXT, "
				+ "keyword_url TEXT"
				+ ");";
			db.execSQL(sql);
		}
		
		/**
		 * Three indexes follow: a unique one on timeline and status_id that matches insert's
		 * duplicate key, and plain ones on user_id, the column the user join uses, and on
		 * created_at.
		 */
		private void createWeiboStatusTable(SQLiteDatabase db) {
			String sql = "CREATE TABLE IF NOT EXISTS " + WEIBO_STATUS_TABLE_NAME + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "timeline INTEGER, "
				+ "status_id INTEGER, "
				+ "text TEXT, "
				+ "created_at INTEGER, "
				+ "user_id INTEGER, "
				+ "thumbnail_pic_url TEXT, "
				+ "is_favorited INTEGER, "
				+ "rt_status_id INTEGER,"
				+ "rt_thumbnail_pic_url TEXT, "
				+ "rt_text TEXT, "
				+ "rt_user_name TEXT"
				+ ");";
			db.execSQL(sql);
			
			String index = String.format("CREATE UNIQUE INDEX IF NOT EXISTS weibo_status_id ON %s(%s,%s);", WEIBO_STATUS_TABLE_NAME, "timeline", "status_id");
			db.execSQL(index);
			
			String userIndex = String.format("CREATE INDEX IF NOT EXISTS weibo_user_id ON %s(%s);", WEIBO_STATUS_TABLE_NAME, "user_id");
			db.execSQL(userIndex);
			
			String timeIndex = String.format("CREATE INDEX IF NOT EXISTS weibo_created_at ON %s(%s);", WEIBO_STATUS_TABLE_NAME, "created_at");
			db.execSQL(timeIndex);
		}
		
		/**
		 * The user_id index speeds up the status join but is not unique.
		 */
		private void createWeiboUserTable(SQLiteDatabase db) {
			String sql = "CREATE TABLE IF NOT EXISTS " + WEIBO_USER_TABLE_NAME + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "user_id INTEGER, "
				+ "name TEXT,"
				+ "profile_image_url TEXT,"
				+ "verified INTEGER,"
				+ "follower_count INTEGER,"
				+ "following INTEGER"
				+ ");";
			db.execSQL(sql);
			
			String index = String.format("CREATE INDEX IF NOT EXISTS weibo_user_user_id ON %s(%s);", WEIBO_USER_TABLE_NAME, "user_id");
			db.execSQL(index);
		}
		
		/**
		 * start is stored as TEXT and duration as INTEGER. The provider stores both as given and
		 * reads neither.
		 */
		private void createWeiboMuteUserTable(SQLiteDatabase db) {
			String sql = "CREATE TABLE IF NOT EXISTS " + WEIBO_MUTE_USER_TABLE_NAME + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "user_id INTEGER, "
				+ "start TEXT,"
				+ "duration INTEGER"
				+ ");";
			db.execSQL(sql);
			
			String index = String.format("CREATE INDEX IF NOT EXISTS weibo_mute_user_id ON %s(%s);", WEIBO_MUTE_USER_TABLE_NAME, "user_id");
			db.execSQL(index);
		}
		
		/**
		 * Picks one branch by the stored version. Each case creates the tables and indexes that
		 * version lacks and relies on IF NOT EXISTS to keep existing tables and their rows. Cases
		 * do not fall through into one another, so each lists everything needed to reach the
		 * current schema. Some cases drop a table first to replace its schema, which discards its
		 * rows.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion);

			switch (oldVersion) {
			case 3:
			case 4:
				// Versions 3 and 4 drop the issue table, then create site and every later table if
				// missing.
				db.execSQL("DROP TABLE IF EXISTS " + ISSUE_TABLE_NAME);
				this.createSiteTable(db);
				this.createFeedSiteTable(db);
				this.createImageResourceTable(db);
				this.createHistoryItemTable(db);
				this.createSiteTableIndex(db);
				this.createDownloadingSiteTable(db);
				this.createLinkSnippetTable(db);
				this.createHeadlineItemTable(db);
				this.createStockTable(db);
				this.createMyStockTable(db);
				this.createFavTable(db);
				this.createAggregationTable(db);
				this.createAggregationItemTable(db);
				this.createKeywordTable(db);
				this.createWeiboStatusTable(db);
				this.createWeiboUserTable(db);
				this.createWeiboMuteUserTable(db);
				break;
			// Version 5 already has site, so creation starts from feed_site, and the site_id index
			// is still added.
			case 5:
				this.createFeedSiteTable(db);
				this.createImageResourceTable(db);
				this.createHistoryItemTable(db);
				this.createSiteTableIndex(db);
				this.createDownloadingSiteTable(db);
				this.createLinkSnippetTable(db);
				this.createHeadlineItemTable(db);
				this.createStockTable(db);
				this.createMyStockTable(db);
				this.createFavTable(db);
				this.createAggregationTable(db);
				this.createAggregationItemTable(db);
				this.createKeywordTable(db);
				this.createWeiboStatusTable(db);
				this.createWeiboUserTable(db);
				this.createWeiboMuteUserTable(db);
				break;
			// Each following case starts one table further down the list, at the first table that
			// version lacks.
			case 6:
				this.createImageResourceTable(db);
				this.createHistoryItemTable(db);
				this.createSiteTableIndex(db);
				this.createDownloadingSiteTable(db);
				this.createLinkSnippetTable(db);
				this.createHeadlineItemTable(db);
				this.createStockTable(db);
				this.createMyStockTable(db);
				this.createFavTable(db);
				this.createAggregationTable(db);
				this.createAggregationItemTable(db);
				this.createKeywordTable(db);
				this.createWeiboStatusTable(db);
				this.createWeiboUserTable(db);
				this.createWeiboMuteUserTable(db);
				break;
			case 7:
				this.createHistoryItemTable(db);
				this.createSiteTableIndex(db);
				this.createDownloadingSiteTable(db);
				this.createLinkSnippetTable(db);
				this.createHeadlineItemTable(db);
				this.createStockTable(db);
				this.createMyStockTable(db);
				this.createFavTable(db);
				this.createAggregationTable(db);
				this.createAggregationItemTable(db);
				this.createKeywordTable(db);
				this.createWeiboStatusTable(db);
				this.createWeiboUserTable(db);
				this.createWeiboMuteUserTable(db);
				break;
			case 8:
				this.createSiteTableIndex(db);
				this.createDownloadingSiteTable(db);
				this.createLinkSnippetTable(db);
				this.createHeadlineItemTable(db);
				this.createStockTable(db);
				this.createMyStockTable(db);
				this.createFavTable(db);
				this.createAggregationTable(db);
				this.createAggregationItemTable(db);
				this.createKeywordTable(db);
				this.createWeiboStatusTable(db);
				this.createWeiboUserTable(db);
				this.createWeiboMuteUserTable(db);
				break;
			case 9:
				this.createDownloadingSiteTable(db);
				this.createLinkSnippetTable(db);
				this.createHeadlineItemTable(db);
				this.createStockTable(db);
				this.createMyStockTable(db);
				this.createFavTable(db);
				this.createAggregationTable(db);
				this.createAggregationItemTable(db);
				this.createKeywordTable(db);
				this.createWeiboStatusTable(db);
				this.createWeiboUserTable(db);
				this.createWeiboMuteUserTable(db);
				break;
			case 10:
				this.createLinkSnippetTable(db);
				this.createHeadlineItemTable(db);
				this.createStockTable(db);
				this.createMyStockTable(db);
				this.createFavTable(db);
				this.createAggregationTable(db);
				this.createAggregationItemTable(db);
				this.createKeywordTable(db);
				this.createWeiboStatusTable(db);
				this.createWeiboUserTable(db);
				this.createWeiboMuteUserTable(db);
				break;
			// Version 12 already has link_snippet, so only its unique url index is added instead
			// of the whole table.
			case 12:
				this.createHeadlineItemTable(db);
				this.createStockTable(db);
				this.createMyStockTable(db);
				this.createFavTable(db);
				String index = String.format("CREATE UNIQUE INDEX IF NOT EXISTS link_snippet_url ON %s(%s);", LINK_SNIPPET_TABLE_NAME, "url");
				db.execSQL(index);
				this.createAggregationTable(db);
				this.createAggregationItemTable(db);
				this.createKeywordTable(db);
				this.createWeiboStatusTable(db);
				this.createWeiboUserTable(db);
				this.createWeiboMuteUserTable(db);
				break;
			case 13:
				// Versions 13 and 14 drop headline_item and recreate it with the current columns;
				// its rows are discarded.
				db.execSQL("DROP TABLE IF EXISTS " + HEADLINE_ITEM_TABLE_NAME);
				this.createHeadlineItemTable(db);
				this.createStockTable(db);
				this.createMyStockTable(db);
				this.createFavTable(db);
				String index1 = String.format("CREATE UNIQUE INDEX IF NOT EXISTS link_snippet_url ON %s(%s);", LINK_SNIPPET_TABLE_NAME, "url");
				db.execSQL(index1);
				this.createAggregationTable(db);
				this.createAggregationItemTable(db);
				this.createKeywordTable(db);
				this.createWeiboStatusTable(db);
				this.createWeiboUserTable(db);
				this.createWeiboMuteUserTable(db);
				break;
			case 14:
				db.execSQL("DROP TABLE IF EXISTS " + HEADLINE_ITEM_TABLE_NAME);
				this.createHeadlineItemTable(db);
				// Version 14 already has stock and my_stock, so only fav and the later tables are
				// created.
				this.createFavTable(db);
				String index2 = String.format("CREATE UNIQUE INDEX IF NOT EXISTS link_snippet_url ON %s(%s);", LINK_SNIPPET_TABLE_NAME, "url");
				db.execSQL(index2);
				this.createAggregationTable(db);
				this.createAggregationItemTable(db);
				this.createKeywordTable(db);
				this.createWeiboStatusTable(db);
				this.createWeiboUserTable(db);
				this.createWeiboMuteUserTable(db);
				break;
			case 15:
				// Version 15 needs only the link_snippet url index and the tables from aggregation
				// onward.
				String index3 = String.format("CREATE UNIQUE INDEX IF NOT EXISTS link_snippet_url ON %s(%s);", LINK_SNIPPET_TABLE_NAME, "url");
				db.execSQL(index3);
				this.createAggregationTable(db);
				this.createAggregationItemTable(db);
				this.createKeywordTable(db);
				this.createWeiboStatusTable(db);
				this.createWeiboUserTable(db);
				this.createWeiboMuteUserTable(db);
				break;
			case 16:
				this.createAggregationTable(db);
				this.createAggregationItemTable(db);
				this.createKeywordTable(db);
				this.createWeiboStatusTable(db);
				this.createWeiboUserTable(db);
				this.createWeiboMuteUserTable(db);
				break;
			// Version 17 lacks only the weibo tables.
			case 17:
				this.createWeiboStatusTable(db);
				this.createWeiboUserTable(db);
				this.createWeiboMuteUserTable(db);
				break;
			case 18:
			case 19:		
			case 20:
			case 21:
			case 22:
			case 23:
				// Versions 18 to 23 drop and recreate all three weibo tables, discarding their
				// rows, so those tables get the current columns and indexes.
				db.execSQL("DROP TABLE IF EXISTS " + WEIBO_STATUS_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + WEIBO_USER_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + WEIBO_MUTE_USER_TABLE_NAME);
				this.createWeiboStatusTable(db);
				this.createWeiboUserTable(db);
				this.createWeiboMuteUserTable(db);
				break;
			default:
				// Any version without a case, such as one below 3, drops every listed table and
				// then calls onCreate. site is not in the list, so onCreate's IF NOT EXISTS keeps
				// it and its rows, and adds only its unique index if that is missing.
				db.execSQL("DROP TABLE IF EXISTS " + ISSUE_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + VISIT_RECORD_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + FEED_SITE_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + IMAGE_RESOURCE_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + HISTORY_ITEM_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + DOWNLOADING_SITE_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + LINK_SNIPPET_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + HEADLINE_ITEM_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + STOCK_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + MY_STOCK_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + FAV_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + AGGREGATION_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + AGGREGATION_ITEM_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + KEYWORD_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + WEIBO_STATUS_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + WEIBO_USER_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + WEIBO_MUTE_USER_TABLE_NAME);
				onCreate(db);
				break;
			}
			
		}
		
	}

	
}
