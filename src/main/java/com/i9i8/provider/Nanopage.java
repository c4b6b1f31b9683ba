package com.i9i8.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class Nanopage {
	
	/**
	 * Must match the authority the provider is registered under, because every CONTENT_URI in this
	 * class is built from it.
	 */
	public static final String AUTHORITY = "com.zentetec.handlenews.provider";
	private static final String CONTENT_AUTHORITY_SLASH = "content://" + AUTHORITY + "/";

	/**
	 * Row of the "site" table. Its column names are the same as FeedSite's, so one projection
	 * array can be used against either URI.
	 */
	public static final class Site implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "site");
		
		/**
		 * [String]
		 */
		public static final String SITE_ID = "site_id";

		/**
		 * [String]
		 */
		public static final String ORIGINAL_URL = "original_url";

		/**
		 * [String]
		 */
		public static final String SITE_NAME = "site_name";

		/**
		 * [String]
		 */
		public static final String CATEGORY_NAME = "category_name";

		/**
		 * [String]
		 */
		public static final String LOGO_URL = "logo_url";
		/**
		 * [String]
		 */
		public static final String LOGO_LOCAL_PATH = "logo_local_path";
	}
	
	/**
	 * Uses the same six column names as Site, but under the "feed_site" path, so its rows are
	 * addressed apart from Site rows.
	 */
	public static final class FeedSite implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "feed_site");

		/**
		 * [String]
		 */
		public static final String SITE_ID = "site_id";

		/**
		 * [String]
		 */
		public static final String ORIGINAL_URL = "original_url";

		/**
		 * [String]
		 */
		public static final String SITE_NAME = "site_name";

		/**
		 * [String]
		 */
		public static final String CATEGORY_NAME = "category_name";

		/**
		 * [String]
		 */
		public static final String LOGO_URL = "logo_url";
		/**
		 * [String]
		 */
		public static final String LOGO_LOCAL_PATH = "logo_local_path";
	}
	
	/**
	 * Row of the "downloading_site" table. Only SITE_ID and SITE_URL carry a type tag, so the
	 * value types of the other columns have to be checked where they are written.
	 */
	public static final class DownloadingSite implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "downloading_site");
		/**
		 * [String]
		 */
		public static final String SITE_ID = "site_id";

		public static final String SITE_NAME = "site_name";

		/**
		 * [String]
		 */
		public static final String SITE_URL = "site_url";

		public static final String TYPE = "type";

        public static final String STATUS = "status";
        
        public static final String HEADLINE_COUNT = "headline_count";
		
		public static final String WITH_IMAGE = "with_image";
	}

	/**
	 * Row of the "history_item" table. SITE_URL, SITE_ORIGINAL_URL and URL are three separate
	 * columns.
	 */
	public static final class HistoryItem implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "history_item");

		/**
		 * [String]
		 */
		public static final String SITE_ID = "site_id";

		/**
		 * [String]
		 */
		public static final String SITE_NAME = "site_name";

		/**
		 * [String]
		 */
		public static final String SITE_URL = "site_url";

		/**
		 * [String]
		 */
		public static final String SITE_ORIGINAL_URL = "site_origianl_url";

		/**
		 * [String]
		 */
		public static final String URL = "url";

		/**
		 * [String]
		 */
		public static final String TITLE = "title";

		/**
		 * [String]
		 */
		public static final String TYPE = "type";

	}

	/**
	 * Row of the "headline_item" table. POSITION, TYPE and FID use the same strings as in Fav, so
	 * code that reads those three columns works on rows from either table.
	 */
	public static final class HeadlineItem implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "headline_item");

		/**
		 * [String]
		 */
		public static final String SNIPPET_URL = "snippet_url";

		/**
		 * [String]
		 */
		public static final String POSITION = "position";

		/**
		 * [String]
		 */
		public static final String TYPE = "type";

		/**
		 * [String]
		 */
		public static final String FID = "fid";

	}

	/**
	 * Row of the "fav" table. Its three columns share their names with HeadlineItem's POSITION,
	 * FID and TYPE.
	 */
	public static final class Fav implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "fav");

		/**
		 * [String]
		 */
		public static final String POSITION = "position";

		/**
		 * [String]
		 */
		public static final String FID = "fid";

		/**
		 * [String]
		 */
		public static final String TYPE = "type";

	}

	/**
	 * Row of the "link_snippet" table. It holds both a remote thumbnail URL and a local path for
	 * it, plus a boolean IS_IMAGE flag and a long UPDATE_TIME.
	 */
	public static final class LinkSnippet implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "link_snippet");

		/**
		 * [String]
		 */
		public static final String URL = "url";

		/**
		 * [String]
		 */
		public static final String TITLE = "title";

		/**
		 * [String]
		 */
		public static final String SUMMARY = "summary";

		/**
		 * [String] [ORIGINAL link]
		 */
		public static final String ORIGINAL_URL = "original_url";

		/**
		 * [String]
		 */
		public static final String THUMBNAIL_URL = "thumbnail_url";
		/**
		 * [String]
		 */
		public static final String THUMBNAIL_LOCAL_PATH = "thumbnail_local_path";

		/**
		 * [bool] [Is linksnippet a image]
		 */
		public static final String IS_IMAGE = "is_image";

		/**
		 * [long] [update time]
		 */
		public static final String UPDATE_TIME = "update_time";
	}
	
	/**
	 * The path segment here is "visite_record", not the class name. Code that matches URIs must
	 * use CONTENT_URI and not rebuild the path by hand.
	 */
	public static final class VisitRecord implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "visite_record");

		/**
		 * [String]
		 */
		public static final String ARTICLE_ID = "article_id";

		/**
		 * [String]
		 */
		public static final String IS_VISITED = "is_visited";
	}
	
	
	/**
	 * NAME and URL map to the prefixed strings "keyword_name" and "keyword_url", not to the plain
	 * constant names.
	 */
	public static final class Keyword implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "keyword");

		/**
		 * [String]
		 */
		public static final String NAME = "keyword_name";

		/**
		 * [String]
		 */
		public static final String URL = "keyword_url";

	}

	/**
	 * Its column strings carry an "aggregation_" prefix, so they differ from the like-named
	 * Keyword columns.
	 */
	public static final class Aggregation implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "aggregation");

		/**
		 * [String]
		 */
		public static final String NAME = "aggregation_name";

		/**
		 * [String]
		 */
		public static final String URL = "aggregation_url";

		/**
		 * [String]
		 */
		public static final String SUMMARY = "aggregation_summary";
	}

	/**
	 * Each row pairs one AGGREGATION_ID with one SITE_ID.
	 */
	public static final class AggregationItem implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "aggregation_item");
		/**
		 * [String]
		 */
		public static final String AGGREGATION_ID = "aggregation_id";

		/**
		 * [String]
		 */
		public static final String SITE_ID = "site_id";

	}

	/**
	 * Each row pairs a RESOURCE_ID with the LOCAL_PATH stored for it.
	 */
	public static final class ImageResource implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "image_resource");
		/**
		 * [String]
		 */
		public static final String RESOURCE_ID = "resource_id";

		/**
		 * [String] [local path]
		 */
		public static final String LOCAL_PATH = "local_path";

	}

	public static final class Stock implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "stock");
		
		/**
		 * [String]
		 */
		public static final String STOCK_CODE = "stock_code";
		
		/**
		 * [String]
		 */
		public static final String STOCK_NAME = "stock_name";
		
	}
	
	/**
	 * Each row holds only a STOCK_ID beside the inherited _ID.
	 */
	public static final class MyStock implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "my_stock");
		/**
		 * [String]
		 */
		public static final String STOCK_ID = "stock_id";
		
	}

	/**
	 * FOLLOWER_COUNT is an int, and VERIFIED and FOLLOWING are booleans. All the other columns are
	 * strings.
	 */
	public static final class WeiboUser implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "weibo_user");
		/**
		 * [String]
		 */
		public static final String USER_ID = "user_id";
		/**
		 * [String]
		 */
		public static final String NAME = "name";
		/**
		 * [String]
		 */
		public static final String PROFILE_IMAGE_URL = "profile_image_url";
		/**
		 * [int]
		 */
		public static final String FOLLOWER_COUNT = "follower_count";
		
		/**
		 * [bool]
		 */
		public static final String VERIFIED = "verified";
		
		
		/**
		 * [bool]
		 */
		public static final String FOLLOWING = "following";

	}

	/**
	 * TIMELINE is an int. The RT_ columns are a second set of id, name, text and picture fields
	 * stored in the same row as the main ones.
	 */
	public static final class WeiboStatus implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "weibo_status");
		
		/**
		 * [int]
		 */
		public static final String TIMELINE = "timeline";

		/**
		 * [String]
		 */
		public static final String STATUS_ID = "status_id";

		/**
		 * [String]
		 */
		public static final String USER_ID = "user_id";

		/**
		 * [String]
		 */
		public static final String CREATED_AT = "created_at";

		/**
		 * [String]
		 */
		public static final String TEXT = "text";

		/**
		 * [String]
		 */
		public static final String THUMBNAIL_PIC_URL = "thumbnail_pic_url";

		/**
		 * [String]
		 */
		public static final String RT_STATUS_ID = "rt_status_id";

		/**
		 * [String]
		 */
		public static final String RT_USER_NAME = "rt_user_name";

		/**
		 * [String]
		 */
		public static final String RT_TEXT = "rt_text";

		/**
		 * [String]
		 */
		public static final String RT_THUMBNAIL_PIC_URL = "rt_thumbnail_pic_url";

		/**
		 * [bool]
		 */
		public static final String IS_FAVORITED = "is_favorited";

	}

	/**
	 * The constant names differ from the stored strings: MUTE_START_TIME is the column "start" and
	 * MUTE_DURATION is "duration", both longs.
	 */
	public static final class WeiboMuteUser implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "weibo_mute_user");
		
		/**
		 * [String]
		 */
		public static final String USER_ID = "user_id";
		
		/**
		 * [long]
		 */
		public static final String MUTE_START_TIME = "start";
		
		/**
		 * [long]
		 */
		public static final String MUTE_DURATION = "duration";


	}

}
