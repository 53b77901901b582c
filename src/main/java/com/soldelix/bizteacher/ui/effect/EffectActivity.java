/*
 * Lets the user preview the chosen photos composed through a downloadable effect pack, then
 * confirm, return or publish the result. On start it reads the mode from the intent and asks the
 * presenter for photo resources and the pack list. Pack choice, resource load, pack list load and
 * resume all funnel into one delayed handler message, which builds an LQEffectScene and loads it
 * into the effect view. In image (layout) mode the loaded scene is exported to a file, cached per
 * pack and photo set, and shown in a long-image view; video mode just plays the scene. The photo
 * list moves between screens through StashHolder rather than intent extras.
 */
package com.soldelix.bizteacher.ui.effect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.soldelix.bizgroup.adapter.EffectPackAdapter;
import com.soldelix.bizgroup.dialog.ImageConfirmDialog;
import com.soldelix.bizgroup.guide.effect.EffectManager;
import com.soldelix.bizgroup.model.Downloadable;
import com.soldelix.bizgroup.model.EffectItem;
import com.soldelix.bizgroup.model.EffectLogoItem;
import com.soldelix.bizgroup.model.EffectPackItem;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.ui.select.SelectGroupPhotoActivity;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.libmediaeffect.LQEffectBuildInfo;
import com.soldelix.tonot.libmediaeffect.LQEffectControl;
import com.soldelix.tonot.libmediaeffect.LQEffectScene;
import com.soldelix.tonot.libmediaeffect.LQEffectView;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.winom.olog.Logger2;

import app.statistics.StatisticsUploader;
import app.util.AppUtils;
import app.core.res.Colors;
import app.core.res.Drawables;
import app.core.res.GroupCore;
import app.core.res.Layouts;
import app.res.ResIds;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 特效合成页面
 */
@NBSInstrumented
public class EffectActivity extends MvpActivity<EffectPresenter> implements EffectPublishView, EffectPackAdapter.OnChoosePackListener {
    /**
     * Visible only when a group id was passed; a click opens photo selection.
     */
    private View addPhotoView;
    /**
     * Its visibility is also the busy flag that onNextClick and onSaveClick check in image mode.
     */
    private View loadingView;
    private RecyclerView packRecyclerView;
    private LQEffectView effectView;
    /**
     * Shows the exported file in image mode; it is hidden while an export runs.
     */
    private SubsamplingScaleImageView longImageView;
    private EffectPackAdapter packAdapter;
    /**
     * The TYPE constants are values of the "type" extra. They pick the next button's label,
     * whether the publish button shows, and which branch onNextClick takes.
     */
    public static final int TYPE_SET_GLOBAL_EFFECT = 1;
    public static final int TYPE_CHOOSE_EFFECT_AND_RETURN = 2;
    public static final int TYPE_EDIT_TO_PUBLISH = 3;
    public static final int TYPE_GO_LOCAL_PUBLISH = 4;
    public static final int TYPE_EDIT_TO_IMAGE_PUBLISH = 5;
    public NBSTraceUnit _nbs_trace;
    /**
     * Taken from StashHolder on start and replaced with the picker's result after photo selection.
     */
    private ArrayList<PhotoFeatureItem> photoList;
    private int actionType;
    /**
     * -1 means no group, which hides the add-photo view.
     */
    private int groupId;
    private TextView nextButton;
    private TextView publishButton;
    /**
     * Set just before an export starts and read by the export listener. It must name an existing
     * file before image-based publishing or local publishing goes on.
     */
    private String exportPath;
    private boolean imageMode;   //表示预览特效的是排版场景的特效
    private Space previewSpace;
    /**
     * Entries are only ever added, so going back to an earlier pack with the same photos reuses
     * its file without exporting again.
     */
    private Map<String, String> exportCache = new HashMap<>();   //导出缓存，key对应为特效包的md5+导入资源的hash值，value对应为图片path
    /**
     * Key of the export now running; onExportLongImageFinish stores the path under it on success.
     * It stays null when the result came from the cache.
     */
    private String pendingCacheKey = null;
    /**
     * Each message reads the pack selected when it fires, not when it was scheduled, so quick pack
     * changes end with the last choice.
     */
    @SuppressLint("HandlerLeak")
    private Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            EffectPackItem packItem = packAdapter.getSelectedPackItem();
            if (null == packItem) {
                Logger2.log("EffectActivity", "packItem is null");
                return;
            }
            Downloadable effectItem = packItem.getEffectItem();
            EffectLogoItem logoItem = packItem.getLogoItem();
            // The pack's unzipped folder feeds the scene; image mode asks for a still layout
            // scene, otherwise a video scene.
            LQEffectScene scene = new LQEffectScene(effectItem.getUnZipPath(), imageMode ? LQEffectScene.SceneType.Image : LQEffectScene.SceneType.Video);
            // Defaults to every loaded photo; only the image-mode branch below can lower it. When
            // build info is missing it stays at the full count.
            int photoCount = presenter.getResourcePairs().size();
            if (imageMode) {    //排版
                LQEffectBuildInfo lqEffectBuildInfo = scene.getBuildInfo();
                if (null != lqEffectBuildInfo) {
                    // The suitable counts are summed, e.g. [2, 3] gives suitCount 5.
                    List<Integer> counts = lqEffectBuildInfo.getSuitableImageCount();
                    int suitCount = 0;
                    if (!CollectionUtils.isEmpty(counts)) {
                        for (Integer count : counts) {
                            suitCount += count;
                        }
                    }
                    // With suitCount 5 and 3 photos, Less shows a tip that 2 more are needed and
                    // keeps photoCount 3. With 7 photos it clips photoCount to 5 and toasts the
                    // limit. Equal works the same way with its own message.
                    switch (lqEffectBuildInfo.getSuitableImageEquation()) {
                        case Less:
                        case LessOrEqual:
                            if (presenter.getResourcePairs().size() < suitCount) {
                                showPhotoCountTip(suitCount);
                            } else {
                                photoCount = suitCount;
                                ToastHelper.getInstance().showShortMessage(EffectActivity.this, AppUtils.getFormattedString(GroupCore.photo_limit_less_tip, suitCount, suitCount));
                            }
                            break;
                        // None keeps every photo. With 7 photos and suitCount 5 the tip goes to
                        // its remainder branch: 7 % 5 = 2, so it reports 3.
                        case None:
                            showPhotoCountTip(suitCount);   //不管怎样都显示
                            break;
                        case Equal:
                            if (presenter.getResourcePairs().size() < suitCount) {
                                showPhotoCountTip(suitCount);
                            } else {
                                photoCount = suitCount;
                                ToastHelper.getInstance().showShortMessage(EffectActivity.this, AppUtils.getFormattedString(GroupCore.photo_limit_equal_tip, suitCount, suitCount));
                            }
                            break;
                        default:

                    }
                }
                // The scene is loaded before the cache is checked, so the effect view loads even
                // when a cached file then replaces it.
                applyEffectScene(photoCount, scene, logoItem);
                // The pack md5 string with the decimal hash of the resource pair list appended. A
                // different photo set or order gives a different list hash and so a different key.
                String exportKey = effectItem.getMd5() + presenter.getResourcePairs().hashCode();
                // Cleared first so a cache hit records nothing new and no path from the previous
                // pack lingers.
                pendingCacheKey = null;
                exportPath = null;
                // On a hit, onExportLongImageFinish shows the stored file and also hides the
                // loading view.
                if (exportCache.containsKey(exportKey)) {   //不需要导出，立即显示
                    effectView.setVisibility(View.GONE);
                    String cachePath = exportCache.get(exportKey);
                    if (Objects.equals(cachePath, exportPath)) {
                        return;
                    }
                    onExportLongImageFinish(true, cachePath);
                    return;
                }
                // Recorded before the export so the finish callback can store the new path under
                // it.
                pendingCacheKey = exportKey;
                exportPath = presenter.createImagePath(effectItem.getMd5());
                showLoadingDialog();
                longImageView.setVisibility(View.GONE);
                // The outcome arrives in effectListener.onExportEnd.
                effectView.export(exportPath, effectListener);
            } else {
                // Video mode plays the scene directly; onLoad hides the loading view.
                applyEffectScene(photoCount, scene, logoItem);
            }
        }
    };

    /**
     * The same listener is passed to every load, unload and export call on effectView.
     */
    private LQEffectControl.EffectListener effectListener = new LQEffectControl.EffectListener() {
        @Override
        public void onExportBegin() {
        }

        @Override
        public void onExportEnd(int result) {
            // A result of 0 counts as success. The path is the field set just before the export
            // began.
            onExportLongImageFinish(result == 0, exportPath);
        }

        @Override
        public void onLoad(boolean success) {
            // In image mode a successful load keeps the loading view up, because the export that
            // follows hides it in onExportLongImageFinish.
            if (!success) {
                //加载失败
                dismissLoadingDialog();
                ToastHelper.getInstance().showShortToast(EffectActivity.this, GroupCore.effect_load_fail);
            } else if (!imageMode) {
                dismissLoadingDialog();
            }
        }

        @Override
        public void onUnload(boolean success) {
        }
    };

    /**
     * Does nothing until resources exist, a pack is selected, and both its effect and its logo
     * have finished downloading.
     */
    private void scheduleEffectLoad() {
        if (presenter.getResourcePairs() == null || packAdapter.getSelectedPackItem() == null) {
            return;
        }
        EffectPackItem packItem = packAdapter.getSelectedPackItem();
        Downloadable effectItem = packItem.getEffectItem();
        Downloadable mLogoItem = packItem.getLogoItem();
        if (effectItem != null && effectItem.isSucceed() && mLogoItem != null && mLogoItem.isSucceed()) {
            // Removing the pending message before posting again with a 500 ms delay turns a burst
            // of triggers into one scene load.
            loadHandler.removeMessages(1);
            loadHandler.sendEmptyMessageDelayed(1, 500);
        }
    }

    private void onAddPhotoClick(View v) {
        // Request code 100 is matched in onActivityResult. The current photo list and image mode
        // go to the picker.
        startActivityForResult(SelectGroupPhotoActivity.newIntent(this, groupId, photoList, "smart_album", 1L, imageMode), 100);
        StatisticsUploader.reportUmengEvent("EffectAddPhoto");
    }

    /**
     * Passes groupId -1, which hides the add-photo view.
     */
    public static Intent newIntent(Context context, int actionType, List<PhotoFeatureItem> originList, EffectItem effectItem) {
        return newIntent(context, actionType, originList, effectItem, -1);
    }

    /**
     * Stores the item as the current default effect for video mode, or for image mode when
     * imageMode is set. It then closes the dialog and the screen.
     */
    private void removeEffectItem(EffectItem item, DialogInterface dialog, int which) {
        if (!imageMode) {
            EffectManager.getInstance().setTypeOneCurrent(item);
        } else {
            EffectManager.getInstance().setTypeTwoCurrent(item);
        }
        ToastHelper.getInstance().showShortToast(EffectActivity.this, GroupCore.effect_set_success);
        dialog.dismiss();
        finish();
    }

    /**
     * Called through effectView.post, so effectView.getTop and toolbar.getBottom already hold
     * laid-out positions.
     */
    private void updatePreviewLayout() {
        if (imageMode) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) previewSpace.getLayoutParams();
            params.setMarginStart(0);
            params.setMarginEnd(0);
            previewSpace.setLayoutParams(params);
        } else {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) previewSpace.getLayoutParams();
            // Example: if the height between toolbar and effect view is 1.9 times the width limit,
            // that beats 16/9 ≈ 1.78, so the ratio string becomes "h,1.7777778". Otherwise it
            // becomes "w,0.5625", which is 9/16.
            int maxWidth = AppUtils.getScreenWidth() - AppUtils.dp2px(80);
            int maxHeight = effectView.getTop() - toolbar.getBottom();
            float ratio = (float) maxHeight / maxWidth;
            if (ratio > (float) 16 / 9) {   //需要限制高度
                float maxRatio = 16.0f / 9.0f;
                params.dimensionRatio = "h," + maxRatio;
            } else {    //需要限制宽度
                params.dimensionRatio = "w,0.5625";
            }

            previewSpace.setLayoutParams(params);
        }
    }


    /**
     * Needing 5 with 3 loaded gives a delta of 2; the second value is capped at photoList's size.
     * Needing 4 with 10 loaded gives 10 % 4 = 2, so it reports 4 - 2 = 2. An exact multiple shows
     * nothing. The needCount != 0 test keeps the modulo from dividing by zero.
     */
    private void showPhotoCountTip(int needCount) {
        if (needCount > presenter.getResourcePairs().size()) {
            //照片不够
            int deltaCount = needCount - presenter.getResourcePairs().size();
            int showDeltaCount = deltaCount > photoList.size() ? photoList.size() : deltaCount;
            ToastHelper.getInstance().showShortMessage(this, AppUtils.getFormattedString(GroupCore.photo_count_tip, String.valueOf(deltaCount),
                    String.valueOf(showDeltaCount)));
        } else if (needCount != 0 && needCount < presenter.getResourcePairs().size()) {   //提示，有照片会被裁剪
            int remainCount = presenter.getResourcePairs().size() % needCount;
            if (remainCount > 0) {
                ToastHelper.getInstance().showShortMessage(EffectActivity.this, AppUtils.getFormattedString(GroupCore.photo_count_tip,
                        String.valueOf(needCount - remainCount), String.valueOf(needCount - remainCount)));
            }
        }
    }

    private void addSceneImages(int maxCount, LQEffectScene scene) {
        // Adds at most maxCount pairs in list order; the rest are left out of the scene.
        for (int i = 0; i < presenter.getResourcePairs().size() && i < maxCount; i++) {
            Pair<String, RectF> pair = presenter.getResourcePairs().get(i);
            scene.addImageRes(pair.first, pair.second);
        }
    }

    /**
     * The previous scene is unloaded before the new one is loaded into the same view. The logo
     * path is set as the scene's brand.
     */
    private void applyEffectScene(int photoCount, LQEffectScene scene, EffectLogoItem logoItem) {
        addSceneImages(photoCount, scene);
        scene.setBrands(logoItem.getLogoPath());
        effectView.setVisibility(View.VISIBLE);
        effectView.unLoadEffect(effectListener);
        effectView.loadEffect(scene, effectListener);
    }

    public static Intent newIntent(Context context, int actionType, List<PhotoFeatureItem> originList, EffectItem effectItem, int groupId) {
        return newIntent(context, actionType, originList, effectItem, groupId, false);
    }

    /**
     * The photo list is stashed here instead of going into the intent; onInitView takes it back.
     */
    public static Intent newIntent(Context context, int actionType, List<PhotoFeatureItem> originList, EffectItem effectItem, int groupId, boolean imageMode) {
        StashHolder.stashItems(originList);
        Intent intent = new Intent(context, EffectActivity.class);
        intent.putExtra("type", actionType);
        intent.putExtra("item", effectItem);
        intent.putExtra("groupid", groupId);
        intent.putExtra("image", imageMode);
        return intent;
    }

    /**
     * Runs after the pack list has loaded, so the adapter count decides whether the next button
     * shows. The publish button and the "next step" label appear only for the three publish types;
     * other types show "confirm".
     */
    private void addToolbarButtons() {
        if (toolbar != null) {
            nextButton = new TextView(this);
            nextButton.setTextSize(13);
            nextButton.setTextColor(AppUtils.getColor(Colors.next_button_text));
            nextButton.setText(getString(actionType == TYPE_EDIT_TO_PUBLISH ||
                    actionType == TYPE_EDIT_TO_IMAGE_PUBLISH || actionType == TYPE_GO_LOCAL_PUBLISH
                    ? GroupCore.next_step : GroupCore.confirm));
            nextButton.setBackgroundResource(Drawables.next_button_bg);
            nextButton.setGravity(Gravity.CENTER);
            nextButton.setOnClickListener(this::onNextClick);
            Toolbar.LayoutParams param = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
            param.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            param.setMarginEnd(AppUtils.dp2px(15));
            param.width = AppUtils.dp2px(80);
            param.height = AppUtils.dp2px(30);
            nextButton.setLayoutParams(param);
            nextButton.setVisibility(packAdapter.getItemCount() != 0 ? View.VISIBLE : View.GONE);
            toolbar.addView(nextButton);

            publishButton = new TextView(this);
            publishButton.setTextSize(13);
            publishButton.setTextColor(AppUtils.getColor(Colors.publish_button_text));
            publishButton.setText(getString(GroupCore.publish));
            publishButton.setBackgroundResource(Drawables.publish_button_bg);
            publishButton.setGravity(Gravity.CENTER);
            publishButton.setOnClickListener(this::onSaveClick);
            param = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
            param.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            param.setMarginEnd(AppUtils.dp2px(2));
            param.width = AppUtils.dp2px(80);
            param.height = AppUtils.dp2px(30);
            publishButton.setLayoutParams(param);
            publishButton.setVisibility(actionType == TYPE_EDIT_TO_PUBLISH ||
                    actionType == TYPE_EDIT_TO_IMAGE_PUBLISH || actionType == TYPE_GO_LOCAL_PUBLISH ? View.VISIBLE : View.GONE);
            toolbar.addView(publishButton);
        }
    }

    /**
     * Returns null without data. Otherwise it reads the "item" extra set by the
     * TYPE_CHOOSE_EFFECT_AND_RETURN branch.
     */
    public static EffectItem obtainResultEffectItem(Intent data) {
        if (data == null) {
            return null;
        }
        return data.getParcelableExtra("item");
    }

    /**
     * Takes the list that onNextClick stashed before finishing with a result.
     */
    public static ArrayList<PhotoFeatureItem> obtainResultPhotoList() {
        return StashHolder.takeItems();
    }

    protected void onNextClick(View view) {
        // In image mode a visible loading view means the scene or its export is not done yet.
        if (imageMode) {    //排版预览
            if (loadingView.getVisibility() == View.VISIBLE) {
                ToastHelper.getInstance().showShortToast(this, GroupCore.effect_not_ready);
                return;
            }
        }
        switch (actionType) {
            case TYPE_SET_GLOBAL_EFFECT:
                EffectItem item = packAdapter.getSelectedEffectItem();
                // With nothing selected it just closes and leaves the stored default alone.
                if (null == item) {
                    finish();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(GroupCore.set_effect_dialog_title);
                builder.setMessage(GroupCore.set_effect_dialog_message);
                builder.setPositiveButton(GroupCore.confirm, (dialog, which) -> {
                    removeEffectItem(item, dialog, which);
                });
                builder.setNegativeButton(GroupCore.cancel, (dialog, which) -> {
                    dialog.dismiss();
                });
                builder.show();
                break;
            case TYPE_CHOOSE_EFFECT_AND_RETURN: {
                Intent intent = new Intent();
                // The selected item may be null here. The photos travel back through the stash,
                // read by obtainResultPhotoList.
                intent.putExtra("item", packAdapter.getSelectedEffectItem());
                StashHolder.stashItems(photoList);
                setResult(RESULT_OK, intent);
                ToastHelper.getInstance().showShortToast(this, GroupCore.effect_choose_success);
                finish();
            }
            break;
            // The video publish route does not need an exported file.
            case TYPE_EDIT_TO_PUBLISH:
                StashHolder.stashItems(photoList);
                ARouter.getInstance().build("/biz/groupPublish")
                        .withInt("group_id", groupId)
                        .withParcelable("item", packAdapter.getSelectedEffectItem())
                        .withInt("type", 1)
                        .navigation(EffectActivity.this);
                break;
            case TYPE_GO_LOCAL_PUBLISH:
                // Both image-based routes require the exported file to exist on disk.
                if (TextUtils.isEmpty(exportPath) || !(new File(exportPath).exists())) {
                    ToastHelper.getInstance().showShortToast(this, GroupCore.effect_not_ready);
                    return;
                }
                StashHolder.stashItems(photoList);
                ARouter.getInstance().build("/biz/homePublish")
                        .withParcelable("item", packAdapter.getSelectedEffectItem())
                        .withString("path", exportPath)
                        .withInt("type", 2)
                        .navigation(EffectActivity.this);
                break;
            case TYPE_EDIT_TO_IMAGE_PUBLISH:    //跳到图片
                if (TextUtils.isEmpty(exportPath) || !(new File(exportPath).exists())) {
                    ToastHelper.getInstance().showShortToast(this, GroupCore.effect_not_ready);
                    return;
                }
                StashHolder.stashItems(photoList);
                ARouter.getInstance().build("/biz/groupPublish")
                        .withInt("group_id", groupId)
                        .withParcelable("item", packAdapter.getSelectedEffectItem())
                        .withInt("type", 2)
                        .withString("path", exportPath)
                        .navigation(EffectActivity.this);
                break;
            default:
        }
    }

    protected void onSaveClick(View view) {
        // Video mode skips these checks and hands exportPath on unchanged, possibly null.
        if (imageMode) {    //排版预览
            if (loadingView.getVisibility() == View.VISIBLE) {
                ToastHelper.getInstance().showShortToast(this, GroupCore.effect_not_ready);
                return;
            }
            if (TextUtils.isEmpty(exportPath) || !(new File(exportPath).exists())) { //查看图片是否存在
                ToastHelper.getInstance().showShortToast(this, GroupCore.effect_not_ready);
                return;
            }
        }
        ImageConfirmDialog dialog = new ImageConfirmDialog(this);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setListener(new ImageConfirmDialog.OnImageConfirmListener() {
            @Override
            public void onConfirm(boolean free) {
                // The free flag is not read. The presenter reports back through onPublishSuccess.
                presenter.publishEffect(photoList, groupId, packAdapter.getSelectedEffectItem(), imageMode, exportPath);
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.show();
        String header = AppUtils.getString2(imageMode ? GroupCore.publish_image_dialog_header : GroupCore.publish_video_dialog_header);
        String msg = AppUtils.getString2(GroupCore.publish_dialog_description);
        // The dialog is shown first, then its texts are set.
        dialog.setFooterText(header);
        dialog.setDescription(msg);
    }

    @Override
    public void loadResFail() {
        ToastHelper.getInstance().showShortToast(this, GroupCore.load_resource_fail);
        dismissLoadingDialog();
    }

    @Override
    public void loadResSuccess() {
        // Resources are ready, so try to schedule a scene load.
        scheduleEffectLoad();
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        if (getIntent() == null) {
            finish();
            return;
        }
        // Missing extras default to the global-effect type and video mode.
        actionType = getIntent().getIntExtra("type", TYPE_SET_GLOBAL_EFFECT);
        imageMode = getIntent().getBooleanExtra("image", false);
        effectView.setVisibility(View.VISIBLE);
        effectView.post(() -> {
            updatePreviewLayout();
        });
        // The adapter gets the mode, and this activity hears pack choices through
        // onChoosePackSuccess.
        packAdapter = new EffectPackAdapter(imageMode);
        packAdapter.setOnChoosePackListener(this);
        packRecyclerView.setAdapter(packAdapter);
        groupId = getIntent().getIntExtra("groupid", -1);
        photoList = StashHolder.takeItems();
        addPhotoView.setVisibility(groupId == -1 ? View.GONE : View.VISIBLE);
        // Stays visible until a load, export or failure callback hides it.
        showLoadingDialog();
        // Results come back through loadResSuccess/loadResFail and
        // loadEffectPackSuccess/loadEffectPackFail.
        presenter.loadResources(photoList);
        presenter.loadEffectPacks(groupId, imageMode);
    }

    @Override
    public void onChoosePackSuccess() {
        scheduleEffectLoad();
    }

    @Override
    public void loadEffectPackSuccess(List<EffectPackItem> effectPackItemList) {
        Downloadable effectItem = null;
        // Picks the effect to preselect: the stored default for the mode in global type, otherwise
        // the item from the intent.
        if (actionType == TYPE_SET_GLOBAL_EFFECT) {
            if (imageMode) {
                effectItem = EffectManager.getInstance().getTypeTwoCurrent();
            } else {
                effectItem = EffectManager.getInstance().getTypeOneCurrent();
            }
        } else {
            effectItem = (EffectItem) getIntent().getParcelableExtra("item");
        }
        if (effectItem != null) {
            for (int i = 0; i < effectPackItemList.size(); i++) {
                EffectPackItem packItem = effectPackItemList.get(i);
                // On a match, downloads of the effect and logo start. The pack is selected if both
                // are done, otherwise only marked clicked until they finish. No match leaves
                // nothing preselected.
                if (effectItem.equals(packItem.getEffectItem())) {
                    packItem.getEffectItem().checkAndStartDownload();
                    Downloadable downloadable = packItem.getLogoItem();
                    if (downloadable != null) {
                        downloadable.checkAndStartDownload();
                    }
                    if (packItem.getEffectItem().isSucceed() && downloadable != null && downloadable.isSucceed()) {
                        packAdapter.setSelectedPosition(i);
                    } else {
                        packAdapter.setClickedPosition(i);
                    }
                    break;
                }
            }
        } else if (!CollectionUtils.isEmpty(effectPackItemList)) {
            EffectPackItem packItem = effectPackItemList.get(0);
            packItem.getEffectItem().checkAndStartDownload();
            Downloadable downloadable = packItem.getLogoItem();
            if (downloadable != null) {
                downloadable.checkAndStartDownload();
            }
            if (packItem.getEffectItem().isSucceed() && downloadable != null && downloadable.isSucceed()) {
                packAdapter.setSelectedPosition(0);
            } else {
                packAdapter.setClickedPosition(0);
            }
        }
        // Positions are set before the list is added and the view refreshed.
        packAdapter.addAll2(effectPackItemList);
        packRecyclerView.getAdapter().notifyDataSetChanged();
        // Tries a load now; it is skipped while downloads are pending.
        scheduleEffectLoad();
        addToolbarButtons();
    }

    @Override
    public void loadEffectPackFail() {
        dismissLoadingDialog();
    }

    @Override
    protected EffectPresenter onCreatePresenter() {
        return new EffectPresenter(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        // 100 is the request code used in onAddPhotoClick.
        if (requestCode == 100) {
            showLoadingDialog();
            // Reloading resources leads to loadResSuccess, which schedules a new scene load.
            photoList = new ArrayList<>(SelectGroupPhotoActivity.obtainResult(data));
            presenter.loadResources(photoList);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending delayed load so handleMessage cannot run after destruction.
        loadHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Used both after a fresh export and on a cache hit. On failure or an empty path it shows a
     * toast and leaves both previews as they are.
     */
    public void onExportLongImageFinish(boolean success,String path) {
        dismissLoadingDialog();
        if (!success || TextUtils.isEmpty(path)) {
            ToastHelper.getInstance().showShortToast(this, GroupCore.effect_load_fail);
            return;
        }
        // Null on a cache hit, so nothing is cached twice.
        if (pendingCacheKey != null) {
            exportCache.put(pendingCacheKey, path);
        }
        exportPath = path;
        effectView.setVisibility(View.GONE);
        longImageView.setVisibility(View.VISIBLE);
        longImageView.setImage(ImageSource.uri(exportPath));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != effectView) {
            // The effect is unloaded on pause; onResume schedules a reload so the scene is
            // rebuilt.
            effectView.unLoadEffect(effectListener);
            effectView.onPause();
        }
    }

    @Override
    public void onPublishSuccess(boolean success) {
        if (success) {
            ToastHelper.getInstance().showShortToast(EffectActivity.this, GroupCore.publish_success);
        } else {
            ToastHelper.getInstance().showShortToast(EffectActivity.this, GroupCore.publish_fail);
        }
        // Called whether publishing succeeded or not.
        AppUtils.closeEditPageAndNotify(false);
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        if (null != effectView) {
            effectView.onResume();
        }
        scheduleEffectLoad();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void showLoadingDialog(boolean b) {
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        // Views found here are used by onInitView and by the listeners.
        setContentView(Layouts.activity_effect);
        initToolbar();
        effectView = findViewById(ResIds.effect_view);
        longImageView = findViewById(ResIds.long_image_view);
        addPhotoView = findViewById(ResIds.add_photo);
        addPhotoView.setOnClickListener(this::onAddPhotoClick);
        loadingView = findViewById(ResIds.loading);
        previewSpace = findViewById(ResIds.preview_space);
        packRecyclerView = findViewById(ResIds.pack_list);
        // Packs scroll in one horizontal row.
        packRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
    }

    @Override
    public void dismissLoadingDialog() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The tracing calls here and in the lifecycle methods below wrap the superclass calls.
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
