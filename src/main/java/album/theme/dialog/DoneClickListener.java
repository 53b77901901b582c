/*
 * Handles the done button of AudioInputDialog. It first stops dictation, then does one of three
 * things: closes at once, asks the user to confirm empty text, or checks the text off the main
 * thread.
 */
package album.theme.dialog;

import android.view.View;

import com.soldelix.tonot.common.utils.ThreadManager;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import com.soldelix.memory.R;
import album.storage.ElementRelationInfo;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;

@NBSInstrumented
final class DoneClickListener implements View.OnClickListener {
    final AudioInputDialog dialog;

    DoneClickListener(AudioInputDialog dialog) {
        this.dialog = dialog;
    }

    public final void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        AudioInputDialog.getAudioLayout(this.dialog).resetUiAsync();
        AudioInputDialog.getAudioLayout(this.dialog).releaseEngineAsync();
        // With no bound element there is nothing to validate, so the dialog just closes.
        if (AudioInputDialog.getElementInfo(this.dialog) == null) {
            this.dialog.dismiss();
            NBSActionInstrumentation.onClickEventExit();
            return;
        }
            ElementRelationInfo elementInfo = AudioInputDialog.getElementInfo(this.dialog);
            if (elementInfo != null) {
                // Empty text needs explicit confirmation. OK confirms the empty string and closes
                // both dialogs through ConfirmClickListener; cancel closes only the prompt.
                if (String.valueOf(AudioInputDialog.getEditText(this.dialog).getText()).length() == 0) {
                    ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this.dialog.getContext());
                    builder.setTitle(R.string.empty_text_title);
                    builder.setMessage(R.string.empty_text_message);
                    builder.setPositiveButton(R.string.ok, new ConfirmClickListener(this));
                    builder.setNegativeButton(R.string.cancel, CancelClickListener.INSTANCE);
                    builder.create().show();
                } else {
                    // Non-empty text blocks input behind a non-cancelable loading view while
                    // SaveTextRunnable checks the fit on a ThreadManager worker; that runnable
                    // clears the loading view.
                    this.dialog.showLoadingCancelable(false);
                    ThreadManager.getInstance().execute(new SaveTextRunnable(elementInfo, this));
                }
            }
            // Every path reaches onClickEventExit to match the enter call.
            NBSActionInstrumentation.onClickEventExit();
    }
}
