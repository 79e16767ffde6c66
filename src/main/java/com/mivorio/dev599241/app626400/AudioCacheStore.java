/*
 * Declares the cache operations used elsewhere, keyed by the address string, plus a listener that
 * hears about status changes. In AudioCacheMap, the implementation shown, setters create missing
 * entries and getters fall back to an empty item.
 */
package com.mivorio.dev599241.app626400;

import com.mivorio.dev599241.app626400.CacheItem.CacheState;

/**
 * The audio cache: one CacheItem per address (fromPath), kept by AudioCacheMap and reached
 * through AudioCacheService.
 */
public interface AudioCacheStore {

    /**
     * In AudioCacheMap it is called only when a stored status actually changes.
     */
    interface StatusListener {
        void onStatusChanged(String fromPath,
                             CacheState status);
    }

    CacheItem getItem(String fromPath);

    String getCacheFolder();

    void setListener(StatusListener listener);

    void setProgress(String fromPath,
                     int progress);

    void setProgressStatus(String fromPath,
                           int progress,
                           CacheState status);

    void setStatus(String fromPath,
                   CacheState status);

    void setFilePath(String fromPath,
                     String filePath);

    void setComplete(String fromPath,
                     boolean complete);

    boolean contains(String fromPath);

    /**
     * True when the address has a completed download.
     */
    boolean isCached(String fromPath);

    /**
     * The saved position, -1 when the address has no entry.
     */
    int getProgress(String fromPath);

    CacheState getStatus(String fromPath);

    /**
     * In AudioCacheMap this is an empty string, not null, when no path is known.
     */
    String getFilePath(String fromPath);

    String getFileName(String fromPath);

    /**
     * The path in the cache folder that a download of this address is saved to.
     */
    String createFilePath(String fullFileName);
}
