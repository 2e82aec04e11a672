/*
 * Grid layout manager that, on tablets, picks the column count for the attached RecyclerView. It
 * aims for columns about as wide as one column of the default count spread across the full screen.
 * The count is computed on attach; if the view has no width yet, a one-shot global layout listener
 * recomputes it after layout. The view is held weakly and cleared on detach, so the manager does
 * not keep it alive.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * Mirrors the last count passed to setSpanCount and serves as the default for each
     * recalculation.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int calculateSpanCount(int defaultSpanCount) {

        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return defaultSpanCount;
        }

        // A width of 0 means the view is not laid out yet, so the default is used until the
        // listener retries after layout.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();

        if (!DeviceUtils.isTablet(context)) {

            return defaultSpanCount;

        } else {

            // pick the span count whose column width is closest to the default column width
            int width = recyclerView.getWidth();
            // Example: a 1200 px screen with a default of 3 gives a 400 px target. A 1000 px view
            // tries 3 columns (333 px, off by 67), then 4 (250 px, off by 150). Since 150 is worse
            // than the previous 67, the loop stops and 3 is kept. Only counts from the default up
            // to the default plus 8 are tried.
            int artworkWidthPixels = DeviceUtils.getScreenWidth(context) / defaultSpanCount;
            int spanCount = defaultSpanCount;
            int bestSpanCount = spanCount;
            int previousDifference = Integer.MAX_VALUE;
            int minDifference = Integer.MAX_VALUE;

            for (int i = 0; i < 9; i++) {

                int newSpanCount = spanCount + i;
                int childWidth = width / newSpanCount;
                int delta = childWidth - artworkWidthPixels;
                int difference = Math.abs(delta);

                if (difference < minDifference) {
                    minDifference = difference;
                    bestSpanCount = newSpanCount;
                } else if (difference > previousDifference) {
                    break;
                }
                previousDifference = difference;
            }
            return bestSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Recomputes the count from the current one now that a view is attached.
        setSpanCount(calculateSpanCount(this.spanCount));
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

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Listener runs only once; the pre-Jelly Bean method name is needed on older versions.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // calculateSpanCount reads the outer recyclerViewRef, so if the view was detached
            // before layout the current count is kept.
            layoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
