/*
 * Checks that MixLayoutManager keeps a relayout at the scrolled offset and clamps that offset when
 * the list grows. The adapter has five fixed 200-pixel rows, so the content is 1000 high. The list
 * is measured and laid out by hand at a width of 300, scrolled, laid out again at 400 high and
 * then at 900.
 */
package com.soldelix.bizteacher.ui.gallery.widget;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Five rows of 200 in a list 400 high, laid out again while scrolled, then at 900 high. */
@RunWith(RobolectricTestRunner.class)
public class MixLayoutManagerTest {

    @Test
    public void relayoutWhileScrolledKeepsTheRowsWhereTheOffsetSays() {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new MixLayoutManager());
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 5;
            }
        });
        // Scrolling by 300 in a 400-high list stays in range, since the largest offset there is
        // 1000 - 400 = 600.
        layout(list, 400);
        list.scrollBy(0, 300);
        layout(list, 400);

        // All five rows stay attached after the relayout, including row 0, which lies wholly above
        // the top at -300 to -100.
        assertEquals(5, list.getChildCount());
        assertEquals(-300, list.getLayoutManager().findViewByPosition(0).getTop());
        // 900 high, the largest offset is 100.
        layout(list, 900);
        // The 300 offset exceeds the new limit of 1000 - 900, so it is clamped and row 0 moves
        // from -300 to -100.
        assertEquals(-100, list.getLayoutManager().findViewByPosition(0).getTop());
        list.scrollBy(0, -400);
        // Scrolling up by 400 from offset 100 stops at the top, which leaves row 0 at 0.
        assertEquals(0, list.getLayoutManager().findViewByPosition(0).getTop());
    }

    /**
     * requestLayout marks the list dirty, so the following measure and layout pass runs the layout
     * manager again; both specs are EXACTLY, so the list takes exactly 300 by height.
     */
    private static void layout(RecyclerView list, int height) {
        list.requestLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, height);
    }
}
