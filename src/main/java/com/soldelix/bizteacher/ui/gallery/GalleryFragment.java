/*
 * Shows the photo gallery as a grouped list inside a parent HomeFragment, switching between a
 * normal state (progress bar, summary, report entry) and an edit mode with a select-all bar and an
 * action menu. GalleryPresenter loads the data and owns selection, grouping and busy state, and
 * calls back through the GalleryCallback methods. Those callbacks update the adapter, either by a
 * DiffUtil pass or by payload range notifications, and then re-place the sticky group header
 * overlay. Drag gestures from ParentRecyclerView become select and deselect ranges, walked photo
 * by photo across the group rows. EventBus events are registered in onViewCreated and unregistered
 * in onDestroyView; they drive reloads, report counts and continued grouping, and the auto-update
 * flag is kept in the config store.
 */
package com.soldelix.bizteacher.ui.gallery;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.android.material.appbar.AppBarLayout;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.ui.batch.BatchVideoActivity;
import com.soldelix.bizteacher.ui.gallery.binder.GroupHeaderViewHolder;
import com.soldelix.bizteacher.ui.gallery.binder.GroupItemBinder;
import com.soldelix.bizteacher.ui.gallery.binder.PhotoBinder;
import com.soldelix.bizteacher.ui.gallery.binder.PresenterBinder;
import com.soldelix.bizteacher.ui.gallery.dialog.DiscernDialog;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.gallery.item.GalleryState;
import com.soldelix.bizteacher.ui.gallery.item.PagedEntries;
import com.soldelix.bizteacher.ui.gallery.widget.ChildRecyclerView;
import com.soldelix.bizteacher.ui.gallery.widget.ParentRecyclerView;
import com.soldelix.bizteacher.ui.group.home.HomeFragment;
import com.soldelix.bizteacher.ui.mix.MixEditActivity;
import com.soldelix.bizteacher.ui.mix.makepictures.PictureActionLauncher;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.DataReportService;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.activities.MvpFragment;
import com.soldelix.tonot.uibase.adapter.MenusAdapter;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.EmptyRecyclerView;
import com.soldelix.tonot.uibase.widget.MenusRecyclerView;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.yanzhenjie.permission.AndPermission;

import app.core.common.base.event.AutoUpdateEvent;
import app.model2.FlagHolder;
import app.core.common.base.event.HomeDoubleClickEvent;
import app.core.common.base.event.RequestStartGroupEvent;
import app.core.common.base.event.UpdateDiscernTimeEvent;
import app.statistics.StatisticsUploader;
import app.util.AppUtils;
import app.face.model.FaceRecord;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.person.dialog.DetachOrDeleteDialog;
import app.events.EventPoster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@NBSInstrumented
public class GalleryFragment extends MvpFragment<GalleryPresenter> implements GalleryCallback {
  /**
   * The back-to-top button appears once the scroll offset reaches two screen heights, for example
   * 3840 px on a 1920 px tall screen.
   */
  private final int scrollThreshold = AppUtils.getScreenHeight() * 2;

  private ParentRecyclerView parentRecycler;
  private MenusRecyclerView menuRecycler;
  private LinearLayoutManager layoutManager;
  /**
   * Holds two row types: GalleryState rows bound by PresenterBinder and PagedEntries rows bound by
   * childBinder. updateStickyPosition casts every non-GalleryState item to PagedEntries, so these
   * must stay the only two types.
   */
  private TypedItemList adapter;
  private GroupItemBinder childBinder;

  private View topBar;
  private TextView selectAllText;
  private TextView selectedCountText;
  private View cancelButton;

  private View summaryView;
  private TextView hintText;
  private TextView countText;
  private TextView totalText;
  private TextView labelText;

  private AppBarLayout appBarLayout;
  private View progressBarView;
  private View reportEntry;
  private TextView reportCountText;
  private View reportButton;

  /**
   * An overlay outside the adapter that shows the group of the first visible row;
   * stickyHeaderHeight is measured once, on the first pass where it is visible and laid out.
   */
  private View stickyHeader;
  private int stickyHeaderHeight;
  private GalleryHeaderHolder stickyHolder;

  private View backToTop;
  private View emptyView;
  /**
   * The last progress range received in onItemClick; a summary tap reuses it to open the discern
   * dialog, and pageEnd also feeds refreshDiscernProgressSize.
   */
  private int pageStart = 0;
  private int pageEnd = 0;
  /**
   * Last index received through IndexEvent; updateReportCount shows this value in the report
   * badge.
   */
  private int reportCount = 0;
  private DiscernDialog discernDialog;
  /**
   * Set when a FlagHolder event arrives while the presenter is busy. The next onSelectionChanged
   * sees it and runs handlePendingRefresh, which clears it.
   */
  private boolean pendingRefresh = false;  // 延迟刷新标记

  /**
   * Asks for storage write permission at runtime. On grant it reloads without forcing, so it
   * cannot prompt again; on denial it shows a dialog that offers the system settings page.
   */
  private void requestStoragePermission() {
    AndPermission.with(this)
        .runtime()
        .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        .onGranted(list -> onPermissionGranted(list))
        .onDenied(list -> showPermissionDeniedDialog(list))
        .start();
  }

  private void onPermissionGranted(List<String> permissions) {
    checkAndUpdateGallery(false);
  }

  private void showPermissionDeniedDialog(List<String> permissions) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setTitle(StringIds.F5);
    builder.setCancelable(false);
    builder.setNegativeButton(StringIds.w9, (dialog, which) -> dialog.dismiss());
    builder.setPositiveButton(StringIds.b0, (dialog, which) -> openPermissionSetting(dialog, which));
    builder.show();
  }

  private void openPermissionSetting(DialogInterface dialog, int which) {
    // Request code 110 is matched in onActivityResult, so coming back from the settings page
    // checks the permission again and reloads.
    AndPermission.with(this).runtime().setting().start(110);
    dialog.dismiss();
  }

  /**
   * Reloads only when an activity is attached and the permission is held. Without permission it
   * attaches the empty view so the list shows its placeholder, and it prompts only when force is
   * true. Callers pass true from onViewCreated, showEmpty and the empty-view tap, and false after
   * a grant or a return from settings, so a denial never chains into another prompt.
   */
  private void checkAndUpdateGallery(boolean force) {
    if (null == getActivity()) {
      com.winom.olog.Log.error("GalleryFragment", "checkAndUpdateGallery failed.");
      return;
    }
    if (AndPermission.hasPermissions(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      presenter.reloadGallery();
    } else {
      // 权限不足，直接显示空
      if (parentRecycler.getEmptyView() == null) {
        parentRecycler.setEmptyView(emptyView);
      }
      if (force) {
        // 如果是主动强制刷新，则直接请求权限
        requestStoragePermission();
      }
    }
  }

  //---------------------------------load status---------------------------------
  @Override
  public void onGroupStarted() { }

  //---------------------------------callbacks---------------------------------
  @Override
  public void onDataLoaded(List list, boolean onlyUnfinished) {
    // A full load (onlyUnfinished false) that arrives while in edit mode first leaves edit mode,
    // and sets total so that updateGalleryList reports every matched row as changed and selection
    // visuals are rebound. Any other load keeps the rows whose content is unchanged. After an
    // unfinished-only load with auto-update on, grouping continues with the next batch.
    dismissLoading();
    boolean total;
    if (onlyUnfinished || !presenter.inEditMode()) {
      total = false;
    } else {
      showProgressState();
      HomeFragment.postCanScroll(true);
      EventPoster.postHideLoading();
      presenter.resetEditMode();
      total = true;
    }
    hideSummaryOnLoad();
    showList(list, total);
    if (onlyUnfinished && isAutoUpdateEnabled()) {
      // 当前刷新模式为自动刷新，则继续请求后续
      presenter.startGroupIfNeeded();
    }
  }

  @Override
  public void onRangeChanged(int positionStart, int total) {
    // Updates the selected-count bar, then rebinds the selection payload on all rows, since -1
    // means the whole list in notifyDataSetChanged.
    updateSelectedCount(total);
    notifyDataSetChanged(-1, 0, PhotoBinder.PAYLOAD_SELECT);
  }

  @Override
  public void onSelectionChanged(int entered, Set<Integer> allSelected) {
    // Besides refreshing the report and dialog state, this is where a recount deferred by a busy
    // FlagHolder event finally runs.
    refreshReportStatus();
    refreshDiscernProgressSize();
    if (pendingRefresh) {
      handlePendingRefresh();
    }
  }

  @Override
  public void onItemCheck(View parent, int positionStart, boolean checked) {
    // Stops any fling first; unchecking then scrolls the parent by the height of the checked row's
    // view.
    parentRecycler.stopScrolling();
    if (!checked) {
      parentRecycler.scrollByOffset(parent.getHeight());
    }
  }

  @Override
  public void onEmpty() {
    // Enters edit mode. The UI switches first, HomeFragment scrolling is blocked and loading is
    // posted, then the presenter changes mode and all rows are rebound so every photo shows its
    // selection state.
    com.winom.olog.Log.info("GalleryFragment", "enterEditMode");
    showEditModeUi();
    EventPoster.postShowLoading();
    HomeFragment.postCanScroll(false);
    presenter.enterEditMode();
    notifyDataSetChanged(-1, 0, PhotoBinder.PAYLOAD_SELECT);
  }

  @Override
  public void showEmpty() {
    checkAndUpdateGallery(true);
  }

  @Override
  public void onRefresh() {
    // Leaves edit mode, mirroring onEmpty. It is used by the cancel button, back press and
    // onResume, and after the poster, share and batch-video actions succeed.
    com.winom.olog.Log.info("GalleryFragment", "leaveEditMode");
    StatisticsUploader.reportUmengEvent("GalleryCancel");
    dismissLoading();
    showProgressState();
    HomeFragment.postCanScroll(true);
    EventPoster.postHideLoading();
    presenter.resetEditMode();
    notifyDataSetChanged(-1, 0, PhotoBinder.PAYLOAD_SELECT);
  }

  @Override
  public boolean handleBackPressed() {
    // Back is consumed only while in edit mode; otherwise the host handles it.
    if (presenter.inEditMode()) {
      onRefresh();
      return true;
    }
    return false;
  }

  @Override
  public void onItemClick(EventPoster.PageRangeEvent range) {
    // Forwards the range only when some subscriber exists, so a post with no listener is skipped.
    if (EventBus.getDefault().hasSubscriberForEvent(EventPoster.PageRangeEvent.class)) {
      EventBus.getDefault().post(range);
    }
    int start = range.start;
    int end = range.end;
    pageStart = start;
    pageEnd = end;
    // start < end means work is in flight, for example 3 of 10 shows count "3" and total "/ 10"
    // and updates an open dialog; start >= end hides the summary.
    if (start < end) {
      hideReportEntry();
      updateSummary(start, end);
      updateDiscernDialog(start, end);
    } else {
      hideSummary();
    }
  }

  @Override
  public void onItemRangeChanged(int positionStart, int count) {
    // A negative start stands for the whole list, so the count is replaced by the adapter's item
    // count.
    if (positionStart < 0) {
      positionStart = 0;
      count = adapter.getItemCount();
    }
    adapter.notifyItemRangeChanged(positionStart, count, GroupItemBinder.PAYLOAD_EDIT_MODE);
    refreshStickyHeader();
  }

  @Override
  public void onItemRangeRemoved(int positionStart, int count) {
    updateSelectedCount(count);
    notifyDataSetChanged(-1, 0, PhotoBinder.PAYLOAD_SELECT);
  }

  @Override
  public void onRefreshComplete() {
    // Stores the auto-update flag as on before starting grouping; AutoUpdateEvent also calls this
    // when the flag is off.
    saveAutoUpdateFlag(true);
    presenter.startGroupIfNeeded();
  }

  @Override
  public void notifyDataSetChanged(int positionStart, int count, Object payload) {
    // A start below 0 or a count of 0 or less means every row, for example (-1, 0, payload). The
    // payload notify lets the binders update only the given aspect. The sticky header is refreshed
    // because it is not an adapter row.
    if (positionStart < 0 || count <= 0) {
      adapter.notifyItemRangeChanged(0, adapter.getItemCount(), payload);
    } else {
      adapter.notifyItemRangeChanged(positionStart, count, payload);
    }
    refreshStickyHeader();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 110) {
      checkAndUpdateGallery(false);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    NBSTraceEngine.startTracingInFragment(getClass().getName());
    super.onCreate(savedInstanceState);
    // Keeps the fragment and its presenter across configuration changes; views are still
    // recreated, which is why EventBus registration follows the view lifecycle.
    setRetainInstance(true);
    NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(), "com.soldelix.bizteacher.ui.gallery.GalleryFragment", container);
    View view = inflater.inflate(ResourceIds.v0, container, false);
    NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), "com.soldelix.bizteacher.ui.gallery.GalleryFragment");
    return view;
  }

  @Override
  public void onDestroyView() {
    // Unregisters before the views go away so no event handler touches destroyed views, and
    // dismisses the dialog so its window is not left attached.
    EventBus.getDefault().unregister(this);
    if (discernDialog != null) {
      discernDialog.dismiss();
      discernDialog = null;
    }
    super.onDestroyView();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The order matters. initHeader takes the summary, progress and report views from
    // HomeFragment, which initSummary and initReportEntries then use. initRecycler creates
    // parentRecycler before initScroll adds its listener. Registration comes after setup and
    // before the first load.
    initHeader(view);
    initMenu(view);
    initRecycler(view);
    initScroll(view);
    initSummary(view);
    initReportEntries(view);
    EventBus.getDefault().register(this);
    checkAndUpdateGallery(true);
  }

  @Override
  protected GalleryPresenter onCreatePresenter() {
    return new GalleryPresenter(this);
  }

  @Override
  public void onStart() {
    NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(), "com.soldelix.bizteacher.ui.gallery.GalleryFragment");
    super.onStart();
    NBSFragmentSession.fragmentStartEnd(getClass().getName(), "com.soldelix.bizteacher.ui.gallery.GalleryFragment");
  }

  @Override
  public void onResume() {
    NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(), "com.soldelix.bizteacher.ui.gallery.GalleryFragment");
    super.onResume();
    // Resuming in edit mode, for example after returning from an action screen, leaves edit mode.
    if (presenter.inEditMode()) {
      onRefresh();
    }
    NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(), "com.soldelix.bizteacher.ui.gallery.GalleryFragment");
  }

  @Override
  public void onPause() {
    NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
    super.onPause();
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    NBSFragmentSession.setUserVisibleHint(isVisibleToUser, getClass().getName());
    super.setUserVisibleHint(isVisibleToUser);
  }

  /**
   * UI initialize
   */
  private void initHeader(View view) {
    // The summary, progress and report views belong to the parent HomeFragment, so this fragment
    // expects to be hosted there.
    Fragment fragment = getParentFragment();
    if (fragment instanceof HomeFragment) {
      HomeFragment homeFragment = (HomeFragment) fragment;
      progressBarView = homeFragment.getProgressBarView();
      appBarLayout = homeFragment.getAppBarLayout();
      summaryView = homeFragment.getUploadStatusView();
      reportEntry = homeFragment.getEmptyProgressView();
      reportCountText = homeFragment.getProgressTextView();
    }
    topBar = view.findViewById(IdRes.a5);
    cancelButton = topBar.findViewById(IdRes.q1);
    cancelButton.setOnClickListener(v -> exitEditMode(v));
    selectAllText = topBar.findViewById(IdRes.b2);
    selectAllText.setOnClickListener(v -> selectAllClicked(v));
    selectedCountText = topBar.findViewById(IdRes.y8);
  }

  private void initMenu(View view) {
    // Clicks are dispatched by comparing title resources, so each menu item's title must be
    // unique.
    menuRecycler = view.findViewById(IdRes.P);
    menuRecycler.addMenuItem(StringIds.a2, DrawableIds.V0);
    menuRecycler.addMenuItem(StringIds.J4, DrawableIds.R0);
    menuRecycler.addMenuItem(StringIds.A, DrawableIds.Z0);
    menuRecycler.addMenuItem(StringIds.L, DrawableIds.T0);
    menuRecycler.addMenuItem(StringIds.K, DrawableIds.S0);
    menuRecycler.addMenuItem(StringIds.M, DrawableIds.U0);
    menuRecycler.addMenuItem(StringIds.s2, DrawableIds.a1);
    menuRecycler.addMenuItem(StringIds.t2, DrawableIds.b1);
    menuRecycler.setMenuClickListener(new MenusRecyclerView.OnMenuClickListener() {
      @Override
      public void onMenuClick(MenusAdapter.MenuItem2 menuItem) {
        int titleRes = menuItem.getTitleRes();
        if (titleRes == StringIds.a2) {
          deleteSelected();
        } else if (titleRes == StringIds.J4) {
          // Transfer needs at least one selected feature item; with none it shows a toast and
          // stops.
          List<PhotoFeatureItem> features = presenter.buildSelectedFeatureItems();
          if (features == null || features.isEmpty()) {
            ToastHelper.getInstance().show(getContext(), StringIds.b6);
            return;
          }
          PictureActionLauncher.launchPhotoTransfer(getActivity(), features);
        } else if (titleRes == StringIds.A) {
          registerPhotos();
        } else if (titleRes == StringIds.L) {
          startMattingOrFrame(true);
        } else if (titleRes == StringIds.K) {
          startMattingOrFrame(false);
        } else if (titleRes == StringIds.M) {
          openPoster();
        } else if (titleRes == StringIds.s2) {
          openBatchVideo();
        } else if (titleRes == StringIds.t2) {
          share();
        }
      }
    });
    menuRecycler.updateItemWidths(5);
  }

  private void initRecycler(View view) {
    stickyHeader = view.findViewById(IdRes.z2);
    // Hidden until updateStickyPosition finds a group for the first visible row.
    stickyHeader.setVisibility(View.GONE);
    stickyHolder = new GalleryHeaderHolder(stickyHeader, presenter);
    parentRecycler = view.findViewById(IdRes.O3);
    emptyView = view.findViewById(IdRes.H1);
    emptyView.setOnClickListener(v -> onEmptyClick(v));
    parentRecycler.setupLayoutManager(view.getContext());
    // The cast relies on setupLayoutManager installing a LinearLayoutManager or a subclass of it.
    layoutManager = (LinearLayoutManager) parentRecycler.getLayoutManager();
    adapter = new TypedItemList();
    adapter.register(GalleryState.class, new PresenterBinder(presenter));
    childBinder = new GroupItemBinder(presenter);
    adapter.register(PagedEntries.class, childBinder);
    parentRecycler.setAdapter(adapter);
    // The drag listener reports the anchor, the current drag position and the previous drag
    // position, which onDragChanged turns into range selections.
    parentRecycler.setDragListener((fixed, dragging, oldPos) -> onDragChanged(fixed, dragging, oldPos));
  }

  private void initScroll(View view) {
    backToTop = view.findViewById(IdRes.F4);
    parentRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (parentRecycler.getOffset() >= scrollThreshold) {
          backToTop.setVisibility(View.VISIBLE);
        } else {
          backToTop.setVisibility(View.GONE);
        }
        // The position runs first because updateStickyHeader reads the sticky visibility that
        // updateStickyPosition sets.
        updateStickyPosition();
        updateStickyHeader();
      }
    });
    backToTop.setOnClickListener(v -> scrollToTop(v));
  }

  private void initSummary(View view) {
    hintText = summaryView.findViewById(IdRes.w6);
    countText = summaryView.findViewById(IdRes.k6);
    totalText = summaryView.findViewById(IdRes.o7);
    labelText = summaryView.findViewById(IdRes.L6);
    // The summary starts hidden and appears only through updateSummary or showSummaryIfBusy.
    hideSummary();
    summaryView.setOnClickListener(v -> onSummaryClick(v));
  }

  private void initReportEntries(View view) {
    reportButton = view.findViewById(IdRes.S5);
    reportEntry.setOnClickListener(v -> onReportEntryClick(v));
    reportButton.setOnClickListener(v -> onReportButtonClick(v));
    // Starts the first asynchronous fetch of the report duration for the entry badge.
    refreshReportStatus();
  }

  /**
   * Runs only while the overlay is visible; a hidden overlay is placed again by the next scroll.
   */
  private void refreshStickyHeader() {
    if (stickyHeader.getVisibility() == View.VISIBLE) {
      updateStickyPosition();
      updateStickyHeader();
    }
  }

  //---------------------------------private methods---------------------------------

  private void reloadGalleryEventAfterCheck() {
    // Runs on the main thread after the cache was cleared in the background: it rebinds the album
    // payload, then posts LoadEvent only if anyone listens.
    notifyDataSetChanged(-1, 0, PhotoBinder.PAYLOAD_ALBUM);
    if (EventBus.getDefault().hasSubscriberForEvent(EventPoster.LoadEvent.class)) {
      EventBus.getDefault().post(new EventPoster.LoadEvent());
    }
  }

  /**
   * Looks only at the second attached child and returns it if it contains the IdRes.W5 view; with
   * fewer than two children there is no candidate.
   */
  private View findStickyCandidate(int firstPosition) {
    int cc = parentRecycler.getChildCount();
    if (cc < 2) {
      return null;
    }

    // 判断第二个 view 是否为 photo
    View child = parentRecycler.getChildAt(1);
    return child.findViewById(IdRes.W5) != null ? child : null;
  }

  /**
   * Helper methods
   */

  private void exitEditMode(View v) {
    onRefresh();
  }

  private void scrollToTop(View v) {
    // After jumping to the top, a synthetic ACTION_DOWN is dispatched, which RecyclerView treats
    // as a new touch, so a fling still in progress is interrupted.
    layoutManager.scrollToPositionWithOffset(0, 0);
    parentRecycler.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
        SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
  }

  private void deleteSelected() {
    StatisticsUploader.reportUmengEvent("GalleryDelete");
    // The checks run in order: account type 1 is refused, then an empty selection, then a busy
    // presenter, each with its own toast.
    if (DataCenter.getInstance().getAccount().getType() == 1) {
      ToastHelper.getInstance().show(getContext(), StringIds.Bb);
    } else if (presenter.getSelectedCount() <= 0) {
      ToastHelper.getInstance().show(getContext(), StringIds.R2);
    } else if (presenter.isBusy()) {
      ToastHelper.getInstance().show(getContext(), StringIds.Q2);
    } else {
      List<PhotoInfo> list = new ArrayList<>();
      Collection<GalleryPhotoItem> selected = presenter.getSelectedPhotos();
      // Selected items without photoInfo are skipped, so the dialog receives only real photo
      // records.
      for (GalleryPhotoItem item : selected) {
        if (item.photoInfo != null) {
          list.add(item.photoInfo);
        }
      }

      DetachOrDeleteDialog dialog = new DetachOrDeleteDialog(getContext(), false, list);
      dialog.setCallback(new DetachOrDeleteDialog.Callback() {
        @Override
        public void onDetach() { }

        @Override
        public void onConfirm() {
          // After confirmation the UI switches to the progress state and the presenter starts
          // grouping all photos.
          showProgressState();
          presenter.startGroupAll();
        }
      });
      dialog.show();
    }
  }

  private void selectAllClicked(View v) {
    selectAll();
  }

  @SuppressLint("CheckResult")
  private void openReportPage() {
    // Returns without an attached activity; otherwise it opens the routed grouped page with start
    // set to 0.
    if (getActivity() == null) {
      return;
    }
    StatisticsUploader.reportUmengEvent("GalleryReportTotal");
    Context ctx = getContext();
    ARouter.getInstance().build("/biz/newGalleryGrouped")
        .withLong("start", 0L)
        .navigation(ctx);
  }

  private boolean batchEdit(Context context, Collection<GalleryPhotoItem> items, boolean isMatting) {
    return PictureActionLauncher.launchBatchEdit(context, items, isMatting);
  }

  private void startMattingOrFrame(boolean isMatting) {
    StatisticsUploader.reportUmengEvent(isMatting ? "GalleryMatting" : "GalleryMountFrame");
    Collection<GalleryPhotoItem> items = presenter.getSelectedPhotos();
    batchEdit(getContext(), items, isMatting);
  }

  private void openPoster() {
    // Leaves edit mode only when the launcher reports that the poster screen was started.
    if (PictureActionLauncher.launchPosterFromItems(getContext(), presenter.getSelectedPhotos())) {
      onRefresh();
    }
  }

  private void openBatchVideo() {
    StatisticsUploader.reportUmengEvent("GalleryPublish");
    // Same account-type gate as delete, then a non-empty selection is required.
    if (DataCenter.getInstance().getAccount().getType() == 1) {
      ToastHelper.getInstance().show(getContext(), StringIds.Bb);
      return;
    }
    if (presenter.getSelectedCount() <= 0) {
      ToastHelper.getInstance().show(getContext(), StringIds.c3);
      return;
    }
    // Passes both the full and the selected feature lists, then leaves edit mode right after
    // starting the activity.
    startActivity(BatchVideoActivity.newIntentWithData(getContext(), "data", presenter.buildAllFeatureItems(), presenter.buildSelectedFeatureItems()));
    GalleryFragment.this.onRefresh();
  }

  private void share() {
    StatisticsUploader.reportUmengEvent("GalleryShare");
    if (PictureActionLauncher.uploadPhotos(getContext(), presenter.getSelectedPhotos())) {
      onRefresh();
    }
  }

  private void selectAll() {
    StatisticsUploader.reportUmengEvent("GallerySelectAll");
    presenter.refreshSelection();
  }

  private void registerPhotos() {
    StatisticsUploader.reportUmengEvent("GalleryRegister");
    MixEditActivity.checkAndRegisterPhotos(getContext(), presenter.getSelectedPhotos());
  }

  private void showList(List data, boolean resetState) {
    // The empty view is attached lazily, on the first list shown or the first permission failure.
    if (parentRecycler.getEmptyView() == null) {
      parentRecycler.setEmptyView(emptyView);
    }
    updateGalleryList(adapter, parentRecycler, data, resetState);
    refreshStickyHeader();
  }

  /**
   * With an empty adapter it sets the list and does a full notify. Otherwise DiffUtil matches rows
   * by isSameKey or isSameFile and compares content by isSameAs, and rows of different types never
   * match. resetState reports every matched row as changed. The diff runs before setItems, and
   * dispatchUpdatesTo must run after it so the adapter count agrees with the new list.
   */
  public static void updateGalleryList(final TypedItemList adapter,
                                       EmptyRecyclerView recycler,
                                       final List newItems,
                                       final boolean resetState) {
    final List oldItems = adapter.getItems();
    if (oldItems.size() <= 0) {
      adapter.setItems(newItems);
      adapter.notifyDataSetChanged();
      return;
    }

    DiffUtil.Callback callback = new DiffUtil.Callback() {
      @Override
      public int getOldListSize() {
        return oldItems.size();
      }

      @Override
      public int getNewListSize() {
        return newItems.size();
      }

      @Override
      public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Object a = oldItems.get(oldItemPosition);
        Object b = newItems.get(newItemPosition);
        if (a instanceof GalleryState && b instanceof GalleryState) {
          return ((GalleryState)a).isSameKey((GalleryState)b);
        } else if (a instanceof GalleryPhotoItem && b instanceof GalleryPhotoItem) {
          return ((GalleryPhotoItem)a).isSameFile((GalleryPhotoItem)b);
        }
        return false;
      }

      @Override
      public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        if (resetState) {
          return false;
        }
        Object a = oldItems.get(oldItemPosition);
        Object b = newItems.get(newItemPosition);
        if (a instanceof GalleryState && b instanceof GalleryState) {
          return ((GalleryState)a).isSameAs((GalleryState)b);
        } else if (a instanceof GalleryPhotoItem && b instanceof GalleryPhotoItem) {
          return ((GalleryPhotoItem)a).isSameAs((GalleryPhotoItem)b);
        }
        return false;
      }
    };

    DiffUtil.DiffResult result = DiffUtil.calculateDiff(callback);
    adapter.setItems(newItems);
    com.winom.olog.Log.debug("GalleryFragment", "Update view of gallery, size: " + newItems.size());
    result.dispatchUpdatesTo(adapter);
  }

  // 取出当前位置的照片并将位置后移，到达分组末尾时跳到下一个分组
  private GalleryPhotoItem nextPhoto(ParentRecyclerView.ScrollPosition lastPos) {
    if (lastPos.position >= adapter.getItemCount()) {
      lastPos.position = Integer.MAX_VALUE;
      return null;
    }
    Object item = adapter.getItem(lastPos.position);
    if (!(item instanceof PagedEntries)) {
      lastPos.position++;
      lastPos.index = 0;
      return null;
    }
    PagedEntries entries = (PagedEntries) item;
    if (lastPos.index >= entries.pages.size()) {
      lastPos.position++;
      lastPos.index = 0;
      return null;
    }
    GalleryPhotoItem photoItem = entries.pages.get(lastPos.index);
    lastPos.index++;
    return photoItem;
  }

  /**
   * Walks the inclusive range on a copy, so begin is never changed, and counts photos whose
   * selection actually changed (a nonzero result). A null from nextPhoto just moves the cursor.
   * The group header is rebound when a selection fills the group or a deselection leaves a full
   * group. Example with 4 photos: selecting the 4th gives 4 >= 4; deselecting from 4 leaves 3, and
   * 3 + 1 >= 4.
   */
  private int selectRange(ParentRecyclerView.ScrollPosition begin, ParentRecyclerView.ScrollPosition end, boolean selected) {
    ParentRecyclerView.ScrollPosition pos = new ParentRecyclerView.ScrollPosition(begin.position, begin.index);
    int count = 0;
    while (end.isAfter(pos) || end.isSameAs(pos)) {
      GalleryPhotoItem item = nextPhoto(pos);
      if (item == null) {
        continue;
      }

      int lastSelectOrd = presenter.setPhotoSelected(item, selected);
      if (lastSelectOrd != 0) {
        count++;
        // Rebinds only row item.pageIndex, wrapping the select payload in a PositionPayload built
        // from item.groupCount.
        notifyDataSetChanged(item.pageIndex, 1,
            new GroupItemBinder.PositionPayload(item.groupCount, PhotoBinder.PAYLOAD_SELECT));

        // 检查是否需要刷新分组头
        GalleryState group = GalleryPhotoManager.getInstance().getGroupOf(item);
        if (group != null) {
          if ((lastSelectOrd > 0 && group.selectedCount >= group.photoCount)
              || (lastSelectOrd < 0 && group.selectedCount + 1 >= group.photoCount)) {
            adapter.notifyItemRangeChanged(group.batchSize, 1, PhotoBinder.PAYLOAD_SELECT);
          }
        }
      }
    }

    return count;
  }

  /**
   * For each attached row with a child list and a visible inline header, adds top padding to the
   * header so it stays below the overlay. Example: overlay height 60, row top 20, child height
   * 300, header height 80 with no padding: min(60, 40) = 40, then min(40, 220) = 40. Rows outside
   * the overlap get their padding reset to 0, and padding is set only when it changes.
   */
  private void updateStickyHeader() {
    if (stickyHeader == null) {
      return;
    }

    int height = stickyHeader.getHeight();
    for (int i = 0; i < parentRecycler.getChildCount(); i++) {
      View view = parentRecycler.getChildAt(i);
      if (view == null) {
        continue;
      }
      ChildRecyclerView child = view.findViewById(IdRes.p4);
      View header = view.findViewById(IdRes.q);

      // 需要顶开的处理
      if (child != null && header != null && header.getVisibility() == View.VISIBLE) {
        if (stickyHeader.getVisibility() == View.VISIBLE
            && view.getTop() < height
            && child.getHeight() > header.getHeight() - header.getPaddingTop()) {
          int padding = height;
          if (view.getTop() > 0) {
            padding = Math.min(padding, height - view.getTop());
          }

          padding = Math.min(padding, child.getHeight() - header.getHeight() + header.getPaddingTop());
          if (header.getPaddingTop() != padding) {
            header.setPadding(0, padding, 0, 0);
          }
        } else if (header.getPaddingTop() != 0) {
          header.setPadding(0, 0, 0, 0);
        }
      }
    }
  }

  /**
   * The group is the first visible row itself, hidden while its top is still on screen (y >= 0),
   * or the config of a PagedEntries row; a null group hides the overlay.
   */
  private void updateStickyPosition() {
    int pos = layoutManager.findFirstVisibleItemPosition();
    if (pos != RecyclerView.NO_POSITION && pos < adapter.getItemCount()) {
      View header = stickyHeader;
      Object item = adapter.getItem(pos);
      GalleryState state;
      View view = parentRecycler.getChildAt(0);
      if (item instanceof GalleryState) {
        if (view.getY() >= 0.0f) {
          header.setVisibility(View.GONE);
          return;
        }
        state = (GalleryState) item;
      } else {
        state = ((PagedEntries) item).config;
      }

      if (state == null) {
        header.setVisibility(View.GONE);
        return;
      }
      if (header.getVisibility() != View.VISIBLE) {
        header.setVisibility(View.VISIBLE);
      }

      // The height is 0 before the first layout, so measuring is retried until it is positive.
      if (stickyHeaderHeight <= 0) {
        stickyHeaderHeight = header.getHeight();
      }

      stickyHolder.setGroupData(state);
      stickyHolder.bind(state);
      float yOff = 0.0f;
      // Example of the collision with the next group: overlay height 60 and the next photo row at
      // y = 45 give a translation of -15, pushing the overlay up; otherwise it rests at 0.
      if (item instanceof PagedEntries) {
        // 只有在 photos 滚动起来的时候才会与下一个 group header 进行碰撞处理
        view = findStickyCandidate(pos);
        if (view != null && view.getY() <= stickyHeaderHeight) {
          yOff = view.getY() - stickyHeaderHeight;
        }
      }

      header.setTranslationY(yOff);
    }
  }

  /**
   * Switches the select-all label once the count reaches the total photo count, and lets the menu
   * fill the full width when nothing is selected.
   */
  private void updateSelectedCount(int count) {
    if (count >= presenter.getTotalPhotoCount()) {
      selectAllText.setText(StringIds.S2);
    } else {
      selectAllText.setText(StringIds.o3);
    }
    selectedCountText.setText(String.format(getString(StringIds.q3), count));

    // 更新 menu
    menuRecycler.applyFillAllWidth(count <= 0);
  }

  /**
   * Example (3, 10): count "3" and total "/ 10". A zero count shows the IdRes i4 hint in place of
   * the duration text, and the view is made visible only outside edit mode.
   */
  private void updateSummary(int number, int total) {
    totalText.setText(String.format(Locale.ENGLISH, "/ %d", total));
    countText.setText(String.valueOf(number));
    labelText.setText(AppUtils.getString(StringIds.X2));
    if (number != 0) {
      hintText.setText(TextUtils.concat(AppUtils.getString(StringIds.U2), DiscernDialog.formatDuration(number, total)));
    } else {
      hintText.setText(StringIds.i4);
    }
    if (!presenter.inEditMode() && summaryView.getVisibility() != View.VISIBLE) {
      summaryView.setVisibility(View.VISIBLE);
    }
  }

  private void hideSummary() {
    summaryView.setVisibility(View.GONE);
  }

  private void hideSummaryOnLoad() {
    summaryView.setVisibility(View.GONE);
  }

  /**
   * Hides the badge together with the entry so that neither is left visible alone.
   */
  private void hideReportEntry() {
    if (reportEntry.getVisibility() == View.VISIBLE) {
      reportEntry.setVisibility(View.GONE);
      reportCountText.setVisibility(View.GONE);
    }
  }

  private boolean isSummaryVisible() {
    return summaryView.getVisibility() == View.VISIBLE;
  }

  /**
   * Skipped while the summary is visible or in edit mode, so the entry never appears alongside
   * them. It shows the reportCount field, with the badge only when that count is above 0.
   */
  private void updateReportCount(int count) {
    if (isSummaryVisible() || presenter.inEditMode()) {
      return;
    }
    reportCountText.setText(AppUtils.formatCount(reportCount));
    if (reportCount > 0) {
      reportCountText.setVisibility(View.VISIBLE);
    } else {
      reportCountText.setVisibility(View.GONE);
    }
    reportEntry.setVisibility(View.VISIBLE);
  }

  /**
   * The dialog is created once and reused; its size is set before the progress so the progress is
   * drawn against the current cutoff.
   */
  private void showDiscernDialog(int number, int total) {
    if (discernDialog == null) {
      discernDialog = new DiscernDialog(getContext());
    }

    discernDialog.show();
    refreshDiscernProgress();
    updateDiscernDialog(number, total);
  }

  private void updateDiscernDialog(int number, int total) {
    if (discernDialog != null && discernDialog.isShowing()) {
      discernDialog.updateProgress(number, total);
    }
  }

  private void refreshDiscernProgress() {
    if (discernDialog == null) {
      return;
    }
    discernDialog.setSize(presenter.getCutoffTime());
  }

  private void refreshDiscernProgressSize() {
    if (discernDialog != null && discernDialog.isShowing()) {
      // Passes pageEnd as both values, so the open dialog shows the last known total as done.
      discernDialog.updateProgress(pageEnd, pageEnd);
    }
  }

  @SuppressLint("CheckResult")
  private void refreshReportStatus() {
    if (isSummaryVisible()) {
      return;
    }
    io.reactivex.Observable.fromCallable(() -> fetchReportDuration())
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe((count) -> updateReportCount((int) count));
  }

  private Integer fetchReportDuration() throws Exception {
    return presenter.getReportDuration();
  }

  /**
   * Config key 23 holds the auto-update flag and defaults to true when it is absent.
   */
  private boolean isAutoUpdateEnabled() {
    return StorageManager.getInstance().getConfigDao().getBoolean(23, true);
  }

  private void resetAutoUpdate() {
    saveAutoUpdateFlag(false);
  }

  private void saveAutoUpdateFlag(boolean value) {
    StorageManager.getInstance().getConfigDao().putBoolean(23, value);
  }

  private void onDragChanged(final ParentRecyclerView.ScrollPosition fixed,
                             final ParentRecyclerView.ScrollPosition dragging,
                             final ParentRecyclerView.ScrollPosition oldPos) {
    // Outside edit mode the drag is ignored.
    if (!presenter.inEditMode()) {
      return; // 非编辑模式禁止使用拖动选择
    }

    // The first block selects the inclusive span from anchor to drag, ordered so that from comes
    // first. The second block deselects what the previous drag covered and the new one does not.
    // Example: anchor (2,0), old (2,5), now (2,3) selects (2,0)..(2,3), then deselects
    // (2,4)..(2,5).
    int selectCount = 0;
    if (fixed != null && dragging != null) {
      if (!fixed.isSameAs(dragging)) {
        ParentRecyclerView.ScrollPosition from = fixed;
        ParentRecyclerView.ScrollPosition end = dragging;
        if (!end.isAfter(from)) {
          from = dragging;
          end = fixed;
        }
        selectCount += selectRange(from, end, true);
      }
    }
    if (fixed != null && oldPos != null && dragging != null) {
      if (!oldPos.isSameAs(dragging)) {
        // Copies, so that the index++ and index-- below never change the positions the drag
        // listener owns.
        ParentRecyclerView.ScrollPosition oldRange = new ParentRecyclerView.ScrollPosition(dragging.position, dragging.index);
        ParentRecyclerView.ScrollPosition newRange = new ParentRecyclerView.ScrollPosition(fixed.position, fixed.index);
        ParentRecyclerView.ScrollPosition from = null;
        ParentRecyclerView.ScrollPosition end;

        // 旧位置在两者之后：取消较后者之后到旧位置之间的选择
        if (oldPos.isAfter(newRange) && oldPos.isAfter(oldRange)) {
          from = oldRange.isAfter(newRange) ? oldRange : newRange;
          from.index++;
          end = oldPos;
        } else {
          end = null;
        }

        // 两者都在旧位置之后：取消旧位置到较前者之前的选择
        if (newRange.isAfter(oldPos) && oldRange.isAfter(oldPos)) {
          end = oldRange.isAfter(newRange) ? newRange : oldRange;
          end.index--;
          from = oldPos;
        }

        if (from != null) {
          selectCount += selectRange(from, end, false);
        }
      }
    }
    // Count and haptic feedback happen only when some photo really changed state, so small moves
    // inside one photo stay silent.
    if (selectCount != 0) {
      updateSelectedCount(presenter.getSelectedCount());
      parentRecycler.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }
  }

  /**
   * Reuses group-header binding for the overlay; the group is set by hand because no adapter row
   * backs it.
   */
  private class GalleryHeaderHolder extends GroupHeaderViewHolder {
    private GalleryState groupData;

    public GalleryHeaderHolder(View itemView, GalleryPresenter presenter) {
      super(itemView, presenter);
    }

    @Override
    public GalleryState getGroupData() {
      return groupData;
    }

    public void setGroupData(GalleryState groupData) {
      this.groupData = groupData;
    }
  }

  /**
   * Adds a 5 dp right gap to single-span grid cells; cells spanning more than one column get no
   * offset.
   */
  public static class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int space = AppUtils.dpToPx(5.0F);

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
      if (view.getLayoutParams() instanceof GridLayoutManager.LayoutParams
          && ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanSize() == 1) {
        outRect.set(0, 0, space, 0);
      }
    }
  }

  /**
   * Event handles
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(AutoUpdateEvent event) {
    // Acts only when auto-update is off: it turns the flag on and starts grouping.
    if (!isAutoUpdateEnabled()) {
      onRefreshComplete();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(EventPoster.IndexEvent poster) {
    // The count is stored even while the entry is hidden, and the badge is refreshed only when the
    // entry shows.
    reportCount = poster.index;
    if (reportEntry.getVisibility() == View.VISIBLE) {
      refreshReportStatus();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onHomeDoubleClick(HomeDoubleClickEvent homeDoubleClickEvent) {
    layoutManager.scrollToPositionWithOffset(0, 0);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(FlagHolder flagHolder) {
    // The recount is deferred while the presenter is busy, so it does not run in the middle of
    // that work.
    // 处理延迟刷新
    if (!presenter.isBusy()) {
      handlePendingRefresh();
    } else {
      pendingRefresh = true; // delay refresh
    }
    // The dialog size is refreshed in either case, and grouping continues only when auto-update is
    // on and the event's flag is set.
    refreshDiscernProgress();
    if (isAutoUpdateEnabled() && flagHolder.getFlag()) {
      presenter.startGroupIfNeeded();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(UpdateDiscernTimeEvent event) {
    presenter.loadReportTime();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(RequestStartGroupEvent event) {
    presenter.startGroupForAllPhotos();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(FaceRecord fr) {
    presenter.onImageTaken(fr);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(EventPoster.SyncEvent ev) {
    // A sync switches auto-update off, blanks the summary numbers and cancels grouping.
    reloadGalleryEvent();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(EventPoster.HideEvent ev) {
    // The cache is cleared on a worker thread, and the UI work is posted back to the main thread.
    ThreadManager.getInstance().execute(() -> clearCacheAndRefresh());
  }

  private void clearCacheAndRefresh() {
    presenter.clearGalleryCache();
    ThreadManager.getInstance().runOnMainThread(() -> reloadGalleryEventAfterCheck());
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(EventPoster.TimestampEvent ev) {
    presenter.onAlbumUpdated(ev.timeMillis);
  }

  /**
   * Sticky, so the last response posted before registration is delivered as soon as this
   * registers.
   */
  @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
  public void onEvent(DataReportService.DataReportResponse ev) {
    presenter.onReportResponse(ev);
  }

  /**
   * The recount always runs; the flag is only cleared so that a later selection change does not
   * repeat it.
   */
  private void handlePendingRefresh() {
    if (pendingRefresh) {
      pendingRefresh = false;
    }
    presenter.recountRemaining();
  }

  private void reloadGalleryEvent() {
    // Switches auto-update off so that later unfinished loads and FlagHolder events stop starting
    // grouping on their own.
    if (isAutoUpdateEnabled()) {
      resetAutoUpdate();
    }
    if (summaryView.getVisibility() == View.VISIBLE) {
      totalText.setText("");
      countText.setText("");
      labelText.setText("");
      hintText.setText(StringIds.w4);
    }
    presenter.cancelGroup();
  }

  /**
   * Restores the non-edit chrome; the summary is shown only if the presenter is still busy.
   */
  private void showProgressState() {
    topBar.setVisibility(View.GONE);
    progressBarView.setVisibility(View.VISIBLE);
    refreshReportStatus();
    showSummaryIfBusy();
    selectedCountText.setVisibility(View.INVISIBLE);
    menuRecycler.setVisibility(View.GONE);
  }

  private void showEditModeUi() {
    // Collapses the app bar without animation so the selection bar sits at the top at once.
    appBarLayout.setExpanded(false, false);
    selectAllText.setText(StringIds.o3);
    topBar.setVisibility(View.VISIBLE);
    progressBarView.setVisibility(View.GONE);
    hideReportEntry();
    hideSummary();
    selectedCountText.setVisibility(View.VISIBLE);
    menuRecycler.setVisibility(View.VISIBLE);
  }

  private void showSummaryIfBusy() {
    if (presenter.isBusy() && summaryView.getVisibility() != View.VISIBLE) {
      summaryView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Click actions
   */

  private void onSummaryClick(View summary) {
    // Opens the dialog with the last range reported through onItemClick.
    showDiscernDialog(pageStart, pageEnd);
  }

  private void onEmptyClick(View view) {
    checkAndUpdateGallery(true);
  }

  private void onReportEntryClick(View entry) {
    openReportPage();
  }

  private void onReportButtonClick(View button) {
    openReportPage();
  }
}
