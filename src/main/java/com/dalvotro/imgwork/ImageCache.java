/*
 * Holds one process-wide instance that pairs an in-memory LRU of decoded bitmaps with a naming
 * rule for on-disk files. Callers share the memory cache through findOrCreateCache, and get disk
 * paths from the static method without needing the instance.
 */
package com.dalvotro.imgwork;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.io.File;
import java.security.MessageDigest;

/**
 * Process-wide image cache: decoded bitmaps in memory (an eighth of the heap, least recently used
 * dropped first), downloaded files on disk under getCacheDir()/http.
 */
public class ImageCache {
    private static final String DISK_CACHE_DIR = "http";

    private static ImageCache sInstance;

    private final LruCache<String, Bitmap> mMemoryCache;

    private ImageCache() {
        // Sizes are in KB. A 256 MB heap gives a limit of 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemoryCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The +1 keeps even a tiny bitmap from counting as zero, so the entry count stays
                // bounded.
                return bitmap.getByteCount() / 1024 + 1;
            }
        };
    }

    public static synchronized ImageCache findOrCreateCache() {
        if (sInstance == null) {
            sInstance = new ImageCache();
        }
        return sInstance;
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        mMemoryCache.put(key, bitmap);
    }

    /**
     * The disk cache file for a url (it may not exist yet): the MD5 of the url in hex.
     */
    public static File getDiskCacheFile(Context context, String url) {
        String name;
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))) {
                // Each digest byte becomes two lowercase hex digits, giving a 32-character name
                // made only of safe file-name characters.
                sb.append(String.format("%02x", b));
            }
            name = sb.toString();
        } catch (Exception e) {
            // If MD5 or UTF-8 is unavailable, the name falls back to the hex hash code, so the
            // same url still maps to the same file.
            name = Integer.toHexString(url.hashCode());
        }
        return new File(new File(context.getCacheDir(), DISK_CACHE_DIR), name);
    }
}
