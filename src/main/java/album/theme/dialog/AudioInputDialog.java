/*
 * Shows a bottom-anchored dialog where the user types or dictates text for an album element, then
 * hands the result to an OnTextConfirmListener. Speech results arrive through the
 * AudioToTextLayout.Listener callbacks and are merged into the edit field using a snapshot kept in
 * lastContent. bindElementInfo must run after onCreate, since it writes into views that onCreate
 * looks up, and it seeds the field from the element. The done button is handled by
 * DoneClickListener, which with ConfirmClickListener and SaveTextRunnable reads this dialog's
 * private state through the static accessors at the bottom.
 */
package album.theme.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldelix.bizalbum.widget.AlbumEditText;
import com.soldelix.tonot.uibase.widget.AudioToTextLayout;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import com.soldelix.memory.R;
import album.storage.ElementRelationInfo;
import com.soldelix.tonot.uibase.dialog.LoadingDialog;
import app.util.AppUtils;

public final class AudioInputDialog extends LoadingDialog implements AudioToTextLayout.Listener {
    private AlbumEditText mEditText;
    private TextView mTvDone;
    private AudioToTextLayout mFlBg;
    private ImageView mIvClose;
    /**
     * Element being edited; when it is null, done simply closes the dialog without checking or
     * confirming anything.
     */
    private ElementRelationInfo elementInfo;
    /**
     * Text that was present before the current dictation segment began; each partial speech slice
     * is appended to this, not to the live field text.
     */
    private String lastContent;
    private final OnTextConfirmListener listener;

    public interface OnTextConfirmListener {
        void onTextConfirmed(String text);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.dialog_audio_input);
        Window window = getWindow();
        // Every view lookup and listener is set up only when the window exists; otherwise the view
        // fields stay null.
        if (window != null) {
            // Full width, content height, pinned to the bottom of the screen.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            initViews();
            this.mTvDone.setOnClickListener(new DoneClickListener(this));
            this.mEditText.setFocusable(true);
            this.mEditText.setFocusableInTouchMode(true);
            this.mEditText.requestFocus();
            this.mFlBg.setListener(this);
            this.mEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    // Shows the clear icon only while the field holds text, so clearing the field,
                    // including through the icon itself, hides it again.
                    if (String.valueOf(getEditText(AudioInputDialog.this).getText()).length() > 0) {
                        getCloseIcon(AudioInputDialog.this).setVisibility(View.VISIBLE);
                    } else {
                        getCloseIcon(AudioInputDialog.this).setVisibility(View.GONE);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                }
            });
            this.mIvClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    // Any running dictation is stopped before the text is cleared.
                    getAudioLayout(AudioInputDialog.this).resetUiAsync();
                    getAudioLayout(AudioInputDialog.this).releaseEngineAsync();
                    getEditText(AudioInputDialog.this).setText("");
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            this.mEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(View view, MotionEvent event) {
                    // Touching the field to type ends any running dictation; returning false
                    // leaves the event to the edit text, so normal focus and cursor handling still
                    // happen.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        getAudioLayout(AudioInputDialog.this).resetUiAsync();
                        getAudioLayout(AudioInputDialog.this).releaseEngineAsync();
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onSegmentSuccess(String segment) {
        // A finished segment becomes the new base, so later slices append after it instead of
        // replacing it.
        this.lastContent = String.valueOf(this.mEditText.getText());
    }

    @Override
    public void onSliceSuccess(String slice) {
        // Empty slices are ignored. Each slice replaces everything after lastContent: with
        // lastContent "Hi ", a slice "the" gives "Hi the", and the following slice "there" gives
        // "Hi there", not "Hi thethere".
        if (!TextUtils.isEmpty(slice)) {
            if (!TextUtils.isEmpty(this.lastContent)) {
                StringBuilder sb = new StringBuilder();
                sb.append(this.lastContent);
                sb.append(slice);
                slice = sb.toString();
            }
            this.mEditText.setText(slice);
            Editable text = this.mEditText.getText();
            if (text != null) {
                // Keeps the cursor at the end after each replacement.
                this.mEditText.setSelection(text.toString().length());
            }
        }
    }

    @Override
    public void onAudioNext() {
    }

    @Override
    public void onStartAudio() {
        // Snapshot taken at the start, so dictation appends to whatever was already typed.
        this.lastContent = String.valueOf(this.mEditText.getText());
    }

    /**
     * Needs onCreate to have run first. When getEdited() is 1 the getMd5() value is shown, and the
     * hint is set only if that value is non-null. Otherwise an empty getMd5() falls back to
     * getPath(), a non-empty one is shown, and both of these branches set the hint regardless. A
     * null element leaves the field untouched. In every case the keyboard is requested 200 ms
     * later through the field's message queue.
     */
    public final void bindElementInfo(ElementRelationInfo elementRelationInfo) {
        this.elementInfo = elementRelationInfo;
        if (elementRelationInfo != null) {
            if (elementRelationInfo.getEdited() == 1) {
                String md5 = elementRelationInfo.getMd5();
                if (md5 != null) {
                    this.mEditText.setText(md5);
                    this.mEditText.setSelection(md5.length());
                    this.mEditText.setHint(elementRelationInfo.getHint());
                }
            } else if (TextUtils.isEmpty(elementRelationInfo.getMd5())) {
                String path = elementRelationInfo.getPath();
                if (path != null) {
                    this.mEditText.setText(path);
                    this.mEditText.setSelection(path.length());
                }
                this.mEditText.setHint(elementRelationInfo.getHint());
            } else {
                String md52 = elementRelationInfo.getMd5();
                if (md52 != null) {
                    this.mEditText.setText(md52);
                    this.mEditText.setSelection(md52.length());
                }
                this.mEditText.setHint(elementRelationInfo.getHint());
            }
        }
        this.mEditText.postDelayed(new Runnable() {
            public final void run() {
                AppUtils.showSoftInput(AudioInputDialog.this.mEditText.getContext(), AudioInputDialog.this.mEditText);
            }
        }, 200);
    }

    private final void initViews() {
        View findViewById = findViewById(R.id.edit_text);
        this.mEditText = (AlbumEditText) findViewById;
        View findViewById2 = findViewById(R.id.tv_ok);
        this.mTvDone = (TextView) findViewById2;
        View findViewById3 = findViewById(R.id.fl_bg);
        this.mFlBg = (AudioToTextLayout) findViewById3;
        View findViewById4 = findViewById(R.id.iv_close);
        this.mIvClose = (ImageView) findViewById4;
    }

    public AudioInputDialog(Context context, OnTextConfirmListener onTextConfirmListener) {
        super(context, R.style.BottomDialog);
        this.listener = onTextConfirmListener;
    }

    /**
     * These static accessors let the listener classes in this package read the dialog's private
     * fields.
     */
    public static final ElementRelationInfo getElementInfo(AudioInputDialog audioInputDialog) {
        return audioInputDialog.elementInfo;
    }

    public static final OnTextConfirmListener getListener(AudioInputDialog audioInputDialog) {
        return audioInputDialog.listener;
    }

    public static final AlbumEditText getEditText(AudioInputDialog audioInputDialog) {
        return audioInputDialog.mEditText;
    }

    public static final AudioToTextLayout getAudioLayout(AudioInputDialog audioInputDialog) {
        return audioInputDialog.mFlBg;
    }

    public static final ImageView getCloseIcon(AudioInputDialog audioInputDialog) {
        return audioInputDialog.mIvClose;
    }
}
