/*
 * Holds one playlist as final fields, plus two helpers that produce such a playlist. PlaylistFile
 * turns a playlist into a JSON object and back, using the same key names both ways, and reads or
 * writes it in the app's private file storage; its no-argument constructor is for a load, and the
 * other is for a save. PlaylistExpander collects tracks from four parallel string arrays, and
 * build() wraps them, with its id, name, times and extras, in a new Playlist. Both helpers carry a
 * volatile state that another thread can set to CANCELLED, and their loops poll it between chunks
 * or tracks.
 */
package com.solveno.myapp;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A playlist: its id, name, times, extras and track list. A {@link PlaylistFile} loads and saves
 * it, and a {@link PlaylistExpander} makes its track list from the app's string arrays.
 */
public class Playlist {

    final String id;
    final String name;
    final long createdTime;
    final long expandedTime;
    final long savedTime;
    /**
     * No constructor here copies this map or the track list, so playlists made from one another
     * share the same instances.
     */
    final Map<String, String> extras;
    final List<Track> tracks;

    /**
     * Used by read and build, the two paths that make a playlist from separate values.
     */
    private Playlist(String id, String name, long createdTime, long expandedTime, long savedTime,
            Map<String, String> extras, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.createdTime = createdTime;
        this.expandedTime = expandedTime;
        this.savedTime = savedTime;
        this.extras = extras;
        this.tracks = tracks;
    }

    /**
     * Makes the playlist that the file has loaded.
     */
    Playlist(PlaylistFile playlistFile, Context context) {
        // The file's playlist is set only by a finished parse or by the saving constructor; after
        // a failed or cancelled read it is null and this line throws NullPointerException, so
        // callers check the file's state first, as loadPlaylist does.
        final Playlist loaded = playlistFile.playlist;
        id = loaded.id;
        name = loaded.name;
        createdTime = loaded.createdTime;
        expandedTime = loaded.expandedTime;
        savedTime = loaded.savedTime;
        extras = loaded.extras;
        tracks = loaded.tracks;
    }

    /**
     * One track of the playlist.
     */
    static class Track {
        final String audioFile;
        final String title;
        final String description;
        final String trackType;

        Track(String audioFile, String title, String description, String trackType) {
            this.audioFile = audioFile;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * The app's private file that a playlist is loaded from or saved to, as JSON.
     */
    static class PlaylistFile {

        enum FileState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        /**
         * Volatile because another thread sets CANCELLED while load runs on its own thread.
         */
        volatile FileState state = FileState.PENDING;
        // The modification time of the loaded file.
        long lastModified;
        // The playlist loaded from the file, or to be saved to it.
        private Playlist playlist;

        /** Creates a file to load a playlist from. */
        PlaylistFile() {
        }

        /** Creates a file to save the playlist to. */
        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Loads the playlist from the app's private file. A missing file throws
         * FileNotFoundException, and content that is not a playlist leaves the state FAILED. The
         * load stops when the state is set to CANCELLED while it runs.
         */
        void load(Context context, String filename) throws IOException {
            // Only PENDING moves to RUNNING, so a file already marked CANCELLED stays so, and load
            // then returns after its first chunk without parsing.
            if (state == FileState.PENDING) {
                state = FileState.RUNNING;
            }
            final StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(filename),
                    StandardCharsets.UTF_8)) {
                // Taken only after the open succeeded, so a missing file throws before
                // lastModified changes.
                lastModified = context.getFileStreamPath(filename).lastModified();
                // Up to 4096 chars per read: a 10000-char file takes at least three reads, and the
                // state is checked after each one before its text is kept.
                final char[] buffer = new char[4096];
                for (int count; (count = reader.read(buffer)) != -1; ) {
                    if (state != FileState.RUNNING) {
                        // Returning here leaves the playlist unset and keeps whatever state was
                        // set from outside; the try block still closes the reader.
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            }
            try {
                // An empty file gives an empty string, which JSONObject rejects, so the file ends
                // FAILED rather than as an empty playlist.
                playlist = read(new JSONObject(text.toString()));
                // A cancel that lands during parsing keeps the state CANCELLED even though the
                // playlist is already set.
                if (state == FileState.RUNNING) {
                    state = FileState.DONE;
                }
            } catch (JSONException e) {
                state = FileState.FAILED;
            }
        }

        /**
         * Saves the playlist to the app's private file, replacing what it held.
         */
        void save(Context context, String filename) throws IOException {
            // If writing throws, the state stays RUNNING, because DONE is set only after the
            // stream closes without error.
            state = FileState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(write(playlist).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wrapped so that callers handle encoding errors and disk errors as a single
                // exception type.
                throw new IOException(e);
            }
            state = FileState.DONE;
        }

        /**
         * The key names here must match those that read expects, or a saved file will fail to
         * load.
         */
        private static JSONObject write(Playlist playlist) throws JSONException {
            final JSONArray tracks = new JSONArray();
            for (Track track : playlist.tracks) {
                tracks.put(new JSONObject().put("audioFile", track.audioFile)
                        .put("title", track.title)
                        .put("description", track.description)
                        .put("trackType", track.trackType));
            }
            return new JSONObject().put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("createdTime", playlist.createdTime)
                    .put("expandedTime", playlist.expandedTime)
                    .put("savedTime", playlist.savedTime)
                    .put("extras", new JSONObject(playlist.extras))
                    .put("tracks", tracks);
        }

        /**
         * Every key is required: a missing id, time, extras, tracks or track field throws
         * JSONException, which load turns into FAILED.
         */
        private static Playlist read(JSONObject json) throws JSONException {
            final JSONObject extrasJson = json.getJSONObject("extras");
            final Map<String, String> extras = new HashMap<>();
            for (Iterator<String> keys = extrasJson.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                extras.put(key, extrasJson.getString(key));
            }
            final JSONArray tracksJson = json.getJSONArray("tracks");
            final List<Track> tracks = new ArrayList<>();
            for (int i = 0; i < tracksJson.length(); i++) {
                final JSONObject track = tracksJson.getJSONObject(i);
                tracks.add(new Track(track.getString("audioFile"), track.getString("title"),
                        track.getString("description"), track.getString("trackType")));
            }
            return new Playlist(json.getString("id"), json.getString("name"),
                    json.getLong("createdTime"), json.getLong("expandedTime"),
                    json.getLong("savedTime"), extras, tracks);
        }
    }

    /**
     * Makes the track list of a playlist from the app's string arrays.
     */
    static class PlaylistExpander {

        enum ExpanderState { PENDING, RUNNING, CANCELLED, DONE }

        private final String id;
        private final String name;
        long createdTime;
        long expandedTime;
        long savedTime;
        /**
         * Callers may replace this map outright; PlaylistManager sets it to the loaded playlist's
         * map.
         */
        Map<String, String> extras = new HashMap<>();
        volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * Handed to build as it is, so every playlist built from this expander shares this list.
         */
        private final List<Track> tracks = new ArrayList<>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Adds one track per index of the four arrays. The expansion stops when it is cancelled.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // Only PENDING moves to RUNNING, so a second call on a DONE expander adds no tracks,
            // and a call on a CANCELLED expander adds none either.
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            // Runs for files.length entries, so titles, descriptions and types must be at least
            // that long; e.g. 5 files with 4 titles throws ArrayIndexOutOfBoundsException at index
            // 4. A cancel keeps the tracks already added.
            for (int i = 0; i < files.length && state == ExpanderState.RUNNING; i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (state == ExpanderState.RUNNING) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        /**
         * Returns the playlist with the expander's id, name, times, extras and tracks.
         */
        Playlist build() {
            // Without an expand call the track list is empty, the times are 0 and the extras are
            // empty, which is the playlist that MainActivity stores before it asks for an
            // expansion.
            return new Playlist(id, name, createdTime, expandedTime, savedTime, extras, tracks);
        }
    }
}
