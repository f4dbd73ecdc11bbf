package com.callara;

/**
 * State of a PodcastID_PlaylistManager service, stored by name in its shared preferences and sent
 * with its broadcasts.
 * LOAD: LOADING, then FRESH, STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING.
 * EXPAND: EXPANDING, then EXPANDED, ERROR_EXPANDING or CANCELLED_EXPANDING.
 * SAVE: SAVING, then SAVED or ERROR_SAVING.
 */
public enum PlaylistStatus
{
    /**
     * Stored by name, so renaming a constant makes getStatus throw on a name stored earlier.
     * UNKNOWN is the status before anything was stored.
     */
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
