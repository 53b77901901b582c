/*
 * Builds a WaveView from an attribute set with a black wave colour and adds it at 200 by 200
 * pixels. It lets the main looper run for a second, then calls onDraw on a Canvas that only counts
 * drawCircle calls and expects at least one.
 */
package com.soldelix.tonot.uibase.widget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.ViewGroup;

import com.soldelix.memory.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WaveViewTest {
    @Test
    public void shownViewDrawsRipples() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WaveView waveView = new WaveView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.waveColor, "@android:color/black").build());
        activity.addContentView(waveView, new ViewGroup.LayoutParams(200, 200));
        // Advances Robolectric's paused main looper by one second so that posted animation work
        // runs before the draw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        int[] circles = {0};
        waveView.onDraw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                circles[0]++;
            }
        });
        assertTrue(circles[0] > 0);
    }
}
