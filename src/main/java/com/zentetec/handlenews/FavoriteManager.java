/*
 * Keeps the user's followed news sites in one shared instance: a map of favorite site IDs, an
 * ordered list of Site objects and a separate list of logo bitmaps, all guarded by the instance's
 * monitor. init() has to run first, because it opens the "nanopage_fav" preferences that
 * setIsFreshInstall(), save(), updateVersion() and uploadFavorite() write to or read from. On a
 * fresh install it seeds language-based default sites. At the current format version it rebuilds
 * Sites from the content provider for the stored ID array. At version 0 it migrates name-keyed
 * follow flags into that array. Favorite changes mark the state dirty, save() rewrites the array
 * and flags it for upload, and a background UploadFavoriteThread sends it through the WebClient.
 */
package com.zentetec.handlenews;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.i9i8.provider.Nanopage;
import com.dorterix.nanopage.engine.Site;
import com.dorterix.nanopage.engine.WebClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FavoriteManager {

	/**
	 * Preferences file opened by init(); it stays null until then, which is why save() checks it
	 * before writing.
	 */
	SharedPreferences settings = null;

	/**
	 * Format version of the stored favorites; init() compares it with Constants.FAV_PREFS_VERSION
	 * to choose between reading the ID array and migrating.
	 */
	int version = 0;

	/**
	 * Read from "_is_fresh_install" with a default of true, so a preferences file without that key
	 * is treated as a first install; only setIsFreshInstall() writes false.
	 */
	boolean isFreshInstall = true;
	/**
	 * Set when the favorite ID map changes and cleared by save() once it has rewritten "headline";
	 * the Site and logo list methods never set it.
	 */
	boolean isDirty = false;
	/**
	 * Mirrors "need_upload"; save() sets it whenever it writes a changed list, and the upload
	 * thread clears it in memory after a matching upload.
	 */
	boolean needUpload = false;
	/**
	 * Every value put here is true, so isFavoriated() in effect tests membership.
	 */
	private HashMap<String, Boolean> favSitesMap = null;
	/**
	 * Sites in display order; save() writes their IDs in this same order.
	 */
	ArrayList<Site> favSitesInfo = new ArrayList<Site>();
	/**
	 * Positions here are the ones callers pass; this class does not keep this list aligned with
	 * favSitesInfo on its own.
	 */
	ArrayList<Bitmap> favSitesLogo = new ArrayList<Bitmap>();

	/**
	 * Running upload, or null; every start first checks for null under the lock, so at most one
	 * upload runs at a time.
	 */
	UploadFavoriteThread uploadFavoriteThread = null;

	/**
	 * Set at the end of init() even when loading or migration only logged an error.
	 */
	boolean isInited = false;
	/**
	 * Created eagerly when the class loads; with the private constructor, this is the only
	 * instance.
	 */
	private static FavoriteManager instance = new FavoriteManager();

	private FavoriteManager() {
	}

	/**
	 * Clears the flag in memory and commits it, so later init() calls read the stored list or
	 * migrate instead of seeding defaults again; needs settings from init().
	 */
	void setIsFreshInstall() {
		isFreshInstall = false;
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("_is_fresh_install", isFreshInstall);
		editor.commit();
	}

	/**
	 * All three collections are cleared first, so a repeated call reloads from storage instead of
	 * appending. The fresh-install branch writes fav_version but not "_is_fresh_install", so
	 * defaults are seeded on each init() until setIsFreshInstall() runs.
	 */
	protected synchronized void init(Context context) {
		if (favSitesMap == null) {
			favSitesMap = new HashMap<String, Boolean>();
		} else {
			favSitesMap.clear();
		}
		favSitesInfo.clear();
		favSitesLogo.clear();

		settings = context.getSharedPreferences("nanopage_fav",
				Context.MODE_PRIVATE);
		isFreshInstall = settings.getBoolean("_is_fresh_install", true);
		version = settings.getInt("fav_version", 0);
		needUpload = settings.getBoolean("need_upload", false);

		if (isFreshInstall) { // 初次安装
			ArrayList<Site> arrayList = getDefaultSites();
			for (Site site : arrayList) {
				String siteId = site.getSiteId();
				favSitesMap.put(siteId, true);
				favSitesInfo.add(site);
			}
			// Stamping the current version means that, once the fresh flag is cleared, the next
			// init() reads "headline" instead of migrating.
			version = Constants.FAV_PREFS_VERSION;
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("fav_version", version);
			editor.commit();
		} else { // 除了第一次安装，其余都走升级流程
			if (version == Constants.FAV_PREFS_VERSION) { // 最新版本
				// The stored value is a JSON array of site ID strings, such as ["176","181"]; a
				// missing key parses as an empty array and leaves both lists empty.
				String jsonStr = settings.getString("headline", "[]");
				try {
					ContentResolver cr = context.getContentResolver();
					JSONArray ja = new JSONArray(jsonStr);
					int count = ja.length();
					// Each column is looked up by name below, so the order of this array does not
					// matter.
					String[] projection = new String[] {
							"site_id", "site_name",
							"category_name",
							"original_url", "logo_url",
							"logo_local_path" };
					WebClient client = AppRuntime.getWebClient();
					for (int i = 0; i < count; i++) {
						// JSON nulls are skipped, as in getStringArrayFromJSONArray, so the map
						// and the upload list hold the same IDs.
						if (!ja.isNull(i)) {
							String siteId = ja.optString(i);

							// The ID counts as a favorite even when the provider has no row for
							// it, so favSitesMap can hold IDs that favSitesInfo lacks; save()
							// writes those after the listed Sites.
							favSitesMap.put(siteId, true);

							Cursor c = cr.query(Nanopage.Site.CONTENT_URI, projection,
									"site_id=?",
									new String[] { siteId }, null);
							// Only the first matching row is used; an ID with no row adds nothing
							// to favSitesInfo.
							if (c != null && c.getCount() > 0) {
								c.moveToFirst();
								// A failure building one Site is logged and skipped, so the
								// remaining IDs still load.
								try {
									Site site = client.makeSiteWithoutUrl(
											siteId,
											c.getString(c
													.getColumnIndexOrThrow("site_name")),
											c.getString(c
													.getColumnIndexOrThrow("category_name")),
											c.getString(c
													.getColumnIndexOrThrow("original_url")),
											c.getString(c
													.getColumnIndexOrThrow("logo_url")),
											c.getString(c
													.getColumnIndexOrThrow("logo_local_path")));
									favSitesInfo.add(site);
								} catch (Exception e) {
									e.printStackTrace();
									Utils.logException(e);
								}
							}
							// The cursor is closed whether or not a Site was built from it.
							if (c != null) {
								c.close();
							}
						}
					}
					// 网络上传
					if (needUpload && uploadFavoriteThread == null) {
						// The upload sends the IDs as stored, including those that had no provider
						// row.
						String[] dataArray = getStringArrayFromJSONArray(ja);
						uploadFavoriteThread = new UploadFavoriteThread(
								dataArray);
						uploadFavoriteThread.start();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Utils.logException(e);
				}
			} else { // 需要升级
				// Any version other than FAV_PREFS_VERSION goes here, but updateVersion() only handles
				// version 0. Other versions leave the lists empty.
				updateVersion();
			}
		}
		isInited = true;
	}

	/**
	 * Matches on site ID: an existing entry is replaced at its own position, otherwise the site is
	 * appended. The favorite ID map and isDirty are not touched, so this alone does not change
	 * what save() writes.
	 */
	synchronized void addSite(Site site) {
		boolean isUpdated = false;
		for (int i = 0, size = favSitesInfo.size(); i < size; i++) {
			Site oldSite = favSitesInfo.get(i);
			if (oldSite.getSiteId().equals(site.getSiteId())) {
				if (oldSite.getLogoUrl() != null
						&& oldSite.getLogoUrl().equals(site.getLogoUrl())) {
					// 此if模块主要处理在订阅时logo的几个状态，否则不必费此事
					String logoLocalPath = oldSite.getLogoLocalPath();
					if (logoLocalPath != null) {
						// 站点的Logo显示必须Logo本地路径不为空且Logo未改变，这里更新则更新到最新状态以便显示
						site.setLogoLocalPath(logoLocalPath);
					}
				}
				// Removing and then inserting at i keeps the list order; the loop breaks right
				// after, so it never iterates the changed list.
				favSitesInfo.remove(i);
				favSitesInfo.add(i, site);
				isUpdated = true;
				break;
			}
		}
		if (!isUpdated) {
			favSitesInfo.add(site);
		}
	}

	/**
	 * Out-of-range positions are ignored; only the Site list changes, not the ID map.
	 */
	synchronized void removeSite(int position) {
		if (position >= 0 && position < favSitesInfo.size()) {
			favSitesInfo.remove(position);
		}
	}

	/**
	 * There is no bounds check: ArrayList.add throws IndexOutOfBoundsException for a position
	 * below 0 or above the size, for example position 3 on a list of 2.
	 */
	synchronized void addSiteLogo(int position, Bitmap bitmap) {
		favSitesLogo.add(position, bitmap);
	}

	synchronized void removeSiteLogo(int position) {
		if (position >= 0 && position < favSitesLogo.size()) {
			favSitesLogo.remove(position);
		}
	}

	synchronized int getSiteSize() {
		return favSitesInfo.size();
	}

	synchronized int getSiteLogoSize() {
		return favSitesLogo.size();
	}

	/**
	 * Throws IndexOutOfBoundsException for positions outside 0 to getSiteSize()-1, unlike
	 * removeSite(), which ignores them.
	 */
	synchronized Site getSite(int position) {
		return favSitesInfo.get(position);
	}

	synchronized Bitmap getSiteLogo(int position) {
		return favSitesLogo.get(position);
	}

	/**
	 * Empties the Sites and IDs but leaves the logos and isDirty as they were.
	 */
	synchronized void clearSites() {
		favSitesInfo.clear();
		favSitesMap.clear();
	}

	synchronized void clearSiteLogos() {
		favSitesLogo.clear();
	}

	/**
	 * Copies the non-null entries as strings and drops JSON nulls; for example, ["5",null,"9"]
	 * becomes {"5","9"}.
	 */
	protected String[] getStringArrayFromJSONArray(JSONArray ja) {
		ArrayList<String> dataList = new ArrayList<String>();
		for (int i = 0, size = ja.length(); i < size; i++) {
			if (!ja.isNull(i)) {
				dataList.add(ja.optString(i));
			}
		}
		return dataList.toArray(new String[0]);
	}

	/**
	 * 升级到新版本
	 */
	protected synchronized void updateVersion() {
		// Each non-reserved stored key is treated as a site name with a Boolean follow flag,
		// mapped to an ID and rewritten into the "headline" array.
		if (version == 0) {
			// The snapshot is taken before any edit, so removing keys through the editor cannot
			// disturb this loop.
			Map<String, ?> settingsMap = settings.getAll();

			// 版本升级时也需要保留以前版本的收藏数据
			// 具体实现是维持了一份名称到ID的对照表
			// 需要注意的是名称到ID的对照表维持的是RSS源的名称，而不是某类新闻的名称
			HashMap<String, String> nameToIdMap = new HashMap<String, String>();
			loadSiteNameToIdData(nameToIdMap);

			SharedPreferences.Editor editor = settings.edit();
			JSONArray ja = new JSONArray();
			for (String siteName : settingsMap.keySet()) {
				// The reserved keys are skipped and kept; every other key is removed once it is
				// processed.
				if (siteName != null && !siteName.equals("_is_fresh_install")
						&& !siteName.equals("_always_ok_")
						&& !siteName.equals("fav_version")) {
					try {
						// A value that is not a Boolean throws ClassCastException into the catch,
						// which also skips editor.remove, so that key stays in storage.
						Boolean isFollowed = (Boolean) settingsMap.get(siteName);
						if (isFollowed) {
							// Migrated IDs go only into the map and the array, not into
							// favSitesInfo; a name missing from the table gives a null siteId.
							String siteId = nameToIdMap.get(siteName);
							favSitesMap.put(siteId, true);
							ja.put(siteId);
						}
						editor.remove(siteName);
					} catch (Exception e) {
						e.printStackTrace();
						Utils.logException(e);
					}
				}
			}
			editor.putString("headline", ja.toString());
			// The version is written in the same commit as the array, so the next init() reads the
			// array instead of migrating again.
			version = Constants.FAV_PREFS_VERSION;
			editor.putInt("fav_version", version);
			editor.commit();
			// 网络上传
			if (uploadFavoriteThread == null) {
				String[] dataArray = getStringArrayFromJSONArray(ja);
				uploadFavoriteThread = new UploadFavoriteThread(dataArray);
				uploadFavoriteThread.start();
			}
		}
	}

	/**
	 * "headline" lists favSitesInfo in order, then the favorites of favSitesMap that have no Site
	 * in it, such as IDs migrated from version 0 or without a provider row. need_upload is
	 * always written, which also persists a false value set by a finished upload.
	 */
	protected synchronized void save() {
		// Before init() there is no file to write to, so the call does nothing.
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (isDirty) {
				JSONArray ja = new JSONArray();
				// Each listed Site's ID is removed from this copy of the map, and the leftover
				// favorites are written after them. For example, map {1,2,3} with Sites 3 and 1
				// gives ["3","1","2"]. Every Site is written, even one whose ID is not in the map.
				HashMap<String, Boolean> withoutSite = new HashMap<String, Boolean>(favSitesMap);
				for (Site site : favSitesInfo) {
					ja.put(site.getSiteId());
					withoutSite.remove(site.getSiteId());
				}
				for (String id : withoutSite.keySet()) {
					ja.put(id);
				}
				editor.putString("headline", ja.toString());
				// A changed list always needs sending; the thread clears this only if the saved
				// list still equals what it uploaded.
				needUpload = true;
				isDirty = false;
			}
			editor.putBoolean("need_upload", needUpload);
			editor.commit();
		}
	}

	/**
	 * Only a newly added ID sets isDirty; re-adding an existing favorite returns the old true from
	 * put and leaves the flag unchanged.
	 */
	protected synchronized void addFavorite(String id) {
		if (id != null && !id.equals(JSONObject.NULL)) {
			if (favSitesMap.put(id, true) == null) {
				isDirty = true;
			}
		}
	}

	/**
	 * Sets isDirty even when the ID was absent, so the next save() rewrites the list regardless.
	 */
	protected synchronized void removeFavorite(String id) {
		favSitesMap.remove(id);
		isDirty = true;
	}

	/**
	 * Absent IDs give false, and present ones give their stored value, which is always true.
	 */
	protected synchronized boolean isFavoriated(String id) {
		return favSitesMap.containsKey(id) ? favSitesMap.get(id) : false;
	}

	/**
	 * Sends the last saved list, not the in-memory one, so unsaved changes wait for save(). Does
	 * nothing while an upload runs or when none is pending.
	 */
	protected synchronized void uploadFavorite() {
		try {
			if (needUpload && uploadFavoriteThread == null) {
				String jsonStr = settings.getString("headline", "[]");
				JSONArray ja = new JSONArray(jsonStr);
				String[] dataArray = getStringArrayFromJSONArray(ja);
				uploadFavoriteThread = new UploadFavoriteThread(dataArray);
				uploadFavoriteThread.start();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Utils.logException(e);
		}
	}

	/**
	 * Chooses by Utils.sLang: zh_CN and any other zh code get the same six sites, zh_TW gets four
	 * and any other language four others. An exception ends the list at the sites already added
	 * and returns that partial list.
	 */
	private ArrayList<Site> getDefaultSites() {
		ArrayList<Site> siteList = new ArrayList<Site>();
		WebClient client = AppRuntime.getWebClient();

		try {
			// zh_TW has to be tested before the startsWith("zh") branch, which would otherwise
			// match it.
			if (Utils.sLang.equals("zh_CN")) {
				Site site = client.makeSiteWithoutUrl("176", "娱乐-腾讯", "娱乐",
						"http://ent.qq.com/",
						"http://img.newsfeed.example/psimg/ent.qq.com.png",
						null);
				siteList.add(site);
				site = client.makeSiteWithoutUrl("181", "娱乐-网易", "娱乐",
						"http://ent.163.com/",
						"http://img.newsfeed.example/psimg/163.com.png", null);
				siteList.add(site);
				site = client.makeSiteWithoutUrl("78", "社会-新浪", "社会新闻",
						"http://news.sina.com.cn/society/",
						"http://img.newsfeed.example/psimg/sina.com.cn.png",
						null);
				siteList.add(site);
				site = client.makeSiteWithoutUrl("146", "财经-网易", "财经",
						"http://money.163.com/",
						"http://img.newsfeed.example/psimg/163.com.png", null);
				siteList.add(site);
				site = client.makeSiteWithoutUrl("155", "首页-Engadget中国版", "科技",
						"http://cn.engadget.com/rss.xml",
						"http://img.newsfeed.example/psimg/engadget.com.png",
						null);
				siteList.add(site);
				site = client.makeSiteWithoutUrl("87", "天涯杂谈-天涯", "论坛",
						"http://www.tianya.cn/publicforum/articleslist/0/free.shtml",
						"http://img.newsfeed.example/psimg/tianya.cn.png",
						null);
				siteList.add(site);
			} else if (Utils.sLang.equals("zh_TW")) {
				Site site = client
						.makeSiteWithoutUrl(
								"307",
								"總覽-鉅亨新聞",
								"總覽",
								"http://news.cnyes.com/RSS/rollnews",
								"http://img.newsfeed.example/psimg/news.cn.png",
								null);
				siteList.add(site);
				site = client
						.makeSiteWithoutUrl(
								"311",
								"要聞港聞-東方日報",
								"本地/兩岸",
								"http://orientaldaily.on.cc/cnt/news/",
								"http://img.newsfeed.example/psimg/on.cc.png",
								null);
				siteList.add(site);
				site = client.makeSiteWithoutUrl("312", "時事-鉅亨新聞", "國際",
						"http://news.cnyes.com/RSS/event",
						"http://img.newsfeed.example/psimg/news.cn.png", null);
				siteList.add(site);
				site = client
						.makeSiteWithoutUrl(
								"318",
								"娛樂-明報",
								"娛樂",
								"http://www.mingpaoweekly.com/news/news.php",
								"http://img.newsfeed.example/psimg/mingpaoweekly.com.png",
								null);
				siteList.add(site);
			} else if (Utils.sLang.startsWith("zh")) {
				Site site = client.makeSiteWithoutUrl("176", "娱乐-腾讯", "娱乐",
						"http://ent.qq.com/",
						"http://img.newsfeed.example/psimg/ent.qq.com.png",
						null);
				siteList.add(site);
				site = client.makeSiteWithoutUrl("181", "娱乐-网易", "娱乐",
						"http://ent.163.com/",
						"http://img.newsfeed.example/psimg/163.com.png", null);
				siteList.add(site);
				site = client.makeSiteWithoutUrl("78", "社会-新浪", "社会新闻",
						"http://news.sina.com.cn/society/",
						"http://img.newsfeed.example/psimg/sina.com.cn.png",
						null);
				siteList.add(site);
				site = client.makeSiteWithoutUrl("146", "财经-网易", "财经",
						"http://money.163.com/",
						"http://img.newsfeed.example/psimg/163.com.png", null);
				siteList.add(site);
				site = client.makeSiteWithoutUrl("155", "首页-Engadget中国版", "科技",
						"http://cn.engadget.com/rss.xml",
						"http://img.newsfeed.example/psimg/engadget.com.png",
						null);
				siteList.add(site);
				site = client.makeSiteWithoutUrl("87", "天涯杂谈-天涯", "论坛",
						"http://www.tianya.cn/publicforum/articleslist/0/free.shtml",
						"http://img.newsfeed.example/psimg/tianya.cn.png",
						null);
				siteList.add(site);
			} else {
				Site site = client.makeSiteWithoutUrl("296", "Engadget",
						"Tech and Science", "http://www.engadget.com/",
						"http://img.newsfeed.example/psimg/engadget.com.png",
						null);
				siteList.add(site);
				site = client
						.makeSiteWithoutUrl(
								"343",
								"Top Stories-Google News U.S.",
								"News",
								"http://news.google.com/news?pz=1&ned=us",
								"http://img.newsfeed.example/psimg/news.google.com.png",
								null);
				siteList.add(site);
				site = client
						.makeSiteWithoutUrl(
								"869",
								"World - Yahoo!",
								"World",
								"http://rss.news.yahoo.com/rss/world",
								"http://img.newsfeed.example/psimg/yahoo.com.png",
								null);
				siteList.add(site);
				site = client
						.makeSiteWithoutUrl("906",
								"Home - Drudge Report", "News",
								"http://www.drudgereport.com/",
								"http://img.newsfeed.example/rn.php", null);
				siteList.add(site);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utils.logException(e);
		}
		return siteList;
	}

	/**
	 * Returns the eagerly built instance; init() still has to run before anything that uses
	 * settings.
	 */
	protected static FavoriteManager getInstance() {
		return instance;
	}

	/**
	 * Maps the old version 0 site names to site IDs and is used only by updateVersion(). When a
	 * name is put twice, the later put wins, so a name listed with 30 and again with 156 ends up
	 * as 156.
	 */
	private void loadSiteNameToIdData(HashMap<String, String> siteMap) {
		siteMap.put("凤凰教育网", "1");
		siteMap.put("cnbeta新闻", "2");
		siteMap.put("谷歌新闻", "3");
		siteMap.put("新浪新闻", "4");
		siteMap.put("网易新闻", "5");
		siteMap.put("搜狐新闻", "6");
		siteMap.put("人民网", "7");
		siteMap.put("百度新闻", "8");
		siteMap.put("腾讯新闻", "9");
		siteMap.put("中国新闻网", "10");
		siteMap.put("环球网", "11");
		siteMap.put("新华网", "12");
		siteMap.put("联合早报", "13");
		siteMap.put("路透中文网", "14");
		siteMap.put("中国网", "15");
		siteMap.put("中华网军事", "16");
		siteMap.put("新浪军事", "17");
		siteMap.put("网易军事", "18");
		siteMap.put("铁血军事", "19");
		siteMap.put("凤凰网军事", "20");
		siteMap.put("国防部", "21");
		siteMap.put("东方财富", "22");
		siteMap.put("金融界", "23");
		siteMap.put("华尔街日报", "24");
		siteMap.put("新浪财经", "25");
		siteMap.put("证券之星", "26");
		siteMap.put("百度财经", "27");
		siteMap.put("腾讯财经", "28");
		siteMap.put("太平洋电脑网", "29");
		siteMap.put("中关村在线", "30");
		siteMap.put("Washington Post", "32");
		siteMap.put("Los Angeles Times", "33");
		siteMap.put("Chicago Tribune", "34");
		siteMap.put("USA Today", "35");
		siteMap.put("聚焦世博专题", "36");
		siteMap.put("世博服务指南", "37");
		siteMap.put("OPPO活动", "38");
		siteMap.put("糗事百科", "40");
		siteMap.put("天涯论坛", "47");
		siteMap.put("凤凰网", "48");
		siteMap.put("新浪新闻滚动", "49");
		siteMap.put("天涯杂谈", "87");
		siteMap.put("天涯娱乐八卦", "88");
		siteMap.put("天涯感情天地", "89");
		siteMap.put("猫扑幽默搞笑", "90");
		siteMap.put("安卓网资讯", "91");
		siteMap.put("机锋网软件下载", "92");
		siteMap.put("新浪博客-韩寒", "94");
		siteMap.put("月光博客", "95");
		siteMap.put("新浪财经博客", "96");
		siteMap.put("新浪文化博客", "97");
		siteMap.put("美女贴图-华声论坛", "98");
		siteMap.put("搞笑图库-华声论坛", "99");
		siteMap.put("阳光™正妹-城中至潮网", "100");
		siteMap.put("MM写真-武当休闲山庄", "101");
		siteMap.put("内衣泳装-武当休闲山庄", "102");
		siteMap.put("新浪图片博客", "103");
		siteMap.put("京华论坛 » 养眼贴图", "105");
		siteMap.put("mop图片区", "106");
		siteMap.put("首页VIP/MP-MOKO!美空", "107");
		siteMap.put("清凉美女-美女19写真网", "109");
		siteMap.put("南方报业网", "114");
		siteMap.put("南方周末", "115");
		siteMap.put("上海商报", "116");
		siteMap.put("半岛都市报", "117");
		siteMap.put("羊城晚报", "118");
		siteMap.put("新快报", "119");
		siteMap.put("东方早报", "120");
		siteMap.put("理财周刊", "121");
		siteMap.put("钱江晚报", "122");
		siteMap.put("大连日报", "123");
		siteMap.put("扬子晚报", "124");
		siteMap.put("天津日报", "126");
		siteMap.put("华西都市报", "127");
		siteMap.put("经济日报", "128");
		siteMap.put("金陵晚报", "129");
		siteMap.put("今晚报", "130");
		siteMap.put("辽沈晚报", "131");
		siteMap.put("每日新报", "132");
		siteMap.put("南方都市报", "133");
		siteMap.put("都市快报", "134");
		siteMap.put("楚天都市报", "135");
		siteMap.put("北京日报", "137");
		siteMap.put("北京青年报", "138");
		siteMap.put("人民日报", "139");
		siteMap.put("广州日报", "140");
		siteMap.put("齐鲁晚报", "141");
		siteMap.put("解放日报", "142");
		siteMap.put("参考消息", "143");
		siteMap.put("时代周报", "144");
		siteMap.put("英国金融时报中文网", "148");
		siteMap.put("财经网", "149");
		siteMap.put("搜狐财经滚动", "150");
		siteMap.put("和讯网", "151");
		siteMap.put("新浪美股滚动", "152");
		siteMap.put("新浪港股滚动", "153");
		siteMap.put("新浪A股滚动", "154");
		siteMap.put("Engadget 中国版", "155");
		siteMap.put("中关村在线", "156");
		siteMap.put("泡泡网", "157");
		siteMap.put("IT168网", "158");
		siteMap.put("科学松鼠会", "159");
		siteMap.put("草根网", "160");
		siteMap.put("对牛乱弹琴", "163");
		siteMap.put("搜狐IT滚动", "164");
		siteMap.put("捕风捉影 | 极客乐园", "165");
		siteMap.put("新浪科技滚动", "166");
		siteMap.put("新浪体育", "167");
		siteMap.put("搜狐体育", "168");
		siteMap.put("NBA 中文网", "169");
		siteMap.put("虎扑体育", "170");
		siteMap.put("网易体育", "171");
		siteMap.put("体坛网", "172");
		siteMap.put("虎扑新闻留言中心", "173");
		siteMap.put("新浪体育滚动", "174");
		siteMap.put("新浪娱乐", "175");
		siteMap.put("腾讯娱乐", "176");
		siteMap.put("E视网娱乐", "177");
		siteMap.put("百度娱乐", "178");
		siteMap.put("搜狐娱乐", "179");
		siteMap.put("天涯娱乐八卦", "180");
		siteMap.put("网易娱乐", "181");
		siteMap.put("凤凰网娱乐", "182");
		siteMap.put("新浪娱乐滚动", "183");
		siteMap.put("瑞丽", "184");
		siteMap.put("亲子部落", "185");
		siteMap.put("OL女人志", "186");
		siteMap.put("太平洋女性", "187");
		siteMap.put("美容护肤", "188");
		siteMap.put("穿衣打扮", "189");
		siteMap.put("汽车新闻-易车网", "202");
		siteMap.put("汽车-新浪", "206");
		siteMap.put("新浪军事滚动", "221");
		siteMap.put("电玩玩家网", "222");
		siteMap.put("多玩游戏网", "223");
		siteMap.put("17173游戏网", "224");
		siteMap.put("北京今日团购集合", "225");
		siteMap.put("杭州今日团购集合", "226");
		siteMap.put("上海今日团购集合", "227");
		siteMap.put("广州今日团购集合", "228");
		siteMap.put("南京今日团购集合", "229");
		siteMap.put("武汉今日团购集合", "230");
		siteMap.put("深圳今日团购集合", "231");
		siteMap.put("成都今日团购集合", "232");
		siteMap.put("厦门今日团购集合", "233");
		siteMap.put("我的新浪微博", "240");
		siteMap.put("我的开心网", "241");
		siteMap.put("39健康网", "242");
		siteMap.put("搜狐健康", "243");
		siteMap.put("穷游网", "244");
		siteMap.put("搜狐旅游频道", "245");
		siteMap.put("ニュースランキング-読売新聞", "246");
		siteMap.put("毎日ｊｐ-ニュース速報（総合）-毎日新聞のニュース", "247");
		siteMap.put("ホーム-日本経済新聞", "248");
		siteMap.put("ホーム-MSN産経ニュース", "249");
		siteMap.put("注目-MSN産経ニュース", "250");
		siteMap.put("ホーム-時事通信社", "251");
		siteMap.put("ホーム-朝日新聞社", "252");
		siteMap.put("가정-아시아경제", "253");
		siteMap.put("가정-씨넷21", "254");
		siteMap.put("가정-매일경제", "255");
		siteMap.put("가정-바른언론 빠른뉴스", "256");
		siteMap.put("가정-서울신문", "257");
		siteMap.put("가정-1등 인터넷뉴스 조선닷컴", "258");
		siteMap.put("가정-동아닷컴", "259");
		siteMap.put("가정-첫 인터넷 신문", "260");
		siteMap.put("Actualités-Le Figaro", "266");
		siteMap.put("Accueil-Le Monde.fr", "267");
		siteMap.put("Accueil-AFP.com", "268");
		siteMap.put("Accueil-Yahoo! France", "269");
		siteMap.put("Virgule Flux-Magazine ELLE", "271");
		siteMap.put("Famosos-hola.com", "273");
		siteMap.put("Titulares de portada-ELPAÍS.com", "274");
		siteMap.put("Portada-elmundo.es", "275");
		siteMap.put("ABC. Noticias de España y del mundo - ABC.es", "276");
		siteMap.put("要聞港聞-東方日報", "277");
		siteMap.put("兩岸國際-東方日報", "278");
		siteMap.put("財經-東方日報", "279");
		siteMap.put("娛樂-東方日報", "280");
		siteMap.put("明報娛樂", "281");
		siteMap.put("MSN娛樂", "282");
		siteMap.put("MSN新聞", "283");
		siteMap.put("Engadget中文版", "284");
		siteMap.put("Chinadaily", "285");
		siteMap.put("BBC", "286");
		siteMap.put("CNN", "287");
		siteMap.put("Foxnews", "288");
		siteMap.put("The Guardian", "289");
		siteMap.put("New York Daily News", "290");
		siteMap.put("Reuters", "291");
		siteMap.put("Yahoo! News", "292");
		siteMap.put("CNNMoney.com", "293");
		siteMap.put("Yahoo! Finance", "294");
		siteMap.put("techcrunch", "295");
		siteMap.put("Engadget", "296");
		siteMap.put("Gizmodo", "297");
		siteMap.put("Kotaku", "298");
		siteMap.put("LinuxDevices", "299");
		siteMap.put("The Register", "300");
		siteMap.put("Wired.com", "301");
		siteMap.put("Business Week", "302");
		siteMap.put("Car and Driver", "303");
		siteMap.put("The Economist", "304");
		siteMap.put("The New Yorker", "305");
	}

	/**
	 * Performs one upload of a fixed ID array; reads and writes of the outer fields happen under
	 * the outer instance's monitor.
	 */
	class UploadFavoriteThread extends Thread {
		private String[] mData;

		/**
		 * Each caller builds a fresh array for the thread it creates.
		 */
		UploadFavoriteThread(String[] data) {
			mData = data;
		}

		@Override
		public void run() {
			try {
				// 网络上传
				WebClient client = AppRuntime.getWebClient();
				client.uploadFavorite(mData);
				// Cleared only after a successful upload, and only in memory. The next save()
				// persists it, so a failed upload is retried later. A list saved during the upload
				// differs from mData and keeps the flag set.
				synchronized (FavoriteManager.this) {
					// The saved list is reread under the lock, so save() cannot change it during
					// the comparison.
					String[] saved = getStringArrayFromJSONArray(new JSONArray(settings.getString("headline", "[]")));
					if (Arrays.equals(mData, saved)) {
						needUpload = false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Utils.logException(e);
			}
			// Runs after success and failure alike, so a later uploadFavorite() or init() can
			// start a new upload.
			synchronized (FavoriteManager.this) {
				uploadFavoriteThread = null;
			}
		}
	}
}
