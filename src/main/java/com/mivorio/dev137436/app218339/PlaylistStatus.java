package com.mivorio.dev137436.app218339;

/**
 * What the playlist manager is doing, or last did.
 */
public enum PlaylistStatus {
    /**
     * NONE is also set when a load finds no saved playlist, or one older than the allowed age.
     */
    NONE,
    LOADING,
    LOADED,
    EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING
}
