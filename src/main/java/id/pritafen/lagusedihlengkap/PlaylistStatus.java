/*
 * The steps of loading, expanding and saving a playlist, each with its running, done, failed or
 * cancelled outcome.
 */
package id.pritafen.lagusedihlengkap;

/**
 * What the playlist managers last did. The names are persisted with name() and read back with
 * valueOf, so they must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
