/*
 * Builds and shows a full-window confirmation dialog with an optional title, message, up to three
 * text buttons, a close icon and a checkbox-style toggle icon. A Builder collects the texts,
 * listeners and flags, and create() copies them onto a new dialog. On first show, onCreate
 * inflates the layout, hides every text view whose text is empty and wires the visible ones to
 * private click handlers. Each button handler sets the clicked flag and forwards to its listener
 * with a DialogInterface button constant. show() clears that flag again, so isClicked() reports
 * whether a button was tapped during the current showing.
 */
package com.soldelix.tonot.uibase.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.AppUtils;
import app.resource3.DrawableIds;
import app.resource3.IdRes;
import app.resource3.LayoutRes;
import app.resource3.StringIds;

/**
 * All configuration fields are written only by Builder.create() and read in onCreate, so they must
 * be set before the first show.
 */
public class ConfirmDialog extends Dialog {

    private CharSequence title;
    private CharSequence message;
    private String negativeText;
    private String positiveText;
    private String neutralText;
    private DialogInterface.OnClickListener neutralListener;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    private int gravity = Gravity.CENTER;
    private boolean showCloseIcon = false;
    /**
     * Set by the three button handlers and cleared in show(); the close icon and a cancel leave it
     * false.
     */
    private boolean clicked = false;
    private boolean iconToggleable = false;
    /**
     * Flipped on each tap of the toggle icon and read only by onPositiveClick; Builder never sets
     * it, so every dialog starts unchecked.
     */
    private boolean iconToggled = false;
    private boolean fullscreen = false;
    /**
     * Default 0 leaves the message colour as the layout defines it, because onCreate applies it
     * only when positive.
     */
    private int textColor;

    public ConfirmDialog(Context context) {
        super(context, StringIds.confirmDialogTheme);
    }

    /**
     * Dismisses without setting clicked or calling any listener, so isClicked() stays false
     * afterwards.
     */
    private void onCloseClick(View v) {
        dismiss();
    }

    private void onNegativeClick(View v) {
        // None of the button handlers dismisses the dialog, so a listener must call dismiss() if
        // the dialog should close.
        clicked = true;
        if (negativeListener != null) {
            negativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
        }
    }

    private void onPositiveClick(View v) {
        clicked = true;
        // With no listener, a button tap only records clicked.
        if (positiveListener != null) {
            // 5 reports a positive click while the toggle icon is checked
            int pos = iconToggleable && iconToggled ? 5 : DialogInterface.BUTTON_POSITIVE;
            positiveListener.onClick(this, pos);
        }
    }

    private void onNeutralClick(View v) {
        clicked = true;
        if (neutralListener != null) {
            neutralListener.onClick(this, DialogInterface.BUTTON_NEUTRAL);
        }
    }

    /**
     * True once any of the three buttons was tapped since the last show().
     */
    public boolean isClicked() {
        return clicked;
    }

    private void toggleIcon(TextView icon, View v) {
        Drawable d;
        // The state is flipped before the drawable is chosen, so the icon shows the new state: a
        // first tap turns false into true and draws the checked box.
        iconToggled = !iconToggled;
        d = iconToggled ? AppUtils.getDrawable(DrawableIds.checkboxChecked) : AppUtils.getDrawable(DrawableIds.checkboxUnchecked);

        // The drawable goes on the left, and the other three compound positions are cleared.
        icon.setCompoundDrawables(d, null, null, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is added before setContentView, while the window is first being
        // built during show().
        if (fullscreen) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(LayoutRes.confirmDialog);
        // Called after setContentView so that the window fills its parent in both directions.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        ImageView iconX = (ImageView) findViewById(IdRes.ivClose);
        // When the flag is off, the icon keeps the visibility the layout gives it and has no click
        // handler.
        if (showCloseIcon) {
            iconX.setVisibility(View.VISIBLE);
            iconX.setOnClickListener(ConfirmDialog.this::onCloseClick);
        }

        TextView iconI = (TextView) findViewById(IdRes.tvCheck);
        if (iconToggleable) {
            iconI.setVisibility(View.VISIBLE);
            iconI.setOnClickListener((v) -> toggleIcon(iconI, v));
        }

        TextView t = findViewById(IdRes.tvTitle);
        // TextUtils.isEmpty treats null and "" alike, so an unset title hides the view.
        if (TextUtils.isEmpty(title)) {
            t.setVisibility(View.GONE);
        } else {
            t.setText(title);
        }
        t = findViewById(IdRes.tvMessage);
        if (TextUtils.isEmpty(message)) {
            t.setVisibility(View.GONE);
        } else {
            t.setText(message);
            // Gravity is applied only when a message is shown; the default is Gravity.CENTER.
            t.setGravity(gravity);
        }
        // t still points at the message view here, so the colour applies only to the message, even
        // when that view is hidden.
        if (textColor > 0) {
            t.setTextColor(AppUtils.getColor(textColor));
        }
        t = findViewById(IdRes.tvPositive);
        // A button appears only when its text was set; a button set with a null listener is still
        // shown and then only records clicked.
        if (TextUtils.isEmpty(positiveText)) {
            t.setVisibility(View.GONE);
        } else {
            t.setText(positiveText);
            t.setOnClickListener(ConfirmDialog.this::onPositiveClick);
        }

        t = findViewById(IdRes.tvNegative);
        if (TextUtils.isEmpty(negativeText)) {
            t.setVisibility(View.GONE);
        } else {
            t.setText(negativeText);
            t.setOnClickListener(ConfirmDialog.this::onNegativeClick);
        }

        t = findViewById(IdRes.tvNeutral);
        if (TextUtils.isEmpty(neutralText)) {
            t.setVisibility(View.GONE);
        } else {
            // The neutral button is made visible explicitly, while positive and negative rely on
            // the layout's default visibility.
            t.setVisibility(View.VISIBLE);
            t.setText(neutralText);
            t.setOnClickListener(ConfirmDialog.this::onNeutralClick);
        }
    }

    @Override
    public void show() {
        super.show();
        // Cleared after super.show() so that a dialog shown again starts with clicked false;
        // onCreate, and with it the view setup, runs only on the first show.
        clicked = false;
    }

    /**
     * Setters store values and return this for chaining, with no validation; nothing reaches a
     * dialog until create().
     */
    public static final class Builder {

        private Context context;
        private CharSequence title;
        private CharSequence message;
        private String negativeText;
        private String positiveText;
        private String neutralText;
        private DialogInterface.OnClickListener neutralListener;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private int gravity = Gravity.CENTER;
        private boolean showCloseIcon = false;
        private boolean iconToggleable = false;
        private boolean fullscreen = false;
        private int textColor;
        /**
         * Defaults to true, so back press and the usual cancel paths close the dialog unless this
         * is turned off.
         */
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public ConfirmDialog create() {
            // Each create() builds a fresh dialog from the current builder values, so one builder
            // can produce several independent dialogs.
            ConfirmDialog dialog = new ConfirmDialog(this.context);
            dialog.title = this.title;
            dialog.negativeListener = this.negativeListener;
            dialog.positiveListener = this.positiveListener;
            dialog.negativeText = this.negativeText;
            dialog.positiveText = this.positiveText;
            dialog.message = this.message;
            dialog.gravity = this.gravity;
            dialog.showCloseIcon = this.showCloseIcon;
            dialog.iconToggleable = this.iconToggleable;
            dialog.textColor = this.textColor;
            dialog.fullscreen = this.fullscreen;
            dialog.neutralText = this.neutralText;
            dialog.neutralListener = this.neutralListener;
            // Cancelable goes straight to the Dialog API instead of a field, because onCreate
            // never reads it.
            dialog.setCancelable(this.cancelable);
            return dialog;
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            // Resource-id setters resolve the string through AppUtils.getString2 when they are
            // called, not when the dialog is shown.
            this.neutralText = AppUtils.getString2(textId);
            this.neutralListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setFullscreen(boolean fullscreen) {
            this.fullscreen = fullscreen;
            return this;
        }

        public Builder setMessage(int messageId) {
            this.message = AppUtils.getString2(messageId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setTextColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            this.negativeText = AppUtils.getString2(textId);
            this.negativeListener = listener;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            this.positiveText = AppUtils.getString2(textId);
            this.positiveListener = listener;
            return this;
        }

        public Builder setIconToggleable(boolean iconToggleable) {
            this.iconToggleable = iconToggleable;
            return this;
        }

        public Builder setCloseIcon(boolean showCloseIcon) {
            this.showCloseIcon = showCloseIcon;
            return this;
        }

        public Builder setTitle(int titleId) {
            this.title = AppUtils.getString2(titleId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }
    }
}
