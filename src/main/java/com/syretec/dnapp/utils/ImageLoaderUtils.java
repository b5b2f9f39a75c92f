package com.syretec.dnapp.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Clears the image loaders' caches: Universal Image Loader's memory and disk caches and Glide's
 * memory cache (its disk cache lies in the cache dir that CacheCleanUtils empties).
 */
public class ImageLoaderUtils {
    private static final ImageLoaderUtils INSTANCE = new ImageLoaderUtils();

    public static ImageLoaderUtils getInstance() {
        return INSTANCE;
    }

    public void clearCache(Context context) {
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
        Glide.get(context).clearMemory();
    }
}
