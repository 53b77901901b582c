/*
 * A RoundedImageView with no behaviour of its own; GlideImageLoader.display checks for this type
 * to set oval, corner and border styling before it loads an image.
 */
package com.soldelix.libimage;

import android.content.Context;
import android.util.AttributeSet;

import com.makeramen.roundedimageview.RoundedImageView;

public class BaseImageView extends RoundedImageView {
    public BaseImageView(Context context) {
        super(context);
    }

    public BaseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
