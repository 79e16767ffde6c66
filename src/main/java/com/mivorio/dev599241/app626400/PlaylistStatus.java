/*
 * Groups the states by operation: loading (ending FRESH, STALE, NOT_FOUND, in error or cancelled),
 * expanding and saving, with UNKNOWN outside all three.
 */
package com.mivorio.dev599241.app626400;

/**
 * What the playlist manager last did with the playlist, as stored in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
