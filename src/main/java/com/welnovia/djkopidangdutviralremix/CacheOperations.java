/*
 * Declares the per-key cache calls a player screen makes, together with a listener that is told
 * each time a key's state changes.
 */
package com.welnovia.djkopidangdutviralremix;

/**
 * The cache operations the player screens call on the bound AudioCacheService.
 */
public interface CacheOperations {

    interface CacheStatusListener {
        /**
         * Receives the key and its new state from CacheItem.State.
         */
        void onStatusChange(String key, CacheItem.State state);
    }

    boolean queueDownload(String key);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    CacheItem getCacheItem(String key);

    /**
     * Unlike the other calls here, it returns nothing.
     */
    void switchCacheKey(String key);
}
