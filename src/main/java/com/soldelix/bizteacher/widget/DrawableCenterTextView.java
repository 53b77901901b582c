/*
 * Text view that centers its text and left compound drawable together horizontally by recomputing
 * start and end padding on every draw. It takes the widest line's right edge from the layout, adds
 * the left drawable's width and the drawable padding, and splits the leftover width evenly.
 */
package com.soldelix.bizteacher.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import kotlin.ranges.RangesKt;

public final class DrawableCenterTextView extends AppCompatTextView {
    public DrawableCenterTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = (float) (getWidth() - getPaddingStart()) - getPaddingEnd();
        float maxLineRight = 0.0f;
        Layout layout = getLayout();
        if (layout != null) {
            int lineCount = layout.getLineCount();
            int i = 0;
            while (i < lineCount) {
                int next = i + 1;
                // The largest line right edge stands for the text width; it stays 0 when there is
                // no layout or no lines.
                maxLineRight = RangesKt.coerceAtLeast(maxLineRight, layout.getLineRight(i));
                i = next;
            }
        }
        Drawable[] compoundDrawables = getCompoundDrawables();
        // Index 0 is the left drawable; the top, right and bottom drawables are not counted.
        Drawable drawable = compoundDrawables[0];
        // Drawable padding is added only when there is both text and a left drawable.
        float contentWidth = maxLineRight + ((float) (drawable != null ? drawable.getIntrinsicWidth() : 0)) + ((float) (maxLineRight > 0.0f && drawable != null ? getCompoundDrawablePadding() : 0));
        // Half of the leftover width is used on each side. For example, 300 px available and 200 px
        // of content gives 50 px start and end. Top and bottom padding are reset to 0.
        int padding = (int) ((width - contentWidth) / 2);
        // A zero result skips setPadding; a negative one, when content is wider than the space, is
        // still applied.
        if (padding != 0) {
            setPadding(padding, 0, padding, 0);
        }
        super.onDraw(canvas);
    }
}
