package com.squareup.okhttp;

import com.squareup.okhttp.internal.InternalCache;

/**
 * OkHttpClient that hands out the internal view of its disk cache, which PKTPicassoDownloader
 * reads and fills directly. It lives in OkHttp's package because that view is package-private.
 */
public class PKTOKHttpClient extends OkHttpClient {

    /**
     * The cache set with setCache, or the internal cache set on the client, or null.
     */
    public InternalCache getInternalCache() {
        Cache cache = getCache();
        return cache != null ? cache.internalCache : internalCache();
    }
}
