/*
 * Holds one cache entry's mutable fields and the set of states it can be in, each tied to a string
 * resource that gives its display label.
 */
package com.mivorio.dev599241.app626400;

import android.content.Context;

/**
 * The cache's record of one address: where its file goes, whether the download completed, its
 * state and the saved playback position in milliseconds.
 */
public class CacheItem {

    public enum CacheState {
        NONE(R.string.cache_state_none),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        PLAYING(R.string.cache_state_playing),
        STREAMING(R.string.cache_state_streaming),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped),
        READY(R.string.cache_state_ready),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error);

        private final int labelId;

        CacheState(final int labelId) {
            this.labelId = labelId;
        }

        /**
         * Looks the label up in the given context, so it follows that context's language.
         */
        public String getLabel(final Context context) {
            return context.getString(labelId);
        }
    }

    /**
     * Kept apart from state; nothing here keeps the two in step.
     */
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int progress;
    public String filePath = "";

    /**
     * Gives a new item with its defaults: not downloaded, state NONE and progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
