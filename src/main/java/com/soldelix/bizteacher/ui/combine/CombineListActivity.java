/*
 * Shows groups in a three-column grid with a letter side bar and a horizontal strip of cover
 * images for the checked groups, and lets the user merge checked groups or move them into or out
 * of a black list. The list type from the intent picks the title, the right-hand action and which
 * groups the presenter loads: 0 and 2 combine, 1 picks one group, 3 is the black list. Each user
 * action goes to CombinePresenter behind a loading dialog. Its callbacks remove the handled items,
 * compute a DiffUtil result on an io thread and apply it on the main thread. The adapter's checked
 * list is shared state: the merge and state paths read it and change it, then clear it once the
 * diff is applied.
 */
package com.soldelix.bizteacher.ui.combine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.soldelix.bizteacher.adapter.CombineItemAdapter;
import com.soldelix.bizteacher.model.CombineItem;
import com.soldelix.libphoto.SelectedImageAdapter;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.PinyinUtils;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.EmptyRecyclerView;
import com.soldelix.tonot.uibase.widget.SideBar;

import app.kit.teacher.dialog.CombineGroupSelectDialog;
import app.person.dialog.PhotoPreviewDialog;
import app.resource.ColorIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 合并页面
 */
@Route(path = "/biz/combine")
public class CombineListActivity extends MvpActivity<CombinePresenter> implements CombineView, SideBar.OnTouchingLetterChangedListener, SelectedImageAdapter.SelectionListener, CombineItemAdapter.CheckListener {
    //列表展示类型
    private int listType;
    //检查组
    public static final String CHECK_GROUP_ID = "checkGId";
    //列表
    private EmptyRecyclerView combineGrid;
    //检查列表
    private RecyclerView coverList;
    //列表适配器
    private CombineItemAdapter combineAdapter;
    //GridLayoutManager
    private GridLayoutManager gridLayoutManager;
    //sideBar
    private SideBar sideBar;
    //检查列表适配器
    private SelectedImageAdapter coverAdapter;
    //字母显示View
    private TextView letterHint;
    //状态按钮、合并按钮
    private View stateButton, mergeButton;
    /**
     * Bound to action_group; shown only for list types 0 and 2 while there are items (see
     * updateEmptyView).
     */
    private Group emptyViewGroup;
    /**
     * Pending cover-strip diff. onCheck disposes it before starting a new one, so a result
     * computed for an older selection is dropped.
     */
    private io.reactivex.disposables.Disposable checkDisposable;
    /**
     * Holds the item-list diffs started after state changes and merges; disposed in onDestroy so
     * no pending result is applied after the screen is destroyed.
     */
    private final io.reactivex.disposables.CompositeDisposable diffDisposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * 处理空视图展示
     */
    private void updateEmptyView(){
        // With items and type 0 or 2 the action group is shown; with an empty list it is hidden;
        // with items and any other type its visibility is left as it was.
        if (!CollectionUtils.isEmpty(combineAdapter.getAllItems())) {
            if(listType == 0||listType == 2){
                emptyViewGroup.setVisibility(View.VISIBLE);
            }
        }else{
            emptyViewGroup.setVisibility(View.GONE);
        }
    }

    /**
     * 合并到组
     * @param targetGroupId 目标组 id
     */
    private void mergeIntoGroup(int targetGroupId) {
        //从勾选集合中移除目标组的项
        for(CombineItem item : combineAdapter.getCheckedItems()) {
            // The target group is dropped from the checked list, so the presenter merges and
            // deletes only the other groups, and onCombineSuccess later keeps the target row.
            // Breaking right after the removal means the list is not iterated again once it has
            // been changed.
            if (item.getGroupId() == targetGroupId) {
                combineAdapter.getCheckedItems().remove(item);
                break;
            }
        }
        showLoadingDialog();
        // onCombineSuccess later removes whatever is still in the checked list from the grid, so
        // that list must keep its current contents until then.
        presenter.combineGroups(combineAdapter.getCheckedItems(), targetGroupId);
    }

    /**
     * 显示状态变更对话框
     */
    private void showStateDialog() {
        if (CollectionUtils.isEmpty(combineAdapter.getCheckedItems())) {
            ToastHelper.getInstance().showShortToast(this, StringIds.change_state_none_selected);
        } else {
            int titleRes;
            int contentRes;
            // Type 3 is the black list, so the dialog offers restore; every other type offers
            // adding to the black list. The presenter makes the same split when it picks state 0
            // or 1.
            if (listType == 3) {
                titleRes = StringIds.black_list_restore_title;
                contentRes = StringIds.black_list_restore_message;
            } else {
                titleRes = StringIds.black_list_add_title;
                contentRes = StringIds.black_list_add_message;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(titleRes);
            builder.setMessage(contentRes);
            builder.setPositiveButton(StringIds.confirm, this::changeState);
            builder.setNegativeButton(StringIds.cancel, (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    }

    /**
     * 检查所选组是否来自不同 userId
     */
    private boolean hasMultipleUsers() {
        // Items with an empty user id are skipped. Example: user ids "", "a", "a" give false; "a",
        // "b" return true at the second item.
        String firstUserId = null;
        for (CombineItem item : combineAdapter.getCheckedItems()) {
            if (!TextUtils.isEmpty(item.getUserId())) {
                if (TextUtils.isEmpty(firstUserId)) {
                    firstUserId = item.getUserId();
                } else if (!Objects.equals(firstUserId, item.getUserId())) {
                    return true;
                }
            }
        }
        return false;
    }
    private void changeState(DialogInterface dialog,int which) {
        // Positive button of the state dialog: the presenter picks the new state from the list
        // type it last loaded, and onChangeStateSuccess ends the loading dialog.
        showLoadingDialog();
        presenter.changeState(combineAdapter.getCheckedItems());
        dialog.dismiss();
    }

    private void onStateClick(View v) {
        showStateDialog();
    }

    private void onMergeClick(View v) {
        // A merge needs at least two checked groups; none or one only shows a toast.
        if (CollectionUtils.isEmpty(combineAdapter.getCheckedItems()) || combineAdapter.getCheckedItems().size() < 2) {
            ToastHelper.getInstance().showShortToast(this, StringIds.combine_select_at_least_two);
        } else {
            // 多个 userId 时，弹出选择窗让用户选择合并到哪个组
            if (hasMultipleUsers()) {
                // Checked groups span more than one user id, so the dialog lets the user pick the
                // target group and passes its id to mergeIntoGroup.
                CombineGroupSelectDialog dialog = new CombineGroupSelectDialog(this, combineAdapter.getCheckedItems());
                dialog.setListener(groupId -> mergeIntoGroup(groupId));
                dialog.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The title is formatted with the number of checked groups.
                builder.setTitle(getString(StringIds.combine_confirm_title, combineAdapter.getCheckedItems().size()));
                builder.setPositiveButton(StringIds.confirm, this::confirmMerge);
                builder.setNegativeButton(StringIds.cancel, (dialog, which) -> dialog.dismiss());
                builder.show();
            }
        }
    }

    private void confirmMerge(DialogInterface dialog, int which){
        // The target defaults to the first checked group but prefers the first one that has a user
        // id. Example: checked [group 5 with no user, group 7 with user a] gives 7, and
        // mergeIntoGroup then sends only group 5 to the presenter.
        int targetGroupId = combineAdapter.getCheckedItems().get(0).getGroupId();
        for (CombineItem item : combineAdapter.getCheckedItems()) {
            if (!TextUtils.isEmpty(item.getUserId())) {
                targetGroupId = item.getGroupId();
                break;
            }
        }
        mergeIntoGroup(targetGroupId);
        dialog.dismiss();
    }

    private void updateListVisibility(List<String> coverPaths){
        // Hides the cover strip when no covers are left, shows it otherwise.
        if (CollectionUtils.isEmpty(coverPaths)) {
            coverList.setVisibility(View.GONE);
        } else {
            coverList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on an io thread and reads the adapter's current items as the old list, so the adapter
     * must keep that list until applyStateDiff swaps it. Items match by equals, and contents
     * always count as the same, so only removals, inserts and moves are dispatched, never change
     * updates.
     */
    private DiffUtil.DiffResult calculateStateDiff(List<CombineItem> newList) throws Exception {
        return DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return combineAdapter.getAllItems().size();
            }
            @Override
            public int getNewListSize() {
                return newList.size();
            }
            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                final CombineItem oldItem = combineAdapter.getAllItems().get(oldItemPosition);
                final CombineItem newItem = newList.get(newItemPosition);
                return oldItem.equals(newItem);
            }
            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return true;
            }
        });
    }

    private void applyStateDiff(List<CombineItem> newList, DiffUtil.DiffResult diffResult) throws Exception {
        // The new list is set before dispatching, so the adapter already holds it when the removal
        // notifications arrive. After that the selection, the cover strip and its visibility are
        // reset, because the checked groups have left this list.
        combineAdapter.updateItems(newList);
        diffResult.dispatchUpdatesTo(combineAdapter);
        combineAdapter.getCheckedItems().clear();
        coverAdapter.reset();
        coverList.setVisibility(View.GONE);
        updateEmptyView();
    }

    /**
     * Paths are compared by string equality. Both lists are snapshots taken in onCheck, so this
     * background work reads no live adapter state.
     */
    private DiffUtil.DiffResult calculateCoverDiff(List<String> oldPaths, List<String> coverPaths) throws Exception{
        return DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldPaths.size();
            }
            @Override
            public int getNewListSize() {
                return coverPaths.size();
            }
            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                final String oldItem = oldPaths.get(oldItemPosition);
                final String newItem = coverPaths.get(newItemPosition);
                return oldItem.equals(newItem);
            }
            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return true;
            }
        });
    }

    private void applyCoverDiff(List<String> coverPaths, DiffUtil.DiffResult diffResult) throws Exception{
        // The strip takes the new paths before the diff notifications reach it.
        coverAdapter.setItems(coverPaths);
        diffResult.dispatchUpdatesTo(coverAdapter);
        // The visibility update is posted to run in a later main-thread pass, after the strip has
        // taken the dispatched changes.
        coverList.post(() -> updateListVisibility(coverPaths));
    }

    /**
     * Same matching as calculateStateDiff: the old list is the adapter's current items, read on
     * the io thread before applyMergeDiff replaces them.
     */
    private DiffUtil.DiffResult calculateMergeDiff(List<CombineItem> newList) throws Exception{
        return DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return combineAdapter.getAllItems().size();
            }
            @Override
            public int getNewListSize() {
                return newList.size();
            }
            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                final CombineItem oldItem = combineAdapter.getAllItems().get(oldItemPosition);
                final CombineItem newItem = newList.get(newItemPosition);
                return oldItem.equals(newItem);
            }
            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return true;
            }
        });
    }

    private void applyMergeDiff(List<CombineItem> newList, int targetGroupId, DiffUtil.DiffResult diffResult) throws Exception{
        // The side bar letters are rebuilt from the remaining items, since merged-away groups may
        // have been the only ones with a letter.
        updateSideBarLetters(newList);

        combineAdapter.updateItems(newList);
        diffResult.dispatchUpdatesTo(combineAdapter);
        combineAdapter.getCheckedItems().clear();
        coverAdapter.reset();
        coverList.setVisibility(View.GONE);

        // Scrolls to the merge target, which is still in newList because mergeIntoGroup took it
        // out of the checked list. The loop has no break, so if several items share the target id
        // the last one decides the position.
        for (int i = 0; i < newList.size(); i++) {
            if (newList.get(i).getGroupId() == targetGroupId) {
                gridLayoutManager.scrollToPositionWithOffset(i, 0);
            }
        }
        updateEmptyView();
    }

    private void updateSideBarLetters(List<CombineItem> items) {
        // Keeps each distinct first letter once, in the order the items appear. Example: letters
        // B, B, C, # give [B, C, #].
        List<String> list=new ArrayList<>();
        for(CombineItem temp:items){
            if(!list.contains(temp.getFirstLetter())){
                list.add(temp.getFirstLetter());
            }
        }
        sideBar.setPyData(list.toArray(new String[]{}));
        sideBar.invalidate();
    }

    /**
     * The group id goes under CHECK_GROUP_ID, and the group with that id is checked when the data
     * loads.
     */
    public static Intent newIntent(Context context, int type, int groupId) {
        Intent intent = new Intent(context, CombineListActivity.class);
        intent.putExtra("type", type);
        intent.putExtra(CHECK_GROUP_ID, groupId);
        return intent;
    }

    public static Intent newIntent(Context context, int type) {
        // Passes -1, which onLoadDataSuccess treats as no group to pre-check.
        return newIntent(context, type, -1);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        // Uses the views that onInitData looks up, so those fields must be set before this runs.
        super.onInitView(savedInstanceState);
        if (getIntent() == null) {
            finish();
            return;
        }
        // A missing type extra defaults to 0.
        listType = getIntent().getIntExtra("type", 0);
        sideBar.setOnTouchingLetterChangedListener(this);
        sideBar.setTextView(letterHint);
        // Types 0 and 2 get the combine title and a black-list link; 1 gets the single-group
        // picker with a done action; 3 gets the black list with a restore action. Other values get
        // no title or right action.
        switch (listType) {
            case 0:
                setTitle(StringIds.combine_title);
                showRightText(true, getString(StringIds.black_list), ColorIds.right_text_normal, ColorIds.right_text_pressed);
                break;
            case 1:
                setTitle(StringIds.select_group_title);
                addRightTextView(true, getString(StringIds.select_group_done));
                break;
            case 2:
                setTitle(StringIds.combine_title);
                showRightText(true, getString(StringIds.black_list), ColorIds.right_text_normal, ColorIds.right_text_pressed);
                break;
            case 3:
                addRightTextView(true, getString(StringIds.black_list_restore));
                setTitle(StringIds.black_list);
                break;
            default:
                break;
        }
        TextView emptyView = findViewById(IdRes.empty_text);
        emptyView.setText(StringIds.group_list_empty);
        // The grid shows the empty text whenever it has no items.
        combineGrid.setEmptyView(emptyView);
        combineAdapter = new CombineItemAdapter(listType, this);
        gridLayoutManager = new GridLayoutManager(this, 3);
        combineGrid.setLayoutManager(gridLayoutManager);
        combineGrid.setAdapter(combineAdapter);
        coverList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        coverAdapter = new SelectedImageAdapter(this);
        coverList.setAdapter(coverAdapter);
        coverList.setVisibility(View.GONE);
        stateButton.setOnClickListener(this::onStateClick);
        mergeButton.setOnClickListener(this::onMergeClick);
        // The loading dialog stays up until onLoadDataSuccess; the load itself starts in onResume.
        showLoadingDialog();
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        // Inflates the layout and binds every view field that onInitView and the callbacks use.
        setContentView(ResourceIds.activity_combine_list);
        initToolbar();
        combineGrid = findViewById(IdRes.combine_list);
        coverList = findViewById(IdRes.cover_list);
        sideBar = findViewById(IdRes.side_bar);
        letterHint = findViewById(IdRes.letter_hint);
        mergeButton = findViewById(IdRes.merge_button);
        stateButton = findViewById(IdRes.state_button);
        emptyViewGroup = findViewById(IdRes.action_group);
    }

    @Override
    protected CombinePresenter onCreatePresenter() {
        return new CombinePresenter(this);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onChangeStateSuccess(List<CombineItem> items) {
        dismissLoadingDialog();
        // Only type 2 shows the count of changed groups.
        if (listType == 2) {
            ToastHelper.getInstance().showShortMessage(this, AppUtils.getFormattedString(StringIds.state_changed_count, items.size()));
        }
        // The checked items are removed from a copy, so the adapter keeps the old list while the
        // diff runs in the background.
        List<CombineItem> newList = new ArrayList<>(combineAdapter.getAllItems());
        newList.removeAll(combineAdapter.getCheckedItems());
        diffDisposables.add(io.reactivex.Observable.fromCallable(() -> calculateStateDiff(newList))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((diffResult) -> applyStateDiff(newList, diffResult)));
    }

    @Override
    public void onCheck() {
        // Cancels a cover diff that is still running, so a quick series of checks applies only the
        // latest selection.
        if (checkDisposable != null) {
            checkDisposable.dispose();
        }
        // One cover path per checked item, in checked order; an empty selection gives an empty
        // list, and applyCoverDiff then hides the strip.
        final List<String> coverPaths = new ArrayList<>();
        if (!CollectionUtils.isEmpty(combineAdapter.getCheckedItems())) {
            for (CombineItem item : combineAdapter.getCheckedItems()) {
                coverPaths.add(item.getCoverPath());
            }
        }
        // Snapshot of the strip's current paths, taken on the main thread before the background
        // diff.
        final List<String> oldPaths = new ArrayList<>(coverAdapter.getItems());
        checkDisposable = io.reactivex.Observable.fromCallable(() -> calculateCoverDiff(oldPaths, coverPaths))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((diffResult) -> applyCoverDiff(coverPaths, diffResult));
    }

    @SuppressLint("CheckResult")
    @Override
    public void onCombineSuccess(int targetGroupId) {
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortToast(this, StringIds.combine_success);
        // The checked list no longer holds the target (see mergeIntoGroup), so only the
        // merged-away groups leave the grid.
        List<CombineItem> newList = new ArrayList<>(combineAdapter.getAllItems());
        newList.removeAll(combineAdapter.getCheckedItems());
        diffDisposables.add(io.reactivex.Observable.fromCallable(() -> calculateMergeDiff(newList))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((diffResult) -> applyMergeDiff(newList, targetGroupId, diffResult)));

    }

    @Override
    public void onDeleted(String coverPath) {
        // Called when a cover is removed from the strip: the first grid item with that cover path
        // is unchecked and rebound with a partial-update payload of 1.
        for (int i = 0; i < combineAdapter.getItemCount(); i++) {
            final CombineItem item = combineAdapter.getItem(i);
            if (TextUtils.equals(item.getCoverPath(), coverPath)) {
                combineAdapter.getCheckedItems().remove(combineAdapter.getItem(i));
                combineAdapter.notifyItemChanged(i, 1);
                break;
            }
        }
    }

    @Override
    public void onLoadDataSuccess(List<CombineItem> items) {
        dismissLoadingDialog();
        List<CombineItem> checkItems = new ArrayList<>();
        // -1 means no group is pre-checked; otherwise every loaded item with that group id starts
        // checked.
        int checkId = getIntent().getIntExtra(CHECK_GROUP_ID, -1);
        for (CombineItem item : items) {
            if (checkId != -1 && item.getGroupId() == checkId) {
                checkItems.add(item);
            }
        }
        updateSideBarLetters(items);
        // The checked items are set before the item list, so rows bind with their check state.
        combineAdapter.setCheckedItems(checkItems);
        combineAdapter.updateItems(items);
        // Builds the cover strip for the pre-checked items.
        onCheck();
        // Each reload starts again at the top of the grid.
        combineGrid.scrollToPosition(0);
        updateEmptyView();
    }

    @Override
    public void onLookCheck(CombineItem item) {
        // Opens a photo preview for the tapped item's group.
        PhotoPreviewDialog dialog = new PhotoPreviewDialog(this, item.getGroupId(), 2);
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        if (checkDisposable != null) {
            checkDisposable.dispose();
        }
        // Disposing the composite also drops any diff still being computed for a state change or
        // merge.
        diffDisposables.dispose();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads every time the screen resumes, so returning from the black-list screen refreshes
        // the list.
        presenter.loadData(listType);
    }

    @Override
    public void onTouchingLetterChanged(String letter) {
        for (int i = 0; i < combineAdapter.getAllItems().size(); i++) {
            final CombineItem item = combineAdapter.getAllItems().get(i);
            // Recomputes each item's letter from its nickname, with "#" when there is none, and
            // scrolls to the first match; no scroll happens when no item has the letter.
            String py = TextUtils.isEmpty(item.getNickName()) ? "#" : PinyinUtils.toPinyin(item.getNickName()).substring(0, 1).toUpperCase();
            if (py.equals(letter)) {
                gridLayoutManager.scrollToPositionWithOffset(i, 0);
                return;
            }
        }
    }

    @Override
    protected void onRightTextAction(View view) {
        super.onRightTextAction(view);
        // Type 1 returns the first checked group's id under CHECK_GROUP_ID with RESULT_OK; any
        // further checked groups are ignored.
        if (listType == 1) {
            if (CollectionUtils.isEmpty(combineAdapter.getCheckedItems())) {
                ToastHelper.getInstance().showShortToast(this, StringIds.select_group_none_selected);
            } else {
                Intent result = new Intent();
                result.putExtra(CHECK_GROUP_ID, combineAdapter.getCheckedItems().get(0).getGroupId());
                setResult(RESULT_OK, result);
                finish();
            }
        } else if (listType == 2 || listType == 0) {
            // Types 0 and 2 open the black list (type 3) as a new screen.
            Intent intent = CombineListActivity.newIntent(this, 3);
            startActivity(intent);
        } else {
            // Type 3 asks before restoring the checked groups.
            showStateDialog();
        }
    }
}
