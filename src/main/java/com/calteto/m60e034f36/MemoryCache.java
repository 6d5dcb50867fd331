/*
 * Holds fetched bitmaps in memory by URL, with no size limit or eviction; entries stay until
 * clear() empties them all.
 */
package com.calteto.m60e034f36;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// Keeps the bitmaps already fetched, by their URL
public class MemoryCache {

    /**
     * The synchronized wrapper keeps single gets and puts from different threads from corrupting
     * the map.
     */
    private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    public Bitmap get(String url) {
        return cache.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    public void clear() {
        cache.clear();
    }
}
