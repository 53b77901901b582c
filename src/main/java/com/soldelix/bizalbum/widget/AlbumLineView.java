/*
 * Builds a thin light-gray horizontal divider for a vertical LinearLayout. The Context-only
 * constructor gives it full width, a height of half a dp and a 5dp top margin, and paints it with
 * a background color instead of text. The XML constructors apply none of this.
 */
package com.soldelix.bizalbum.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import app.util.AppUtils;

public final class AlbumLineView extends AppCompatTextView {
    public AlbumLineView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public AlbumLineView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public AlbumLineView(Context context) {
        super(context);
        // -1 is MATCH_PARENT; the 0.5dp height is converted to pixels by AppUtils.dpToPx.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(0.5f));
        layoutParams.topMargin = AppUtils.dpToPx(5.0f);
        setLayoutParams(layoutParams);
        setBackgroundColor(Color.parseColor("#dddddd"));
    }
}
