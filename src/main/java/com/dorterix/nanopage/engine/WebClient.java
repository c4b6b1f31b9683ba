/*
 * Acts as the engine's network client. init builds the device and app query fragments. On the
 * first request, a set of URL roots is chosen once from a pick service; a property store keeps it
 * for seven days, and a fixed fallback is used if both fail. Each public API call asks the inner
 * MyApiUrlMaker for an action URL and an auth header, calls HttpAccess, and hands the body to
 * PageParseHelper or its own JSON parsing. DataFetchProfile, the URL maker and the CacheManager
 * are shared through the global Registry. init must run before any request method, because
 * apiUrlMaker stays null until then.
 */
package com.dorterix.nanopage.engine;

import com.google.api.client.escape.CharEscapers;
import com.dorterix.nanopage.common.Configuration;
import com.dorterix.nanopage.common.HttpAccess;
import com.dorterix.nanopage.common.IPropertyStore;
import com.dorterix.nanopage.common.Log;
import com.dorterix.nanopage.common.Registry;
import com.dorterix.nanopage.common.Response;
import com.dorterix.nanopage.common.TrafficCounter;
import com.dorterix.nanopage.common.Utils;
import com.dorterix.nanopage.engine.cache.CacheManager;
import com.dorterix.nanopage.engine.exception.EngineNotInitedException;
import com.dorterix.nanopage.engine.exception.ImageDownloadPathNotDefinedException;
import com.dorterix.nanopage.engine.exception.InvalidServerResponseException;
import com.dorterix.nanopage.engine.exception.NoServerAvailableException;
import com.dorterix.nanopage.engine.exception.OfflineFileDownloadPathNotDefinedException;
import com.dorterix.nanopage.engine.exception.SetWidgetSiteFailedException;
import com.dorterix.nanopage.engine.exception.UploadFavoriteFailedException;
import com.dorterix.nanopage.watch.WatchDog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebClient {

    /**
     * Goes both into the default pick URL and into every fallback root.
     */
    private static final String API_VERSION = "2_0";
    private static final String LOG_TAG = "WebClient";
    /**
     * Default value of serverListUrl; chooseServer appends pickArgs to it.
     */
    private static final String productServerListUrl = "http://gateway.service.example/pick?version=" + API_VERSION;
    /**
     * Seven days in milliseconds: 1000*60*60*24*7 = 604,800,000, which still fits in an int.
     * loadConfigCache adds it to a long timestamp, so the sum is computed as a long.
     */
    private static final int configCacheExpirationTime = 1000 * 60 * 60 * 24 * 7;
    /**
     * Statistics endpoint. submitStat signs it with sign() instead of building it from the chosen
     * server roots.
     */
    private static final String statSubmitUrl = "http://stat.service.example/c.php?version=1_0";

    /**
     * Stays null until init, so every request method before init fails when it dereferences it.
     */
    private ApiUrlMaker apiUrlMaker = null;
    /**
     * Replaced by setServerUrl. Saved in the cache under "p", and a cached config only counts as
     * valid while this value is unchanged.
     */
    private String serverListUrl = productServerListUrl;
    /**
     * Built in init as "&device_name=...&app_name=..." and null before that; the fallback roots
     * and sign() also append it.
     */
    private String pickArgs = null; // 用于choose server请求
    /**
     * Also sent as the value of the auth header and stored in the cache under "s", so a cache
     * saved with other device, version or key values fails the validity check.
     */
    private String signArgs = null; // 用于进行查询请求签名
    /**
     * Null means no server has been chosen yet. chooseServerIfNecessary fills it once, and
     * setServerUrl clears it to force a new choice.
     */
    private ApiRootConfig apiRootConfig;

    /**
     * When null, both loadConfigCache and saveConfigCache do nothing, so every new instance picks
     * again over the network.
     */
    private IPropertyStore propertyStore = null; // 用于存储server list调用结果的持久化属性

    /**
     * Delegates to a static HttpAccess method, so the proxy is not tied to this instance.
     */
    public void switchProxy(String hostname, Integer port) {
        HttpAccess.setProxy(hostname, port);
    }
    
    /**
     * Clearing apiRootConfig makes the next request run chooseServerIfNecessary again. The cached
     * config also stops being valid, because its stored pick URL no longer matches.
     */
    public void setServerUrl(String serverUrl) {
        serverListUrl = serverUrl;
        apiRootConfig = null;
        Log.d(LOG_TAG, "setServerUrl: "+serverUrl);
    }

    public void init(String deviceName, String appName, String appSecretKey, String appVersionName, String deviceId, DataFetchProfile fetchProfile)
            throws ImageDownloadPathNotDefinedException {
        // The secret sent to the server is the MD5 of deviceId followed by appSecretKey, so the
        // raw app key is not placed in the query.
        String secretKey = Utils.md5(deviceId + appSecretKey);

        // The values are appended exactly as given, with no URL escaping, so callers must pass
        // query-safe text.
        pickArgs = new StringBuilder()
            .append("&device_name=").append(deviceName)
            .append("&app_name=").append(appName)
            .toString();
        signArgs = new StringBuilder()
            .append("&app_version=").append(appVersionName)
            .append("&device_id=").append(deviceId)
            .append("&secret_key=").append(secretKey)
            .toString();
        
        // The profile goes into the global Registry, where getOfflineSiteList and other Registry
        // readers find it.
        setDataFetchProfile(fetchProfile);
        
        // Created here and not at construction, so every API method relies on init having run
        // first.
        apiUrlMaker = new MyApiUrlMaker();
        
        Registry.put("DataFetchProfile", fetchProfile);
        Registry.put("ApiUrlMaker", apiUrlMaker);
    }

    public void setPropertyStore(IPropertyStore propertyStore) {
        this.propertyStore = propertyStore;
    }

    public DataFetchProfile getDataFetchProfile() {
        // Reads the shared Registry entry, so it returns whatever profile was stored last through
        // init or setDataFetchProfile on any instance.
        return (DataFetchProfile) Registry.get("DataFetchProfile");
    }

    public void setDataFetchProfile(DataFetchProfile fetchProfile) {
        Registry.put("DataFetchProfile", fetchProfile);
    }

    // 获取三方站点列表
    public List<Site> getSiteList(String locale, boolean isOfflineMode) throws NoServerAvailableException, EngineNotInitedException, IOException, OfflineFileDownloadPathNotDefinedException, InvalidServerResponseException {
        // Offline mode only scans local files; it never contacts a server or triggers server
        // selection.
        if (isOfflineMode) {
            return getOfflineSiteList(locale);
        } else {
            return getOnlineSiteList(locale);
        }
    }
    
    public List<Site> getSiteList(String locale) throws NoServerAvailableException, EngineNotInitedException, IOException, InvalidServerResponseException {
        return getOnlineSiteList(locale);
    }
    
    protected List<Site> getOnlineSiteList(String locale) throws NoServerAvailableException, EngineNotInitedException, IOException, InvalidServerResponseException {
        // makeActionRequestUrl may first run the server choice, which can involve network calls or
        // cache reads before this request.
        String url = apiUrlMaker.makeActionRequestUrl(new StringBuilder()
        .append("&action=getlink&site_list=moresites&hl=").append(locale).toString());
        Response ret = HttpAccess.http2Response(url, "", apiUrlMaker.makeAuthHeader());
        return PageParseHelper.parseSites(ret.getContent());
    }
    
    protected List<Site> getOfflineSiteList(String locale) throws OfflineFileDownloadPathNotDefinedException, IOException {
        // Fails before any file access when no profile or no download path has been set.
        DataFetchProfile profile = (DataFetchProfile) Registry.get("DataFetchProfile");
        if (profile == null || profile.getOfflineFileDownloadPath() == null) {
            throw new OfflineFileDownloadPathNotDefinedException("Offline File Download Path Not Defined");
        }
        return OfflineModeHelper.scanOfflineDownloadDir(profile.getOfflineFileDownloadPath());
    }

    // 获取我的收藏头条中得站点列表
    public List<Site> getFavoriteSiteList(String locale) throws NoServerAvailableException, EngineNotInitedException, IOException, InvalidServerResponseException {
        // Differs from getOnlineSiteList only in the site_list value.
        String url = apiUrlMaker.makeActionRequestUrl(new StringBuilder()
            .append("&action=getlink&site_list=favorites&hl=").append(locale).toString());
        Response ret = HttpAccess.http2Response(url, "", apiUrlMaker.makeAuthHeader());
        return PageParseHelper.parseSites(ret.getContent());
    }

    /**
     * 从服务器取得最新的配置信息
     * @return 服务器返回的配置信息，任何情况下都不会返回null
     * @throws NoServerAvailableException
     * @throws IOException
     * @throws EngineNotInitedException 
     */
    protected ApiRootConfig chooseServer() throws NoServerAvailableException, IOException, EngineNotInitedException {
        // Fields left null here are caught by the final null check below.
        ApiRootConfig conf = new ApiRootConfig();

        // 取得服务器配置信息，最多重试一次
        String pickUrl = serverListUrl + pickArgs;
        // Gives at most two pick requests. An IOException from the request is not caught in this
        // loop, so it ends the method at once without a retry.
        final int maxRetryCount = 2;
        for (int i = 0; i < maxRetryCount; i++) {
            // The auth header carries signArgs, while the pick query carries only pickArgs.
            String ret = HttpAccess.http2Response(pickUrl, null, apiUrlMaker.makeAuthHeader()).getContent();
            try {
                JSONObject retJson = new JSONObject(ret);
                conf.contentUrlRoot = retJson.getString("content_url_root");
                conf.actionUrlRoot = retJson.getString("action_url_root");
                // A missing offline root falls back to the action root. The same rule applies when
                // reading the cache.
                if (retJson.has("offline_url_root")) {
                    conf.offlineUrlRoot = retJson.getString("offline_url_root");
                } else {
                    conf.offlineUrlRoot = conf.actionUrlRoot;
                }
                // All three roots must start with "http". Otherwise the next attempt runs, and the
                // last attempt throws instead.
                if (conf.contentUrlRoot.startsWith("http") && conf.actionUrlRoot.startsWith("http") && conf.offlineUrlRoot.startsWith("http")) {
                    break;
                } else {
                    if (i == maxRetryCount-1) {
                        throw new NoServerAvailableException("No Server Available, the response is " + ret);
                    }
                    continue;
                }
            } catch (JSONException e) {
                // A malformed or incomplete body on the first attempt falls through to a second
                // request; on the last attempt it throws with the raw response.
                if (i == maxRetryCount-1) {
                    throw new NoServerAvailableException("No Server Available, the response is " + ret);
                }
            }
        }
        // Guards the case where the loop ended without a full assignment.
        if (conf.contentUrlRoot == null || conf.actionUrlRoot == null || conf.offlineUrlRoot == null) {
            throw new NoServerAvailableException("Bad Pick Result");
        }
        return conf;
    }

    /**
     * 为了减少查询服务器的次数，同时保持数据的实时性。服务器调用分两步，缓存使用同样的规则：
     * <li>选择实际调用服务的服务器，此服务器的返回结果会缓存7天
     * <li>用选中的服务器返回的配置执行实际的查询
     */
    protected synchronized void chooseServerIfNecessary() throws NoServerAvailableException, EngineNotInitedException, IOException {
        // Synchronized, so concurrent first requests perform only one selection; later calls
        // return here immediately.
        if (apiRootConfig != null) {
            return;
        }

        boolean shouldSaveCache = false;
        // The strict cache read requires the same signArgs, the same pick URL and an age under
        // seven days.
        ApiRootConfig conf = loadConfigCache(true);
        if (conf == null) {
            try {
                // Every failure, including NoServerAvailableException, is caught and recorded, so
                // this method itself never fails because of the pick request.
                conf = chooseServer();
            } catch (Exception e) {
                WatchDog.saveExceptionWatchData(e);
            }
            if (conf == null) {
                // Second chance: a stale or mismatched cache is accepted as long as it holds the
                // content and action roots. Example: a config saved eight days ago is rejected
                // above but returned here.
                conf = loadConfigCache(false);
                Log.d(LOG_TAG, "choose server from invalid cache "+conf);
            } else {
                Log.d(LOG_TAG, "choose server from network");
                shouldSaveCache = true;
            }
        } else {
            Log.d(LOG_TAG, "choose server from valid cache");
        }
        
        // Reached when the network and both cache reads fail, so apiRootConfig is never left null
        // after this method.
        if (conf == null) {
            Log.d(LOG_TAG, "choose server from failback");
            conf = getFallbackApiRootConfig();
        }

        apiRootConfig = conf;
        // Only a freshly picked config is written back, so a stale or fallback config never renews
        // the cache timestamp.
        if (shouldSaveCache) {
            Log.d(LOG_TAG, "write cache");
            saveConfigCache();
        }
        Log.d(LOG_TAG, "config "+apiRootConfig);
    }

    /**
     * Writes the current apiRootConfig together with the inputs that decide its validity. The
     * caller must assign apiRootConfig before calling this.
     */
    protected void saveConfigCache() {
        try {
            if (propertyStore != null) {
                propertyStore.put("s", signArgs);
                propertyStore.put("cu", apiRootConfig.contentUrlRoot);
                propertyStore.put("au", apiRootConfig.actionUrlRoot);
                propertyStore.put("ou", apiRootConfig.offlineUrlRoot);
                // The save time in milliseconds; loadConfigCache adds configCacheExpirationTime to
                // it to decide expiry.
                propertyStore.put("d", String.valueOf(System.currentTimeMillis()));
                propertyStore.put("p", serverListUrl);
                Log.d(LOG_TAG, "config cache  "+apiRootConfig);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Failures are only logged and recorded, so a broken store never blocks a request.
            WatchDog.saveExceptionWatchData(e);
        }
    }

    /**
     * 检查是否有可以利用的缓存的Server配置
     * @return 可以利用的缓存的Server配置；没有则返回null
     */
    protected ApiRootConfig loadConfigCache(boolean checkValid) {
        // Returns a config only when both the content and the action root are present; in every
        // other case it returns null.
        ApiRootConfig conf = new ApiRootConfig();
        try {
            if (propertyStore != null) {
                // This local variable hides the field; the comparison below uses this.signArgs for
                // the current value.
                String signArgs = propertyStore.get("s");
                String contentUrlRoot = propertyStore.get("cu");
                String actionUrlRoot = propertyStore.get("au");
                String offlineUrlRoot= propertyStore.get("ou");
                String dateString = propertyStore.get("d");
                String pickUrl = propertyStore.get("p");
                // A missing or non-numeric timestamp stays -1 and counts as expired when
                // checkValid is true.
                long date = -1;
                try {
                    date = Long.parseLong(dateString);
                } catch (NumberFormatException ignored) {}
                // With checkValid false, all three checks are skipped and any stored roots are
                // accepted regardless of age.
                if (checkValid) {
                    if (signArgs == null || !signArgs.equals(this.signArgs)) {
                        Log.d(LOG_TAG, "singArgs mismatch");
                        return null;
                    } else if (-1 == date || (date + configCacheExpirationTime < System.currentTimeMillis())) {
                        Log.d(LOG_TAG, "cached config expired");
                        return null;
                    } else if (pickUrl == null || !pickUrl.equals(this.serverListUrl)) {
                        Log.d(LOG_TAG, "pick changed");
                        return null;
                    }
                }
                conf.contentUrlRoot = contentUrlRoot;
                conf.actionUrlRoot = actionUrlRoot;
                // Same defaulting rule as in chooseServer, so older caches without "ou" still
                // work.
                if (offlineUrlRoot == null) {
                    conf.offlineUrlRoot = actionUrlRoot;
                } else {
                    conf.offlineUrlRoot = offlineUrlRoot;    
                }
                if (conf.contentUrlRoot == null || conf.actionUrlRoot == null || conf.offlineUrlRoot == null) {
                    Log.d(LOG_TAG, "cache is un useable "+conf.toString());
                    return null;
                }
                Log.d(LOG_TAG, "cached config  "+conf.toString());
                return conf;
            }
        } catch (Exception e) {
            e.printStackTrace();
            WatchDog.saveExceptionWatchData(e);
        }
        return null;
    }

    /**
     * Used only by submitStat. It appends both identity fragments directly to the URL instead of
     * relying on the auth header.
     */
    protected String sign(String requestUrl) throws EngineNotInitedException {
        Log.d(LOG_TAG, "sign arg is " + (this.signArgs == null ? "null" : "set"));
        if (signArgs == null || pickArgs == null) {
            throw new EngineNotInitedException("sign before init");
        }
        return requestUrl + pickArgs + signArgs;
    }

    /**
     * 启用缓存功能
     */
    public void enableCache(boolean enabled) {
        // Sets a global flag and a Registry entry, so the change affects every user of
        // Configuration and Registry. Each call with true registers a new CacheManager in place of
        // the old one.
        Configuration.cacheEnabled = enabled;
        if (enabled) {
            Registry.put("CacheManager", new CacheManager());
        } else {
            Registry.remove("CacheManager");
        }
    }

    /**
     * 获取Widget列表
     * 
     * @param locale
     * @throws IOException 
     * @throws NoServerAvailableException 
     * @throws EngineNotInitedException 
     * @throws InvalidServerResponseException 
     */
    public Site getWidgetSite(String locale) throws IOException, NoServerAvailableException, EngineNotInitedException, InvalidServerResponseException {
       // locale is concatenated without escaping, and the server choice runs first if needed.
       String url = apiUrlMaker.makeActionRequestUrl("&action=getlink&site_list=widget&hl=" + locale);
       String content = HttpAccess.http2Response(url, null, apiUrlMaker.makeAuthHeader()).getContent();
       return PageParseHelper.parseWidgetPage(content);
    }

    /**
     * 设置Widget列表
     * 
     * @param sids
     * @throws IOException 
     * @throws NoServerAvailableException 
     * @throws EngineNotInitedException 
     * @throws SetWidgetSiteFailedException 
     */
    public void setWidgetSite(String[] sids) throws NoServerAvailableException, EngineNotInitedException, IOException,
            SetWidgetSiteFailedException {

        // Uses the same action as uploadFavorite; only the JSON key in the body differs.
        String url = apiUrlMaker.makeActionRequestUrl("&action=bk&do=TS");
        
        JSONArray sites = new JSONArray();
        for (int i = 0; i < sids.length; i++) {
            sites.put(sids[i]);
        }
        
        JSONObject json = new JSONObject();
        try {
            json.put("widget", sites);
        } catch (JSONException e) {
            e.printStackTrace();
            WatchDog.saveExceptionWatchData(e);
        }
        // Example: sids {"a","b"} gives {"widget":["a","b"]}, which is sent as
        // bk_data=%7B%22widget%22%3A%5B%22a%22%2C%22b%22%5D%7D. An empty array yields
        // {"widget":[]}.
        String upload = json.toString();

        HttpPost hr = new HttpPost(url);
        hr.addHeader("Content-Type", "application/x-www-form-urlencoded");
        hr.addHeader(apiUrlMaker.makeAuthHeader());
        Log.d(LOG_TAG, "upload data "+upload);
        hr.setEntity(new StringEntity("bk_data=" + URLEncoder.encode(upload, "UTF-8")));
        String retMsg = HttpAccess.http2Str(hr);

        // A reply without an "info" object counts as success. A non-zero info.code throws with the
        // server's message, and an unparsable body throws with code 100 and the raw text.
        try {
            JSONObject retJson = new JSONObject(retMsg);
            JSONObject info = retJson.optJSONObject("info");
            if (info != null && !info.equals(JSONObject.NULL)) {
                int code = info.optInt("code");
                if (code != 0) {
                    throw new SetWidgetSiteFailedException(code, info.optString("msg"));
                }
            }
        } catch (JSONException e) {
            throw new SetWidgetSiteFailedException(100, "Invalid server response:" + retMsg);
        }
    }

    /**
     * 获取皮肤更新信息
     * 
     * @param versionEtag 当前版本Etag
     * @param oSkinList 列表由调用者提供，皮肤信息附加在列表尾部
     * @return 当前最新Etag
     * @throws IOException 
     * @throws NoServerAvailableException 
     * @throws EngineNotInitedException 
     */
    public String getSkins(String versionEtag, ArrayList<Skin> oSkinList) throws IOException, NoServerAvailableException, EngineNotInitedException {
        String newEtag;
        // A 304 status yields null and leaves oSkinList unchanged. Otherwise parsed skins are
        // appended, and the response ETag becomes the new version.
        String url = apiUrlMaker.makeActionRequestUrl("&action=getskin");
        // versionEtag is handed to http2Response, in the slot the other calls fill with "" or
        // null.
        Response ret = HttpAccess.http2Response(url, versionEtag, apiUrlMaker.makeAuthHeader());
        if (ret.getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
            newEtag = null;
        } else {
            PageParseHelper.parseSkins(ret.getContent(), oSkinList);
            newEtag = ret.getEtag();
        }
        return newEtag;
    }

    /**
     * 上传关键时间点的统计数据
     * 
     * @param is 参见{@link HttpPost#setEntity(org.apache.http.HttpEntity)}
     * @param len 参见{@link HttpPost#setEntity(org.apache.http.HttpEntity)}
     * @param channel 附加在上传地址上的渠道参数
     * @return 上传成功返回true
     * @throws EngineNotInitedException 
     * @throws IOException 
     * @throws NoServerAvailableException 
     */
    public boolean submitStat(InputStream is, long len, String channel) throws Exception {
        // Example: channel "x" gives the stats URL plus "&channel=x", followed by pickArgs and
        // signArgs from sign(). No server choice runs and no auth header is added.
        StringBuilder sb = new StringBuilder(statSubmitUrl);
        sb.append("&channel=").append(channel);
        // Throws EngineNotInitedException before init.
        String url = sign(sb.toString());
        boolean ret = false;
        // Logs the URL before signing, so the signed arguments stay out of this log line.
        Log.d("debug", "submitUrl: "+sb.toString());
        // Tags the URL so TrafficCounter can attribute this request's traffic.
        TrafficCounter.getInstance().addLabel(url, "监测数据", null);
        
        HttpPost hr = new HttpPost(url);
        // The caller owns the stream and its length; this method does not close it.
        hr.setEntity(new InputStreamEntity(is, len));
        // Only IOException turns into a false result; any other failure from the request reaches
        // the caller.
        try {
            HttpAccess.http2bytes(hr);
            ret = true;
        } catch (IOException e) {
            e.printStackTrace();
            WatchDog.saveExceptionWatchData(e);
        }

        return ret;
    }

   /**
     * 上传收藏更新
     * 
     * @param sids [siteid1,siteid2,...]
     * @throws IOException 
     * @throws NoServerAvailableException 
     * @throws UploadFavoriteFailedException 
     * @throws EngineNotInitedException 
     */
    public void uploadFavorite(String[] sids) throws IOException, NoServerAvailableException, UploadFavoriteFailedException, EngineNotInitedException {
        // Same request and reply handling as setWidgetSite, but the array goes under the
        // "headline" key and failures raise UploadFavoriteFailedException.
        String url = apiUrlMaker.makeActionRequestUrl("&action=bk&do=TS");
        JSONArray sites = new JSONArray();
        for (int i=0; i<sids.length; i++) {
            sites.put(sids[i]);
        }
        JSONObject json = new JSONObject();
        try {
            json.put("headline", sites);
        } catch (JSONException e) {
            e.printStackTrace();
            WatchDog.saveExceptionWatchData(e);
        }
        String upload = json.toString();
        
        HttpPost hr = new HttpPost(url);
        hr.addHeader("Content-Type", "application/x-www-form-urlencoded");
        hr.addHeader(apiUrlMaker.makeAuthHeader());
        Log.d(LOG_TAG, "upload data "+upload);
        hr.setEntity(new StringEntity("bk_data=" + URLEncoder.encode(upload, "UTF-8")));
        String retMsg = HttpAccess.http2Str(hr);

        try {
            JSONObject retJson = new JSONObject(retMsg);
            JSONObject info = retJson.optJSONObject("info");
            if (info != null && !info.equals(JSONObject.NULL)) {
                int code = info.optInt("code");
                if (code != 0) {
                    throw new UploadFavoriteFailedException(code, info.optString("msg"));
                }
            }
        } catch (JSONException e) {
            throw new UploadFavoriteFailedException(100, "Invalid server response:" + retMsg);
        }
    }

    /**
     * 获取支持的语言
     * 
     * @throws InvalidServerResponseException 
     */
    public List<Locale> getSupportedLocales() throws NoServerAvailableException, EngineNotInitedException, IOException, InvalidServerResponseException {
        String url = apiUrlMaker.makeActionRequestUrl("&action=getlang");
        String ret = HttpAccess.http2Response(url, null, apiUrlMaker.makeAuthHeader()).getContent();
        
        ArrayList<Locale> list = new ArrayList<Locale>();
        try {
            // Expects a top-level JSON array of objects, each with "code" and "name". A missing
            // key or a non-array body raises InvalidServerResponseException with the raw body.
            JSONArray localsJson = new JSONArray(ret);
            for (int i = 0; i < localsJson.length(); i++) {
                JSONObject o = localsJson.getJSONObject(i);
                list.add(new Locale(o.getString("code"), o.getString("name")));
            }
        } catch (JSONException e) {
            throw new InvalidServerResponseException("Invalid Server Response: "+ret);
        }

        return list;
    }

    /**
     * 检查版本更新API
     * 
     * @param locale 当前的语言，参见{@link #getSupportedLocales()}
     * @return 更新信息
     * @throws IOException 
     * @throws NoServerAvailableException 
     * @throws EngineNotInitedException 
     */
    public UpdateVersionInfo checkNewVersion(String locale) throws NoServerAvailableException, EngineNotInitedException, IOException {
        // The result is whatever PageParseHelper.parseUpdateInfo makes of the body; this method
        // does no status check of its own.
        String url = apiUrlMaker.makeActionRequestUrl(new StringBuilder()
                .append("&action=getlatestversion&hl=").append(locale)
                .toString());
        Response ret = HttpAccess.http2Response(url, "", apiUrlMaker.makeAuthHeader());
        return PageParseHelper.parseUpdateInfo(ret.getContent());
    }

    /**
     * 获取启动画面广告
     * 
     * @return 广告列表
     * @throws IOException 
     * @throws NoServerAvailableException 
     * @throws InvalidServerResponseException 
     * @throws EngineNotInitedException 
     */
    public List<ImageAd> getImageAds(String locale) throws NoServerAvailableException, EngineNotInitedException, IOException, InvalidServerResponseException {
        String url = apiUrlMaker.makeActionRequestUrl(new StringBuilder()
                .append("&action=adsslideshow&hl=").append(locale)
                .toString());
        Response ret = HttpAccess.http2Response(url, "", apiUrlMaker.makeAuthHeader());
        return PageParseHelper.parseImageAds(ret.getContent());
    }
    
    /**
     * 建立站点对像，并由服务器配置构造页面url
     * @return 建立站点对像并返回
     * @throws IOException 
     * @throws EngineNotInitedException 
     * @throws NoServerAvailableException 
     */
    @SuppressWarnings("deprecation")
    public Site makeSite(String siteId, String siteName, String category, String originalUrl, String logoUrl, String logoPath) throws NoServerAvailableException, EngineNotInitedException, IOException {
        // The fourth Site argument is always null here. makePageUrl may trigger the server choice
        // before the page URL is set.
        Site site = new Site(siteId, siteName, category, null, originalUrl, logoUrl);  
        site.setLogoLocalPath(logoPath);
        site.setUrl(apiUrlMaker.makePageUrl(originalUrl));
        return site;
    }
    
    
    /**
     * 建立站点对像，不设置页面url
     * @throws NoServerAvailableException
     * @throws EngineNotInitedException
     * @throws IOException
     */
    @SuppressWarnings("deprecation")
    public Site makeSiteWithoutUrl(String siteId, String siteName, String category, String originalUrl, String logoUrl, String logoPath) throws NoServerAvailableException, EngineNotInitedException, IOException {
        // Builds the same Site as makeSite but never calls the URL maker, so no server choice or
        // network access happens despite the declared exceptions.
        Site site = new Site(siteId, siteName, category, null, originalUrl, logoUrl);  
        site.setLogoLocalPath(logoPath);
        return site;
    }

    /**
     * 建立离线站点对像
     * @param url
     * @throws NoServerAvailableException
     * @throws EngineNotInitedException
     * @throws IOException
     */
    public Site makeOfflineSite(String siteId, String siteName, String url) throws NoServerAvailableException, EngineNotInitedException, IOException {
        // Delegates to OfflineModeHelper with the url argument.
        return OfflineModeHelper.getOfflineSite(url);
    }
    
    /**
     * 获取股票更新清单
     * 
     * @param version
     * @throws InvalidServerResponseException 
     * @throws IOException 
     * @throws NoServerAvailableException 
     * @throws EngineNotInitedException 
     */
    public StockUpdateInfo getStockUpdateInfo(String version) throws InvalidServerResponseException, IOException, NoServerAvailableException, EngineNotInitedException {
        // version is appended without escaping.
        String url = apiUrlMaker.makeActionRequestUrl("&action=getstockcode&stockversion=" + version);

        StockUpdateInfo info = new StockUpdateInfo();
        Response ret = HttpAccess.http2Response(url, null, apiUrlMaker.makeAuthHeader());
        String retMsg = ret.getContent();
        try {
            JSONObject retJson = new JSONObject(retMsg);
            // "stockversion" is required. The presence of "delete_all" alone sets shouldDeleteAll,
            // whatever its value. The "delete" and "add" arrays are optional.
            info.version = retJson.getString("stockversion");
            info.shouldDeleteAll = retJson.has("delete_all");
            JSONArray deleteJson = retJson.optJSONArray("delete");
            if (deleteJson != null) {
                for (int i = 0; i < deleteJson.length(); i++) {
                    info.deleteStocks.add(deleteJson.getString(i));
                }
            }
            JSONArray addJson = retJson.optJSONArray("add");
            if (addJson != null) {
                for (int i = 0; i < addJson.length(); i++) {
                    // Every element of "add" must be an object with both "code" and "name";
                    // otherwise the whole response is rejected.
                    JSONObject stockJson = addJson.getJSONObject(i);
                    info.addStocks.add(new Stock(stockJson.getString("code"),
                            stockJson.getString("name")));
                }
            }
        } catch (JSONException e) {
            throw new InvalidServerResponseException("Invalid stock info server response:" + retMsg);
        }
        return info;
    }

    /**
     * All three roots share one fixed endpoint that carries pickArgs and ends in "&url=".
     * makePageUrl's escaped address therefore becomes that parameter's value.
     */
    private ApiRootConfig getFallbackApiRootConfig() {
        ApiRootConfig conf = new ApiRootConfig();
        conf.contentUrlRoot = "http://fallback.service.example/rn.php?version=" + API_VERSION + pickArgs +"&url=";
        conf.actionUrlRoot = "http://fallback.service.example/rn.php?version=" + API_VERSION + pickArgs +"&url=";
        conf.offlineUrlRoot = "http://fallback.service.example/rn.php?version=" + API_VERSION + pickArgs +"&url=";
        return conf;
    }

    /**
     * Holds the three URL prefixes; each request URL is built by appending to one of them.
     */
    private static class ApiRootConfig {
        String contentUrlRoot;
        String actionUrlRoot;
        String offlineUrlRoot;
        
        public String toString() {
            return "content:"+contentUrlRoot+"\n" +
                   "action:"+actionUrlRoot+"\n" +
                   "offline:"+offlineUrlRoot;
        }
    }
    
    /**
     * A non-static inner class, so it reads the outer apiRootConfig and signArgs at call time.
     * Each builder first makes sure a server config exists.
     */
    private class MyApiUrlMaker implements ApiUrlMaker {

        // 由原始url构造经过内容服务器的页面url，已经是内容服务器的url则原样返回
        public String makePageUrl(String shortUrl) throws NoServerAvailableException, EngineNotInitedException, IOException {
            chooseServerIfNecessary();
            String contentUrl = apiRootConfig.contentUrlRoot;
            // A URL that already starts with the content root is returned as is, so wrapping it
            // twice does not nest the prefix.
            if (shortUrl.startsWith(contentUrl)) {
                return shortUrl;
            }
            // Example: with content root R, the address becomes R followed by the escaped form of
            // shortUrl.
            return contentUrl + CharEscapers.escapeUri(shortUrl);
        }
        
        public String makeOfflineFileUrl(String siteId, int headlineCount, boolean withImage) throws NoServerAvailableException, EngineNotInitedException, IOException {
            chooseServerIfNecessary();
            // Example: siteId "42", headlineCount 10, withImage true gives the offline root plus
            // "&action=readoffline&site_id=42&img=1&count=10".
            StringBuilder urlTail = new StringBuilder();
            urlTail.append("&action=readoffline");
            urlTail.append("&site_id=").append(siteId);
            urlTail.append("&img=").append(withImage ? "1" : "0");
            urlTail.append("&count=").append(headlineCount);
            return apiRootConfig.offlineUrlRoot + urlTail.toString();
        }

        public String makeActionRequestUrl(String actionArgs) throws NoServerAvailableException, EngineNotInitedException, IOException {
            chooseServerIfNecessary();
            // actionArgs must begin with "&", because it is appended directly to the root.
            StringBuilder url = new StringBuilder(apiRootConfig.actionUrlRoot);
            url.append(actionArgs);
            return url.toString();
        }
        
        public Header makeAuthHeader() {
            // Does not trigger server choice. Before init the header value is null, because
            // signArgs is unset.
            return new BasicHeader("X-DorteRix-Auth", signArgs);
        }
    }
}
