/*
 * Keeps one shared in-memory store that Volley's ImageLoader reads and fills by URL, evicting the
 * least recently used bitmaps once their bytes pass the limit.
 */
package com.lorrarex.pandora.imagehandle;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley's image cache: bitmaps kept in memory, up to an eighth of the heap.
 */
public class LruImageCache implements ImageLoader.ImageCache {

    private static LruImageCache instance;

    private final LruCache<String, Bitmap> cache;

    private LruImageCache() {
        // The eighth of the heap is clamped to int range before it becomes the cache's size.
        int maxSize = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
        cache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counting bytes puts entries in maxSize's unit; without this each entry would
                // count as 1.
                return bitmap.getByteCount();
            }
        };
    }

    public static synchronized LruImageCache getInstance() {
        if (instance == null) {
            instance = new LruImageCache();
        }
        return instance;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return cache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }
}
