/*
 * A GridLayoutManager that recomputes its span count from the constructor's column count whenever
 * it is attached to a RecyclerView. If the view has no width yet, it keeps the given count and
 * registers a one-shot global layout listener, which removes itself and redoes the computation
 * after layout. The view is held weakly and cleared on detach, so computeSpanCount falls back to
 * the given count when nothing is attached.
 */
package com.gartatix.iKON;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    @SuppressWarnings("unused")
    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        this.columnCount = columnCount;
    }

    /**
     * The span count given at construction: each recomputation starts from it, so a reattach does
     * not build on an already adjusted count.
     */
    protected final int columnCount;

    /**
     * Mirrors the last value passed to setSpanCount.
     */
    protected int spanCount;

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * Picks the span count (from the given one up to eight more) whose item width comes
     * closest to the reference width divided by the given span count.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView rv = recyclerViewRef.get();
        if (rv == null)
            return defaultSpanCount;
        // Width is 0 before the first layout, so the computation is deferred to the listener.
        if(rv.getWidth() == 0) {
            ViewTreeObserver vto = rv.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new GlobalLayoutListener(rv));
            return defaultSpanCount;
        }
        Context ctx = rv.getContext();
        if(DisplayUtils.isAdaptiveLayout(ctx)) {
            int viewWidth = rv.getWidth();
            // Integer division needs a positive defaultSpanCount. With a reference width of 1200
            // and a count of 3 the target is 400; for a view 1800 wide, 3 gives 600 (diff 200), 4
            // gives 450 (50), 5 gives 360 (40) and 6 gives 300 (100), so the loop stops and
            // returns 5.
            int optimalItemWidth = DisplayUtils.getReferenceWidth(ctx) / defaultSpanCount;
            int lastSpanCount = defaultSpanCount;
            int lastDiff = Integer.MAX_VALUE;
            for(int i = 0; i < 9; ++i) {
                int spanCount = defaultSpanCount + i;
                int itemWidth = viewWidth / spanCount;
                int d = Math.abs(itemWidth - optimalItemWidth);
                // Item width only shrinks as the count rises; an equal difference keeps the
                // smaller earlier count and does not stop the loop.
                if(d < lastDiff) {
                    lastSpanCount = spanCount;
                    lastDiff = d;
                } else if(d > lastDiff) {
                    break;
                }
            }
            return lastSpanCount;
        }
        return defaultSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        // Each attach starts again from columnCount.
        setSpanCount(computeSpanCount(columnCount));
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
     * Suppresses the warning for removeGlobalOnLayoutListener, which is still needed below Jelly
     * Bean.
     */
    @SuppressWarnings("deprecation")
    final protected class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) { this.recyclerView = recyclerView; }

        @Override
        final public void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The count is applied to whatever GridLayoutManager the view holds, computed from the
            // outer manager's columnCount.
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(columnCount));
        }
    }

}
