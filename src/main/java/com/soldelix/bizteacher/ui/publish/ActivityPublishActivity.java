/*
 * Screen for publishing an activity post: a title, a content text, a set of classes and a chosen
 * subset of photos handed over through StashHolder. Text can be typed or dictated through
 * AudioToTextLayout. contentFocused decides whether counters, limits and dictated text apply to
 * the content box (3000 characters) or to the title (50). Photos appear in a three-column grid
 * whose check state lives in the presenter's selected list, with all photos selected at start. A
 * default class comes from the presenter's class load and can be replaced by the class picker's
 * result. Submitting hands title, content and classIds to the presenter, and the lifecycle methods
 * at the end also report to a tracing library.
 */
package com.soldelix.bizteacher.ui.publish;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.appbar.AppBarLayout;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizteacher.ui.single.SmartImageActivity;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.AudioToTextLayout;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.util.AppUtils;
import com.app.teacher.Drawables;
import com.app.teacher.Ids;
import com.app.teacher.Layouts;
import com.app.teacher.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@NBSInstrumented
public class ActivityPublishActivity extends MvpActivity<ActivityPublishPresenter>
        implements ActivityPublishView, TextWatcher, AudioToTextLayout.Listener {

    /**
     * Classes chosen so far; the list is stashed for the picker and replaced by the picker's
     * result.
     */
    private ArrayList<EntityInfo> selectedClasses = new ArrayList<>();
    /**
     * Uids of the chosen classes, in the same order as selectedClasses; these are sent on publish.
     */
    private List<String> classIds = new ArrayList<>();
    /**
     * Taken from the first entry of the loaded class list and passed to the class picker; it is
     * null until that load arrives.
     */
    private String schoolId;
    private RecyclerView recyclerView;
    private AudioToTextLayout audioLayout;
    private EditText titleEdit;
    private EditText contentEdit;
    private TextView titleCounter;
    private TextView contentCounter;
    private TextView classSelectText;
    private TextView photoCountText;
    private TextView selectAllText;
    private AppBarLayout appBar;
    private ActivityPublishChildAdapter adapter;
    /**
     * True while the content box has focus; otherwise text events and dictation apply to the
     * title.
     */
    private boolean contentFocused;
    /**
     * Text the target box held when dictation started or its last segment ended; dictated slices
     * are appended to it.
     */
    private String textBeforeAudio;
    // 用户是否在语音识别过程中手动编辑了文本框，true表示用户编辑了 false表示未编辑
    private boolean userTyping = false;

    /**
     * Photos travel through StashHolder rather than intent extras, and onInitView takes them back,
     * so the stash must be filled before this activity starts.
     */
    public static Intent newIntent(Context context, List<PhotoFeatureItem> photoItems) {
        Intent intent = new Intent(context, ActivityPublishActivity.class);
        StashHolder.stashItems(photoItems);
        return intent;
    }

    @Override
    protected ActivityPublishPresenter onCreatePresenter() {
        return new ActivityPublishPresenter(this);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        // The view lookups below depend on this layout being set first.
        setContentView(Layouts.activity_publish_activity);
        initToolbar();
        setToolbarTitle(getString(Strings.activity_publish_title));
        // The right toolbar text is the submit action, handled in onRightTextAction.
        showRightText(true, getString(Strings.activity_publish_submit), Drawables.right_text_bg);
        recyclerView = (RecyclerView) findViewById(Ids.recycler_view);
        audioLayout = (AudioToTextLayout) findViewById(Ids.audio_to_text_layout);
        titleEdit = (EditText) findViewById(Ids.title_edit);
        contentEdit = (EditText) findViewById(Ids.content_edit);
        titleCounter = (TextView) findViewById(Ids.title_counter);
        contentCounter = (TextView) findViewById(Ids.content_counter);
        classSelectText = (TextView) findViewById(Ids.class_select_text);
        photoCountText = (TextView) findViewById(Ids.photo_count_text);
        selectAllText = (TextView) findViewById(Ids.select_all_text);
        appBar = (AppBarLayout) findViewById(Ids.app_bar);
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        // 选择班级
        classSelectText.setOnClickListener(this::onSelectClassClick);
        // 语音监听器
        audioLayout.setListener(this);
        // Only the content box has a focus listener; when it loses focus, contentFocused turns
        // false and input is treated as title input.
        @SuppressLint("ClickableViewAccessibility") View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ActivityPublishActivity.this.onContentFocusChange(v, hasFocus);
            }
        };
        // 焦点监听器
        contentEdit.setOnFocusChangeListener(onFocusChangeListener);
        // 触摸监听器
        titleEdit.setOnTouchListener(this::onTitleTouch);
        // 触摸监听器
        contentEdit.setOnTouchListener(this::onContentTouch);
        // Both boxes share one watcher; afterTextChanged tells them apart only through
        // contentFocused.
        titleEdit.addTextChangedListener(this);
        contentEdit.addTextChangedListener(this);
        adapter = new ActivityPublishChildAdapter(presenter);
        adapter.setOnItemChildClickListener(this::onItemChildClick);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(adapter);
        // Without a current entity id, setup stops here: no photos, selection, class load or
        // select-all handler are set up.
        String classId = DataCenter.getAccountStorage().getCurrentEntityId();
        if (TextUtils.isEmpty(classId)) {
            com.winom.olog.Log.info("ActivityPublishActivity", "init Data ClassId is null");
            ToastHelper.getInstance().showShortToast(this, Strings.base_param_null);
            return;
        }
        appBar.setOnTouchListener(this::onAppBarTouch);
        // The stashed list becomes the presenter's photo items, while the selection gets its own
        // copy, so unchecking a photo does not remove it from the grid.
        ArrayList<PhotoFeatureItem> list = StashHolder.takeItems();
        presenter.setPhotoItems(list);
        // 默认全选
        presenter.setSelectedItems(new ArrayList<>(list));
        // loadData dismisses this dialog right away, not when loadClasses answers.
        showLoadingDialog();
        // 加载班级类型
        presenter.loadClasses(classId);
        loadData();
        // 全选
        selectAllText.setOnClickListener(this::onSelectAllClick);
        // The content counter starts at 0 of 3000; the title counter is left as the layout sets
        // it.
        contentCounter.setText("0/3000");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The counter to update is chosen by focus, not by which box changed. At the limit,
        // dictation is released and its UI reset; e.g. reaching 50 title characters shows 50/50
        // and stops dictation.
        if (contentFocused) {
            contentCounter.setText(String.format(Locale.ENGLISH, "%d/%d", s.length(), 3000));
            if (s.length() >= 3000) {
                audioLayout.releaseEngineAsync();
                audioLayout.resetUiAsync();
                ToastHelper.getInstance().showShortToast(this, Strings.activity_detail_over_3000);
            }
        } else {
            titleCounter.setText(String.format(Locale.ENGLISH, "%d/50", s.length()));
            if (s.length() >= 50) {
                audioLayout.releaseEngineAsync();
                audioLayout.resetUiAsync();
                ToastHelper.getInstance().showShortToast(this, Strings.activity_detail_over_50);
            }
        }
    }

    /**
     * The current choices are stashed for the picker, which returns through onActivityResult with
     * request code 100.
     */
    private void onSelectClassClick(View v) {
        hideAudioLayout();
        StashHolder.stashItems(selectedClasses);
        ARouter.getInstance().build("/biz/chooseClass")
                .withString("schoolId", schoolId)
                .navigation(this, 100);
    }

    /**
     * Any focus change on the content box releases the dictation engine and resets its UI, so
     * dictation does not carry over to the other box.
     */
    private void onContentFocusChange(View v, boolean hasFocus) {
        contentFocused = hasFocus;
        audioLayout.releaseEngineAsync();
        audioLayout.resetUiAsync();
    }

    /**
     * A touch marks manual editing, which makes onSliceSuccess ignore dictated text until the next
     * onStartAudio, and shows the dictation panel; returning false lets the box handle the touch
     * as usual.
     */
    private boolean onTitleTouch(View v, MotionEvent event) {
        userTyping = true;
        audioLayout.setVisibility(View.VISIBLE);
        return false;
    }

    /**
     * Same handling as a title touch, for the content box.
     */
    private boolean onContentTouch(View v, MotionEvent event) {
        userTyping = true;
        audioLayout.setVisibility(View.VISIBLE);
        return false;
    }

    private void onSelectAllClick(View v) {
        hideAudioLayout();
        // The button's own label is the state: while it shows the select-all text, a tap selects
        // every photo; otherwise a tap clears the selection.
        if (TextUtils.equals(selectAllText.getText().toString(), AppUtils.getString2(Strings.activity_choose_class_select_all))) {
            selectAllText.setText(Strings.activity_publish_selected_all);
            // A fresh copy, so later unchecks leave the photo list intact.
            presenter.setSelectedItems(new ArrayList<>(presenter.getPhotoItems()));
        } else {
            selectAllText.setText(Strings.activity_choose_class_select_all);
            // Clears the presenter's selection list in place.
            presenter.getSelectedItems().clear();
        }
        // Every row is notified with payload 1, since every selection mark may have changed.
        for (int i = 0; i < adapter.getData().size(); i++) {
            adapter.notifyItemChanged(i, 1);
        }
        updatePhotoCount();
    }

    private void onItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
        // 获取点击项
        PhotoFeatureItem item = adapter.getData().get(position);
        // A checkbox tap toggles the item's membership in the selection; contains and remove go by
        // the item's equals.
        if (view.getId() == Ids.img_choose) {
            // 选择框被击
            if (presenter.getSelectedItems().contains(item)) {
                presenter.getSelectedItems().remove(item);
            } else {
                presenter.getSelectedItems().add(item);
            }
            adapter.notifyItemChanged(position, 1);
            updatePhotoCount();
            // The label shows the selected-all text only when the counts match, e.g. 5 photos with
            // 5 selected.
            selectAllText.setText(adapter.getData().size() == presenter.getSelectedItems().size() ? Strings.activity_publish_selected_all : Strings.activity_choose_class_select_all);
        } else if (view.getId() == Ids.img_content) {
            // 跳转大图
            startActivity(SmartImageActivity.newIntent(this, position, adapter.getData(), ""));
        }
        // Runs after either branch, and also for any other child id.
        hideAudioLayout();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick keeps the current classes.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 100) {
            classIds.clear();
            // The whole list is replaced by the picker's stashed result.
            selectedClasses = StashHolder.takeItems();
            StringBuilder sb = new StringBuilder();
            for (EntityInfo entityInfo : selectedClasses) {
                // Names are joined with a full-width comma and the trailing one is removed, e.g.
                // A，B， becomes A，B.
                sb.append(entityInfo.getNickname()).append("，");
                classIds.add(entityInfo.getUid());
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            // With an empty choice, only the prefix label remains.
            classSelectText.setText(String.format("%s%s", getString(Strings.activity_publish_select_class), sb));
        }
    }

    /**
     * Returning false lets the app bar keep handling the touch.
     */
    private boolean onAppBarTouch(View v, MotionEvent event) {
        hideAudioLayout();
        return false;
    }

    /**
     * Only a visible panel is hidden and reset; focus is requested on the grid either way, to take
     * it off the text boxes.
     */
    private void hideAudioLayout() {
        if (audioLayout != null && audioLayout.getVisibility() == View.VISIBLE) {
            audioLayout.setVisibility(View.GONE);
            audioLayout.resetUiAsync();
            audioLayout.releaseEngineAsync();
            AppUtils.hideKeyboard(audioLayout);
        }
        recyclerView.requestFocus();
    }

    private void updatePhotoCount() {
        // Shows the selected count against the total, both read from live lists, e.g. 3 of 8.
        photoCountText.setText(getString(Strings.activity_publish_photo_count, String.valueOf(presenter.getSelectedItems().size()), String.valueOf(adapter.getData().size())));
    }

    private void loadData() {
        // Photos are already in memory, so the grid fills right away.
        dismissLoadingDialog();
        adapter.setNewData(presenter.getPhotoItems());
        updatePhotoCount();
        selectAllText.setText(adapter.getData().size() == presenter.getSelectedItems().size() ? Strings.activity_publish_selected_all : Strings.activity_choose_class_select_all);
    }

    @Override
    public void onLoadClass(List<EntityInfo> userClassList) {
        // Needs at least two entries: the first supplies schoolId and the second is the default
        // class. The default is added to the current choice rather than replacing it.
        if (userClassList == null || userClassList.size() < 2) {
            return;
        }
        schoolId = userClassList.get(0).getUid();
        selectedClasses.add(userClassList.get(1));
        classIds.add(userClassList.get(1).getUid());
        classSelectText.setText(String.format("%s%s", getString(Strings.activity_publish_select_class), userClassList.get(1).getNickname()));
    }

    @Override
    protected void onRightTextAction(View v) {
        super.onRightTextAction(v);
        hideAudioLayout();
        // Title and content must both be non-empty, then at least one photo must be selected;
        // classIds is not checked here.
        if (TextUtils.isEmpty(titleEdit.getText().toString()) || TextUtils.isEmpty(contentEdit.getText().toString())) {
            ToastHelper.getInstance().showShortToast(this, Strings.activity_detail_param_null);
            return;
        }
        if (CollectionUtils.isEmpty(presenter.getSelectedItems())) {
            ToastHelper.getInstance().showShortToast(this, Strings.activity_publish_select_photo);
            return;
        }
        presenter.publish(titleEdit.getText().toString(),
                contentEdit.getText().toString(),
                classIds);
    }

    @Override
    public void onPublishSuccess() {
        ToastHelper.getInstance().showShortToast(this, Strings.activity_publish_success);
        // Moves to the home route after a successful publish.
        ARouter.getInstance().build("/app/home").navigation(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops dictation when the screen is destroyed.
        audioLayout.stop();
    }

    @Override
    public void onAudioNext() {
    }

    @Override
    public void onSegmentSuccess(String text) {
        // At each segment end, the box's current text becomes the new base, so later slices extend
        // what is already shown instead of repeating it.
        textBeforeAudio = contentFocused ? contentEdit.getText().toString() : titleEdit.getText().toString();
    }

    @Override
    public void onSliceSuccess(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // The slice is appended to the base text; e.g. a base of "Hello " and a slice of "world"
        // give "Hello world".
        if (!TextUtils.isEmpty(textBeforeAudio)) {
            text = textBeforeAudio + text;
        }

        // Once the user has touched a box since dictation began, dictated text stops overwriting
        // their edits.
        if (userTyping) {
            return;
        }

        if (contentFocused) {
            // Text is trimmed to the box limit before it is set (3000 for content, 50 for the
            // title), and the cursor moves to the end.
            if (text.length() > 3000) {
                text = text.substring(0, 3000);
            }

            contentEdit.setText(text);
            contentEdit.setSelection(text.length());
        } else {
            if (text.length() > 50) {
                text = text.substring(0, 50);
            }

            titleEdit.setText(text);
            titleEdit.setSelection(text.length());
        }
    }

    @Override
    public void onStartAudio() {
        // A new dictation clears the manual-edit flag and captures the base text from the box in
        // focus.
        userTyping = false;
        textBeforeAudio = contentFocused ? contentEdit.getText().toString() : titleEdit.getText().toString();
    }

    /**
     * Trace handle for the tracing library; this class does not read it.
     */
    public NBSTraceUnit _nbs_trace;

    /**
     * Tracing starts before super.onCreate, so the whole creation is measured.
     */
    public void onCreate(Bundle bundle) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * This and the lifecycle overrides below wrap the super call with begin and end reports to the
     * tracing library.
     */
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, keyEvent);
    }

    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }

    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }
}
