/*
 * Shows photos grouped by person in one RecyclerView and, after a tap on a titled group, that
 * group's photos in a three-column grid. The presenter owns the data, the selection, album
 * previews, deletion and publishing. Startup reads the start, end and from intent extras, passes
 * them to the presenter and loads photos. Each result comes back through onGalleryUpdated, which
 * either refreshes the grid for the open group or redraws the group list, the header bars and the
 * guide banner. While the face-group manager reports itself started, groupState stays true and a
 * 500 ms poll waits for grouping to end. currentGroup together with the grid's visibility decides
 * whether the child level is shown, and back, publish, delete and the selection options all branch
 * on it.
 */
package com.soldelix.bizteacher.ui.gallery;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.diff.BaseQuickDiffCallback;
import com.soldelix.bizgroup.guide.GuideDialogManager;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.ui.guide.GuideSetNameLayout;
import com.soldelix.bizteacher.model.TimeFilterModel;
import com.soldelix.bizteacher.ui.editlist.ScreenLayout;
import com.soldelix.bizteacher.ui.editlist.add.AddPhotoActivity;
import com.soldelix.bizteacher.ui.gallery.adapter.GroupedPhotoAdapter;
import com.soldelix.bizteacher.ui.gallery.binder.GroupedPhotoBinder;
import com.soldelix.bizteacher.ui.gallery.binder.GroupSummaryBinder;
import com.soldelix.bizteacher.ui.gallery.binder.MissedGroupsBinder;
import com.soldelix.bizteacher.ui.gallery.binder.PlaceholderBinder;
import com.soldelix.bizteacher.ui.gallery.binder.UnknownGroupBinder;
import com.soldelix.bizteacher.ui.gallery.binder.UnnamedHeaderBinder;
import com.soldelix.bizteacher.ui.gallery.dialog.DiscernDialog;
import com.soldelix.bizteacher.ui.gallery.item.GalleryAlbum;
import com.soldelix.bizteacher.ui.gallery.item.GalleryEntry;
import com.soldelix.bizteacher.ui.gallery.item.GalleryItems;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.gallery.item.GroupSection;
import com.soldelix.bizteacher.ui.gallery.item.GroupedData;
import com.soldelix.bizteacher.ui.gallery.item.GroupedGalleryPhotoItem;
import com.soldelix.bizteacher.ui.gallery.widget.ParentRecyclerView;
import com.soldelix.bizteacher.ui.gallery.widget.RotatableImageView;
import com.soldelix.bizteacher.ui.group.select.GroupSelectActivity;
import com.soldelix.bizteacher.ui.handle.HandleNameActivity;
import com.soldelix.bizteacher.ui.mix.MixEditActivity;
import com.soldelix.bizteacher.ui.publish.newpublish.NewPublishActivity;
import com.soldelix.bizteacher.ui.single.SmartImageActivity;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.EmptyRecyclerView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.core.common.base.event.CameraGroupPhotoModifyEvent;
import app.statistics.StatisticsUploader;
import app.util.AppUtils;
import app.face.group.FaceGroupManager;
import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.person.dialog.ChooseClassOrStudentDialog;
import app.events.EventPoster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the callback for the binders it registers on the group list (PlaceholderBinder takes
 * none), for the photo grid adapter and for the time filter. Row clicks and state queries from
 * those views come back here and are mostly forwarded to the presenter.
 */
@Route(path = "/biz/galleryGrouped")
@NBSInstrumented
public class GroupedGalleryActivity extends MvpActivity<GroupedGalleryPresenter> implements GalleryCallback2,
    MissedGroupsBinder.Listener, GroupedPhotoBinder.GroupedPhotoCallback, UnknownGroupBinder.GroupStateProvider,
    GroupedPhotoAdapter.PhotoCallback, ScreenLayout.ScreenListener, GroupSummaryBinder.GroupSummaryCallback, UnnamedHeaderBinder.UnnamedGroupsListener {
    /**
     * Passed as the change payload when album preview state flips, after a preview load, a tap on
     * the preview toggle or a timestamp event, so bound rows can refresh just their preview part.
     */
    public static final Integer PAYLOAD_ALBUM_PREVIEW_CHANGED = 100;
    public static final Integer PAYLOAD_ALBUM_PREVIEW_VIEW_CHANGED = 101;

    /**
     * Selection modes handed to presenter.applySelection. Values 1 to 3 are the numbers
     * updateSelectOptionStyles compares against getSelectionMode to tick a popup row; 4 to 6 never
     * get a tick.
     */
    private static final int SELECT_BEST_AND_SHOT = 1;
    private static final int SELECT_SHOT = 2;
    private static final int SELECT_BEST = 3;
    private static final int SELECT_REVERSE = 4;
    private static final int SELECT_ALL = 5;
    private static final int SELECT_NONE = 6;
    private View countBar;
    private TextView selectedNumber;
    private TextView selectedText;
    private TextView totalText;
    private View bottomBar;
    private View selectBar;
    private TextView selectButton;
    private View bottomPanel;
    private View filterButton;
    private View moreButton;
    private PopupWindow selectPopup;

    /**
     * Multi-type list for the group level. Rows are matched to binders by their class, and an
     * Integer row is the guide placeholder appended by updateGuideBanner.
     */
    private TypedItemList groupAdapter;
    private ParentRecyclerView groupRecycler;
    private View cameraEmptyView;

    private GroupedPhotoAdapter photoAdapter;
    private EmptyRecyclerView photoRecycler;
    private GuideSetNameLayout guideLayout;
    private ChooseClassOrStudentDialog nameDialog;

    /**
     * True while face grouping was running at the last check. It picks the flag passed to
     * loadPhotos and loadGroups, keeps the 500 ms poll rescheduling, gates PageRangeEvent counts
     * and makes publish refuse with a toast.
     */
    private boolean groupState;

    /**
     * Album whose photos fill the grid; null at group level. Its title is the key used to find the
     * same album again when fresh data arrives.
     */
    private GalleryAlbum currentGroup;
    /**
     * Ids of the six popup rows, in the same order as the SELECT_ constants. They are used both to
     * wire click listeners once and to restyle the rows each time the popup opens in group mode.
     */
    private int[] filterOptionIds = new int[] {
        IdRes.select_best_and_shot,
        IdRes.select_shot,
        IdRes.select_best,
        IdRes.select_reverse,
        IdRes.select_all,
        IdRes.select_none
    };
    private RotatableImageView selectIcon;
    private TextView selectAllText;
    private View selectAllContainer;

    private ScreenLayout screenLayout;
    private View addPhotoButton;
    private View secondaryActionButton;
    // 首次加载时的分组数量
    private int totalGroupCount = -1;
    // 展示子分组期间收到的数据更新次数
    private int pendingUpdates = 0;
    // 批量预览标记
    private boolean albumPreviewPending = false;

    /**
     * Sets the content view and fetches the guide layout. The findViewById calls in the init
     * methods look up views inside this content view.
     */
    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(ResourceIds.activity_grouped_gallery);
        guideLayout = findViewById(IdRes.guide_set_name);
    }

    /**
     * Views are bound before EventBus registration, so a main-thread event handler never reaches
     * an unbound field. groupState is sampled before initGuide and loadPhotos. The presenter
     * receives the time range and mode before loadPhotos is called.
     */
    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        initNormalHeader();
        initBottomPanel();

        initGroupRecycler();

        initPhotoRecycler();

        initSelectBar();

        initScreenLayout();

        EventBus.getDefault().register(this);
        // The assignment inside the condition records whether grouping is running right now, and
        // the analytics event names the state the page opened in.
        if ((this.groupState = isGroupManagerWorking())) {
            StatisticsUploader.reportUmengEvent("GroupedGalleryGrouping");
        } else {
            StatisticsUploader.reportUmengEvent("GroupedGalleryGrouped");
        }

        initGuide();

        showLoadingDialog();
        // Extras default to 0 and Long.MAX_VALUE, so a launch without them leaves the range open
        // on both ends.
        this.presenter.setMinTime(getIntent().getLongExtra("start", 0L));
        this.presenter.setMaxTime(getIntent().getLongExtra("end", Long.MAX_VALUE));
        this.presenter.setGalleryMode(getIntent().getIntExtra("from", 0));
        // The loading dialog shown above is dismissed in onGalleryUpdated. The load flag is the
        // inverse of groupState.
        this.presenter.loadPhotos(!this.groupState);
    }

    /**
     * Puts the time-range filter in simple mode with type 5 excluded. Confirm and cancel come back
     * through onScreenConfirm and onCancel.
     */
    private void initScreenLayout() {
        this.screenLayout = findViewById(IdRes.screen_layout);
        this.screenLayout.enableSimpleMode();
        this.screenLayout.setExcludedTypes(new int[] {5});
        this.screenLayout.setOnScreenListener(this);
    }

    /**
     * Works only while the guide runs. It resets the guide step counter to 0 and wires the
     * banner's three actions. The step numbers written here (1 after naming through skip, 2 on
     * confirm) are read by updateGuideBanner and onGuideStep on the next data update.
     */
    private void initGuide() {
        if (!GuideDialogManager.getInstance().isGuiding()) {
            return;
        }
        GuideDialogManager.getInstance().setTotalCount(0);
        this.guideLayout.setClickListener(new GuideSetNameLayout.GuideActionListener() {
            @Override
            public void onNext() {
                // 跳转去命名
                startActivity(HandleNameActivity.newIntent(GroupedGalleryActivity.this, presenter.getPhotoIds()));
            }

            @Override
            public void onSkip() {
                // Skip names only the first id from presenter.getPhotoIds. An empty list does
                // nothing, and no dialog opens.
                final List<Integer> selectedIds = presenter.getPhotoIds();
                if (CollectionUtils.isEmpty(selectedIds)) {
                    return;
                }
                nameDialog = new ChooseClassOrStudentDialog();
                nameDialog.setGroupId(selectedIds.get(0));
                // After naming, the counter moves from 0 to 1 only if it is still 0, so a step
                // already reached is not rolled back. Groups are then reloaded.
                nameDialog.setCallback(() -> {
                    if (GuideDialogManager.getInstance().isGuiding()
                        && GuideDialogManager.getInstance().getTotalCount() == 0) {
                        GuideDialogManager.getInstance().setTotalCount(1);
                    }
                    toggleGroupManager();
                });
                nameDialog.showIn(getSupportFragmentManager(), "");
            }

            @Override
            public void onConfirm() {
                // Step 2 is also set by CameraGroupPhotoModifyEvent. Here it is followed by an
                // immediate scroll to the expanded section.
                GuideDialogManager.getInstance().setTotalCount(2);
                scrollToHighlightedItem(groupAdapter.getItems());
            }
        });
    }

    /**
     * Binders are registered by item class: GalleryItems, GroupSection, GalleryEntry, GalleryAlbum
     * and Integer each get their own binder.
     */
    private void initGroupRecycler() {
        this.groupRecycler = findViewById(IdRes.group_list);
        this.groupRecycler.setupLayoutManager(this);
        this.groupRecycler.setFocusable(false);
        this.groupAdapter = new TypedItemList();
        this.groupAdapter.register(GalleryItems.class, new MissedGroupsBinder(this));
        this.groupAdapter.register(GroupSection.class, new UnnamedHeaderBinder(this));
        this.groupAdapter.register(GalleryEntry.class, new GroupSummaryBinder(this));
        this.groupAdapter.register(GalleryAlbum.class, new GroupedPhotoBinder(this));
        this.groupAdapter.register(Integer.class, new PlaceholderBinder());
        this.groupRecycler.setAdapter(this.groupAdapter);

        this.cameraEmptyView = findViewById(IdRes.empty_view);
        this.cameraEmptyView.findViewById(IdRes.goto_camera).setOnClickListener(this::onGotoCameraClick);
    }

    private void initPhotoRecycler() {
        EmptyRecyclerView photoRecycler = findViewById(IdRes.photo_list);
        // Three columns. The decoration adds 5 dp, converted through AppUtils.dpToPx, to the right
        // and bottom of every cell, and nothing on the left or top.
        GridLayoutManager manager = new GridLayoutManager(this, 3);
        photoRecycler.setLayoutManager(manager);

        photoRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            private int spacing = AppUtils.dpToPx(5);

            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                                       @NonNull RecyclerView.State state) {
                outRect.set(0, 0, this.spacing, spacing);
            }
        });

        // A cell click opens the photo viewer and a child-view click toggles selection. The grid
        // starts GONE until showChildPhotos reveals it.
        this.photoAdapter = new GroupedPhotoAdapter(ResourceIds.item_grouped_photo, this);
        this.photoAdapter.setOnItemChildClickListener(this::onPhotoChildClick);
        this.photoAdapter.setOnItemClickListener(this::onPhotoItemClick);
        photoRecycler.setAdapter(this.photoAdapter);
        photoRecycler.setVisibility(View.GONE);
        this.photoRecycler = photoRecycler;
    }

    /**
     * The delete view and the publish view of the action bar. The publish text switches between
     * publish and confirm as the child level opens and closes.
     */
    private void initSelectBar() {
        View contentView = findViewById(IdRes.action_bar);
        this.selectBar = contentView.findViewById(IdRes.delete);
        this.selectButton = contentView.findViewById(IdRes.publish);
        this.selectBar.setOnClickListener(this::onDeleteClick);
        this.selectButton.setOnClickListener(this::onPublishClick);
    }

    /**
     * The add-photo and more buttons live inside the toolbar and start hidden. showGroupListHeader
     * shows their container but hides the buttons; showChildPhotos shows the buttons.
     */
    private void initNormalHeader() {
        initToolbar();
        initCountBar();
        this.bottomBar = this.toolbar.findViewById(IdRes.child_actions);
        this.addPhotoButton = this.bottomBar.findViewById(IdRes.add_photo);
        this.secondaryActionButton = this.bottomBar.findViewById(IdRes.child_more);
        this.addPhotoButton.setOnClickListener(this::onAddPhotoClick);
        this.secondaryActionButton.setOnClickListener(this::onMoreClick);
        this.bottomBar.setVisibility(View.GONE);
    }

    /**
     * Holds the filter button, the more button and the album preview toggle. INVISIBLE keeps the
     * panel's space in the layout until data arrives.
     */
    private void initBottomPanel() {
        this.bottomPanel = findViewById(IdRes.bottom_panel);
        this.filterButton = this.bottomPanel.findViewById(IdRes.filter);
        this.moreButton = this.bottomPanel.findViewById(IdRes.more);
        this.selectAllContainer = this.bottomPanel.findViewById(IdRes.album_preview);
        this.selectAllText = this.selectAllContainer.findViewById(IdRes.album_preview_text);
        this.selectIcon = this.selectAllContainer.findViewById(IdRes.album_preview_loading);
        this.filterButton.setOnClickListener(this::onFilterClick);
        this.moreButton.setOnClickListener(this::onMoreClick);
        this.selectAllContainer.setOnClickListener(this::onSelectAllClick);
        this.bottomPanel.setVisibility(View.INVISIBLE);
    }

    /**
     * The count bar starts GONE. updateCount and showNormalHeader show it, and showGroupListHeader
     * and showEmptyState hide it.
     */
    private void initCountBar() {
        View countBar = findViewById(IdRes.count_bar);
        this.countBar = countBar;
        countBar.setBackgroundColor(AppUtils.getColor(ColorIds.count_bar_background));
        countBar.setMinimumHeight(0);
        countBar.setMinimumWidth(0);
        this.selectedText = countBar.findViewById(IdRes.count_text);
        this.selectedNumber = countBar.findViewById(IdRes.selected_count);
        this.totalText = countBar.findViewById(IdRes.total_count);
        this.countBar.setVisibility(View.GONE);
    }

    @Override
    protected GroupedGalleryPresenter onCreatePresenter() {
        return new GroupedGalleryPresenter(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super means no subscribed handler runs on a destroyed activity.
        EventBus.getDefault().unregister(this);
        // Ends the grouping poll so it stops rescheduling on this activity.
        this.groupState = false;
        super.onDestroy();
    }

    /**
     * Reloads groups with the inverse of groupState. It is used after a group is named, after skip
     * naming and after CameraGroupPhotoModifyEvent.
     */
    private void toggleGroupManager() {
        presenter.loadGroups(!this.groupState);
    }

    /**
     * Central sink for presenter loads. If a child group is open, the new list goes into the grid,
     * is counted in pendingUpdates, and the group list is not redrawn yet. Otherwise the list
     * redraws, followed in order by the empty state or the guide banner, the bars, and then either
     * the group-list header when not grouping or the grouping check.
     */
    @Override
    public void onGalleryUpdated(List entries) {
        com.winom.olog.Log.infoFormat("GroupedGalleryActivity", "onGalleryUpdated: %d", entries == null ? 0 : entries.size());
        dismissLoadingDialog();
        if (this.totalGroupCount < 0) {
            // 初次更新，记录state
            this.totalGroupCount = this.presenter.getGroupCount();
        }
        // The adapter receives the new list even at child level, so backToGroupList can redraw it
        // later.
        this.groupAdapter.setItems(entries);
        if (isShowingChildPhotos()) {
            // 记录更新次数
            pendingUpdates++;
            showChildPhotosFromList(entries);
        } else {
            this.groupAdapter.notifyDataSetChanged();

            // 当分组为空时
            if (CollectionUtils.isEmpty(entries)) {
                showEmptyState();
                return;
            }
            // The banner may append a placeholder row to entries, so it runs after the full
            // refresh.
            updateGuideBanner(entries);

            this.bottomPanel.setVisibility(View.VISIBLE);
            this.cameraEmptyView.setVisibility(View.GONE);
            // 处于非grouping状态
            if (!this.groupState) {
                // 展示筛选头部
                showGroupListHeader();
                return;
            }

            // If grouping is still running, the normal header shows and the 500 ms poll starts. If
            // it has already finished, groups are reloaded once and groupState is cleared, so the
            // next update takes the group-list header path.
            final boolean isOngoing = isGroupManagerWorking();
            // 展示标准头部
            showNormalHeader();
            if (!isOngoing) {
                presenter.loadGroups(true);
                this.groupState = false;
            } else {
                ThreadManager.getInstance().runOnMainThreadDelayed(this::checkGroupingFinished, 500);
            }
        }
    }

    /**
     * Finds the open album in the fresh list by title. TextUtils.equals treats two null titles as
     * equal. The grid is rebound with reloadAll false so unchanged cells keep their views. If no
     * album has that title, the child level closes. The return value reports whether a match was
     * found.
     */
    private boolean showChildPhotosFromList(List entries) {
        for (Object entry : entries) {
            // 替换为最新的数据
            if (!(entry instanceof GalleryAlbum)) {
                continue;
            }
            GalleryAlbum album = (GalleryAlbum) entry;
            if (!TextUtils.equals(album.getTitle(), this.currentGroup.getTitle())) {
                continue;
            }
            // 更新数据源
            showChildPhotos(album, false);
            return true;
        }

        // 如果没有找到，隐藏子分组
        backToGroupList();
        return false;
    }

    /**
     * Untitled albums are not opened here. Their photos, if any, go to GroupSelectActivity, and
     * currentGroup is left as it was. Any other album becomes currentGroup, and its photoEntries
     * replace the grid through a diff.
     */
    @Override
    public void showChildPhotos(@NonNull GalleryAlbum album, boolean reloadAll) {
        com.winom.olog.Log.debug("GroupedGalleryActivity", "showChildPhotos");
        if (album.isTitleEmpty()) {
            List<GalleryPhotoItem> items = album.getPhotos();
            if (!CollectionUtils.isEmpty(items)) {
                startActivity(GroupSelectActivity.newIntent(this, album.getPhotoCount(), items));
            }
            return;
        }
        this.currentGroup = album;
        // 使用DIFF来更新照片列表
        this.photoAdapter.setNewDiffData(new BaseQuickDiffCallback<GroupedGalleryPhotoItem>(album.photoEntries) {
            @Override
            protected boolean areItemsTheSame(@NonNull GroupedGalleryPhotoItem oldItem,
                                              @NonNull GroupedGalleryPhotoItem newItem) {
                // Items match when they are the same object or, unless reloadAll is set, when
                // galleryPhoto, groupId and score all compare equal with ==. With reloadAll true,
                // only identical objects match and no content counts as unchanged, so every kept
                // cell rebinds.
                return oldItem == newItem ||
                    (!reloadAll && oldItem.galleryPhoto == newItem.galleryPhoto && oldItem.groupId == newItem.groupId
                        && oldItem.score == newItem.score);
            }

            @Override
            protected boolean areContentsTheSame(@NonNull GroupedGalleryPhotoItem oldItem,
                                                 @NonNull GroupedGalleryPhotoItem newItem) {
                // Contents count as equal when the hidden flag is unchanged. isPhotoSelected reads
                // the same flag as the selected state.
                return !reloadAll && oldItem.hidden == newItem.hidden;
            }
        });
        // Switches to the child level: the list hides, the grid and the add and more buttons show,
        // the bottom panel goes away and the select button reads confirm.
        this.selectButton.setText(StringIds.confirm);
        this.photoRecycler.setVisibility(View.VISIBLE);
        this.groupRecycler.setVisibility(View.GONE);
        this.addPhotoButton.setVisibility(View.VISIBLE);
        this.secondaryActionButton.setVisibility(View.VISIBLE);
        this.bottomPanel.setVisibility(View.GONE);

        updateCountHeader(album);
    }

    @Override
    public boolean isPhotoInAlbumPreview(GroupedGalleryPhotoItem photo) {
        return this.presenter.isPhotoInAlbum(photo);
    }

    @Override
    public boolean isAlbumPreviewEnabled(String groupId, String mediaId) {
        return this.presenter.isAlbumPreviewLoaded(groupId, mediaId);
    }

    /**
     * Also gates onPublishClick, which refuses while grouping runs.
     */
    @Override
    public boolean getGroupState() {
        return this.groupState;
    }

    /**
     * The dialog is kept in nameDialog so a CameraGroupPhotoModifyEvent can reload its group info
     * while it is open.
     */
    @Override
    public void onUnNamedGroupSetName(int id) {
        nameDialog = new ChooseClassOrStudentDialog();
        nameDialog.setGroupId(id);
        nameDialog.setCallback(this::onUnnamedGroupNamed);
        nameDialog.showIn(getSupportFragmentManager(), "");
    }

    private void onUnnamedGroupNamed() {
        // 重新成组
        toggleGroupManager();
    }

    @Override
    public void onMissedGroupClick() {

    }

    @Override
    public void processUnnamedGroups() {
        StatisticsUploader.reportUmengEvent("GroupedGalleryName");
        // 跳转去命名
        startActivity(HandleNameActivity.newIntent(GroupedGalleryActivity.this, presenter.getPhotoIds()));
    }

    /**
     * Header used while grouping runs: count bar on, child actions and delete bar off. The publish
     * background changes only when the delete bar goes from shown to hidden, so the drawable
     * matches whether delete sits beside it.
     */
    private void showNormalHeader() {
        if (this.countBar.getVisibility() != View.VISIBLE) {
            this.countBar.setVisibility(View.VISIBLE);
        }
        // 展示标准的底部
        if (this.bottomBar.getVisibility() != View.GONE) {
            this.bottomBar.setVisibility(View.GONE);
        }
        if (this.selectBar.getVisibility() != View.GONE) {
            this.selectBar.setVisibility(View.GONE);
            this.selectButton.setBackgroundResource(DrawableIds.bg_publish);
        }
    }

    /**
     * Header for finished groups: the title is reset, the count bar goes off, and the delete bar
     * and publish button show with the paired background. The filter shows only when the first
     * load had more than one group; for example, 1 group hides it and 2 show it.
     */
    private void showGroupListHeader() {
        setToolbarTitle(getHeaderTitle());
        // 展示筛选的头部
        if (this.countBar.getVisibility() == View.VISIBLE) {
            this.countBar.setVisibility(View.GONE);
        }
        if (this.bottomBar.getVisibility() != View.VISIBLE) {
            this.bottomBar.setVisibility(View.VISIBLE);
        }
        if (this.selectBar.getVisibility() != View.VISIBLE) {
            this.selectBar.setVisibility(View.VISIBLE);
            this.selectButton.setBackgroundResource(DrawableIds.bg_publish_with_delete);
        }
        this.bottomPanel.setVisibility(View.VISIBLE);
        if (this.totalGroupCount > 1) {
            this.filterButton.setVisibility(View.VISIBLE);
        } else {
            this.filterButton.setVisibility(View.GONE);
        }
        this.addPhotoButton.setVisibility(View.GONE);
        this.secondaryActionButton.setVisibility(View.GONE);
    }

    /**
     * Polls on the main thread every 500 ms. It stops by itself once groupState is false, which
     * onDestroy, onGroupFinished and refreshGroupingState can set.
     */
    private void checkGroupingFinished() {
        if (this.groupState) {
            if (!isGroupManagerWorking()) {
                // 分组结束，重新获取组
                onGroupFinished();
            } else {
                // 仍在进行分组
                ThreadManager.getInstance().runOnMainThreadDelayed(this::checkGroupingFinished, 500);
            }
        }
    }

    public boolean isGroupManagerWorking() {
        return FaceGroupManager.getInstance().isStarted();
    }

    @Override
    public boolean isTriggerFromCamera() {
        return this.presenter.isGroupMode();
    }

    @Override
    public void inflateAlbumPreview(BaseImageView preview, String groupId, String mediaId) {
        this.presenter.loadAlbumPreview(preview, groupId, mediaId);
    }

    /**
     * Opens the mix editor with all photo infos and the preview's thumbnail path, starting at time
     * 0. Nothing opens when the presenter holds no photos.
     */
    @Override
    public void onAlbumPreviewClick(String groupId, String mediaId) {
        List<PhotoInfo> photos = this.presenter.getPhotoInfos();
        String previewKey = this.presenter.getAlbumThumbPath(groupId, mediaId);
        if (!CollectionUtils.isEmpty(photos)) {
            startActivity(MixEditActivity.newIntent(this, photos, 0L, previewKey, groupId, mediaId));
        }
    }

    /**
     * Each load refreshes every row's preview through the payload and updates the look of the
     * toggle. The empty toast waits for both a user activation and the presenter reporting all
     * previews ready.
     */
    @Override
    public void onAlbumPreviewLoaded() {
        // 更新预览态
        this.groupAdapter.notifyItemRangeChanged(0, this.groupAdapter.getItemCount(), PAYLOAD_ALBUM_PREVIEW_CHANGED);
        // 更新全选按钮状态
        updateSelectAllState();
        if (!this.albumPreviewPending || !this.presenter.isAlbumPreviewReady()) {
            return;
        }
        this.albumPreviewPending = false;
        if (this.presenter.getAlbumPreviewCount() <= 0) {
            // 空数据提示
            ToastHelper.getInstance().showShortToast(this, StringIds.no_album_preview);
        }
    }

    /**
     * Clearing groupState before loadGroups(true) ends the poll, so the next onGalleryUpdated
     * takes the group-list header path.
     */
    private void onGroupFinished() {
        this.groupState = false;
        this.presenter.loadGroups(true);
    }

    /**
     * The position indexes album.photoEntries as converted by GroupedData.toFeatureItems. A null
     * or empty album is ignored.
     */
    @Override
    public void onPhotoClick(GalleryAlbum album, int position) {
        if (album == null || CollectionUtils.isEmpty(album.photoEntries)) {
            return;
        }
        startActivity(SmartImageActivity.newIntent(this, position, GroupedData.toFeatureItems(album.photoEntries), album.getDescription()));
    }

    @Override
    public void toggleSelect(GalleryAlbum album, GroupedGalleryPhotoItem photo) {
        this.presenter.toggleItemSelection(album, photo);
    }

    @Override
    public void toggleSelectList(GalleryAlbum album) {
        this.presenter.selectAllInGroup(album);
    }

    /**
     * Closes the child level. If updates arrived while it was open, the whole list, already
     * replaced in onGalleryUpdated, is redrawn, and the empty state shows if nothing is left.
     * Otherwise only the row of the closed album gets a count payload.
     */
    private void backToGroupList() {
        if (!isShowingChildPhotos()) {
            return;
        }
        this.selectButton.setText(StringIds.publish);
        this.photoRecycler.setVisibility(View.GONE);
        this.groupRecycler.setVisibility(View.VISIBLE);
        this.addPhotoButton.setVisibility(View.GONE);
        this.secondaryActionButton.setVisibility(View.GONE);
        this.bottomPanel.setVisibility(View.VISIBLE);
        // 更新header
        setToolbarTitle(getHeaderTitle());

        // currentGroup has to be null before the scan below, but its old value is still needed to
        // find the row.
        final GalleryAlbum album = this.currentGroup;
        this.currentGroup = null;
        // 重置计数
        if (this.pendingUpdates > 0) {
            this.pendingUpdates = 0;
            if (this.groupAdapter.getItemCount() <= 0) {
                showEmptyState();
            }
            this.groupAdapter.notifyDataSetChanged();
            return;
        }

        int index;
        // Identity scan. When the album is no longer in the list, index ends equal to getItemCount
        // and every row gets the payload instead.
        for (index = 0; index < this.groupAdapter.getItemCount(); index++) {
            if (album == this.groupAdapter.getItem(index)) {
                break;
            }
        }
        if (index >= this.groupAdapter.getItemCount()) {
            // 未找到相应的组，则全局更新
            this.groupAdapter.notifyItemRangeChanged(0, this.groupAdapter.getItemCount(),
                    GroupedPhotoBinder.PAYLOAD_COUNT_CHANGED);
        } else {
            // 仅更新组
            this.groupAdapter.notifyItemRangeChanged(index, 1, GroupedPhotoBinder.PAYLOAD_COUNT_CHANGED);
        }
    }

    /**
     * Back first leaves the child level. During the guide with a positive pending count it shows
     * the history dialog instead of closing the page.
     */
    @Override
    public void onBackPressed() {
        // 处于子层级
        if (isShowingChildPhotos()) {
            backToGroupList();
            return;
        }
        if (GuideDialogManager.getInstance().isGuiding() && GuideDialogManager.getInstance().getPendingCount() > 0) {
            GuideDialogManager.getInstance().showHistoryDialog(this);
            return;
        }
        finish();
    }

    /**
     * With more than one group at first load, the panel and filter stay visible, so the range can
     * still be changed from the empty state. Otherwise the panel is made invisible.
     */
    private void showEmptyState() {
        setToolbarTitle(getHeaderTitle());
        this.cameraEmptyView.setVisibility(View.VISIBLE);
        this.countBar.setVisibility(View.GONE);
        this.secondaryActionButton.setVisibility(View.GONE);
        this.addPhotoButton.setVisibility(View.GONE);
        if (this.totalGroupCount > 1) {
            this.bottomPanel.setVisibility(View.VISIBLE);
            this.filterButton.setVisibility(View.VISIBLE);
        } else {
            this.bottomPanel.setVisibility(View.INVISIBLE);
            this.filterButton.setVisibility(View.GONE);
        }
    }

    /**
     * A negative startPos means refresh all rows. For example, (-1, 3, p) with 10 rows becomes (0,
     * 10, p).
     */
    @Override
    public void notifyDataSetChanged(int startPos, int itemCount, Object payLoad) {
        final int count = this.groupAdapter.getItemCount();
        // 非局部刷新场景
        if (startPos < 0) {
            startPos = 0;
            itemCount = count;
        }
        this.groupAdapter.notifyItemRangeChanged(startPos, itemCount, payLoad);
    }

    /**
     * Scrolls the first expanded GroupSection to the top, skipping one at row 0. If no section
     * qualifies, nothing scrolls.
     */
    private void scrollToHighlightedItem(@NonNull List items) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) this.groupRecycler.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            Object entry = items.get(i);
            if (!(entry instanceof GroupSection)) {
                continue;
            }
            if (!((GroupSection) entry).expanded || i == 0) {
                continue;
            }
            layoutManager.scrollToPositionWithOffset(i, 0);
            break;
        }
    }

    /**
     * Targets the row just above the first titled album that is not at row 0, placed 32 dp from
     * the top, so that album's header row shows.
     */
    private void scrollToHeaderBeforeGroup(List items) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) this.groupRecycler.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            // 滚动到分组前一条的位置
            if (!(item instanceof GalleryAlbum)) {
                continue;
            }
            GalleryAlbum album = ((GalleryAlbum) item);
            // header不应是第一条
            if (album.isTitleEmpty() || i == 0) {
                continue;
            }
            layoutManager.scrollToPositionWithOffset(i - 1,
                AppUtils.dpToPx(32));
            break;
        }
    }

    /**
     * The same scroll, but for the first untitled, non-empty album. If the row above is a
     * GalleryEntry whose view is already laid out, the banner's skip margin is aligned to the left
     * edge of that row's summary content. Otherwise the margin is left unchanged.
     */
    private void scrollToNamedGroupHeader(List items) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) this.groupRecycler.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            // 滚动到分组前一条的位置
            if (!(item instanceof GalleryAlbum)) {
                continue;
            }
            GalleryAlbum album = ((GalleryAlbum) item);
            // header不应是第一条
            if (album.isEmpty() || !album.isTitleEmpty() || i == 0) {
                continue;
            }
            layoutManager.scrollToPositionWithOffset(i - 1,
                AppUtils.dpToPx(32));
            Object firstEntry = items.get(i - 1);
            // 对齐左边位置
            if (!(firstEntry instanceof GalleryEntry)) {
                return;
            }
            View itemView = layoutManager.findViewByPosition(i - 1);
            if (itemView == null) {
                return;
            }
            View container = itemView.findViewById(IdRes.summary_content);
            if (container != null && container.getLeft() > 0) {
                this.guideLayout.setSkipMargin(container.getLeft());
            }
            return;
        }
    }

    /**
     * Not guiding hides the banner. With no ungrouped photos left, steps 1 and 2 advance to step
     * 3, show the duration prompt and hide the banner. Otherwise an Integer 0 is appended at the
     * end, which binds to PlaceholderBinder, and the step runs in a post.
     */
    private void updateGuideBanner(List items) {
        final GuideDialogManager manager = GuideDialogManager.getInstance();
        if (!manager.isGuiding()) {
            if (this.guideLayout.getVisibility() == View.VISIBLE) {
                // 移除引导提示
                this.guideLayout.setVisibility(View.GONE);
            }
            return;
        }
        // Step values as written in this class: 0 set by initGuide, 1 after naming through skip, 2
        // after confirm or a photo change, 3 set just below once no ungrouped photos remain.
        final int totalCount = manager.getTotalCount();
        final int ungroupedCount = presenter.getUngroupedCount();
        if (ungroupedCount <= 0) {
            if (totalCount == 1 || totalCount == 2) {
                manager.setTotalCount(3);
                GuideDialogManager.getInstance().showDurationPrompt(this);
                this.guideLayout.setVisibility(View.GONE);
                scrollToHeaderBeforeGroup(items);
            } else if (this.guideLayout.getVisibility() == View.VISIBLE) {
                // 移除引导提示
                this.guideLayout.setVisibility(View.GONE);
            }
            return;
        }
        // 插入提示横幅
        items.add(0);
        this.groupAdapter.notifyItemInserted(items.size() - 1);
        // Deferred through post to a later main-thread turn, after the current update has
        // returned. The step captured here is the one read before any change.
        this.groupRecycler.post(() -> onGuideStep(totalCount, items));
    }

    /**
     * Step 0 shows the banner with a 56 dp top margin and scrolls to the unnamed group's header.
     * Step 1 scrolls to the titled group's header, clears the margins and shows the naming state.
     * Step 2 scrolls to the expanded section. Other values do nothing. The cast requires the
     * banner's parent to be a ConstraintLayout.
     */
    private void onGuideStep(int totalCount, List items) {
        if (totalCount == 0) {
            ViewGroup.MarginLayoutParams params =
                (ConstraintLayout.LayoutParams)this.guideLayout.getLayoutParams();
            params.setMargins(0, AppUtils.dpToPx(56), 0, 0);
            this.guideLayout.resizeGridContainer();
            this.guideLayout.setLayoutParams(params);
            this.guideLayout.setVisibility(View.VISIBLE);
            scrollToNamedGroupHeader(items);
        } else if (totalCount == 1) {
            // 确保header能已全展示出来
            scrollToHeaderBeforeGroup(items);
            ViewGroup.MarginLayoutParams params =
                (ConstraintLayout.LayoutParams)this.guideLayout.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            this.guideLayout.setLayoutParams(params);
            this.guideLayout.showNamingState();
        } else if (totalCount == 2) {
            scrollToHighlightedItem(this.groupAdapter.getItems());
        }
    }

    /**
     * Apply the chosen selection option to the group list or the shown group.
     */
    private void onSelectOptionClick(View view) {
        this.selectPopup.dismiss();
        int id = view.getId();
        // An id outside the six options leaves mode 0, which is still passed to applySelection.
        int selectMode = 0;

        if (id == IdRes.select_best_and_shot) {
            StatisticsUploader.reportUmengEvent("GroupedGallerySelectBestAndShoot");
            selectMode = SELECT_BEST_AND_SHOT;
        } else if (id == IdRes.select_shot) {
            StatisticsUploader.reportUmengEvent("GroupedGallerySelectShoot");
            selectMode = SELECT_SHOT;
        } else if (id == IdRes.select_best) {
            StatisticsUploader.reportUmengEvent("GroupedGallerySelectBest");
            selectMode = SELECT_BEST;
        } else if (id == IdRes.select_reverse) {
            selectMode = SELECT_REVERSE;
            StatisticsUploader.reportUmengEvent("GroupedGallerySelectReverse");
        } else if (id == IdRes.select_all) {
            selectMode = SELECT_ALL;
            StatisticsUploader.reportUmengEvent("GroupedGallerySelectAll");
        } else if (id == IdRes.select_none) {
            selectMode = SELECT_NONE;
            StatisticsUploader.reportUmengEvent("GroupedGallerySelectNone");
        }

        // At group level the selection spans all groups, and a toast reports when a best or shot
        // mode matched nothing. At child level it is limited to currentGroup, and the title count
        // and grid cells are refreshed.
        if (!isShowingChildPhotos()) {
            // Update selection on items.
            presenter.applySelection(this.groupAdapter.getItems(), selectMode, null);
            this.groupAdapter.notifyItemRangeChanged(0, this.groupAdapter.getItemCount(),
                    GroupedPhotoBinder.PAYLOAD_COUNT_CHANGED);
            if (selectMode == SELECT_BEST_AND_SHOT || selectMode == SELECT_SHOT || selectMode == SELECT_BEST) {
                if (this.presenter.getSelectedCount() <= 0) {
                    ToastHelper.getInstance().showShortToast(this, StringIds.no_photo_matched);
                }
            }
        } else {
            // Update selection on items.
            presenter.applySelection(this.groupAdapter.getItems(), selectMode, this.currentGroup);
            updateCountHeader(this.currentGroup);
            this.photoAdapter.notifyItemRangeChanged(0, this.photoAdapter.getItemCount(),
                    GroupedPhotoAdapter.PAYLOAD_SELECTION_CHANGED);
        }
    }

    /**
     * Highlight the option of the current selection mode.
     */
    private void updateSelectOptionStyles() {
        int mode = presenter.getSelectionMode();
        int target = -1;
        // Only modes 1 to 3 get the check mark and the selected colour; reverse, all and none
        // leave every row plain.
        if (mode == 1) {
            target = IdRes.select_best_and_shot;
        } else if (mode == 2) {
            target = IdRes.select_shot;
        } else if (mode == 3) {
            target = IdRes.select_best;
        }
        for (int id : filterOptionIds) {
            TextView item = selectPopup.getContentView().findViewById(id);
            if (id == target) {
                item.setCompoundDrawables(null, null, AppUtils.getDrawable(DrawableIds.ic_option_checked), null);
                item.setTextColor(AppUtils.getColor(ColorIds.option_selected));
            } else {
                item.setTextColor(AppUtils.getColor(ColorIds.option_normal));
                item.setCompoundDrawables(null, null, null, null);
            }
        }
    }

    /**
     * Shows the filter panel only if it is GONE, so repeated taps report the analytics event once
     * per opening.
     */
    private void showScreenFilter() {
        if (this.screenLayout.getVisibility() == View.GONE) {
            StatisticsUploader.reportUmengEvent("GroupedGalleryFilter");
            this.screenLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCancel() {
        this.screenLayout.setVisibility(View.GONE);
    }

    /**
     * A null current model keeps the loaded range, but the filter button's selected state is still
     * recomputed.
     */
    @Override
    public void onScreenConfirm(TimeFilterModel original, TimeFilterModel current) {
        this.screenLayout.setVisibility(View.GONE);
        if (current != null) {
            this.presenter.loadPhotosInRange(current.getStartTime(), current.getEndTime(), this.groupState);
        }
        updateFilterState(original, current);
    }

    /**
     * The filter counts as active unless either model is missing or both have type 0. For example,
     * original type 0 and current type 2 marks the button selected.
     */
    private void updateFilterState(TimeFilterModel original, TimeFilterModel current) {
        boolean isChanged = true;
        if (current == null || original == null
                || (current.getType() == 0 && original.getType() == 0)) {
            isChanged = false;
        }
        this.filterButton.setSelected(isChanged);
    }

    /**
     * The popup is built once on first use. Outside group mode, the three best and shot rows are
     * hidden and select_all takes the top-item background. Because this happens only at build
     * time, a later change of group mode does not change the rows. A tap while the popup shows
     * dismisses it.
     */
    private void showSelectPopup(View anchor) {
        StatisticsUploader.reportUmengEvent("GroupedGallerySelect");

        if (selectPopup == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View content = inflater.inflate(ResourceIds.popup_select_options, null);
            for (int id : filterOptionIds) {
                TextView item = content.findViewById(id);
                item.setOnClickListener(this::onSelectOptionClick);
                if (!this.presenter.isGroupMode()) {
                    if (id == IdRes.select_best_and_shot || id == IdRes.select_shot || id == IdRes.select_best) {
                        item.setVisibility(View.GONE);
                    }
                    if (id == IdRes.select_all) {
                        item.setBackgroundResource(DrawableIds.bg_popup_top_item);
                    }
                }
            }
            // 192 dp wide with wrap-content height. Touches outside it dismiss it.
            selectPopup = new PopupWindow(content, AppUtils.dpToPx(192), ViewGroup.LayoutParams.WRAP_CONTENT);
            selectPopup.setOutsideTouchable(true);
        }
        if (selectPopup.isShowing()) {
            selectPopup.dismiss();
            return;
        }
        if (this.presenter.isGroupMode()) {
            // update selection state
            updateSelectOptionStyles();
        }
        if (!selectPopup.isShowing()) {
            selectPopup.showAsDropDown(anchor);
        }
    }

    // 更新全选样式
    private void updateSelectAllState() {
        if (this.presenter.hasMoreAlbumPreview()) {
            // 将样式更改成加载
            this.selectAllContainer.setSelected(false);
            this.selectAllText.setSelected(false);
            this.selectAllText.setText(StringIds.album_preview_show);
            this.selectIcon.setVisibility(View.VISIBLE);
            this.selectIcon.startRotation();
            return;
        }
        this.selectIcon.stopRotation();
        this.selectIcon.setVisibility(View.GONE);
        if (this.presenter.canShowAlbumPreview()) {
            this.selectAllContainer.setSelected(true);
            this.selectAllText.setSelected(true);
            this.selectAllText.setText(StringIds.album_preview_hide);
        } else {
            this.selectAllContainer.setSelected(false);
            this.selectAllText.setSelected(false);
            this.selectAllText.setText(StringIds.album_preview_show);
        }
    }

    private String getHeaderTitle() {
        String title;
        if (this.presenter.isGroupMode()) {
            title = AppUtils.getString2(StringIds.title_from_camera);
        } else {
            title = AppUtils.getString2(StringIds.title_gallery);
        }
        return title;
    }

    // 根据选中的数量更新计数显示
    private void updateCount(int selectedCount, int totalCount) {
        this.totalText.setText(String.format(Locale.ENGLISH, "/%d", totalCount));
        this.selectedNumber.setText(String.valueOf(selectedCount));
        if (selectedCount != 0) {
            this.selectedText.setText(TextUtils.concat(
                    AppUtils.getString2(StringIds.count_prefix),
                    DiscernDialog.formatDuration(selectedCount, totalCount)));
        } else {
            this.selectedText.setText(StringIds.count_empty);
        }
        if (this.countBar.getVisibility() != View.VISIBLE) {
            this.countBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Guard order: a running grouping refuses, the child level only confirms and returns, and an
     * empty selection toasts. Only then are the selected photos split for publishing.
     */
    private void onPublishClick(View view) {
        if (getGroupState()) {
            ToastHelper.getInstance().showShortToast(this, StringIds.grouping_in_progress);
            return;
        }

        // 子层级中确认选择并返回分组列表
        if (isShowingChildPhotos()) {
            StatisticsUploader.reportUmengEvent("GroupedGalleryChildConfirmSelect");
            backToGroupList();
            return;
        }

        if (this.presenter.getSelectedCount() <= 0) {
            ToastHelper.getInstance().showShortToast(this, StringIds.no_photo_selected);
            return;
        }

        HashMap<Integer, ArrayList<Object>> classMap = new HashMap<>();
        HashMap<Integer, ArrayList<Object>> commentMap = new HashMap<>();
        // splitAllSelected fills both maps in place. If its returned count is 0 or less, only a
        // toast shows.
        int publishCount = this.presenter.splitAllSelected(classMap, commentMap);
        if (publishCount <= 0) {
            ToastHelper.getInstance().showShortToast(this, StringIds.nothing_to_publish);
            return;
        }

        StatisticsUploader.reportUmengEvent("GroupedGalleryPublish");
        Context context = view.getContext();
        context.startActivity(NewPublishActivity.newIntent(context, classMap, commentMap,
                this.presenter.getLargestGroupName()));
    }

    /**
     * Reloads only when something was deleted. The loading dialog from deleteSelected closes in
     * both cases.
     */
    @Override
    public void onDeleteFinished(int count) {
        dismissLoadingDialog();
        if (count > 0) {
            this.presenter.loadPhotos(!this.groupState);
        }
    }

    /**
     * The child level means an open album and a visible grid. backToGroupList hides the grid and
     * then clears currentGroup.
     */
    private boolean isShowingChildPhotos() {
        return this.currentGroup != null && this.photoRecycler.getVisibility() == View.VISIBLE;
    }

    private boolean isPhotoSelected(GroupedGalleryPhotoItem photo) {
        return photo.hidden;
    }

    // 处理删除逻辑
    private void onDeleteClick(View view) {
        StatisticsUploader.reportUmengEvent("GroupedGalleryDelete");
        final Set<GalleryPhotoItem> photos = this.presenter.getSelectedPhotos(this.currentGroup);
        if (CollectionUtils.isEmpty(photos)) {
            ToastHelper.getInstance().showShortToast(this, StringIds.no_photo_to_delete);
        } else {
            SpannableString spannableString = new SpannableString(AppUtils.getString2(StringIds.delete_message));
            spannableString.setSpan(new ForegroundColorSpan(AppUtils.getColor(ColorIds.delete_warning)), 0,
                    spannableString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
            builder.setCloseIcon(true);
            builder.setTitle(StringIds.delete_title);
            builder.setMessage(spannableString);
            builder.setPositiveButton(StringIds.delete_confirm, (dialog, which) -> onDeleteConfirmed(photos, dialog, which));
            builder.setNegativeButton(StringIds.cancel, (dialog, which) -> {
                StatisticsUploader.reportUmengEvent("GroupedGalleryDeleteCancel");
                dialog.dismiss();
            });
            builder.create().show();
        }
    }

    private void onDeleteConfirmed(Set<GalleryPhotoItem> photos, DialogInterface dialog, int which) {
        StatisticsUploader.reportUmengEvent("GroupedGalleryDeleteConfirm");
        dialog.dismiss();
        deleteSelected(photos);
    }

    private void deleteSelected(Set<GalleryPhotoItem> photos) {
        showLoadingDialog();
        this.presenter.deletePhotos(photos);
    }

    /**
     * Acts only in a child group. It passes the group's photo count, the presenter's
     * photo-to-group map and the group's unselected photos.
     */
    private void onAddPhotoClick(View view) {
        StatisticsUploader.reportUmengEvent("GroupedGalleryLackPhoto");
        if (!isShowingChildPhotos()) {
            return;
        }
        Context context = view.getContext();
        context.startActivity(AddPhotoActivity.newIntent(context, this.currentGroup.getPhotoCount(),
                this.presenter.getPhotoGroupMap(), this.presenter.getUnselectedPhotos(this.currentGroup.photoEntries)));
    }

    // 批量预览按钮
    private void onSelectAllClick(View view) {
        if (view.isSelected()) {
            presenter.pauseAlbumPreview();
        } else {
            if (this.presenter.hasMoreAlbumPreview()) {
                return;
            }
            this.albumPreviewPending = true;
            presenter.resumeAlbumPreview();
        }
        updateSelectAllState();
        this.groupAdapter.notifyItemRangeChanged(0, this.groupAdapter.getItemCount(), PAYLOAD_ALBUM_PREVIEW_CHANGED);
    }

    private void onMoreClick(View view) {
        showSelectPopup(view);
    }

    /**
     * Only while grouping: event.start and event.end feed updateCount as the selected and total
     * counts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventPoster.PageRangeEvent event) {
        if (this.groupState) {
            updateCount(event.start, event.end);
        }
    }

    @Override
    public void onGotoCameraClick(View view) {
        StatisticsUploader.reportUmengEvent("GroupedGalleryGotoCamera");
        EventBus.getDefault().post(new EventPoster.ToggleEvent(false));
        finish();
    }

    private void onFilterClick(View view) {
        showScreenFilter();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventPoster.ReloadEvent event) {
        refreshGroupingState();
    }

    /**
     * Ends the grouping state and reloads groups no matter what the manager reports.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventPoster.CancelEvent event) {
        onGroupFinished();
    }

    /**
     * Refreshes an open naming dialog and moves the guide from step 0 to 2, so the next update
     * scrolls to the expanded section. Groups are then reloaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CameraGroupPhotoModifyEvent event) {
        com.winom.olog.Log.debug("GroupedGalleryActivity", "Receive CameraGroupPhotoModifyEvent");
        if (this.nameDialog != null) {
            this.nameDialog.loadGroupInfo();
        }
        if (GuideDialogManager.getInstance().isGuiding()
            && GuideDialogManager.getInstance().getTotalCount() == 0) {
            GuideDialogManager.getInstance().setTotalCount(2);
        }
        // 重新分组
        toggleGroupManager();
    }

    /**
     * Acts only while grouping is marked running. It copies the manager's current state into
     * groupState and reloads groups with its inverse.
     */
    private void refreshGroupingState() {
        if (this.groupState) {
            final boolean state = isGroupManagerWorking();
            this.groupState = state;
            this.presenter.loadGroups(!state);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventPoster.LoadEvent event) {
        this.presenter.loadPhotos(!this.groupState);
    }

    // clear album preview
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventPoster.TimestampEvent event) {
        // Reuses the toggle handler so turning previews off goes through pause and the same
        // refreshes; an inactive toggle is left alone.
        if (this.selectAllContainer.isSelected()) {
            onSelectAllClick(this.selectAllContainer);
        }
    }

    private void onPhotoItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (!isShowingChildPhotos()) {
            return;
        }
        onPhotoClick(this.currentGroup, position);
    }

    /**
     * The count changes before the toggle. A hidden photo lowers album.totalCount by one and any
     * other raises it, then the presenter flips it. For example, totalCount 4 and a non-hidden
     * photo give 5 in the title.
     */
    private void onPhotoChildClick(BaseQuickAdapter adapter, View view, int position) {
        com.winom.olog.Log.debug("GroupedGalleryActivity", "onItemChildClick");
        final GalleryAlbum album = this.currentGroup;
        final Object item = adapter.getItem(position);
        if (!(item instanceof GroupedGalleryPhotoItem) || album == null) {
            return;
        }
        final GroupedGalleryPhotoItem photoItem = (GroupedGalleryPhotoItem) item;
        if (isPhotoSelected(photoItem)) {
            album.totalCount--;
        } else {
            album.totalCount++;
        }
        toggleSelect(this.currentGroup, photoItem);
        updateCountHeader(album);
        adapter.notifyItemChanged(position, GroupedPhotoAdapter.PAYLOAD_SELECTION_CHANGED);
    }

    /**
     * A null album restores the page title. Otherwise the title shows the album description and
     * its totalCount.
     */
    private void updateCountHeader(GalleryAlbum album) {
        if (album == null) {
            setToolbarTitle(getHeaderTitle());
        } else {
            // 子层级显示分组计数
            setToolbarTitle(AppUtils.getFormattedString(StringIds.child_title_format,
                album.getDescription(), album.totalCount));
        }
    }

    /**
     * Brackets super.onCreate with tracing start and end markers; the lifecycle overrides below
     * wrap their super calls the same way.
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

    public NBSTraceUnit _nbs_trace;
}
