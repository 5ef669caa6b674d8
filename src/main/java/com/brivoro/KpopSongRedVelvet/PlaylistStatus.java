package com.brivoro.KpopSongRedVelvet;

/**
 * What the playlist manager is doing, or how its last step ended.
 */
public enum PlaylistStatus
{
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
    /**
     * Saving has no cancelled value, unlike loading and expanding.
     */
    SAVING,
    SAVED,
    ERROR_SAVING
}
