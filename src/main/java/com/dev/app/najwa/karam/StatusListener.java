/*
 * It has only one method, so a lambda or an anonymous class can implement it.
 */
package com.dev.app.najwa.karam;

/** Told of every change to an item of an AudioCacheMap, with the item's state after it. */
public interface StatusListener
{
    void setStatus(String key, CacheItem.CacheState state);
}
