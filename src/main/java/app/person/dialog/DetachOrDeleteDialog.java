/*
 * Asks how to remove photos: detach, which is offered only when showDetach is true, or local
 * deletion. It then asks again in a second ConfirmDialog before reporting through Callback. Option
 * taps update selectedOption and the check icons; confirming opens the second dialog for the
 * stored option and closes this one at once. Only the second dialog's confirm button reaches the
 * callback: onDetach for detach, onConfirm for deletion. The photo list only decides which delete
 * message is shown.
 */
package app.person.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import app.resource.ColorIds;
import app.resource.FlagIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.DrawableIds;
import app.resource.StringIds;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@NBSInstrumented
public class DetachOrDeleteDialog extends AlertDialog implements View.OnClickListener {
    private Context context;
    private boolean showDetach;
    private Callback callback;
    private TextView detachView;
    private TextView localView;
    /**
     * Holds either detach or local; onConfirmClicked compares against these exact strings.
     */
    private String selectedOption;
    private List<PhotoInfo> photos;

    public DetachOrDeleteDialog(Context context, boolean showDetach, List<PhotoInfo> photos) {
        super(context, FlagIds.detachOrDeleteDialogStyle);
        // Defaults to "detach" when that option is shown, otherwise to "local", so confirming
        // without tapping an option takes an offered path.
        this.selectedOption = showDetach ? "detach" : "local";
        this.context = context;
        this.showDetach = showDetach;
        // Copied, so later changes to the caller's list do not change the message choice; a null
        // list throws here.
        this.photos = new ArrayList(photos);
    }

    private void showDetachConfirm() {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(getContext());
        builder.setTitle(StringIds.detachConfirmTitle);
        builder.setMessage(StringIds.detachConfirmMessage);
        builder.setPositiveButton(StringIds.confirm, (dialog, which) -> onDetachConfirmed(dialog, which));
        builder.setNegativeButton(StringIds.cancel, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    private void updateVisibility() {
        // GONE hides the row and frees its space, so the local option moves up.
        detachView.setVisibility(showDetach ? View.VISIBLE : View.GONE);
    }

    private void initViews() {
        View content = LayoutInflater.from(this.context).inflate(ResourceIds.dialogDetachOrDelete, null);
        setContentView(content);
        detachView = findViewById(IdRes.detachOption);
        localView = findViewById(IdRes.localOption);
        TextView confirmView = findViewById(IdRes.confirmText);
        TextView cancelView = findViewById(IdRes.cancelText);

        detachView.setOnClickListener(this);
        localView.setOnClickListener(this);
        confirmView.setOnClickListener(v -> onConfirmClicked(v));
        cancelView.setOnClickListener(v -> onCancelClicked(v));

        try {
            // The width is 85 percent of the screen width, so 1080 px gives 918, and the height
            // follows the content. A failure is only logged, and the dialog keeps its default
            // size.
            int width = (int) (AppUtils.getScreenWidth() * 0.85f);
            getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onDetachConfirmed(DialogInterface dialog, int which) {
        this.callback.onDetach();
        dialog.dismiss();
    }

    /**
     * This dialog is dismissed right after the second dialog is shown. The second one is a
     * separate dialog built from the context, so it stays up.
     */
    private void onConfirmClicked(View v) {
        String option = this.selectedOption;
        if (option.equals("detach")) {
            showDetachConfirm();
        } else if (option.equals("local")) {
            showDeleteConfirm();
        }
        dismiss();
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    /**
     * Closes the second dialog, then calls onConfirm. setCallback must have been called before the
     * user confirms.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.callback.onConfirm();
    }

    /**
     * The default message is kept unless the list is empty or any photo has state 0, either of
     * which selects the state-zero message. States [1, 2] keep the default, states [2, 0] switch,
     * and an empty list also switches.
     */
    private void showDeleteConfirm() {
        int messageId = StringIds.deleteConfirmMessage;
        if (!CollectionUtils.isEmpty(this.photos)) {
            // Any photo in state 0 switches to the other message
            boolean hasZeroState = false;
            // Stops at the first photo in state 0.
            Iterator it = this.photos.iterator();
            while (true) {
                if (it.hasNext()) {
                    if (((PhotoInfo) it.next()).getState() == 0) {
                        hasZeroState = true;
                        break;
                    }
                } else {
                    break;
                }
            }
            if (hasZeroState) {
                messageId = StringIds.deleteStateZeroMessage;
            }
        } else {
            messageId = StringIds.deleteStateZeroMessage;
        }
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(getContext());
        builder.setTitle(StringIds.deleteConfirmTitle);
        builder.setMessage(messageId);
        builder.setTextColor(ColorIds.deleteMessageText);
        builder.setPositiveButton(StringIds.confirm, (dialog, which) -> onDeleteConfirmed(dialog, which));
        builder.setNegativeButton(StringIds.cancel, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * Clears both icons and then checks the given one, so after a tap exactly one option looks
     * selected.
     */
    private void selectOption(TextView view) {
        this.detachView.setCompoundDrawables(AppUtils.getDrawable(DrawableIds.optionUnchecked), null, null, null);
        this.localView.setCompoundDrawables(AppUtils.getDrawable(DrawableIds.optionUnchecked), null, null, null);
        view.setCompoundDrawables(AppUtils.getDrawable(DrawableIds.optionChecked), null, null, null);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == IdRes.detachOption) {
            selectOption(this.detachView);
            this.selectedOption = "detach";
        } else if (id == IdRes.localOption) {
            selectOption(this.localView);
            this.selectedOption = "local";
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views are created in initViews, so updateVisibility must run after it.
        initViews();
        updateVisibility();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onConfirm();

        void onDetach();
    }
}
