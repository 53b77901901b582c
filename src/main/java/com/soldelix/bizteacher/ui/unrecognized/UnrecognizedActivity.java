/*
 * Lets a user move unrecognized photos of a group to a chosen student of a class, or remove them
 * from the group. Photos fill a two-column grid through UnrecognizedMediaAdapter, which is given
 * the selectedPhotos list. Student names fill a list through TransNameAdapter, with a letter side
 * bar to jump through it. The presenter loads the classes, students, photos and class name, runs
 * the assign and remove actions, and reports back through the view callbacks below. Each
 * successful action raises successCount, and on leaving the screen that count decides whether a
 * GroupChangeEvent is posted. The launch type chosen in newIntent decides whether photos come from
 * StashHolder or are loaded from a group.
 */
package com.soldelix.bizteacher.ui.unrecognized;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.BatchNameItem;
import com.soldelix.bizteacher.ui.single.SmartImageActivity;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.activities.PlayListener;
import com.soldelix.tonot.uibase.tools.PinyinUtils;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.SideBar;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import org.greenrobot.eventbus.EventBus;

import app.core.common.base.event.GroupChangeEvent;
import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered with ARouter under this path, and instrumented by the NBS agent through the lifecycle
 * overrides at the end of the class.
 */
@Route(path = "/biz/unrecognized")
@NBSInstrumented
public class UnrecognizedActivity extends MvpActivity<UnrecognizedPresenter> implements UnrecognizedMediaView,
        PlayListener, UnrecognizedMediaAdapter.OnItemActionListener, TransNameAdapter.OnCheckNameListener {
    public static final String TAG = "UnrecognizedActivity";
    public NBSTraceUnit _nbs_trace;

    private RecyclerView photoRecycler;
    private RecyclerView nameRecycler;
    private SideBar sideBar;
    private TextView letterHint;
    private TextView emptyTip;
    private TextView deleteButton;
    private TextView confirmButton;
    private TextView addStudentButton;
    private View headerView;
    private TextView classNameText;

    private UnrecognizedMediaAdapter mediaAdapter;
    private TransNameAdapter nameAdapter;
    private LinearLayoutManager nameLayoutManager;

    /**
     * Launch types read from the "type" extra in onInitView. Type 1 takes stashed photo lists and
     * hides the delete button. Type 2 adds the toolbar right text that finishes with RESULT_OK.
     */
    public static final int TYPE_ONLY_MIGRATE = 1;
    public static final int TYPE_GROUP_ERROR = 2;
    /**
     * Request code for the class switch screen, matched again in onActivityResult.
     */
    public static final int SWITCH_CLASS = 100;

    // 成功次数，用于判断是否发送分组变化事件
    private int successCount;
    // 选中的迁移项
    private List<PhotoFeatureItem> selectedPhotos = new ArrayList<>();
    // 选中的姓名项
    private List<BatchNameItem> selectedNames = new ArrayList<>();

    /**
     * Side bar letter touches jump the name list to the first name with that initial.
     */
    private SideBar.OnTouchingLetterChangedListener letterListener = (index) -> scrollToLetter(index);

    /**
     * Launches with only a group id. The type then defaults to -1, so onInitView loads that
     * group's photos and adds no right text.
     */
    public static Intent newIntent(Context packageContext, int groupId) {
        Intent intent = new Intent(packageContext, UnrecognizedActivity.class);
        intent.putExtra("group_id", groupId);
        return intent;
    }

    /**
     * Launches without a group id. The items go to StashHolder as the full photo list, and the
     * groups go in as the preselected photos. onInitView reads them back only when type is
     * TYPE_ONLY_MIGRATE.
     */
    public static Intent newIntent(Context context, int type, List<PhotoFeatureItem> patchItems, List<PhotoFeatureItem> groups) {
        Intent intent = new Intent(context, UnrecognizedActivity.class);
        intent.putExtra("type", type);
        StashHolder.stashItems(patchItems);
        StashHolder.stashRecords(groups);
        return intent;
    }

    public static Intent newIntent(Context context, int cardGroupId, int type) {
        Intent intent = new Intent(context, UnrecognizedActivity.class);
        intent.putExtra("group_id", cardGroupId);
        intent.putExtra("type", type);
        return intent;
    }

    @Override
    protected UnrecognizedPresenter onCreatePresenter() {
        return new UnrecognizedPresenter(this);
    }

    /**
     * Looks up the views that onInitView and the callbacks use without null checks.
     */
    @Override
    protected void onInitData(Bundle bundle) {
        super.onInitData(bundle);
        setContentView(ResourceIds.activity_unrecognized);
        initToolbar();
        photoRecycler = findViewById(IdRes.rv_photo);
        nameRecycler = findViewById(IdRes.rv_name);
        sideBar = findViewById(IdRes.side_bar);
        letterHint = findViewById(IdRes.tv_letter);
        emptyTip = findViewById(IdRes.tv_empty);
        deleteButton = findViewById(IdRes.tv_delete);
        confirmButton = findViewById(IdRes.tv_confirm);
        addStudentButton = findViewById(IdRes.tv_add_student);
    }

    @Override
    protected void onInitView(Bundle bundle) {
        super.onInitView(bundle);
        // -1 when the intent carried no group id, as with the stash-based newIntent.
        int groupId = getIntent().getIntExtra("group_id", -1);
        // Inflated with no parent. Its size and placement come from layoutParams when it is added
        // to the toolbar further down.
        headerView = LayoutInflater.from(this).inflate(ResourceIds.layout_class_header, null);
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,
                AppUtils.dpToPx(40.0F));
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        classNameText = headerView.findViewById(IdRes.tv_class_name);
        headerView.setOnClickListener((v) -> openSwitchClass(v));
        addStudentButton.setOnClickListener((v) -> openAddStudent(v));
        deleteButton.setOnClickListener((v) -> showDeleteConfirm(v));
        confirmButton.setOnClickListener((v) -> confirmMigrate(v));
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        photoRecycler.setLayoutManager(layoutManager);
        photoRecycler.setNestedScrollingEnabled(false);
        // selectedPhotos is handed to the media adapter as the same list object. This class then
        // reads that list to enable buttons and to choose which photos to send to the presenter.
        mediaAdapter = new UnrecognizedMediaAdapter(new ArrayList<>(), groupId, this, selectedPhotos);
        photoRecycler.setAdapter(mediaAdapter);

        nameAdapter = new TransNameAdapter(new ArrayList<>());
        nameAdapter.setOnCheckNameListener(this);
        nameLayoutManager = new LinearLayoutManager(this);
        nameRecycler.setLayoutManager(nameLayoutManager);
        nameRecycler.setAdapter(nameAdapter);
        sideBar.setOnTouchingLetterChangedListener(letterListener);
        sideBar.setTextView(letterHint);
        // The loading dialog is closed by whichever load or failure callback arrives.
        showLoadingDialog();
        presenter.loadClasses();

        int type = getIntent().getIntExtra("type", -1);
        // Migrate-only mode: the stashed records become the selection and the stashed items the
        // grid. The grid starts at the first selected photo. For items [A, B, C] with C selected,
        // scrollPosition is 2, and with no match it stays 0.
        if (type == TYPE_ONLY_MIGRATE) {
            List<PhotoFeatureItem> selectedList = StashHolder.takeRecords();
            selectedPhotos.addAll(selectedList);
            List<PhotoFeatureItem> itemList = StashHolder.takeItems();
            int scrollPosition = 0;
            for (int i = 0; i < itemList.size(); i++) {
                if (selectedPhotos.contains(itemList.get(i))) {
                    scrollPosition = i;
                    break;
                }
            }
            layoutManager.scrollToPositionWithOffset(scrollPosition, 0);
            // Fills the grid directly without a presenter call. This also closes the loading
            // dialog while loadClasses may still be pending.
            getPhotoListSuccess(itemList);
            deleteButton.setVisibility(View.GONE);
            layoutParams.setMarginEnd(AppUtils.dpToPx(15.0F));
            toolbar.addView(headerView, layoutParams);
        } else {
            // Any type other than 1, including the default -1, loads the photos of groupId through
            // the presenter.
            if (type == TYPE_GROUP_ERROR) {
                addRightTextView(true, AppUtils.getString(StringIds.toolbar_right_text));
            }
            layoutParams.setMarginEnd(AppUtils.dpToPx(15.0F));
            toolbar.addView(headerView, layoutParams);
            presenter.loadPhotosOfGroup(groupId);
        }
    }

    /**
     * With no class known there is nowhere to add a student, so that button is hidden and a
     * placeholder name is shown.
     */
    @Override
    public void  getClassFail() {
        dismissLoadingDialog();
        addStudentButton.setVisibility(View.GONE);
        classNameText.setText(AppUtils.getString(StringIds.class_name_placeholder));
        ToastHelper.getInstance().showShortToast(this, StringIds.get_class_failed);
    }

    @Override
    public void getPersonFail() {
        dismissLoadingDialog();
        addStudentButton.setVisibility(View.VISIBLE);
        ToastHelper.getInstance().showShortToast(this, StringIds.get_student_failed);
    }

    @Override
    public void getPhotoListSuccess(List<PhotoFeatureItem> photoFeatureItemList) {
        dismissLoadingDialog();
        mediaAdapter.setNewData(photoFeatureItemList);
    }

    /**
     * Keeps the loading dialog open while the photo grid is still empty, so that a pending photo
     * load can close it. An empty student list only shows a toast, and the adapter still gets the
     * empty data.
     */
    @Override
    public void getPersonSuccess(List<BatchNameItem> personNameList) {
        if (mediaAdapter.getItemCount() != 0) {
            dismissLoadingDialog();
        }
        addStudentButton.setVisibility(View.VISIBLE);
        if (CollectionUtils.isEmpty(personNameList)) {
            ToastHelper.getInstance().showShortToast(this, StringIds.get_student_failed);
        }
        updateButtonState();
        presenter.loadClassName();
        nameAdapter.setNewData(personNameList);
    }

    @Override
    public void loadClassNameSuccess(String className) {
        classNameText.setText(className);
    }

    /**
     * Called after an assign or a remove. A non-empty message triggers clearing of the handled
     * photos and of both selections. Every call counts as a success, and an emptied grid asks the
     * presenter to delete the group, which ends in onDeleteGroupSuccess.
     */
    @Override
    public void onActionSuccess(String message) {
        if (!TextUtils.isEmpty(message)) {
            // Walks backwards so that removing a row does not shift rows not yet visited. With
            // three rows and rows 0 and 2 selected, i=2 is removed, i=1 is kept, then i=0 is
            // removed.
            for (int i = mediaAdapter.getData().size() - 1; i >= 0; i--) {
                PhotoFeatureItem featureItem = mediaAdapter.getItem(i);
                if (selectedPhotos.contains(featureItem)) {
                    mediaAdapter.remove(i);
                    mediaAdapter.notifyItemRemoved(i);
                }
            }
            selectedPhotos.clear();
            // After onCheckName this may be the name adapter's own list. clearChecked and the
            // redraw below reset the adapter's check state and rows.
            selectedNames.clear();
            updateButtonState();
            // 重置多选位置
            mediaAdapter.setSelectedPosition(-1);
            nameAdapter.clearChecked();
            nameAdapter.notifyDataSetChanged();
            ToastHelper.getInstance().showShortMessage(this, message);
        }
        successCount++;
        if (mediaAdapter.getItemCount() == 0) {
            presenter.deleteEmptyGroup();
        }
        dismissLoadingDialog();
    }

    /**
     * 103 is the add-student request from openAddStudent. It reloads the current class's students
     * whatever the result code, because the user may have added a student before leaving that
     * screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 103) {
            ToastHelper.getInstance().showShortToast(this, StringIds.refreshing_student_list);
            showLoadingDialog();
            presenter.loadChildrenOfClass(presenter.getCurrentClassId());
            return;
        }
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == SWITCH_CLASS) {
            if (null != data) {
                String classId = data.getStringExtra("classId");
                // Reloads only for a non-empty class id that differs from the current one. Picking
                // the same class does nothing.
                if (!TextUtils.isEmpty(classId) && !TextUtils.equals(presenter.getCurrentClassId(), classId)) {
                    showLoadingDialog();
                    presenter.loadChildrenOfClass(classId);
                }
            }
        }
    }

    /**
     * Posts the group change, if any, before the activity finishes.
     */
    @Override
    public void onBackPressed() {
        notifyGroupChanged();
        super.onBackPressed();
    }

    /**
     * Right text only exists in TYPE_GROUP_ERROR mode. It returns RESULT_OK and posts the group
     * change before closing.
     */
    @Override
    protected void onRightTextAction(View rightTextView) {
        super.onRightTextAction(rightTextView);
        setResult(RESULT_OK);
        notifyGroupChanged();
        finish();
    }

    /**
     * Required by PlayListener. Playback end and errors need no handling on this screen.
     */
    @Override
    public void onPlayFinish(int lastPlayPosition) {

    }

    @Override
    public void onPlayError() {

    }

    /**
     * Keeps the adapter's list object itself, so selectedNames follows later clicks in the name
     * list.
     */
    @Override
    public void onCheckName(List<BatchNameItem> items, int checkedPos) {
        selectedNames = items;
        updateButtonState();
    }

    @Override
    public void onDeleteGroupSuccess() {
        notifyGroupChanged();
        finish();
    }

    /**
     * Photos open SmartImageActivity with the whole grid and the tapped position. Any other media
     * type goes to the video preview route with the item's PhotoInfo and the screen width.
     */
    @Override
    public void onPreview(PhotoFeatureItem item, int adapterPosition) {
        if (item != null && item.getPhotoInfo() != null) {
            if (item.getPhotoInfo().getType() == PhotoInfo.TYPE_PHOTO) {
                startActivity(SmartImageActivity.newIntent(this, adapterPosition,
                    mediaAdapter.getData(), ""));
            } else {
                ARouter.getInstance().build("/appcommon/previewVideo")
                    .withParcelable("item", item.getPhotoInfo())
                    .withInt("width", AppUtils.getScreenWidth())
                    .withInt("type", 3).navigation(this);
            }
        }
    }

    /**
     * Button states are refreshed here only when the callback reports a selection.
     */
    @Override
    public void onItemClicked(int adapterPosition, boolean isSelected) {
        if (isSelected) {
            updateButtonState();
        }
    }

    /**
     * Compares the upper-cased first letter of each name's pinyin with the key, using "#" for
     * empty names. Pinyin "li" gives "L". The list scrolls to the first match, and with no match
     * it stays where it is.
     */
    private void scrollToLetter(String key) {
        for (int i = 0; i < nameAdapter.getData().size(); i++) {
            BatchNameItem item = nameAdapter.getData().get(i);
            String nickName = item.getNickName();
            String firstString;
            if (TextUtils.isEmpty(nickName)) {
                firstString = "#";
            } else {
                String pinyin = PinyinUtils.toPinyin(nickName);
                firstString = pinyin.substring(0, 1).toUpperCase();
            }
            if (firstString.equals(key)) {
                nameLayoutManager.scrollToPositionWithOffset(i, 0);
                break;
            }
        }
    }

    /**
     * Sends only the first name because the name adapter keeps at most one. The loading dialog is
     * shown even when either selection is empty and no request is made.
     */
    private void confirmMigrate(View view) {
        showLoadingDialog();
        // 因为设置了单选判断，所以选一个名字就行
        if (!CollectionUtils.isEmpty(selectedPhotos) && !CollectionUtils.isEmpty(selectedNames)) {
            presenter.assignPhotosToPerson(selectedPhotos, selectedNames.get(0),
                    presenter.getCurrentClassId(), presenter.getCurrentUid());
        }
    }

    /**
     * Removing photos asks for confirmation first. Cancel only closes the dialog.
     */
    private void showDeleteConfirm(View view) {
        new AlertDialog.Builder(this).setTitle(StringIds.delete_dialog_title)
            .setMessage(StringIds.delete_dialog_message).setPositiveButton(StringIds.dialog_confirm,
                (dialog, which) -> onDeleteConfirmed(dialog, which))
            .setNegativeButton(StringIds.dialog_cancel, (dialog, which) -> dialog.dismiss()).show();
    }

    /**
     * Sends the whole current photo selection. The result arrives in onActionSuccess.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        showLoadingDialog();
        presenter.removeSelectedFromGroup(selectedPhotos);
        dialog.dismiss();
    }

    /**
     * Uses request code 103, which onActivityResult treats as a student list refresh.
     */
    private void openAddStudent(View view) {
        ARouter.getInstance().build("/biz/addStudent").withString("classId",
            presenter.getCurrentClassId()).navigation(this, 103);
    }

    private void openSwitchClass(View view) {
        ARouter.getInstance().build("/biz/switchClass").withString("classId", presenter.getCurrentClassId())
                .navigation(this, SWITCH_CLASS);
    }

    /**
     * Posts only after at least one successful action, and only when some subscriber is registered
     * for GroupChangeEvent.
     */
    private void notifyGroupChanged() {
        if (successCount > 0 && EventBus.getDefault().hasSubscriberForEvent(GroupChangeEvent.class)) {
            EventBus.getDefault().post(new GroupChangeEvent());
        }
    }

    /**
     * Delete needs at least one photo, and confirm needs both a photo and a name. The empty tip
     * shows only when neither is selected. Background, text colour and enabled state are set
     * together for each button.
     */
    private void updateButtonState() {
        boolean isNameSelected = !CollectionUtils.isEmpty(selectedNames);
        boolean isPhotoSelected = !CollectionUtils.isEmpty(selectedPhotos);
        emptyTip.setVisibility((isNameSelected || isPhotoSelected) ? View.GONE : View.VISIBLE);
        deleteButton.setBackgroundResource(isPhotoSelected ? DrawableIds.bg_delete_enabled : DrawableIds.bg_button_disabled);
        deleteButton.setTextColor(AppUtils.getColor(isPhotoSelected ? ColorIds.button_enabled_text : ColorIds.button_disabled_text));
        deleteButton.setEnabled(isPhotoSelected);
        confirmButton.setBackgroundResource(isPhotoSelected && isNameSelected ? DrawableIds.bg_confirm_enabled : DrawableIds.bg_button_disabled);
        confirmButton.setTextColor(AppUtils.getColor(isPhotoSelected && isNameSelected ? ColorIds.button_enabled_text : ColorIds.button_disabled_text));
        confirmButton.setEnabled(isNameSelected && isPhotoSelected);
    }

    /**
     * Each lifecycle override wraps the super call with NBS agent tracing calls before and after
     * it, leaving the base behaviour unchanged.
     */
    @Override
    public void onCreate(Bundle bundle) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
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

    /**
     * Reports the key press to the NBS agent, then returns the base class's handling result.
     */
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
}
