/*
 * A GridLayoutManager that, on wide screens, sets its column count so each column's width in the
 * RecyclerView comes near the width spanCount columns would have across the full screen. The count
 * is computed when the view attaches. If the view has no width yet, a one-shot layout listener
 * recomputes it once layout has run. A weak reference to the attached view is the only link the
 * calculation uses and is cleared on detach.
 */
package com.caldedex.orgenlampung;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected final class SpanLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private final RecyclerView recyclerView;

        public SpanLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.this.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    protected int spanCount;
    /**
     * Weak, so the manager does not keep a detached view alive; a null get() makes
     * calculateSpanCount return its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    // picks the column count (spanCount .. spanCount + 8) whose width is closest to the desired one
    protected final int calculateSpanCount(int spanCount) {
        int numSpanCount;
        int diff;
        RecyclerView recyclerView = this.recyclerRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // A zero width means layout has not happened yet; the listener repeats the calculation
        // after layout.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanLayoutListener(recyclerView));
            return spanCount;
        }
        Context ctx = recyclerView.getContext();
        // On screens that ScreenUtils does not class as wide, the given count is kept as is.
        if (!ScreenUtils.isWideScreen(ctx)) {
            return spanCount;
        } else {
            int recyclerViewWidth = recyclerView.getWidth();
            int desiredColumnSize = ScreenUtils.getScreenWidth(ctx) / spanCount;
            int diffColumnSize = Integer.MAX_VALUE;
            int bestColumnCount = spanCount;
            int minNumColumns = spanCount;
            int maxNumColumns = spanCount + 9;
            while (minNumColumns < maxNumColumns) {
                diff = Math.abs((recyclerViewWidth / minNumColumns) - desiredColumnSize);
                if (diff < diffColumnSize) {
                    diffColumnSize = diff;
                    numSpanCount = minNumColumns;
                } else {
                    if (diff > diffColumnSize) {
                        return bestColumnCount;
                    }
                    numSpanCount = bestColumnCount;
                }
                diffColumnSize = diff;
                minNumColumns++;
                bestColumnCount = numSpanCount;
            }
            return bestColumnCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerRef = new WeakReference<>(recyclerView);
        // The input is the current span count, so each recalculation aims at the width set by the
        // count it replaces.
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The field tracks the count last applied, which the listener and onAttachedToWindow pass
        // back into calculateSpanCount.
        this.spanCount = spanCount;
    }
}
