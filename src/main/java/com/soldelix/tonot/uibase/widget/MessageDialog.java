/*
 * Dialog with a themed layout that ignores outside touches and shows one message line, hiding that
 * line when the message is null.
 */
package com.soldelix.tonot.uibase.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.resource3.IdRes;
import app.resource3.LayoutRes;
import app.resource3.StringIds;

public class MessageDialog extends Dialog {

    public MessageDialog(Context context) {
        super(context, StringIds.messageDialogTheme);
        setContentView(LayoutRes.messageDialog);
        setCanceledOnTouchOutside(false);
    }

    public void setMessageRes(int messageId) {
        // -1 stands for no message and becomes null, which hides the text view.
        setMessage(messageId == -1 ? null : getContext().getString(messageId));
    }

    public void setMessage(String str) {
        TextView tv = (TextView) findViewById(IdRes.dialogMessage);
        if (str == null) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
            if (getContext() != null) {
                tv.setText(str);
            }
        }
    }

}
