/*
 * Lightweight list row drawn entirely in onDraw, with no child views. It can show hairlines at the
 * top and bottom, a left icon, a label, a right arrow and a dot badge beside the label. The
 * two-argument constructor reads these options from XML attributes, and both constructors share
 * the paint and metric setup in initPaints. Positions are fixed dp offsets tuned for a 60dp-tall
 * row, and the view's measured height plays no part.
 */
package com.soldelix.appcommon.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import app.util.AppUtils;
import com.soldelix.memory.R;
/**
 * 通用条目视图：左侧图标、文字，可选右侧箭头、分割线和角标
 */
public class ToolItemView extends View {

    private Paint paint;
    private boolean showTopLine;
    private boolean showBottomLine;
    private boolean showRightIcon;//是否显示右侧箭头图标
    private boolean showBadge;//是否显示角标
    private BitmapDrawable leftIcon;//左侧图标
    private BitmapDrawable rightIcon;
    private String text;
    /**
     * The left icon and the right arrow share this top offset of 22dp.
     */
    private float iconTop;//图标距离顶部距离
    /**
     * Fixed at 60dp, this sets the bottom line's y and, halved, the badge's centre.
     */
    private float separatorY;//分割线y值
    private Rect textBounds = new Rect();

    public ToolItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ToolItemView);
        showTopLine = typedArray.getBoolean(R.styleable.ToolItemView_showTopLine, false);
        showBottomLine = typedArray.getBoolean(R.styleable.ToolItemView_showBottomLine, false);
        showRightIcon = typedArray.getBoolean(R.styleable.ToolItemView_showRightIcon, false);
        text = typedArray.getString(R.styleable.ToolItemView_text);
        leftIcon = (BitmapDrawable) AppUtils.getDrawable(typedArray.getResourceId(R.styleable.ToolItemView_leftIcon, 0));
        showBadge = typedArray.getBoolean(R.styleable.ToolItemView_showBadge, false);
        typedArray.recycle();

        initPaints();
    }

    /**
     * This constructor reads no attributes, so text and the left icon stay null and every flag
     * stays false. Only the arrow and paint are set up.
     */
    public ToolItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        paint = new Paint();
        paint.setStrokeWidth(AppUtils.dpToPx(0.5f));
        paint.setTextSize(AppUtils.dpToPx(15.0f));
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        // The bottom line sits at 60dp whatever height the view is laid out with.
        separatorY = AppUtils.dpToPx(60.0f);
        iconTop = AppUtils.dpToPx(22.0f);

        rightIcon = (BitmapDrawable) AppUtils.getDrawable(R.drawable.ic_right_arrow);

        // Requests a redraw so the freshly set metrics are used.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The line colour is set first because the same paint is later recoloured for the text and
        // the badge.
        paint.setColor(AppUtils.getColor(R.color.color_line));
        if (showBottomLine) {
            canvas.drawLine(0, separatorY - AppUtils.dpToPx(0.5f), getWidth(), separatorY, paint);
        }
        if (showTopLine) {
            canvas.drawLine(0, 0, getWidth(), AppUtils.dpToPx(0.5f), paint);
        }
        if (showRightIcon && null != rightIcon && null != rightIcon.getBitmap()) {
            // The arrow's x comes from the screen width rather than getWidth(). On a 1080px screen
            // at density 3 it lands at 1080 - 120 = 960px.
            canvas.drawBitmap(rightIcon.getBitmap(), AppUtils.getScreenWidth() - AppUtils.dpToPx(40.0f), iconTop, paint);
        }

        if (null != leftIcon && null != leftIcon.getBitmap()) {
            canvas.drawBitmap(leftIcon.getBitmap(), AppUtils.dpToPx(30.0f), iconTop, paint);
        }
        if (!TextUtils.isEmpty(text)) {
            paint.setColor(AppUtils.getColor(R.color.color_text));
            // Text starts 76dp from the left with its baseline at 37dp.
            canvas.drawText(text, AppUtils.dpToPx(76.0f), AppUtils.dpToPx(37.0f), paint);
            try {
                if (showBadge) {
                    // The label is measured to place the badge just past it. A 100px-wide label at
                    // density 3 gives a centre x of 100 + 258 = 358px, at y = 30dp, with a 5dp
                    // radius.
                    paint.getTextBounds(text, 0, text.length(), textBounds);
                    paint.setColor(AppUtils.getColor(R.color.color_badge));
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(textBounds.width() + AppUtils.dpToPx(86.0f), separatorY / 2.0f, AppUtils.dpToPx(5.0f), paint);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
