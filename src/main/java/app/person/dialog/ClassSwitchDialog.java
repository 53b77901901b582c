/*
 * Shows a bottom-sheet list of the account's classes, each followed by its student entries, and
 * lets the user select students, then reports the selection to a ClassSelectListener on confirm.
 * onCreate wires the views and an empty adapter and then calls loadData. loadData runs
 * loadClassItems on an RxJava io thread and passes the flat item list to showItems on the main
 * thread, which applies the preselected list before the data. The selection lives in the adapter's
 * selected-items list, which onItemClick changes in place and onConfirmClick reads.
 */
package app.person.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.bizteacher.model.QuickSwitchClassItem;
import com.soldelix.bizteacher.ui.quick.QuickSwitchClassAdapter;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;

import app.resource.FlagIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClassSwitchDialog extends Dialog {
    private QuickSwitchClassAdapter adapter;
    private EntityDao userStore;
    private ClassSelectListener listener;
    /**
     * Copy of the caller's selection; it only reaches the adapter when showItems runs, so
     * setPreselected has to be called before the load finishes.
     */
    private List<QuickSwitchClassItem> preselected;
    /**
     * When true, selecting a student clears the others first, and the type-2 "switch" entry is
     * left out of the list.
     */
    private boolean singleSelect;

    public ClassSwitchDialog(Context context, ClassSelectListener listener, boolean single) {
        super(context, FlagIds.dialog_theme);
        this.listener = listener;
        userStore = DataCenter.getStorage().getEntityDao();
        singleSelect = single;
    }

    /**
     * Builds a flat list: an optional type-2 entry first, then for every class a type-0 header
     * followed by that class's type-1 student entries. Classes come from the account's type-5
     * relations, plus the first related entity of each type-4 relation. Runs on the io thread, and
     * any exception goes to the subscriber's error handler.
     */
    private List loadClassItems() throws Exception {
        List<QuickSwitchClassItem> tempList = new ArrayList<>();
        HashMap<String, List<EntityInfo>> tempClasses = new HashMap<>();
        List<EntityInfo> classList = userStore.findRelatedOfType(DataCenter.getAccountStorage().getAccount().getUid(), 5);
        for (EntityInfo c : classList) {
            // Student lists are fetched once per class here and looked up by class uid in the
            // second pass; the map's keys also record which classes are already present.
            tempClasses.put(c.getUid(), userStore.findRelatedType3(c.getUid()));
        }
        List<EntityInfo> departmentList = userStore.findRelatedOfType(DataCenter.getAccountStorage().getAccount().getUid(), 4);
        for (EntityInfo d : departmentList) {
            EntityInfo c = userStore.findFirstRelated(d.getUid());
            if (c == null) {
                continue;
            }
            String classId = c.getUid();
            // A class reached both directly and through a type-4 entity is listed once, e.g. class
            // A found at step one and again via entity D is skipped the second time; empty uids
            // are skipped too.
            if (!TextUtils.isEmpty(classId) && !tempClasses.containsKey(classId)) {
                classList.add(c);
                tempClasses.put(classId, userStore.findRelatedType3(classId));
            }
        }
        // 添加切换班级按钮
        if (!singleSelect) {
            // The type-2 entry uses the fixed id "@s"; onItemClick treats a tap on it as "clear
            // all selections".
            QuickSwitchClassItem item = new QuickSwitchClassItem();
            item.setName(AppUtils.getString(StringIds.quick_switch_item));
            item.setClassId("@s");
            item.setType(2);
            tempList.add(item);
        }
        // 添加班级列表
        for (EntityInfo info : classList) {
            String classId = info.getUid();
            QuickSwitchClassItem item = new QuickSwitchClassItem();
            item.setName(info.getNickname());
            item.setClassId(classId);
            item.setType(0);
            tempList.add(item);
            List<EntityInfo> students = tempClasses.get(classId);
            // A class without students still keeps its header row.
            if (CollectionUtils.isEmpty(students)) {
                continue;
            }
            for (EntityInfo student : students) {
                if (student == null) {
                    continue;
                }
                QuickSwitchClassItem stuItem = new QuickSwitchClassItem();
                stuItem.setName(student.getNickname());
                // For students the classId field holds the student's own uid.
                stuItem.setClassId(student.getUid());
                stuItem.setType(1);
                tempList.add(stuItem);
            }
        }
        return tempList;
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    private void onConfirmClick(View v) {
        if (listener != null) {
            // The empty flag is computed from the same selected list that is passed, so both
            // arguments agree.
            listener.onSelectClass(adapter.getSelectedItems(), adapter.getSelectedItems().isEmpty(), adapter.getData());
        }
        dismiss();
    }

    /**
     * Only type-1 rows toggle; type-0 headers do nothing and the type-2 row clears everything. In
     * single mode with student A selected, tapping B clears A and adds B, and tapping B again
     * leaves nothing selected.
     */
    private void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
        if (adapter.getData().get(position).getType() == 1) {
            if (adapter.getSelectedItems().contains(adapter.getItem(position))) {
                adapter.getSelectedItems().remove(adapter.getItem(position));
            } else {
                if (singleSelect) {
                    adapter.getSelectedItems().clear();
                }
                adapter.getSelectedItems().add(adapter.getItem(position));
            }
            // A full refresh is used because a tap can deselect rows other than the one tapped.
            adapter.notifyDataSetChanged();
        } else if (adapter.getData().get(position).getType() == 2) {
            adapter.getSelectedItems().clear();
            adapter.notifyDataSetChanged();
        }
    }

    @SuppressLint("CheckResult")
    private void loadData() {
        // The subscription is not kept, hence the CheckResult suppression. On error the trace is
        // only printed and the list stays empty.
        io.reactivex.Observable.fromCallable(() -> loadClassItems())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(list -> showItems(list), Throwable::printStackTrace);
    }

    private void showItems(List items) throws Exception {
        // Selection is set before the data so the first bind already shows preselected rows.
        adapter.setSelectedItems(preselected);
        adapter.setNewData(items);
    }

    public void setPreselected(List<QuickSwitchClassItem> selectedItems) {
        // Copies the list, so later changes to the caller's list do not affect the dialog.
        this.preselected = new ArrayList<>(selectedItems);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.dialog_bottom_list);
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        RecyclerView list = findViewById(IdRes.recycler_view);
        TextView confirmButton = findViewById(IdRes.tv_confirm);
        TextView cancelButton = findViewById(IdRes.btn_action);
        TextView title = findViewById(IdRes.tv_title);
        FrameLayout alertContainer = findViewById(IdRes.fl_content);
        // The shared bottom-list layout's content container is not used here.
        alertContainer.setVisibility(View.GONE);
        title.setText(StringIds.switch_class_title);
        cancelButton.setOnClickListener(this::onCancelClick);
        // The adapter exists before loadData starts, because showItems and the click handlers use
        // it.
        adapter = new QuickSwitchClassAdapter(new ArrayList<>());
        confirmButton.setOnClickListener(this::onConfirmClick);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        list.setLayoutManager(manager);
        list.setAdapter(adapter);
        adapter.setOnItemClickListener(this::onItemClick);
        loadData();
    }

    public interface ClassSelectListener {
        void onSelectClass(List<QuickSwitchClassItem> selectedItems, boolean empty, List<QuickSwitchClassItem> all);
    }
}
