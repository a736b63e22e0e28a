/*
 * Starts a LOAD of the playlist file when it is created and listens for the manager's local
 * broadcasts. A LOADED or EXPANDED broadcast fills the grid with the titles of the in-memory
 * playlist. NOT_LOADED stores an empty playlist and starts an EXPAND from the track arrays with
 * saving on, and that leads to an EXPANDED broadcast. The receiver is registered before the LOAD
 * is started and is removed in onDestroy.
 */
package com.solveno.myapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * The launcher activity: loads the playlist through the PlaylistManager, expands and saves it
 * from the app's string arrays when there is no playlist file yet, and shows its tracks' titles
 * in a {@link ColumnGridLayoutManager} grid.
 */
public class MainActivity extends Activity {

    // The app's playlist file.
    static final String PLAYLIST_FILENAME = "playlist.json";
    // The id and name of the playlist made on the first start.
    private static final String PLAYLIST_ID = "main";
    private static final String PLAYLIST_NAME = "My playlist";

    private RecyclerView recyclerView;

    // Shows the loaded or expanded playlist, or expands a new one when none could be loaded.
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are matched by suffix because they are built from getActionPrefix; ERROR is
            // not in the filter, so any other action reaching this receiver is LOADED or EXPANDED.
            if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                // EXPAND works on the in-memory playlist and fails when there is none, so an empty
                // playlist with this id and name is stored first; the expansion then fills in its
                // tracks.
                PlaylistManager.setLoadedPlaylist(
                        new Playlist.PlaylistExpander(PLAYLIST_ID, PLAYLIST_NAME).build());
                startService(PlaylistManager.createExpandIntent(
                        MainActivity.this, R.array.track_files, R.array.track_titles,
                        R.array.track_descriptions, R.array.track_types, PLAYLIST_FILENAME, true));
            } else {
                // LocalBroadcastManager delivers on the main thread, so the adapter can be set
                // here directly; the playlist is read from the manager's static field, because the
                // broadcast carries only its id.
                recyclerView.setAdapter(new TitleAdapter(
                        PlaylistManager.getLoadedPlaylist().tracks));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 3));
        setContentView(recyclerView);

        final String prefix = PlaylistManager.getActionPrefix();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        // The manager adds CATEGORY_DEFAULT to every broadcast, and a filter must list every
        // category an intent carries for the two to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Started only after the receiver is registered, so no result broadcast can go out before
        // anyone listens for it.
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Shows each track's title, one cell a track.
     */
    private static class TitleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<Playlist.Track> tracks;

        TitleAdapter(List<Playlist.Track> tracks) {
            // The list is kept as given and not copied, so it is the playlist's own track list.
            this.tracks = tracks;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass around a
            // plain TextView.
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(tracks.get(position).title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
