/*
 * Lets a teacher fill in one summary per entry, with text typed or dictated and a photo list, then
 * publish them all or keep a draft on exit. Entries come from a draft stored under user-config key
 * 11 when it holds the current class id; otherwise the presenter loads them. currentPosition marks
 * the entry being edited, and the adapter, speech and picker callbacks all read or set it. Photo
 * pickers and the preview are started for a result and answered in onActivityResult. Every photo
 * list keeps an empty PhotoFeatureItem at index 0 as the "add" tile, and each path that rebuilds a
 * list puts it back.
 */
package com.soldelix.bizteacher.ui.summary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.soldelix.bizgroup.dialog.ImageConfirmDialog;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.share.ResultChecker;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.ui.select.SelectGroupPhotoActivity;
import com.soldelix.bizteacher.model.SummaryItem;
import com.soldelix.bizteacher.ui.preview.ImgPreviewActivity;
import com.soldelix.bizteacher.ui.publish.ChooseImageActivity;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.AudioToTextLayout;

import app.util.AppUtils;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import java.util.ArrayList;
import java.util.List;

@Route(path = "/biz/summary")
public class SummaryActivity extends MvpActivity<SummaryPresenter> implements SummaryView, SummaryAdapter.SummaryListener, AudioToTextLayout.Listener {

    /**
     * Bound in onInitData; onInitView and the callbacks dereference it, so onInitData must run
     * before them.
     */
    private RecyclerView recyclerView;
    private AudioToTextLayout audioLayout;
    private SummaryAdapter adapter;
    private LinearLayoutManager layoutManager;

    /**
     * Same list the adapter shows once loaded; null until the draft or the presenter supplies
     * items, which the back and publish paths check for.
     */
    private List<SummaryItem> summaryItems;
    /**
     * Index of the entry that picker results, speech text and "next" navigation apply to. It is
     * set on image taps directly and on audio start after a delay.
     */
    private int currentPosition;
    /**
     * Snapshot of the entry's text taken when dictation or a segment starts, so each recognized
     * slice is appended to it rather than to the previous slice.
     */
    private String previousContent;

    /**
     * Any touch on the list closes the dictation panel; returning false leaves the event to the
     * RecyclerView so scrolling still works.
     */
    private boolean onRecyclerTouch(View view, MotionEvent motionEvent) {
        hideAudioLayout();
        return false;
    }

    private void setCurrentPosition(int position) {
        currentPosition = position;
    }

    private void refreshCurrentItem() {
        // The "edit" payload asks the adapter for a partial rebind of the text rather than a full
        // rebind.
        adapter.notifyItemChanged(currentPosition, "edit");
    }

    /**
     * Only acts when the panel is visible. It resets and releases the speech engine, drops the
     * keyboard and removes the 60dp bottom margin that onAudioStart added.
     */
    private void hideAudioLayout() {
        if (audioLayout != null && audioLayout.getVisibility() == View.VISIBLE) {
            audioLayout.setVisibility(View.GONE);
            audioLayout.resetUiAsync();
            audioLayout.releaseEngineAsync();
            AppUtils.hideKeyboard(audioLayout);
            ((ConstraintLayout.LayoutParams) (recyclerView.getLayoutParams())).setMargins(0, 0, 0, 0);
        }
    }

    /**
     * Returns true when a save-or-discard dialog was shown, so onBackPressed skips the default
     * finish. An entry counts as filled if its text is non-empty or its photo list holds more than
     * the placeholder, so [placeholder, photo] with empty text is enough. Confirm saves a draft
     * and finishes; cancel finishes without saving.
     */
    private boolean showExitDialog() {
        if (summaryItems == null) {
            return false;
        }
        for (SummaryItem item : summaryItems) {
            if ((item.getPhotoFeatureItems().size() > 1) || !TextUtils.isEmpty(item.getContent())) {
                ImageConfirmDialog dialog = new ImageConfirmDialog(this);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
                dialog.setListener(new ImageConfirmDialog.OnImageConfirmListener() {
                    @Override
                    public void onConfirm(boolean b) {
                        for (SummaryItem summaryItem : summaryItems) {
                            if (!CollectionUtils.isEmpty(summaryItem.getPhotoFeatureItems())) {
                                for (PhotoFeatureItem featureItem : summaryItem.getPhotoFeatureItems()) {
                                    // Thumbnails are cleared before serializing so the stored JSON
                                    // holds only the remaining photo fields.
                                    if (featureItem.getPhotoInfo() != null && featureItem.getPhotoInfo().getThumbData() != null) {
                                        featureItem.getPhotoInfo().setThumb(null);
                                    }
                                }
                            }
                        }
                        DataCenter.getAccountStorage().getUserConfig().putString(11, GsonUtils.getGson().toJson(summaryItems));
                        finish();
                    }

                    @Override
                    public void onCancel() {
                        finish();
                    }
                });
                dialog.show();
                dialog.setFooterText(getString(StringIds.summary_exit_footer));
                dialog.setTitle(getString(StringIds.summary_exit_title));
                dialog.setSubtitle(getString(StringIds.summary_exit_subtitle));
                // The dialog is built on the first filled entry found, and the loop stops there.
                return true;
            }
        }
        return false;
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, SummaryActivity.class);
    }

    @Override
    protected SummaryPresenter onCreatePresenter() {
        return new SummaryPresenter(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        String classId = DataCenter.getAccountStorage().getCurrentEntityId();
        if (TextUtils.isEmpty(classId)) {
            ToastHelper.getInstance().showShortToast(this, StringIds.class_id_empty_tip);
            return;
        }
        adapter = new SummaryAdapter();
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setListener(this);
        audioLayout.setListener(this);
        recyclerView.setOnTouchListener((view, motionEvent) -> onRecyclerTouch(view, motionEvent));

        // 加载缓存
        String json = DataCenter.getAccountStorage().getUserConfig().getString(11);
        if (!TextUtils.isEmpty(json)) {
            try {
                // A draft is reused only if at least one of its entries has this class id. That
                // keeps a draft saved under another class from being shown.
                List<SummaryItem> items = GsonUtils.getGson().fromJson(json, new TypeToken<List<SummaryItem>>(){
                }.getType());
                boolean isContain = false;
                for (SummaryItem item : items) {
                    if (item.getClassId().equals(classId)) {
                        isContain = true;
                        break;
                    }
                }
                if (isContain) {
                    summaryItems = items;
                    adapter.setItems(items);
                    adapter.notifyItemRangeChanged(0, items.size());
                    // 用过的缓存删除掉
                    DataCenter.getAccountStorage().getUserConfig().putString(11, "");
                    return;
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        // The loading dialog is closed by onLoadDataSuccess or onFail.
        showLoadingDialog();
        presenter.loadSummary(classId);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(ResourceIds.activity_summary);
        initToolbar();
        showRightText(true, getString(StringIds.summary_publish), DrawableIds.summary_action_bg);
        recyclerView = findViewById(IdRes.recycler_view);
        audioLayout = findViewById(IdRes.audio_layout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed pickers leave the entry untouched.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // Local picker result: each path becomes a new PhotoFeatureItem with only its path
            // set, and the placeholder goes back to the front.
            case 100:
                ArrayList<String> pickResult = ChooseImageActivity.obtainResult(data);
                List<PhotoFeatureItem> toPublishItems = new ArrayList<>();
                PhotoFeatureItem item;
                for (String path : pickResult) {
                    item = new PhotoFeatureItem();
                    PhotoInfo photoInfo = new PhotoInfo();
                    photoInfo.setPath(path);
                    item.setPhotoInfo(photoInfo);
                    toPublishItems.add(item);
                }
                // 第一项为添加图片的占位项
                toPublishItems.add(0, new PhotoFeatureItem());
                summaryItems.get(currentPosition).setPhotoFeatureItems(toPublishItems);
                break;
            case 101:
                List<PhotoFeatureItem> pickedPhotoList = SelectGroupPhotoActivity.obtainResult(data);
                // Caps the group selection at 30 photos: 35 picked keeps the first 30 and shows a
                // toast, and the list ends as 31 entries with the placeholder.
                if (pickedPhotoList.size() > 30) {
                    List<PhotoFeatureItem> tempList = new ArrayList<>(pickedPhotoList.subList(0, 30));
                    pickedPhotoList = tempList;
                    ToastHelper.getInstance().showShortToast(this, StringIds.photo_limit_exceeded);
                }
                pickedPhotoList.add(0, new PhotoFeatureItem());
                summaryItems.get(currentPosition).setPhotoFeatureItems(pickedPhotoList);
                break;
            case 102:
                // onClickImage opened the preview without the placeholder, so it is put back
                // here.
                List<PhotoFeatureItem> fixedPhotoList = ImgPreviewActivity.obtainResult(data);
                fixedPhotoList.add(0, new PhotoFeatureItem());
                summaryItems.get(currentPosition).setPhotoFeatureItems(fixedPhotoList);
                break;
            default:
                break;
        }
        // The adapter is re-given the list and only the edited row is rebound, with the "data"
        // payload.
        adapter.setItems(summaryItems);
        adapter.notifyItemChanged(currentPosition, "data");
    }

    // onAdapter点击图片添加
    @Override
    public void onAddImage(int position) {
        // The placeholder is skipped with subList(1, size), so this expects the list to hold at
        // least the placeholder. Its groupId picks the path: local photos under request 100 when
        // ResultChecker.isSuccessCode accepts it, otherwise the group selector under request 101,
        // seeded with the current photos.
        currentPosition = position;
        hideAudioLayout();
        int groupId = summaryItems.get(position).getGroupId();
        List<PhotoFeatureItem> photoFeatureItemList = summaryItems.get(position).getPhotoFeatureItems();
        ArrayList<String> choosePath = new ArrayList<>();
        // 跳过第一项占位项
        if (ResultChecker.isSuccessCode(groupId)) {
            for (PhotoFeatureItem featureItem : photoFeatureItemList.subList(1, photoFeatureItemList.size())) {
                choosePath.add(featureItem.getPhotoInfo().getPath());
            }
            startActivityForResult(ChooseImageActivity.getPickPhotoIntent(this, choosePath, 30), 100);
        } else {
            startActivityForResult(SelectGroupPhotoActivity.newIntent(this, groupId, new ArrayList<>(photoFeatureItemList.subList(1, photoFeatureItemList.size()))), 101);
        }
    }

    @Override
    public void onAudioEnd() {
        // Resets the panel only while it is shown; the panel itself stays visible for the next
        // dictation.
        if (audioLayout != null && audioLayout.getVisibility() == View.VISIBLE) {
            audioLayout.resetUiAsync();
            audioLayout.releaseEngineAsync();
        }
    }

    @Override
    public void onAudioNext() {
        audioLayout.resetUiAsync();
        audioLayout.releaseEngineAsync();
        // Stops at the last entry: with 5 items and currentPosition 4, 4 + 1 >= 5 returns without
        // moving.
        if (currentPosition + 1 >= adapter.getItems().size()) {
            return;
        }
        currentPosition++;
        // Null text becomes "", because TextUtils.isEmpty is true for both null and "". The entry
        // is then selected and scrolled into view so dictation continues there.
        String content = TextUtils.isEmpty(adapter.getItems().get(currentPosition).getContent()) ? "" : adapter.getItems().get(currentPosition).getContent();
        adapter.getItems().get(currentPosition).setContent(content);
        adapter.notifyItemChanged(currentPosition, "edit");
        adapter.setSelectedPosition(currentPosition);
        layoutManager.scrollToPosition(currentPosition);
    }

    @Override
    public void onAudioStart(int position) {
        audioLayout.releaseEngineAsync();
        audioLayout.resetUiAsync();
        audioLayout.setVisibility(View.VISIBLE);
        ((ConstraintLayout.LayoutParams) recyclerView.getLayoutParams()).setMargins(0, 0, 0, AppUtils.dpToPx(60.0F));
        // currentPosition changes only after 500 ms, so callbacks within that delay still target
        // the previous entry.
        audioLayout.postDelayed(() -> setCurrentPosition(position), 500);
    }

    @Override
    public void onBackPressed() {
        if (!showExitDialog()) {
            super.onBackPressed();
        }
    }

    // onAdapter点击图片浏览页
    @Override
    public void onClickImage(int position, int index) {
        currentPosition = position;
        hideAudioLayout();
        List<PhotoFeatureItem> photoFeatureItemList = summaryItems.get(position).getPhotoFeatureItems();
        int groupId = summaryItems.get(position).getGroupId();
        // Drops the add placeholder from a copy, so the live list keeps it if the preview is
        // cancelled. onActivityResult case 102 re-adds it to the returned list.
        photoFeatureItemList = new ArrayList<>(photoFeatureItemList.subList(1, photoFeatureItemList.size()));
        // The preview gets -1 when ResultChecker.isSuccessCode accepts the group id, otherwise the
        // id itself.
        groupId = ResultChecker.isSuccessCode(groupId) ? -1 : groupId;
        // index - 1 turns the grid index into a position in the placeholder-free list, so tapping
        // grid index 3 opens photo 2.
        startActivityForResult(ImgPreviewActivity.newIntent(this, index - 1, new ArrayList<>(photoFeatureItemList), groupId), 102);
    }

    //销毁activity
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the dictation panel with the screen.
        audioLayout.stop();
    }

    // Presenter
    @Override
    public void onFail() {
        // Closes the loading dialog from onInitView's presenter load and shows the failure toast.
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortMessage(this, getString(StringIds.summary_load_failed));
    }

    @Override
    public void onGoneAudio() {
        audioLayout.releaseEngineAsync();
        audioLayout.resetUiAsync();
    }

    @Override
    public void onLoadDataSuccess(List<SummaryItem> items) {
        dismissLoadingDialog();
        summaryItems = items;
        // A null or empty result hides the list. Otherwise it fills the list and tells the
        // dictation panel how many entries there are.
        if (items != null && items.size() != 0) {
            adapter.setItems(items);
            adapter.notifyItemRangeChanged(0, items.size());
            audioLayout.setSize(items.size());
            return;
        } else {
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPublishFail() {
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortMessage(this, getString(StringIds.publish_failed));
    }

    @Override
    public void onPublishSuccess() {
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortMessage(this, getString(StringIds.publish_success));
        // Moves the stored setting from 0 to 1 on a successful publish; any other value is left
        // alone.
        if (DataCenter.getAccountStorage().getUserConfig().getIntSetting10() == 0) {
            DataCenter.getAccountStorage().getUserConfig().setIntSetting10(1);
        }
        // Goes to the home route after publishing; this screen does not finish itself here.
        ARouter.getInstance().build("/app/home").navigation(this);
    }

    @Override
    public void onSegmentSuccess(String content) {
        // Guard shared by the speech callbacks: an adapter with items and a valid, non-null entry
        // at currentPosition.
        if (adapter != null && !CollectionUtils.isEmpty(adapter.getItems()) && currentPosition < adapter.getItemCount()
                && adapter.getItems().get(currentPosition) != null) {
            previousContent = adapter.getItems().get(currentPosition).getContent();
        }
    }

    @Override
    public void onSliceSuccess(String content) {
        // A slice replaces the entry text with snapshot + slice, so snapshot "Good day. " plus
        // slices "He" then "He read" ends as "Good day. He read". Empty slices change nothing.
        if (adapter != null && !CollectionUtils.isEmpty(adapter.getItems()) && currentPosition < adapter.getItemCount()
                && adapter.getItems().get(currentPosition) != null) {
            if (!TextUtils.isEmpty(content)) {
                if (!TextUtils.isEmpty(previousContent)) {
                    content = previousContent + content;
                }
                adapter.getItems().get(currentPosition).setContent(content);
                // The rebind is posted through runOnUiThread so the adapter is touched on the main
                // thread.
                runOnUiThread(() -> refreshCurrentItem());
            }
        }
    }

    @Override
    public void onStartAudio() {
        if (adapter != null && !CollectionUtils.isEmpty(adapter.getItems()) && currentPosition < adapter.getItemCount()
                && adapter.getItems().get(currentPosition) != null) {
            previousContent = adapter.getItems().get(currentPosition).getContent();
        }
    }

    // onToolbarRightSelect
    @Override
    protected void onRightTextAction(View view) {
        if (summaryItems == null) {
            return;
        }
        List<SummaryItem> notFillItems = new ArrayList<>();
        for (SummaryItem item : summaryItems) {
            if (TextUtils.isEmpty(item.getContent())) {
                notFillItems.add(item);
            }
        }

        // Counts entries with empty text. If every entry is empty, publishing is refused with a
        // toast.
        int size = notFillItems.size();
        if (size == summaryItems.size()) {
            ToastHelper.getInstance().showShortToast(this, StringIds.summary_all_empty_tip);
            return;
        }

        if (size > 0) {
            String confirmText;
            // One empty entry names that child. Two or more name the first two and give the total,
            // so 4 entries with 2 empty name both and show 2.
            if (size < 2) {
                confirmText = AppUtils.getFormattedString(StringIds.summary_one_empty_format, notFillItems.get(0).getNickName());
            } else {
                confirmText = AppUtils.getFormattedString(StringIds.summary_many_empty_format, notFillItems.get(0).getNickName(),
                        notFillItems.get(1).getNickName(), size);
            }
            ImageConfirmDialog confirmDialog = new ImageConfirmDialog(this);
            confirmDialog.setCanceledOnTouchOutside(true);
            confirmDialog.setCancelable(true);
            confirmDialog.setListener(new ImageConfirmDialog.OnImageConfirmListener() {
                @Override
                public void onConfirm(boolean b) {
                    showLoadingDialog();
                    presenter.publishSummary(summaryItems);
                }

                @Override
                public void onCancel() {
                }
            });
            confirmDialog.show();
            confirmDialog.setFooterText(confirmText);
        } else {
            // With no empty entries it publishes directly; onPublishSuccess or onPublishFail
            // closes the loading dialog.
            showLoadingDialog();
            presenter.publishSummary(summaryItems);
        }
    }
}
