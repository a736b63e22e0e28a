/*
 * Names each state that loading, expanding or saving a playlist can reach, including its error and
 * cancelled outcomes.
 */
package com.solveno.myapp;

/**
 * The status of the playlist, stored by the PlaylistManager under the constant's name() and sent
 * with its broadcasts.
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
