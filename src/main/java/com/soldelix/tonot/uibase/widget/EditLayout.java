/*
 * A framed text editor with delete, close and save buttons that reports user actions to an
 * OnEditListener. bindData must run before the buttons, the touch handling and the text watcher do
 * anything, and it can be called again to rebind the view. Focus switches the border, text colour,
 * padding and hint row, and a short tap focuses the field. The type set by setType decides at tap
 * time whether save cancels or copies the text.
 */
package com.soldelix.tonot.uibase.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.resource3.ColorIds;
import app.resource3.DrawableIds;
import app.resource3.IdRes;
import app.resource3.LayoutRes;
import app.resource3.StringRes;
import app.util.AppUtils;
import com.soldelix.tonot.uibase.tools.TextHelper;
import com.soldelix.tonot.uibase.tools.ToastHelper;

public class EditLayout extends FrameLayout {
    /**
     * TYPE_LIMIT makes the save button call onCancel; any other type copies the text. TYPE_PUBLISH
     * equals the field's default value.
     */
    public static int TYPE_LIMIT = 100;
    public static int TYPE_PUBLISH = 0;
    private SupEditText editText;
    private Context context;

    /**
     * Touch-down coordinates, kept so the matching up event can tell a tap from a drag.
     */
    private float downX;
    private float downY;
    private OnEditListener listener;
    private int type;
    private FrameLayout deleteButton;
    private FrameLayout closeButton;
    private FrameLayout saveButton;
    private LinearLayout hintLayout;
    private FrameLayout borderLayout;

    public interface OnEditListener {
        void onTextAreaClick();

        void onTextChanged2(String text);

        void onCancel();

        void onClear();

        void onGoneAudio();
    }

    public EditLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(LayoutRes.edit_layout, this);
        this.context = context;
        editText = findViewById(IdRes.edit_text);
        deleteButton = findViewById(IdRes.delete_button);
        closeButton = findViewById(IdRes.close_button);
        saveButton = findViewById(IdRes.save_button);
        hintLayout = findViewById(IdRes.hint_layout);
        borderLayout = findViewById(IdRes.border_layout);
    }

    /**
     * The focused state shows the hint row, opens the keyboard and raises the bottom padding from
     * 12 to 40 dp; losing focus undoes all of it.
     */
    private void updateFocusStyle(View v, boolean hasFocus) {
        if (hasFocus) {
            hintLayout.setVisibility(View.VISIBLE);
            borderLayout.setBackgroundResource(DrawableIds.bg_edit_focused);
            editText.setTextColor(AppUtils.getColor(ColorIds.text_focused));
            editText.setPadding(AppUtils.dpToPx(14), AppUtils.dpToPx(12), AppUtils.dpToPx(14), AppUtils.dpToPx(40));
            AppUtils.showKeyboard(context, editText);
        } else {
            editText.setPadding(AppUtils.dpToPx(14), AppUtils.dpToPx(12), AppUtils.dpToPx(14), AppUtils.dpToPx(12));
            borderLayout.setBackgroundResource(DrawableIds.bg_edit_normal);
            hintLayout.setVisibility(View.GONE);
            editText.setTextColor(AppUtils.getColor(ColorIds.text_normal));
        }
    }

    private boolean onEditTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (MotionEvent.ACTION_UP == event.getAction()) {
            // Movement under the touch slop on both axes counts as a tap; e.g. with an 8 px slop a
            // move of 5 px and 3 px is a tap, while any larger move clears focus.
            if (Math.abs(event.getX() - downX) < ViewConfiguration.get(v.getContext()).getScaledTouchSlop() &&
                    Math.abs(event.getY() - downY) < ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
                if (!editText.isFocusable()) {
                    editText.setFocusable(true);
                    editText.requestFocus();
                }
                if (listener != null) {
                    listener.onTextAreaClick();
                }
            } else {
                editText.clearFocus();
            }

        }
        // Returning false lets the text field still handle the touch itself.
        return false;
    }

    private void onSaveClick(View view) {
        if (EditLayout.TYPE_LIMIT == type) {
            if (listener != null) {
                listener.onCancel();
            }
        } else {
            // The toast shows only when the copy reports success.
            if (TextHelper.copyToClipboard(editText.getText().toString(), context)) {
                ToastHelper.getInstance().showShortToast(context, StringRes.copy_success);
            }
        }
    }

    private void onClearClick(View view) {
        if (null != listener) {
            listener.onClear();
        }
    }

    private void onCloseClick(View view) {
        if (listener != null) {
            listener.onCancel();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public void bindData(final int position, int current, String content) {

        // Listeners are reassigned on every call, so rebinding replaces the handlers instead of
        // stacking them.
        editText.setOnFocusChangeListener(this::updateFocusStyle);
        // The previous watcher is kept in the tag and removed before new content is set, so
        // rebinding leaves a single watcher and the content change is not reported.
        if (editText.getTag() instanceof TextWatcher) {
            editText.removeTextChangedListener((TextWatcher) editText.getTag());
        }
        if (content != null) {
            TextHelper.setTextLimited(editText, content);
            // The field takes focus only when current names this position.
            if (current == position) {
                editText.setFocusable(true);
                editText.requestFocus();
                editText.setTextColor(AppUtils.getColor(ColorIds.text_focused));
            } else {
                editText.setTextColor(AppUtils.getColor(ColorIds.text_normal));
            }
        } else {
            // Null content clears the field.
            editText.setText("");
        }
        editText.setOnTouchListener(this::onEditTouch);
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(editText.getText().toString())) {
                    if (listener != null) {
                        listener.onTextChanged2(editText.getText().toString());
                    }
                    // Every change while the text is 3000 characters or longer calls onGoneAudio
                    // and shows the warning again.
                    if (editText.getText().toString().length() >= 3000) {
                        if (listener != null) {
                            listener.onGoneAudio();
                        }
                        ToastHelper.getInstance().showShortToast(context, StringRes.text_too_long);
                    }
                } else {
                    if (listener != null) {
                        // Empty text is still reported, as an empty string.
                        listener.onTextChanged2("");
                    }
                }
            }
        };
        editText.addTextChangedListener(watcher);
        editText.setTag(watcher);

        saveButton.setOnClickListener(this::onSaveClick);

        deleteButton.setOnClickListener(this::onClearClick);

        closeButton.setOnClickListener(this::onCloseClick);
    }

    /**
     * Unlike bindData this keeps the watcher, so after binding the new text also reaches
     * onTextChanged2.
     */
    public void setContent(String content){
        if (content != null) {
            TextHelper.setTextLimited(editText, content);
        } else {
            editText.setText("");
        }
    }

    public void setEditable(boolean canEdit){
        editText.setEnabled(canEdit);
    }

    public void setOnEditListener(OnEditListener listener) {
        this.listener = listener;
    }

    public EditLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Read when save is tapped, so it can change after bindData.
     */
    public void setType(int type){
        this.type = type;
    }
}
