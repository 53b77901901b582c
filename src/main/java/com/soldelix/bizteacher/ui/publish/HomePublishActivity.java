/*
 * Builds a publish screen that pairs chosen media with text and queues both as one upload task for
 * the receivers picked in an embedded class fragment. The launch intent's "type" extra sets the
 * media mode: 1 groups photos into effect pages, 2 shows one effect preview image, and any other
 * value shows plain photos in a grid or plays a single video. Media lists arrive through
 * StashHolder, not as intent extras. onInitData inflates the layout and looks up the views, and
 * onInitView then wires them and loads the stashed items, so that order must hold. A toolbar
 * button reaches commitPublish, which picks the task type and source code, then runs submitPublish
 * on an IO thread to build the resource list and hand the task to PublishBridgeManager. Voice
 * input from AudioToTextLayout is merged into the text field through a snapshot of the text taken
 * before recognition.
 */
package com.soldelix.bizteacher.ui.publish;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.soldelix.bizgroup.guide.effect.EffectManager;
import com.soldelix.bizgroup.model.EffectItem;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.InvalidPhotoDao;
import com.soldelix.bizgroup.storage.InvalidPhotoInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.adapter.OverflowAvatarAdapter;
import com.soldelix.bizteacher.mgr.publish.PublishBridgeManager;
import com.soldelix.bizteacher.model.PublishEffectItem;
import com.soldelix.bizteacher.ui.effect.EffectActivity;
import com.soldelix.bizteacher.ui.preview.ImgPreviewActivity;
import com.soldelix.bizteacher.ui.publish.group.PublishCallback;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.soldelix.tonot.uibase.BasePresenter;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.activities.PlayListener;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.tools.TextHelper;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.AudioToTextLayout;
import com.soldelix.tonot.uibase.widget.VideoPlayerView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.winom.olog.Logger2;

import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The route path lets ARouter open this screen. The interfaces serve the text counter, the video
 * player callbacks, the host contract of PublishClassFragment and the voice input callbacks.
 */
@Route(path = "/biz/homePublish")
@NBSInstrumented
public class HomePublishActivity extends MvpActivity implements TextWatcher, PlayListener, PublishClassFragment.ClassHost, AudioToTextLayout.Listener {
    public static final int FROM_MODIFY = 1;
    public static final int FROM_LARG = 2;
    /**
     * Request codes for EffectActivity: CHANGE_EFFECT edits one effect page, and CHANGE_EFFECT_ALL
     * replaces the effect on every page and in the effect bar.
     */
    public static final int CHANGE_EFFECT = 3;
    public static final int CHANGE_EFFECT_ALL = 4;
    /**
     * Request codes for ChooseImageActivity and ImgPreviewActivity. Both results rewrite
     * imagePaths and refresh the grid.
     */
    public static final int IMAGE_CHOOSE_RESULT = 1;
    public static final int IMAGE_PREVIEW_RESULT = 2;
    /**
     * Used as dp sizes in showSingleImage, where they are swapped so the frame is 190 wide and 335
     * tall.
     */
    public static final int VIDEO_WIDTH = 335;
    public static final int VIDEO_HEIGHT = 190;
    public NBSTraceUnit _nbs_trace;
    private ConstraintLayout constraintContainer;
    private FrameLayout singleImageContainer;
    private VideoPlayerView videoPlayer;
    private RelativeLayout previewHintLayout;
    private EditText contentEditText;
    private TextView wordCountText;
    private FrameLayout fragmentContainer;
    private OverflowAvatarAdapter imageAdapter;
    /**
     * Paths of every media item to publish. In mode 0 it is capped at 30; in the other modes it is
     * filled from the photo paths of featureItems.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * Stashed photo items for modes other than 0; rebuildEffectPages slices them into pages of
     * nine.
     */
    private List<PhotoFeatureItem> featureItems = new ArrayList<>();
    private RecyclerView recyclerView;
    private ImageView coverImage;
    private TextView effectText;
    private TextView closeText;
    private LinearLayout effectBarLayout;
    private TextView clearButton;
    private TextView copyButton;
    private AudioToTextLayout audioToTextLayout;
    /**
     * The grid's items: the first eight paths when there are more, as a subList view of
     * imagePaths. The adapter receives the full count separately.
     */
    private List<String> displayPaths = new ArrayList<>();
    private int videoWidth;
    private int videoHeight;
    private PublishClassFragment photoFragment;
    /**
     * Effect pages built by rebuildEffectPages, each with up to nine photos and its own effect;
     * submitPublish reads them one by one in mode 1.
     */
    private List<PublishEffectItem> publishEffectItems;
    private PublishEffectAdapter effectAdapter;
    /**
     * Taken from the intent in mode 2 or from EffectManager in mode 1. In mode 1 a null value
     * makes both commitPublish and submitPublish treat the photos as plain media; in mode 2 it
     * only drops the leading effect resource.
     */
    private EffectItem effectItem;
    /**
     * Mode from the "type" extra, read once in onInitView.
     */
    private int sourceType;
    private String previewPath;
    /**
     * Set by editEffectAt so the CHANGE_EFFECT result updates the page that was opened.
     */
    private int selectedEffectIndex;
    private InvalidPhotoDao photoInfoDao;
    /**
     * Text present when voice input started or when the last segment finished; each partial result
     * is appended to this snapshot, not to the current text.
     */
    private String baseInputText;
    private ClipboardManager clipboardManager;
    private ClipData clipData;
    /**
     * Where the last touch on the text field went down. On release it is compared with the touch
     * slop to tell a tap from a drag.
     */
    private float touchDownX;
    private float touchDownY;


    /**
     * Puts the receiver picker into the fragment container; commitFromButton later reads its class
     * id and selected ids.
     */
    private void initPhotoFragment() {
        photoFragment = new PublishClassFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(IdRes.fragmentContainer, photoFragment);
        transaction.commit();
    }

    private void showVideoPreview() {
        // There is nothing to play when no paths are set.
        if (CollectionUtils.isEmpty(imagePaths)) {
            return;
        }
        // The first path's size is read into a two-slot array, taken back as width then height;
        // only that first file is played.
        int[] dimensions = new int[2];
        MediaUtils.getVideoSize(imagePaths.get(0), dimensions);
        videoWidth = dimensions[0];
        videoHeight = dimensions[1];
        videoPlayer.setVideoPath(String.valueOf(imagePaths.get(0)));
        videoPlayer.setWidth(videoWidth);
        videoPlayer.setHeight(videoHeight);
        videoPlayer.setType(0);
        videoPlayer.restartPlayer();
    }

    private void appendRecognizedText(String sliceText) {
        // Empty partial results leave the text unchanged.
        if (TextUtils.isEmpty(sliceText)) {
            return;
        }
        // Because the text is rebuilt from the snapshot, a longer slice replaces the earlier one
        // instead of repeating it: with base "Hi ", slice "the" gives "Hi the" and then slice
        // "there" gives "Hi there".
        String combined = TextUtils.isEmpty(baseInputText)
                ? sliceText
                : baseInputText + sliceText;
        // The EditText is only updated from the UI thread, so the change is posted there.
        runOnUiThread(() -> setInputText(combined));
    }

    private void commitFromButton(int publishMode) {
        // Without the fragment, or with no receiver selected, nothing is sent; the second case
        // also shows a toast.
        if (null == photoFragment) {
            return;
        }
        if (CollectionUtils.isEmpty(photoFragment.getSelectedIds())) {
            ToastHelper.getInstance().showShortToast(this, StringIds.noReceiverSelected);
            return;
        }
        commitPublish(photoFragment.getCurrentClassId(), photoFragment.getSelectedIds(), publishMode);
    }

    private void savePhotoRecord(String path) {
        // Empty paths are skipped. Otherwise the path is stored through the DAO fetched in
        // onInitView; this runs on commitPublish's IO thread.
        if (!TextUtils.isEmpty(path)) {
            InvalidPhotoInfo info = new InvalidPhotoInfo();
            info.setPath(path);
            photoInfoDao.insertOrUpdate(info);
            Logger2.log("HomePublishActivity", "insertOrUpdatePhoto: ");
        }
    }

    /**
     * Runs on an IO thread through commitPublish and returns true once the task is queued. An
     * exception thrown on the way stops it before the task is added.
     */
    private Boolean submitPublish(int taskType, int sourceFrom, String classId, List studentIds, String textContent, int publishMode) throws Exception {
        List<PublishResource> resources = new ArrayList();
        // sourceType 1 with an effect skips this loop. Its resources are built per effect page
        // further down; with no effect chosen its photos go in here as plain media.
        if (sourceType != 1 || null == effectItem) {
            int index = 0;
            while (index < imagePaths.size()) {
                PublishResource resource = new PublishResource();
                // Task type 2, a single non-image file, is queued without a hash; every other file
                // is hashed first.
                if (taskType != 2) {
                    resource.setMd5(FileUtils.getFileMd5(new File(imagePaths.get(index))));
                }
                resource.setPath(imagePaths.get(index));
                resources.add(resource);
                index++;
            }
        }

        // Outside mode 1 an effect is only set in mode 2. In that case, with at least one resource
        // present, an effect resource carrying the effect hash goes to the front. It also gets the
        // preview path, which is recorded, when that path is set.
        if (null != effectItem && sourceType != 1 && resources.size() > 0) {
            PublishResource effectResource = new PublishResource();
            if (sourceType == 2 && !TextUtils.isEmpty(previewPath)) {
                effectResource.setPath(previewPath);
                savePhotoRecord(previewPath);
            }
            effectResource.setMd5(effectItem.getMd5());
            resources.add(0, effectResource);
        }

        // Mode 1 output goes page by page: an effect marker, then that page's photos with their
        // stored hashes. For example, 20 photos give marker, 9 photos, marker, 9 photos, marker, 2
        // photos.
        if (sourceType == 1 && null != effectItem) {
            for (PublishEffectItem effect : publishEffectItems) {
                PublishResource effectResource = new PublishResource();
                effectResource.setMd5(effect.getmEffectItem().getMd5());
                effectResource.setEffect(true);
                resources.add(effectResource);
                for (PhotoFeatureItem featureItem : effect.getPhotoFeatureItems()) {
                    PublishResource photoResource = new PublishResource();
                    photoResource.setPath(featureItem.getPhotoInfo().getPath());
                    photoResource.setMd5(featureItem.getPhotoInfo().getMd5());
                    photoResource.setEffect(false);
                    resources.add(photoResource);
                }
            }
        }

        PublishTask publishTask = new PublishTask();
        publishTask.setType(taskType);
        publishTask.setSourceFrom(sourceFrom);
        publishTask.setResources(resources);
        publishTask.setClassId(classId);
        publishTask.setStudentIds(studentIds);
        publishTask.setContent(textContent);
        publishTask.setPublishMode(publishMode);
        PublishBridgeManager.getInstance().addTaskAndUpload(publishTask);
        // After the task is queued, a user setting still at 0 is set to 1; any other value is left
        // as it is.
        if (DataCenter.getAccountStorage().getUserConfig().getIntSetting10() == 0) {
            DataCenter.getAccountStorage().getUserConfig().setIntSetting10(1);
        }
        return true;
    }

    /**
     * Runs on the main thread after addTaskAndUpload returns, not after the upload completes.
     */
    private void onPublishSubmitted(Boolean unused) throws Exception {
        ToastHelper.getInstance().showShortToast(this, StringIds.publishSubmitted);
        AppUtils.closeEditPageAndNotify(false);
    }

    /**
     * Mode 1 observer. It stores the effect, loads its cover into the bar, shows its name and
     * rebuilds the pages so each uses the new effect.
     */
    private void onEffectSelected(EffectItem effectItem1) {
        effectItem = effectItem1;
        ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(effectItem1.getCover());
        builder.setTarget(coverImage);
        loader.display(builder.build());
        effectText.setText(getString(StringIds.effectNameFormat, effectItem1.getName()));
        rebuildEffectPages();
    }

    private void editEffectAt(int index) {
        selectedEffectIndex = index;
        PublishEffectItem effectItem1 = publishEffectItems.get(index);
        // Opens the effect editor with this page's photos and effect; the result returns under
        // CHANGE_EFFECT.
        Intent intent = EffectActivity.newIntent(HomePublishActivity.this, 2, effectItem1.getPhotoFeatureItems(), effectItem1.getmEffectItem());
        startActivityForResult(intent, CHANGE_EFFECT);
    }

    private void openPhotoChooser(int selectedIndex, boolean isCollection) {
        // The grid listener's flag chooses between two screens. One is the chooser, seeded with
        // the current paths and a cap of 30. The other is a preview that starts at the tapped
        // index, with each path wrapped in a PhotoFeatureItem that holds only the path.
        if (isCollection) {
            startActivityForResult(ChooseImageActivity.getPickPhotoIntent(this, imagePaths, 30), IMAGE_CHOOSE_RESULT);
        } else {
            ArrayList<PhotoFeatureItem> features = new ArrayList();
            for (int index = 0; index < imagePaths.size(); index++) {
                PhotoFeatureItem item = new PhotoFeatureItem();
                PhotoInfo photoInfo = new PhotoInfo();
                photoInfo.setPath(imagePaths.get(index));
                item.setPhotoInfo(photoInfo);
                features.add(item);
            }
            Intent intent = ImgPreviewActivity.newIntent(this, selectedIndex, features, -1);
            startActivityForResult(intent, IMAGE_PREVIEW_RESULT);
        }
    }

    private void showExitDialog(View view) {
        // The same confirmation the back key shows; confirming only closes the dialog and
        // finishes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(StringIds.exitConfirm);
        builder.setPositiveButton(StringIds.confirm, (dialog, which) -> onExitConfirmed(dialog, which));
        builder.setNegativeButton(StringIds.cancel, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    private boolean onEditTouch(View view, MotionEvent event) {
        // Remember the down point for the tap check on release.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
            touchDownY = event.getY();
        } else if (MotionEvent.ACTION_UP == event.getAction()
                && Math.abs(event.getX() - touchDownX) < ViewConfiguration.get(this).getScaledTouchSlop()
                && Math.abs(event.getY() - touchDownY) < ViewConfiguration.get(this).getScaledTouchSlop()) {
            // A tap (not a scroll) on the text field stops voice input
            audioToTextLayout.resetUiAsync();
            audioToTextLayout.releaseEngineAsync();
        }
        // Returning false leaves the EditText to handle the touch as usual.
        return false;
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.finish();
    }

    private void clearContent() {
        // Emptying the field fires afterTextChanged, which hides the clear and copy buttons and
        // resets the counter to "0/3000".
        contentEditText.setText("");
    }

    private void onBackExitConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    private void exitOnPlayError() {
        // Reached on the main thread through onPlayError.
        ToastHelper.getInstance().showShortToast(HomePublishActivity.this, StringIds.playFailed);
        finish();
    }

    private void onPublishClick(View view) {
        // The primary toolbar button sends publish mode 0; onAltPublishClick sends 1.
        commitFromButton(0);
    }

    private void onAltPublishClick(View view) {
        commitFromButton(1);
    }

    /**
     * The paths travel through StashHolder rather than as an extra. With no "type" extra,
     * onInitView reads mode 0 and takes them back as imagePaths.
     */
    public static Intent newIntent(Context context, ArrayList<String> paths) {
        Intent intent = new Intent(context, HomePublishActivity.class);
        StashHolder.stashItems(paths);
        return intent;
    }

    private boolean onPreviewTouch(String path, View view, MotionEvent event) {
        // Only the release opens the full-screen preview and is consumed; every other event
        // returns false and stays with the image view.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            ARouter.getInstance().build("/appcommon/previewVideo")
                    .withString("imageurl", path)
                    .withInt("type", 5)
                    .navigation(HomePublishActivity.this);
            return true;
        }
        return false;
    }

    private void setInputText(String text) {
        TextHelper.setTextLimited(contentEditText, text);
    }

    private void onClearClick(View view) {
        // Voice input is stopped first, and the field is cleared 200 ms later through the clear
        // button's message queue.
        audioToTextLayout.releaseEngineAsync();
        audioToTextLayout.resetUiAsync();
        clearButton.postDelayed(() -> clearContent(), 200);
    }

    private void onCopyClick(View view) {
        audioToTextLayout.releaseEngineAsync();
        audioToTextLayout.resetUiAsync();
        // Copies the whole field as plain text under the label "text".
        clipData = ClipData.newPlainText("text", contentEditText.getText().toString());
        clipboardManager.setPrimaryClip(clipData);
        ToastHelper.getInstance().showShortToast(HomePublishActivity.this, StringIds.copied);
    }

    private void onEffectEditClick(View view) {
        // Opens the effect editor seeded from the first page; its result applies to all pages
        // through CHANGE_EFFECT_ALL. Nothing happens while no page exists.
        if (!CollectionUtils.isEmpty(publishEffectItems)) {
            PublishEffectItem effectItem1 = publishEffectItems.get(0);
            Intent intent = EffectActivity.newIntent(HomePublishActivity.this, 2, effectItem1.getPhotoFeatureItems(), effectItem1.getmEffectItem());
            startActivityForResult(intent, CHANGE_EFFECT_ALL);
        }
    }

    private void onCloseClick(View view) {
        finish();
    }

    private void addToolbarActions() {
        // Buttons are added only when a toolbar exists. The first sends publish mode 0; the
        // second, added only when the user config enables it, sends mode 1.
        if (null != toolbar) {
            TextView textView = new TextView(this);
            textView.setTextSize(14);
            textView.setTextColor(AppUtils.getColor(ColorIds.buttonText));
            textView.setText(getString(StringIds.publish));
            textView.setBackgroundResource(DrawableIds.buttonBackground);
            textView.setGravity(Gravity.CENTER);
            textView.setOnClickListener(view -> onPublishClick(view));
            Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.END | Gravity.CENTER;
            layoutParams.setMarginEnd(AppUtils.dpToPx(15));
            layoutParams.width = AppUtils.dpToPx(87);
            layoutParams.height = AppUtils.dpToPx(36);
            textView.setLayoutParams(layoutParams);
            toolbar.addView(textView);
            if (DataCenter.getAccountStorage().getUserConfig().isAltPublishEnabled()) {
                TextView altTextView = new TextView(this);
                altTextView.setTextSize(14);
                altTextView.setTextColor(AppUtils.getColor(ColorIds.buttonText));
                altTextView.setText(getString(StringIds.publishAlt));
                altTextView.setBackgroundResource(DrawableIds.buttonBackground);
                altTextView.setGravity(Gravity.CENTER);
                altTextView.setOnClickListener(view -> onAltPublishClick(view));
                Toolbar.LayoutParams altLayoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                altLayoutParams.gravity = Gravity.END | Gravity.CENTER;
                altLayoutParams.setMarginEnd(AppUtils.dpToPx(10));
                altLayoutParams.width = AppUtils.dpToPx(95);
                altLayoutParams.height = AppUtils.dpToPx(36);
                altTextView.setLayoutParams(altLayoutParams);
                toolbar.addView(altTextView);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showSingleImage(String path) {
        // Shows the image frame in place of the video player.
        singleImageContainer.setVisibility(View.VISIBLE);
        videoPlayer.setVisibility(View.GONE);
        LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) singleImageContainer.getLayoutParams();
        // Width takes VIDEO_HEIGHT and height takes VIDEO_WIDTH, giving a 190 by 335 dp portrait
        // frame.
        containerParams.width = AppUtils.dpToPx(VIDEO_HEIGHT);
        containerParams.height = AppUtils.dpToPx(VIDEO_WIDTH);
        singleImageContainer.setLayoutParams(containerParams);
        // SubsamplingScaleImageView decodes large images in tiles, so the preview file is shown
        // without being loaded whole.
        SubsamplingScaleImageView imageView = new SubsamplingScaleImageView(this);
        imageView.setImage(ImageSource.uri(path));
        imageView.setOnTouchListener((view, event) -> onPreviewTouch(path, view, event));
        singleImageContainer.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // Splits the feature items into groups of nine, each bound to the current effect
    @SuppressLint("CheckResult")
    private void rebuildEffectPages() {
        // With 20 items, pages is 2 and remainder is 2, giving slices 0-9, 9-18 and 18-20. With 18
        // items the remainder is 0 and the extra pass breaks, leaving two pages.
        int page = 9;
        int pages = featureItems.size() / page;
        int remainder = featureItems.size() % page;
        List<PublishEffectItem> publishEffectItems1 = new ArrayList<>();
        for (int index = 0; index < pages + 1; index++) {
            PublishEffectItem effectItem1 = new PublishEffectItem();
            if (index == pages) {
                if (remainder == 0) {
                    break;
                }
                // subList views share featureItems, so pages hold no copies of the items.
                effectItem1.setPhotoFeatureItems(featureItems.subList(index * page, featureItems.size()));
            } else {
                effectItem1.setPhotoFeatureItems(featureItems.subList(index * page, index * page + page));
            }
            effectItem1.setmEffectItem(effectItem);
            publishEffectItems1.add(effectItem1);
        }
        // A fresh list replaces the old pages, so every page takes the current effect and any
        // earlier per-page change is dropped.
        publishEffectItems = publishEffectItems1;
        effectAdapter.setEffectItems(publishEffectItems);
        effectAdapter.notifyDataSetChanged();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Clear and copy show only while there is text; INVISIBLE keeps their space in the layout.
        if (!TextUtils.isEmpty(contentEditText.getText().toString())) {
            clearButton.setVisibility(View.VISIBLE);
            copyButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.INVISIBLE);
            copyButton.setVisibility(View.INVISIBLE);
        }
        // The counter shows length over 3000, for example "120/3000".
        String count = s.length() + "/3000";
        wordCountText.setText(count);
        // At 3000 characters voice input is stopped and a toast is shown; the text itself is not
        // trimmed here.
        if (s.length() >= 3000) {
            audioToTextLayout.releaseEngineAsync();
            audioToTextLayout.resetUiAsync();
            ToastHelper.getInstance().showShortToast(HomePublishActivity.this, StringIds.textLimitReached);
        }
    }

    @SuppressLint("CheckResult")
    public void commitPublish(String topClassId, List<String> studentIds, int publishMode) {
        // An empty media list is refused with a toast.
        if (imagePaths.size() == 0) {
            ToastHelper.getInstance().showShortToast(this, StringIds.noMediaSelected);
            return;
        }
        // When the selected ids include the class id itself, the list is emptied before it is
        // sent.
        if (studentIds.contains(topClassId)) {
            studentIds.clear();
        }
        String content = contentEditText.getText().toString();
        int taskType;
        int sourceFrom;
        // Type and source per mode: mode 2 gives type 4 and source 8, and mode 1 with an effect
        // gives type 7 and source 5. Otherwise the source is 2 and the type is 3 for several
        // files, 2 for one non-image file and 1 for one image.
        if (sourceType == 2) {
            sourceFrom = 8;
            taskType = 4;
        } else if (sourceType == 1 && null != effectItem) {
            sourceFrom = 5;
            taskType = 7;
        } else {
            taskType = imagePaths.size() > 1 ? 3 : !MediaUtils.isImageFile(imagePaths.get(0)) ? 2 : 1;
            sourceFrom = 2;
        }
        int finalSourceType = sourceFrom;
        int finalTaskType = taskType;
        // The task is built on an IO thread because it hashes files and writes storage; the toast
        // and page close follow on the main thread.
        io.reactivex.Observable.fromCallable(
                () -> submitPublish(finalTaskType, finalSourceType, topClassId, studentIds, content, publishMode))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(published -> { onPublishSubmitted(published); });
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        // DAO used by savePhotoRecord for the mode 2 preview path.
        photoInfoDao = StorageManager.getInstance().getFaceDao();
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The preview hint and constraint container stay hidden, and the fragment container shows
        // the receiver picker.
        previewHintLayout.setVisibility(View.GONE);
        constraintContainer.setVisibility(View.GONE);
        fragmentContainer.setVisibility(View.VISIBLE);
        audioToTextLayout.setListener(this);
        clearButton.setOnClickListener(view -> onClearClick(view));
        copyButton.setOnClickListener(view -> onCopyClick(view));
        contentEditText.addTextChangedListener(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        wordCountText.setText("0/3000");
        // A missing extra means mode 0.
        sourceType = getIntent().getIntExtra("type", 0);
        if (sourceType != 0) {
            // In modes other than 0, photo items are taken and their paths copied into imagePaths;
            // with none, setup stops here.
            featureItems = StashHolder.takeItems();
            if (null == featureItems || featureItems.size() == 0) {
                return;
            }
            for (PhotoFeatureItem featureItem : featureItems) {
                imagePaths.add(featureItem.getPhotoInfo().getPath());
            }
        } else {
            // Mode 0 takes plain paths; the null and size check below guards everything that uses
            // them.
            imagePaths = StashHolder.takeItems();
        }

        if (imagePaths != null && imagePaths.size() > 0) {
            int sourceType = this.sourceType;
            if (sourceType != 1) {
                if (sourceType == 2) {
                    Intent intent = getIntent();
                    // Mode 2 reads the effect and its preview image, and the image frame is shown
                    // only when both are present.
                    effectItem = intent.getParcelableExtra("item");
                    previewPath = intent.getStringExtra("path");
                    if (null != effectItem && !TextUtils.isEmpty(previewPath)) {
                        showSingleImage(previewPath);
                    }
                } else {
                    // Mode 0 keeps at most 30 items and tells the user when more were passed.
                    if (imagePaths.size() > 30) {
                        imagePaths = new ArrayList<>(imagePaths.subList(0, 30));
                        ToastHelper.getInstance().showShortToast(HomePublishActivity.this, StringIds.maxMediaExceeded);
                    }
                    // The first item decides the layout: an image gives a three-column grid of up
                    // to eight tiles, and anything else is played as a video.
                    if (MediaUtils.isImageFile(imagePaths.get(0))) {
                        singleImageContainer.setVisibility(View.GONE);
                        videoPlayer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
                        recyclerView.setLayoutManager(gridLayoutManager);
                        // subList gives a view of the first eight paths, not a copy.
                        displayPaths = imagePaths.size() > 8 ? imagePaths.subList(0, 8) : imagePaths;
                        imageAdapter = new OverflowAvatarAdapter();
                        imageAdapter.setItems(displayPaths);
                        imageAdapter.setTotalCount(imagePaths.size());
                        recyclerView.setAdapter(imageAdapter);
                        imageAdapter.setListener((selectedIndex, coverClicked) -> openPhotoChooser(selectedIndex, coverClicked));
                    } else {
                        singleImageContainer.setVisibility(View.GONE);
                        videoPlayer.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        showVideoPreview();
                    }
                }
            } else {
                // Mode 1 waits for EffectManager's live data, and no pages exist until an effect
                // arrives; each new effect rebuilds the pages.
                EffectManager.getInstance().getTypeOneLiveData().observe(this, (EffectItem effect) -> onEffectSelected(effect));
                effectBarLayout.setVisibility(View.VISIBLE);
                effectText.setOnClickListener(view -> onEffectEditClick(view));
                closeText.setOnClickListener(view -> onCloseClick(view));
                // Effect pages show in two columns, and tapping one opens its editor.
                GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
                recyclerView.setLayoutManager(gridLayoutManager);
                effectAdapter = new PublishEffectAdapter();
                recyclerView.setAdapter(effectAdapter);
                effectAdapter.setOnItemClickListener(index -> editEffectAt(index));
            }
        }
        // Skipped only by the early return for an empty stash in modes other than 0.
        initPhotoFragment();
        toolbar.setNavigationOnClickListener(view -> showExitDialog(view));
        // Taps on the field stop voice input through onEditTouch.
        contentEditText.setOnTouchListener((view, event) -> onEditTouch(view, event));
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        // Inflates the layout and looks up every view that onInitView and the handlers use, so it
        // must run before onInitView.
        setContentView(ResourceIds.activityHomePublish);
        initToolbar();
        // addToolbarActions adds nothing while toolbar is null, so it follows initToolbar.
        addToolbarActions();
        NestedScrollView scrollView = findViewById(IdRes.scrollView);
        contentEditText = findViewById(IdRes.contentEdit);
        wordCountText = findViewById(IdRes.wordCount);
        coverImage = findViewById(IdRes.effectCover);
        effectText = findViewById(IdRes.effectName);
        closeText = findViewById(IdRes.closeButton);
        recyclerView = findViewById(IdRes.recyclerView);
        singleImageContainer =findViewById(IdRes.imageContainer);
        videoPlayer = findViewById(IdRes.videoPlayer);
        previewHintLayout = findViewById(IdRes.previewHint);
        constraintContainer = findViewById(IdRes.constraintContainer);
        fragmentContainer = findViewById(IdRes.fragmentContainer);
        effectBarLayout = findViewById(IdRes.effectBar);
        audioToTextLayout = findViewById(IdRes.audioToText);
        clearButton = findViewById(IdRes.clearButton);
        copyButton = findViewById(IdRes.copyButton);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data are ignored.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == CHANGE_EFFECT) {
                EffectItem effectItem = EffectActivity.obtainResultEffectItem(data);
                // Only the page opened by editEffectAt changes, and the adapter is not notified
                // here.
                publishEffectItems.get(selectedEffectIndex).setmEffectItem(effectItem);
            }
            if (requestCode == CHANGE_EFFECT_ALL) {
                // This local shadows the field, so effectItem keeps the earlier effect. In mode 1
                // submitPublish reads each page's own effect and only needs the field to be
                // non-null.
                EffectItem effectItem = EffectActivity.obtainResultEffectItem(data);
                ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
                DisplayOptions.Builder builder = new DisplayOptions.Builder();
                builder.setTag(effectItem.getCover());
                builder.setTarget(coverImage);
                loader.display(builder.build());
                effectText.setText(getString(StringIds.effectNameFormat, effectItem.getName()));
                for (PublishEffectItem item : publishEffectItems) {
                    item.setmEffectItem(effectItem);
                }
            }
            if (requestCode == IMAGE_CHOOSE_RESULT || requestCode == IMAGE_PREVIEW_RESULT) {
                // A preview result returns photo items, which are turned back into paths; a
                // chooser result returns paths directly.
                if (requestCode == IMAGE_PREVIEW_RESULT) {
                    ArrayList<PhotoFeatureItem> features = ImgPreviewActivity.obtainResult(data);
                    ArrayList<String> paths = new ArrayList<>();
                    for (int index = 0; index < features.size(); index++) {
                        paths.add(features.get(index).getPhotoInfo().getPath());
                    }
                    imagePaths = paths;
                } else {
                    imagePaths = ChooseImageActivity.obtainResult(data);
                }
                // The same 30-item cap and eight-tile window as in onInitView. imageAdapter exists
                // here because only its grid listener starts these requests.
                if (imagePaths.size() > 30) {
                    imagePaths = new ArrayList<>(imagePaths.subList(0, 30));
                    ToastHelper.getInstance().showShortToast(HomePublishActivity.this, StringIds.maxMediaExceeded);
                }
                displayPaths = imagePaths.size() > 8 ? imagePaths.subList(0, 8) : imagePaths;
                imageAdapter.setItems(displayPaths);
                imageAdapter.setTotalCount(imagePaths.size());
                imageAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected BasePresenter<PublishCallback> onCreatePresenter() {
        // No presenter; this screen calls its managers directly.
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the voice layout when it was looked up.
        if (null != audioToTextLayout) {
            audioToTextLayout.stop();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        // Back asks for confirmation and is consumed; other keys go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(StringIds.exitConfirm);
            builder.setPositiveButton(StringIds.confirm, (dialog, which) -> onBackExitConfirmed(dialog, which));
            builder.setNegativeButton(StringIds.cancel, (dialog, which) -> dialog.dismiss());
            builder.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPlayFinish(int type) {

    }

    @Override
    public void onPlayError() {
        // The toast and finish touch the UI, so they are scheduled on the main thread.
        io.reactivex.android.schedulers.AndroidSchedulers.mainThread().scheduleDirect(() -> exitOnPlayError());
    }

    @Override
    public void onAudioNext() {

    }

    @Override
    public void onStartAudio() {
        // Snapshot taken when recording starts; later slices are appended to it.
        baseInputText = contentEditText.getText().toString();
    }

    @Override
    public void onSliceSuccess(String sliceText) {
        appendRecognizedText(sliceText);
    }

    @Override
    public void onSegmentSuccess(String segmentText) {
        // A finished segment becomes the new base, so the next slices follow it instead of
        // replacing it.
        baseInputText = contentEditText.getText().toString();
    }

    /**
     * Photo items go through StashHolder, and fromType becomes the "type" extra that sets the mode
     * in onInitView.
     */
    public static Intent newIntent(Context context, List<PhotoFeatureItem> photoFeatureItems, int fromType) {
        Intent intent = new Intent(context, HomePublishActivity.class);
        StashHolder.stashItems(photoFeatureItems);
        intent.putExtra("type", fromType);
        return intent;
    }

    /**
     * Also passes the effect and preview path that onInitView reads back in mode 2; the effect
     * goes in as a parcelable extra.
     */
    public static Intent newIntent(Context context, List<PhotoFeatureItem> photoFeatureItems, EffectItem effectItem, String previewPath, int fromLarg) {
        Intent intent = new Intent(context, HomePublishActivity.class);
        StashHolder.stashItems(photoFeatureItems);
        intent.putExtra("item", effectItem);
        intent.putExtra("path", previewPath);
        intent.putExtra("type", fromLarg);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The NBS calls around each lifecycle step report to the tracing agent; the super calls do
        // the actual lifecycle work.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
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
