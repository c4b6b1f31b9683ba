/*
 * Keeps the CacheMeta for each key in a map, plus a running total of their sizes that storage
 * reports as consumed space.
 */
package com.dorterix.nanopage.engine.cache;

import java.io.Serializable;
import java.util.HashMap;

public class CacheMetaDb implements Serializable
{
   private static final long serialVersionUID = -3242418620841267291L;
   private HashMap<String, CacheMeta> entries = null;
   private long totalSize = 0;

   public CacheMetaDb()
   {
      entries = new HashMap<String, CacheMeta>();
      totalSize = 0;
   }
   
   public HashMap<String, CacheMeta> getEntries()
   {
      return entries;
   }
 
   public long getTotalSize()
   {
      return totalSize;
   }
 
   public void addMeta(String key, CacheMeta meta)
   {
      // Dropping any earlier meta first keeps totalSize from counting a replaced key twice.
      // Re-adding a key of size 300 with size 100 lowers the total by 200.
      removeMeta(key);
      entries.put(key, meta);
      totalSize += meta.getSize();
   }
 
   public void removeMeta(String key)
   {
      CacheMeta meta = entries.get(key);
      if (meta != null)
      {
         totalSize -= meta.getSize();
         entries.remove(key);
      }
   }
   
   public void clear()
   {
      if (entries != null)
      {
         entries.clear();
         totalSize = 0;
      }
   }
}
