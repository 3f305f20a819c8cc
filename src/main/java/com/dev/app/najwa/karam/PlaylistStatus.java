/*
 * Lists the stages of loading, expanding and saving a playlist, each with its running, done, error
 * or cancelled states.
 */
package com.dev.app.najwa.karam;

/**
 * State of a screen's playlist manager job, stored by name() in the manager's preferences.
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
    SAVING,
    SAVED,
    ERROR_SAVING
}
