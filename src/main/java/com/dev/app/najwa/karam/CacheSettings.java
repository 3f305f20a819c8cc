/*
 * Fixed switches for the download cache: both values are compile-time constants set to true, so
 * each getter always returns true, and the private constructor prevents instances.
 */
package com.dev.app.najwa.karam;

/** The app's download cache settings. */
public final class CacheSettings
{
    private static final boolean CACHE_ENABLED = true;

    private static final boolean AUTO_DOWNLOAD_ENABLED = true;

    private CacheSettings()
    {
    }

    /** True when tracks may be downloaded to, and played from, the cache. */
    public static boolean isCacheEnabled()
    {
        return CACHE_ENABLED;
    }

    /** True when items left QUEUED are downloaded without being asked again. */
    public static boolean isAutoDownloadEnabled()
    {
        return AUTO_DOWNLOAD_ENABLED;
    }
}
