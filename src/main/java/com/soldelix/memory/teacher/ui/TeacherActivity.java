/*
 * Hosts the five-tab home screen: a bottom bar switches among fragments that are built on first
 * use, cached in a five-slot array and tagged with their index, with the camera tab shown
 * fullscreen. onInitView relies on the settings, guideDialog and trialView fields set in
 * onInitData, so onInitData has to run first; the sample-download prompt then ends in
 * selectInitialTab, which restores the saved tab and starts the version check. Leaving the camera
 * tab while photos are unpublished is held back by a three-way dialog. Main-thread EventBus
 * handlers hide the tab bar, jump to the camera or album tab and update the new-count label, and
 * TeacherPresenter supplies the gallery new count.
 */
package com.soldelix.memory.teacher.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.soldelix.bizgroup.guide.GuideDialogManager;
import com.soldelix.bizgroup.share.SampleDownloads;
import com.soldelix.bizteacher.ui.group.home.HomeFragment;
import com.soldelix.bizteacher.ui.publish.handle.HandlePhotoActivity;
import com.soldelix.camera.ui.CameraFragment;
import com.soldelix.memory.R;
import com.soldelix.memory.teacher.common.mine.MineFragment;
import com.soldelix.memory.teacher.entry.SplashActivity;
import com.soldelix.memory.teacher.ui.clazz.ClassProgramFragment;
import com.soldelix.memory.teacher.ui.tool.ToolFragment;
import com.soldelix.memory.teacher.widget.DragTrialView;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.network.NetworkChangeRecever;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BackPressHandler;
import com.soldelix.tonot.uibase.PageFragment;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.dialog.StatusDialog;
import com.soldelix.tonot.uibase.tools.TapGestureListener;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.ui.res.dialog.SampleDownloadDialog;
import app.update.UpdateDialog;
import app.events.EventPoster;
import lib.app.common.base.bus.EnterCameraEvent;
import app.data.local.AccountInfo;
import app.config2.UserConfig;
import lib.app.common.base.events.AlbumDoubleTapEvent;
import lib.app.common.base.events.CameraPhotosClearedEvent;
import lib.app.common.base.events.NewVersionEvent;
import app.model2.SelectionHolder;
import app.model2.ToggleHolder;
import app.statistics.StatisticsUploader;
import app.util.AppUtils;
import app.face.group.FaceGroupManager;
import app.ui.dialog.ExplainDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Reachable through ARouter at "/app/home"; the NBS annotation and the lifecycle overrides at the
 * end report timings to the monitoring agent.
 */
@Route(path = "/app/home")
@NBSInstrumented
public class TeacherActivity extends MvpActivity<TeacherPresenter> implements TeacherView {

    public NBSTraceUnit _nbs_trace;

    private View tabLayout;
    private DragTrialView trialView;
    private TextView albumTab;
    private ImageView albumNewBadge;
    private TextView newCountText;
    private TextView memoryTab;
    private TextView cameraTab;
    private TextView toolTab;
    private TextView meTab;
    /**
     * Tab labels in index order 0 to 4 (album, memory, camera, tool, me); updateTabSelection
     * relies on list position equalling the tab index.
     */
    private List<TextView> tabViews;

    /**
     * Slot i holds the fragment for tab i and stays null until getFragment first asks for it.
     */
    private Fragment[] fragments = new Fragment[5];
    /**
     * -1 means no tab has been shown yet, so the first showTab has nothing to hide.
     */
    private int currentPos = -1;
    /**
     * Guards against stacking a second leave-camera dialog while one is already open.
     */
    private boolean cameraDialogShowing;
    /**
     * True from the moment the leave-camera dialog opens until a button is chosen; if it is still
     * true when the dialog is dismissed, no button was used, and that is reported as
     * LeaveCameraClose.
     */
    private boolean leaveCameraPending;

    /**
     * Only the leave-camera dialog is stored here, so onDestroy can close it if it is still
     * showing.
     */
    private ConfirmDialog dialog;

    /**
     * Bundle kept from onInitData and read by selectInitialTab, which may run only later, after a
     * dialog closes.
     */
    private Bundle savedState;
    /**
     * Set by the first back press and cleared 2000 ms later; a second press inside that window
     * leaves to the launcher.
     */
    private boolean exitPending;
    private UserConfig settings;

    private StatusDialog guideDialog;
    private boolean guideDismissed;

    private NetworkChangeRecever networkReceiver;

    /**
     * Maps the saved "current_pos" back to its tab view and clicks it, so currentPos and the
     * fragments are set through the usual tab path; a missing bundle or a value outside 0 to 4
     * (e.g. -1 saved before any tab showed) falls back to the album tab. The version check runs
     * from here, so every path that ends here also checks for an update.
     */
    private void selectInitialTab() {
        TextView targetTab = albumTab;
        if (savedState != null) {
            int pos = savedState.getInt("current_pos", 0);
            if (pos == 1) {
                targetTab = memoryTab;
            } else if (pos == 3) {
                targetTab = toolTab;
            } else if (pos == 4) {
                targetTab = meTab;
            } else if (pos == 0) {
                targetTab = albumTab;
            } else if (pos == 2) {
                targetTab = cameraTab;
            }
        }
        onTabClick(targetTab);
        fetchNewVersion();
    }

    /**
     * Goes straight to tab selection unless the account is on trial (ontrial == 1) and the sample
     * download has not yet succeeded; otherwise shows a non-cancelable prompt whose two buttons
     * both lead to selectInitialTab, directly or once the download dialog is dismissed.
     */
    private void checkSampleDownload() {
        AccountInfo account = DataCenter.getInstance().getAccount();
        if (account == null || account.getOntrial() != 1 || SampleDownloads.getSampleDownloadable().isSucceed()) {
            selectInitialTab();
            return;
        }
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
        builder.setTitle(R.string.download_sample_title);
        builder.setMessage(R.string.download_sample_hint);
        builder.setPositiveButton(R.string.download_sample_download, this::onSampleDownloadClick);
        builder.setNegativeButton(R.string.str_cancel, this::onSampleCancelClick);
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Returns the fragment for a tab index, looking first in the array, then in the
     * FragmentManager by its index tag, which finds fragments the system has recreated, and only
     * then building a new one; index 1 reaches the final else and gets a ClassProgramFragment.
     */
    private Fragment getFragment(int index, boolean hiding) {
        // Only the tab being shown sets the window: fullscreen for the camera tab (2), otherwise
        // fullscreen is cleared and the status bar turns white with dark icons.
        if (!hiding) {
            if (index != 2) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().setStatusBarColor(AppUtils.getColor(R.color.white));
                getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        if (fragments[index] != null) {
            return fragments[index];
        }
        // The tag is String.valueOf(index), the same tag showTab passes when adding, so both
        // lookups stay in step.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(String.valueOf(index));
        if (fragment != null) {
            fragments[index] = fragment;
            return fragment;
        }
        PageFragment page = null;
        if (index != 0) {
            if (index != 2) {
                if (index != 3) {
                    if (index != 4) {
                        page = new ClassProgramFragment();
                    } else {
                        page = new MineFragment();
                    }
                } else {
                    page = new ToolFragment();
                }
            } else {
                page = new CameraFragment();
            }
        } else {
            page = new HomeFragment();
        }
        fragments[index] = page;
        return page;
    }

    /**
     * Hides the current fragment and shows or adds the target in one transaction; the old tab is
     * fetched with hiding true so only the target decides the window flags.
     * commitAllowingStateLoss lets the switch go through even after state is saved, the commit is
     * skipped while finishing, and currentPos is updated either way.
     */
    private void showTab(int index) {
        updateTabSelection(index);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentPos >= 0) {
            Fragment fragment = getFragment(currentPos, true);
            if (fragment != null) {
                transaction.hide(fragment);
            }
        }
        Fragment targetFragment = getFragment(index, false);
        if (targetFragment != null) {
            if (!targetFragment.isAdded()) {
                transaction.add(R.id.container, targetFragment, String.valueOf(index));
            } else {
                transaction.show(targetFragment);
            }
        }
        if (!isFinishing()) {
            transaction.commitAllowingStateLoss();
        }
        currentPos = index;
    }

    /**
     * Does nothing when the camera tab is already shown. The event is posted sticky, so a
     * subscriber that registers afterwards still receives it, and the switch goes through
     * onTabClick, which keeps the leave-tab checks in force.
     */
    private void goToCamera(boolean forceGo) {
        if (currentPos == 2) {
            return;
        }
        EventBus.getDefault().postSticky(new EnterCameraEvent());
        onTabClick(cameraTab);
    }

    /**
     * Replaces the prompt with the download dialog; tab selection waits until that dialog is
     * dismissed.
     */
    private void onSampleDownloadClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Dialog downloadDialog = new SampleDownloadDialog(this);
        downloadDialog.setCanceledOnTouchOutside(false);
        downloadDialog.setOnDismissListener(this::onTabDialogDismissed);
        downloadDialog.show();
    }

    private void onSampleCancelClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        selectInitialTab();
    }

    private void onCameraTabClick(View view) {
        goToCamera(true);
    }

    /**
     * Status 0 records the guide as dismissed both in the field and in settings, so onInitData
     * reads it as dismissed on later launches; status 1 shows it again for the tool tab. Any other
     * status is ignored.
     */
    private void onGuideClick(int status) {
        if (status == 0) {
            guideDismissed = true;
            settings.setGuideDismissed(true);
            guideDialog.dismiss();
        } else if (status == 1) {
            guideDialog.showStatus(toolTab, 0);
            guideDialog.show();
        }
    }

    /**
     * Parses the server version string n as a double and compares it to the local version code;
     * e.g. n = "120" against code 118 posts NewVersionEvent. The dialog then opens only if no
     * version was skipped (0) or the skipped one is lower, e.g. 119 < 120. An unparseable n throws
     * inside the subscriber, and RxJava routes that to the empty error consumer in
     * fetchNewVersion.
     */
    private void handleUpdateResponse(EntityService.UpdateResponse response) throws Exception {
        if (Double.parseDouble(response.n) > AppUtils.getVersionCode(this)) {
            EventBus.getDefault().post(new NewVersionEvent());
            if (DataCenter.getAccountStorage().getUserConfig().getSkippedVersion() == 0 || DataCenter.getAccountStorage().getUserConfig().getSkippedVersion() < Double.parseDouble(response.n)) {
                UpdateDialog updateDialog = new UpdateDialog(this, R.style.MyDialogStyle, response);
                updateDialog.setCanceledOnTouchOutside(false);
                updateDialog.setCancelable(false);
                updateDialog.show();
                // An update state already at 2 is kept; any other value becomes 1.
                if (DataCenter.getAccountStorage().getUserConfig().getUpdateState() != 2) {
                    DataCenter.getAccountStorage().getUserConfig().setUpdateState(1);
                }
                // The window is resized to 85% of screen width after show(); a missing window ends
                // in the catch instead of a crash.
                try {
                    updateDialog.getWindow().setLayout((int) (AppUtils.getScreenWidth() * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void onTabDialogDismissed(DialogInterface dialogInterface) {
        selectInitialTab();
    }

    private void resetExitPending() {
        exitPending = false;
    }

    private void onTrialConfirm(DialogInterface dialog, int which) {
        postStatusEvent();
        dialog.dismiss();
    }

    private void onUploadListClick(DialogInterface dialog, int which) {
        com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/biz/uploadList").navigation(this);
        dialog.dismiss();
    }

    /**
     * Clearing leaveCameraPending before dismiss keeps onLeaveDialogDismissed from also reporting
     * LeaveCameraClose. Opens the grouped gallery from the camera session's start time and leaves
     * the camera tab selected.
     */
    private void onLeaveCameraSee(DialogInterface dialog, int which) {
        StatisticsUploader.report("LeaveCameraGoPublish");
        leaveCameraPending = false;
        com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/biz/galleryGrouped").withLong("start", settings.getCameraStartTime()).navigation(this);
        dialog.dismiss();
    }

    /**
     * targetTab is the tab the user tapped, captured when the dialog was built. Sets the stored
     * photo count to 0 and posts CameraPhotosClearedEvent before switching, so the next onTabClick
     * away from the camera will not ask again.
     */
    private void onLeaveCameraGoHome(int targetTab, DialogInterface dialog, int which) {
        StatisticsUploader.report("LeaveCameraCloseGoHome");
        leaveCameraPending = false;
        settings.setCameraPhotoCount(0);
        EventBus.getDefault().post(new CameraPhotosClearedEvent());
        showTab(targetTab);
        dialog.dismiss();
    }

    /**
     * While face grouping is running and not waiting for an image, only a toast appears instead of
     * the photo-handling screen; in both cases the camera tab stays selected and the photo count
     * is unchanged.
     */
    private void onLeaveCameraDelete(DialogInterface dialogInterface, int which) {
        leaveCameraPending = false;
        StatisticsUploader.report("LeaveCameraCloseGoDelete");
        if (FaceGroupManager.getInstance().isStarted() && !FaceGroupManager.getInstance().isWaitingForImage()) {
            ToastHelper.getInstance().showShortToast(this, R.string.group_menu_tip);
            dialogInterface.dismiss();
            return;
        }
        startActivity(HandlePhotoActivity.newIntent(this));
        dialogInterface.dismiss();
    }

    /**
     * Runs on every dismissal, including the ones after a button; only a dismissal without a
     * button choice still has leaveCameraPending set. Clearing cameraDialogShowing lets the dialog
     * open again on the next tap.
     */
    private void onLeaveDialogDismissed(DialogInterface dialogInterface) {
        if (leaveCameraPending) {
            StatisticsUploader.report("LeaveCameraClose");
        }
        cameraDialogShowing = false;
    }

    /**
     * Marks only the label at index as selected; -1 or any index above 4 deselects all five.
     */
    private void updateTabSelection(int index) {
        for (int i = 0; i < tabViews.size(); i++) {
            TextView view = tabViews.get(i);
            if (view != null) {
                view.setSelected(i == index);
            }
        }
    }

    /**
     * Fetches the latest version on the IO scheduler and handles the result on the main thread,
     * because handleUpdateResponse shows a dialog; request errors go to the empty consumer and are
     * dropped.
     */
    @SuppressLint("CheckResult")
    private void fetchNewVersion() {
        RetrofitClient
                .instance()
                .createApiService(EntityService.class)
                .getNewVersion()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::handleUpdateResponse, io.reactivex.internal.functions.Functions.emptyConsumer());
    }

    private void postStatusEvent() {
        SelectionHolder holder = new SelectionHolder();
        EventBus.getDefault().post(holder);
    }

    /**
     * Opened from the trial view's exit button; only the positive button posts the event, through
     * onTrialConfirm.
     */
    @SuppressLint("CheckResult")
    private void showTrialFinishDialog() {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
        builder.setTitle(R.string.str_trial_finish_title);
        builder.setPositiveButton(R.string.str_confirm, this::onTrialConfirm);
        builder.setNegativeButton(R.string.str_cancel, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * Maps the clicked view id to a tab index, with any other id falling back to 0 (album), and
     * ignores a tap on the tab already shown. When leaving the camera with a stored photo count
     * above 0, the switch waits on the dialog: see opens the gallery, cancel clears the count and
     * switches, delete opens photo handling.
     */
    private void onTabClick(View view) {
        int id = view.getId();
        int targetTab = 0;
        switch (id) {
            case R.id.tv_album:
                targetTab = 0;
                break;
            case R.id.tv_memory:
                targetTab = 1;
                break;
            case R.id.tv_camera:
                targetTab = 2;
                break;
            case R.id.tv_tool:
                targetTab = 3;
                break;
            case R.id.tv_me:
                targetTab = 4;
                break;
        }
        if (targetTab == currentPos) {
            return;
        }
        if (currentPos == 2) {
            int remaining = settings.getCameraPhotoCount();
            if (remaining > 0) {
                // Leaving the camera with unpublished photos: ask what to do with them first
                if (!cameraDialogShowing) {
                    cameraDialogShowing = true;
                    leaveCameraPending = true;
                    ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
                    builder.setCloseIcon(true);
                    builder.setFullscreen(true);
                    builder.setTitle(R.string.str_camera_photo_not_publish_title);
                    builder.setPositiveButton(R.string.str_camera_photo_not_publish_see, this::onLeaveCameraSee);
                    // Copied into a local that is never reassigned so the lambda can capture it;
                    // targetTab itself is reassigned in the switch.
                    int target = targetTab;
                    builder.setNegativeButton(R.string.str_camera_photo_not_publish_cancel, (dialog, which) -> onLeaveCameraGoHome(target, dialog, which));
                    builder.setNeutralButton(R.string.str_camera_photo_not_publish_go_delete, this::onLeaveCameraDelete);
                    // Stored in the field so onDestroy can dismiss it.
                    dialog = builder.create();
                    dialog.setOnDismissListener(this::onLeaveDialogDismissed);
                    dialog.show();
                }
                // Returns even when the dialog is already open, so repeated taps neither stack
                // dialogs nor switch tabs.
                return;
            }
        }
        showTab(targetTab);
    }

    /**
     * With no user id, onInitData returned before the views and settings were set, so this returns
     * too instead of using those null fields. Otherwise it registers a connectivity receiver
     * (released in onDestroy), shows the guide, starts the sample-download and tab-selection flow,
     * and schedules the class id update.
     */
    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        if (TextUtils.isEmpty(DataCenter.getInstance().getCurrentUid())) {
            finish();
            return;
        }

        networkReceiver = new NetworkChangeRecever();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkReceiver, intentFilter);

        // An intent extra "from" of 2 saves the guide as both dismissed and skipped, so it never
        // opens on this start.
        int from = getIntent().getIntExtra("from", 0);
        if (from == 2) {
            settings.setGuideDismissed(true);
            settings.setGuideSkipped(true);
            guideDismissed = true;
        }
        if (guideDialog != null && !guideDismissed) {
            guideDialog.showStatus(cameraTab, 1);
            guideDialog.show();
        }
        checkSampleDownload();
        AccountInfo account = DataCenter.getInstance().getAccount();
        // Trial accounts see the draggable exit view and a notice; the notice can open alongside
        // the sample-download prompt, since checkSampleDownload also needs ontrial == 1.
        if (account != null && account.getOntrial() == 1) {
            trialView.setVisibility(View.VISIBLE);
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
            builder.setTitle(R.string.str_trial_title);
            builder.setMessage(R.string.str_trial_content);
            builder.setGravity(Gravity.LEFT);
            builder.setPositiveButton(R.string.dialog_publish_ok, (dialog, which) -> dialog.dismiss());
            builder.create().show();
        }
        presenter.updateLastClassId();
    }

    /**
     * Sets the layout, binds the five tab labels and their listeners, registers with EventBus and
     * loads the user config; with no user id it opens SplashActivity and finishes instead. The
     * camera tab goes through onCameraTabClick and goToCamera, so EnterCameraEvent is posted
     * before switching.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        // Kept for selectInitialTab, which may run only after a dialog closes.
        savedState = savedInstanceState;
        setContentView(R.layout.activity_main);
        if (TextUtils.isEmpty(DataCenter.getInstance().getCurrentUid())) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }

        trialView = findViewById(R.id.tv_exit);
        albumTab = findViewById(R.id.tv_album);
        memoryTab = findViewById(R.id.tv_memory);
        cameraTab = findViewById(R.id.tv_camera);
        toolTab = findViewById(R.id.tv_tool);
        meTab = findViewById(R.id.tv_me);

        albumNewBadge = findViewById(R.id.iv_album_new);
        newCountText = findViewById(R.id.tv_new_count);

        albumTab.setOnClickListener(this::onTabClick);
        memoryTab.setOnClickListener(this::onTabClick);
        cameraTab.setOnClickListener(this::onCameraTabClick);
        toolTab.setOnClickListener(this::onTabClick);
        meTab.setOnClickListener(this::onTabClick);

        trialView.setOnExitClickListener(this::showTrialFinishDialog);

        // Order has to match the indices 0 to 4 that onTabClick and updateTabSelection use.
        tabViews = new ArrayList<>();
        tabViews.add(albumTab);
        tabViews.add(memoryTab);
        tabViews.add(cameraTab);
        tabViews.add(toolTab);
        tabViews.add(meTab);

        // The album tab also gets a gesture listener that treats a single tap as a normal tab
        // click and a double tap as an AlbumDoubleTapEvent.
        albumTab.setOnTouchListener(new TapGestureListener(this, new TapGestureListener.TapCallback() {
            @Override
            public void onSingleTapped() {
                onTabClick(albumTab);
            }

            @Override
            public void onDoubleTapped() {
                EventBus.getDefault().post(new AlbumDoubleTapEvent());
            }
        }));

        tabLayout = findViewById(R.id.cl_tab);
        EventBus.getDefault().register(this);
        settings = DataCenter.getAccountStorage().getUserConfig();
        // A guide state of 1 turns on the manager's guiding mode; the state is then set to 2, so
        // later launches do not turn it on again.
        if (settings.getGuideState() == 1) {
            GuideDialogManager.getInstance().setGuiding(true);
        }
        settings.setGuideState(2);
        guideDismissed = settings.isGuideDismissed();
        guideDialog = new StatusDialog(this);
        guideDialog.setOnStatusListener(this::onGuideClick);
    }

    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }

    /**
     * Called by TeacherPresenter with the sum of the two group counts since the report start time.
     */
    @Override
    public void getNewCountSuccess(int count) {
        GuideDialogManager.getInstance().showGalleryPrompt(count, this);
    }

    /**
     * Result code 109 runs tab selection again once storage write permission is held; without that
     * permission nothing happens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 109 && com.yanzhenjie.permission.AndPermission.hasPermissions(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            selectInitialTab();
        }
    }

    /**
     * The shown fragment gets the first chance to consume back if it implements BackPressHandler.
     * Otherwise the first press shows a toast and arms exitPending for 2000 ms, and a second press
     * in that window sends the launcher home intent, which leaves this activity alive instead of
     * finishing it.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = fragments[currentPos];
        if (fragment != null && fragment instanceof BackPressHandler && ((BackPressHandler) fragment).handleBackPressed()) {
            return;
        }
        if (!exitPending) {
            ToastHelper.getInstance().showShortToast(this, R.string.exit_confirm);
            exitPending = true;
            ThreadManager.getInstance().runOnMainThreadDelayed(this::resetExitPending, 2000);
        } else {
            Intent homeIntent = new Intent("android.intent.action.MAIN");
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            homeIntent.addCategory("android.intent.category.HOME");
            startActivity(homeIntent);
        }
    }

    /**
     * Stops face grouping and releases the receiver, the EventBus registration and any open
     * dialogs before super; networkReceiver is null when onInitView returned early, hence the
     * check.
     */
    @Override
    protected void onDestroy() {
        FaceGroupManager.getInstance().stopGrouping();
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
        EventBus.getDefault().unregister(this);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        GuideDialogManager.getInstance().dismissConfirmDialog();
        super.onDestroy();
    }

    /**
     * Lets other screens hide the bottom tab bar (flag true) and bring it back (false).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventPoster.BooleanEvent event) {
        if (event.flag) {
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * At explain-dialog state 1 the dialog is shown and the state moved to 2, so later intents
     * skip it; its window is widened to 85% of screen width after show().
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (DataCenter.getAccountStorage().getUserConfig().getExplainDialogState() == 1) {
            Dialog dialog = new ExplainDialog(this, R.style.MyDialogStyle);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            dialog.show();
            DataCenter.getAccountStorage().getUserConfig().setExplainDialogState(2);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout((int) (AppUtils.getScreenWidth() * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    /**
     * A pending multi-photo tip is consumed on each resume, but the dialog shows at most three
     * times in all: a stored count of 2 becomes 3 and shows, while a count of 3 shows nothing. Its
     * button opens the upload list.
     */
    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        if (DataCenter.getAccountStorage().getUserConfig().isMultiPhotoTipPending()) {
            DataCenter.getAccountStorage().getUserConfig().setMultiPhotoTipPending(false);
            int times = DataCenter.getAccountStorage().getUserConfig().getMultiPhotoTipCount();
            if (times < 3) {
                DataCenter.getAccountStorage().getUserConfig().setMultiPhotoTipCount(times + 1);
                ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
                builder.setTitle(R.string.str_multi_photo_text_title);
                builder.setMessage(R.string.str_multi_photo_text_desc);
                builder.setCloseIcon(true);
                builder.setPositiveButton(R.string.str_multi_photo_text_go, this::onUploadListClick);
                builder.create().show();
            }
        }
        NBSAppInstrumentation.activityResumeEndIns();
    }

    /**
     * Saves the shown tab for the next selectInitialTab; clearing savedState means a later
     * selectInitialTab in this instance falls back to the album tab.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("current_pos", currentPos);
        super.onSaveInstanceState(outState);
        savedState = null;
    }

    /**
     * Shows or hides the badge view next to the album tab (iv_album_new).
     */
    public void showToolRedPoint(Boolean show) {
        albumNewBadge.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected TeacherPresenter onCreatePresenter() {
        return new TeacherPresenter(this);
    }

    /**
     * Switches to the camera tab unless it is already shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventPoster.ToggleEvent event) {
        goToCamera(event.enabled);
    }

    /**
     * Writes the formatted index into the new-count label and shows the label only when the value
     * is positive; 0 or less hides it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventPoster.IndexEvent event) {
        int idx = event.index;
        newCountText.setText(AppUtils.formatCount(idx));
        if (idx > 0) {
            newCountText.setVisibility(View.VISIBLE);
        } else {
            newCountText.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the presenter for a background recount; the result comes back through
     * getNewCountSuccess.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventPoster.CancelEvent event) {
        presenter.loadNewCount();
    }

    /**
     * When enabled, goes to the album tab through onTabClick, so leaving the camera with photos
     * still brings up the dialog first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ToggleHolder event) {
        if (event.getEnabled()) {
            onTabClick(albumTab);
        }
    }

    /**
     * Status bar styling is set per tab in getFragment instead.
     */
    @Override
    protected boolean isStatusBarTinted() {
        return false;
    }

    /**
     * This and the lifecycle overrides below only wrap the super calls with the NBS agent's timing
     * and state hooks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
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
