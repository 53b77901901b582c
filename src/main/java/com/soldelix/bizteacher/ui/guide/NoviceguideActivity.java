/*
 * Walks the user through the three guide steps by changing the step field and letting
 * updateStepView switch which layouts are visible. On start it asks the presenter for schools; a
 * school result triggers loading that school's classes into MyClassAdapter. Tapping a class item
 * joins or leaves it, and the success callback patches the list in place. The requesting flag
 * keeps user reloads from overlapping and decides whether a refresh toast appears. Leaving goes to
 * the home route; values 1 and 3 are written to user config setting 44, and a stored 1 makes the
 * next launch open at step 2.
 */
package com.soldelix.bizteacher.ui.guide;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.bizalbum.model.NamePYItem;
import com.soldelix.bizalbum.ui.albumprogress.schoolselect.SchoolSelectDialog;
import com.soldelix.bizteacher.adapter.MyClassAdapter;
import com.soldelix.bizteacher.ui.guide.student.GuideClassOrStudentPresenter;
import com.soldelix.bizteacher.ui.guide.student.GuideClassOrStudentView;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.RefreshLayout;

import app.data.local.AccountInfo;
import app.util.AppUtils;
import app.resource.ColorIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import java.util.ArrayList;
import java.util.List;

/**
 * Three-step guide: 0 intro, 1 school and class list, 2 finish.
 */
public class NoviceguideActivity extends MvpActivity<GuideClassOrStudentPresenter> implements GuideClassOrStudentView, SchoolSelectDialog.OnSchoolSelectListener {
    private MyClassAdapter classAdapter;
    private TextView confirmButton;
    private TextView goHomeButton;
    private TextView hintText;
    private TextView nextStepText;
    private TextView schoolNameText;
    private TextView changeSchoolView;
    private TextView submitButton;
    private TextView titleText;
    private TextView addClassButton;
    private RecyclerView classRecyclerView;
    private EditText inputEditText;
    private TextView tipTextView;
    private TextView warningText;
    private TextView dropdownView;
    private String schoolName = "";
    private String schoolId = "";
    /**
     * True while a user-started load is pending. It blocks repeat reloads and makes
     * loadClassSuccess show a refresh toast. loadClassSuccess, loadClassError and
     * loadSchoolSuccess clear it.
     */
    private boolean requesting;
    private RefreshLayout refreshLayout;
    private ConstraintLayout stepOneLayout;
    private ConstraintLayout stepTwoLayout;
    /**
     * Read only by updateStepView and onBackPressed. Any value other than 0, 1 or 2 leaves the
     * layouts as they were.
     */
    private int step;

    /**
     * Builds the class list's empty view with the given styled message. Tapping it reloads the
     * classes through onReloadClick.
     */
    private View createEmptyView(RecyclerView recycler, SpannableString message) {
        View emptyView = this.getLayoutInflater().inflate(ResourceIds.layout_class_empty, (ViewGroup) recycler.getParent(), false);
        TextView textView = emptyView.findViewById(IdRes.tv_title);
        textView.setText(message);
        emptyView.setOnClickListener(this::onReloadClick);
        return emptyView;
    }

    /**
     * Runs when the user accepts the class-exists dialog and joins the class the presenter's error
     * callback named.
     */
    private void onCreateClassConfirm(String classId, String className, String schoolId, DialogInterface dialog, int which) {
        dialog.dismiss();
        showLoadingDialog();
        presenter.joinClass2(classId, className, schoolId);
    }

    /**
     * Ignored while a load is pending. Otherwise it marks one as pending, so the resulting
     * loadClassSuccess shows the refresh toast.
     */
    private void onReloadClick(View v) {
        if (requesting) {
            return;
        }
        showLoadingDialog();
        requesting = true;
        presenter.loadMyClasses(schoolId);
    }

    /**
     * The item flag ct marks a class the user is in: tapping leaves it, otherwise joins it. Both
     * paths end in joinOrExitClassSuccess or joinOrExitClassError, which dismiss the loading
     * dialog.
     */
    private void onClassItemChildClick(BaseQuickAdapter adapter, View v, int position) {
        EntityService.AllSchoolItem item = classAdapter.getData().get(position);
        if (item != null) {
            showLoadingDialog();
            if (item.ct) {
                presenter.exitClass2(item.id, this.schoolId);
            } else {
                presenter.joinClass2(item.id, item.n, this.schoolId);
            }
        }

    }

    /**
     * Empty input does nothing. This path does not set requesting, so the class reload after
     * createClassSuccess shows no refresh toast.
     */
    private void onSearchClick(View v) {

        if (TextUtils.isEmpty(inputEditText.getText())) {
            return;
        }
        showLoadingDialog();
        presenter.createClass2(this.schoolId, inputEditText.getText().toString());


    }

    /**
     * A hidden no-school hint means a school is known, so only its classes reload. Otherwise the
     * school lookup runs again.
     */
    private void onRefresh() {


        if (requesting) {
            return;
        }
        requesting = true;
        if (this.hintText.getVisibility() == View.GONE) {
            presenter.loadMyClasses(this.schoolId);
        } else {
            presenter.loadSchools();
        }
    }

    /**
     * Uses the first class in list order whose ct flag is set. With items A (not joined), B
     * (joined) and C (joined), B becomes the current class. Without any joined class it only shows
     * a toast and stays on the current step.
     */
    private void onStartClick(View v) {
        boolean hasJoinedClass = false;
        String joinedClassId = "";
        for (EntityService.AllSchoolItem next : classAdapter.getData()) {
            if (next.ct) {
                joinedClassId = next.id;
                hasJoinedClass = true;
                break;
            }
        }
        if (hasJoinedClass) {
            DataCenter.getAccountStorage().setCurrentClassId(joinedClassId);
            // Storing 1 here is what onInitView checks to reopen the guide at step 2.
            DataCenter.getInstance().getUserConfig().setIntSetting44(1);
            this.step = 2;
            updateStepView();
            return;
        }
        ToastHelper.getInstance().showShortToast(this, StringIds.join_class_first);
    }

    /**
     * Runs when the no-school hint is tapped. It retries the school lookup and is guarded by
     * requesting like the other reloads.
     */
    private void onRefreshClick(View v) {


        if (requesting) {
            return;
        }
        requesting = true;
        showLoadingDialog();
        presenter.loadSchools();
    }

    private void onAddClassClick(View v) {
        this.step = 1;
        updateStepView();

    }

    /**
     * Routes home without writing setting 44, unlike finishToHome.
     */
    private void onHomeClick(View v) {
        com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/app/home").withInt("from", 2).navigation(this);
    }

    /**
     * Both this and showSkipDialog end in finishToHome when confirmed; cancel only closes the
     * dialog.
     */
    private void showJoinDialog(View v) {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
        builder.setCloseIcon(true);
        builder.setTitle(StringIds.skip_guide_title);
        builder.setPositiveButton(StringIds.confirm, this::onJoinConfirm);
        builder.setNegativeButton(StringIds.cancel, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    private void showSkipDialog(View v) {

        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
        builder.setCloseIcon(true);
        builder.setTitle(StringIds.skip_guide_title);
        builder.setPositiveButton(StringIds.confirm, this::onSkipConfirm);
        builder.setNegativeButton(StringIds.cancel, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * Shows or hides the link on step 2 that opens showSkipDialog.
     */
    private void toggleHint(View v) {
        if (dropdownView.getVisibility() == View.VISIBLE) {
            dropdownView.setVisibility(View.GONE);
        } else {
            dropdownView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog is given a list holding only the current school. The picked school comes back
     * through onSelectSchool.
     */
    private void showSchoolPicker(View v) {
        List<NamePYItem> items = new ArrayList<>();
        items.add(new NamePYItem(schoolId, schoolName));
        SchoolSelectDialog dialog = new SchoolSelectDialog(this, this, items);
        dialog.show();

    }

    private void onJoinConfirm(DialogInterface dialog, int which) {
        finishToHome();
        dialog.dismiss();
    }

    private void onSkipConfirm(DialogInterface dialog, int which) {


        finishToHome();
        dialog.dismiss();
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, NoviceguideActivity.class);
    }

    private void finishToHome() {
        // Stores 3 before routing home, so either confirm dialog leaves this value behind.
        DataCenter.getInstance().getUserConfig().setIntSetting44(3);
        com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/app/home").withInt("from", 2).navigation(this);
    }

    /**
     * The span offsets are fixed or counted from the text end, so these strings must keep their
     * shape. The hint's last 2 characters, the title from length minus 8 up to length minus 2, and
     * the tip's characters 15 to 20 plus its last 7 are highlighted. For a 30-character title that
     * is indices 22 to 27. setSpan throws IndexOutOfBoundsException on offsets past the text, so
     * the tip needs at least 21 characters.
     */
    private void styleTexts() {
        SpannableString hint = new SpannableString(AppUtils.getString2(StringIds.no_school_hint));
        hint.setSpan(new ForegroundColorSpan(AppUtils.getColor(ColorIds.highlight)), hint.length() - 2, hint.length(), 0);
        this.hintText.setText(hint);
        SpannableString title = new SpannableString(AppUtils.getString2(StringIds.step_two_title));
        title.setSpan(new ForegroundColorSpan(AppUtils.getColor(ColorIds.highlight)), title.length() - 8, title.length() - 2, 0);
        this.titleText.setText(title);
        SpannableString tip = new SpannableString(AppUtils.getString2(StringIds.step_two_tip));
        tip.setSpan(new ForegroundColorSpan(AppUtils.getColor(ColorIds.highlight)), 15, 21, 0);
        tip.setSpan(new ForegroundColorSpan(AppUtils.getColor(ColorIds.highlight)), tip.length() - 7, tip.length(), 0);
        this.tipTextView.setText(tip);
    }

    /**
     * Steps 0, 1 and 2 each show exactly one of stepOneLayout, refreshLayout or stepTwoLayout.
     */
    private void updateStepView() {


        if (this.step == 0) {
            AccountInfo accountInfo = DataCenter.getAccountStorage().getAccountInfo();

            this.warningText.setVisibility(View.GONE);
            if (accountInfo != null) {
                List<String> ss = accountInfo.getRoles();
                if (!CollectionUtils.isEmpty(ss)) {
                    // Roles are compared as strings, so the list must hold these numbers in
                    // decimal text form. Any one of the three shows the link that opens
                    // showJoinDialog.
                    if (ss.contains(String.valueOf(103)) || ss.contains(String.valueOf(101)) || ss.contains(String.valueOf(102))) {
                        this.warningText.setVisibility(View.VISIBLE);

                    }
                }
            }
            this.stepOneLayout.setVisibility(View.VISIBLE);
            this.refreshLayout.setVisibility(View.GONE);
            this.stepTwoLayout.setVisibility(View.GONE);
            this.nextStepText.setVisibility(View.GONE);
            this.dropdownView.setVisibility(View.GONE);

            setToolbarTitle("");
            setBackIconVisible(false);
        } else if (this.step == 1) {

            setBackIconVisible(true);
            setToolbarTitle(AppUtils.getString2(StringIds.join_class_title));
            this.stepOneLayout.setVisibility(View.GONE);
            this.refreshLayout.setVisibility(View.VISIBLE);
            this.stepTwoLayout.setVisibility(View.GONE);
            this.nextStepText.setVisibility(View.GONE);
            this.dropdownView.setVisibility(View.GONE);

        } else if (this.step == 2) {
            setBackIconVisible(true);
            setToolbarTitle(AppUtils.getString2(StringIds.finish_guide_title));
            this.stepOneLayout.setVisibility(View.GONE);
            this.refreshLayout.setVisibility(View.GONE);
            this.stepTwoLayout.setVisibility(View.VISIBLE);
            this.nextStepText.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void addChildRepeated(List<EntityService.AddChildItem> list) {


    }

    @Override
    public void addChildSuccess() {


    }

    @Override
    public void addNameListSuccess(List<EntityService.AddChildItem> list) {


    }

    @Override
    public void createClassError(String classId, String className, String schoolId) {


        // Clears the input and offers to join the class named by the callback. Confirming calls
        // onCreateClassConfirm.
        dismissLoadingDialog();
        inputEditText.setText("");
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
        builder.setCloseIcon(true);
        builder.setTitle(StringIds.class_exists_title);
        builder.setPositiveButton(StringIds.join_class, (dialog, which) -> onCreateClassConfirm(classId, className, schoolId, dialog, which));
        builder.setNegativeButton(StringIds.cancel, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    @Override
    public void createClassSuccess(String msg) {


        // The reload runs without requesting set, so no refresh toast follows. loadClassSuccess
        // also dismisses the loading dialog that onSearchClick opened.
        ToastHelper.getInstance().showShortMessage(this, msg);
        inputEditText.setText("");
        presenter.loadMyClasses(this.schoolId);
    }

    @Override
    public void getNameSuccess(String studentName, String parentName) {


    }

    @Override
    public void handImageSuccess(List<String> list) {


    }

    @Override
    public void handleImageFail() {


    }

    @Override
    public void joinOrExitClassError(String msg) {


        dismissLoadingDialog();
        ToastHelper.getInstance().showShortMessage(this, msg);
    }

    @Override
    public void joinOrExitClassSuccess(String msg, boolean isJoin, String classId, String className) {


        // Patches the list instead of reloading: every item with the given id gets the new ct
        // flag.
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortMessage(this, msg);
        boolean exist = false;
        for (int i = 0; i < classAdapter.getData().size(); i++) {
            EntityService.AllSchoolItem item = classAdapter.getData().get(i);
            if (TextUtils.equals(item.id, classId)) {
                item.ct = isJoin;
                classAdapter.notifyItemChanged(i, "");
                exist = true;
            }
        }
        // A join of a class not in the list inserts it at the top. For example, list [A, B] plus a
        // join of C gives [C, A, B].
        if (isJoin && !exist) {
            EntityService.AllSchoolItem newItem = new EntityService.AllSchoolItem();
            newItem.ct = true;
            newItem.n = className;
            newItem.id = classId;
            classAdapter.getData().add(0, newItem);
            classAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void loadChildCountError() {


    }

    @Override
    public void loadChildCountSuccess(int size) {


    }

    @Override
    public void loadClassError() {


        // Clears requesting so the next refresh is allowed; the list keeps its old data.
        dismissLoadingDialog();
        this.refreshLayout.setRefreshing(false);
        this.requesting = false;
    }

    @Override
    public void loadClassInfoError() {


    }

    @Override
    public void loadClassInfoSuccess(List<EntityService.ClassItem> list) {


    }

    @Override
    public void loadClassSuccess(List<EntityService.AllSchoolItem> data) {


        dismissLoadingDialog();
        // True only for class loads started by onReloadClick or onRefresh. Loads chained from
        // loadSchoolSuccess, onSelectSchool or createClassSuccess run without setting it.
        if (this.requesting) {
            ToastHelper.getInstance().showShortToast(this, StringIds.refresh_success);
        }
        SpannableString message = new SpannableString(AppUtils.getString2(StringIds.empty_class_hint));
        message.setSpan(new ForegroundColorSpan(AppUtils.getColor(ColorIds.highlight)), message.length() - 2, message.length(), 0);
        // The empty view is rebuilt and reattached on every successful load.
        this.classAdapter.setEmptyView(createEmptyView(this.classRecyclerView, message));
        this.refreshLayout.setRefreshing(false);
        this.requesting = false;
        this.classAdapter.setNewData(data);
        // Uses the schoolName field, so the label follows the school set by loadSchoolSuccess or
        // onSelectSchool.
        this.schoolNameText.setText(AppUtils.getFormattedString(StringIds.school_name_format, this.schoolName));
    }

    /**
     * An empty school id means no school: the hint shows and tapping it reloads schools. A
     * change-school option appears only for more than one school. schoolPublicClassId is not used.
     */
    @Override
    public void loadSchoolSuccess(String schoolName, String schoolId, String schoolPublicClassId) {


        dismissLoadingDialog();
        this.requesting = false;
        this.refreshLayout.setRefreshing(false);
        if (presenter.schoolCount > 1) {
            this.changeSchoolView.setVisibility(View.VISIBLE);
        } else {
            this.changeSchoolView.setVisibility(View.GONE);
        }
        // With no school id, the stored schoolId and schoolName keep their previous values; only
        // the label shows the returned name.
        if (TextUtils.isEmpty(schoolId)) {
            dismissLoadingDialog();
            this.schoolNameText.setText(AppUtils.getFormattedString(StringIds.school_name_format, schoolName));
            this.hintText.setVisibility(View.VISIBLE);

        } else {
            this.hintText.setVisibility(View.GONE);
            this.schoolId = schoolId;
            this.schoolName = schoolName;

            // requesting was cleared above, so this chained class load shows no refresh toast.
            presenter.loadMyClasses(schoolId);
        }
    }

    /**
     * Steps back one page. At step 0 nothing happens, because super.onBackPressed is not called,
     * so the back key does not close the activity.
     */
    @Override
    public void onBackPressed() {
        if (this.step == 2) {
            this.step = 1;
            updateStepView();
        } else if (this.step == 1) {
            this.step = 0;
            updateStepView();
        }
    }

    @Override
    public void onSelectSchool(NamePYItem namePYItem) {
        // A null choice is ignored. The label is set at once, and requesting is not set, so no
        // refresh toast follows the class load.
        if (namePYItem != null) {
            showLoadingDialog();
            this.schoolName = namePYItem.getName();
            this.schoolId = namePYItem.getId();
            this.schoolNameText.setText(AppUtils.getFormattedString(StringIds.school_name_format, this.schoolName));
            presenter.loadMyClasses(this.schoolId);
        }
    }

    @Override
    protected GuideClassOrStudentPresenter onCreatePresenter() {
        return new GuideClassOrStudentPresenter(this);
    }

    @Override
    protected void onInitData(Bundle bundle) {
        super.onInitData(bundle);
        setContentView(ResourceIds.activity_novice_guide);
        schoolNameText = findViewById(IdRes.tv_school_name);
        classRecyclerView = findViewById(IdRes.rv_class);
        inputEditText = findViewById(IdRes.et_class_name);
        submitButton = findViewById(IdRes.tv_create_class);
        changeSchoolView = findViewById(IdRes.tv_change_school);
        refreshLayout = findViewById(IdRes.refresh_layout);
        hintText = findViewById(IdRes.tv_no_school);
        stepOneLayout = findViewById(IdRes.cl_step_one);
        addClassButton = findViewById(IdRes.tv_add_class);
        warningText = findViewById(IdRes.tv_skip_step_one);
        stepTwoLayout = findViewById(IdRes.cl_step_two);
        goHomeButton = findViewById(IdRes.tv_go_home);
        titleText = findViewById(IdRes.tv_title);
        tipTextView = findViewById(IdRes.tv_tip);
        confirmButton = findViewById(IdRes.tv_confirm);
        nextStepText = findViewById(IdRes.tv_more);
        dropdownView = findViewById(IdRes.tv_skip_step_two);
    }

    @Override
    protected void onInitView(Bundle bundle) {
        super.onInitView(bundle);
        initToolbar();
        this.classRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        classAdapter = new MyClassAdapter(new ArrayList<>());
        this.classRecyclerView.setAdapter(this.classAdapter);
        this.classAdapter.setOnItemChildClickListener(this::onClassItemChildClick);
        this.submitButton.setOnClickListener(this::onSearchClick);
        this.warningText.setOnClickListener(this::showJoinDialog);
        this.dropdownView.setOnClickListener(this::showSkipDialog);
        this.nextStepText.setOnClickListener(this::toggleHint);
        this.changeSchoolView.setOnClickListener(this::showSchoolPicker);
        this.refreshLayout.setOnRefreshListener(this::onRefresh);
        this.confirmButton.setOnClickListener(this::onStartClick);
        this.hintText.setOnClickListener(this::onRefreshClick);
        this.addClassButton.setOnClickListener(this::onAddClassClick);
        this.goHomeButton.setOnClickListener(this::onHomeClick);
        styleTexts();
        // A stored 1 from onStartClick reopens the guide at step 2; otherwise step stays 0.
        if (DataCenter.getInstance().getUserConfig().getIntSetting44() == 1) {
            this.step = 2;
        }
        updateStepView();
        // The school lookup runs for every starting step, so the class list is filled even when
        // the guide opens at step 2.
        presenter.loadSchools();
    }
}
