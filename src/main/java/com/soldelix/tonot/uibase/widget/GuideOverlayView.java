/*
 * Dims the screen, cuts a clear rounded hole over a target view and places a guide panel next to
 * it, all steered by an integer mode. show() stores the target and mode, re-adds the inflated tip
 * view and fills its title with colored spans. onDraw then reads the target's screen position on
 * every frame, sets the tip's gravity and margins, and erases the hole from the background color
 * with a CLEAR xfermode.
 */
package com.soldelix.tonot.uibase.widget;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldelix.tonot.common.utils.ScreenUtils;

import app.util.AppUtils;
import app.resource3.ColorIds;
import app.resource3.IdRes;
import app.resource3.LayoutRes;
import app.resource3.StringRes;

public class GuideOverlayView extends FrameLayout {

    private Activity activity;
    private View target;
    /**
     * show handles 0, 1, 2, 4 and 5; onDraw has its own branches for 2, 4 and 5 and uses the
     * default tip position and hole for any other value.
     */
    private int mode;
    private Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Xfermode clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private View tipView;
    private int[] targetLocation = new int[2];
    private float smallRadius = AppUtils.dpToPx(4);
    private float largeRadius = AppUtils.dpToPx(10);
    private RectF highlightRect = new RectF();

    public GuideOverlayView(Activity act) {
        super(act);
        activity = act;
        tipView = LayoutInflater.from(act).inflate(LayoutRes.guideOverlay, this, false);
        // A FrameLayout skips onDraw unless this flag is cleared; without it no hole would be cut.
        setWillNotDraw(false);
        setBackgroundColor(AppUtils.getColor(ColorIds.guideOverlayBackground));
    }

    public void show(View dest, int m) {
        target = dest;
        mode = m;
        // Removing first keeps a second show call from adding a view that already has a parent,
        // which throws.
        removeView(tipView);
        addView(tipView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = (TextView) tipView.findViewById(IdRes.guideTitle);
        TextView text = (TextView) tipView.findViewById(IdRes.guideText);
        ImageView img = (ImageView) tipView.findViewById(IdRes.guideImage);
        // Reset on each call because mode 5 hides the text and shows the image.
        text.setVisibility(VISIBLE);
        img.setVisibility(GONE);
        // Modes not matched below keep this empty builder, which leaves the title blank.
        SpannableStringBuilder strBuilder = new SpannableStringBuilder();
        if (mode == 0 || mode == 2) {
            String original = AppUtils.getString2(StringRes.guideTip);
            strBuilder = new SpannableStringBuilder(original);
            ForegroundColorSpan cyanSpan = new ForegroundColorSpan(AppUtils.getColor(ColorIds.guideHighlight));
            // Offsets are fixed character positions, so this string must have at least 10
            // characters or setSpan throws; the second span colors the last two characters.
            strBuilder.setSpan(cyanSpan, 0,  10, 0);
            ForegroundColorSpan cyanSpan2 = new ForegroundColorSpan(AppUtils.getColor(ColorIds.guideHighlight));
            strBuilder.setSpan(cyanSpan2, original.length() - 2,
                    original.length(), 0);
            text.setText(AppUtils.getString2(StringRes.guideAction));
        } else if (mode == 1) {
            strBuilder = new SpannableStringBuilder(AppUtils.getString2(StringRes.guideTipShort));
            ForegroundColorSpan cyanSpan = new ForegroundColorSpan(AppUtils.getColor(ColorIds.guideHighlight));
            strBuilder.setSpan(cyanSpan, 0,  8, 0);
            text.setText(AppUtils.getString2(StringRes.guideAction));
        } else if (mode == 4) {
            strBuilder = new SpannableStringBuilder(AppUtils.getString2(StringRes.guideTipTop));
            ForegroundColorSpan cyanSpan = new ForegroundColorSpan(AppUtils.getColor(ColorIds.guideHighlight));
            strBuilder.setSpan(cyanSpan, 3, 7, 0);
            ForegroundColorSpan cyanSpan2 = new ForegroundColorSpan(AppUtils.getColor(ColorIds.guideHighlight));
            strBuilder.setSpan(cyanSpan2, 12, 20, 0);
            ForegroundColorSpan cyanSpan3 = new ForegroundColorSpan(AppUtils.getColor(ColorIds.guideHighlight));
            // Runs from offset 23 to the end, so this string needs at least 23 characters.
            strBuilder.setSpan(cyanSpan3, 23, strBuilder.toString().length(), 0);
            text.setText(AppUtils.getString2(StringRes.guideAction));
        } else if (mode == 5) {
            strBuilder = new SpannableStringBuilder(AppUtils.getString2(StringRes.guideTipAbove));
            ForegroundColorSpan cyanSpan = new ForegroundColorSpan(AppUtils.getColor(ColorIds.guideHighlight));
            strBuilder.setSpan(cyanSpan, 9, 13, 0);
            ForegroundColorSpan cyanSpan2 = new ForegroundColorSpan(AppUtils.getColor(ColorIds.guideHighlight));
            strBuilder.setSpan(cyanSpan2, 16, strBuilder.toString().length(), 0);
            text.setVisibility(GONE);
            img.setVisibility(VISIBLE);
        }
        title.setText(strBuilder);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (target != null) {
            target.getLocationOnScreen(targetLocation);
            int x = targetLocation[0];
            // The status bar height is taken off screen y to move it into this overlay's
            // coordinates; mode 4 adds it back when the screen has no notch.
            int y = targetLocation[1] - AppUtils.getStatusBarHeight();
            overlayPaint.setXfermode(clearXfermode);
            //draw highlight
            FrameLayout.LayoutParams params = (LayoutParams) tipView.getLayoutParams();
            // The tip's position is recomputed and reapplied on every draw, so it follows the
            // target if the target moves.
            if (mode == 2) {
                params.bottomMargin = target.getHeight() + AppUtils.dpToPx(150);
                params.gravity = Gravity.BOTTOM;
            } else if (mode == 4) {
                if (!ScreenUtils.hasNotch(activity)) {
                    y += AppUtils.getStatusBarHeight();
                }
                params.topMargin = AppUtils.dpToPx(90);
                params.gravity = Gravity.TOP;
            } else if (mode == 5) {
                // getHeight() is 0 until the tip is laid out, so the measured height serves as the
                // fallback.
                int textHeight = Math.max(tipView.getHeight(), tipView.getMeasuredHeight());
                // Places the tip 36dp above the target's top: at density 3 with y = 600 and
                // textHeight = 200, the margin is 600 - 108 - 200 = 292.
                params.topMargin = y - AppUtils.dpToPx(36) - textHeight;
                params.gravity = Gravity.TOP;
            } else {
                params.bottomMargin = target.getHeight() + AppUtils.dpToPx(20);
                params.gravity = Gravity.BOTTOM;

            }
            tipView.setLayoutParams(params);
            if (mode == 2) {
                highlightRect.set(x, y, x + target.getWidth(), y + target.getHeight());
                canvas.drawRoundRect(highlightRect, largeRadius, largeRadius, overlayPaint);
            } else if (mode == 4) {
                highlightRect.set(x, y, x + target.getWidth(), y + target.getHeight());
                canvas.drawRoundRect(highlightRect, smallRadius, smallRadius, overlayPaint);
            } else if (mode == 5) {
                // Mode 5 clears a full-width band from 35dp above the target down to its bottom,
                // with square corners.
                highlightRect.set(0, y - AppUtils.dpToPx(35), AppUtils.getScreenWidth(), y + target.getHeight());
                canvas.drawRoundRect(highlightRect, 0, 0, overlayPaint);
            } else {
                // The default hole is inset by smallRadius at top and bottom: a 100px target at
                // density 3 gives a 76px hole starting 12px below its top.
                highlightRect.set(x, y + smallRadius, x + target.getWidth(), y + target.getHeight() - smallRadius);
                canvas.drawRoundRect(highlightRect, smallRadius, smallRadius, overlayPaint);
            }
            overlayPaint.setXfermode(null);
        }
    }
}
