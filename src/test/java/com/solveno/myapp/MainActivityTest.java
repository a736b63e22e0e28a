/*
 * Runs MainActivity twice, as two launches of the app, and checks that both show every track title
 * in a grid of three columns. The first launch leaves a saved playlist file and the SAVED status.
 * The second launch leaves the status FRESH. Robolectric does not run started services, so start
 * passes each service start through PlaylistManagerTest.run.
 */
package com.solveno.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app in its host here, Robolectric, and prints what its screen holds: the titles in
 * the grid and its span count.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Launches MainActivity as a new process would, hands each service start that it makes to
     * the PlaylistManager, and returns the titles that the grid shows.
     */
    private List<String> start() {
        // The loaded playlist is static and outlives a launch in the same JVM, so clearing it
        // makes each start act like a new process.
        PlaylistManager.setLoadedPlaylist(null);
        final ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        // Each start that the activity queued is taken off the shadow application in order and run
        // on a real PlaylistManager. Without this no load, expansion or save would ever happen.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            PlaylistManagerTest.run(intent);
        }
        // Delivers the manager's results to the activity on the main thread, so the grid is filled
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView grid = (RecyclerView) ((ViewGroup) controller.get()
                .findViewById(android.R.id.content)).getChildAt(0);
        final List<String> titles = new ArrayList<>();
        // Only child views that the grid has laid out are counted, so the default window must be
        // tall enough to show every track for the comparison in the test to hold.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        final int spanCount = ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
        System.out.println("Grid of " + spanCount + " columns: " + titles);
        // The default window gives three columns.
        assertEquals(3, spanCount);
        // Destroying the activity unregisters its receiver, so the second start's broadcasts reach
        // only the second activity.
        controller.pause().stop().destroy();
        return titles;
    }

    @Test
    public void firstStartSavesTheTracksThatTheNextStartLoads() {
        final List<String> titles =
                Arrays.asList(app.getResources().getStringArray(R.array.track_titles));
        // On the first start no file exists yet. It still ends with all titles shown and a saved
        // file.
        assertEquals(titles, start());
        assertTrue(new File(app.getFilesDir(), MainActivity.PLAYLIST_FILENAME).exists());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));
        // The second start finds the file the first one wrote, shows the same titles and leaves
        // the status FRESH.
        assertEquals(titles, start());
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
    }
}
