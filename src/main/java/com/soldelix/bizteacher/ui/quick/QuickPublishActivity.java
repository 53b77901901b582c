/*
 * Shows a vertical list of publish items, each with photos and editable text, and lets the user
 * pick photos per item, per group or all at once, then hands the list to a presenter to publish. A
 * launcher stashes the items in StashHolder and passes the time range, publish type and source
 * through Intent extras. onInitData binds the views, onInitView wires the adapters and asks the
 * presenter to load, and the presenter answers through loadSingleSuccess. Selection lives on each
 * SmartPublishItem and is summed into per-group counts on a horizontal avatar strip and into a
 * total on the publish button. Speech callbacks write into the item at currentIndex, on top of a
 * snapshot of its earlier text.
 */
package com.soldelix.bizteacher.ui.quick;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.appbar.AppBarLayout;
import com.soldelix.bizgroup.dialog.GroupConfigDialog;
import com.soldelix.bizgroup.dialog.QuickPublishDialog;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizteacher.adapter.SmartPublishGroupAdapter;
import com.soldelix.bizteacher.model.QuickPublishAvatarItem;
import com.soldelix.bizteacher.model.SmartPublishItem;
import com.soldelix.bizteacher.ui.single.SmartImageActivity;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.common.core.DataCenter;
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

import app.statistics.StatisticsUploader;
import app.config2.UserConfig;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Activity that implements the presenter's callback interface and the speech panel's listener, so
 * both the presenter and the AudioToTextLayout call straight back into it.
 */
@NBSInstrumented
public class QuickPublishActivity extends MvpActivity<QuickPublishPresenter> implements QuickPublishCallback, AudioToTextLayout.Listener {

    /**
     * Value of fromType that shows the avatar strip of groups and a fixed title text.
     */
    public static final int ONE_KEY_PUBLISH = 1;
    /**
     * Value of fromType that adds a 28dp avatar to the toolbar and takes the title and avatar from
     * the first loaded item.
     */
    public static final int PUBLISH_SINGLE = 2;
    public NBSTraceUnit _nbs_trace;
    private RecyclerView groupRecycler;
    private RecyclerView avatarRecycler;
    private AudioToTextLayout audioLayout;
    private TextView publishAllView;
    private TextView publishSelectedView;
    private LinearLayout selectAllLayout;
    private LinearLayoutManager groupLayoutManager;
    private LinearLayoutManager avatarLayoutManager;
    private QuickPublishAvatarAdapter avatarAdapter;
    private SmartPublishGroupAdapter groupAdapter;
    private ImageView selectAllIcon;
    /**
     * Flipped by toggleSelectAll and recomputed by refreshSelectAllState, so it can be stale
     * between a single-row toggle and the next recompute.
     */
    private boolean allSelected = true;
    /**
     * Adapter position that speech text is written into. onAudioStart sets it after a 500 ms delay
     * and onAudioNext moves it forward.
     */
    private int currentIndex;
    /**
     * Snapshot of the current item's text, taken when recording or a segment starts. Each slice is
     * added to this snapshot, not to the previous slice's result.
     */
    private String pendingContent;
    /**
     * Source of the launch, read from the "from" extra. It defaults to 0, which matches neither
     * ONE_KEY_PUBLISH nor PUBLISH_SINGLE.
     */
    private int fromType;
    private UserConfig userConfig;
    /**
     * Rebuilt on every publish attempt while setting28 is off.
     */
    private GroupConfigDialog confirmDialog;
    private BaseImageView avatarImage;
    private TextView titleText;
    /**
     * Built once and reused. Its listener is rebound on each show, and onDestroy dismisses it if
     * it is still showing.
     */
    private QuickPublishDialog unsavedDialog;
    private ImageView scrollTopView;
    private AppBarLayout appBarLayout;

    /**
     * Closes the speech panel only if it is visible: stops audio, resets it and hides the
     * keyboard. Focus always moves to the group list, even when the panel was already hidden,
     * which pulls focus away from any text field.
     */
    private void hideAudio() {
        if (audioLayout != null && audioLayout.getVisibility() == View.VISIBLE) {
            audioLayout.setVisibility(View.GONE);
            audioLayout.stopAudio();
            audioLayout.reset();
            AppUtils.hideKeyboard(audioLayout);
        }
        groupRecycler.requestFocus();
    }

    /**
     * Builds the toolbar content in code. For PUBLISH_SINGLE the avatar is added before the title,
     * so it sits to the title's left. The title text is set here only for ONE_KEY_PUBLISH; other
     * sources leave it empty until bindTitleAndAvatar fills it. Nothing is added if the base class
     * has no toolbar.
     */
    private void addTitleViews(int fromtype) {
        if (toolbar != null) {
            if (fromtype == PUBLISH_SINGLE) {
                avatarImage = new BaseImageView(this);
                avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                int dp = AppUtils.dpToPx(28.0f);
                Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(dp, dp);
                layoutParams.gravity = Gravity.CENTER;
                layoutParams.setMarginEnd(AppUtils.dpToPx(8.0f));
                toolbar.addView(avatarImage, layoutParams);
            }
            titleText = new TextView(this);
            titleText.setTextSize(18.0f);
            if (fromtype == ONE_KEY_PUBLISH) {
                titleText.setText(AppUtils.getString(StringIds.oneKeyPublishText));
            }
            titleText.setTextColor(AppUtils.getColor(ColorIds.titleColor));
            titleText.setGravity(Gravity.CENTER);
            Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.setMarginEnd(AppUtils.dpToPx(17.0f));
            titleText.setLayoutParams(layoutParams);
            toolbar.addView(titleText);
        }
    }

    /**
     * Writes the snapshot plus the newest slice into the current item. For example, snapshot "Hi "
     * with slice "there" gives "Hi there"; a later slice "there all" gives "Hi there all". The
     * method returns without change for a null adapter, an empty list, an index past the end, a
     * null item or an empty slice.
     */
    private void appendSliceContent(String content) {
        if (groupAdapter == null) {
            return;
        }
        if (!CollectionUtils.isEmpty(groupAdapter.getData()) && currentIndex < groupAdapter.getItemCount()) {
            if (groupAdapter.getData().get(currentIndex) == null) {
                return;
            }
            if (TextUtils.isEmpty(content)) {
                return;
            }
            // When no snapshot exists, the slice alone becomes the text.
            final String currentContent = TextUtils.isEmpty(pendingContent) ? content : pendingContent + content;
            groupAdapter.getData().get(currentIndex).setContent(currentContent);
            // The refresh is posted with runOnUiThread, so the rebind runs on the main thread
            // whichever thread delivered the slice.
            runOnUiThread(this::refreshCurrentItem);
        }
    }

    @Override
    protected QuickPublishPresenter onCreatePresenter() {
        // The presenter keeps this activity as its callback target for load and publish results.
        return new QuickPublishPresenter(this);
    }


    /**
     * Relies on the views bound in onInitData, so that method must already have run, or the
     * listener calls below hit null fields.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);

        // Adds the right-side text button; tapping it is handled in onRightTextAction.
        addRightTextView(true, getString(StringIds.activityTitle));
        audioLayout.setListener(this);
        publishAllView.setOnClickListener(this::onPublishAllClick);
        publishSelectedView.setOnClickListener(this::onPublishSelectedClick);
        scrollTopView.setOnClickListener(this::scrollToTop);
        selectAllLayout.setOnClickListener(this::toggleSelectAll);

        // Both adapters start empty and are filled only when loadSingleSuccess delivers data.
        avatarAdapter = new QuickPublishAvatarAdapter(new ArrayList<>());
        avatarLayoutManager = new LinearLayoutManager(this);
        avatarLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        avatarRecycler.setLayoutManager(avatarLayoutManager);
        avatarRecycler.setAdapter(avatarAdapter);

        avatarAdapter.setOnItemClickListener(this::onAvatarClick);

        groupAdapter = new SmartPublishGroupAdapter(new ArrayList<>());
        groupLayoutManager = new LinearLayoutManager(this);
        groupRecycler.setLayoutManager(groupLayoutManager);
        // The empty view is shown by the adapter whenever its data list is empty.
        groupAdapter.setEmptyView(createEmptyView());
        groupRecycler.setAdapter(groupAdapter);
        // Every touch on the list runs onGroupTouch first. That handler returns false, so
        // scrolling and clicks still reach the list.
        groupRecycler.setOnTouchListener(this::onGroupTouch);
        // Keeps the avatar strip's selected group in step with the row at the top of the list, and
        // toggles the scroll-to-top button.
        groupRecycler.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int first = groupLayoutManager.findFirstVisibleItemPosition();
                View firstView = groupLayoutManager.findViewByPosition(first);
                if (firstView == null) {
                    return;
                }
                // Rough scroll distance; the scroll-to-top button shows once it passes 5000
                int delta = (first * firstView.getHeight() - firstView.getTop());
                // For example, first row 3, row height 2000 and top -200 give 3*2000+200 = 6200,
                // so the button shows. The estimate treats every row as the same height as the
                // first visible one.
                if (delta > 5000) {
                    if (scrollTopView != null) {
                        scrollTopView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scrollTopView != null) {
                        scrollTopView.setVisibility(View.GONE);
                    }
                }
                // When the list cannot scroll further down, the last group is selected. Without
                // this, short final groups that never reach the top row would never be
                // highlighted.
                int checkId = avatarAdapter.getSelectedGroupId();
                if (!groupRecycler.canScrollVertically(1)) {
                    if (!CollectionUtils.isEmpty(avatarAdapter.getData()) && checkId != avatarAdapter.getData().get(avatarAdapter.getData().size() - 1).getGroupId()) {
                        int groupId = avatarAdapter.getData().get(avatarAdapter.getData().size() - 1).getGroupId();
                        avatarAdapter.setSelectedGroupId(groupId);
                        avatarLayoutManager.scrollToPositionWithOffset(avatarAdapter.getData().size() - 1, 0);
                    }
                    return;
                }

                // findFirstVisibleItemPosition can return -1 when no row is laid out, so
                // out-of-range positions are skipped.
                if (first < 0 || first >= groupAdapter.getData().size()) {
                    return;
                }
                SmartPublishItem item = groupAdapter.getData().get(first);
                // Returning early when the group is unchanged avoids rescrolling the strip on
                // every scrolled pixel.
                if (checkId == item.getGroupId()) {
                    return;
                }
                int groupId = item.getGroupId();
                avatarAdapter.setSelectedGroupId(groupId);
                // Brings the first avatar with the matching group id to the strip's start.
                for (int index = 0; index < avatarAdapter.getData().size(); index++) {
                    if (groupId == avatarAdapter.getData().get(index).getGroupId()) {
                        avatarLayoutManager.scrollToPositionWithOffset(index, 0);
                        break;
                    }
                }
            }
        });
        // Row button clicks for item and group selection go to onGroupChildClick.
        groupAdapter.setOnItemChildClickListener(this::onGroupChildClick);
        groupAdapter.setListener(new SmartPublishGroupAdapter.GroupActionListener() {
            @Override
            public void onAddImage(int position) {

            }

            // Stops and resets the speech panel only while it is visible; the panel itself stays
            // on screen.
            @Override
            public void onGoneAudio() {
                if (audioLayout != null && audioLayout.getVisibility() == View.VISIBLE) {
                    audioLayout.stopAudio();
                    audioLayout.reset();
                }
            }

            // Same handling as onGoneAudio: playback stops, and the panel resets but stays
            // visible.
            @Override
            public void onAudioEnd() {
                if (audioLayout != null && audioLayout.getVisibility() == View.VISIBLE) {
                    audioLayout.stopAudio();
                    audioLayout.reset();
                }
            }

            // Collapses the app bar and shows a freshly reset speech panel. currentIndex changes
            // only 500 ms later, so speech callbacks arriving sooner still target the previous
            // item.
            @Override
            public void onAudioStart(int position) {
                appBarLayout.setExpanded(false);
                audioLayout.reset();
                audioLayout.stopAudio();
                audioLayout.setVisibility(View.VISIBLE);
                audioLayout.postDelayed(() -> {
                    currentIndex = position;
                }, 500L);
            }

            @Override
            public void onSelect() {
                // A row changed its own selection, so all group counts, group flags and the total
                // are rebuilt.
                refreshSelection();
            }

            // Copies the item's photos into an ArrayList for the image viewer intent. The caption
            // is the description for collection items and the class or person name otherwise.
            @Override
            public void onClickImage(int index, int position) {
                hideAudio();
                SmartPublishItem item = groupAdapter.getData().get(position);
                ArrayList<PhotoFeatureItem> arrayList = new ArrayList<>(item.getPhotoInfos());
                String text = item.isCollection() ? item.getDesc() : item.getClassOrPerson();
                startActivity(SmartImageActivity.newIntent(QuickPublishActivity.this, index, arrayList, text));
            }
        });


        // The account's setting32 decides whether the publish-selected button is offered at all.
        userConfig = DataCenter.getAccountStorage().getUserConfig();
        if (userConfig.isSetting32()) {
            publishSelectedView.setVisibility(View.VISIBLE);
        } else {
            publishSelectedView.setVisibility(View.GONE);
        }

        // Missing extras fall back to 0 for from and type, and to the current time for both range
        // ends.
        fromType = getIntent().getIntExtra("from", 0);
        presenter.setRangeEnd(getIntent().getLongExtra("end", System.currentTimeMillis()));
        presenter.setRangeStart(getIntent().getLongExtra("start", System.currentTimeMillis()));
        presenter.setPublishType(getIntent().getIntExtra("type", 0));
        avatarRecycler.setVisibility((fromType == ONE_KEY_PUBLISH) ? View.VISIBLE : View.GONE);

        // The items arrive through StashHolder, filled by the newIntent overload that takes a
        // list, not through the Intent extras.
        final ArrayList<SmartPublishItem> itemArrayList = StashHolder.takeItems();
        addTitleViews(fromType);
        // The loading dialog stays up until loadSingleSuccess dismisses it.
        showLoadingDialog();
        presenter.loadGroupedItems(itemArrayList, fromType);

    }

    /**
     * Inflates the layout and binds every view that onInitView and the callbacks use later.
     */
    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(ResourceIds.quickPublishLayout);
        initToolbar();
        groupRecycler = findViewById(IdRes.groupRecyclerId);
        avatarRecycler = findViewById(IdRes.avatarRecyclerId);
        audioLayout = findViewById(IdRes.audioLayoutId);
        publishAllView = findViewById(IdRes.publishAllId);
        publishSelectedView = findViewById(IdRes.publishSelectedId);
        selectAllLayout = findViewById(IdRes.selectAllLayoutId);
        selectAllIcon = findViewById(IdRes.selectAllIconId);
        scrollTopView = findViewById(IdRes.scrollTopId);
        appBarLayout = findViewById(IdRes.appBarLayoutId);
    }

    /**
     * The button first shows a count of 0. For a non-empty list, refreshSelectAllState then
     * replaces it with the real total of preselected photos. An empty list hides the select-all
     * icon instead. The avatar strip is filled only for ONE_KEY_PUBLISH: the first group is
     * preselected, and refreshSelection computes each avatar's count.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public void loadSingleSuccess(List<SmartPublishItem> itemList, List<QuickPublishAvatarItem> avatarItemList, int fromType) {
        dismissLoadingDialog();
        groupAdapter.setNewData(itemList);
        publishAllView.setText(AppUtils.getFormattedString(StringIds.selectedCountFormat, 0));
        if (!CollectionUtils.isEmpty(itemList)) {
            SmartPublishItem item = itemList.get(0);
            // Title and avatar come from the first item only when the launch is not
            // ONE_KEY_PUBLISH.
            if (item != null && fromType != ONE_KEY_PUBLISH) {
                bindTitleAndAvatar(item.getClassOrPerson(), item.getPath());
            }
            refreshSelectAllState();
        } else {
            selectAllIcon.setVisibility(View.GONE);
            selectAllIcon.setVisibility(View.GONE);
        }
        if (fromType == ONE_KEY_PUBLISH) {
            avatarAdapter.setNewData(avatarItemList);
            if (!CollectionUtils.isEmpty(avatarItemList)) {
                avatarAdapter.setSelectedGroupId(avatarItemList.get(0).getGroupId());
                avatarRecycler.setVisibility(View.VISIBLE);
                refreshSelection();
            } else {
                avatarRecycler.setVisibility(View.GONE);
            }
        }

        // Tells the speech panel how many items there are.
        audioLayout.setSize(itemList.size());
    }

    /**
     * Moves speech input to the next item, highlights it and scrolls to it. On the last item,
     * playback is stopped and reset but currentIndex stays where it is.
     */
    @Override
    public void onAudioNext() {
        audioLayout.stopAudio();
        audioLayout.reset();
        if (currentIndex + 1 < groupAdapter.getData().size()) {
            currentIndex++;
            // Null or empty text becomes "" before the partial rebind with the "payloads" marker.
            final String currentContent = TextUtils.isEmpty(groupAdapter.getData().get(currentIndex).getContent()) ? "" : groupAdapter.getData().get(currentIndex).getContent();
            groupAdapter.getData().get(currentIndex).setContent(currentContent);
            groupAdapter.notifyItemChanged(currentIndex, "payloads");
            groupAdapter.setSelectedPosition(currentIndex);
            groupLayoutManager.scrollToPosition(currentIndex);
        }
    }


    @Override
    public void onBackPressed() {
        // The statistics event is reported after the default back handling has started closing the
        // screen.
        super.onBackPressed();
        StatisticsUploader.reportUmengEvent("QuickPublishBack");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the speech engine without blocking, then dismisses the reusable dialog so no
        // window outlives the activity.
        audioLayout.releaseEngineAsync();
        if (unsavedDialog != null && unsavedDialog.isShowing()) {
            unsavedDialog.dismiss();
        }
    }

    @Override
    public void onPublishFail() {
        // Clears the publishing flag so that publish accepts a retry.
        presenter.setPublishing(false);
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortToast(this, StringIds.publishFailToast);
    }

    @Override
    public void onPublishSuccess(long earliestTimestamp) {
        dismissLoadingDialog();
        // Sets setting10 to 1 the first time a publish succeeds, then persists the config before
        // the toast. AppUtils.closeEditPage then ends the editing flow.
        if (DataCenter.getAccountStorage().getUserConfig().getIntSetting10() == 0) {
            DataCenter.getAccountStorage().getUserConfig().setIntSetting10(1);
        }
        DataCenter.getAccountStorage().getUserConfig().commit();
        ToastHelper.getInstance().showShortToast(this, StringIds.publishSuccessToast);
        AppUtils.closeEditPage();
    }


    /**
     * Takes a new snapshot of the current item's text, so slices from the next segment build on
     * what is already there, including text from earlier segments. The guards match onStartAudio.
     */
    @Override
    public void onSegmentSuccess(String original) {
        if (groupAdapter == null) {
            return;
        }
        if (!CollectionUtils.isEmpty(groupAdapter.getData()) && currentIndex < groupAdapter.getItemCount()) {
            if (groupAdapter.getData().get(currentIndex) == null) {
                return;
            }
            this.pendingContent = groupAdapter.getData().get(currentIndex).getContent();
        }
    }

    @Override
    public void onSliceSuccess(String orderSlice) {
        // Slices are handled by appendSliceContent, which rewrites the current item on each call.
        appendSliceContent(orderSlice);
    }

    /**
     * Takes the current item's text as the base for this recording. Nothing is snapshotted if the
     * list is empty, the index is out of range or the item is null.
     */
    @Override
    public void onStartAudio() {
        if (groupAdapter == null) {
            return;
        }
        if (!CollectionUtils.isEmpty(groupAdapter.getData()) && currentIndex < groupAdapter.getItemCount()) {
            if (groupAdapter.getData().get(currentIndex) == null) {
                return;
            }
            this.pendingContent = groupAdapter.getData().get(currentIndex).getContent();
        }
    }

    @Override
    protected void onRightTextAction(View v) {
        super.onRightTextAction(v);
        StatisticsUploader.reportUmengEvent("QuickPublishHelp");
        // Opens the help page through the router with a fixed resource query.
        com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/app/help").withString("text", "home?resource=smart_publish").navigation(this);
    }

    /**
     * Flips the global selection. Selecting fills every item's selected photos and sets both its
     * item and group flags; deselecting empties them. Per-group sums feed the avatar counts, and
     * the button shows the total.
     */
    private void toggleSelectAll(View view) {
        allSelected = !allSelected;
        selectAllIcon.setImageResource(allSelected ? DrawableIds.allSelectedIcon : DrawableIds.noneSelectedIcon);

        HashMap<Integer, Integer> hashMap = new HashMap<>();
        int total = 0;
        for (int i = 0; i < groupAdapter.getData().size(); i++) {
            SmartPublishItem item = groupAdapter.getData().get(i);
            if (allSelected) {
                List<PhotoFeatureItem> photoFeatureItems = new ArrayList<>(item.getPhotoInfos());
                // Items of type 0 opened with fromType 0 leave out their last photo. For example,
                // 4 photos give 3 selected and add 3 to the total.
                if (item.getType() == 0 && fromType == 0) {
                    photoFeatureItems.remove(photoFeatureItems.size() - 1);
                }
                item.setSelectAll(true);
                item.setSelectGroupAll(true);
                item.setmSelectPhotoInfos(photoFeatureItems);
                total += photoFeatureItems.size();
            } else {
                item.setSelectAll(false);
                item.setSelectGroupAll(false);
                item.setmSelectPhotoInfos(new ArrayList<>());
            }
            // Adds the item's selected count to its group's sum, starting a new entry the first
            // time a group id is seen.
            if (!hashMap.containsKey(item.getGroupId())) {
                hashMap.put(item.getGroupId(), item.getmSelectPhotoInfos().size());
            } else {
                int totalP = hashMap.get(item.getGroupId()) + item.getmSelectPhotoInfos().size();
                hashMap.put(item.getGroupId(), totalP);
            }
            // Uses a partial rebind with the "count" marker, so only selection indicators refresh.
            groupAdapter.notifyItemChanged(i, "count");
        }
        publishAllView.setText(AppUtils.getFormattedString(StringIds.selectedCountFormat, total));
        updateAvatarCounts(hashMap);
        StatisticsUploader.reportUmengEvent(allSelected ? "QuickPublishSelect" : "QuickPublishDeselect");
    }

    /**
     * Positive button of the plain confirm dialog. It always publishes with the second argument
     * true.
     */
    private void confirmPublish(int publishType, DialogInterface dialog, int which) {
        showLoadingDialog();
        presenter.setPublishing(true);
        presenter.publish(groupAdapter.getData(), true, publishType);
    }

    /**
     * Runs after GroupConfigDialog confirms, passing the unselected flag and publish type through.
     */
    private void publishAfterConfirm(boolean b, int publishType) {
        showPublishConfirm(b, publishType);
    }

    /**
     * Launches without stashed items or extras, so fromType is 0 and both range ends default to
     * the current time.
     */
    public static Intent newIntent(Context context){
        return new Intent(context, QuickPublishActivity.class);
    }

    /**
     * If b is false, every item is fully selected, and a plain AlertDialog asks for confirmation
     * and then publishes with true. If b is true, QuickPublishDialog offers two choices: confirm
     * publishes with true and cancel publishes with false, each reporting its own event.
     */
    private void showPublishConfirm(boolean b, final int publishType) {
        if (!b) {
            int titleId = StringIds.unsavedTitle;
            int messageId = StringIds.unsavedMessage;
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle(titleId);
            builder.setMessage(messageId);
            builder.setPositiveButton(StringIds.confirmButton, (dialog, which) -> confirmPublish(publishType, dialog, which));
            builder.setNegativeButton(StringIds.cancelButton, (dialog, which) -> {
                dialog.dismiss();
            });
            builder.show();
            return;
        }

        if (unsavedDialog == null) {
            unsavedDialog = new QuickPublishDialog(this);
        }
        // The listener is rebound on every call so the lambdas capture this call's publishType,
        // even though the dialog object is reused.
        unsavedDialog.setListener(new QuickPublishDialog.OnPublishListener() {
            @Override
            public void onConfirm() {
                showLoadingDialog();
                presenter.setPublishing(true);
                presenter.publish(groupAdapter.getData(), true, publishType);
                StatisticsUploader.reportUmengEvent("QuickPublishIgnoreUnchecked");
            }

            @Override
            public void onCancel() {
                showLoadingDialog();
                presenter.setPublishing(true);
                presenter.publish(groupAdapter.getData(), false, publishType);
                StatisticsUploader.reportUmengEvent("QuickPublishSaveUnchecked");
            }
        });

        unsavedDialog.show();
    }

    /**
     * Clears the group flag on each row whose group sums to zero selected photos. Rows in groups
     * with a nonzero sum keep their flag. Every row is rebound.
     */
    private void clearEmptyGroups(HashMap<Integer, Integer> hashMap) {
        for (int i = 0; i < groupAdapter.getData().size(); i++) {
            SmartPublishItem item = groupAdapter.getData().get(i);
            if (hashMap.containsKey(item.getGroupId()) && hashMap.get(item.getGroupId()) == 0) {
                item.setSelectGroupAll(false);
            }
            groupAdapter.notifyItemChanged(i, "count");
        }
    }

    /**
     * Rebuilds everything from each item's selected photo list. The per-group sums go to the
     * avatar strip and then to clearEmptyGroups, and the total is recomputed last. Items whose
     * selection is empty also lose their own flag.
     */
    private void refreshSelection() {
        HashMap<Integer, Integer> hashMap = new HashMap<>();
        for (int i = 0; i < groupAdapter.getData().size(); i++) {
            SmartPublishItem item = groupAdapter.getData().get(i);
            if (!hashMap.containsKey(item.getGroupId())) {
                hashMap.put(item.getGroupId(), item.getmSelectPhotoInfos().size());
            } else {
                int totalP = hashMap.get(item.getGroupId()) + item.getmSelectPhotoInfos().size();
                hashMap.put(item.getGroupId(), totalP);
            }

            if (CollectionUtils.isEmpty(item.getmSelectPhotoInfos())) {
                item.setSelectAll(false);
            }
            groupAdapter.notifyItemChanged(i, "count");
        }
        updateAvatarCounts(hashMap);
        clearEmptyGroups(hashMap);
        refreshSelectAllState();
    }

    /**
     * With an empty list the total is 0 and allSelected stays true. The icon shows either fully or
     * partly selected, never the none-selected image that toggleSelectAll can show.
     */
    private void refreshSelectAllState() {
        int total = 0;
        allSelected = true;
        for (int i = 0; i < groupAdapter.getData().size(); i++) {
            total += groupAdapter.getData().get(i).getmSelectPhotoInfos().size();
            // One item without its flag is enough to make allSelected false.
            if (!groupAdapter.getData().get(i).isSelectAll()) {
                allSelected = false;
            }
        }
        publishAllView.setText(AppUtils.getFormattedString(StringIds.selectedCountFormat, total));
        selectAllIcon.setImageResource(allSelected ? DrawableIds.allSelectedIcon : DrawableIds.partSelectedIcon);
    }

    /**
     * Updates only the first avatar with this group id; if no avatar matches, nothing changes.
     */
    private void updateAvatarCount(int groupId, int count) {
        for (int i = 0; i < avatarAdapter.getData().size(); i++) {
            QuickPublishAvatarItem avatarItem = avatarAdapter.getData().get(i);
            if (avatarItem.getGroupId() == groupId) {
                avatarItem.setCount(count);
                avatarAdapter.notifyItemChanged(i, "count");
                break;
            }
        }
    }

    /**
     * Avatars whose group has no entry in the map are set to 0, so every avatar is overwritten.
     */
    private void updateAvatarCounts(HashMap<Integer, Integer> hashMap) {
        for (int i = 0; i < avatarAdapter.getData().size(); i++) {
            QuickPublishAvatarItem avatarItem = avatarAdapter.getData().get(i);
            if (hashMap.containsKey(avatarItem.getGroupId())) {
                avatarItem.setCount(hashMap.get(avatarItem.getGroupId()));
            } else {
                avatarItem.setCount(0);
            }
            avatarAdapter.notifyItemChanged(i, "count");
        }
    }

    /**
     * Handles the item-select and group-select buttons in a row.
     */
    private void onGroupChildClick(BaseQuickAdapter adapter, View view, int positon) {
        if (view.getId() == IdRes.feedSelectId) {
            SmartPublishItem item = groupAdapter.getData().get(positon);
            // The item's own selected list is cleared and refilled in place. Selecting adds all of
            // its photos, with no last photo left out as toggleSelectAll does.
            List<PhotoFeatureItem> photoFeatureItems = item.getmSelectPhotoInfos();
            photoFeatureItems.clear();
            if (!item.isSelectAll()) {
                photoFeatureItems.addAll(item.getPhotoInfos());
                item.setSelectAll(true);
                StatisticsUploader.reportUmengEvent("QuickPublishFeedSelect");
            } else {
                StatisticsUploader.reportUmengEvent("QuickPublishFeedDeselect");
                item.setSelectAll(false);
            }
            groupAdapter.notifyItemChanged(positon, "count");
            int count = 0;
            boolean selectAll = true;
            // Sums the group's selected photos. selectAll becomes false at the first unselected
            // row of the group and stays false. Example: rows with 3 selected and 0 selected give
            // count 3 and selectAll false.
            for (int index = 0; index < groupAdapter.getData().size(); index++) {
                SmartPublishItem publishItem = groupAdapter.getData().get(index);
                if (publishItem.getGroupId() == item.getGroupId()) {
                    if (selectAll) {
                        selectAll = publishItem.isSelectAll();
                    }
                    count += publishItem.getmSelectPhotoInfos().size();
                }
            }
            // Only the first row carrying this group id gets the recomputed group flag; the loop
            // then stops.
            for (int index = 0; index < groupAdapter.getData().size(); index++) {
                SmartPublishItem publishItem = groupAdapter.getData().get(index);
                if (publishItem.getGroupId() == item.getGroupId()) {
                    publishItem.setSelectGroupAll(selectAll);
                    groupAdapter.notifyItemChanged(index, "count");
                    break;
                }
            }

            updateAvatarCount(item.getGroupId(), count);

            refreshSelectAllState();
        } else if (view.getId() == IdRes.groupSelectId) {
            // The tapped row's group flag is the current state, and every row of that group is
            // switched to the opposite.
            SmartPublishItem item = groupAdapter.getData().get(positon);
            boolean status = item.isSelectGroupAll();
            if (!status) {
                StatisticsUploader.reportUmengEvent("QuickPublishUserSelect");
            } else {
                StatisticsUploader.reportUmengEvent("QuickPublishUserDeselect");
            }
            int count = 0;
            for (int index = 0; index < groupAdapter.getData().size(); index++) {
                SmartPublishItem publishItem = groupAdapter.getData().get(index);
                if (publishItem.getGroupId() == item.getGroupId()) {
                    List<PhotoFeatureItem> photoFeatureItems = publishItem.getmSelectPhotoInfos();
                    photoFeatureItems.clear();
                    if (!status) {
                        photoFeatureItems.addAll(publishItem.getPhotoInfos());
                        publishItem.setSelectGroupAll(true);
                        publishItem.setSelectAll(true);
                    } else {
                        publishItem.setSelectAll(false);
                        publishItem.setSelectGroupAll(false);
                    }
                    count += publishItem.getmSelectPhotoInfos().size();
                    groupAdapter.notifyItemChanged(index, "count");
                }
            }
            updateAvatarCount(item.getGroupId(), count);
            refreshSelectAllState();
        }
        // Returns focus to the list after either button.
        groupRecycler.requestFocus();
    }

    /**
     * Any touch on the list hides the speech panel and clears the highlighted row. Returning false
     * lets the list still scroll and click.
     */
    private boolean onGroupTouch(View view, MotionEvent motionEvent) {
        hideAudio();
        groupAdapter.setSelectedPosition(-1);
        return false;
    }

    private View createEmptyView() {
        // The parent supplies layout parameters. It is not attached here because the adapter adds
        // the empty view itself.
        View emptyView = getLayoutInflater().inflate(ResourceIds.emptyViewLayout, (ViewGroup) groupRecycler.getParent(), false);
        return emptyView;
    }

    /**
     * Scrolls the list to the first row of the tapped group. Tapping the group already selected
     * does not scroll, but the event is still reported.
     */
    private void onAvatarClick(BaseQuickAdapter adapter, View view, int position) {
        if (avatarAdapter.getSelectedGroupId() != avatarAdapter.getData().get(position).getGroupId()) {
            int groupId = avatarAdapter.getData().get(position).getGroupId();
            avatarAdapter.setSelectedGroupId(groupId);
            for (int i = 0; i < groupAdapter.getData().size(); i++) {
                if (groupId == groupAdapter.getData().get(i).getGroupId()) {
                    groupLayoutManager.scrollToPositionWithOffset(i, 0);
                    break;
                }
            }
        }
        StatisticsUploader.reportUmengEvent("QuickPublishChangeGroup");
    }

    private void onPublishSelectedClick(View view) {
        // Passes 1 as the publish type; onPublishAllClick passes 0.
        publish(1);
    }

    private void onPublishAllClick(View view) {
        publish(0);
    }


    /**
     * Refuses to start while the presenter reports an ongoing publish. Otherwise it checks that
     * something is selected and routes through one or two confirmation dialogs.
     */
    private void publish(int type) {
        if (presenter.isPublishing()) {
            ToastHelper.getInstance().showShortToast(QuickPublishActivity.this, StringIds.publishingToast);
            return;
        }
        // size: some item is not fully selected; publishItem: some photo is selected
        boolean size = false;
        boolean publishItem = false;
        // The loop stops as soon as both flags are true. For example, a fully selected item with 2
        // photos followed by an unselected empty one sets publishItem on the first and size on the
        // second.
        for (SmartPublishItem item : groupAdapter.getData()) {
            if (!CollectionUtils.isEmpty(item.getmSelectPhotoInfos())) {
                publishItem = true;
                if (size) {
                    break;
                }
            }
            if (item.isSelectAll()) {
                continue;
            }
            size = true;
            if (publishItem) {
                break;
            }
        }
        if (!publishItem) {
            ToastHelper.getInstance().showShortToast(QuickPublishActivity.this, StringIds.noSelectionToast);
            return;
        }

        // While setting28 is off, GroupConfigDialog comes first and its confirm continues to
        // showPublishConfirm. With setting28 on, or a null config, it goes there directly.
        if (userConfig != null && !userConfig.isSetting28()) {
            confirmDialog = new GroupConfigDialog(this);
            confirmDialog.show();
            // Copied into a final local so the listener lambda can capture it.
            final boolean hasUnselected = size;
            confirmDialog.setConfirmListener(() -> {
                publishAfterConfirm(hasUnselected, type);
            });
        } else {
            showPublishConfirm(size, type);
        }
    }

    /**
     * Called only with the first item's data. An empty name keeps the existing title. The avatar
     * exists only for PUBLISH_SINGLE: it loads at 28dp with the path as tag, or is hidden when the
     * path is empty.
     */
    private void bindTitleAndAvatar(String classOrPerson, String path) {

        if (titleText != null && !TextUtils.isEmpty(classOrPerson)) {
            titleText.setText(classOrPerson);
        }
        if (avatarImage != null) {
            if (!TextUtils.isEmpty(path)) {
                ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
                DisplayOptions.Builder builder = new DisplayOptions.Builder();
                builder.setTag(path);
                ImageDisplayOptions options = new ImageDisplayOptions();
                options.retain = true;
                builder.setTransformation(options);
                builder.setHeight(AppUtils.dpToPx(28.0f));
                builder.setWidth(AppUtils.dpToPx(28.0f));
                builder.setTarget(avatarImage);
                imageLoader.display(builder.build());
                avatarImage.setVisibility(View.VISIBLE);
            } else {
                avatarImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A synthetic ACTION_DOWN at (0,0) is sent before jumping to the first row. It passes through
     * onGroupTouch, which hides the speech panel, and the list treats it as the start of a touch,
     * which halts a fling in progress.
     */
    private void scrollToTop(View view) {
        if (groupLayoutManager != null) {
            groupRecycler.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
            groupLayoutManager.scrollToPositionWithOffset(0, 0);
            StatisticsUploader.reportUmengEvent("QuickPublishScrollToTop");
        }
    }

    private void refreshCurrentItem() {
        // Rebinds only the current row, using the "payloads" marker.
        groupAdapter.notifyItemChanged(currentIndex, "payloads");
    }

    /**
     * The items are stashed rather than put in the Intent. The arguments map to extras as follows:
     * type becomes "from", publishType becomes "type", and start and end keep their names.
     */
    public static Intent newIntent(Context context, List<SmartPublishItem> items, int type, long start, long end, int publishType) {
        StashHolder.stashItems(items);
        Intent intent = new Intent(context, QuickPublishActivity.class);
        intent.putExtra("type", publishType);
        intent.putExtra("from", type);
        intent.putExtra("start", start);
        intent.putExtra("end", end);
        return intent;
    }

    /**
     * Returns the activity itself as the Context.
     */
    public Context getContext() {
        return this;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Tracing starts before the base onCreate, so the onInitData and onInitView work inside it
        // falls within the traced span.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Records the key press before default handling.
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        // Instrumentation marks bracket the base restart.
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        // Instrumentation marks bracket the base resume.
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        // Reports the start to the state monitor before the base call runs.
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        // Reports the stop to the state monitor before the base call runs.
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
