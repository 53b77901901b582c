/*
 * Builds the settings screen. onInitData wires the rows to click handlers, loads two toggles from
 * the per-account UserConfig, and shows either the sample-download row or the general-settings
 * block depending on the account type. onStart refreshes the publish-mode label each time the
 * screen becomes visible. Toggle changes are written straight back to UserConfig, and some also
 * post an EventBus event. The update check first asks for write-storage permission, then fetches
 * the newest version over Retrofit on an IO thread and shows UpdateDialog on the main thread when
 * that version is newer. The class card label follows the current-entity LiveData and is reloaded
 * off the UI thread.
 */
package com.soldelix.appcommon.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.ui.res.LayoutRes;
import app.ui.res.StringRes;
import app.ui.res.StyleIds;
import app.ui.res.ViewIds;
import app.ui.res.dialog.SampleDownloadDialog;
import app.update.UpdateDialog;
import app.config2.UserConfig;
import app.data.local.AccountInfo;
import app.base.kit.core.event.StorageGrantedEvent;
import app.base.kit.core.event.UploadLogEvent;
import app.util.AppProperties;
import app.util.AppUtils;
import com.alibaba.android.arouter.launcher.ARouter;

import com.soldelix.appcommon.ui.path.IdentifySettingActivity;
import com.soldelix.appcommon.ui.reportlog.NewUploadLogActivity;
import com.soldelix.bizgroup.storage.GroupConfigDao;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.network.NetworkStatusEvent;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.activities.AppActivity;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class SettingActivity extends AppActivity implements View.OnClickListener {
    /**
     * Set in checkForUpdate's onNext only when the server version is newer than the local one; it
     * stays null otherwise.
     */
    private UpdateDialog updateDialog;
    /**
     * Per-account preference store that seeds the toggles and is written by their listeners. It is
     * assigned in onInitData, so the listeners depend on that having run.
     */
    private UserConfig settingsStore;
    private ToggleButton cellularSyncToggle;
    private ToggleButton highQualityToggle;
    /**
     * onStart dereferences this, so it relies on onInitData having assigned it first.
     */
    private GroupConfigDao groupConfigDao;

    @SuppressLint("CheckResult")
    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(LayoutRes.activitySetting);
        initToolbar();
        setToolbarTitle(getString(StringRes.settingTitle));

        groupConfigDao = StorageManager.getInstance().getConfigDao();
        settingsStore = DataCenter.getAccountStorage().getUserConfig();
        TextView clearLogTv = findViewById(ViewIds.clearLogText);
        TextView versionTv = findViewById(ViewIds.versionText);
        clearLogTv.setOnClickListener(this::showUploadLogDialog);
        versionTv.setText(getString(StringRes.appName) + getString(StringRes.versionFormat, AppUtils.getVersionName(this)));

        TextView addressTv = findViewById(ViewIds.helpGuideText);
        TextView questionTv = findViewById(ViewIds.helpQuestionText);

        addressTv.getPaint().setUnderlineText(true);
        addressTv.setOnClickListener(this::openHelpPage7);

        questionTv.getPaint().setUnderlineText(true);
        questionTv.setOnClickListener(this::openHelpPage8);

        // The debug row and the face-setting row share debugTapCount and tapResetHandler, so taps
        // on either row add to the same count.
        findViewById(ViewIds.debugEntry).setOnClickListener(this::onDebugTapEnable);
        findViewById(ViewIds.faceSettingEntry).setOnClickListener(this::onFaceSettingTapped);
        findViewById(ViewIds.keepAliveEntry).setOnClickListener(this::openKeepAlive);
        findViewById(ViewIds.sampleEntry).setOnClickListener(this::showConfirmDialog);

        TextView modifyTv = findViewById(ViewIds.checkUpdateText);
        TextView uploadLogTv = findViewById(ViewIds.uploadLogText);

        TextView idSetting = findViewById(ViewIds.identifySettingText);
        ImageView talking = findViewById(ViewIds.identifySettingArrow);
        TextView speedUpTv = findViewById(ViewIds.autoDiscernText);
        ImageView idCardSetting = findViewById(ViewIds.autoDiscernArrow);
        TextView autoDiscernTv = findViewById(ViewIds.uploadQualityText);

        cellularSyncToggle = findViewById(ViewIds.cellularSyncToggle);
        highQualityToggle = findViewById(ViewIds.highQualityToggle);

        modifyTv.setOnClickListener(this);
        uploadLogTv.setOnClickListener(this);
        idSetting.setOnClickListener(this);
        autoDiscernTv.setOnClickListener(this);
        speedUpTv.setOnClickListener(this);

        ConstraintLayout autoDiscernLayout = findViewById(ViewIds.generalSettingLayout);

        // The listener is attached before setChecked, so a stored true fires onCellularToggled
        // during seeding, which re-saves the value and posts a NetworkStatusEvent.
        cellularSyncToggle.setOnCheckedChangeListener(this::onCellularToggled);
        cellularSyncToggle.setChecked(settingsStore.isCellularSyncEnabled());

        highQualityToggle.setOnCheckedChangeListener(this::onQualityToggled);
        // Key 59 holds 1 for on and 0 for off, with 0 as the default. As with the cellular toggle,
        // a stored 1 fires onQualityToggled during seeding and writes 1 back.
        highQualityToggle.setChecked(settingsStore.getInt(59, 0) == 1);

        AccountInfo accountInfo = DataCenter.getInstance().getAccount();
        // Type 1 accounts get the sample-download row and its divider but lose the
        // general-settings block. Any other type, or no account at all, gets the reverse.
        if (accountInfo != null && accountInfo.getType() == 1) {
            findViewById(ViewIds.sampleEntry).setVisibility(View.VISIBLE);
            findViewById(ViewIds.sampleEntryDivider).setVisibility(View.VISIBLE);
            autoDiscernLayout.setVisibility(View.GONE);
        } else {
            autoDiscernLayout.setVisibility(View.VISIBLE);
            findViewById(ViewIds.sampleEntry).setVisibility(View.GONE);
            findViewById(ViewIds.sampleEntryDivider).setVisibility(View.GONE);
        }

        // The identify-setting text and its arrow are hidden for every account, while the
        // auto-discern row and its arrow are shown.
        idSetting.setVisibility(View.GONE);
        talking.setVisibility(View.GONE);
        idCardSetting.setVisibility(View.VISIBLE);
        speedUpTv.setVisibility(View.VISIBLE);

        // initAutoGotoCameraToggle attaches its listener after setChecked, so unlike the two
        // toggles above it does not fire while being seeded.
        initUserCard();
        initAutoGotoCameraToggle();
    }

    // 一秒内没有新的点击时重置连续点击计数
    @SuppressLint("HandlerLeak")
    private Handler tapResetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any message clears the count. Callers remove earlier messages and post a new one
            // delayed by 1000 ms, so the count survives only while taps arrive less than a second
            // apart.
            debugTapCount = 0;
        }
    };

    /**
     * Shared by onFaceSettingTapped and onDebugTapEnable. It is changed only from click callbacks
     * and from tapResetHandler, which is created with the no-argument constructor on the thread
     * that builds the activity.
     */
    private int debugTapCount = 0;

    /**
     * 人脸灌库页面
     */
    private void onFaceSettingTapped(View view) {
        // 连续点击超过七次后，跳转到人脸灌库页面
        debugTapCount++;
        // Dropping pending messages before reposting restarts the one-second window on each tap.
        // For example, an eighth tap within a second of the seventh makes the count 8, which is
        // greater than 7, and navigates.
        tapResetHandler.removeCallbacksAndMessages(null);
        tapResetHandler.sendEmptyMessageDelayed(1, 1000);
        if (debugTapCount > 7) {
            ARouter.getInstance()
                    .build("/biz/faceSetting").navigation(this);
            // Reset right away so the next tap starts a fresh sequence instead of navigating
            // again.
            debugTapCount = 0;
        }
    }

    private void onDebugTapEnable(View view) {
        // 连续点击超过七次后，开启调试模式
        debugTapCount++;
        tapResetHandler.removeCallbacksAndMessages(null);
        tapResetHandler.sendEmptyMessageDelayed(1, 1000);
        // Needs eight taps, each within a second of the previous one. A tap on the face-setting
        // row in between also counts toward the total.
        if (debugTapCount > 7) {
            AppProperties.getInstance().setDebug(true);
            ToastHelper.getInstance().showText(this, "开启成功");
            debugTapCount = 0;
        }
    }

    private void openKeepAlive(View view) {
        startActivity(KeepAliveActivity.newIntent(this));
    }

    private void initAutoGotoCameraToggle() {
        ToggleButton autoGotoCameraTogle = findViewById(ViewIds.autoGotoCameraToggle);
        // Checked only when getMode returns 2. The listener stores 2 when checked and 1 when
        // unchecked under key 54.
        autoGotoCameraTogle.setChecked(settingsStore.getMode() == 2);
        autoGotoCameraTogle.setOnCheckedChangeListener(this::onAutoGotoCameraChanged);
    }

    private void initUserCard() {
        View view = findViewById(ViewIds.classCard);
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(this::openClassSwitch);
        // The observer is bound to this activity's lifecycle. Each emitted value, including the
        // current one delivered when the observer becomes active, triggers a background reload of
        // the card label.
        DataCenter.getAccountStorage().getCurrentEntityLiveData().observe(
                this, this::onUserChanged);
    }

    private void showConfirmDialog(View view) {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
        builder.setTitle(StringRes.sampleDialogTitle);
        builder.setMessage(StringRes.sampleDialogMessage);
        builder.setPositiveButton(StringRes.sampleDialogConfirm, this::showNoticeDialog);
        builder.setNegativeButton(StringRes.cancel, (dialog, which) -> dialog.dismiss());
        Dialog dialog = builder.create();
        // Neither the back key nor an outside tap closes this dialog; only its two buttons do.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showNoticeDialog(DialogInterface dialog, int which) {
        // Closes the confirm dialog first so that only the download notice stays on screen.
        dialog.dismiss();
        Dialog noticeDialog = new SampleDownloadDialog(this);
        noticeDialog.setCanceledOnTouchOutside(false);
        noticeDialog.setOnDismissListener(DialogInterface::dismiss);
        noticeDialog.show();
    }

    private void onUserChanged(String uid) {
        // The uid argument is ignored; the label is rebuilt from getCurrentClassId instead.
        loadUserNameInBackground();
    }

    private void loadUserNameInBackground() {
        // Runs the database lookups on a ThreadManager worker instead of the main thread.
        ThreadManager.getInstance().execute(this::updateUserNameLabel);
    }

    /**
     * Returns without touching the label when no class is selected or the entity has no nickname,
     * so any earlier text stays visible. Otherwise it posts the update with runOnUiThread. For
     * example, a related entity nicknamed A and a class nicknamed B produce the label "A  B", with
     * two spaces between them.
     */
    private void updateUserNameLabel() {
        View layout = findViewById(ViewIds.classCard);
        String uid = DataCenter.getAccountStorage().getCurrentClassId();
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        EntityDao entityDao = DataCenter.getAccountStorage().getEntityDao();
        EntityInfo user = entityDao.findByUid(uid);
        EntityInfo userRole = entityDao.findFirstRelated(uid);
        if (user == null || TextUtils.isEmpty(user.getNickname())) {
            return;
        }
        runOnUiThread(() -> {
            TextView userNameLabel = layout.findViewById(ViewIds.classCardName);
            String name = user.getNickname();
            if (userRole != null && !TextUtils.isEmpty(userRole.getNickname())) {
                name = userRole.getNickname() + "  " + name;
            }
            userNameLabel.setText(name);
        });
    }

    /**
     * Opens a fixed help page in the in-app web view activity; openHelpPage8 does the same for a
     * second page.
     */
    private void openHelpPage7(View view) {
        startActivity(CommonWebViewActivity.newIntentWithUrl(this,
                "https://help.example/#/help7-memory"));
    }


    private void openHelpPage8(View view) {
        startActivity(CommonWebViewActivity.newIntentWithUrl(this,
                "https://help.example/#/help8-memory"));
    }

    /**
     * Shows the loading dialog before subscribing and dismisses it in both onNext and onError;
     * onComplete does nothing.
     */
    @SuppressLint("CheckResult")
    private void checkForUpdate() {
        showLoadingDialog();
        RetrofitClient.instance().createApiService(EntityService.class)
                .getNewVersion()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<EntityService.UpdateResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        dismissLoadingDialog();
                        ToastHelper.getInstance().show(SettingActivity.this, StringRes.checkUpdateFailed);
                    }

                    @Override
                    public void onNext(EntityService.UpdateResponse value) {
                        dismissLoadingDialog();
                        // Compares the local version code with the server's field n parsed as a
                        // double. For example, a local code of 120 with n = "121" shows the
                        // dialog, while n = "120" shows the latest-version toast.
                        if (AppUtils.getVersionCode(SettingActivity.this) < Double.parseDouble(value.n)){
                            updateDialog = new UpdateDialog(SettingActivity.this, StyleIds.themeFullScreenStyle, value);
                            updateDialog.setCanceledOnTouchOutside(false);
                            updateDialog.setCancelable(false);
                            updateDialog.show();
                            try {
                                // Sizes the window after show() to 85% of the screen width; for
                                // example, a 1080 px wide screen gives 918 px. A null window is
                                // only logged.
                                updateDialog.getWindow().setLayout((int)(AppUtils.getScreenWidth()*0.85), ViewGroup.LayoutParams.WRAP_CONTENT);
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        } else {
                            ToastHelper.getInstance().show(SettingActivity.this, StringRes.latestVersion);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 is shared with the permission settings screen opened by
        // requestStoragePermission. Only a RESULT_OK result that carries data is treated as a
        // class choice.
        if (resultCode == RESULT_OK && data != null
                && requestCode == 100) {

            // 获取选中的班级 ID
            String resultClassId = data.getStringExtra("classId");
            // 切换班级
            DataCenter.getAccountStorage().setCurrentClassId(resultClassId);
        }
    }

    private void openClassSwitch(View view) {
        // 跳转到班卡更换页
        String uid = DataCenter.getAccountStorage().getCurrentClassId();
        // Passes the current class id and type 3 to the switcher and waits for its result under
        // request code 100, which onActivityResult handles.
        ARouter.getInstance()
                .build("/biz/switchClass")
                .withString("classId", uid)
                .withInt("type", 3)
                .navigation(this, 100);
    }

    @Override
    public void onClick(View v) {
        // The instrumentation enter and exit calls bracket the dispatch, and no branch returns
        // early, so the exit call always runs.
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == ViewIds.checkUpdateText) {
            // The update check runs only after write-storage permission is granted. A denial shows
            // a dialog that offers the app's settings page.
            com.yanzhenjie.permission.AndPermission.with(this).runtime().permission("android.permission.WRITE_EXTERNAL_STORAGE").onGranted(this::onStoragePermissionGranted)
                    .onDenied(this::showPermissionDenied).start();
        } else if (id == ViewIds.uploadLogText) {
            openUploadLog();
        } else if (id == ViewIds.identifySettingText) {
            startActivity(new Intent(this, IdentifySettingActivity.class));
        } else if (id == ViewIds.uploadQualityText) {
            startActivity(new Intent(this, SetUploadQualityActivity.class));
        } else if (id == ViewIds.autoDiscernText) {
            ARouter.getInstance().build("/appcommon/autoDiscern")
                    .navigation(this);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    private void showPermissionDenied(List<String> data) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(StringRes.storagePermissionDenied);
        builder.setPositiveButton(StringRes.goToSettings, this::requestStoragePermission);
        builder.show();
    }

    private void requestStoragePermission(DialogInterface dialogInterface, int i) {
        // Opens the app's system permission settings with request code 100, the same code
        // onActivityResult checks for class switching.
        com.yanzhenjie.permission.AndPermission.with(this).runtime().setting().start(100);
    }

    @SuppressLint("CheckResult")
    private void openUploadLog() {
        startActivity(new Intent(this, NewUploadLogActivity.class));
    }

    private void onStoragePermissionGranted(List<String> data) {
        // A guide choice of 1 is changed to 2 and a StorageGrantedEvent is posted, so the event
        // fires at most once for that stored value. Any other value skips straight to the update
        // check.
        if (DataCenter.getAccountStorage().getUserConfig().getGuideChoice() == 1){
            DataCenter.getAccountStorage().getUserConfig().setGuideChoice(2);
            org.greenrobot.eventbus.EventBus.getDefault().post(new StorageGrantedEvent());
        }
        checkForUpdate();
    }

    @Override
    protected void onStart() {
        // The instrumentation start hook runs before super.onStart, and the end hook runs after
        // the label has been set.
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        // 设置发布方式
        TextView publishModeTv = findViewById(ViewIds.publishModeText);
        // Read again on every start so the label matches the stored mode. Values other than 0, 1
        // or 2 leave the existing text unchanged.
        switch (groupConfigDao.getPublishMode()){
            case 0:
                publishModeTv.setText(StringRes.publishModeFirst);
                break;
            case 1:
                publishModeTv.setText(StringRes.publishModeSecond);
                break;
            case 2:
                publishModeTv.setText(StringRes.publishModeThird);
                break;
            default:
                break;
        }
        NBSAppInstrumentation.activityStartEndIns();

    }

    private void onQualityToggled(CompoundButton buttonView, boolean isChecked) {
        // Written and committed on every change, using the same 1/0 encoding that onInitData reads
        // back.
        settingsStore.setInt(59, isChecked ? 1 : 0);
        settingsStore.commit();
    }

    private void onAutoGotoCameraChanged(CompoundButton buttonView, boolean isChecked) {
        com.winom.olog.Log.debug("SettingActivity", "onAutoGotoCameraChanged: " + isChecked);
        // Stores 2 when checked and 1 when unchecked, matching the getMode() == 2 check in
        // initAutoGotoCameraToggle.
        settingsStore.setInt(54, isChecked ? 2 : 1);
        settingsStore.commit();
    }

    private void onCellularToggled(CompoundButton buttonView, boolean isChecked) {
        settingsStore.setCellularSyncEnabled(isChecked);
        // After saving through its own setter, posts NetworkStatusEvent(true) on the default
        // EventBus so subscribers can react to the new cellular setting.
        org.greenrobot.eventbus.EventBus.getDefault().post(new NetworkStatusEvent(true));
    }

    private void showUploadLogDialog(View view) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(StringRes.logDialogTitle);
        builder.setMessage(StringRes.logDialogMessage);
        // Confirming posts an UploadLogEvent on the default EventBus for subscribers to perform
        // the upload; the activity does no upload work itself.
        builder.setPositiveButton(StringRes.logDialogConfirm, ((dialog, which) -> {
            UploadLogEvent uploadLogEvent = new UploadLogEvent();
            org.greenrobot.eventbus.EventBus.getDefault().post(uploadLogEvent);
            dialog.dismiss();
        }));
        builder.setNegativeButton(StringRes.cancel, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

}
