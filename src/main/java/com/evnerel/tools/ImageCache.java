package com.evnerel.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * A memory cache of decoded images, sized as a share of the heap.
 */
public class ImageCache {

    private final LruCache<String, Bitmap> mMemoryCache;

    ImageCache(ImageCacheParams params) {
        mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    Bitmap get(String key) {
        return mMemoryCache.get(key);
    }

    void put(String key, Bitmap bitmap) {
        mMemoryCache.put(key, bitmap);
    }

    public static class ImageCacheParams {
        /** in kilobytes */
        int memCacheSize = 5 * 1024;

        /**
         * Images are kept in memory only, so the folder name names no folder on disk.
         */
        public ImageCacheParams(Context context, String dirName) {
        }

        /**
         * Sizes the memory cache as this share of the heap.
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }
}
