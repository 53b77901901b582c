/*
 * Screen for matching a class's students to face groups. It resolves the class (or a
 * school-and-class pair), shows the students in a four-column grid, and lets the user pick face
 * groups for a student in a GroupSelectDialog. The presenter then names a single group after the
 * student or merges several groups. Presenter results come back through the MatchingListView
 * callbacks. The activity tracks how many students have a cover, shows that as a "matched/total"
 * fraction, and uses it to gate the bottom back button. A class picker switches classes, and the
 * toolbar's right text opens the unmatched list.
 */
package com.soldelix.bizteacher.ui.guide.matching;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.model.CombineItem;
import com.soldelix.bizteacher.model.QuickSwitchClassItem;
import com.soldelix.bizteacher.ui.guide.student.GuideClassOrStudentActivity;
import com.soldelix.bizteacher.ui.guide.unmatch.UnMatchActivity;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.RefreshLayout;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.util.AppUtils;
import app.face.group.FaceGroupManager;
import base.kit.teacher.color;
import app.person.dialog.ClassPickerDialog;
import app.person.dialog.GroupSelectDialog;
import base.kit.teacher.drawable;
import base.kit.teacher.id;
import base.kit.teacher.layout;
import base.kit.teacher.string;

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public class MatchingListActivity extends MvpActivity<MatchingListPresenter> implements MatchingListView, MatchingListAdapter.ItemCheckListener, ClassPickerDialog.ResultCallback, GroupSelectDialog.GroupSelectListener {
    /**
     * Launch-type values for the "type" extra; only GUIDE is compared in this class, and it turns
     * on the guide tip.
     */
    public static final String GUIDE = "guide";
    public static final String HOME = "home";
    public NBSTraceUnit _nbs_trace;
    private RecyclerView recyclerView;
    private TextView otherClassText;
    private TextView classNameText;
    private TextView changeClassButton;
    private TextView progressText;
    private TextView classButton;
    private TextView backButton;
    private TextView tipView;
    private TextView emptyView;
    private RefreshLayout refreshLayout;

    private MatchingListAdapter adapter;
    private String type;
    private GroupSelectDialog matchDialog;
    /**
     * Student row tapped most recently. onSelectGroup and onSuccess match on its user id.
     */
    private CombineItem selectedItem;
    private ClassPickerDialog classDialog;
    /**
     * True from loadData until onLoadDataSuccess or onFail. It blocks overlapping refreshes and
     * makes the success toast appear only for user-triggered reloads, not the first load.
     */
    private boolean isLoading;
    /**
     * Copy of the groups picked in the dialog. onSuccess copies the first entry's cover and group
     * id into the student's row.
     */
    private List<CombineItem> combineItems = new ArrayList<>();
    /**
     * Number of students with a non-empty cover path. It is recounted on each load and incremented
     * when a new match succeeds.
     */
    private int selectedCount = 0;

    /**
     * Both extras are read back in onInitView.
     */
    public static Intent newIntent(Context context, String type, String classId) {
        Intent intent = new Intent(context, MatchingListActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("classId", classId);
        return intent;
    }

    @Override
    protected MatchingListPresenter onCreatePresenter() {
        return new MatchingListPresenter(this);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        if (getIntent() == null) {
            return;
        }
        type = getIntent().getStringExtra("type");
        String classId = getIntent().getStringExtra("classId");
        changeClassButton.setVisibility(View.VISIBLE);
        adapter = new MatchingListAdapter(this);
        // Four columns per row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        SpannableString spannableString = new SpannableString(AppUtils.getString2(string.matching_list_empty_retry));
        // Colors the last two characters of the retry text: for a 10-character string, characters
        // 8 and 9. The string therefore needs at least two characters.
        spannableString.setSpan(new ForegroundColorSpan(AppUtils.getColor(color.highlight)), spannableString.length() - 2, spannableString.length(), 0);
        emptyView.setText(spannableString);
        // Tapping the empty view and pulling to refresh both go through loadData, so they share
        // its overlap guard.
        emptyView.setOnClickListener(this::reloadData);
        refreshLayout.setOnRefreshListener(this::loadData);
        // Shown here and dismissed by onLoadDataSuccess, onFail or onLoadNoClassComplete.
        showLoadingDialog();
        presenter.selectClassAsync(classId);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(layout.activity_matching_list);
        initToolbar();
        setToolbarTitle(getString(string.matching_list_title));
        addRightTextView(true, getString(string.matching_list_unmatch));
        recyclerView = findViewById(id.id_recycler_view);
        otherClassText = findViewById(id.other_class_name);
        classNameText = findViewById(id.class_name);
        changeClassButton = findViewById(id.change_class);
        progressText = findViewById(id.progress_text);
        classButton = findViewById(id.class_button);
        backButton = findViewById(id.back_button);
        tipView = findViewById(id.tip_text);
        emptyView = findViewById(id.empty_view);
        refreshLayout = findViewById(id.id_refresh_layout);
        changeClassButton.setOnClickListener(this::showClassDialog);
        classButton.setOnClickListener(this::openClassList);
        backButton.setOnClickListener(this::onBackButtonClick);
        tipView.setOnClickListener(this::hideTip);
        DataCenter.getInstance().scheduleRelationsSync();
    }

    private void openClassList(View view) {
        // Passes an empty string first, then the school and class ids the presenter got from
        // onLoadClassComplete.
        startActivity(GuideClassOrStudentActivity.newIntent(this, "", presenter.schoolId, presenter.classId));
    }

    @Override
    public void onBackPressed() {
        // The system back key always finishes, unlike the bottom button, which requires at least
        // one match.
        finish();
    }

    private void onBackButtonClick(View view) {
        // Keeps the user here until at least one student is matched. The button's background shows
        // the same state.
        if (selectedCount == 0) {
            ToastHelper.getInstance().showShortToast(this, string.matching_list_none_matched);
            return;
        }
        finish();
    }

    private void reloadData(View view) {
        loadData();
    }

    private void hideTip(View view) {
        tipView.setVisibility(View.GONE);
    }

    private void loadData() {
        // Ignores repeat calls while a load is in flight; isLoading is cleared only by
        // onLoadDataSuccess or onFail.
        if (isLoading) {
            return;
        }
        showLoadingDialog();
        isLoading = true;
        presenter.requestClassInfo();
    }

    @Override
    public void onCheck(CombineItem combineItem) {
        this.selectedItem = combineItem;
        // The dialog is created once and reused. Each time it opens, it is pre-filled with the
        // student's nickname and its earlier selections are cleared.
        if (matchDialog == null) {
            matchDialog = new GroupSelectDialog(this, this);
        }
        matchDialog.setKeyword(combineItem.getNickName());
        matchDialog.show();
        matchDialog.clearSelections();
    }

    @Override
    public void onClearName(CombineItem item) {
        if (item == null) {
            return;
        }
        // Finds the first row with the same user id, removes its cover, resets its group id to -1,
        // and rebinds it with payload 1.
        for (int i = 0; i < adapter.getItems().size(); i++) {
            CombineItem combineItem = (CombineItem) adapter.getItems().get(i);
            if (TextUtils.equals(combineItem.getUserId(), item.getUserId())) {
                combineItem.setCoverPath(null);
                combineItem.setGroupId(-1);
                adapter.notifyItemChanged(i, 1);
                break;
            }
        }
    }

    private void showClassDialog(View view) {
        // A new picker is built on every tap, starting from the current class id.
        classDialog = ClassPickerDialog.newInstance(presenter.classId);
        classDialog.setCallback(this);
        classDialog.show(getSupportFragmentManager(), "");
    }

    @Override
    public void onDone(QuickSwitchClassItem quickSwitchClassItem) {
        // A null result is ignored. Otherwise the chosen class becomes the stored current class
        // and its names are reloaded.
        if (null != quickSwitchClassItem) {
            String recentClassId = quickSwitchClassItem.getClassId();
            DataCenter.getAccountStorage().setCurrentClassId(recentClassId);
            presenter.loadClassNamesAsync(recentClassId);
        }
    }

    @Override
    public void onFail() {
        // Resets every loading indicator so that loadData can run again.
        dismissLoadingDialog();
        refreshLayout.setRefreshing(false);
        isLoading = false;
        ToastHelper.getInstance().showShortToast(this, string.matching_list_load_failed);
    }

    @Override
    public void onLoadClassComplete(List<EntityInfo> classInfos) {
        // A null or empty list changes nothing. With exactly two entries, index 0 is taken as the
        // school (its uid becomes schoolId) and index 1 as the class. In every other case the
        // first entry is the class.
        if (classInfos != null && classInfos.size() > 0) {
            //有两个班级
            if (classInfos.size() == 2) {
                classNameText.setText(classInfos.get(1).getNickname());
                otherClassText.setText(classInfos.get(0).getNickname());
                presenter.loadStudentsAsync(classInfos.get(1).getUid());
                presenter.schoolId = classInfos.get(0).getUid();
                presenter.classId = classInfos.get(1).getUid();
            } else {
                classNameText.setText(classInfos.get(0).getNickname());
                presenter.loadStudentsAsync(classInfos.get(0).getUid());
                presenter.classId = classInfos.get(0).getUid();
            }
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onLoadDataSuccess(List<CombineItem> matchingItems) {
        dismissLoadingDialog();
        if (isLoading) {
            ToastHelper.getInstance().showShortToast(this, string.refresh_success);
        }
        refreshLayout.setRefreshing(false);
        isLoading = false;
        //从引导过来才出现这个
        if (TextUtils.equals(type, GUIDE)) {
            SpannableString spannableString = new SpannableString(AppUtils.getString2(string.matching_list_guide_tip));
            // Colors characters 1 through 6 of the tip (the end index 7 is exclusive).
            spannableString.setSpan(new ForegroundColorSpan(AppUtils.getColor(color.highlight)), 1, 7, 0);
            tipView.setText(spannableString);
            tipView.setVisibility(View.VISIBLE);
        }
        // Counts the rows that already have a cover: 3 covered out of 20 shows "3/20" and enables
        // the back button.
        selectedCount = 0;
        for (CombineItem item : matchingItems) {
            if (!TextUtils.isEmpty(item.getCoverPath())) {
                selectedCount++;
            }
        }
        if (selectedCount == 0) {
            backButton.setBackgroundResource(drawable.bg_button_disabled);
        } else {
            backButton.setBackgroundResource(drawable.bg_button_enabled);
        }
        // An empty result shows the retry view instead of the grid.
        if (CollectionUtils.isEmpty(matchingItems)) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        progressText.setText(selectedCount + "/" + matchingItems.size());
        adapter.replaceItems(matchingItems);
    }

    @Override
    public void onLoadNoClassComplete() {
        dismissLoadingDialog();
        classNameText.setText(string.no_class);
    }

    @Override
    public void onSelectGroup(List<CombineItem> combineItems) {
        showLoadingDialog();
        // Copied before the list below may gain the student's own item at index 0, so the field
        // keeps only the picked groups.
        this.combineItems = new ArrayList<>(combineItems);
        if (!CollectionUtils.isEmpty(combineItems) && selectedItem != null) {
            // A student with no cover gets the group's name: one group is named directly, and
            // several are merged under the student's name. A student with a cover has its own item
            // put first and merged with the picked groups. Both merge paths are refused while face
            // grouping is running.
            if (TextUtils.isEmpty(selectedItem.getCoverPath())) {
                if (combineItems.size() > 1) {
                    if (FaceGroupManager.getInstance().isStarted()) {
                        ToastHelper.getInstance().showShortToast(this, string.face_grouping_running);
                        dismissLoadingDialog();
                        return;
                    }
                    presenter.mergeItemsWithName(combineItems, selectedItem.getUserId());
                } else {
                    presenter.setGroupNameAsync(combineItems.get(0).getGroupId(), selectedItem.getUserId());
                }
            } else {
                if (FaceGroupManager.getInstance().isStarted()) {
                    ToastHelper.getInstance().showShortToast(this, string.face_grouping_running);
                    dismissLoadingDialog();
                    return;
                }
                combineItems.add(0, selectedItem);
                presenter.mergeItems(combineItems);
            }
        } else {
            // No groups picked or no student tapped, so there is nothing to apply.
            dismissLoadingDialog();
        }

    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        // Reloads the students on every resume once a class is known, so returning from other
        // screens refreshes the grid.
        if (!TextUtils.isEmpty(presenter.classId)) {
            presenter.loadStudentsAsync(presenter.classId);
        }
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onSuccess(boolean isSelectedOperation) {
        dismissLoadingDialog();
        // Assumes the dialog exists; this callback follows onSelectGroup, which only runs from
        // that dialog.
        matchDialog.finishSelection();
        if (!CollectionUtils.isEmpty(combineItems)) {
            for (int i = 0; i < adapter.getItems().size(); i++) {
                CombineItem combineItem = (CombineItem) adapter.getItems().get(i);
                if (TextUtils.equals(combineItem.getUserId(), selectedItem.getUserId())) {
                    combineItem.setCoverPath(combineItems.get(0).getCoverPath());
                    combineItem.setGroupId(combineItems.get(0).getGroupId());
                    adapter.notifyItemChanged(i, 1);
                    break;
                }
            }
        }
        //没有选择，就是新增选择,覆盖不需要加数字
        if (isSelectedOperation) {
            selectedCount++;
            progressText.setText(selectedCount + "/" + adapter.getItems().size());
        }
        if (selectedCount == 0) {
            backButton.setBackgroundResource(drawable.bg_button_disabled);
        } else {
            backButton.setBackgroundResource(drawable.bg_button_enabled);
        }
        ToastHelper.getInstance().showShortToast(this, string.matching_success);
    }

    @Override
    protected void onRightTextAction(View v) {
        // Opens the unmatched list for the current class.
        startActivity(UnMatchActivity.newIntent(this, presenter.classId));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This and the lifecycle overrides below only wrap the superclass calls with
        // performance-monitoring start and end hooks.
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }

}
