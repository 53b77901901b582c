/*
 * Full-screen grid dialog for picking one or more groups and related entities; confirm requires at
 * least one checked item and passes the checked list to a GroupSelectListener. onCreate shows the
 * loading indicator and starts loadGroups on a ThreadManager worker. loadGroups builds items from
 * group members in state 0 and adds an item for each related entity that has no class group. It
 * then sorts the items and hands them to showGroups on the main thread, which hides the loading
 * indicator. The checked state lives in the adapter's checked-items list, which onItemClick
 * changes in place.
 */
package app.person.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.bizalbum.adapter.CheckAlbumAdapter;
import com.soldelix.bizgroup.share.ResultChecker;
import com.soldelix.bizgroup.model.CheckAlbumItem;
import com.soldelix.bizteacher.model.GroupItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.dialog.LoadingDialog;
import com.soldelix.tonot.uibase.tools.PinyinUtils;
import com.soldelix.tonot.uibase.tools.ToastHelper;

import app.resource.FlagIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.album.mix.RelationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extends LoadingDialog for showLoading and dismissLoading, which bracket the background load.
 */
public class GroupPickerDialog extends LoadingDialog {
    private RecyclerView groupList;
    private TextView emptyView;
    private TextView tipView;
    private TextView hiddenView;
    private TextView confirmButton;
    private TextView cancelButton;
    private TextView titleView;

    private CheckAlbumAdapter adapter;
    /**
     * Group ids to leave out of the list; this must not be null, because loadGroups calls contains
     * on it for every member.
     */
    private List<Integer> excludedIds;
    private GroupSelectListener listener;

    public GroupPickerDialog(Context context, GroupSelectListener listener, List<Integer> list) {
        super(context, FlagIds.dialog_theme);
        this.listener = listener;
        excludedIds = list;
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    private void onConfirmClick(View v) {
        // With nothing checked, a toast is shown and the dialog stays open.
        if (CollectionUtils.isEmpty(adapter.getCheckedItems())) {
            ToastHelper.getInstance().showShortToast(getContext(), StringIds.select_group_tip);
        } else {
            if (listener != null) {
                listener.onSelectGroup(adapter.getCheckedItems());
            }
            dismiss();
        }
    }

    private void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
        CheckAlbumItem item = adapter.getData().get(position);
        // Membership uses CheckAlbumItem's equals, so a checked item is matched against the
        // current data row.
        if (adapter.getCheckedItems().contains(item)) {
            adapter.getCheckedItems().remove(item);
        } else {
            adapter.getCheckedItems().add(item);
        }
        // Every row is rebound with the "select" payload, which lets the adapter update only the
        // selection state of each row rather than redrawing it.
        for (int i = 0; i < adapter.getData().size(); i++) {
            adapter.notifyItemChanged(i, "select");
        }
    }

    @SuppressLint("CheckResult")
    private void startLoad() {
        // The loading runs off the main thread. The results come back through the main thread's
        // handler in loadGroups.
        ThreadManager.getInstance().execute(() -> loadGroups());
    }

    /**
     * Runs on the worker thread; it only builds data and must not touch views.
     */
    private void loadGroups() {
        List<CheckAlbumItem> items = new ArrayList<>();
        List<GroupMember> members = GroupDataManager.getInstance().getFeatureHelper().findByState(0);
        Set<String> classIds = new HashSet<>();
        for (GroupMember member : members) {
            // Class ids of type-1 members are collected even when their group is filtered out
            // below. addUnselectedEntities uses them to avoid adding a second item for a class
            // that already has a group.
            if (member.getType() == 1 && !TextUtils.isEmpty(member.getClassId())) {
                classIds.add(member.getClassId());
            }
            // Members whose group id ResultChecker.isSuccessCode accepts, or whose id is in
            // excludedIds, get no item.
            if (!ResultChecker.isSuccessCode(member.getGroupId()) && !excludedIds.contains(member.getGroupId())) {
                CheckAlbumItem item = new CheckAlbumItem();
                item.setGroupId(member.getGroupId());
                item.setUserId(member.getUserId());
                item.setClassId(member.getClassId());
                GroupItem groupItem = new GroupItem();
                fillGroupItem(groupItem, member);
                // Type-1 members are shown by class name, all others by the user's nickname, both
                // resolved in fillGroupItem.
                if (member.getType() == 1) {
                    item.setName(groupItem.getClassName());
                } else {
                    item.setName(groupItem.getNickName());
                }
                item.setClass(member.getType() == 1);
                String pinyin, firstLetter;
                // The upper-cased first pinyin letter is the sort and index key; an empty name
                // gets an empty pinyin and the "#" letter.
                if (!TextUtils.isEmpty(item.getName())) {
                    pinyin = PinyinUtils.toPinyin(item.getName());
                    firstLetter = pinyin.substring(0, 1).toUpperCase();
                } else {
                    pinyin = "";
                    firstLetter = "#";
                }
                item.setPinyin(pinyin);
                item.setFirstLetter(firstLetter);
                item.setPath(member.getCoverPath());
                items.add(item);
            }
        }
        addUnselectedEntities(items, classIds);
        // Sorting relies on CheckAlbumItem's natural ordering and covers group items and entity
        // items together.
        Collections.sort(items);
        // The adapter and views are only touched on the UI thread. A groupList.post from here while
        // the list was still attaching (the load starts in onCreate) was lost: the picker stayed empty.
        ThreadManager.getInstance().runOnMainThread(() -> showGroups(items));
    }

    /**
     * Adds one item for each key of the related-entity map, plus the current uid, unless that id
     * is already in classIds. Nothing is added when the map is null or empty, and addEntityItem
     * skips any id that has no map entry.
     */
    private void addUnselectedEntities(List<CheckAlbumItem> items, Set<String> classIds) {
        Map<String, EntityInfo> relatedEntity = RelationHelper.getEntityMap();
        // 自己和相关班级
        if (relatedEntity != null && relatedEntity.size() > 0) {
            Set<String> entityIds = new HashSet<>(relatedEntity.keySet());
            String selfId = DataCenter.getInstance().getCurrentUid();
            if (!TextUtils.isEmpty(selfId)) {
                entityIds.add(selfId);
            }
            for (String id : entityIds) {
                if (!classIds.contains(id)) {
                    addEntityItem(items, relatedEntity, id);
                }
            }
        }
    }

    private void addEntityItem(List<CheckAlbumItem> items, Map<String, EntityInfo> relatedEntity, String entityId) {
        EntityInfo entityInfo = relatedEntity.get(entityId);
        if (entityInfo == null) {
            return;
        }
        CheckAlbumItem item = new CheckAlbumItem();
        // Entity items get the fixed group id Integer.MAX_VALUE - 1 and carry the entity id in
        // classId, so a listener sees them with that group id. They have no cover path or user id.
        item.setGroupId(Integer.MAX_VALUE - 1);
        item.setClassId(entityId);
        item.setName(entityInfo.getNickname());
        item.setClass(true);
        String pinyin, firstLetter;
        if (!TextUtils.isEmpty(item.getName())) {
            pinyin = PinyinUtils.toPinyin(item.getName());
            firstLetter = pinyin.substring(0, 1).toUpperCase();
        } else {
            pinyin = "";
            firstLetter = "#";
        }
        item.setPinyin(pinyin);
        item.setFirstLetter(firstLetter);
        items.add(item);
    }

    /**
     * Resolves user and class display names through the entity DAO. If a lookup returns empty, the
     * corresponding name stays unset, and the caller then sets an empty item name that falls back
     * to the "#" letter.
     */
    private void fillGroupItem(GroupItem item, GroupMember member) {
        if (member == null) {
            return;
        }
        item.setGroupId(member.getGroupId());
        item.setCoverPath(member.getCoverPath());
        if (!TextUtils.isEmpty(member.getUserId())) {
            item.setUserId(member.getUserId());
            String nickname = DataCenter.getStorage().getEntityDao().getNicknameByUid(member.getUserId());
            if (!TextUtils.isEmpty(nickname)) {
                item.setNickName(nickname);
            } else {
                nickname = DataCenter.getStorage().getEntityDao().getNicknameByUid(member.getUserId());
                if (!TextUtils.isEmpty(nickname)) {
                    item.setNickName(nickname);
                }
            }
        }

        if (!TextUtils.isEmpty(member.getClassId())) {
            String className = DataCenter.getStorage().getEntityDao().getNicknameByUid(member.getClassId());
            if (!TextUtils.isEmpty(className)) {
                item.setClassName(className);
            } else {
                String cloudName = DataCenter.getStorage().getEntityDao().getNicknameByUid(member.getClassId());
                if (!TextUtils.isEmpty(cloudName)) {
                    item.setClassName(cloudName);
                }
            }
        }
    }

    private void showGroups(List<CheckAlbumItem> items) {
        // Runs on the main thread and ends the loading state that onCreate started.
        dismissLoading();
        adapter.setNewData(items);
        // The empty view is shown only when the built list has no items.
        if (CollectionUtils.isEmpty(items)) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.dialog_group_picker);
        Window window = getWindow();
        // Without a window the method returns before any view is wired or the load is started.
        if (window == null) {
            return;
        }
        // The dialog fills the screen.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.BOTTOM);
        groupList = findViewById(IdRes.recycler_view);
        emptyView = findViewById(IdRes.tv_empty);
        // Ids in the shared layout map to different roles here: tv_confirm is a hidden tip,
        // btn_action is the confirm button and tv_close is cancel.
        tipView = findViewById(IdRes.tv_confirm);
        hiddenView = findViewById(IdRes.tv_secondary);
        confirmButton = findViewById(IdRes.btn_action);
        cancelButton = findViewById(IdRes.tv_close);
        titleView = findViewById(IdRes.tv_title);

        titleView.setText(StringIds.select_group_tip);
        confirmButton.setText(StringIds.confirm);
        tipView.setVisibility(View.GONE);
        hiddenView.setVisibility(View.GONE);

        confirmButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);

        cancelButton.setOnClickListener(this::onCancelClick);
        adapter = new CheckAlbumAdapter(new ArrayList<>());
        adapter.setMode(100);
        adapter.setOnItemClickListener(this::onItemClick);
        // Groups are shown three per row.
        groupList.setLayoutManager(new GridLayoutManager(getContext(), 3));
        groupList.setAdapter(adapter);
        confirmButton.setOnClickListener(this::onConfirmClick);

        // Loading starts last, once the adapter is attached, because showGroups writes into the
        // adapter.
        showLoading();
        startLoad();
    }

    public interface GroupSelectListener {
        void onSelectGroup(List<CheckAlbumItem> groupIds);
    }
}
