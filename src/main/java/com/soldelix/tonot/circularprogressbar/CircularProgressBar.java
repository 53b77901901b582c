/*
 * A ProgressBar whose indeterminate drawable is a CircularProgressDrawable configured from XML
 * attributes, with resource defaults for any attribute left out. In the layout editor it skips
 * attribute parsing and uses the builder's edit-mode defaults.
 */
package com.soldelix.tonot.circularprogressbar;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.soldelix.tonot.circularprogressbar.CircularProgressDrawable.ProgressDrawableBuilder;

public class CircularProgressBar extends ProgressBar {

  public CircularProgressBar(Context context, AttributeSet attrs) {
    // AttrIds.attrId serves as the default style attribute for inflation from XML.
    this(context, attrs, AttrIds.attrId);
  }

  public CircularProgressBar(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    if (isInEditMode()) {
      setIndeterminateDrawable(new ProgressDrawableBuilder(context, true).build());
    } else {
      Resources resources = context.getResources();
      TypedArray typedArray =
          context.obtainStyledAttributes(attrs, StyleableIds.styleable, defStyle, 0);
      int colorId = typedArray.getResourceId(StyleableIds.colorAttr, ColorIds.colorId);
      float strokeWidth = typedArray.getDimension(StyleableIds.strokeWidthAttr,
          resources.getDimension(DimenIds.dimenId));
      float sweepSpeed = typedArray.getFloat(StyleableIds.sweepSpeedAttr,
          Float.parseFloat(resources.getString(StringIds.stringIdSecond)));
      float rotationSpeed = typedArray.getFloat(StyleableIds.rotationSpeedAttr,
          Float.parseFloat(resources.getString(StringIds.stringIdFirst)));
      int colorsId = typedArray.getResourceId(StyleableIds.colorsAttr, 0);
      int minSweepAngle = typedArray.getInteger(StyleableIds.minSweepAttr,
          resources.getInteger(ViewIds.viewIdSecond));
      int maxSweepAngle = typedArray.getInteger(StyleableIds.strokeCapAttr,
          resources.getInteger(ViewIds.viewIdFirst));
      // Every value is read before recycle, because the TypedArray must not be used after it is
      // recycled.
      typedArray.recycle();

      int[] colors = null;
      // getResourceId returns 0 when the colors attribute is absent, and colors then stays null.
      if (colorsId != 0) {
        colors = resources.getIntArray(colorsId);
      }

      ProgressDrawableBuilder builder = new ProgressDrawableBuilder(context);
      builder.setSweepSpeed(sweepSpeed);
      builder.setRotationSpeed(rotationSpeed);
      builder.setStrokeWidth(strokeWidth);
      builder.setMinSweep(minSweepAngle);
      builder.setStrokeCap(maxSweepAngle);
      // A non-empty colors array takes precedence over the single color attribute. The builder
      // setters reject invalid values through their CircularProgressUtils checks.
      if (colors != null && colors.length > 0) {
        builder.setColors(colors);
      } else {
        builder.setColorResource(colorId);
      }
      setIndeterminateDrawable(builder.build());
    }
  }
}
