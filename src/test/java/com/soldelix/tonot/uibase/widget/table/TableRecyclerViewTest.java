/*
 * Feeds TableRecyclerView a down event and then four moves to the right of half the touch slop
 * each. It expects the view to stop allowing vertical scroll.
 */
package com.soldelix.tonot.uibase.widget.table;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TableRecyclerViewTest {
    @Test
    public void slowHorizontalDragBlocksVerticalScroll() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TableRecyclerView view = new TableRecyclerView(activity, null);
        // Half the slop per step puts the first move at 0.5 slop, under the threshold, while the
        // fourth reaches 2 slops in total, well past it.
        float step = ViewConfiguration.get(activity).getScaledTouchSlop() / 2f;

        view.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int i = 1; i <= 4; i++) {
            view.onInterceptTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE, 100 + i * step, 100, 0));
        }
        assertFalse(view.allowsVerticalScroll());
    }
}
