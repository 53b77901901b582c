/*
 * A text view that centres its text together with its compound drawables. Before each layout it
 * measures the text and drawables and sets equal padding on opposite sides so the whole group sits
 * in the middle of the view.
 */
package com.soldelix.tonot.uibase.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class DrawableCenterTextView extends AppCompatTextView {

	public DrawableCenterTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		Drawable[] drawables = getCompoundDrawables();
		Drawable drawableLeft = drawables[0];
		Drawable drawableTop = drawables[1];
		Drawable drawableRight = drawables[2];
		Drawable drawableBottom = drawables[3];
		if (drawableLeft == null && drawableTop == null && drawableRight == null && drawableBottom == null) {
			// With no drawables every padding is reset to zero, which replaces any padding set in
			// XML.
			setPadding(0, 0, 0, 0);
			super.onLayout(changed, left, top, right, bottom);
			return;
		}

		// Width is measured for the whole text as one line, while height uses line height times
		// line count.
		String text = getText().toString();
		float textWidth = getPaint().measureText(text, 0, text.length());
		double textHeight = getLineHeight() * getLineCount();

		int drawablePadding = 0;
		int drawableWidth = 0;
		int drawableHeight = 0;
		if (drawableLeft != null) {
			drawableWidth += drawableLeft.getIntrinsicWidth();
			drawablePadding += getCompoundDrawablePadding();
		}

		if (drawableRight != null) {
			drawableWidth += drawableRight.getIntrinsicWidth();
			drawablePadding += getCompoundDrawablePadding();
		}

		float bodyWidth = textWidth + drawableWidth + drawablePadding;
		// Half of the free width goes on each side; e.g. width 300, text 100, a left drawable 24
		// wide and drawable padding 8 give a body of 132 and 84 px per side.
		int leftPadding = (int)(getWidth() - bodyWidth) / 2;

		drawablePadding = 0;
		drawableHeight = 0;
		if (drawableTop != null) {
			drawableHeight += drawableTop.getIntrinsicHeight();
			drawablePadding += getCompoundDrawablePadding();
		}

		if (drawableBottom != null) {
			drawableHeight += drawableBottom.getIntrinsicHeight();
			drawablePadding += getCompoundDrawablePadding();
		}

		float bodyHeight = (float) (drawableHeight + textHeight + drawablePadding);
		int topPadding = 0;
		// Vertical padding is set only when a top or bottom drawable adds height; otherwise it
		// stays zero.
		if (bodyHeight > textHeight) {
			topPadding = (int)(getHeight() - bodyHeight) / 2;
		}

		setPadding(leftPadding, topPadding, leftPadding, topPadding);
		super.onLayout(changed, left, top, right, bottom);
	}

	public DrawableCenterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
