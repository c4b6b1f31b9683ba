/*
 * Wraps a cached Resource with its key and a CacheMeta built from the resource's expiry time, its
 * version, a type-based priority and the size the caller passes in. Storage and eviction work from
 * that meta.
 */
package com.dorterix.nanopage.engine.cache;

import com.dorterix.nanopage.engine.HtmlResource;
import com.dorterix.nanopage.engine.LinkSnippetListPage;
import com.dorterix.nanopage.engine.Resource;

import java.io.Serializable;

public class CacheEntry implements Serializable
{
   private static final long serialVersionUID = 4187894240766690438L;
   
   private CacheMeta meta;
   private String key;
   private Resource obj;

   public CacheEntry(String key, Resource obj, int size)
   {
      this.key = key;
      meta = new CacheMeta(key, obj.getExpireTime(), obj.getVersion(), getPriority(obj), size);
      this.obj = obj;
   }
   
   public CacheMeta getMeta()
   {
      return meta;
   }

   public Resource getObj()
   {
      return obj;
   }

   public String getKey()
   {
      return key;
   }

   public long getSize()
   {
      return meta.getSize();
   }
   
   /**
    * Lower numbers survive eviction longer: LinkSnippetListPage gets 1, HtmlResource gets 5 and
    * anything else gets 10. The LinkSnippetListPage test runs first, so an object of both types
    * gets 1.
    */
   public static final int getPriority(Resource obj)
   {
      int priority = 10;
      if (obj instanceof LinkSnippetListPage)
      {
         priority = 1;
      }
      else if (obj instanceof HtmlResource)
      {
         priority = 5;
      }
      return priority;
   }
}
