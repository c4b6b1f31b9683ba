/*
 * Gathers static helpers used across the app. initWebClientIfNecessary does the one-time local
 * setup, and initClient builds on it with network calls, sharing the engine client through
 * AppRuntime. The serialise and deserialise pairs turn headline and image list pages into JSON
 * text and back, with str keeping absent values null. The date helpers all go through
 * relativeDate, each passing its own set of string ids, and both bitmap helpers go through
 * decode's down-scaling.
 */
package com.zentetec.handlenews;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.dorterix.nanopage.common.HttpAccess;
import com.dorterix.nanopage.common.IPropertyStore;
import com.dorterix.nanopage.common.Registry;
import com.dorterix.nanopage.common.TrafficCounter;
import com.dorterix.nanopage.engine.AdLinkSnippet;
import com.dorterix.nanopage.engine.DataFetchProfile;
import com.dorterix.nanopage.engine.ImageSnippet;
import com.dorterix.nanopage.engine.ImageSnippetListPage;
import com.dorterix.nanopage.engine.LinkSnippet;
import com.dorterix.nanopage.engine.LinkSnippetListPage;
import com.dorterix.nanopage.engine.UpdateVersionInfo;
import com.dorterix.nanopage.engine.WebClient;
import com.dorterix.nanopage.engine.cache.CacheManager;
import com.dorterix.nanopage.feed.FeedItem;
import com.dorterix.nanopage.feed.FeedPage;
import com.dorterix.nanopage.watch.WatchData;
import com.dorterix.nanopage.watch.WatchDog;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-level helpers: client setup, list-page cache serialisation, headline sorting and display
 * formatting.
 */
public class Utils {
	/**
	 * Locale tag passed with the sites and version requests; read again during
	 * initWebClientIfNecessary.
	 */
	public static String sLang = Locale.getDefault().toString();

	/**
	 * Read and set only under the class lock of initWebClientIfNecessary. It is set only after
	 * every step succeeded, so a failed start is run again in full on the next call.
	 */
	private static boolean sInited = false;

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * Update-time texts at indexes 0 to 6, matching relativeDate's buckets; PUB_TIME_IDS does the
	 * same for publish times.
	 */
	private static final int[] UPDATE_TIME_IDS = { R.string.update_time_new, R.string.update_time_seconds,
			R.string.update_time_minutes, R.string.update_time_hours, R.string.update_time_yesterday,
			R.string.update_time_days, R.string.update_time_long_ago };
	private static final int[] PUB_TIME_IDS = { R.string.pub_time_new, R.string.pub_time_seconds,
			R.string.pub_time_minutes, R.string.pub_time_hours, R.string.pub_time_yesterday,
			R.string.pub_time_days, R.string.pub_time_long_ago };

	/**
	 * Local setup only, no network: preferences, engine identity and fetch profile, favourites,
	 * watch data, traffic counter and test mode. Runs once per process; false on any failure.
	 */
	public static synchronized boolean initWebClientIfNecessary(Context context) {
		if (sInited) {
			return true;
		}
		try {
			// Uses the application context, so nothing set up here keeps a reference to the
			// calling screen.
			final Context ctx = context.getApplicationContext();
			sLang = Locale.getDefault().toString();
			PreferencesStore.loadPreferences(ctx);

			WatchData.sVersionCode = ctx.getString(R.string.app_version_name);
			WatchDataSaver.getInstance().init(ctx);
			if (PreferencesStore.enableTrafficCounter) {
				TrafficCounter.getInstance().turnOn(TrafficCounter.MODE_VERBOSE);
			}
			TestModeUtils.isTestMode = TestModeUtils.readTestMode(ctx);
			TestModeUtils.isTestModeLoaded = true;

			WebClient client = AppRuntime.getWebClient();
			final SharedPreferences engineConfig = ctx.getSharedPreferences(Constants.CONFIG_ENGINE_NAME, Context.MODE_PRIVATE);
			// Engine properties live in their own preferences file, and each put is committed at
			// once.
			client.setPropertyStore(new IPropertyStore() {
				public void put(String key, String value) {
					engineConfig.edit().putString(key, value).commit();
				}

				public String get(String key) {
					return engineConfig.getString(key, null);
				}
			});
			// The thumbnail preference drives both of the first two flags. The folders are null
			// when external storage is not mounted.
			DataFetchProfile profile = new DataFetchProfile(PreferencesStore.showThumbnails,
					PreferencesStore.showThumbnails, false, false, makeImageDir(), makeOfflineFileDir());
			client.init("android", "handlenews", "YOUR_APP_SECRET", WatchData.sVersionCode, getDeviceId(ctx), profile);
			client.enableCache(true);
			AppRuntime.getInstance().enablePreFetch(true);

			FavoriteManager favManager = FavoriteManager.getInstance();
			// Initialises the favourite manager only when it has not been initialised yet.
			if (!favManager.isInited) {
				favManager.init(ctx);
			}
			sInited = true;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			logException(e);
			return false;
		}
	}

	/**
	 * The IMEI, or a generated id when the device gives none, kept under "imei" in nanopage_config.
	 */
	private static String getDeviceId(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(Constants.CONFIG_PREFS_NAME, Context.MODE_PRIVATE);
		String id = settings.getString(Constants.IMEI, null);
		// A stored id is used first, so the id stays the same across starts even when it was
		// generated.
		if (id == null) {
			try {
				id = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (id == null) {
				id = UUID.randomUUID().toString();
			}
			settings.edit().putString(Constants.IMEI, id).commit();
		}
		PreferencesStore.imei = id;
		return id;
	}

	/**
	 * Network step of the start: fetches the favourite sites and the version info the sites grid
	 * reads, then refreshes the skins in the background.
	 */
	public static boolean initClient(Context context) {
		// The local setup must succeed first; after its first success that call returns at once.
		if (!initWebClientIfNecessary(context)) {
			return false;
		}
		try {
			WebClient client = AppRuntime.getWebClient();
			AppRuntime runtime = AppRuntime.getInstance();
			runtime.register(Constants.sitesPageKey, client.getFavoriteSiteList(sLang));
			UpdateVersionInfo info = client.checkNewVersion(sLang);
			// Registered only when the reply carries a url; a reply without one leaves the key as
			// it was.
			if (info != null && info.getUrl() != null) {
				runtime.register(Constants.updateVersionInfoKey, info);
			}
			// Started last and not waited for, so its outcome does not change the return value.
			new RefreshSkinsThread(context.getApplicationContext()).start();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			logException(e);
			return false;
		}
	}

	public static void logException(Throwable e) {
		WatchDog.saveExceptionWatchData(e);
	}

	public static String md5(String s) throws UnsupportedEncodingException {
		return com.dorterix.nanopage.common.Utils.md5(s);
	}

	public static String join(String[] parts, String separator) {
		return com.dorterix.nanopage.common.Utils.join(parts, separator);
	}

	/**
	 * Headlines in served order, sorted by the current headline sort preference; null for no page.
	 */
	public static List<NanopageReaderActivity.HeadlineWithIndex> getSortedHeadlinesFromPage(LinkSnippetListPage page) {
		if (page == null) {
			return null;
		}
		List<NanopageReaderActivity.HeadlineWithIndex> headlines = new ArrayList<NanopageReaderActivity.HeadlineWithIndex>();
		List<LinkSnippet> snippets = page.getSnippets();
		for (int i = 0; i < snippets.size(); i++) {
			// Each headline keeps its served position i, so sorting by index gives back the served
			// order.
			headlines.add(new NanopageReaderActivity.HeadlineWithIndex(i, snippets.get(i)));
		}
		// Any value other than SORT_UPDATE_TIME keeps the served order.
		if (PreferencesStore.headlineSortMethod.equals("SORT_UPDATE_TIME")) {
			Collections.sort(headlines, NanopageReaderActivity.headlineUpdateTimeComparator);
		} else {
			Collections.sort(headlines, NanopageReaderActivity.headlineIndexComparator);
		}
		return headlines;
	}

	/**
	 * JSON form of a headline page for the "nanopage_cache" preferences. The page HTML is left out.
	 */
	public static String serializeListPage(LinkSnippetListPage page) {
		try {
			JSONObject json = new JSONObject();
			// deserializeListPage reads this flag to rebuild either a FeedPage or a plain list
			// page.
			json.put("feed", page instanceof FeedPage);
			json.put("url", page.getUrl());
			json.put("expireTime", page.getExpireTime());
			json.put("version", page.getVersion());
			json.put("title", page.getTitle());
			json.put("siteName", page.getSiteName());
			json.put("originalUrl", page.getOriginalUrl());
			JSONArray items = new JSONArray();
			for (LinkSnippet snippet : page.getSnippets()) {
				JSONObject item = new JSONObject();
				item.put("url", snippet.getUrl());
				item.put("title", snippet.getTitle());
				item.put("summary", snippet.getSummary());
				item.put("thumbnailUrl", snippet.getThumbnailUrl());
				// A null time is left out, and the reader restores it only when the key is
				// present.
				if (snippet.getUpdateTime() != null) {
					item.put("updateTime", snippet.getUpdateTime().getTime());
				}
				item.put("isImage", snippet.getIsImage());
				item.put("siteName", snippet.getSiteName());
				item.put("originalUrl", snippet.getOriginalUrl());
				// The type tag picks the snippet class on reading. Ad is tested before feed, and
				// anything else is stored as a plain link.
				if (snippet instanceof AdLinkSnippet) {
					AdLinkSnippet ad = (AdLinkSnippet) snippet;
					item.put("type", "ad");
					item.put("adType", ad.getAdType());
					if (ad.getAdExpire() != null) {
						item.put("adExpire", ad.getAdExpire().getTime());
					}
				} else if (snippet instanceof FeedItem) {
					item.put("type", "feed");
					item.put("descriotion", ((FeedItem) snippet).getDescriotion());
				} else {
					item.put("type", "link");
				}
				items.put(item);
			}
			json.put("snippets", items);
			return json.toString();
		} catch (JSONException e) {
			logException(e);
			return null;
		}
	}

	/**
	 * Rebuilds a page written by serializeListPage, with the page HTML set to empty. It throws
	 * JSONException when the snippets array, a snippet's type or an ad's adType is missing.
	 */
	public static LinkSnippetListPage deserializeListPage(String jsonString) throws JSONException {
		JSONObject json = new JSONObject(jsonString);
		String url = str(json, "url");
		LinkSnippetListPage page;
		if (json.optBoolean("feed")) {
			// A feed page is rebuilt without expiry or version; those are restored only for link
			// pages.
			page = new FeedPage(url, str(json, "title"), "");
		} else {
			// -1 when no expiry was stored.
			page = new LinkSnippetListPage(url, json.optLong("expireTime", -1), str(json, "version"), str(json, "title"), "");
		}
		page.setSiteName(str(json, "siteName"));
		page.setOriginalUrl(str(json, "originalUrl"));
		JSONArray items = json.getJSONArray("snippets");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			String type = item.getString("type");
			LinkSnippet snippet;
			if (type.equals("ad")) {
				AdLinkSnippet ad = new AdLinkSnippet(str(item, "url"), str(item, "title"), str(item, "summary"));
				ad.setAdType(item.getInt("adType"));
				if (item.has("adExpire")) {
					ad.setAdExpire(new Date(item.getLong("adExpire")));
				}
				snippet = ad;
			} else if (type.equals("feed")) {
				FeedItem feedItem = new FeedItem(str(item, "url"), str(item, "title"), str(item, "summary"));
				feedItem.setDescriotion(str(item, "descriotion"));
				snippet = feedItem;
			} else {
				snippet = new LinkSnippet(str(item, "url"), str(item, "title"), str(item, "summary"));
			}
			snippet.setThumbnailUrl(str(item, "thumbnailUrl"));
			if (item.has("updateTime")) {
				snippet.setUpdateTime(new Date(item.getLong("updateTime")));
			}
			snippet.setIsImage(item.optBoolean("isImage"));
			snippet.setOriginalUrl(str(item, "originalUrl"));
			page.addSnippet(snippet);
			snippet.setSiteName(str(item, "siteName"));
		}
		return page;
	}

	/**
	 * Stores each image snippet's urls together with the local file paths of its target resource;
	 * a null page gives null.
	 */
	public static String serializeImageSnippetListPage(ImageSnippetListPage page) {
		if (page == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("url", page.getUrl());
			json.put("expireTime", page.getExpireTime());
			json.put("version", page.getVersion());
			json.put("title", page.getTitle());
			json.put("originalUrl", page.getOriginalUrl());
			JSONArray items = new JSONArray();
			for (ImageSnippet snippet : page.getSnippets()) {
				JSONObject item = new JSONObject();
				item.put("url", snippet.getUrl());
				item.put("thumbnailUrl", snippet.getThumbnailUrl());
				item.put("sourceFileUrl", snippet.getTargetResource().getSourceFileUrl());
				item.put("originalUrl", snippet.getOriginalUrl());
				item.put("bestViewFileLocalPath", snippet.getTargetResource().getBestViewFileLocalPath());
				item.put("sourceFileLocalPath", snippet.getTargetResource().getSourceFileLocalPath());
				items.put(item);
			}
			json.put("snippets", items);
			return json.toString();
		} catch (JSONException e) {
			logException(e);
			return null;
		}
	}

	/**
	 * Reverses serializeImageSnippetListPage; a null string gives a null page.
	 */
	public static ImageSnippetListPage deserializeImageSnippetListPage(String jsonString) throws JSONException {
		if (jsonString == null) {
			return null;
		}
		JSONObject json = new JSONObject(jsonString);
		ImageSnippetListPage page = new ImageSnippetListPage(str(json, "url"), json.optLong("expireTime", -1),
				str(json, "version"), str(json, "title"), "");
		page.setOriginalUrl(str(json, "originalUrl"));
		JSONArray items = json.getJSONArray("snippets");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			ImageSnippet snippet = new ImageSnippet(str(item, "url"), str(item, "thumbnailUrl"), str(item, "sourceFileUrl"));
			snippet.setOriginalUrl(str(item, "originalUrl"));
			snippet.getTargetResource().setBestViewFileLocalPath(str(item, "bestViewFileLocalPath"));
			snippet.getTargetResource().setSourceFileLocalPath(str(item, "sourceFileLocalPath"));
			page.addSnippet(snippet);
		}
		return page;
	}

	/**
	 * A missing key reads back as null (optString would give "").
	 */
	private static String str(JSONObject json, String key) throws JSONException {
		// isNull is also true for a stored JSON null, so both a missing key and a key set to null
		// give null.
		return json.isNull(key) ? null : json.getString(key);
	}

	/**
	 * "Updated ..." text of a site or headline time; "" for no time.
	 */
	public static String beautifulDate(Context context, Date date) {
		if (date == null) {
			return "";
		}
		return relativeDate(context, UPDATE_TIME_IDS, date.getTime(), System.currentTimeMillis(), startOfToday());
	}

	/**
	 * Publish-time texts in the order given; a null date gives a null text.
	 */
	public static String[] beautifulPubDateBatch(Context context, Date[] dates) {
		// Now and the start of today are taken once, so every date in the batch is measured
		// against the same moment.
		long now = System.currentTimeMillis();
		long today = startOfToday();
		String[] texts = new String[dates.length];
		for (int i = 0; i < dates.length; i++) {
			if (dates[i] != null) {
				texts[i] = relativeDate(context, PUB_TIME_IDS, dates[i].getTime(), now, today);
			}
		}
		return texts;
	}

	public static String weiboBeautifulDate(Context context, long milliseconds) {
		return relativeDate(context, PUB_TIME_IDS, milliseconds, System.currentTimeMillis(), startOfToday());
	}

	/**
	 * Midnight of the current day in the device's time zone.
	 */
	private static long startOfToday() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * Buckets: under 10 s new, then seconds, minutes, hours while still today, yesterday (with the
	 * time), days up to 30 calendar days, then long ago (with the date). ids are in that order.
	 */
	private static String relativeDate(Context context, int[] ids, long time, long now, long today) {
		long diff = now - time;
		// For example, 5 s ago gives the new text, 45 s ago gives 45 with the seconds text, and
		// 130 s ago gives 2 with the minutes text.
		if (diff < 10 * 1000L) {
			return context.getString(ids[0]);
		} else if (diff < MINUTE) {
			return simpleFormat(context.getString(ids[1]), new Object[] { diff / 1000 });
		} else if (diff < HOUR) {
			return simpleFormat(context.getString(ids[2]), new Object[] { diff / MINUTE });
		} else if (time >= today) {
			return simpleFormat(context.getString(ids[3]), new Object[] { diff / HOUR });
		}
		// Calendar days back from the start of today, rounded up. A time 1 ms before midnight
		// gives 1 (yesterday), exactly 24 h before midnight also gives 1, and one more millisecond
		// gives 2.
		long days = (today - time - 1) / DAY + 1;
		if (days == 1) {
			// A new formatter each call, in the default locale and time zone.
			return simpleFormat(context.getString(ids[4]), new Object[] { new SimpleDateFormat("HH:mm").format(new Date(time)) });
		} else if (days <= 30) {
			return simpleFormat(context.getString(ids[5]), new Object[] { days });
		}
		return simpleFormat(context.getString(ids[6]), new Object[] { new SimpleDateFormat("yyyy-MM-dd").format(new Date(time)) });
	}

	/**
	 * Remaining time of a mute, e.g. "2天3小时", "1小时5分钟" or "5分钟" (minutes rounded up).
	 */
	public static String releaseTimeBeautifulDate(Context context, long duration) {
		// Whole minutes rounded up: 61 000 ms gives 2, and 0 gives 0.
		long total = (duration + MINUTE - 1) / MINUTE;
		// For example, 1565 minutes is 1 day, 2 hours and 5 minutes; with whole days present only
		// days and hours are shown.
		long days = total / (24 * 60);
		long hours = total % (24 * 60) / 60;
		long minutes = total % 60;
		if (days > 0) {
			return days + "天" + hours + "小时";
		} else if (hours > 0) {
			return hours + "小时" + minutes + "分钟";
		}
		return minutes + "分钟";
	}

	/**
	 * Puts args[n] in place of "{n}"; a template with "%" goes through String.format instead.
	 */
	public static String simpleFormat(String template, Object[] args) {
		// Any % in the template selects printf style, so {n} templates must be written without %.
		if (template.indexOf('%') >= 0) {
			return String.format(template, args);
		}
		for (int i = 0; i < args.length; i++) {
			// Each placeholder is replaced everywhere it occurs, and args with no placeholder are
			// ignored.
			template = template.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return template;
	}

	/**
	 * Weibo length: a non-ASCII character counts one, an ASCII character a half, rounded up.
	 */
	public static int getCharCount(String text) {
		int halves = 0;
		for (int i = 0; i < text.length(); i++) {
			// For example, "ab" plus one character above 127 is 1 + 1 + 2 = 4 halves, which counts
			// as 2; "abc" is 3 halves, which also counts as 2.
			halves += text.charAt(i) < 128 ? 1 : 2;
		}
		return (halves + 1) / 2;
	}

	public static String prettyBytes(long bytes) {
		// For example, 1536 gives 1.5KB and 1048576 gives 1.00MB; Locale.US keeps the dot as the
		// decimal sign.
		if (bytes < 1024) {
			return bytes + "B";
		} else if (bytes < 1024 * 1024) {
			return String.format(Locale.US, "%.1fKB", bytes / 1024.0);
		}
		return String.format(Locale.US, "%.2fMB", bytes / (1024.0 * 1024));
	}

	/**
	 * "9:5" (the download_timer value) to "09:05".
	 */
	public static String formatToHHMM(String time) {
		String[] parts = time.split(":");
		// Throws when the value has no colon or a part is not a number.
		return String.format(Locale.US, "%02d:%02d", Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
	}

	/**
	 * Decodes a local image, scaled down when large; null when there is no such file or it does not
	 * decode.
	 */
	public static Bitmap getThumbnail(String path) {
		if (path == null || !new File(path).exists()) {
			return null;
		}
		return decode(path, null);
	}

	/**
	 * Downloads the whole image into memory, then decodes it with the same down-scaling as local
	 * files.
	 */
	public static Bitmap getPhotoFromNet(String url) throws IOException {
		return decode(null, HttpAccess.http2bytes(url));
	}

	public static Bitmap getPhotoFromUrl(String url) throws IOException {
		return getPhotoFromNet(url);
	}

	/**
	 * Serves both the file path and the network path: null data means the image is read from path.
	 */
	private static Bitmap decode(String path, byte[] data) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the size and allocates no pixels.
			opts.inJustDecodeBounds = true;
			if (data == null) {
				BitmapFactory.decodeFile(path, opts);
			} else {
				BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			}
			opts.inSampleSize = 1;
			// Doubles the sample size until the longer side fits in 1024 px: a 3000 px side gives
			// 4 (750 px), and a side of exactly 1024 px stays at 1.
			while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > 1024) {
				opts.inSampleSize *= 2;
			}
			opts.inJustDecodeBounds = false;
			return data == null ? BitmapFactory.decodeFile(path, opts) : BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	public static String makeImageDir() {
		return makeDir("images/");
	}

	public static String makeThumbnailDir() {
		return makeDir("thumbnails/");
	}

	public static String makeOfflineFileDir() {
		// Unlike the other two, this name has no trailing slash, so the returned path ends in
		// offline.
		return makeDir("offline");
	}

	/**
	 * A folder under "nanopage" on external storage, created when missing; null when storage is not
	 * mounted.
	 */
	private static String makeDir(String name) {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return null;
		}
		String path = Environment.getExternalStorageDirectory() + "/nanopage/" + name;
		// mkdirs also creates the nanopage parent folder and does nothing when the folders already
		// exist.
		new File(path).mkdirs();
		return path;
	}

	public static void clearMemoryCache() {
		// The engine's cache is looked up by this name; nothing happens while none is registered.
		CacheManager cacheManager = (CacheManager) Registry.get("CacheManager");
		if (cacheManager != null) {
			cacheManager.clear();
		}
	}

	/**
	 * Empties the app's cache folder.
	 */
	public static void trimCache(Context context) {
		deleteContents(context.getCacheDir());
	}

	/**
	 * Depth first, so each folder's contents are deleted before the folder itself, because
	 * File.delete removes only empty folders. The top folder passed in is kept.
	 */
	private static void deleteContents(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteContents(file);
				file.delete();
			}
		}
	}
}
