/*
 * Contract for a keyed store of CacheEntry objects and their metas, with expiry checks, key and
 * meta listings, and the consumed-space total that eviction relies on.
 */
package com.dorterix.nanopage.engine.cache;

import java.util.Collection;

public interface CacheStorage
{
   public void save(String key, CacheEntry value);
   public CacheEntry load(String key);
   public boolean isCached(String key);
   public boolean isCacheExpirated(String key);
   public void updatExpiration(String key, long expirationTime);
   public Collection<String> keys();
   public Collection<CacheMeta> metas();
   public void remove(String key);
   public CacheMeta getMeta(String key);
   public long cosumedSpace();
   public void clear();
}
