/*
 * Draws a vertical column of index letters and turns a finger sliding over it into letter
 * selections. dispatchTouchEvent and onDraw both split the height into 27 equal slots and shift
 * the letters by the same centring offset, so a touch maps to the letter drawn under it. The
 * touched index is kept in selectedIndex, which onDraw highlights; each hit also goes to the
 * listener and the optional hint TextView, and lifting the finger clears both.
 */
package com.soldelix.tonot.uibase.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.util.AppUtils;
import app.resource3.ColorIds;

public class SideBar extends View {
    private String[] letters;
    private OnTouchingLetterChangedListener touchListener;
    /**
     * Index of the highlighted letter, or -1 for none; set by touches and cleared on ACTION_UP.
     */
    private int selectedIndex;
    private Paint paint;
    private float letterTextSize;
    private TextView hintView;

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String letter);
    }


    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Starts empty so the touch and draw loops do nothing until setPyData supplies letters.
        letters = new String[0];
        selectedIndex = -1;
        paint = new Paint();
        letterTextSize = AppUtils.dpToPx(10);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean checkMove = true;
        // Asked on every event so a scrolling parent does not take over the drag while the finger
        // is on the bar.
        getParent().requestDisallowInterceptTouchEvent(checkMove);
        int action = event.getAction();
        float y = event.getY();
        final OnTouchingLetterChangedListener listener = touchListener;
        // 高度按 27 格均分，字母整体垂直居中
        int perSize = (int) ((getHeight()) / 27);
        // Lifting the finger clears the highlight and hides the hint; true is returned, so every
        // event of the gesture counts as consumed.
        if (action  == MotionEvent.ACTION_UP) {
            setBackgroundDrawable(new ColorDrawable(0x00000000));
            selectedIndex = -1;
            invalidate();
            if (hintView != null) {
                hintView.setVisibility(View.INVISIBLE);
            }
            return checkMove;
        }
        for (int i = 0; i < letters.length; i++) {
            // Slot i spans base to base+perSize, where base = i*perSize + (27-n)*perSize/2.
            // For example, height 540 gives perSize 20; with n=26, slot 0 is y 10..30. Both ends
            // are inclusive, so a boundary y matches two slots and the later one wins.
            boolean move = y >= (i * perSize + (27 - letters.length) * perSize / 2) && y <= ((i + 1) * perSize + (27 - letters.length) * perSize / 2);
            if (move) {
                // Fires on every event that lands in a slot, so it repeats while the finger rests
                // on the same letter.
                if (listener != null) {
                    listener.onTouchingLetterChanged(letters[i]);
                }
                if (hintView != null) {
                    hintView.setText(letters[i]);
                    hintView.setVisibility(View.VISIBLE);
                }
                selectedIndex = i;
                invalidate();
            }
        }
        return checkMove;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        int singleHeight = (int) ((height) / 27);
        for (int i = 0; i < letters.length; i++) {
            if (!isInEditMode()) {
                // Skipped in the layout editor, so unselected letters there use the reset paint's
                // default colour.
                paint.setColor(getResources().getColor(ColorIds.side_bar_letter));
            }
            paint.setAntiAlias(true);
            paint.setTextSize(letterTextSize);
            if (i == selectedIndex) {
                paint.setColor(getResources().getColor(ColorIds.highlight));
                paint.setFakeBoldText(true);
                paint.setTextSize(AppUtils.dpToPx(15));
            }
            String letter = letters[i];
            if (!TextUtils.isEmpty(letter)) {
                // Centres the glyph horizontally; with height 540 and 26 letters the first
                // baseline is 20*0 + 10 + 20 = 30.
                float xPos = width / 2 - paint.measureText(letter) / 2;
                // Baseline at the bottom of the same slot as the touch test, so the drawing and
                // the hit slots shift together.
                float yPos = singleHeight * i + (27 - letters.length) * singleHeight / 2 + singleHeight;
                canvas.drawText(letter, xPos, yPos, paint);
            }
            // Reset after each letter so the selected letter's bold and larger size do not carry
            // over, which is why colour, anti-alias and size are set again on every pass.
            paint.reset();
        }
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.touchListener = listener;
    }

    public void setPyData(String[] pydata) {
        letters = pydata;
        // Only a non-empty array triggers a redraw.
        if (letters.length <= 0) return;
        invalidate();
    }

    public void setTextView(TextView view) {
        this.hintView = view;
    }
}
