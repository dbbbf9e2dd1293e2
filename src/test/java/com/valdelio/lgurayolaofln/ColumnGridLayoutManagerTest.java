/*
 * Checks that ColumnGridLayoutManager keeps the span count it was given until the first layout
 * pass, then recomputes it from the RecyclerView's width once the main looper has run that pass.
 */
package com.valdelio.lgurayolaofln;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ColumnGridLayoutManagerTest {

    @Test
    public void columnsFollowTheViewWidthAfterFirstLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        // The mdpi qualifier makes 1 dp equal 1 px, so the view is 720 px wide on a 360 dp screen.
        activity.setContentView(view, new ViewGroup.LayoutParams(720, ViewGroup.LayoutParams.MATCH_PARENT));
        // The second argument is the starting span count, which stays in force until layout.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        // still 0 px wide: the count waits for the first layout
        assertEquals(2, manager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        // 720 px of columns near 360 / 2 px wide
        assertEquals(4, manager.getSpanCount());
    }
}
