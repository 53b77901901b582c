/*
 * Bottom text-entry dialog for an album element, with a voice-to-text panel that writes recognised
 * speech into the same field. setRelationInfo fills the field and hint from the element and opens
 * the keyboard. The done button calls saveAndClose, which stops recognition and then either asks
 * about empty text or hands the text to SaveTextTask for checking on a worker. onStartAudio and
 * onSegmentSuccess snapshot the field into lastContent, and each onSliceSuccess rewrites the field
 * as that snapshot plus the slice. The static accessors give SaveTextTask the listener and the
 * edit text.
 */
package app.person.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.ids.LayoutRes;
import app.resources.ids.ResourceIdsPrimary;
import app.resources.ids.ResourceIdsSecondary;
import app.resources.ids.ResourceIdsTertiary;
import album.storage.ElementRelationInfo;
import app.util.AppUtils;

import com.soldelix.bizalbum.widget.AlbumEditText;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.dialog.LoadingDialog;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.widget.AudioToTextLayout;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

public final class TextInputDialog extends LoadingDialog implements AudioToTextLayout.Listener {
    private TextConfirmListener listener;
    private ElementRelationInfo relationInfo;
    private AlbumEditText editText;
    private TextView doneButton;
    private AudioToTextLayout audioLayout;
    private ImageView closeIcon;
    /**
     * Field text when recognition started or the last segment finished; slices are appended to it.
     */
    private String lastContent;

    public TextInputDialog(Context context, TextInputDialog.TextConfirmListener onSelectListener) {
        super(context, ResourceIdsTertiary.dialog_style);
        this.listener = onSelectListener;
    }

    /**
     * Must run after setContentView, since every other method reads these views.
     */
    private final void bindViews() {
        this.editText = (AlbumEditText) this.findViewById(ResourceIdsPrimary.edit_text);
        this.doneButton = (TextView) this.findViewById(ResourceIdsPrimary.tv_ok);
        this.audioLayout = (AudioToTextLayout) this.findViewById(ResourceIdsPrimary.fl_bg);
        this.closeIcon = (ImageView) this.findViewById(ResourceIdsPrimary.iv_close);

    }

    /**
     * Recognition is stopped first so no slice rewrites the field during the save.
     */
    private final void saveAndClose(boolean showLoading) {
        this.audioLayout.resetUiAsync();
        this.audioLayout.releaseEngineAsync();
        ElementRelationInfo info = this.relationInfo;
        // Without an element there is nothing to check, so the dialog closes and the listener is
        // not called.
        if (info == null) {
            this.dismiss();
        } else {
            Editable text = this.editText.getText();
            // A null Editable counts as not empty and goes on to validation.
            boolean isEmptyText = text != null ? text.toString().length() == 0 : false;
            if (isEmptyText) {
                ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this.getContext());
                builder.setTitle(ResourceIdsSecondary.empty_text_title);
                builder.setMessage(ResourceIdsSecondary.empty_text_message);
                // Confirming empty text reports it and closes both the prompt and this dialog. The
                // negative button closes only the prompt.
                builder.setPositiveButton(ResourceIdsSecondary.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface it, int which) {
                        TextInputDialog.this.listener.onTextConfirmed(String.valueOf(TextInputDialog.this.editText.getText()));
                        it.dismiss();
                        TextInputDialog.this.dismiss();
                    }
                });
                builder.setNegativeButton(ResourceIdsSecondary.cancel, DismissClickListener.INSTANCE);
                builder.create().show();
            } else {
                // Loading can't be cancelled while SaveTextTask runs, and SaveTextTask dismisses
                // it.
                this.showLoadingCancelable(false);
                ThreadManager.getInstance().execute(new SaveTextTask(info, this));
            }
        }
    }

    @Override
    public void onSliceSuccess(String slice) {
        // Empty slices are ignored. Each slice replaces the field with lastContent plus the slice;
        // for example, 'Hi ' and 'there' give 'Hi there'. A later slice in the same segment
        // therefore overwrites the earlier one.
        if (!TextUtils.isEmpty(slice)) {
            if (TextUtils.isEmpty(this.lastContent)) {
                this.editText.setText(slice);
            } else {
                String content = new StringBuilder().append(this.lastContent).append(slice).toString();
                this.editText.setText(content);
            }

            Editable text = this.editText.getText();
            // Moves the cursor to the end.
            if (text != null) {
                this.editText.setSelection(text.toString().length());
            }
        }
    }

    /**
     * Reads editText, so onCreate must have bound the views first.
     */
    public final void setRelationInfo(ElementRelationInfo elementRelationInfo) {
        this.relationInfo = elementRelationInfo;
        ElementRelationInfo info = this.relationInfo;
        String content;
        if (info != null) {
            // Edited elements take text from getMd5 and get the hint only when that text is
            // non-null. Other elements prefer getMd5, fall back to getPath when it is empty, and
            // get the hint either way.
            if (info.getEdited() == 1) {
                content = info.getMd5();
                if (content != null) {
                    this.editText.setText(content);
                    this.editText.setSelection(content.length());
                    this.editText.setHint(info.getHint());
                }
            } else {
                if (TextUtils.isEmpty(info.getMd5())) {
                    content = info.getPath();
                    if (content != null) {
                        this.editText.setText(content);
                        this.editText.setSelection(content.length());
                    }
                } else {
                    content = info.getMd5();
                    if (content != null) {
                        this.editText.setText(content);
                        this.editText.setSelection(content.length());
                    }
                }

                this.editText.setHint(info.getHint());
            }
        }

        // The keyboard is requested 200 ms later, on the edit text's thread.
        this.editText.postDelayed(new Runnable() {
            @Override
            public final void run() {
                AppUtils.showKeyboard(TextInputDialog.this.editText.getContext(), TextInputDialog.this.editText);
            }
        }, 200L);
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutRes.dialog_text_input);
        Window window = this.getWindow();
        // With no window, no views are bound and no listeners are set.
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            this.bindViews();
            this.doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    TextInputDialog.this.saveAndClose(true);
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            // Focus is requested so that the field takes typing on open.
            this.editText.setFocusable(true);
            this.editText.setFocusableInTouchMode(true);
            this.editText.requestFocus();
            this.audioLayout.setListener(this);
            this.editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (String.valueOf(TextInputDialog.this.editText.getText()).length() > 0) {
                        // The clear icon shows only while there is text.
                        TextInputDialog.this.closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        TextInputDialog.this.closeIcon.setVisibility(View.GONE);
                    }
                }
            });
            // Clearing stops recognition and empties the field, and the watcher then hides the
            // icon.
            this.closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    TextInputDialog.this.audioLayout.resetUiAsync();
                    TextInputDialog.this.audioLayout.releaseEngineAsync();
                    TextInputDialog.this.editText.setText("");
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            this.editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(View view, MotionEvent event) {
                    // Returning false lets the field still handle the touch for cursor and focus.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Touching the field stops recognition, so typing and speech don't both
                        // write to it.
                        TextInputDialog.this.audioLayout.resetUiAsync();
                        TextInputDialog.this.audioLayout.releaseEngineAsync();
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public void onStartAudio() {
        // Snapshot so that the coming slices append to what is already typed.
        this.lastContent = String.valueOf(this.editText.getText());
    }

    @Override
    public void onSegmentSuccess(String segment) {
        // Once a segment is final, the field becomes the base for the next segment's slices.
        this.lastContent = String.valueOf(this.editText.getText());
    }

    @Override
    public void onAudioNext() {
    }

    public interface TextConfirmListener {
        void onTextConfirmed(String text);
    }

    /**
     * These static accessors let SaveTextTask reach this dialog's private fields.
     */
    public static final TextInputDialog.TextConfirmListener getListener(TextInputDialog dialog) {
        return dialog.listener;
    }

    public static final AlbumEditText getEditText(TextInputDialog dialog) {
        return dialog.editText;
    }

    public static final AudioToTextLayout getAudioLayout(TextInputDialog dialog) {
        return dialog.audioLayout;
    }

    public static final ImageView getCloseIcon(TextInputDialog dialog) {
        return dialog.closeIcon;
    }

    /**
     * Runs the same path as the done button, for callers outside the class.
     */
    public static final void confirmSave(TextInputDialog dialog, boolean showLoading) {
        dialog.saveAndClose(showLoading);
    }
}
