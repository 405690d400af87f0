/*
 * The steps a playlist manager goes through to load, expand and save a playlist. Renaming a
 * constant stops any stored old name from matching.
 */
package com.elrebex.online13;

/**
 * What a playlist manager last did with its playlist. It is stored by name in the manager's
 * preferences and sent in its broadcasts.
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
