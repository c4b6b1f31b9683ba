/*
 * Bookkeeping record for one cache entry: key, version, size, eviction priority and three
 * timestamps in whole seconds since the epoch. cacheTime is set at construction, accessTime stays
 * 0 until touch is called, and expirationTime can be replaced later.
 */
package com.dorterix.nanopage.engine.cache;

import java.io.Serializable;

public class CacheMeta implements Serializable
{
   private static final long serialVersionUID = -7409720705539537341L;
   private String key;
   private String version;
   private long accessTime = 0;
   private long cacheTime = 0;
   private long expirationTime = 0;
   private long size;
   private int priority;

   public CacheMeta(String key, long expirationTime, String version, int priority, long size)
   {
      this.key = key;
      this.version = version;
      cacheTime = System.currentTimeMillis() / 1000;
      this.expirationTime = expirationTime;
      this.priority = priority;
      this.size = size;
   }

   public void setExpirationTime(long expirationTime)
   {
      this.expirationTime = expirationTime;
   }

   public long getExpirationTime()
   {
      return expirationTime;
   }

   public long getAccessTime()
   {
      return accessTime;
   }

   public long getCacheTime()
   {
      return cacheTime;
   }

   public int getPriority()
   {
      return priority;
   }

   public String getKey()
   {
      return key;
   }

   public long getSize()
   {
      return size;
   }

   public String getVersion()
   {
      return version;
   }

   /**
    * Called on each load so LRU ordering sees the entry as recently used. Entries that are never
    * loaded keep 0 and sort as the oldest.
    */
   public void touch()
   {
      accessTime = System.currentTimeMillis() / 1000;
   }

}
