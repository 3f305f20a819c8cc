package com.dev.app.najwa.karam;

/**
 * The cache service as the screens hold it. They keep a reference of this type only to drop it
 * when the service disconnects; they call AudioCacheService itself, so nothing is declared here.
 */
public interface AudioCacheManager
{
}
