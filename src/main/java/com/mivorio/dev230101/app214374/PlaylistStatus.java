package com.mivorio.dev230101.app214374;

/**
 * The steps of Audio20769_PlaylistManager's work, as its broadcasts and stored status name them.
 */
public enum PlaylistStatus {
    /**
     * The status is stored by name, so renaming a constant breaks reading a status stored before.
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
