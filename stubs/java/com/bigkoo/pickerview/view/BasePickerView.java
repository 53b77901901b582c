// Stand-in for Android-PickerView's BasePickerView: holds a picker's content and shows it in its decor view or as a dialog.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.configure.PickerOptions;
import com.bigkoo.pickerview.listener.OnDismissListener;

public abstract class BasePickerView {
    protected final PickerOptions mPickerOptions;
    protected final LinearLayout contentContainer;
    /** The row the wheels go in. */
    protected final LinearLayout wheelsRow;
    protected View clickView;
    private Dialog dialog;
    private boolean showing;
    private OnDismissListener onDismissListener;

    protected BasePickerView(PickerOptions options) {
        mPickerOptions = options;
        contentContainer = new LinearLayout(options.context);
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        if (options.layoutRes != 0) {
            View custom = LayoutInflater.from(options.context).inflate(options.layoutRes, contentContainer, false);
            contentContainer.addView(custom);
            if (options.customListener != null) {
                options.customListener.customLayout(custom);
            }
        } else {
            // The default title bar: cancel on the left, submit on the right.
            LinearLayout bar = new LinearLayout(options.context);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            if (options.bgColorTitle != 0) {
                bar.setBackgroundColor(options.bgColorTitle);
            }
            TextView cancel = barButton(options.textContentCancel, options.textColorCancel);
            cancel.setOnClickListener(v -> dismiss());
            View space = new View(options.context);
            TextView submit = barButton(options.textContentConfirm, options.textColorConfirm);
            submit.setOnClickListener(v -> {
                clickView = v;
                returnData();
                dismiss();
            });
            bar.addView(cancel);
            bar.addView(space, new LinearLayout.LayoutParams(0, 1, 1f));
            bar.addView(submit);
            contentContainer.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        wheelsRow = new LinearLayout(options.context);
        wheelsRow.setGravity(Gravity.CENTER);
        if (options.bgColorWheel != 0) {
            wheelsRow.setBackgroundColor(options.bgColorWheel);
        }
        contentContainer.addView(wheelsRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private TextView barButton(String text, int color) {
        TextView view = new TextView(mPickerOptions.context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, mPickerOptions.textSizeSubmitCancel);
        if (color != 0) {
            view.setTextColor(color);
        }
        int pad = (int) (12 * mPickerOptions.context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    /** A wheel styled from the options, added to the wheel row. */
    protected NumberPicker addWheel() {
        NumberPicker wheel = new NumberPicker(mPickerOptions.context);
        wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        if (Build.VERSION.SDK_INT >= 29) {
            wheel.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mPickerOptions.textSizeContent,
                    mPickerOptions.context.getResources().getDisplayMetrics()));
            if (mPickerOptions.textColorCenter != 0) {
                wheel.setTextColor(mPickerOptions.textColorCenter);
            }
        }
        wheelsRow.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return wheel;
    }

    /** Reports the current selection to the builder's listener. */
    public abstract void returnData();

    public BasePickerView setOnDismissListener(OnDismissListener listener) {
        this.onDismissListener = listener;
        return this;
    }

    public void show() {
        show(true);
    }

    /** Adds the picker to its decor view, or opens it as a dialog when it is one or has no decor view. */
    public void show(boolean withAnim) {
        // withAnim is never read in this stub, and both show and dismiss happen at once; in
        // Android-PickerView, show(true) plays the slide-in animation and dismiss plays the
        // slide-out one.
        if (showing) {
            return;
        }
        showing = true;
        // With no decor view set, this stub opens the picker as a dialog; Android-PickerView, when
        // it is not a dialog, takes the activity window's decor view instead.
        if (mPickerOptions.isDialog || mPickerOptions.decorView == null) {
            if (dialog == null) {
                dialog = new Dialog(mPickerOptions.context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(contentContainer);
                dialog.setCanceledOnTouchOutside(mPickerOptions.cancelable);
                dialog.setOnDismissListener(d -> onDismissed());
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setGravity(Gravity.BOTTOM);
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
            dialog.show();
        } else {
            if (contentContainer.getParent() == null) {
                mPickerOptions.decorView.addView(contentContainer, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    public boolean isShowing() {
        return showing;
    }

    public void dismiss() {
        if (!showing) {
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            return;
        }
        if (contentContainer.getParent() instanceof ViewGroup) {
            ((ViewGroup) contentContainer.getParent()).removeView(contentContainer);
        }
        onDismissed();
    }

    private void onDismissed() {
        showing = false;
        if (onDismissListener != null) {
            onDismissListener.onDismiss(this);
        }
    }
}
