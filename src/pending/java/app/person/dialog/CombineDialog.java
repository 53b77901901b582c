/*
 * Bottom dialog that lists CombineItems having a user id and, on confirm, passes the adapter's
 * selected group id to an ItemSelectListener. The constructor copies the given list. onCreate
 * moves items with a null user id into unassignedItems and removes them from the list before
 * handing it to the adapter.
 */
package app.person.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.adapter.CombineItemAdapter2;
import com.soldelix.bizteacher.model.CombineItem;

import app.resource.FlagIds;
import app.resource.IdRes;
import app.resource.ResourceIds;

import java.util.ArrayList;
import java.util.List;

public class CombineDialog extends Dialog {
    private CombineItemAdapter2 adapter;
    private List<CombineItem> items;
    private ItemSelectListener listener;
    private Context context;
    private List<CombineItem> unassignedItems = new ArrayList<>();

    public CombineDialog(Context context, List<CombineItem> items) {
        super(context, FlagIds.dialog_theme);
        this.context = context;
        // Copied so that removing unassigned items does not change the caller's list.
        this.items = new ArrayList<>(items);
    }

    private void onConfirmClick(View v) {
        // -1 means nothing is selected; the dialog then stays open.
        int id = adapter.getSelectedGroupId();
        if (id == -1) {
            return;
        }
        // There is no null check here, so setListener has to be called before the user can
        // confirm.
        listener.onItemSelected(id);
        dismiss();
    }

    public void setListener(ItemSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.dialog_combine);
        Window window = getWindow();
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height fitted to the content.
        window.setLayout(-1, -2);
        window.setGravity(Gravity.BOTTOM);
        RecyclerView list = findViewById(IdRes.recycler_view);
        TextView confirmButton = findViewById(IdRes.tv_done);
        // Items with a null user id are collected first and removed afterwards; removeAll matches
        // them by CombineItem's equals.
        for (int i = 0; i < items.size(); i++) {
            CombineItem item = items.get(i);
            if (item.getUserId() == null) {
                unassignedItems.add(item);
            }
        }
        items.removeAll(unassignedItems);
        list.setLayoutManager(new LinearLayoutManager(context));
        adapter = new CombineItemAdapter2();
        adapter.setItems(items);
        list.setAdapter(adapter);
        confirmButton.setOnClickListener(this::onConfirmClick);
    }

    public interface ItemSelectListener {
        void onItemSelected(int id);
    }
}
