package uk.dralarix.sinach;

/**
 * What a playlist manager last did. The managers store it by name() in their preferences and send
 * it in their STATUS extra, so the names are a storage format.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
