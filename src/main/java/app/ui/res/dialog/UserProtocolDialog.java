/*
 * Shows a full-screen, non-cancelable dialog with the user protocol text, in which two marked
 * ranges open help pages in a web view activity. Agree stores user_protocol as true, dismisses the
 * dialog, and then notifies the optional listener; close kills the current process. Back and
 * outside taps are disabled, so these two buttons are the only ways out.
 */
package app.ui.res.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import app.ui.res.LayoutRes;
import app.ui.res.StringRes;
import app.ui.res.StyleIds;
import app.ui.res.ViewIds;
import app.util.AppUtils;
import app.util.SpUtils;

import com.soldelix.appcommon.common.CommonWebViewActivity;
import com.soldelix.tonot.common.utils.ProcessUtils;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

/**
 * User protocol dialog.
 */
public class UserProtocolDialog extends Dialog {
  /**
   * Optional; when set, it is invoked with a null dialog and which set to 0.
   */
  private DialogInterface.OnClickListener agreeListener;

  public UserProtocolDialog(Context context) {
    super(context, StyleIds.themeDialogStyle);
  }

  private void onAgreeClicked(View v) {
    // The flag is saved before dismiss and the callback, so the listener already sees consent
    // persisted.
    SpUtils.putBoolean2("user_protocol", true);
    dismiss();
    if (agreeListener != null) {
      agreeListener.onClick(null, 0);
    }
  }

  public void setAgreeListener(DialogInterface.OnClickListener listener) {
    agreeListener = listener;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutRes.layoutUserProtocol);
    setCancelable(false);
    setCanceledOnTouchOutside(false);
    Window window = getWindow();
    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // The link spans sit at fixed character offsets, 104 to 110 and 111 to 117, in the protocol
    // string. Editing or translating that string moves the links, and a string shorter than 117
    // characters makes setSpan throw.
    SpannableStringBuilder builder = new SpannableStringBuilder(AppUtils.getString2(StringRes.userProtocolText));
    builder.setSpan(new ClickableSpan() {
      @Override
      public void onClick(View widget) {
        // The instrumentation enter and exit calls bracket the web view launch for each link tap.
        NBSActionInstrumentation.onClickEventEnter(widget, this);
        Context context = widget.getContext();
        context.startActivity(CommonWebViewActivity.newIntentWithUrl(context, "https://help.vendor.example/#/help7-memory"));
        NBSActionInstrumentation.onClickEventExit();
      }
    }, 104, 104 + 6, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
    builder.setSpan(new UnderlineSpan(), 104, 104 + 6, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
    builder.setSpan(new ForegroundColorSpan(Color.parseColor("#1FD3E0")), 104, 104 + 6, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
    builder.setSpan(new ClickableSpan() {
      @Override
      public void onClick(View widget) {
        NBSActionInstrumentation.onClickEventEnter(widget, this);
        Context context = widget.getContext();
        context.startActivity(CommonWebViewActivity.newIntentWithUrl(context, "https://help.vendor.example/#/help8-memory"));
        NBSActionInstrumentation.onClickEventExit();
      }
    }, 111, 111 + 6, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
    builder.setSpan(new UnderlineSpan(), 111, 111 + 6, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
    builder.setSpan(new ForegroundColorSpan(Color.parseColor("#1FD3E0")), 111, 111 + 6, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
    TextView protocolText = findViewById(ViewIds.protocolTextId);
    // LinkMovementMethod routes taps to the ClickableSpans; without it, the links would be drawn
    // but would not respond.
    protocolText.setMovementMethod(LinkMovementMethod.getInstance());
    protocolText.setText(builder);
    findViewById(ViewIds.agreeButtonId).setOnClickListener(this::onAgreeClicked);
    // Closing does not dismiss the dialog; it ends the whole process, so declining the protocol
    // leaves the app.
    findViewById(ViewIds.closeButtonId).setOnClickListener(v -> ProcessUtils.killCurrentProcess());
  }
}
