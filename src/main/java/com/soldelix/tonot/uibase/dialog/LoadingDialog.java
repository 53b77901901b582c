/*
 * Holds a MessageDialog spinner that is created on first use and shown or dismissed on request;
 * these methods never show the LoadingDialog window itself.
 */
package com.soldelix.tonot.uibase.dialog;

import android.app.Dialog;
import android.content.Context;

import com.soldelix.tonot.uibase.widget.MessageDialog;

public class LoadingDialog extends Dialog {

    private MessageDialog spinner;

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    public void dismissLoading() {
        if (spinner != null) {
            spinner.dismiss();
        }
    }

    public void showLoading() {
        showLoadingCancelable(true);
    }

    public void showLoadingCancelable(boolean cancel) {
        // Created once from this dialog's context and reused, so cancel settings are applied again
        // on every show.
        if (spinner == null) {
            spinner = new MessageDialog(getContext());
        }
        spinner.setCancelable(cancel);
        spinner.setCanceledOnTouchOutside(cancel);
        spinner.show();
    }
}
