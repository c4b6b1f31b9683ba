/*
 * Holds decoded bitmaps in an access-ordered LinkedHashMap. Eviction, clear and the view's
 * Recycler callback all end in Bitmap.recycle, and a bitmap is recycled while the cache still
 * holds it only when it is evicted or cleared.
 */
package com.zentetec.handlenews;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Decoded images by position, at most capacity of them, the least recently used dropped first.
 * Bitmaps leaving the cache are recycled; one the view lets go of is recycled only when the cache
 * does not hold it.
 */
class BitmapCache implements ImageViewTouchBase.Recycler {
	private final LinkedHashMap<Integer, Bitmap> mCache;

	public BitmapCache(final int capacity) {
		// accessOrder true makes get count as a use. An initial capacity of capacity + 1 with load
		// factor 1 keeps the map from rehashing before eviction starts.
		mCache = new LinkedHashMap<Integer, Bitmap>(capacity + 1, 1f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<Integer, Bitmap> eldest) {
				// Runs after each put and evicts only once the size goes past capacity. With
				// capacity 3, the fourth distinct position drops the least recently used one.
				if (size() <= capacity) {
					return false;
				}
				eldest.getValue().recycle();
				return true;
			}
		};
	}

	public Bitmap getBitmap(int position) {
		return mCache.get(position);
	}

	public void put(int position, Bitmap bitmap) {
		// Putting to a position already held replaces its value. The replaced bitmap is not
		// recycled here.
		mCache.put(position, bitmap);
	}

	public void clear() {
		for (Bitmap bitmap : mCache.values()) {
			bitmap.recycle();
		}
		mCache.clear();
	}

	public void recycle(Bitmap bitmap) {
		// containsValue is a linear scan. A bitmap the cache still holds is left alone, to be
		// recycled later by eviction or clear.
		if (!mCache.containsValue(bitmap)) {
			bitmap.recycle();
		}
	}
}
