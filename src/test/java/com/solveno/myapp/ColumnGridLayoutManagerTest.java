/*
 * Checks how many columns ColumnGridLayoutManager picks when MainActivity's grid is laid out at a
 * set width or in landscape, and that a manager built with its own count takes the width's count
 * once attached. showGrid fixes the grid's width before the activity goes visible, so the first
 * layout already sees it. tearDown destroys the activity that showGrid started, so every test must
 * call showGrid first.
 */
package com.solveno.myapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // Unregisters the activity's receiver from the LocalBroadcastManager, which outlives a test.
        controller.destroy();
    }

    /** Shows MainActivity with its grid laid out at the given width, or the window's. */
    private RecyclerView showGrid(int width) {
        controller = Robolectric.buildActivity(MainActivity.class).create();
        final RecyclerView grid = (RecyclerView) ((ViewGroup) controller.get()
                .findViewById(android.R.id.content)).getChildAt(0);
        // The width is set between create and start, before any layout pass, so the first
        // measurement uses it.
        grid.setLayoutParams(new FrameLayout.LayoutParams(width,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs the rest of the lifecycle so the grid is attached to a window and can be measured.
        controller.start().postCreate(null).resume().visible();
        // Runs the layout and any work posted to the main thread, so the span count has been
        // computed before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return grid;
    }

    private static int spanCount(RecyclerView grid) {
        return ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    public void firstLayoutAdaptsTheColumnsToTheWidth() {
        // A 640-wide grid gets 6 columns.
        assertEquals(6, spanCount(showGrid(640)));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeAimsAtTheUprightColumnWidth() {
        assertEquals(4, spanCount(showGrid(ViewGroup.LayoutParams.MATCH_PARENT)));
    }

    @Test
    public void attachedWithAWidthComputesAtOnceAndDetachedKeepsTheRequestedCount() {
        final RecyclerView grid = showGrid(640);
        // The requested count of 3 is replaced as soon as the manager is set on a grid that
        // already has a width.
        final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(grid.getContext(), 3);
        grid.setLayoutManager(manager);
        assertEquals(6, manager.getSpanCount());

        ((ViewGroup) grid.getParent()).removeView(grid);
        // Once the grid is detached, computeSpanCount falls back to the count it was given.
        assertEquals(3, manager.computeSpanCount(3));
    }
}
