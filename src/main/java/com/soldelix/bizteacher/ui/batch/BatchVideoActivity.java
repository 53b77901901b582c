/*
 * Lets the user pick videos or images from a two-column grid, then pick either some names from a
 * letter-indexed list or the whole current class, and bundle each pick into a BatchEditVideoItem.
 * onInitView reads the mode extra, wires the adapters and seeds state from the static editItem or
 * StashHolder, then asks the presenter for classes. Presenter callbacks hop to the UI thread. The
 * person-list callback leads to a storage permission check and then a video load. The fields
 * selectedNames and selectedClassId, plus the presenter's selected videos and edit items, hold the
 * state that updateButtons turns into hint text and button states. In modify mode, submitting
 * returns one item to BatchEditVideoActivity and finishes; in other modes, items pile up in the
 * presenter until Next opens the edit screen with all of them.
 */
package com.soldelix.bizteacher.ui.batch;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizteacher.model.BatchEditVideoItem;
import com.soldelix.bizteacher.model.BatchNameItem;
import com.soldelix.bizteacher.model.BatchVideoItem;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.activities.PlayListener;
import com.soldelix.tonot.uibase.tools.PinyinUtils;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.SideBar;
import com.soldelix.tonot.uibase.widget.VideoPlayerView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.yanzhenjie.permission.AndPermission;

import app.model2.NameHolder;
import app.statistics.StatisticsUploader;
import app.util.AppUtils;
import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the presenter's view and as the player callback. A name selection and a whole-class
 * selection exclude each other: each path that sets one clears the other.
 */
@NBSInstrumented
public class BatchVideoActivity extends MvpActivity<BatchVideoPresenter> implements BatchVideoView, PlayListener {
    public static final String TAG = "BatchVideoActivity";
    /**
     * Intent extra key for the mode. onInitView hands its value to presenter.setMode and branches
     * on it, as do submitBatch, goToEdit, updateButtons and onBackPressed.
     */
    public static final String TYPE = "type";
    /**
     * In this mode, pressing back while edit items exist shows an exit confirmation dialog.
     */
    public static final String TYPE_DEFAULT = "default";
    /**
     * Mode started through newIntentWithData: the grid and the initial video selection are built
     * from the two stashed PhotoFeatureItem lists.
     */
    public static final String TYPE_WITH_DATA = "data";
    /**
     * Mode where earlier edit items are taken back from StashHolder, and Next is blocked while a
     * selection is only partly made or not yet joined.
     */
    public static final String TYPE_ADD = "add";
    /**
     * Mode for changing one existing item passed in through editItem. Submitting hands back a
     * single result and finishes, and the switched class is not saved as current.
     */
    public static final String TYPE_MODIFY = "modify";
    public NBSTraceUnit _nbs_trace;
    /**
     * Forwards each letter touched on the side bar to scrollToLetter.
     */
    private SideBar.OnTouchingLetterChangedListener letterListener = new SideBar.OnTouchingLetterChangedListener() {
        @Override
        public void onTouchingLetterChanged(String letter) {
            BatchVideoActivity.this.scrollToLetter(letter);
        }
    };
    private BatchVideoNameAdapter nameAdapter;
    private BatchVideoAdapter videoAdapter;
    private FrameLayout emptyContainer;
    private TextView addStudentText;
    private FrameLayout videoContainer;
    private VideoPlayerView videoPlayer;
    private BaseImageView imagePreview;
    private RecyclerView videoRecycler;
    /**
     * Path of the last row whose play button was tapped. It decides whether the image view or the
     * player is shown.
     */
    private String currentVideoPath;
    private TextView confirmButton;
    private TextView nextButton;
    private LinearLayout bottomLayout;
    private RecyclerView nameRecycler;
    private LinearLayoutManager nameLayoutManager;
    private SideBar sideBar;
    private TextView letterHint;
    /**
     * Index of the last played row, or -1 before any play tap. onVideoPreviewClick does nothing
     * while it is -1.
     */
    private int selectedIndex = -1;
    /**
     * Set once the player has been configured with a first video. After that, other videos go
     * straight to playVideo without size setup.
     */
    private boolean videoLoaded;
    /**
     * False until a class is switched in onActivityResult. While false, showPersonList always runs
     * the permission check and video load.
     */
    private boolean personLoaded;
    private View headerView;
    private TextView personNameText;
    private LinearLayout listLayout;
    private TextView hintText;
    /**
     * True after the class list failed to load. The add-student click then posts an event instead
     * of opening the add screen.
     */
    private boolean noClassState = false;
    /**
     * Current class, set by the presenter person callbacks or by the switch-class result, and sent
     * with the add-student and switch-class routes.
     */
    private String classId;
    /**
     * A non-empty value means the whole class is the target. It is set to "" when names are picked
     * and when the selection is reset.
     */
    private String selectedClassId;
    private TextView classText;
    private ImageView classArrow;
    private LinearLayout classSelectLayout;
    /**
     * Names chosen for the next item. onNameSelected replaces the reference with the adapter's
     * list, so clearing it can also clear the adapter's selection.
     */
    private List<BatchNameItem> selectedNames = new ArrayList<>();
    /**
     * Paths of every grid item, in adapter order, so selectedIndex indexes both this list and the
     * adapter data when opening the preview.
     */
    private List<String> videoPaths = new ArrayList<>();

    /**
     * Request code for the multi-preview screen; its result rebuilds the video selection in
     * onActivityResult.
     */
    public static final int CODE_CHECK = 101;
    /**
     * Static so the modify-mode item can be set before the activity exists. onInitView reads it,
     * and the modify branch of submitBatch clears it after copying time and content.
     */
    private static BatchEditVideoItem editItem;

    public static Intent newIntent(Context context, String type) {
        Intent intent = new Intent(context, BatchVideoActivity.class);
        intent.putExtra(TYPE, type);
        return intent;
    }

    /**
     * Stores the item in the static editItem instead of putting it in the intent.
     */
    public static Intent newIntent(Context context, String type, BatchEditVideoItem data) {
        editItem = data;
        Intent intent = new Intent(context, BatchVideoActivity.class);
        intent.putExtra(TYPE, type);
        return intent;
    }

    /**
     * The list goes to StashHolder, and add mode takes it back in onInitView.
     */
    public static Intent newIntent(Context context, String type, List<BatchEditVideoItem> data) {
        StashHolder.stashItems(data);
        Intent intent = new Intent(context, BatchVideoActivity.class);
        intent.putExtra(TYPE, type);
        return intent;
    }

    /**
     * Stashes both lists; the with-data branch of onInitView takes the records first and then the
     * items.
     */
    public static Intent newIntentWithData(Context context, String type, List<PhotoFeatureItem> data, List<PhotoFeatureItem> records) {
        StashHolder.stashItems(data);
        StashHolder.stashRecords(records);
        Intent intent = new Intent(context, BatchVideoActivity.class);
        intent.putExtra(TYPE, type);
        return intent;
    }

    /**
     * Dereferences the views looked up in onInitData, so those lookups must already have run. It
     * wires listeners and adapters, applies the mode branch, and finally shows loading while
     * classes are requested.
     */
    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        String type = getIntent().getStringExtra(TYPE);
        presenter.setMode(type);
        // Inflated without a parent, so the Toolbar layout params given to addView below decide
        // its size and placement.
        headerView = LayoutInflater.from(this).inflate(ResourceIds.layout_batch_video_header, null);
        // The header fills the toolbar at a fixed 40dp height.
        Toolbar.LayoutParams params2 = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(40));
        params2.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        params2.setMarginEnd(AppUtils.dpToPx(15));
        toolbar.addView(headerView, params2);
        personNameText = headerView.findViewById(IdRes.tv_class_title);
        addStudentText.setOnClickListener(this::onAddStudentClick);
        videoPlayer.setOnClickListener(this::onVideoPreviewClick);
        imagePreview.setOnClickListener(this::onVideoPreviewClick);
        nextButton.setOnClickListener(this::goToEdit);
        confirmButton.setOnClickListener(this::submitBatch);
        classSelectLayout.setOnClickListener(this::onClassSelectClick);
        headerView.setOnClickListener(this::openSwitchClass);
        // Two-column grid. Nested scrolling is turned off, so the grid scrolls with its parent
        // layout.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        videoRecycler.setLayoutManager(layoutManager);
        videoRecycler.setNestedScrollingEnabled(false);
        videoAdapter = new BatchVideoAdapter(new ArrayList<>(), presenter);
        videoRecycler.setAdapter(videoAdapter);
        // Child clicks go to onVideoChildClick, and checkbox-style selection changes go to
        // onVideoSelectionChanged, which keeps the presenter's selected list current.
        videoAdapter.setOnItemChildClickListener((adapter, view, position) -> onVideoChildClick(adapter, view, position));
        videoAdapter.setSelectionListener(list -> onVideoSelectionChanged(list));

        nameAdapter = new BatchVideoNameAdapter(new ArrayList<>());
        nameAdapter.setSelectionListener(list -> onNameSelected(list));
        nameLayoutManager = new LinearLayoutManager(this);
        nameRecycler.setLayoutManager(nameLayoutManager);
        nameRecycler.setAdapter(nameAdapter);
        sideBar.setOnTouchingLetterChangedListener(letterListener);
        sideBar.setTextView(letterHint);
        // Modify mode swaps the back arrow for a text cancel button and hides Next, so the only
        // way out with a result is the confirm button.
        if (TextUtils.equals(presenter.getMode(), TYPE_MODIFY)) {
            toolbar.setNavigationIcon(null);
            addCancelButton();
            confirmButton.setText(StringIds.batch_video_modify_confirm);
            nextButton.setVisibility(View.GONE);
            if (editItem != null) {
                if (!CollectionUtils.isEmpty(editItem.getList())) {
                    presenter.setSelectedVideos(new ArrayList<>(editItem.getList()));
                }
                // A non-empty selectClass restores whole-class selection using the item's class
                // id. Only when it is empty are the saved names restored.
                if (!TextUtils.isEmpty(editItem.getSelectClass())) {
                    selectedClassId = editItem.getClassId();
                } else if (!CollectionUtils.isEmpty(editItem.getNameItems())) {
                    selectedNames = new ArrayList<>(editItem.getNameItems());
                    // The adapter's own selected set is filled as well, so the restored names show
                    // as checked.
                    nameAdapter.getSelectedItems().addAll(new ArrayList<BatchNameItem>(editItem.getNameItems()));
                }
                updateButtons();
            }
        } else if (TextUtils.equals(presenter.getMode(), TYPE_ADD)) {
            // Earlier edit items handed over through newIntent(…, List) are given back to the
            // presenter, so the join count includes them.
            List<BatchEditVideoItem> itemList = StashHolder.takeItems();
            if (!CollectionUtils.isEmpty(itemList)) {
                presenter.setEditItems(itemList);
                confirmButton.setText(getString(StringIds.batch_video_join_count, String.valueOf(presenter.getEditItems().size())));
            }
            confirmButton.setText(getString(StringIds.batch_video_join_count, String.valueOf(presenter.getEditItems().size())));
        } else if (TextUtils.equals(presenter.getMode(), TYPE_WITH_DATA)) {
            // Records become the initial selected videos; items become the grid contents. Both are
            // wrapped as BatchVideoItem with only photo info set.
            List<PhotoFeatureItem> records = StashHolder.takeRecords();
            List<BatchVideoItem> recordList = new ArrayList<>();
            for (PhotoFeatureItem record : records) {
                BatchVideoItem item = new BatchVideoItem();
                item.setPhotoInfo(record.getPhotoInfo());
                recordList.add(item);
            }
            presenter.setSelectedVideos(recordList);
            List<PhotoFeatureItem> itemList = StashHolder.takeItems();
            List<BatchVideoItem> list = new ArrayList<>();
            int position = 0;
            // Scans for a grid entry equal to one of the records to scroll to. The result is 0 if
            // none match; contains relies on BatchVideoItem's equals.
            for (int i = 0; i < itemList.size(); i++) {
                PhotoFeatureItem item = itemList.get(i);
                BatchVideoItem videoItem = new BatchVideoItem();
                videoItem.setPhotoInfo(item.getPhotoInfo());
                list.add(videoItem);
                if (position == 0) {
                    if (recordList.contains(videoItem)) {
                        position = i;
                    }
                }
            }
            // Scrolls the grid so that entry sits at the top, then fills the adapter through
            // onLoadSuccess, which posts showVideos to the UI thread.
            layoutManager.scrollToPositionWithOffset(position, 0);
            onLoadSuccess(list);
            updateButtons();
            confirmButton.setText(getString(StringIds.batch_video_join_count, String.valueOf(presenter.getEditItems().size())));
        } else {
            confirmButton.setText(getString(StringIds.batch_video_join_count, String.valueOf(presenter.getEditItems().size())));
        }
        // The dialog is dismissed by whichever load callback runs later: showVideos, the error
        // handlers, showEmptyState or showPersonList.
        showLoadingDialog();
        presenter.loadClasses();
    }

    /**
     * Sets the layout and looks up every view field used by the rest of the class.
     */
    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(ResourceIds.activity_batch_video);
        initToolbar();
        videoRecycler = findViewById(IdRes.rv_video);
        nameRecycler = findViewById(IdRes.rv_name);
        hintText = findViewById(IdRes.tv_hint);
        listLayout = findViewById(IdRes.ll_list);
        videoContainer = findViewById(IdRes.fl_video);
        videoPlayer = findViewById(IdRes.video_player);
        imagePreview = findViewById(IdRes.iv_preview);
        addStudentText = findViewById(IdRes.tv_add_student);
        sideBar = findViewById(IdRes.side_bar);
        letterHint = findViewById(IdRes.tv_letter);
        confirmButton = findViewById(IdRes.tv_confirm);
        nextButton = findViewById(IdRes.tv_next);
        classText = findViewById(IdRes.tv_class);
        classArrow = findViewById(IdRes.iv_class_selected);
        classSelectLayout = findViewById(IdRes.ll_class);
        emptyContainer = findViewById(IdRes.fl_empty);
        bottomLayout = findViewById(IdRes.ll_bottom);

    }

    @Override
    protected BatchVideoPresenter onCreatePresenter() {
        return new BatchVideoPresenter(this);
    }

    //进入切换班级页面
    private void openSwitchClass(View v) {
        // Request code 102 comes back in onActivityResult with the chosen classId.
        ARouter.getInstance().build("/biz/switchClass")
                .withInt("type", 3)
                .withString("classId", classId)
                .navigation(this, 102);
    }


    //提交
    private void submitBatch(View v) {
        // Builds one item from the current selection. For example, names "Ann" and "Bo" give the
        // title "Ann,Bo" and two child ids; a whole-class pick gives the fixed whole-class title
        // and the class id as the only child id.
        StringBuilder title = new StringBuilder();
        BatchEditVideoItem item = new BatchEditVideoItem();
        List<String> childIds = new ArrayList<>();
        item.setClassId(classId);
        if (!TextUtils.isEmpty(selectedClassId)) {
            item.setClass(true);
            childIds.add(selectedClassId);
            title.append(AppUtils.getString2(StringIds.batch_video_whole_class));
        } else {
            item.setClass(false);
            for (int i = 0; i < selectedNames.size(); i++) {
                childIds.add(selectedNames.get(i).getChildId());
                if (i == 0) {
                    title.append(selectedNames.get(i).getNickName());
                } else {
                    title.append(",").append(selectedNames.get(i).getNickName());
                }
            }
        }
        item.setTitle(title.toString());
        item.setChildId(childIds);
        item.setSelectClass(selectedClassId);
        item.setNameItems(new ArrayList<>(selectedNames));
        // Both lists are copied because resetSelection below clears selectedNames and the
        // presenter's selected videos in place.
        item.setList(new ArrayList<>(presenter.getSelectedVideos()));
        // In modify mode, the original time and content are kept when editItem is present. The
        // result goes through a static setter on BatchEditVideoActivity rather than intent extras.
        if (TextUtils.equals(presenter.getMode(), TYPE_MODIFY)) {
            if (editItem != null) {
                item.setTime(editItem.getTime());
                item.setContent(editItem.getContent());
                editItem = null;
            } else {
                item.setTime(System.currentTimeMillis());
            }
            ToastHelper.getInstance().showShortToast(this, StringIds.batch_video_modify_success);
            BatchEditVideoActivity.setResultItem(item);
            setResult(RESULT_OK);
            finish();
        } else {
            // In other modes, the item joins the presenter's edit items and the screen resets for
            // another pick.
            item.setTime(System.currentTimeMillis());
            presenter.getEditItems().add(item);
            // Union of videos over every edit item. Grid items found in it are marked selected, so
            // videos already joined stay marked even after the current selection is cleared.
            // Membership relies on BatchVideoItem's equals and hashCode.
            Set<BatchVideoItem> selectedVideos = new HashSet<>();
            for (int i = 0; i < presenter.getEditItems().size(); i++) {
                if (!CollectionUtils.isEmpty(presenter.getEditItems().get(i).getList())) {
                    selectedVideos.addAll(presenter.getEditItems().get(i).getList());
                }
            }
            for (int i = 0; i < videoAdapter.getData().size(); i++) {
                BatchVideoItem videoItem = videoAdapter.getData().get(i);
                videoItem.setSelected(selectedVideos.contains(videoItem));
            }
            // Reports the joined video count before resetSelection clears the selected list.
            Map<String, String> value = new HashMap<>();
            value.put("event", "batch_video_join_publish");
            value.put("value0", "" + presenter.getSelectedVideos().size());
            StatisticsUploader.report(value);
            resetSelection();
            confirmButton.setText(getString(StringIds.batch_video_join_count, String.valueOf(presenter.getEditItems().size())));
            ToastHelper.getInstance().showShortToast(this, StringIds.batch_video_join_success);
        }
    }

    //去编辑页面
    private void goToEdit(View v) {
        // Only add mode checks the selection first. Videos picked but not yet joined, or names or
        // a class picked without videos, stop with a toast. With nothing selected, it continues to
        // the edit screen.
        if (TextUtils.equals(presenter.getMode(), TYPE_ADD)) {
            if (!CollectionUtils.isEmpty(presenter.getSelectedVideos())) {
                if (CollectionUtils.isEmpty(selectedNames)) {
                    if (TextUtils.isEmpty(selectedClassId)) {
                        ToastHelper.getInstance().showShortToast(this, StringIds.batch_video_no_person_selected);
                        return;
                    } else {
                        ToastHelper.getInstance().showShortToast(this, StringIds.batch_video_not_joined);
                        return;
                    }
                } else {
                    ToastHelper.getInstance().showShortToast(this, StringIds.batch_video_not_joined);
                    return;
                }
            } else {
                if (!CollectionUtils.isEmpty(selectedNames) || !TextUtils.isEmpty(selectedClassId)) {
                    ToastHelper.getInstance().showShortToast(this, StringIds.batch_video_no_video_selected);
                    return;
                }
            }
        }
        // The edit screen gets a copy of all edit items, and this screen finishes so it leaves the
        // back stack.
        Intent intent = BatchEditVideoActivity.newIntent(this, new ArrayList<>(presenter.getEditItems()));
        startActivity(intent);
        finish();
    }


    @Override
    public void onLoadClassError() {
        // Presenter callbacks may arrive off the main thread, so every view update is posted
        // through runOnUiThread.
        runOnUiThread(this::showClassLoadError);
    }

    /**
     * Keeps only the header, showing the no-class text. noClassState switches the add-student
     * action to the event-bus path.
     */
    private void showClassLoadError() {
        dismissLoadingDialog();
        headerView.setVisibility(View.VISIBLE);
        listLayout.setVisibility(View.GONE);
        hintText.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        noClassState = true;
        personNameText.setText(AppUtils.getString2(StringIds.batch_video_no_class));
        ToastHelper.getInstance().showShortToast(this, StringIds.batch_video_load_class_fail);
    }

    @Override
    public void onLoadFail() {
        runOnUiThread(this::showLoadFailure);
    }

    /**
     * Hides header, lists and bottom bar, leaving only the toast and a log line.
     */
    private void showLoadFailure() {
        dismissLoadingDialog();
        headerView.setVisibility(View.GONE);
        listLayout.setVisibility(View.GONE);
        hintText.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        ToastHelper.getInstance().showShortToast(this, StringIds.batch_video_load_fail);
        com.winom.olog.Log.info(TAG, "load video fail");
    }

    @Override
    public void onLoadSuccess(List<BatchVideoItem> list) {
        runOnUiThread(() -> showVideos(list));
    }

    /**
     * An empty or null list only dismisses the dialog and leaves the grid as it was.
     */
    private void showVideos(List<BatchVideoItem> list) {
        dismissLoadingDialog();
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        // Rebuilt in the same order as the adapter data so that preview indexes line up.
        videoPaths.clear();
        for (BatchVideoItem item : list) {
            videoPaths.add(item.getPhotoInfo().getPath());
        }
        videoAdapter.setNewData(list);
        videoContainer.setVisibility(View.VISIBLE);
        // The header is shown in every mode except modify, where class switching is not offered
        // from the toolbar.
        headerView.setVisibility(TextUtils.equals(presenter.getMode(), TYPE_MODIFY) ? View.GONE : View.VISIBLE);
        listLayout.setVisibility(View.VISIBLE);
        updateButtons();
        com.winom.olog.Log.info(TAG, "load video end");
    }

    @Override
    public void getPersonSuccess(List<BatchNameItem> list, String classId) {
        this.classId = classId;
        loadPersonNames();
        runOnUiThread(() -> {
            showPersonList(list);
        });
    }

    @SuppressLint("CheckResult")
    private void loadPersonNames() {
        // Looks up the title on the io scheduler, since it reads the account database, and sets it
        // on the main thread.
        Observable.fromCallable(this::buildTitleText)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showTitle);
    }

    /**
     * For example, class "Room 1" with first related entity "Lee" gives "Room 1 | Lee"; a missing
     * related name gives "Room 1 | "; a missing class or class name gives "".
     */
    private String buildTitleText() throws Exception {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(classId)) {
            EntityInfo classInfo = DataCenter.getAccountStorage().getEntityDao().findByUid(classId);
            if (classInfo != null && !TextUtils.isEmpty(classInfo.getNickname())) {
                sb.append(classInfo.getNickname());
                sb.append(" | ");
                EntityInfo teacherInfo = DataCenter.getAccountStorage().getEntityDao().findFirstRelated(classId);
                if (teacherInfo != null && !TextUtils.isEmpty(teacherInfo.getNickname())) {
                    sb.append(teacherInfo.getNickname());
                }
            }
        }
        return sb.toString();
    }

    private void showTitle(String title) throws Exception {
        personNameText.setText(title);
    }

    /**
     * Runs when loading people failed. It still loads videos if the grid is empty, clears the name
     * list and shows the empty container with the add-student action.
     */
    private void showEmptyState() {
        dismissLoadingDialog();
        loadPersonNames();
        if (CollectionUtils.isEmpty(videoAdapter.getData())) {
            checkStoragePermission();
        }
        nameAdapter.setNewData(new ArrayList<>());
        headerView.setVisibility(View.VISIBLE);
        listLayout.setVisibility(View.VISIBLE);
        emptyContainer.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.GONE);
        noClassState = false;
        ToastHelper.getInstance().showShortToast(this, StringIds.batch_video_no_student);
    }

    /**
     * On first load it always checks permission, which shows loading and starts the video load.
     * After a class switch it does that only when the grid is empty; otherwise it shows the lists
     * and dismisses loading.
     */
    private void showPersonList(List<BatchNameItem> list) {
        if (!personLoaded) {
            checkStoragePermission();
        } else {
            if (CollectionUtils.isEmpty(videoAdapter.getData())) {
                checkStoragePermission();
            } else {
                bottomLayout.setVisibility(View.VISIBLE);
                listLayout.setVisibility(View.VISIBLE);
            }
            dismissLoadingDialog();
        }
        emptyContainer.setVisibility(View.GONE);
        nameAdapter.setNewData(list);
    }

    @Override
    public void onPlayFinish(int type) {

    }

    @Override
    public void onPlayError() {
        runOnUiThread(() -> {
        });
    }


    ///////////////////////////////////////////////////////////////////////////
    //                           listeners
    ///////////////////////////////////////////////////////////////////////////

    private void onVideoChildClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        // Play button: remembers the row, shows it in the preview area and marks only that row as
        // playing.
        if (view.getId() == IdRes.video_item_play) {
            selectedIndex = position;
            // currentVideoPath is set only here. The preview button below uses the path of its
            // own row.
            currentVideoPath = videoAdapter.getData().get(position).getPhotoInfo().getPath();
            if (TextUtils.isEmpty(currentVideoPath)) {
                ToastHelper.getInstance().showShortToast(this, StringIds.video_path_empty);
                return;
            }
            // Payload 1 asks the adapter for a partial rebind of each row instead of a full
            // redraw.
            for (int i = 0; i < videoAdapter.getData().size(); i++) {
                BatchVideoItem item = videoAdapter.getData().get(i);
                item.setPlay(i == position);
                videoAdapter.notifyItemChanged(i, 1);
            }
            // Images go to the rounded-corner image view through the shared ImageLoader service,
            // with the path as tag, and the player is hidden.
            if (MediaUtils.isImageFile(currentVideoPath)) {
                videoPlayer.setVisibility(View.GONE);
                imagePreview.setVisibility(View.VISIBLE);
                ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
                DisplayOptions.Builder builder = new DisplayOptions.Builder();
                builder.setTag(currentVideoPath);
                ImageDisplayOptions displayOptions = new ImageDisplayOptions();
                displayOptions.setCornerRadius(6.0f);
                builder.setTransformation(displayOptions);
                builder.setTarget(imagePreview);
                imageLoader.display(builder.build());
            } else {
                if (videoPlayer.getVisibility() == View.GONE) {
                    videoPlayer.setVisibility(View.VISIBLE);
                }
                if (videoPlayer.getVisibility() == View.VISIBLE) {
                    imagePreview.setVisibility(View.GONE);
                }
                // After the first setup, the configured player just switches to the new path.
                if (videoLoaded) {
                    videoPlayer.playVideo(currentVideoPath);
                    return;
                }
                // First video: reads width and height into the two-element array and sets up the
                // player with them before restarting it.
                int[] sizes = new int[2];
                MediaUtils.getVideoSize(currentVideoPath, sizes);
                int w = sizes[0];
                int h = sizes[1];
                videoPlayer.setVideoPath(currentVideoPath);
                videoPlayer.setWidth(w);
                videoPlayer.setHeight(h);
                videoPlayer.setmCallback(this);
                videoPlayer.setType(2);
                videoPlayer.restartPlayer();
                videoLoaded = true;
            }
        } else if (view.getId() == IdRes.video_item_preview) {
            // Preview button: an image path is stashed as a one-item list for the preview route,
            // while a video path goes as an extra to the video preview route.
            String previewPath = videoAdapter.getData().get(position).getPhotoInfo().getPath();
            if (MediaUtils.isImageFile(previewPath)) {
                List<String> paths = new ArrayList<>();
                paths.add(previewPath);
                StashHolder.stashItems(paths);
                ARouter.getInstance()
                        .build("/appcommon/preview")
                        .navigation(this);
            } else {
                ARouter.getInstance()
                        .build("/appcommon/previewVideo")
                        .withString("video_url", previewPath)
                        .withInt("width", AppUtils.getScreenWidth())
                        .withInt("type", 3)
                        .navigation(this);
            }
        }
    }

    /**
     * Called by the video adapter with its current selection, which becomes the presenter's
     * selected list.
     */
    private void onVideoSelectionChanged(List<BatchVideoItem> list) {
        presenter.setSelectedVideos(list);
        updateButtons();
    }

    /**
     * Recomputes hint, class marker and confirm state from the selection. Videos plus names, or
     * videos plus a class, enable confirm. Videos alone ask for a person; no videos disables
     * confirm. Next is turned on once any edit item exists.
     */
    private void updateButtons() {
        hintText.setVisibility(View.VISIBLE);
        classArrow.setVisibility(View.GONE);
        classText.setTextColor(AppUtils.getColor(ColorIds.text_normal));
        if (!CollectionUtils.isEmpty(presenter.getSelectedVideos())) {
            if (!CollectionUtils.isEmpty(selectedNames)) {
                hintText.setText(AppUtils.getString2(StringIds.batch_video_person_selected));
                confirmButton.setEnabled(true);
                confirmButton.setBackgroundResource(TextUtils.equals(presenter.getMode(), TYPE_MODIFY) ? DrawableIds.bg_button_enabled : DrawableIds.bg_button_join);
                confirmButton.setTextColor(AppUtils.getColor(ColorIds.button_text_enabled));
            } else {
                if (TextUtils.isEmpty(selectedClassId)) {
                    hintText.setText(AppUtils.getString2(StringIds.batch_video_select_person));
                    confirmButton.setEnabled(false);
                    confirmButton.setBackgroundResource(DrawableIds.bg_button_disabled);
                    confirmButton.setTextColor(AppUtils.getColor(ColorIds.button_text_disabled));
                } else {
                    classArrow.setVisibility(View.VISIBLE);
                    classText.setTextColor(AppUtils.getColor(ColorIds.text_selected));
                    hintText.setVisibility(View.GONE);
                    confirmButton.setEnabled(true);
                    confirmButton.setBackgroundResource(TextUtils.equals(presenter.getMode(), TYPE_MODIFY) ? DrawableIds.bg_button_enabled : DrawableIds.bg_button_join);
                    confirmButton.setTextColor(AppUtils.getColor(ColorIds.button_text_enabled));
                }
            }
        } else {
            if (!TextUtils.isEmpty(selectedClassId)) {
                classArrow.setVisibility(View.VISIBLE);
                classText.setTextColor(AppUtils.getColor(ColorIds.text_selected));
            }
            hintText.setText(AppUtils.getString2(StringIds.batch_video_no_video_selected));
            confirmButton.setEnabled(false);
            confirmButton.setBackgroundResource(DrawableIds.bg_button_disabled);
            confirmButton.setTextColor(AppUtils.getColor(ColorIds.button_text_disabled));
        }
        // Nothing here turns Next off again once it has been enabled.
        if (presenter.getEditItems().size() != 0) {
            nextButton.setEnabled(true);
            nextButton.setBackgroundResource(DrawableIds.bg_button_enabled);
            nextButton.setTextColor(AppUtils.getColor(ColorIds.button_text_enabled));
        }
    }

    /**
     * With storage permission granted, it shows loading and asks for videos; without it, the
     * activity finishes and no permission request is made.
     */
    private void checkStoragePermission() {
        if (AndPermission.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showLoadingDialog();
            presenter.loadVideos();
        } else {
            finish();
        }
    }

    /**
     * Picking names cancels any whole-class selection.
     */
    private void onNameSelected(List<BatchNameItem> list) {
        selectedNames = list;
        selectedClassId = "";
        updateButtons();
    }

    // 添加学生点击事件
    private void onAddStudentClick(View view) {
        // The class-missing state routes through an event-bus message; otherwise the add-student
        // screen opens with request code 103.
        if (noClassState) {
            EventBus.getDefault().post(new NameHolder("/manage/pages/class/class?source=App&identity=3"));
        } else {
            // 选人页面
            ARouter.getInstance()
                    .build("/biz/addStudent")
                    .withString("classId", classId)
                    .navigation(this, 103);
        }
    }

    //预览视频
    private void onVideoPreviewClick(View view) {
        // Needs a row played first. The preview gets every grid path, the currently selected paths
        // and the played index, and its result comes back as CODE_CHECK.
        if (selectedIndex == -1) {
            return;
        }
        List<String> list = new ArrayList<>();
        for (BatchVideoItem item : presenter.getSelectedVideos()) {
            list.add(item.getPhotoInfo().getPath());
        }
        if (!CollectionUtils.isEmpty(videoPaths)) {
            StashHolder.stashItems(videoPaths);
            StashHolder.stashRecords(list);
            ARouter.getInstance()
                    .build("/appcommon/preview")
                    .withInt("index", selectedIndex)
                    .withInt("type", 1)
                    .navigation(this, CODE_CHECK);
        }
    }

    /**
     * Whole-class selection clears both the name list and the adapter's checked set, then targets
     * the current classId.
     */
    private void onClassSelectClick(View view) {
        if (!CollectionUtils.isEmpty(selectedNames)) {
            selectedNames.clear();
        }
        nameAdapter.getSelectedItems().clear();
        selectedClassId = classId;
        nameAdapter.notifyDataSetChanged();
        classArrow.setVisibility(View.VISIBLE);
        classText.setTextColor(AppUtils.getColor(ColorIds.text_selected));
        updateButtons();
    }

    // 重置选项
    private void resetSelection() {
        // Clears every selection source in place and redraws both lists. The edit items stay, so
        // Next stays enabled once any exist.
        confirmButton.setEnabled(false);
        confirmButton.setBackgroundResource(DrawableIds.bg_button_disabled);
        confirmButton.setTextColor(AppUtils.getColor(ColorIds.button_text_disabled));
        if (presenter.getEditItems().size() > 0) {
            nextButton.setEnabled(true);
            nextButton.setBackgroundResource(DrawableIds.bg_button_enabled);
            nextButton.setTextColor(AppUtils.getColor(ColorIds.button_text_enabled));
        }
        selectedClassId = "";
        selectedNames.clear();
        nameAdapter.getSelectedItems().clear();
        presenter.getSelectedVideos().clear();
        classArrow.setVisibility(View.GONE);
        classText.setTextColor(AppUtils.getColor(ColorIds.text_normal));
        nameAdapter.notifyDataSetChanged();
        // Partial rebind of all grid rows so their selected marks follow the cleared selection.
        videoAdapter.notifyItemRangeChanged(0, videoAdapter.getItemCount(), 1);
        hintText.setVisibility(View.VISIBLE);
        hintText.setText(AppUtils.getString2(StringIds.batch_video_no_video_selected));
    }

    ///////////////////////////////////////////////////////////////////////////
    //                          helper
    ///////////////////////////////////////////////////////////////////////////

    private void addCancelButton() {
        // Text cancel button for modify mode, 87 by 36 dp and 15 dp from the start; tapping it
        // finishes without a result.
        TextView cancel = new TextView(this);
        cancel.setTextSize(14);
        cancel.setTextColor(AppUtils.getColor(ColorIds.text_cancel));
        cancel.setText(getString(StringIds.batch_video_cancel));
        cancel.setGravity(Gravity.CENTER_VERTICAL);
        cancel.setOnClickListener(this::onBackClick3);
        Toolbar.LayoutParams lp = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.setMarginStart(AppUtils.dpToPx(15));
        lp.width = AppUtils.dpToPx(87);
        lp.height = AppUtils.dpToPx(36);
        cancel.setLayoutParams(lp);
        toolbar.addView(cancel);
    }

    /**
     * Scrolls to the first name whose initial matches. The initial is the uppercased first pinyin
     * letter, or "#" for an empty nickname. If no name matches, the list does not move.
     */
    private void scrollToLetter(String letter) {
        for (int i = 0; i < nameAdapter.getData().size(); i++) {
            BatchNameItem item = nameAdapter.getData().get(i);
            String itemLetter = TextUtils.isEmpty(item.getNickName()) ? "#" : PinyinUtils.toPinyin(item.getNickName()).substring(0, 1).toUpperCase();
            if (itemLetter.equals(letter)) {
                nameLayoutManager.scrollToPositionWithOffset(i, 0);
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    ///////////////////////////////////////////////////////////////////////////
    // 返回监听
    ///////////////////////////////////////////////////////////////////////////
    private void onBackClick3(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Asks before leaving only in default mode with joined items; other cases use normal back
        // handling.
        if (TextUtils.equals(presenter.getMode(), TYPE_DEFAULT) && !CollectionUtils.isEmpty(presenter.getEditItems())) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(StringIds.batch_video_exit_tip);
            dialogBuilder.setPositiveButton(StringIds.dialog_exit, (dialog, which) -> {
                onExitConfirmed(dialog, which);
            });
            dialogBuilder.setNegativeButton(StringIds.dialog_cancel, (dialog, which) -> {
            });
            dialogBuilder.show();
        } else {
            super.onBackPressed();
        }
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Add-student returns reload the class's children whatever the result code is.
        if (requestCode == 103) {
            ToastHelper.getInstance().showShortToast(this, StringIds.batch_video_student_refresh);
            showLoadingDialog();
            presenter.loadChildrenOfClass(classId);
        } else {
            if (resultCode != RESULT_OK) {
                return;
            }
            switch (requestCode) {
                case CODE_CHECK:
                    // The preview screen returns the chosen paths through StashHolder. The
                    // selected list is rebuilt from grid items whose path is among them, and only
                    // those rows are rebound.
                    List<String> list = StashHolder.takeItems();
                    presenter.getSelectedVideos().clear();
                    for (int i = 0; i < videoAdapter.getData().size(); i++) {
                        if (list.contains(videoAdapter.getData().get(i).getPhotoInfo().getPath())) {
                            presenter.getSelectedVideos().add(videoAdapter.getData().get(i));
                            videoAdapter.notifyItemChanged(i, 1);
                        }
                    }
                    break;
                // A different class clears grid selection marks, updates classId and title, and
                // saves it as current unless in modify mode. personLoaded is set so the next
                // person list loads videos only if the grid is empty.
                case 102:
                    String id = data.getStringExtra("classId");
                    if (!TextUtils.equals(classId, id)) {
                        showLoadingDialog();
                        for (BatchVideoItem videoItem : videoAdapter.getData()) {
                            if (videoItem.isSelected()) {
                                videoItem.setSelected(false);
                            }
                        }
                        classId = data.getStringExtra("classId");
                        loadPersonNames();
                        // 修改不保存
                        if (!TextUtils.equals(presenter.getMode(), TYPE_MODIFY)) {
                            DataCenter.getAccountStorage().setCurrentClassId(classId);
                        }
                        personLoaded = true;
                        resetSelection();
                        presenter.loadChildrenOfClass(classId);
                    }
                    break;
            }
        }
    }

    /**
     * The class id is kept even on failure, so add-student and class switching still refer to it.
     */
    @Override
    public void getPersonFail(String classId) {
        this.classId = classId;
        runOnUiThread(this::showEmptyState);
    }

    /**
     * Wraps the superclass call with the tracing library's start and end hooks; the lifecycle
     * overrides below do the same for their own events.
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
