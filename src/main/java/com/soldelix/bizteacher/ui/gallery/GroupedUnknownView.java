/*
 * Shows photos in a grid, grouped under full-width state rows, and lets the user select photos and
 * run batch actions on them from a bottom menu. GroupedGalleryViewModel supplies the photo list
 * and holds edit mode; each new list is handed to EliteGalleryViewModel.setPhotos, which holds the
 * selection and publishes the adapter list that onGalleryChanged shows. initViews must run first:
 * it builds the adapter before observers can deliver lists, and it registers with EventBus, which
 * onDetach undoes. Edit-mode changes and refresh events are dropped while paused, and every
 * selection change ends in notifySelectionCount.
 */
package com.soldelix.bizteacher.ui.gallery;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.HapticFeedbackConstants;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizteacher.model.EliteGalleryStateItem;
import com.soldelix.bizteacher.ui.gallery.binder.PhotoItemBinder;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.gallery.item.GroupedGalleryPhotoItem;
import com.soldelix.bizteacher.ui.gallery.item.SelectionCounts;
import com.soldelix.bizteacher.ui.gallery.item.GroupedData;
import com.soldelix.bizteacher.ui.mix.EliteGalleryViewModel;
import com.soldelix.bizteacher.ui.mix.MixEditActivity;
import com.soldelix.bizteacher.ui.mix.albumpage.EliteGalleryAdapter;
import com.soldelix.bizteacher.ui.mix.makepictures.MakePicturesLauncher;
import com.soldelix.bizteacher.ui.mix.makepictures.PictureActionLauncher;
import com.soldelix.bizteacher.ui.single.SmartImageActivity;
import com.soldelix.bizteacher.ui.unrecognized.PhotoTransferNew.PhotoTransferActivity;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.adapter.MenusAdapter;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.mvx.presenter.ViewModelProviderHelper;
import com.soldelix.tonot.uibase.mvx.v.AppBaseViewDelegate;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.EmptyRecyclerView;
import com.soldelix.tonot.uibase.widget.MenusRecyclerView;
import com.winom.olog.Logger2;

import app.statistics.StatisticsUploader;
import app.util.AppUtils;
import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.events.DragSelectTouchListener;
import app.events.EventPoster;

import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GroupedUnknownView extends AppBaseViewDelegate
        implements EliteGalleryAdapter.SelectionListener, PhotoItemBinder.PhotoActionListener {
    private static final String TAG = "GroupedUnknownView";
    /**
     * Number of grid columns; photo items fill one cell, and every other item type takes a whole
     * row of SPAN cells.
     */
    private static final int SPAN = 3;
    /**
     * Starts true, so edit-mode callbacks and events that arrive before the first onResume are
     * ignored.
     */
    private boolean mPaused = true;
    private EmptyRecyclerView mRecyclerView;
    private View mEmptyView;
    private MenusRecyclerView mBottomMenuView;
    private TypedItemList mAdapter;
    private DragSelectTouchListener mTouchListener;
    private GroupedGalleryViewModel mVM;
    private EliteGalleryViewModel mEliteGalleryVM;

    public GroupedUnknownView(Context context) {
        super(context);
    }

    private void initBottomBar() {
        mBottomMenuView = view(IdRes.bottomMenu);
        mBottomMenuView.addMenuItem(StringIds.menuDelete, DrawableIds.drawableDelete);
        mBottomMenuView.addMenuItem(StringIds.menuJoinGroup, DrawableIds.drawableJoinGroup);
        mBottomMenuView.addMenuItem(StringIds.menuMatting, DrawableIds.drawableMatting);
        mBottomMenuView.addMenuItem(StringIds.menuMountFrame, DrawableIds.drawableMountFrame);
        mBottomMenuView.addMenuItem(StringIds.menuBatchEdit, DrawableIds.drawableBatchEdit);
        mBottomMenuView.addMenuItem(StringIds.menuPublish, DrawableIds.drawablePublish);
        mBottomMenuView.addMenuItem(StringIds.menuMixEdit, DrawableIds.drawableMixEdit);
        mBottomMenuView.addMenuItem(StringIds.menuShare, DrawableIds.drawableShare);
        mBottomMenuView.updateItemWidths(5);
        // handleMenuClick picks the action by title resource id, so each id added above needs a
        // matching branch there.
        mBottomMenuView.setMenuClickListener(this::handleMenuClick);
    }

    /**
     * The batch-edit branch checks the selection inline. The other actions check it inside their
     * own handlers, so none of them launches anything with an empty selection.
     */
    private void handleMenuClick(MenusAdapter.MenuItem2 item) {
        final int titleRes = item.getTitleRes();
        if (titleRes == StringIds.menuDelete) {
            onDeleteClick();
        } else if (titleRes == StringIds.menuJoinGroup) {
            Logger2.info(TAG, "onJoinGroupClick");
            onJoinGroupClick();
        } else if (titleRes == StringIds.menuMatting) {
            onMattingOrMountFrameClick(true);
        } else if (titleRes == StringIds.menuMountFrame) {
            onMattingOrMountFrameClick(false);
        } else if (titleRes == StringIds.menuBatchEdit) {
            if (checkHasSelectedItems()) {
                MakePicturesLauncher.startMakePictures(getMContext(), mEliteGalleryVM.getSelectedAssets(), true);
            }
        } else if (titleRes == StringIds.menuPublish) {
            Logger2.info(TAG, "onPublishClick");
            onPublishClick();
        } else if (titleRes == StringIds.menuMixEdit) {
            onMixEditClick();
        } else if (titleRes == StringIds.menuShare) {
            onShareClick();
        }
    }

    private void initDragAndSelect() {
        mTouchListener = new DragSelectTouchListener();
        mRecyclerView.addOnItemTouchListener(mTouchListener);
        // The listener reports an inclusive range of adapter positions and the target selected
        // state to selectPhotoRange.
        mTouchListener.setOnDragSelectListener(this::selectPhotoRange);
    }

    private void initObserver() {
        // The photo-list observer does not touch the adapter; it feeds EliteGalleryViewModel,
        // whose list observer then refreshes the grid.
        mVM.getEditModeLiveData().observe(getMLifecycleOwner(), this::onEditModeChanged);
        mVM.getPhotoItems().observe(getMLifecycleOwner(), this::onUnknownPhotosChanged);
        mEliteGalleryVM.getListLiveData().observe(getMLifecycleOwner(), this::onGalleryChanged);
    }

    private void initVM() {
        ViewModelProviderHelper provider = ViewModelProviderHelper.DEFAULT;
        // Both view models are requested with the hosting activity as owner, not this view.
        mVM = provider.getViewModel(peekContextAsAppCompatActivity(),
                GroupedGalleryViewModel.class, null, null);
        Logger2.info(TAG, "VM: " + mVM);
        mEliteGalleryVM = provider.getViewModel(peekContextAsAppCompatActivity(),
                EliteGalleryViewModel.class, null, null);
    }

    private boolean checkHasSelectedItems() {
        // A count of zero or less shows a toast and returns false, and the caller then abandons
        // its action.
        if (mEliteGalleryVM.getSelectedCount() <= 0) {
            ToastHelper.getInstance().showShortToast(getMContext(), StringIds.noPhotoSelectedTip);
            return false;
        }
        return true;
    }

    private void notifySelectionCount() {
        EventPoster.PageStateEvent event = new EventPoster.PageStateEvent();
        // The event reuses generic fields: flag carries edit mode, width the selected count, and
        // height the cloud count, or 0 when no status value exists yet.
        event.flag = inEditMode();
        event.width = mEliteGalleryVM.getSelectedCount();
        final SelectionCounts counts = mVM.getStatusLiveData().getValue();
        event.height = counts != null ? counts.cloud : 0;
        EventBus.getDefault().post(event);
        // The menu fills the full width only when nothing is selected, for example when width is
        // 0.
        mBottomMenuView.applyFillAllWidth(event.width < 1);
    }

    private void initRecyclerView() {
        mRecyclerView = view(IdRes.recyclerView);
        final GridLayoutManager manager = new GridLayoutManager(getMContext(), SPAN);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Reads the adapter's current item list directly, so span sizes always follow the
                // list most recently set in onGalleryChanged.
                if (mAdapter.getItems().get(position) instanceof GroupedGalleryPhotoItem) {
                    return 1;
                }
                return SPAN;
            }
        });
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.addItemDecoration(new GroupedChildrenView.GridSpacingDecoration());
        mAdapter = new TypedItemList();
        // Only these two item classes have binders registered, state rows and grouped photos.
        mAdapter.register(EliteGalleryStateItem.class, new EliteGalleryAdapter(this, ResourceIds.eliteGalleryStateLayout));
        mAdapter.register(GroupedGalleryPhotoItem.class, new PhotoItemBinder(this));
        mRecyclerView.setAdapter(mAdapter);
        mEmptyView = view(IdRes.emptyView);
        // Must run after mRecyclerView is assigned, because the drag listener is attached to it.
        initDragAndSelect();
    }

    @Override
    public int provideVLayoutRes() {
        return ResourceIds.groupedUnknownLayout;
    }

    private void onGalleryChanged(List list) {
        Logger2.info(TAG, "onGalleryChanged: " + list.size());
        // The empty view is attached when the first list arrives, so the placeholder does not show
        // before any data is loaded.
        if (mRecyclerView.getEmptyView() == null) {
            mRecyclerView.setEmptyView(mEmptyView);
        }
        // The whole list is replaced and fully redrawn, with no diffing against the previous
        // items.
        mAdapter.setItems(list);
        mAdapter.notifyDataSetChanged();
    }

    private void onUnknownPhotosChanged(final List<GroupedGalleryPhotoItem> items) {
        Logger2.info(TAG, "onUnknownPhotosChanged: " + items.size());
        // The photos are rebuilt into the grouped list by EliteGalleryViewModel and come back
        // through onGalleryChanged.
        mEliteGalleryVM.setPhotos(items);
    }

    private void onEditModeChanged(boolean editMode) {
        Logger2.info(TAG, "onEditModeChanged: " + editMode);
        // A change that arrives while paused is not replayed later; onResume handles edit mode
        // itself by leaving it if it is still on.
        if (mPaused) {
            Logger2.info(TAG, "Fragment is paused, skip edit mode changed.");
            return;
        }
        if (mBottomMenuView == null) {
            // Looks the menu up again if it has not been bound yet.
            mBottomMenuView = view(IdRes.bottomMenu);
        }
        if (editMode) {
            mBottomMenuView.setVisibility(View.VISIBLE);
        } else {
            // Clearing the selection before the rows redraw means no photo still shows as selected
            // once edit mode is off.
            mEliteGalleryVM.clearSelection();
            mBottomMenuView.setVisibility(View.GONE);
        }
        // The payload tells the binders to refresh only their edit-mode look on every row, which
        // is a RecyclerView partial bind.
        mAdapter.notifyItemRangeChanged(0, mAdapter.getItemCount(), GroupedChildrenView.PAYLOAD_EDIT_MODE);
        notifySelectionCount();
    }

    @Override
    public void onResume() {
        Logger2.info(TAG, "onResume");
        mPaused = false;
        // Resuming in edit mode exits it. Because mPaused is already false, onEditModeChanged then
        // clears the selection and hides the menu. Otherwise the view model may reload data it
        // deferred.
        if (inEditMode()) {
            leaveEditMode();
        } else {
            mVM.reloadIfPending();
        }
    }

    @Override
    public void onPause() {
        Logger2.info(TAG, "onPause");
        mPaused = true;
    }

    @Override
    public boolean inEditMode() {
        return mVM.isEditMode();
    }

    private void enterEditMode() {
        Logger2.info(TAG, "enterEditMode");
        mVM.enterEditMode();
    }

    private void leaveEditMode() {
        Logger2.info(TAG, "leaveEditMode");
        mVM.exitEditMode();
    }

    @Override
    public void initViews(boolean inflate, Intent intent, Bundle bundle) {
        initRecyclerView();
        initBottomBar();
        initVM();
        initObserver();
        // The registration is needed for onEvent and is paired with the unregister in onDetach.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPhotoClick(GroupedGalleryPhotoItem item, View view, int position) {
        // The state item is the group row the photo belongs to; a null means no group was found,
        // and the tap is ignored.
        final EliteGalleryStateItem state = mEliteGalleryVM.getStateItem(item);
        if (state == null) {
            Logger2.warn(TAG, "Weird, can't find state.");
            return;
        }
        if (!inEditMode()) {
            gotoPhotoDetail(state, view, position);
        } else {
            toggleSelect(state, item, position);
            notifySelectionCount();
        }
    }

    private void gotoPhotoDetail(EliteGalleryStateItem state, View view, int position) {
        List<GroupedGalleryPhotoItem> items = mEliteGalleryVM.getPhotosInGroup(state.timeStamp);
        if (CollectionUtils.isEmpty(items)) {
            Logger2.error(TAG, "Weird, can't get photos of %d", state.timeStamp);
            return;
        }
        List<PhotoFeatureItem> photoFeatureItems = GroupedData.toFeatureItems(items);
        Context context = view.getContext();
        // The photo's index inside its group is position - indexInAdapter - 1. With the group row
        // at 4 and the photo at 7, this opens the group's list at index 2.
        context.startActivity(SmartImageActivity.newIntent(context, position - state.indexInAdapter - 1, photoFeatureItems, ""));
    }

    @Override
    public void onPhotoLongClick(GroupedGalleryPhotoItem item, View view, int position) {
        final EliteGalleryStateItem state = mEliteGalleryVM.getStateItem(item);
        if (state == null) {
            Logger2.warn(TAG, "Weird, can't find state.");
            return;
        }
        // Outside edit mode, a long press enters edit mode and selects the pressed photo. Inside
        // it, the long press starts a drag selection from that position.
        if (!inEditMode()) {
            enterEditMode();
            mEliteGalleryVM.toggleSelect(item);
            notifySelectionCount();
        } else if (mTouchListener != null) {
            mTouchListener.startDragSelect(position);
        }
    }

    /**
     * Returns 1 when a photo was toggled and 0 when its group is missing, so selectPhotoRange can
     * count real changes.
     */
    private int onPhotoDragAndSelect(GroupedGalleryPhotoItem item, int indexOfAdapter) {
        final EliteGalleryStateItem state = mEliteGalleryVM.getStateItem(item);
        if (state == null) {
            Logger2.warn(TAG, "Weird, can't find state.");
            return 0;
        }
        toggleSelect(state, item, indexOfAdapter);
        return 1;
    }

    private void toggleSelect(EliteGalleryStateItem state, GroupedGalleryPhotoItem item, int indexOfAdapter) {
        mEliteGalleryVM.toggleSelect(item);
        mAdapter.notifyItemChanged(indexOfAdapter, GroupedChildrenView.PAYLOAD_EDIT_MODE);
        // The group row is redrawn as well, since toggling one photo can change whether its whole
        // group is selected.
        mAdapter.notifyItemChanged(state.indexInAdapter, GroupedChildrenView.PAYLOAD_EDIT_MODE);
    }

    private void selectPhotoRange(int start, int end, boolean selected) {
        if (!inEditMode()) {
            return;
        }
        // Ranges that fall partly outside the list are ignored entirely. A drag from 2 to 5 visits
        // the four positions 2, 3, 4 and 5 and skips any non-photo rows among them.
        if (start >= 0 && end < mAdapter.getItemCount()) {
            int photosChanged = 0;
            for (int i = start; i <= end; i++) {
                final Object o = mAdapter.getItems().get(i);
                if (o instanceof GroupedGalleryPhotoItem) {
                    GroupedGalleryPhotoItem photo = (GroupedGalleryPhotoItem) o;
                    // Only toggle photos whose current state differs from the dragged target state.
                    final boolean isSelected = mEliteGalleryVM.isSelected(photo);
                    // This amounts to selected != isSelected, so re-dragging over photos already
                    // in the target state changes nothing.
                    if ((selected && !isSelected) || (!selected && isSelected)) {
                        photosChanged += onPhotoDragAndSelect(photo, i);
                    }
                }
            }
            // The event and the haptic pulse fire once per range update, and only if at least one
            // photo actually changed.
            if (photosChanged > 0) {
                notifySelectionCount();
                mRecyclerView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }
        }
    }

    @Override
    public boolean isPhotoAllSelected(final long timeStamp) {
        return mEliteGalleryVM.isGroupFullySelected(timeStamp);
    }

    @Override
    public void onSelectAll(long timeStamp, int indexOfAdapter) {
        // Outside edit mode, the select-all control only enters edit mode and selects nothing.
        if (!inEditMode()) {
            enterEditMode();
        } else {
            mEliteGalleryVM.toggleGroup(timeStamp);
            // A group's photos sit right after its row. With the row at 4 and 6 photos, positions
            // 5 to 10 are redrawn.
            mAdapter.notifyItemRangeChanged(indexOfAdapter + 1,
                    mEliteGalleryVM.getGroupCount(timeStamp), GroupedChildrenView.PAYLOAD_EDIT_MODE);
            notifySelectionCount();
        }
    }

    private void onDeleteClick() {
        Logger2.info(TAG, "onDeleteClick");
        if (!checkHasSelectedItems()) {
            return;
        }
        SpannableString spannableString = new SpannableString(AppUtils.getString2(StringIds.deleteConfirmMessage));
        // The warning colour covers the whole message, from index 0 to its length.
        spannableString.setSpan(new ForegroundColorSpan(AppUtils.getColor(ColorIds.colorWarning)), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(getMContext());
        builder.setCloseIcon(true);
        builder.setTitle(StringIds.deleteConfirmTitle);
        builder.setMessage(spannableString);
        builder.setPositiveButton(StringIds.dialogConfirm, (dialog, which) -> onDeleteConfirmed(dialog, which));
        builder.setNegativeButton(StringIds.dialogCancel, (dialog, which) -> {
            StatisticsUploader.reportUmengEvent("GroupedGalleryDeleteCancel");
            dialog.dismiss();
        });
        builder.create().show();
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        StatisticsUploader.reportUmengEvent("GroupedGalleryDeleteConfirm");
        dialog.dismiss();
        // The selection is read when the user confirms, not when the dialog opened.
        deleteSelectedPhotos(mEliteGalleryVM.getSelectedAssets());
    }

    private void onJoinGroupClick() {
        Logger2.info(TAG, "onJoinGroupClick");
        if (!checkHasSelectedItems()) {
            return;
        }
        List<PhotoFeatureItem> photoFeatureItems = GroupedData.toFeatureItems(mEliteGalleryVM.getSelectedPhotosCopy());
        Context context = getMContext();
        // The same converted list of selected photos is passed as both list arguments, along with
        // a mode value of 1.
        context.startActivity(PhotoTransferActivity.Companion.newIntent(context, 1, photoFeatureItems, photoFeatureItems));
    }

    private void onMattingOrMountFrameClick(boolean matting) {
        Logger2.info(TAG, "onMattingClick");
        if (!checkHasSelectedItems()) {
            return;
        }
        PictureActionLauncher.launchBatchEdit(getMContext(), mEliteGalleryVM.getSelectedAssets(), matting);
    }

    private void onMixEditClick() {
        Logger2.info(TAG, "onMixEditClick");
        if (!checkHasSelectedItems()) {
            return;
        }
        MixEditActivity.checkAndRegisterPhotos(getMContext(), mEliteGalleryVM.getSelectedAssets());
    }

    private void onPublishClick() {
        if (!checkHasSelectedItems()) {
            return;
        }
        final Context context = getMContext();
        final List<PhotoFeatureItem> photoFeatureItems = GroupedData.toFeatureItems(mEliteGalleryVM.getSelectedPhotosCopy());
        // As with joining a group, the selected photos are copied, converted, and passed twice.
        PictureActionLauncher.launchBatchVideo(context, photoFeatureItems, photoFeatureItems);
    }

    private void onShareClick() {
        Logger2.info(TAG, "onShareClick");
        if (!checkHasSelectedItems()) {
            return;
        }
        PictureActionLauncher.uploadPhotos(getMContext(), mEliteGalleryVM.getSelectedAssets());
    }

    private void deleteSelectedPhotos(Collection<GalleryPhotoItem> assets) {
        // Edit mode is exited first, and the view model then deletes the collection the caller
        // passed in.
        leaveEditMode();
        mVM.deleteSelectedPhotos(assets);
    }

    /**
     * Delivered on the main thread. The event toggles selection across every group at once and
     * then redraws all rows with the edit-mode payload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventPoster.RefreshEvent event) {
        Logger2.info(TAG, "On GroupedGalleryToggleSelectAllEvent.");
        if (mPaused) {
            return;
        }
        mEliteGalleryVM.toggleAllGroups();
        mAdapter.notifyItemRangeChanged(0, mAdapter.getItemCount(), GroupedChildrenView.PAYLOAD_EDIT_MODE);
        notifySelectionCount();
    }
}
