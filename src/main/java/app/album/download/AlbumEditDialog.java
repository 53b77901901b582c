/*
 * A bottom-anchored dialog for editing one album element's text, either by typing or by speech
 * recognition through the AudioToTextLayout. The flow is bindElement, then the done button, then
 * submit. bindElement fills the field and opens the keyboard. submit either confirms an empty
 * entry or passes non-empty text to SaveRunnable for a background check. The edited text reaches
 * the caller only through the OnSelectListener, after which the dialog dismisses itself. Views are
 * bound in onCreate, so bindElement and showCopyToSame must only be called after the dialog has
 * been created.
 */
package app.album.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.soldelix.bizalbum.widget.AlbumEditText;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.dialog.LoadingDialog;
import com.soldelix.tonot.uibase.widget.AudioToTextLayout;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import com.soldelix.memory.R;
import album.storage.ElementRelationInfo;

import app.util.AppUtils;

public final class AlbumEditDialog extends LoadingDialog implements AudioToTextLayout.Listener {

    /**
     * Receives the final text; it can be empty when the user confirms an empty submission.
     */
    public interface OnSelectListener {
        void onSelected(@NonNull String editedText);
    }

    /**
     * Fired by a click on the copy-to-same view, after the audio layout is reset and its engine
     * released.
     */
    public interface OnConfirmListener {
        void onConfirm();
    }

    private ImageView mIvClose;
    private TextView mTvDone;
    private AlbumEditText mEditText;
    private AudioToTextLayout mFlBg;
    private View mCopyToSame;

    /**
     * Snapshot of the field, taken when audio starts or a segment completes; recognized slices are
     * appended to it so that earlier typed text is kept.
     */
    private String lastContent;
    /**
     * The element being edited; while it is null, submit just closes the dialog without notifying
     * the listener.
     */
    private ElementRelationInfo elementInfo;

    private OnConfirmListener callback;

    @NonNull
    private OnSelectListener selectListener;

    public AlbumEditDialog(Context context, @NonNull OnSelectListener onSelectListener) {
        super(context, R.style.AlbumEditDialog);
        selectListener = onSelectListener;
    }

    /**
     * Package-private so that SaveRunnable can read the text and reach the listener from its
     * posted UI callback.
     */
    AlbumEditText getEditText() {
        return mEditText;
    }

    OnSelectListener getSelectListener() {
        return selectListener;
    }

    /**
     * Must run after setContentView; the copy-to-same view starts hidden until showCopyToSame
     * reveals it.
     */
    private void bindViews() {
        mEditText = findViewById(R.id.edit_text);
        mTvDone = findViewById(R.id.tv_ok);
        mFlBg = findViewById(R.id.fl_bg);
        mIvClose = findViewById(R.id.iv_close);
        mCopyToSame = findViewById(R.id.fl_copy_to_same);
        mCopyToSame.setVisibility(View.GONE);
    }

    /**
     * Hides the audio icon and shows the copy-to-same view, whose click stops audio before calling
     * back.
     */
    public void showCopyToSame(@NonNull OnConfirmListener callback, int type) {
        mFlBg.hideIcon();
        this.callback = callback;
        mCopyToSame.setVisibility(View.VISIBLE);
        mCopyToSame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                mFlBg.resetUiAsync();
                mFlBg.releaseEngineAsync();
                if (callback != null) {
                    callback.onConfirm();
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    /**
     * When the edited flag is 1, the field shows the getMd5 value. Otherwise it shows the getMd5
     * value if non-empty, else the path. For example, with the flag at 0, an empty getMd5 and the
     * path "abc", the field shows "abc" with the cursor at 3. A null element leaves the field
     * unchanged, but the keyboard is still requested.
     */
    public void bindElement(ElementRelationInfo elementRelationInfo) {
        this.elementInfo = elementRelationInfo;
        if (elementRelationInfo != null) {
            // In this branch the hint is set only when the content is non-null, while the other
            // branch always sets it.
            if (elementRelationInfo.getEdited() == 1) {
                String content = elementRelationInfo.getMd5();
                if (content != null) {
                    mEditText.setText(content);
                    mEditText.setSelection(content.length());
                    mEditText.setHint(elementRelationInfo.getHint());
                }
            } else {
                if (TextUtils.isEmpty(elementRelationInfo.getMd5())) {
                    String path = elementRelationInfo.getPath();
                    if (path != null) {
                        mEditText.setText(path);
                        mEditText.setSelection(path.length());
                    }
                } else {
                    String content = elementRelationInfo.getMd5();
                    if (content != null) {
                        mEditText.setText(content);
                        mEditText.setSelection(content.length());
                    }
                }
                mEditText.setHint(elementRelationInfo.getHint());
            }
        }
        // Posted through the view's queue with a 200 ms delay, rather than shown immediately.
        mEditText.postDelayed(() -> AppUtils.showKeyboard(mEditText.getContext(), mEditText), 200);
    }

    /**
     * Returns before binding any views when the dialog has no window.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_edit_dialog);
        Window window = getWindow();
        if (window == null) {
            return;
        }
        // Full width with content height, pinned to the bottom of the screen.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        bindViews();

        mTvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                submit(true);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // Focus is requested so the delayed keyboard call in bindElement has a focused target.
        mEditText.setFocusable(true);
        mEditText.setFocusableInTouchMode(true);
        mEditText.requestFocus();

        mFlBg.setListener(this);
        // Keeps the clear icon in step with the text: shown for any non-empty text, hidden when
        // the field is empty.
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean showClose = String.valueOf(mEditText.getText()).length() > 0 ? true : false;
                if (showClose) {
                    mIvClose.setVisibility(View.VISIBLE);
                } else {
                    mIvClose.setVisibility(View.GONE);
                }
            }
        });
        // Clearing stops audio first; setting the empty text then fires the watcher, which hides
        // this icon.
        mIvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                mFlBg.resetUiAsync();
                mFlBg.releaseEngineAsync();
                mEditText.setText("");
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // Any touch-down on the field stops recognition; returning false lets the field still
        // handle the touch itself.
        mEditText.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mFlBg.resetUiAsync();
                mFlBg.releaseEngineAsync();
            }
            return false;
        });
    }

    /**
     * The audio layout is always stopped first, so no slice can rewrite the text during
     * validation.
     */
    private void submit(boolean isDone) {
        mFlBg.resetUiAsync();
        mFlBg.releaseEngineAsync();
        if (elementInfo == null) {
            dismiss();
            return;
        }
        if (elementInfo != null) {
            //没有内容时先弹窗确认
            if (String.valueOf(mEditText.getText()).length() == 0) {
                ConfirmDialog.Builder builder = new ConfirmDialog.Builder(getContext());
                builder.setTitle(R.string.lq_confirm);
                builder.setMessage(R.string.lq_content_empty);
                builder.setPositiveButton(R.string.album_edit_done, (dialog1, which) -> {
                    selectListener.onSelected(String.valueOf(mEditText.getText()));
                    dialog1.dismiss();
                    dismiss();
                });
                builder.setNegativeButton(R.string.lq_cancel, CancelClickListener.INSTANCE);
                builder.create().show();
            } else {
                //后台校验文本，无错误信息时回调外部并关闭dialog
                showLoadingCancelable(false);
                // SaveRunnable dismisses the loading state and decides whether this dialog closes.
                ThreadManager.getInstance().execute(new SaveRunnable(elementInfo, this));
            }
        }
    }

    @Override
    public void onStartAudio() {
        // Later slices are appended to this snapshot.
        lastContent = String.valueOf(mEditText.getText());
    }

    @Override
    public void onAudioNext() {

    }

    @Override
    public void onSegmentSuccess(String sentence) {
        // Moves the snapshot forward so that the next slices are appended after the finished
        // segment.
        lastContent = String.valueOf(mEditText.getText());
    }

    /**
     * Each slice rebuilds the field from the snapshot, so a later slice replaces an earlier one
     * instead of stacking on it. For example, with lastContent "Hi " and sentence "there", the
     * field becomes "Hi there" with the cursor at 8. Empty sentences are ignored.
     */
    @Override
    public void onSliceSuccess(String sentence) {
        if (!TextUtils.isEmpty(sentence)) {
            if (!TextUtils.isEmpty(lastContent)) {
                sentence = lastContent + sentence;
            }
            mEditText.setText(sentence);
            Editable content = mEditText.getText();
            if (content != null) {
                mEditText.setSelection(content.toString().length());
            }
        }
    }
}
