package app.kit.teacher.dialog;

import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.soldelix.bizteacher.model.CombineItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks which of the checked groups a merge keeps: one row per checked group that has a user id,
 * shown by its nickname (class name when the nickname is empty). The listener gets the chosen
 * group id.
 */
public class CombineGroupSelectDialog {

    public interface SelectListener {
        void onSelect(int groupId);
    }

    private final Context context;
    private final List<CombineItem> items = new ArrayList<>();
    private SelectListener listener;

    public CombineGroupSelectDialog(Context context, List<CombineItem> checkedItems) {
        this.context = context;
        for (CombineItem item : checkedItems) {
            if (!TextUtils.isEmpty(item.getUserId())) {
                items.add(item);
            }
        }
    }

    public void setListener(SelectListener listener) {
        this.listener = listener;
    }

    public void show() {
        String[] names = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            CombineItem item = items.get(i);
            names[i] = TextUtils.isEmpty(item.getNickName()) ? item.getClassName() : item.getNickName();
        }
        new AlertDialog.Builder(context)
                .setItems(names, (dialog, which) -> {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onSelect(items.get(which).getGroupId());
                    }
                })
                .show();
    }
}
