package com.squareup.picasso;

/**
 * Reaches Picasso's memory cache, which Picasso keeps package-private.
 */
public class PicassoTools {

    /**
     * Drops every bitmap held in the memory cache of the given instance.
     */
    public static void clearCache(Picasso picasso) {
        picasso.cache.clear();
    }
}
