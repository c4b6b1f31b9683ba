/*
 * Chooses which keys to evict by sorting a copy of all metas and taking them in order until the
 * running size drops below the limit.
 */
package com.dorterix.nanopage.engine.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class LRUReplaceAlgorithm implements ReplaceAlgorithm
{
   @Override
   public List<String> findItemsToRemove(CacheStorage cs, long maxCacheSize)
   {
      ArrayList<String> toRemove = new ArrayList<String>();
      long totalSize = cs.cosumedSpace();

      LinkedList<CacheMeta> metas = new LinkedList<CacheMeta>();
      // Copied into a List because sorting needs one and the storage returns a plain collection.
      metas.addAll(cs.metas());

      Collections.sort(metas, new MetaSortByCacheTime());

      for (CacheMeta meta : metas)
      {
         // Checked before each removal, so eviction continues while the total equals the limit.
         // With limit 800, total 900 and sizes 50 then 100, both are removed, leaving 750.
         if (totalSize < maxCacheSize)
         {
            break;
         }
         totalSize -= meta.getSize();
         toRemove.add(meta.getKey());
      }

      return toRemove;
   }

   /**
    * Sorts higher priority numbers first, then older access time, then older cache time, so those
    * entries are evicted first.
    */
   class MetaSortByCacheTime implements Comparator<CacheMeta>
   {
      @Override
      public int compare(CacheMeta o1, CacheMeta o2)
      {
         int i = 0;
         if (o1.getPriority() != o2.getPriority())
         {
            // descent order by priority
            i = o2.getPriority() - o1.getPriority();
         }
         else
         {
            Long l1 = new Long(o1.getAccessTime());
            i = l1.compareTo(new Long(o2.getAccessTime()));
            if (i == 0)
            {
               i = new Long(o1.getCacheTime()).compareTo(new Long(o2.getCacheTime()));
            }
         }
         return i;
      }
   }
}
