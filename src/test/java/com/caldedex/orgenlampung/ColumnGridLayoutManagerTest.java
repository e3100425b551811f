/*
 * Checks on an extra-large landscape configuration that ColumnGridLayoutManager takes its span
 * count from the width the RecyclerView is laid out at, not from the screen width.
 */
package com.caldedex.orgenlampung;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * The xlarge-land qualifiers select the extra-large landscape resources, so any size-dependent
     * values the manager reads come from that configuration.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void onAWideScreenTheSpanCountFollowsTheViewsWidth() {
        // setupActivity creates, starts and resumes the activity, so the content view set below is
        // attached to a window and gets measured.
        Activity activity = Robolectric.setupActivity(Activity.class);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(layoutManager);
        // twice the screen wide: columns of half the screen are a quarter of the view
        activity.setContentView(view, new ViewGroup.LayoutParams(2 * ScreenUtils.getScreenWidth(activity), 100));
        // Running the main looper performs the pending layout pass; the span count is read only
        // after the view has been given its width.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, layoutManager.getSpanCount());
    }
}
