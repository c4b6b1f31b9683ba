/*
 * Strategy that picks cache keys to remove so that usage falls below a limit.
 */
package com.dorterix.nanopage.engine.cache;

import java.util.List;

public interface ReplaceAlgorithm 
{
   public List<String> findItemsToRemove(CacheStorage cs, long maxCacheSize);
}
