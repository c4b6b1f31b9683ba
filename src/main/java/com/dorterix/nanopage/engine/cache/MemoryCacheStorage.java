/*
 * Holds cache entries in a HashMap and mirrors their metas in a CacheMetaDb. The meta map alone
 * answers isCached, keys, metas, getMeta and size queries, while entries are read back only by
 * load. Save, remove and clear each update both maps so they keep the same keys. The class has no
 * locking of its own.
 */
package com.dorterix.nanopage.engine.cache;

import com.dorterix.nanopage.common.Log;
import com.dorterix.nanopage.watch.WatchDog;

import java.util.Collection;
import java.util.HashMap;

public class MemoryCacheStorage implements CacheStorage
{
   private static final String LOG_TAG = "MemoryCacheStorage";

   private CacheMetaDb cacheMetaDb = new CacheMetaDb();
   private HashMap<String, CacheEntry> cacheEntries = new HashMap<String, CacheEntry>();

   public void save(String key, CacheEntry entry)
   {
      Log.d(LOG_TAG, "save cache " + key);

      // A failure here is recorded with WatchDog and printed, not rethrown, so callers see save
      // return normally.
      try
      {
         cacheEntries.put(key, entry);
         CacheMeta meta = entry.getMeta();
         cacheMetaDb.addMeta(key, meta);
      }
      catch (Exception e)
      {
         WatchDog.saveExceptionWatchData(e);
         e.printStackTrace();
      }
   }

   public CacheEntry load(String key)
   {
      Log.d(LOG_TAG, "load cache " + key);
      CacheEntry entry = cacheEntries.get(key);
      // Touching the meta refreshes accessTime, which LRU eviction orders by.
      CacheMeta meta = getMeta(entry.getKey());
      meta.touch();
      return entry;
   }

   public Collection<String> keys()
   {
      return cacheMetaDb.getEntries().keySet();
   }

   public Collection<CacheMeta> metas()
   {
      return cacheMetaDb.getEntries().values();
   }

   public long cosumedSpace()
   {
      return cacheMetaDb.getTotalSize();
   }

   public void remove(String key)
   {
      Log.d(LOG_TAG, "remove cache " + key);
      cacheEntries.remove(key);
      cacheMetaDb.removeMeta(key);
   }

   public void clear()
   {
      cacheEntries.clear();
      cacheMetaDb.clear();
   }

   @Override
   public boolean isCached(String key)
   {
      return cacheMetaDb.getEntries().containsKey(key);
   }

   @Override
   public CacheMeta getMeta(String key)
   {
      return cacheMetaDb.getEntries().get(key);
   }

   @Override
   public boolean isCacheExpirated(String key)
   {
      CacheMeta meta = getMeta(key);
      // expirationTime is read as epoch seconds, and an entry counts as expired once that value is
      // strictly before the current second.
      return meta.getExpirationTime() < System.currentTimeMillis() / 1000;
   }

   @Override
   public void updatExpiration(String key, long expiration)
   {
      if (cacheMetaDb.getEntries() != null)
      {
         CacheMeta cacheMeta = cacheMetaDb.getEntries().get(key);
         // Unknown keys are ignored.
         if (cacheMeta != null)
         {
            cacheMeta.setExpirationTime(expiration);
         }
      }
   }
}
