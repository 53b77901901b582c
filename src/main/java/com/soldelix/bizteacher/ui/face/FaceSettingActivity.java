/*
 * Edits camera capture settings and a zoom value through text fields, and exports stored photos
 * into folders under the public "MemoryExport" directory. onInitView fills each field from a
 * CaptureSettings or FloatPreference value, and the save menu item parses every field and writes
 * it back. The preset button starts a background export that walks all groups, builds a folder for
 * each from class and member nicknames, and copies photos not already present, posting progress to
 * a dialog on the UI thread. The remaining lifecycle overrides wrap the superclass calls with
 * instrumentation hooks.
 */
package com.soldelix.bizteacher.ui.face;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.EditText;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.ui.setface.BaseFaceSettingActivity;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.winom.olog.Logger2;

import app.camera.settings.CaptureSettings;
import app.resource.IdRes;
import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.album.mix.FloatPreference;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@Route(path = "/biz/faceSetting")
@NBSInstrumented
public class FaceSettingActivity extends BaseFaceSettingActivity {

    private EditText detectCountField;
    private EditText scoreThresholdField;
    private EditText blurThresholdField;
    private EditText brightnessField;
    private EditText contrastField;
    private EditText sharpnessField;
    private EditText minSizeField;
    private EditText qualityField;
    private EditText scaleField;

    /**
     * Both are created fresh in onInitView; save writes back to these same instances.
     */
    private CaptureSettings faceConfig;
    private FloatPreference zoomConfig;
    public NBSTraceUnit _nbs_trace;

    @Override
    protected void onSettingsApplied() {
        super.onSettingsApplied();
        GroupDataManager.getInstance().clear();
    }

    @Override
    protected void onPresetButtonClick() {
        super.onPresetButtonClick();
        // Created and shown on the UI thread before the work starts; the horizontal style lets
        // setMax and setProgress show per-photo progress.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle("开始导出");
        progressDialog.show();

        // The runnable's body posts every dialog update through runOnUiThread; an exception
        // reaches the second callback, which logs it, dismisses the dialog and shows an "export
        // failed" toast.
        ThreadManager.getInstance().executeWithCallback(new Runnable() {
            @Override
            public void run() {
                EntityDao entityDao = DataCenter.getAccountStorage().getEntityDao();
                File exportFile = Environment.getExternalStoragePublicDirectory("MemoryExport");
                if (!exportFile.exists()) {
                    exportFile.mkdirs();
                }

                //分组
                GroupDao groupDao = GroupDataManager.getInstance().getFeatureHelper();
                PhotoDao groupDao1 = GroupDataManager.getInstance().getGroupDao();
                List<GroupMember> groupMembers = groupDao.getAllGroupsWithClass();
                // Sorted by class id in descending order, e.g. class ids 3, 7, 5 are exported as
                // 7, 5, 3, so groups of one class run together.
                Collections.sort(groupMembers, new Comparator<GroupMember>() {
                    @Override
                    public int compare(GroupMember o1, GroupMember o2) {
                        return o2.getClassId().compareTo(o1.getClassId());
                    }
                });

                // Entries appended after the sort are exported after every class group.
                GroupMember group0 = new GroupMember();
                group0.setGroupId(0);
                groupMembers.add(group0);
                GroupMember group1 = new GroupMember();
                group0.setGroupId(-2);
                groupMembers.add(group1);
                // The total includes the appended entries and is fixed before the loop.
                final int total = groupMembers.size();
                for (int i = 0; i < groupMembers.size(); i++) {
                    final int groupIndex = i;
                    // The title shows a 1-based index: for i = 0 with 12 entries it reads "group 1
                    // of 12".
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setTitle("开始导出: 第 " + (groupIndex + 1) + "组, 共 " + total + "组");
                        }
                    });
                    File photoParentFile;
                    GroupMember groupM = groupMembers.get(i);
                    // Positive ids go under a folder per class; other ids go straight under the
                    // export root.
                    if (groupM.getGroupId() > 0) {
                        String cName = entityDao.getNicknameByUid(groupM.getClassId());
                        if (TextUtils.isEmpty(cName)) {
                            cName = "未知班级";
                        }
                        File classFile = new File(exportFile, cName);
                        if (!classFile.exists()) {
                            classFile.mkdirs();
                        }
                        String userName;
                        // Type 1 uses the fixed "class group photo" name instead of a member
                        // nickname.
                        if (groupM.getType() == 1) {
                            userName = "班级合照";
                        } else {
                            userName = entityDao.getNicknameByUid(groupM.getUserId());
                            if (TextUtils.isEmpty(userName)) {
                                userName = "未知名字";
                            }
                        }
                        // The group id suffix keeps folders apart when two members share a
                        // nickname, e.g. "Amy_12" and "Amy_15".
                        String fileName = userName + "_" + groupM.getGroupId();
                        photoParentFile = new File(classFile, fileName);
                    } else {
                        // Group id 0 goes to the "awaiting grouping" folder and every other
                        // non-positive id to the "other" folder.
                        String temp = "其他";
                        if (groupM.getGroupId() == 0) {
                            temp = "待分组";
                        }
                        photoParentFile = new File(exportFile, temp);
                    }
                    if (!photoParentFile.exists()) {
                        photoParentFile.mkdirs();
                    }

                    final List<PhotoInfo> photoInfos = groupDao1.getPhotosOfClassGroup(groupM.getGroupId());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The maximum is reset for each group, so the bar shows progress
                            // within the current group only.
                            progressDialog.setMax(photoInfos.size());
                        }
                    });
                    for (int j=0; j<photoInfos.size(); j++) {
                        PhotoInfo photo = photoInfos.get(j);
                        // Photos with no path are skipped without a progress update; j still
                        // advances.
                        if (TextUtils.isEmpty(photo.getPath())) {
                            continue;
                        }
                        // Copied into a final local so the posted runnable can read it.
                        final int currentPhoto = j;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.setProgress(currentPhoto);
                            }
                        });
                        File photoFile = new File(photo.getPath());
                        String name = photoFile.getName();
                        File photoFile1 = new File(photoParentFile, name);
                        // An existing file of the same name is never overwritten, so a repeated
                        // export skips copied photos and a second photo with the same file name in
                        // one group is not copied.
                        if (!photoFile1.exists()) {
                            try {
                                FileUtils.copyFile(photoFile, photoFile1);
                            } catch (IOException e) {
                                // A failed copy is only logged; the loop goes on with the next
                                // photo.
                                Logger2.d("BaseFaceSettingActivity", "copy fail", e);
                            }
                        }
                    }
                }

                // Runs after all groups are done: the dialog closes and a toast shows the absolute
                // export path.
                runOnUiThread(() -> dismissExportDialog(progressDialog, exportFile));
            }

            private void dismissExportDialog(ProgressDialog progressDialog, File exportFile) {
                progressDialog.dismiss();
                ToastHelper.getInstance().showShortMessage(FaceSettingActivity.this, "导出完成: " + exportFile.getAbsolutePath());
            }
        }, new ThreadManager.ExceptionCallback() {
            @Override
            public void onError(Exception e) {
                Logger2.d("BaseFaceSettingActivity", "export fail", e);
                progressDialog.dismiss();
                ToastHelper.getInstance().showShortMessage(FaceSettingActivity.this, "导出失败");
            }
        });
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        faceConfig = new CaptureSettings();
        zoomConfig = new FloatPreference();
        detectCountField = findViewById(IdRes.et_detect_count);
        scoreThresholdField = findViewById(IdRes.et_score_threshold);
        blurThresholdField = findViewById(IdRes.et_blur_threshold);
        brightnessField = findViewById(IdRes.et_brightness);
        contrastField = findViewById(IdRes.et_contrast);
        sharpnessField = findViewById(IdRes.et_sharpness);
        minSizeField = findViewById(IdRes.et_min_size);
        qualityField = findViewById(IdRes.et_quality);
        scaleField = findViewById(IdRes.et_scale);

        // Each field shows the CaptureSettings member that onMenuItemClick later writes it back
        // to, e.g. the detect-count field carries frameRate and the min-size field exposureMode.
        detectCountField.setText(String.valueOf(faceConfig.frameRate));
        scoreThresholdField.setText(String.valueOf(faceConfig.previewScale));
        blurThresholdField.setText(String.valueOf(faceConfig.brightness));
        brightnessField.setText(String.valueOf(faceConfig.contrast));
        contrastField.setText(String.valueOf(faceConfig.saturation));
        sharpnessField.setText(String.valueOf(faceConfig.sharpness));
        minSizeField.setText(String.valueOf(faceConfig.exposureMode));
        qualityField.setText(String.valueOf(faceConfig.focusDistance));
        scaleField.setText(String.valueOf(zoomConfig.value));
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        NBSActionInstrumentation.onMenuItemClickEnter(item, this);
        // All nine fields are parsed before any setter runs, so empty or non-numeric text in any
        // field throws, writes nothing and shows an "input error" toast.
        if (item.getItemId() == IdRes.menu_save) {
            try {
                // The detect-count and min-size fields use Integer.parseInt, so a value like "2.5"
                // fails the whole save.
                int detectCound = Integer.parseInt(detectCountField.getText().toString());
                float scoreThreshold = Float.parseFloat(scoreThresholdField.getText().toString());
                float blurThreshold = Float.parseFloat(blurThresholdField.getText().toString());
                float brightness = Float.parseFloat(brightnessField.getText().toString());
                float contrast = Float.parseFloat(contrastField.getText().toString());
                float sharpness = Float.parseFloat(sharpnessField.getText().toString());
                int minSize = Integer.parseInt(minSizeField.getText().toString());
                float quality = Float.parseFloat(qualityField.getText().toString());
                float zoom = Float.parseFloat(scaleField.getText().toString());
                faceConfig.setFrameRate(detectCound);
                faceConfig.setPreviewScale(scoreThreshold);
                faceConfig.setBrightness(blurThreshold);
                faceConfig.setContrast(brightness);
                faceConfig.setSaturation(contrast);
                faceConfig.setSharpness(sharpness);
                faceConfig.setExposureMode(minSize);
                faceConfig.setFocusDistance(quality);
                zoomConfig.save(zoom);
            } catch (Exception e) {
                Logger2.d("FaceSetting", "输入有误", e);
                ToastHelper.getInstance().showShortMessage(this, "输入错误");
            }
        }
        // The base handling runs for every item, including a save whose parse failed.
        boolean handled = super.onMenuItemClick(item);
        NBSActionInstrumentation.onMenuItemClickExit();
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Instrumentation hooks bracket each lifecycle call: the begin hook runs before super and
        // the end hook after it.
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
