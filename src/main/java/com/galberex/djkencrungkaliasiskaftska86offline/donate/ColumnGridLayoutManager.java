/*
 * Extends GridLayoutManager to choose the span count, on large screens only, so that cell width
 * stays near the screen width divided by the desired count. On attach it keeps a weak reference to
 * the RecyclerView and recomputes. If the view has no width yet, a one-shot global layout listener
 * redoes the computation once sizes are known. The spanCount field mirrors the last count applied
 * and is the desired input for each recomputation.
 */
package com.galberex.djkencrungkaliasiskaftska86offline.donate;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Custom LayoutManager class that automatically adjusts span count on screen size changes so
 * that its cells' width remains relatively standard regardless of screen orientation/resolution.
 * Must set the desired span count in the constructor (and call setSpan count if the screen size
 * changes).
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so the manager does not keep a detached RecyclerView alive; detach resets it to an
     * empty reference.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * Holds the last value given to setSpanCount, including counts computed here, so each later
     * recomputation starts from it.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns the desired count unchanged when no view is attached, when the width is not yet
     * known, or when the screen is not large; otherwise it searches nearby counts.
     */
    protected final int computeSpanCount(int desired) {
        int result = desired;

        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            result = desired;
        } else {
            //the view hierarchy is laid out, but the sizes aren't calculated yet.
            //Be notified when the global layout is complete.
            if (recyclerView.getWidth() == 0) {
                // Returns the desired count for now; the listener applies a fresh computation
                // after layout.
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener
                        (recyclerView));
            } else {
                Context context = recyclerView.getContext();

                if (DisplayHelper.isLargeScreen(context)) {
                    int recyclerViewWidth = recyclerView.getWidth();
                    int desiredCellDimension = DisplayHelper.getScreenWidth(context) / desired;

                    int minWidth = Integer.MAX_VALUE;
                    int previousDiff = Integer.MAX_VALUE;
                    // Tries counts from desired through desired + 8.
                    int range = 9;
                    int i = 0;
                    while (i < range) {
                        // Example: screen 1600 px and desired 4 give a target of 400. A 2000 px
                        // view gives 500 (diff 100), then 400 (diff 0, result 5), then 333 (diff
                        // 67, larger than 0), so the loop stops with 5.
                        int spanWidth = recyclerViewWidth / (desired + i);

                        int diff = Math.abs(spanWidth - desiredCellDimension);

                        if (diff < minWidth) {
                            //still getting closer
                            minWidth = diff;
                            result = desired + i;
                        } else if (diff > previousDiff) {
                            //moving away again
                            break;
                        }

                        i++;
                        previousDiff = diff;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        // Stored before computeSpanCount, which reads the view through this reference.
        this.recyclerViewRef = new WeakReference<>(recyclerView);

        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // The field is updated after super, so it tracks whatever count is actually applied.
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    /**
     * Used once per zero-width attach; it removes itself on the first callback.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            //noinspection deprecation
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Before Jelly Bean only the deprecated removal method exists.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }
}
