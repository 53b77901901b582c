/*
 * Edit text that, when built with the two-argument constructor, caps input at 3000 characters; the
 * three-argument constructor adds no limit.
 */
package com.soldelix.tonot.uibase.widget;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class SupEditText extends AppCompatEditText {

    public SupEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        final int maxLength = 3000;
        // Replaces the whole filter array, dropping any filter set earlier.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public SupEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
