/*
 * Drives the PlaylistManager service through its load, expand, save and cancel intents and checks
 * three things: the broadcasts it sends, the status it stores and the playlist it leaves loaded.
 * The static run helper starts one service instance with the given intents, drains the worker and
 * main loopers, then destroys it. MainActivityTest reuses it. setUp clears the static loaded
 * playlist and registers a receiver that records every broadcast. assertBroadcasts checks that
 * record and then empties it, so each step of a test sees only its own broadcasts.
 */
package com.solveno.myapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The broadcast actions all begin with this prefix, and assertBroadcasts strips it to compare
     * bare names.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix() + "broadcast.";
    /**
     * Both the extras read off broadcasts and the one added to a load intent use this prefix.
     */
    private static final String EXTRA_PREFIX = "com.example.myapp.PlaylistManager.extra.";
    private static final String FILENAME = "test.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts are kept in delivery order, which assertBroadcasts compares.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    /**
     * Does Android's part for one service: starts the PlaylistManager with each intent in turn,
     * waits until its worker has handled them, delivers its broadcasts and destroys it.
     */
    static void run(Intent... intents) {
        // One instance is created with the first intent and then receives every intent, as one
        // running service would.
        final ServiceController<PlaylistManager> controller =
                Robolectric.buildService(PlaylistManager.class, intents[0]).create();
        for (int i = 0; i < intents.length; i++) {
            // Start ids count from 1, so the second intent gets id 2.
            controller.withIntent(intents[i]).startCommand(0, i + 1);
        }
        // Every looper but the main one is idled, so the worker handles all queued intents in
        // order before anything is delivered.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        // LocalBroadcastManager delivers on the main looper, so the recorded broadcasts only
        // arrive after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        // The service is destroyed only after its work has run.
        controller.destroy();
    }

    @Before
    public void setUp() {
        // Without this, a playlist loaded by an earlier test would still be there, because it is
        // held statically.
        PlaylistManager.setLoadedPlaylist(null);
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + action);
        }
        // A filter rejects an intent that has a category the filter lacks, so this lets broadcasts
        // with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** A playlist with times and extras but no tracks, as the start makes it. */
    private Playlist.PlaylistExpander newExpander() {
        // Each of the three times is different, so an assertion can tell which value came back.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Walks");
        expander.createdTime = 1000L;
        expander.expandedTime = 2000L;
        expander.savedTime = 3000L;
        expander.extras.put("mood", "calm");
        return expander;
    }

    private static Playlist loaded() {
        return PlaylistManager.getLoadedPlaylist();
    }

    private String[] titles(Playlist playlist) {
        final String[] titles = new String[playlist.tracks.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = playlist.tracks.get(i).title;
        }
        return titles;
    }

    private String[] array(int resId) {
        return app.getResources().getStringArray(resId);
    }

    private Intent expandIntent(String filename, boolean saveAfterExpanding) {
        return PlaylistManager.createExpandIntent(app,
                R.array.track_files, R.array.track_titles, R.array.track_descriptions,
                R.array.track_types, filename, saveAfterExpanding);
    }

    /**
     * Asserts the actions of the broadcasts since the last call, in order, and the stored status,
     * which the last broadcast carries too when it has one.
     */
    private void assertBroadcasts(PlaylistStatus status, String... actions) {
        // Callers always expect at least one broadcast, because the status extra is read from the
        // last one.
        final List<String> received = new ArrayList<>();
        for (Intent intent : broadcasts) {
            received.add(intent.getAction().substring(PREFIX.length()));
        }
        assertEquals(List.of(actions), received);
        assertEquals(status, PlaylistManager.readStatus(app));
        final String sent = broadcasts.get(broadcasts.size() - 1)
                .getStringExtra(EXTRA_PREFIX + "STATUS");
        if (sent != null) {
            assertEquals(status.name(), sent);
        }
        broadcasts.clear();
    }

    @Test
    public void expandMakesTheTracksAndSavesThem() {
        // The playlist has no tracks yet. With the save flag set, one run both expands and saves
        // it.
        PlaylistManager.setLoadedPlaylist(newExpander().build());
        run(expandIntent(FILENAME, true));
        // Expansion is reported before the save, and the status ends as SAVED.
        assertBroadcasts(PlaylistStatus.SAVED, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        final Playlist playlist = loaded();
        assertArrayEquals(array(R.array.track_titles), titles(playlist));
        assertEquals("p1", playlist.id);
        assertEquals("Walks", playlist.name);
        // Expansion keeps the expander's expandedTime of 2000 and its extras.
        assertEquals(2000L, playlist.expandedTime);
        assertEquals("calm", playlist.extras.get("mood"));
        // The playlist left loaded is the same object that AudioService holds.
        assertSame(playlist, AudioService.playlist);
        assertTrue(new File(app.getFilesDir(), FILENAME).exists());
    }

    @Test
    public void savedPlaylistLoadsBack() {
        // UNKNOWN is read back before any operation has stored a status.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(app));
        // The tracks are built here instead of by the service, so this test covers only save and
        // load.
        PlaylistManager.setLoadedPlaylist(newExpander()
                .expand(array(R.array.track_files), array(R.array.track_titles),
                        array(R.array.track_descriptions), array(R.array.track_types)).build());
        run(PlaylistManager.createSaveIntent(app, FILENAME));
        assertBroadcasts(PlaylistStatus.SAVED, "PLAYLIST_SAVED");

        // Clearing the loaded playlist forces the load to read the file.
        PlaylistManager.setLoadedPlaylist(null);
        run(PlaylistManager.createLoadIntent(app, FILENAME));
        // The filename and playlist id are read from the first broadcast before assertBroadcasts
        // empties the list.
        assertEquals(FILENAME, broadcasts.get(0).getStringExtra(EXTRA_PREFIX + "FILENAME"));
        assertEquals("p1", broadcasts.get(0).getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID"));
        assertBroadcasts(PlaylistStatus.FRESH, "PLAYLIST_LOADED");
        final Playlist playlist = loaded();
        assertArrayEquals(array(R.array.track_titles), titles(playlist));
        assertEquals("Walks", playlist.name);
        // The created and saved times of 1000 and 3000 survive the round trip through the file.
        assertEquals(1000L, playlist.createdTime);
        assertEquals(3000L, playlist.savedTime);
        assertEquals("calm", playlist.extras.get("mood"));
        // Track 3 checks that file, description and type stay matched to the right entry in their
        // parallel arrays, so those arrays need at least four entries.
        assertEquals(array(R.array.track_files)[3], playlist.tracks.get(3).audioFile);
        assertEquals(array(R.array.track_descriptions)[3], playlist.tracks.get(3).description);
        assertEquals(array(R.array.track_types)[3], playlist.tracks.get(3).trackType);
        assertSame(playlist, AudioService.playlist);
    }

    @Test
    public void loadReportsMissingStaleBrokenFilesAndNoName() throws Exception {
        // With no file present, the load ends as NOT_FOUND.
        run(PlaylistManager.createLoadIntent(app, FILENAME));
        assertBroadcasts(PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED");

        PlaylistManager.setLoadedPlaylist(newExpander().build());
        run(PlaylistManager.createSaveIntent(app, FILENAME));
        // The save's broadcast is dropped, so the next check sees only the load.
        broadcasts.clear();
        PlaylistManager.setLoadedPlaylist(null);
        final File file = new File(app.getFilesDir(), FILENAME);
        // The file is made 90 s old. With a maximum age of 60000 ms it is 30 s too old, so the
        // load ends as STALE and loads nothing.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 90000L));
        final Intent maxAgeMinute = PlaylistManager.createLoadIntent(app, FILENAME);
        maxAgeMinute.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 60000L);
        run(maxAgeMinute);
        assertBroadcasts(PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED");
        assertNull(loaded());

        // Content that is not a playlist fails the load, which leaves the status LOADING.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("{\"songs\": []}".getBytes("UTF-8"));
        }
        run(PlaylistManager.createLoadIntent(app, FILENAME));
        assertBroadcasts(PlaylistStatus.LOADING, "PLAYLIST_NOT_LOADED");

        // An empty filename is reported as an ERROR broadcast with ERROR_LOADING, unlike a missing
        // file.
        run(PlaylistManager.createLoadIntent(app, ""));
        assertBroadcasts(PlaylistStatus.ERROR_LOADING, "ERROR");
    }

    @Test
    public void expandAndSaveReportNothingLoaded() {
        // setUp left nothing loaded, so expansion fails with ERROR_EXPANDING.
        run(expandIntent(FILENAME, true));
        assertBroadcasts(PlaylistStatus.ERROR_EXPANDING, "ERROR");
        // Saving with nothing loaded fails with ERROR_SAVING and writes no file.
        run(PlaylistManager.createSaveIntent(app, FILENAME));
        assertBroadcasts(PlaylistStatus.ERROR_SAVING, "ERROR");
        assertFalse(new File(app.getFilesDir(), FILENAME).exists());
    }

    @Test
    public void cancelStartEndsTheLoadOrExpansionAfterIt() {
        final Intent cancel = PlaylistManager.createCancelIntent(app);
        // The cancel start comes before the load in the same service run, yet it still ends the
        // load that follows, as CANCELLED_LOADING.
        run(cancel, PlaylistManager.createLoadIntent(app, FILENAME));
        assertBroadcasts(PlaylistStatus.CANCELLED_LOADING, "ERROR");

        final Playlist unexpanded = newExpander().build();
        PlaylistManager.setLoadedPlaylist(unexpanded);
        // A cancelled expansion leaves the very same unexpanded playlist loaded.
        run(cancel, expandIntent(FILENAME, true));
        assertBroadcasts(PlaylistStatus.CANCELLED_EXPANDING, "ERROR");
        assertSame(unexpanded, loaded());
    }
}
