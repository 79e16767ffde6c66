/*
 * Lists the two choices for starting a track missing from the cache.
 */
package com.mivorio.dev599241.app626400;

/**
 * How an episode that is not in the cache is played: streamed, or downloaded and then played.
 * The names are stored under DEFAULT_PLAY_MODE.
 */
public enum PlaybackSource {
    STREAM,
    DOWNLOAD_AND_PLAY
}
