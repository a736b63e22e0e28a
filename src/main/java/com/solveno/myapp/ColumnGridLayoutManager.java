/*
 * A GridLayoutManager that, once attached to a RecyclerView, picks a span count whose column width
 * comes closest to the screen width divided by the requested column count. Attaching stores a weak
 * reference to the view and recomputes the span count. If the view has no width yet, a one-shot
 * global layout listener recomputes after the first layout. Detaching clears the reference, so
 * later computations fall back to the plain column count.
 */
package com.solveno.myapp;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Mirrors the last value passed to setSpanCount, so each recomputation starts from that value
     * rather than the constructor's.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int columnCount) {

        // Empty before attaching and after detaching; then the requested count is used unchanged.
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return columnCount;
        }
        // Width stays 0 until the first layout pass.
        if (recyclerView.getWidth() == 0) {
            // Register a listener to be triggered when view width is resolved during first layout.
            recyclerView.getViewTreeObserver().
                    addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return columnCount;
        }
        Context context = recyclerView.getContext();
        if (!DisplayUtils.useAdaptiveColumns(context)) {
            return columnCount;
        } else {
            int widthPx = recyclerView.getWidth();
            // For example, a 1080 px screen with 3 columns targets 360 px per column.
            int desiredWidthPx = DisplayUtils.getScreenWidth(context) / columnCount;
            int bestSoFar = Integer.MAX_VALUE;
            int currentSpanCount = columnCount;
            int previousGap = Integer.MAX_VALUE;
            // Try up to 9 span counts starting at columnCount, stopping once the difference grows.
            for (int i = 0; i < 9; i++) {
                int proposedSpanCount = columnCount + i;
                int proposedColWidth = widthPx / proposedSpanCount;
                // Take the absolute value of the difference between the actual and desired width
                // to find the best option.
                int currentGap = Math.abs(proposedColWidth - desiredWidthPx);
                if (currentGap < bestSoFar) {
                    bestSoFar = currentGap;
                    currentSpanCount = proposedSpanCount;
                } else if (currentGap > previousGap) {
                    return currentSpanCount;
                }
                previousGap = currentGap;
            }
            return currentSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The weak reference does not keep the view reachable after detaching.
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Removes itself before recomputing, so it runs once per registration.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Below Jelly Bean only the older removal method name is available.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }

}
