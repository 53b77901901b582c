/*
 * Screen for reviewing a batch of groups, each with a description and a set of media, before
 * saving or publishing them. Items arrive through the static list set by newIntent and are handed
 * to the presenter. Results come back through the BatchEditVideoView callbacks, which fill
 * BatchEditVideoGroupAdapter. The adapter reports edits through OnItemActionListener, which raises
 * the add, modify and delete counters sent with publishVideos and records which group voice input
 * targets. Speech results from AudioToTextLayout are written into the content of the group at
 * position, after the text saved in oldDesc.
 */
package com.soldelix.bizteacher.ui.batch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.soldelix.bizteacher.model.BatchEditVideoItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.AudioToTextLayout;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import com.soldelix.memory.R;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public class BatchEditVideoActivity extends MvpActivity<BatchEditVideoPresenter> implements BatchEditVideoView, AudioToTextLayout.Listener {

    /**
     * Hand-off from newIntent to onInitView; it is static so it outlives the Intent. It is set to
     * null once used. onActivityResult and onAddSingleSuccess also read it.
     */
    private static List<BatchEditVideoItem> list;
    private static final int REQUEST_ADD = 100;
    private static final int REQUEST_MODIFY = 101;
    public NBSTraceUnit _nbs_trace;
    private RecyclerView recyclerView;
    private BatchEditVideoGroupAdapter adapter;
    private AudioToTextLayout audioLayout;
    private LinearLayout addLayout;
    /**
     * Tallies for the whole session, passed to publishVideos: add_sum counts add clicks,
     * modify_sum modify clicks, delete_sum whole groups removed and delete_sum2 single media items
     * removed. Nothing here resets them.
     */
    private int add_sum;
    private int modify_sum;
    private int delete_sum;
    private int delete_sum2;

    /**
     * Index into the adapter data of the group being modified or receiving voice input. onModify
     * sets it at once; onAudioStart sets it only after a delay.
     */
    private int position;
    /**
     * Content of the target group captured when recording starts and after each finished segment.
     * Slices are appended to this, not to the live content.
     */
    private String oldDesc;
    /**
     * Edited group filled by setResultItem, read by onActivityResult and onModifySuccess;
     * onModifySuccess sets it back to null.
     */
    private static BatchEditVideoItem bean;

    /**
     * The Intent carries no extras; the items travel only through the static list. The caller's
     * list is copied, so later changes to items do not reach this screen.
     */
    public static Intent newIntent(Context context, List<BatchEditVideoItem> items) {
        // Replaces any earlier pending list, so only the items from the most recent call are
        // shown.
        list = new ArrayList<>();
        list.addAll(items);
        return new Intent(context, BatchEditVideoActivity.class);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onInitView(Bundle savedInstanceState) {
        // Uses recyclerView, audioLayout and addLayout, so onInitData must already have looked
        // them up; otherwise the calls below throw.
        super.onInitView(savedInstanceState);
        //初始化titleBar
        addToolbarButtons();
        audioLayout.setListener(this);
        addLayout.setOnClickListener(this::onAddClick);
        //初始化RecyclerView
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        // 点击界面其他部分关闭键盘并隐藏输入框
        recyclerView.setOnTouchListener((v, event) -> {
            hideAudioLayout();
            return false;
        });
        // Starts empty; the presenter callbacks fill it.
        adapter = new BatchEditVideoGroupAdapter(new ArrayList<>());
        adapter.setListener(new BatchEditVideoGroupAdapter.OnItemActionListener() {
            @Override
            public void onGroupDeleted() {
                delete_sum++;
            }

            @Override
            public void onModify(BatchEditVideoItem item, int position) {
                modify_sum++;
                BatchEditVideoActivity.this.position = position;
                startActivityForResult(BatchVideoActivity.newIntent(BatchEditVideoActivity.this, "modify", item), REQUEST_MODIFY);
            }

            @Override
            public void onChildDeleted() {
                delete_sum2++;
            }

            @Override
            public void onAudioEnd() {
                hideAudioLayout();
            }

            @Override
            public void onAudioStart(int position) {
                // Stops any recording still running for another group before showing the panel
                // again. The position update is delayed 500 ms, so recognition callbacks in that
                // window still target the previously selected group.
                audioLayout.reset();
                audioLayout.stopRecording();
                audioLayout.setVisibility(View.VISIBLE);
                audioLayout.postDelayed(() -> setCurrentPosition(position), 500);
            }

            private void setCurrentPosition(int position) {
                BatchEditVideoActivity.this.position = position;
            }

            @Override
            public void onGoneAudio() {
                if (null != audioLayout && audioLayout.getVisibility() == View.VISIBLE) {
                    audioLayout.stopRecording();
                    audioLayout.reset();
                }
            }
        });
        recyclerView.setAdapter(adapter);

        // The presenter gets a copy because the static list is cleared and nulled right after.
        // Passing the original would leave the presenter with an empty list.
        if (!CollectionUtils.isEmpty(list)) {
            showLoadingDialog();
            presenter.loadDescriptions(new ArrayList<>(list));
        }
        if (!CollectionUtils.isEmpty(list)) {
            list.clear();
            list = null;
        }
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(R.layout.activity_batch_edit_video);
        initToolbar();
        // Removes the navigation icon, so the screen is left only through the cancel button or the
        // back-press dialog.
        toolbar.setNavigationIcon(null);
        recyclerView = findViewById(R.id.recyclerView);
        audioLayout = findViewById(R.id.audioLayout);
        addLayout = findViewById(R.id.layoutAdd);
    }

    @Override
    protected BatchEditVideoPresenter onCreatePresenter() {
        return new BatchEditVideoPresenter(this);
    }

    private void onAddClick(View v) {
        add_sum++;
        startActivity(BatchVideoActivity.newIntent(this, "add", new ArrayList<>(adapter.getData())));
    }

    /**
     * Does nothing unless the panel is visible, so calling it from every touch is cheap.
     */
    private void hideAudioLayout() {
        if (null != audioLayout && audioLayout.getVisibility() == View.VISIBLE) {
            audioLayout.setVisibility(View.GONE);
            audioLayout.stopRecording();
            audioLayout.reset();
            AppUtils.hideKeyboard(audioLayout);
            // The cast assumes the RecyclerView sits directly in a FrameLayout.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) recyclerView.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
        }
    }

    /**
     * 添加ToolbarButton
     */
    private void addToolbarButtons() {
        // Returns early without a toolbar, so no cancel, save or submit button exists in that
        // case.
        if (toolbar == null) {
            return;
        }
        // 取消按钮
        TextView cancelButton = new TextView(this);
        cancelButton.setTextSize(14);
        cancelButton.setTextColor(AppUtils.getColor(R.color.jv_white));
        cancelButton.setText(getString(R.string.cancel));
        cancelButton.setGravity(Gravity.CENTER_VERTICAL);
        cancelButton.setOnClickListener(this::onCancelClick);
        Toolbar.LayoutParams cancelButtonParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelButtonParams.gravity = Gravity.CENTER_VERTICAL;
        cancelButtonParams.setMarginStart(AppUtils.dpToPx(15.0F));
        cancelButtonParams.width = AppUtils.dpToPx(87.0F);
        cancelButtonParams.height = AppUtils.dpToPx(36.0F);
        cancelButton.setLayoutParams(cancelButtonParams);
        toolbar.addView(cancelButton);

        // 保存按钮
        TextView saveButton = new TextView(this);
        saveButton.setTextSize(14);
        saveButton.setTextColor(AppUtils.getColor(R.color.color_bg));
        saveButton.setText(getString(R.string.batch_insert));
        saveButton.setBackgroundResource(R.drawable.bg_toolbar_button);
        saveButton.setGravity(Gravity.CENTER);
        saveButton.setOnClickListener(this::onSaveClick);
        Toolbar.LayoutParams saveButtonParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        saveButtonParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        saveButtonParams.setMarginEnd(AppUtils.dpToPx(15.0F));
        saveButtonParams.width = AppUtils.dpToPx(87.0F);
        saveButtonParams.height = AppUtils.dpToPx(36.0F);
        saveButton.setLayoutParams(saveButtonParams);
        toolbar.addView(saveButton);

        // The submit button is added only for users whose config allows publishing; the others can
        // only save.
        if (DataCenter.getInstance().getUserConfig().canPublish()) {
            // 提交按钮
            TextView textView = new TextView(this);
            textView.setTextSize(14);
            textView.setTextColor(AppUtils.getColor(R.color.color_bg));
            textView.setText(getString(R.string.submit));
            textView.setBackgroundResource(R.drawable.bg_toolbar_button);
            textView.setGravity(Gravity.CENTER);
            textView.setOnClickListener(this::onPublishClick);
            Toolbar.LayoutParams textViewParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textViewParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
            textViewParams.setMarginEnd(AppUtils.dpToPx(10.0F));
            textViewParams.width = AppUtils.dpToPx(95.0F);
            textViewParams.height = AppUtils.dpToPx(36.0F);
            textView.setLayoutParams(textViewParams);
            toolbar.addView(textView);
        }
    }

    private void onCancelClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.cancelEditDialogTitle);
        builder.setPositiveButton(R.string.ok, ((dialog, which) -> {
            AppUtils.closeEditPage();
        }));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
        });
        builder.show();
    }

    private void onSaveClick(View view) {
        showSubmitDialog(0);
    }

    private void onPublishClick(View view) {
        showSubmitDialog(1);
    }

    /**
     * intent is 0 for save and 1 for publish, passed unchanged to publishVideos.
     */
    private void showSubmitDialog(int intent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.batch_insert_dialog_title);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> submitItems(intent, dialog, which));
        builder.setNegativeButton(R.string.cancel, (dialog, which1) -> dialog.dismiss());
        builder.show();
    }

    private void submitItems(int intent, DialogInterface dialog, int which) {
        // The loading dialog is shown before the check, so the empty branch must dismiss it
        // itself. flag becomes true if at least one group has media. For example, groups with 0, 2
        // and 0 items give true, and all three groups are sent.
        showLoadingDialog();
        boolean flag = false;
        for (BatchEditVideoItem item : adapter.getData()) {
            if (!CollectionUtils.isEmpty(item.getList())) {
                flag = true;
            }
        }
        if (flag) {
            presenter.publishVideos(adapter.getData(), intent, add_sum, modify_sum, delete_sum, delete_sum2);
        } else {
            ToastHelper.getInstance().showShortToast(BatchEditVideoActivity.this, R.string.batch_insert_empty);
            dismissLoadingDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the modify path is started for a result here. It relies on setResultItem having
        // filled bean before this returns.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_ADD) {
                if (!CollectionUtils.isEmpty(list)) {
                    presenter.addSingleItems(list);
                }
            } else if (requestCode == REQUEST_MODIFY) {
                if (null != BatchEditVideoActivity.bean) {
                    presenter.modifyItem(BatchEditVideoActivity.bean);
                }
            }
        }
    }

    @Override
    public void onAddSingleSuccess(List<BatchEditVideoItem> list) {
        // New groups go to the top of the list. The static list is then cleared so the items are
        // not added twice.
        adapter.getData().addAll(0, list);
        adapter.notifyDataSetChanged();
        if (!CollectionUtils.isEmpty(BatchEditVideoActivity.list)) {
            BatchEditVideoActivity.list.clear();
            BatchEditVideoActivity.list = null;
        }
    }

    @Override
    public void onModifySuccess(BatchEditVideoItem item) {
        // Writes the static bean, not the item argument, at position. The bounds check skips the
        // write when groups were removed and position now points past the end; bean is cleared
        // either way.
        if (position < adapter.getData().size()) {
            adapter.getData().set(position, bean);
            adapter.notifyDataSetChanged();
        }
        bean = null;
    }

    @Override
    public void onPublishSuccess(List<BatchEditVideoItem> list) {
        dismissLoadingDialog();
        // Replaces the adapter contents with the list the presenter returns and ends the loading
        // shown in onInitView or submitItems.
        adapter.setNewData(list);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the screen directly; only OK in the dialog
        // leaves, by routing home.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.cancelEditDialogTitle);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> navigateHome(dialog, which));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
        });
        builder.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        audioLayout.stop();
    }

    /**
     * Builds a new item and copies ten fields from the given one through their getters and
     * setters. modifyItem and onModifySuccess use the result.
     */
    public static void setResultItem(BatchEditVideoItem item) {
        bean = new BatchEditVideoItem();
        bean.setDesc(item.getDesc());
        bean.setList(item.getList());
        bean.setTitle(item.getTitle());
        bean.setTime(item.getTime());
        bean.setClassId(item.getClassId());
        bean.setSelectClass(item.getSelectClass());
        bean.setNameItems(item.getNameItems());
        bean.setClass(item.isClass());
        bean.setChildId(item.getChildId());
        bean.setContent(item.getContent());
    }

    /**
     * The dialog arguments are ignored, which lets onPublishSuccess call it with null and 0.
     */
    private void navigateHome(DialogInterface dialogInterface, int i) {
        ARouter.getInstance().build("/app/home").navigation(this);
    }

    @Override
    public void onPublishSuccess() {
        dismissLoadingDialog();
        // The flag is only moved from 0 to 1; any other value is left as it is.
        if (0 == DataCenter.getInstance().getUserConfig().getPublishFlag()) {
            DataCenter.getInstance().getUserConfig().setPublishFlag(1);
        }
        ToastHelper.getInstance().showShortToast(this, R.string.edit_successful);
        navigateHome(null, 0);
    }

    @Override
    public void onStartAudio() {
        //起始存储原始描述
        if (null != adapter && !CollectionUtils.isEmpty(adapter.getData()) && position < adapter.getItemCount() && null != adapter.getData().get(position)) {
            oldDesc = adapter.getData().get(position).getContent();
        }
    }

    @Override
    public void onSegmentSuccess(String result) {
        //存储当前的描述
        if (null != adapter && !CollectionUtils.isEmpty(adapter.getData()) && position < adapter.getItemCount() && null != adapter.getData().get(position)) {
            oldDesc = adapter.getData().get(position).getContent();
        }
    }

    @Override
    public void onSliceSuccess(String result) {
        // 将识别结果追加到原描述之后
        appendRecognizedText(result);
    }

    /**
     * Empty on purpose in effect: moving to the next segment needs no action here.
     */
    @Override
    public void onAudioNext() {

    }

    /**
     * 通知内容修改
     */
    private void notifyContentChanged() {
        // Adds the header count because adapter rows include headers; for example, data index 2
        // with one header is row 3. The payload routes the bind to convertPayloads, which resets
        // only the text and keeps the nested grid.
        adapter.notifyItemChanged(position + adapter.getHeaderLayoutCount(), 1);
    }


    // 将识别结果添加到输入框内容中 - 增量添加方式
    private void appendRecognizedText(String sliceResult) {
        // 处理切片结果插入
        if (null != adapter && !CollectionUtils.isEmpty(adapter.getData()) && position < adapter.getItemCount() && null != adapter.getData().get(position)) {
            // Each slice is written after oldDesc, not after the current content. With oldDesc "Hi
            // " and slice "there" the content becomes "Hi there"; a later slice "friend" in the
            // same segment gives "Hi friend". An empty slice changes nothing, and an empty oldDesc
            // leaves the slice alone.
            if (!TextUtils.isEmpty(sliceResult)) {
                String text = sliceResult;
                if (!TextUtils.isEmpty(oldDesc)) {
                    text = oldDesc + sliceResult;
                }
                adapter.getData().get(position).setContent(text);
                // Posts the notify to the UI thread, whatever thread delivered the result.
                runOnUiThread(() -> notifyContentChanged());
            }
        }
    }

    /**
     * This and the lifecycle and key overrides below only wrap the superclass calls with tracing
     * hooks; behaviour is the superclass's.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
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
