/*
 * Checks the span count ColumnGridLayoutManager settles on for an 800 px wide RecyclerView that
 * starts with 2 columns. With adaptive layout on, the count is worked out again from the width
 * after the first layout and stays the same after a detach and reattach. With
 * R.bool.adaptive_layout forced to false, the given count of 2 is kept. The helper takes an
 * optional context that only the RecyclerView receives; the manager always gets the activity.
 */
package com.gartatix.iKON;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Lays out an 800 px wide grid given 2 columns; the reference width is 360 px (mdpi). When
     * asked, the grid is then detached and attached again, as on rotation.
     */
    private static int spansAfterLayout(Context context, boolean reattach) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A null context builds the view on the activity itself; the fixed-grid test passes a
        // wrapper whose resources deny adaptive layout.
        RecyclerView view = new RecyclerView(context == null ? activity : context);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        activity.setContentView(view, new FrameLayout.LayoutParams(800, 400));
        // Attached before any layout: the width is 0, so the given count stands until layout.
        assertEquals(2, manager.getSpanCount());
        // Idling the main looper runs the pending layout pass, which is when the width becomes
        // known.
        shadowOf(Looper.getMainLooper()).idle();
        if (reattach) {
            ViewGroup parent = (ViewGroup) view.getParent();
            // Removing the view from its parent and adding it back detaches and reattaches it
            // without changing the 800 px width.
            parent.removeView(view);
            parent.addView(view);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return manager.getSpanCount();
    }

    @Test
    public void adaptiveGridRecomputesSpansOnceWidthIsKnown() {
        // Optimum 360 / 2 = 180: 800 / 4 = 200 and 800 / 5 = 160 tie, the smaller count is kept.
        assertEquals(4, spansAfterLayout(null, false));
    }

    @Test
    public void adaptiveGridKeepsSpansWhenReattached() {
        assertEquals(4, spansAfterLayout(null, true));
    }

    @Test
    public void fixedGridKeepsGivenSpans() {
        final Context base = Robolectric.buildActivity(Activity.class).setup().get();
        final Resources fixed = new Resources(base.getAssets(), base.getResources().getDisplayMetrics(),
                base.getResources().getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                // Reports false for adaptive_layout alone and defers every other boolean to the
                // real resources.
                return id != R.bool.adaptive_layout && super.getBoolean(id);
            }
        };
        assertEquals(2, spansAfterLayout(new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return fixed;
            }
        }, false));
    }
}
