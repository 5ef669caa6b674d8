package com.brivoro.KpopSongRedVelvet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** A 1600 px wide list in an Activity, its layout manager set before or after the first layout. */
    private static int spanCount(final boolean laidOutFirst) {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView list = new RecyclerView(activity);
        final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        if (!laidOutFirst) {
            list.setLayoutManager(manager);
        }
        activity.setContentView(list, new FrameLayout.LayoutParams(1600, 500));
        // Runs the pending layout pass, which gives the list its 1600 px width.
        shadowOf(Looper.getMainLooper()).idle();
        if (laidOutFirst) {
            list.setLayoutManager(manager);
        }
        // detached and attached again: still derived from the configured 3
        activity.setContentView(list, new FrameLayout.LayoutParams(1600, 500));
        return manager.getSpanCount();
    }

    /**
     * At mdpi one dp is one px, so the qualifier widths compare directly with the 1600 px list.
     */
    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void wideScreenTakesColumnsNearestThePortraitWidth() {
        // portrait width 1080 / 3 = 360 a column; 1600 / 4 = 400 is the nearest
        assertEquals(4, spanCount(true));
        // width still 0 when attached: the count is set after the first layout
        assertEquals(4, spanCount(false));
    }

    /**
     * In portrait the configured 3 columns stand, even on a 1600 px wide list.
     */
    @Test
    @Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
    public void phoneKeepsItsColumns() {
        assertEquals(3, spanCount(true));
    }
}
