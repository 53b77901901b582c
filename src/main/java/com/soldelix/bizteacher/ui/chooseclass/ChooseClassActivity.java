/*
 * Lets the user pick one or more classes of a school and hands the picks back to the caller.
 * newIntent puts the school id in the Intent and stashes the preselected classes in StashHolder.
 * onInitView takes those classes back, wires the list adapter and asks the presenter for the
 * school name and its classes. The presenter answers through getSchoolName and getClassSuccess.
 * After that, row clicks and the select-all toggle edit the adapter's selected set, and confirming
 * copies that set back into StashHolder and finishes with RESULT_OK.
 */
package com.soldelix.bizteacher.ui.chooseclass;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择班级页
 *
 */
@Route(path = "/biz/chooseClass")
@NBSInstrumented
public class ChooseClassActivity extends MvpActivity<ChooseClassPresenter> implements ChooseClassView, ClassAdapter.OnItemClickListener {

    public NBSTraceUnit _nbs_trace;
    private RecyclerView recyclerView;
    private TextView schoolNameView;
    private TextView selectAllButton;
    private ClassAdapter adapter;
    private String schoolId;
    /**
     * Preselected classes taken from StashHolder; they seed the adapter's selection and decide the
     * first select-all label.
     */
    private List<EntityInfo> selectedList = new ArrayList<>();
    /**
     * Classes last delivered by the presenter, in display order, so a row position indexes
     * straight into this list.
     */
    private List<EntityInfo> classList = new ArrayList<>();

    public static final String SELECT_LIST = "selectList";

    @Override
    protected ChooseClassPresenter onCreatePresenter() {
        return new ChooseClassPresenter(this);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        Intent intent = getIntent();
        // Without an Intent there is no school to load, so the screen stays empty.
        if (intent == null) {
            return;
        }
        schoolId = intent.getStringExtra("schoolId");
        // Takes the list that newIntent stashed, since the preselection is not carried in the
        // Intent.
        selectedList = StashHolder.takeItems();
        // An empty school id leaves adapter null, which onSelectAllClick and onRightTextAction
        // check for.
        if (TextUtils.isEmpty(schoolId)) {
            return;
        }
        adapter = new ClassAdapter();
        LinearLayoutManager manager = new LinearLayoutManager(this);
        // recyclerView is looked up in onInitData, so that hook has to have run before this one.
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        // The dialog is dismissed in getClassSuccess; the school name request runs on its own and
        // does not touch it.
        showLoadingDialog();
        presenter.loadSchoolName(schoolId);
        presenter.loadClasses(schoolId);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        // The layout must be set before the findViewById lookups below.
        setContentView(ResourceIds.activityChooseClass);
        initToolbar();
        // The toolbar's right-hand text acts as the confirm button and is handled by
        // onRightTextAction.
        showRightText(true, getString(StringIds.confirm), DrawableIds.rightTextDrawable);
        recyclerView = findViewById(IdRes.classList);
        schoolNameView = findViewById(IdRes.schoolName);
        selectAllButton = findViewById(IdRes.selectAll);
        selectAllButton.setOnClickListener(view -> onSelectAllClick(view));
    }

    /**
     * Receives the classes already sorted by name. A null or empty result only dismisses the
     * dialog and leaves the list unbound. The label starts as deselect all only when every loaded
     * class was preselected: 4 of 4 shows deselect all, while 3 of 4 shows select all.
     */
    @Override
    public void getClassSuccess(List<EntityInfo> classes) {
        dismissLoadingDialog();
        classList = classes;
        if (classes == null || classes.size() <= 0) {
            return;
        }
        adapter.setData(classes, selectedList);
        adapter.notifyItemRangeChanged(0, classes.size(), 1);
        if (selectedList.size() == classes.size()) {
            selectAllButton.setText(getString(StringIds.deselectAll));
        } else {
            selectAllButton.setText(getString(StringIds.selectAll));
        }
    }

    /**
     * Puts the school name into a formatted string resource.
     */
    @Override
    public void getSchoolName(String schoolName) {
        schoolNameView.setText(getString(StringIds.schoolNameFormat, schoolName));
    }

    @Override
    public void getFail() {

    }

    /**
     * Toggles the clicked class in the adapter's live selected set and then updates the label. For
     * example, with 3 rows and 2 picked, picking the third makes the set size 3, equal to the item
     * count, so the label becomes deselect all. Payload 1 rebinds only that row's check icon.
     */
    @Override
    public void onItemClick(int position) {
        EntityInfo entityInfo = classList.get(position);
        if (adapter.getSelectedSet().contains(entityInfo)) {
            adapter.getSelectedSet().remove(entityInfo);
        } else {
            adapter.getSelectedSet().add(entityInfo);
        }
        if (adapter.getSelectedSet().size() == adapter.getItemCount()) {
            selectAllButton.setText(getString(StringIds.deselectAll));
        } else {
            selectAllButton.setText(getString(StringIds.selectAll));
        }
        adapter.notifyItemChanged(position, 1);
    }

    private void onSelectAllClick(View view) {
        if (adapter == null) {
            return;
        }
        // The button's current label holds the toggle state: while it shows select all, the next
        // tap selects everything.
        String text = selectAllButton.getText().toString();
        if (text.equals(getString(StringIds.selectAll))) {
            selectAllButton.setText(getString(StringIds.deselectAll));
            adapter.selectAll();
        } else {
            selectAllButton.setText(getString(StringIds.selectAll));
            adapter.clearSelection();
        }
    }

    @Override
    protected void onRightTextAction(View view) {
        // At least one class must be picked before confirming; otherwise a toast is shown and the
        // screen stays open.
        if (adapter == null || CollectionUtils.isEmpty(adapter.getSelectedSet())) {
            ToastHelper.getInstance().showShortToast(this, StringIds.noClassSelected);
            return;
        }

        Intent i = new Intent();
        // The result Intent carries no data; the picks go back through StashHolder as a new list,
        // so later edits to the adapter's set do not change it.
        StashHolder.stashItems(new ArrayList<>(adapter.getSelectedSet()));
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Builds the launch Intent and, as a side effect, stashes selectList for onInitView to take,
     * so call it right before starting the activity.
     */
    public static Intent newIntent(Context context, String schoolId, ArrayList<EntityInfo> selectList) {
        Intent intent = new Intent(context, ChooseClassActivity.class);
        intent.putExtra("schoolId", schoolId);
        StashHolder.stashItems(selectList);
        return intent;
    }

    /**
     * This and the lifecycle overrides below only report the start and end of each callback to the
     * performance monitoring agent, around the normal super call.
     */
    @Override
    public void onCreate(Bundle bundle) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
