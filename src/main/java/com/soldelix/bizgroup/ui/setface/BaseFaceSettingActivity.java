/*
 * Abstract base for a face settings screen that edits detection and grouping parameters stored in
 * GroupConfigDao. onInitData inflates the layout, sets up the toolbar and finds the inputs.
 * onInitView then fills them from the stored config, so it depends on those fields already being
 * set. The save menu item parses and range-checks the inputs, writes them under numeric keys and
 * commits. It then pushes the yaw and pitch settings into FaceGrouping and posts a SelectionHolder
 * event. Subclasses can hook onSettingsApplied and onPresetButtonClick.
 */
package com.soldelix.bizgroup.ui.setface;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.soldelix.bizgroup.GroupResourceId;
import com.soldelix.bizgroup.LayoutRes;
import com.soldelix.bizgroup.StringRes;
import com.soldelix.bizgroup.ViewIdRes;
import com.soldelix.bizgroup.storage.GroupConfigDao;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.ui.face.FaceSettingActivity;
import com.soldelix.tonot.uibase.activities.AppActivity;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.winom.olog.Logger2;

import app.face.group.FaceGrouping;
import app.model2.SelectionHolder;
import app.thumbcache.CacheManager;

import org.greenrobot.eventbus.EventBus;

@NBSInstrumented
public abstract  class BaseFaceSettingActivity extends AppActivity {

    public static Intent newIntent(Context context) {
        // Always targets FaceSettingActivity, whatever class it is called through.
        return new Intent(context, FaceSettingActivity.class);
    }

    private EditText confidenceInput, detectThresholdInput, clusterThresholdInput, minWidthInput, minHeightInput,
            stepLimitInput, startYawInput, endYawInput, startPitchInput, endPitchInput,
            yawCountInput, pitchCountInput, topInStepInput;
    private Switch featureSwitch, syncSwitch;
    /**
     * Fetched in onInitView and used again by the save handler.
     */
    private GroupConfigDao configDao;

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        configDao = StorageManager.getInstance().getConfigDao();
        // This first group is read through named getters, while the save handler writes the same
        // inputs under keys 5, 6, 12, 15, 13, 7, 8 and 9.
        confidenceInput.setText(String.valueOf(configDao.getScoreThreshold()));
        detectThresholdInput.setText(String.valueOf(configDao.getQualityThreshold()));
        clusterThresholdInput.setText(String.valueOf(configDao.getYawThreshold()));
        featureSwitch.setChecked(configDao.isAutoSyncEnabled());
        syncSwitch.setChecked(configDao.isFaceCheckEnabled());
        minWidthInput.setText(String.valueOf(configDao.getBatchSize()));
        minHeightInput.setText(String.valueOf(configDao.getMinFaceSize()));
        stepLimitInput.setText(String.valueOf(configDao.getMaxFeatureCount()));

        // These seven use the same numeric key for reading and saving. The second argument is the
        // value shown when nothing is stored, e.g. 90 for key 22 and 18 for key 19.
        startYawInput.setText(String.valueOf(configDao.getFloat(22, 90.0F)));
        endYawInput.setText(String.valueOf(configDao.getFloat(16, 90.0F)));
        startPitchInput.setText(String.valueOf(configDao.getFloat(17, 40.0F)));
        endPitchInput.setText(String.valueOf(configDao.getFloat(18, 40.0F)));
        yawCountInput.setText(String.valueOf(configDao.getInt(19, 18)));
        pitchCountInput.setText(String.valueOf(configDao.getInt(20, 8)));
        topInStepInput.setText(String.valueOf(configDao.getInt(21, 1)));
    }

    @Override
    protected void onInitData(Bundle bundle) {
        super.onInitData(bundle);
        setContentView(LayoutRes.activity_face_setting);

        initToolbar();
        setToolbarTitle(getString(StringRes.face_setting_title));
        setToolbarMenu(GroupResourceId.generated);


        confidenceInput = findViewById(ViewIdRes.et_confidence);
        detectThresholdInput = findViewById(ViewIdRes.et_detect_threshold);
        clusterThresholdInput = findViewById(ViewIdRes.et_cluster_threshold);
        featureSwitch = findViewById(ViewIdRes.switch_feature);
        syncSwitch = findViewById(ViewIdRes.switch_sync);

        minWidthInput = findViewById(ViewIdRes.et_min_width);
        minHeightInput = findViewById(ViewIdRes.et_min_height);
        stepLimitInput = findViewById(ViewIdRes.et_step_limit);

        startYawInput = findViewById(ViewIdRes.et_start_yaw);
        endYawInput = findViewById(ViewIdRes.et_end_yaw);
        startPitchInput = findViewById(ViewIdRes.et_start_pitch);
        endPitchInput = findViewById(ViewIdRes.et_end_pitch);
        yawCountInput = findViewById(ViewIdRes.et_yaw_count);
        pitchCountInput = findViewById(ViewIdRes.et_pitch_count);
        topInStepInput = findViewById(ViewIdRes.et_top_in_step);

        // The anonymous listener wraps the call in the instrumentation enter and exit pair, so
        // onPresetButtonClick runs between them.
        findViewById(ViewIdRes.btn_preset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                onPresetButtonClick();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Every return path below calls onMenuItemClickExit, which keeps it paired with this enter
        // call.
        NBSActionInstrumentation.onMenuItemClickEnter(item, this);
        if (item.getItemId() == ViewIdRes.menu_save){
            try {
                // A blank or non-numeric entry in these six throws NumberFormatException before
                // anything is written, and the catch logs it and shows a toast.
                float confidence = Float.parseFloat(confidenceInput.getText().toString());
                float detectThreshold = Float.parseFloat(detectThresholdInput.getText().toString());
                float clusterThreshold = Float.parseFloat(clusterThresholdInput.getText().toString());
                int minWidth = Integer.parseInt(minWidthInput.getText().toString());
                int minHeight = Integer.parseInt(minHeightInput.getText().toString());
                int stepLimit = Integer.parseInt(stepLimitInput.getText().toString());
                // Only the upper bound is checked: 1.5 is refused with a toast and true is
                // returned without calling super, while 1 and any lower value pass.
                if (confidence > 1f){
                    ToastHelper.getInstance().showShortMessage(this, "置信度范围0~1");
                    NBSActionInstrumentation.onMenuItemClickExit();
                    return true;
                }
                if (detectThreshold > 1f){
                    ToastHelper.getInstance().showShortMessage(this, "检测阈值范围0~1");
                    NBSActionInstrumentation.onMenuItemClickExit();
                    return true;
                }
                if (clusterThreshold > 1f){
                    ToastHelper.getInstance().showShortMessage(this, "聚类分类阈值0~1");
                    NBSActionInstrumentation.onMenuItemClickExit();
                    return true;
                }
                // Each of the three counts must be at least 1; entering 0 shows the same message
                // for each.
                if (minWidth <= 0){
                    ToastHelper.getInstance().showShortMessage(this, "范围大于0");
                    NBSActionInstrumentation.onMenuItemClickExit();
                    return true;
                }
                if (minHeight <= 0){
                    ToastHelper.getInstance().showShortMessage(this, "范围大于0");
                    NBSActionInstrumentation.onMenuItemClickExit();
                    return true;
                }
                if (stepLimit <= 0){
                    ToastHelper.getInstance().showShortMessage(this, "范围大于0");
                    NBSActionInstrumentation.onMenuItemClickExit();
                    return true;
                }
                // From here the dialog is showing, so every later exit, including the catch,
                // dismisses it.
                showLoadingDialog();
                configDao.setFloat(5, confidence);
                configDao.setFloat(6, detectThreshold);
                configDao.setFloat(12, clusterThreshold);
                configDao.setBoolean(15, featureSwitch.isChecked());
                configDao.setFloat(12, clusterThreshold);
                configDao.setBoolean(13, syncSwitch.isChecked());

                configDao.setInt(7, minWidth);
                configDao.setInt(8, minHeight);
                configDao.setInt(9, stepLimit);

                // These are parsed only after the first group has been handed to configDao. A bad
                // entry here jumps to the catch without reaching commit().
                float startYaw = Float.parseFloat(startYawInput.getText().toString());
                float endYaw = Float.parseFloat(endYawInput.getText().toString());
                float starPitch = Float.parseFloat(startPitchInput.getText().toString());
                float endPitch = Float.parseFloat(endPitchInput.getText().toString());
                int yawCount = Integer.parseInt(yawCountInput.getText().toString());
                int pitchCount = Integer.parseInt(pitchCountInput.getText().toString());
                int topInStep = Integer.parseInt(topInStepInput.getText().toString());

                configDao.setFloat(22, startYaw);
                configDao.setFloat(16, endYaw);
                configDao.setFloat(17, starPitch);
                configDao.setFloat(18, endPitch);
                configDao.setInt(19, yawCount);
                configDao.setInt(20, pitchCount);
                configDao.setInt(21, topInStep);
                // Reached only when every input has parsed and passed the checks.
                configDao.commit();

                // The saved yaw, pitch, bin and per-bin values are also handed to FaceGrouping's
                // static setters, in the same order as the inputs.
                FaceGrouping.setYawLimit(startYaw);
                FaceGrouping.setYawLimitMax(endYaw);
                FaceGrouping.setPitchLimit(starPitch);
                FaceGrouping.setPitchLimitMax(endPitch);
                FaceGrouping.setYawBins(yawCount);
                FaceGrouping.setPitchBins(pitchCount);
                FaceGrouping.setPerBinCap(topInStep);


                Logger2.info("BaseFaceSettingActivity", "startYaw: " + startYaw + " endYaw: " + endYaw + " startPitch: " + starPitch + " yawCount: " + yawCount + " pitchCount: " + pitchCount + " topInStep: " + topInStep);
                // With the feature switch on, the thumbnail cache is cleared and then the subclass
                // hook runs, while the loading dialog is still up.
                if (featureSwitch.isChecked()){
                    CacheManager.getInstance().getThumbDao().clear();
                    onSettingsApplied();
                }
                dismissLoadingDialog();
                // Posted on the default EventBus after the dialog closes, so subscribers hear
                // about the save.
                EventBus.getDefault().post(new SelectionHolder());
            } catch (Exception e){
                Logger2.error("FaceSetting", "输入有误", e);
                dismissLoadingDialog();
                ToastHelper.getInstance().showShortMessage(this, "输入错误");
            }
        }
        // Reached after a successful save, after a save that failed to parse, and for every other
        // menu item; the base class result is returned.
        boolean handled = super.onMenuItemClick(item);
        NBSActionInstrumentation.onMenuItemClickExit();
        return handled;
    }

    /**
     * Empty hook, called only from a successful save with the feature switch checked.
     */
    protected void onSettingsApplied() {}

    /**
     * Empty hook run by the preset button's click listener.
     */
    protected void onPresetButtonClick() {}

}
