/*
 * A grid layout manager that, on large screens, picks the column count from the RecyclerView's
 * actual width so each cell stays close to the width it would have if the requested count split
 * the full screen. The requested count is kept in spanCount by the overridden setter, while attach
 * and the layout listener apply computed counts through the superclass setter so the request is
 * never overwritten. The RecyclerView is held weakly and only while attached.
 */
package com.cytevik.bukurisalahtuntunansholatlengkap;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context,
                                   int columnCount) {
        super(context, columnCount);
    }

    /**
     * Example: a requested count of 2 on a 1200 px screen gives a 600 px target cell; a 2400 px
     * RecyclerView yields 1200, 800, 600 and then 480 px cells, so the count stops at 4, where the
     * difference is 0. It never returns fewer than the requested count, and a requested count of 0
     * would divide by zero.
     */
    protected final int computeSpanCount(int originalSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return originalSpanCount;
        // Width is 0 before the first layout pass; the requested count is returned for now and the
        // listener recomputes once layout finishes, with each such call adding one more listener.
        if (recyclerView.getWidth() == 0) {
            // Hitung ulang setelah RecyclerView selesai di-layout
            recyclerView.getViewTreeObserver().
                    addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
        } else {
            Context context = recyclerView.getContext();
            if (ScreenUtils.isLargeScreen(context)) {
                int recyclerViewWidth = recyclerView.getWidth();
                int cellWidth = ScreenUtils.getScreenWidth(context) / originalSpanCount;
                int calculatedSpanCount = originalSpanCount;
                int calculatedCellWidth;
                int minCellWidthDiff = Integer.MAX_VALUE;
                int cellWidthDiff;
                int prevCellWidthDiff = Integer.MAX_VALUE;
                // Cari jumlah kolom yang lebar selnya paling mendekati lebar sel acuan
                for (int i = 0; i < 9; i++) {
                    calculatedCellWidth = recyclerViewWidth / (originalSpanCount + i);
                    cellWidthDiff = Math.abs(calculatedCellWidth - cellWidth);
                    if (cellWidthDiff < minCellWidthDiff) {
                        minCellWidthDiff = cellWidthDiff;
                        calculatedSpanCount = originalSpanCount + i;
                    } else if (cellWidthDiff > prevCellWidthDiff) {
                        break;
                    }
                    prevCellWidthDiff = cellWidthDiff;
                }
                return calculatedSpanCount;
            } else {
                return originalSpanCount;
            }
        }
        return originalSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // super's setter, so spanCount keeps the count asked for and each attach starts from it.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clearing the reference makes later computations return the requested count unchanged.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Before Jelly Bean the removal method had this older name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The listener removes itself first so this recomputation runs once per registration.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
