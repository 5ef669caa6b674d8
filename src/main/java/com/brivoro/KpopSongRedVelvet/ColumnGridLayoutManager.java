/*
 * Adjusts a GridLayoutManager's span count on wide screens, choosing the count whose column width
 * is closest to the screen width divided by the configured count. The adjustment runs when the
 * manager is attached to a RecyclerView. If the view has no width yet, a one-shot global layout
 * listener repeats it after layout. The configured count stays in the spanCount field, while
 * adjusted counts go straight to the superclass.
 */
package com.brivoro.KpopSongRedVelvet;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Holds the count last passed to the overridden setSpanCount; computeSpanCount uses it as the
     * base.
     */
    protected int spanCount;
    /**
     * Held weakly and reset to empty on detach; with no view, computeSpanCount returns the base
     * count unchanged.
     */
    protected WeakReference<RecyclerView>
        recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    protected final class LayoutListener
        implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            // The listener removes itself first, so it runs only once per deferred computation.
            // Below API 16 only the older name removeGlobalOnLayoutListener exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The adjusted count bypasses setSpanCount, so spanCount stays the configured base.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Tries counts from spanCount up to spanCount+8 and keeps the one with the smallest gap to the
     * target width; ties keep the earlier count. Example: spanCount 2 and screen width 800 give a
     * target of 400. With view width 1600, k=2 gives 800 (gap 400), k=3 gives 533 (gap 133), k=4
     * gives 400 (gap 0) and k=5 gives 320 (gap 80). The gap rose at k=5, so the search stops and
     * returns 4.
     */
    protected final int computeSpanCount(int spanCount)
    {
        int newSpanCount = spanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
        {
            return newSpanCount;
        }

        // WIDTH == 0 - делаем отложенный запуск:
        if (recyclerView.getWidth() == 0)
        {
            // Returns the base count for now; the listener applies the adjusted count once layout
            // gives the view a width.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new LayoutListener(recyclerView));
            return newSpanCount;
        }
        
        Context context = recyclerView.getContext();
        // On screens that are not wide, the base count is returned unchanged.
        if (ScreenInfo.isWideScreen(context))
        {
            final int
                span_range = 9,
                width = recyclerView.getWidth();
            final int screen_width = ScreenInfo.getScreenWidth(context);
            int
                target_column_width = screen_width / spanCount,
                minimum_differential = Integer.MAX_VALUE;
            for (int i = 0; i < span_range; i += 1)
            {
                int k = spanCount + i;
                int column_width = width / k;
                int differential = Math.abs(column_width - target_column_width);
                if (differential < minimum_differential) {
                    newSpanCount = k;
                    minimum_differential = differential;
                }
                else if (differential > minimum_differential) {
                    // Column width only falls as k grows, so after the gap starts rising it cannot
                    // fall again, and the first rise ends the search.
                    break;
                }
            }
        }

        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);

        // Stored before computing, so computeSpanCount can read the view's width and context.
        recyclerViewRef = new WeakReference<>(recyclerView);

        /*
         * Решение как скорректировать spanCount, если ширина recyclerView равна нулю,
         * - в обработчике LayoutListener, который анализирует фактическую ширину после return управления на UI
         */
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        // Called after super, recording the base count that later recomputations start from.
        this.spanCount = spanCount;
    }
}
