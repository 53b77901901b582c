/*
 * Shows a GuideOverlayView as the whole content of the dialog and reports taps on it. The
 * constructor builds the overlay and wires its click handler. showStatus stores the status, passes
 * it and the parent view to the overlay, sets the overlay as content, stretches the window and
 * shows the dialog. A tap sends the stored status to the listener, or dismisses the dialog when no
 * listener is set.
 */
package com.soldelix.tonot.uibase.dialog;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import app.resource3.StringIds;

import com.soldelix.tonot.uibase.widget.GuideOverlayView;

public class StatusDialog extends LoadingDialog {

    private GuideOverlayView statusView;
    private int status;
    public OnStatusListener listener;

    /**
     * Status selected listener
     */
    public interface OnStatusListener {
        void onStatusSelected(int status);
    }

    /**
     * Constructor
     *
     * @param activity Activity context
     */
    public StatusDialog(Activity activity) {
        super(activity, StringIds.overlayDialogTheme);
        statusView = new GuideOverlayView(activity);
        statusView.setOnClickListener(StatusDialog.this::onStatusClick);
        // Not cancelable, so back press does not close it; only a tap without a listener or an
        // explicit dismiss does.
        setCancelable(false);
    }

    private void onStatusClick(View v) {
        if (listener != null) {
            // When a listener is set, the dialog stays open, and the listener must dismiss it.
            listener.onStatusSelected(status);
        } else {
            dismiss();
        }
    }

    /**
     * Set status listener
     *
     * @param listener OnStatusListener
     */
    public void setOnStatusListener(OnStatusListener listener) {
        this.listener = listener;
    }

    /**
     * Show status
     *
     * @param parent view passed to the overlay
     * @param status The status to show
     */
    public void showStatus(View parent, int status) {
        if (statusView == null) {
            return;
        }
        if (getWindow() == null) {
            return;
        }

        // The fullscreen flag is added only when status is 4 and is never cleared, so later
        // statuses on the same dialog stay fullscreen.
        if (status == 4) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Stored before the view is shown so that a tap reports the status currently displayed.
        this.status = status;
        statusView.show(parent, status);
        setContentView(statusView);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        show();
    }
}
