package com.soldelix.camera.ui.focus;

/**
 * Shows the focus ring on the focus view where the preview was tapped, and hides it after a
 * moment. The listener (may be null) hears when the ring is hidden again.
 */
public class FocusController {
    private static final long HIDE_DELAY = 1000L;
    private final FocusView focusView;
    private final Runnable listener;
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            focusView.hide();
            if (listener != null) {
                listener.run();
            }
        }
    };

    public FocusController(FocusView focusView, Runnable listener) {
        this.focusView = focusView;
        this.listener = listener;
    }

    public void showFocus(int x, int y) {
        if (focusView == null) {
            return;
        }
        focusView.removeCallbacks(hideRunnable);
        focusView.showAt(x, y);
        focusView.postDelayed(hideRunnable, HIDE_DELAY);
    }
}
