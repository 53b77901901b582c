/*
 * A text view that always takes the default typeface from TypefaceCache when it is built.
 */
package com.soldelix.tonot.uibase.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.soldelix.tonot.uibase.tools.TypefaceCache;

public class DinBoldTextView extends AppCompatTextView {
    public DinBoldTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DinBoldTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(TypefaceCache.getTypeface(TypefaceCache.defaultFontId));
    }
}
