/*
 * Front end to the cache, with every public method synchronized on the manager and forwarding to a
 * MemoryCacheStorage. Before storing, save calls checkSpace, which asks an LRUReplaceAlgorithm
 * which keys to evict and removes them. Expiry and version queries read each entry's CacheMeta.
 */
package com.dorterix.nanopage.engine.cache;

import com.dorterix.nanopage.common.Configuration;
import com.dorterix.nanopage.common.Log;

import java.util.List;

public class CacheManager
{
   private static final String LOG_TAG = "CacheManager";

   private CacheStorage cacheStorage = null;
   private ReplaceAlgorithm replaceAlgorithm;

   public CacheManager()
   {
      cacheStorage = new MemoryCacheStorage();
      this.replaceAlgorithm = new LRUReplaceAlgorithm();
   }

   public synchronized boolean isCacheValid(String key)
   {
      // Valid means present and not past its expiration time, and the presence test runs first.
      return cacheStorage.isCached(key) && !isCacheExpirated(key);
   }

   public synchronized boolean isCached(String key)
   {
      return cacheStorage.isCached(key);
   }

   public synchronized boolean isCacheExpirated(String key)
   {
      return cacheStorage.isCacheExpirated(key);
   }

   public synchronized String getCacheVersion(String key)
   {
      return cacheStorage.getMeta(key).getVersion();
   }

   public synchronized void save(String key, CacheEntry entry)
   {
      checkSpace(entry.getSize());
      cacheStorage.save(key, entry);
   }

   public synchronized void updatExpiration(String key, long expiration)
   {
      cacheStorage.updatExpiration(key, expiration);
   }

   public synchronized void clear()
   {
      cacheStorage.clear();
   }

   protected void checkSpace(long newEntrySize)
   {
      // This is the space that may stay in use so the new entry still fits. For example, with
      // maxCacheSize 1000 and a 200 entry, eviction starts once more than 800 is used.
      long maxCacheSize = Configuration.maxCacheSize - newEntrySize;
      Log.d(LOG_TAG, "check space, used " + cacheStorage.cosumedSpace() + " new entry size " + newEntrySize
            + ", max " + Configuration.maxCacheSize);
      if (cacheStorage.cosumedSpace() > maxCacheSize)
      {
         Log.d(LOG_TAG, "need to make up some spaces, used " + cacheStorage.cosumedSpace() + ", max="
               + Configuration.maxCacheSize);
         List<String> toRemove = replaceAlgorithm
               .findItemsToRemove(cacheStorage, maxCacheSize);

         for (String key : toRemove)
         {
            Log.d(LOG_TAG, "remove " + key);
            // When reached from save, the manager's lock is already held and remove re-enters the
            // same monitor.
            remove(key);
         }
      }
   }

   public synchronized CacheEntry load(String key)
   {
      return cacheStorage.load(key);
   }

   public synchronized void remove(String key)
   {
      cacheStorage.remove(key);
   }
}
