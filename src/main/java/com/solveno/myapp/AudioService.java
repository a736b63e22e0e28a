/*
 * Holds the playlist that PlaylistManager last handed over from its worker thread after a load or
 * an expansion; each call replaces the previous one, and the field is volatile so other threads
 * see the newest.
 */
package com.solveno.myapp;

/**
 * The player's side that the PlaylistManager tells about a playlist. It keeps the playlist handed
 * to it as the one that playback uses.
 */
public class AudioService {

    // The playlist that playback uses.
    static volatile Playlist playlist;

    /** Called when a playlist has been loaded from its file. */
    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    /** Called when a playlist has been expanded into its track list. */
    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        playlist = expandedPlaylist;
    }
}
