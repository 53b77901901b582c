/*
 * Shows a dialog anchored to the bottom of the screen. It spans the full width, has a transparent
 * background and sets a translucent status bar with the background dimmed to half. The window is
 * configured in two places: the flags and dim are set in onActivityCreated, and the size, gravity
 * and cancel flags are set in onStart, which then hands the window to the setupWindow hook. The
 * fragment also owns a separate MessageDialog that is created on first use by showDialog and
 * closed by dismissDialog. Each lifecycle override reports its begin and end to NBSFragmentSession
 * or NBSTraceEngine around the super call.
 */
package com.soldelix.bizgroup.widget;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.soldelix.tonot.uibase.widget.MessageDialog;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;

@NBSInstrumented
public class FullScreenDialogFragment extends DialogFragment {
    /**
     * Created on the first showDialog call and reused after that. The local variables named dialog
     * in the lifecycle methods hide this field and refer to the fragment's own Dialog instead.
     */
    private MessageDialog dialog;

    /**
     * Window setup runs before super.onActivityCreated.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // With no Dialog or Window there is nothing to configure, so the fragment dismisses itself
        // and returns without calling super.onActivityCreated.
        Dialog dialog = getDialog();
        if (dialog == null) {
            dismiss();
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            dismiss();
            return;
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setDimAmount(0.5f);
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(FullScreenDialogFragment.this.getClass().getName(), "com.soldelix.bizgroup.widget.FullScreenDialogFragment");
        View onCreateView = super.onCreateView(inflater, container, savedInstanceState);
        NBSFragmentSession.fragmentOnCreateViewEnd(FullScreenDialogFragment.this.getClass().getName(), "com.soldelix.bizgroup.widget.FullScreenDialogFragment");
        return onCreateView;
    }

    @Override
    public void onStart() {
        // Each return path below calls fragmentStartEnd, so every session start reported here is
        // matched by an end.
        NBSFragmentSession.getInstance().fragmentSessionStarted(FullScreenDialogFragment.this.getClass().getName(), "com.soldelix.bizgroup.widget.FullScreenDialogFragment");
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog == null) {
            dismiss();
            NBSFragmentSession.fragmentStartEnd(FullScreenDialogFragment.this.getClass().getName(), "com.soldelix.bizgroup.widget.FullScreenDialogFragment");
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            dismiss();
            NBSFragmentSession.fragmentStartEnd(FullScreenDialogFragment.this.getClass().getName(), "com.soldelix.bizgroup.widget.FullScreenDialogFragment");
            return;
        }
        // A transparent background lets the content view's own shape show. Full width with bottom
        // gravity makes a sheet that rises from the bottom edge, with its height taken from the
        // content.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        // These cancel flags are set on the fragment's Dialog. They do not affect the
        // MessageDialog held in the field.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(true);
        // Called after the defaults above, so a subclass override can replace any of them.
        setupWindow(dialog, window);
        NBSFragmentSession.fragmentStartEnd(FullScreenDialogFragment.this.getClass().getName(), "com.soldelix.bizgroup.widget.FullScreenDialogFragment");
    }

    /**
     * Empty by default. Subclasses override it to adjust the dialog or window once onStart has
     * applied the standard layout.
     */
    protected void setupWindow(Dialog dialog, Window window) {
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void showDefaultDialog() {
        showDialog(true);
    }

    /**
     * Returns without doing anything while the fragment has no Context. The cancel flags are
     * reapplied on every call, so the most recent call decides whether back or an outside touch
     * closes the message dialog.
     */
    public void showDialog(boolean cancelable) {
        if (getContext() == null) {
            return;
        }
        if (dialog == null) {
            dialog = new MessageDialog(getContext());
        }
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracingInFragment(FullScreenDialogFragment.this.getClass().getName());
        // No title: the dialog asks for it while it is set up, before its content view is added.
        setStyle(STYLE_NO_TITLE, getTheme());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(FullScreenDialogFragment.this.getClass().getName());
    }

    @Override
    public void onPause() {
        // Passes the current visibility so the session tracker can tell whether the fragment was
        // on screen when it paused.
        NBSFragmentSession.getInstance().fragmentSessionPause(FullScreenDialogFragment.this.getClass().getName(), isVisible());
        super.onPause();
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(FullScreenDialogFragment.this.getClass().getName(), "com.soldelix.bizgroup.widget.FullScreenDialogFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(FullScreenDialogFragment.this.getClass().getName(), "com.soldelix.bizgroup.widget.FullScreenDialogFragment");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        NBSFragmentSession.setUserVisibleHint(isVisibleToUser, FullScreenDialogFragment.this.getClass().getName());
        super.setUserVisibleHint(isVisibleToUser);
    }
}
