/*
 * Shows grouped photos in a three-column grid and lets the user select them for batch actions.
 * Section titles and group header rows span the full width, and a horizontal anchor strip jumps
 * between classes while following the scroll position. GroupedGalleryViewModel holds the items,
 * the selection and the edit-mode flag, and this class draws them through LiveData observers set
 * up in initViews. initViews must build the anchor, grid and bottom bar before initObserver,
 * because the observer callbacks touch those views. Every selection change goes through the view
 * model, then refreshes rows with PAYLOAD_EDIT_MODE and broadcasts counts over EventBus.
 * Publishing and ignoring run on a worker thread and switch back to the main thread to update the
 * UI.
 */
package com.soldelix.bizteacher.ui.gallery;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.HapticFeedbackConstants;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import app.fentevia.GroupRelationDao;
import com.soldelix.bizteacher.ui.gallery.adapter.GroupedClassAnchorAdapter;
import com.soldelix.bizteacher.ui.gallery.binder.ChildSelectBinder;
import com.soldelix.bizteacher.ui.gallery.binder.GroupTitleBinder;
import com.soldelix.bizteacher.ui.gallery.binder.PhotoItemBinder;
import com.soldelix.bizteacher.ui.gallery.item.GalleryEntry;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.gallery.item.GroupSection;
import com.soldelix.bizteacher.ui.gallery.item.GroupedData;
import com.soldelix.bizteacher.ui.gallery.item.GroupedGalleryPhotoItem;
import com.soldelix.bizteacher.ui.gallery.item.SelectionCounts;
import com.soldelix.bizteacher.ui.mix.MixEditActivity;
import com.soldelix.bizteacher.ui.mix.makepictures.MakePicturesLauncher;
import com.soldelix.bizteacher.ui.mix.makepictures.PictureActionLauncher;
import com.soldelix.bizteacher.ui.publish.newpublish.NewPublishActivity;
import com.soldelix.bizteacher.ui.single.SmartImageActivity;
import com.soldelix.bizteacher.ui.unrecognized.PhotoTransferNew.PhotoTransferActivity;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.adapter.MenusAdapter;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.mvx.v.AppBaseViewDelegate;
import com.soldelix.tonot.uibase.mvx.presenter.ViewModelProviderHelper;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.EmptyRecyclerView;
import com.soldelix.tonot.uibase.widget.MenusRecyclerView;
import com.winom.olog.Logger2;

import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.fentevia.GroupDataManager;
import app.events.DragSelectTouchListener;
import app.events.EventPoster;
import app.core.common.base.event.CameraGroupPhotoModifyEvent;
import app.core.common.base.event.PhotoStateChangedEvent;
import app.statistics.StatisticsUploader;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the callback target for the anchor adapter, the group header binder and the photo
 * binder, so every row interaction ends up in this class.
 */
public class GroupedChildrenView extends AppBaseViewDelegate implements
        GroupedClassAnchorAdapter.AnchorCallback, ChildSelectBinder.ChildSelectCallback, PhotoItemBinder.PhotoActionListener {

    /**
     * Sent as the change payload on every selection or edit-mode refresh below, as opposed to the
     * full rebind done by onGalleryChanged.
     */
    public static final Integer PAYLOAD_EDIT_MODE = 1;
    private static final String TAG = "GroupedChildrenView";
    private static final int SPAN = 3;
    private GroupedGalleryViewModel mVM;
    private RecyclerView mAnchorView;
    private MenusRecyclerView mBottomMenusView;
    private EmptyRecyclerView mRecyclerView;
    private View mEmptyView;
    private GroupedClassAnchorAdapter mAnchorAdapter;

    /**
     * Starts true, so edit-mode changes and select-all events that arrive before the first
     * onResume leave the views untouched.
     */
    private boolean mPaused = true;
    private DragSelectTouchListener mTouchListener;
    private TypedItemList mAdapter;

    public GroupedChildrenView(Context context) {
        super(context);
    }

    /**
     * Runs on a worker thread (reached from onPublishClick through publishSelected). The view
     * model fills both maps and returns how many photos passed its filter, and the result is
     * posted to the main thread because starting an activity and closing the dialog are UI work.
     */
    private void checkAndPublishSelectedPhotos() {
        HashMap<Integer, ArrayList<Object>> photos = new HashMap<>();
        HashMap<Integer, ArrayList<Object>> resultItems = new HashMap<>();
        int validCount = mVM.splitPhotosByFilter(photos, resultItems);
        ThreadManager.getInstance().runOnMainThread(() -> startPublishActivity(validCount, photos, resultItems));
    }

    /**
     * Every batch action is gated on this check: with zero selected it shows a toast and returns
     * false.
     */
    private boolean checkHasSelectedItems() {
        if (mVM.getSelectedCount() <= 0) {
            ToastHelper.getInstance().showShortToast(getMContext(), StringIds.no_photo_selected);
            return false;
        }
        return true;
    }

    /**
     * Edit mode is left before the view model deletes the given photos.
     */
    private void deleteSelectedPhotos(Collection<GalleryPhotoItem> selected) {
        leaveEditMode();
        mVM.deleteSelectedPhotos(selected);
    }

    private void enterEditMode() {
        Logger2.d(TAG, "enterEditMode");
        mVM.enterEditMode();
    }

    /**
     * Both branches close the loading dialog opened in onPublishClick. With a zero or negative
     * count the user only gets a toast, and otherwise the publish screen opens with both maps and
     * the largest group name.
     */
    private void startPublishActivity(int validCount, HashMap<Integer, ArrayList<Object>> photos, HashMap<Integer, ArrayList<Object>> resultItems) {
        if (validCount <= 0) {
            dismissLoadingDialog();
            ToastHelper.getInstance().showShortToast(getMContext(), StringIds.no_photo_to_publish);
            return;
        }

        dismissLoadingDialog();

        StatisticsUploader.reportUmengEvent("GroupedGalleryPublish");
        Context context = getMContext();
        context.startActivity(NewPublishActivity.newIntent(context, photos, resultItems, mVM.getLargestGroupName()));
    }

    /**
     * pos is the adapter position and header.index is the position of the group header, with the
     * group's photos directly after it. For example, a header at 10 and a tapped photo at 13 give
     * index 2, the third photo of that group.
     */
    private void gotoPhotoDetail(GalleryEntry header, View item, int pos) {
        List<PhotoFeatureItem> items = GroupedData.toFeatureItems(header.item.photoEntries);
        Context context = item.getContext();
        int index = pos - header.index - 1;
        context.startActivity(SmartImageActivity.newIntent(context, index, items, header.getTitle()));
    }

    /**
     * Called on a worker thread. The database writes finish first, and only then is onPublishDone
     * posted to the main thread.
     */
    private void publishAfterIgnore(Map<Integer, Set<String>> selectedMd5Map) {
        ignorePublish(selectedMd5Map);
        ThreadManager.getInstance().runOnMainThread(this::onPublishDone);
    }

    /**
     * Each map key, together with its set of MD5 strings, is written to the DAO with retain value
     * 1, one call per key.
     */
    private void ignorePublish(Map<Integer, Set<String>> selectedMd5Map) {
        GroupRelationDao dao = GroupDataManager.getInstance().getTaskHelper();
        for (Map.Entry<Integer, Set<String>> entry : selectedMd5Map.entrySet()) {
            Logger2.logf(TAG, "Ignore publish: %d:%d", entry.getKey(), entry.getValue().size());
            dao.updateRetainByMd5s(entry.getKey(), entry.getValue(), 1);
        }
    }

    /**
     * Nothing happens, not even the loading dialog, when the map is null or empty. The map is read
     * before edit mode is left, and the writes run off the main thread.
     */
    private void ignoreSelectedPhotos() {
        Map<Integer, Set<String>> selectedMd5Map = mVM.getSelectedMd5Map();
        if (selectedMd5Map != null && selectedMd5Map.size() > 0) {
            showLoadingDialog();
            leaveEditMode();
            ThreadManager.getInstance().execute(() -> publishAfterIgnore(selectedMd5Map));
        }
    }

    /**
     * The anchor strip scrolls horizontally and stays hidden until onClassesChanged receives more
     * than one class.
     */
    private void initAnchor() {
        mAnchorView = view(IdRes.rv_class_anchor);
        mAnchorView.setLayoutManager(new LinearLayoutManager(getMContext(), RecyclerView.HORIZONTAL, false));
        // 初始为空，隐藏Anchor View
        mAnchorView.setVisibility(View.GONE);

        // A tap on an anchor is routed through onAnchorClick, which scrolls the grid to that
        // class.
        mAnchorAdapter = new GroupedClassAnchorAdapter(ResourceIds.item_grouped_class_anchor, this);
        mAnchorAdapter.setOnItemClickListener((baseQuickAdapter, view, position) -> onAnchorClick(baseQuickAdapter, view, position));
        mAnchorView.setAdapter(mAnchorAdapter);
    }

    /**
     * The menu is shown only in edit mode; outside it, the single publish button at btn_publish
     * takes its place (see updateEditModeViewIfNeed).
     */
    private void initBottomBar() {
        mBottomMenusView = view(IdRes.bottom_menus);
        MenusRecyclerView vMenus = mBottomMenusView;

        vMenus.addMenuItem(StringIds.menu_delete, DrawableIds.ic_menu_delete);
        vMenus.addMenuItem(StringIds.menu_join_group, DrawableIds.ic_menu_join_group);
        vMenus.addMenuItem(StringIds.menu_mix_edit, DrawableIds.ic_menu_mix_edit);
        vMenus.addMenuItem(StringIds.menu_ignore_publish, DrawableIds.ic_menu_ignore_publish);
        vMenus.addMenuItem(StringIds.menu_publish, DrawableIds.ic_menu_publish);

        vMenus.addMenuItem(StringIds.menu_matting, DrawableIds.ic_menu_matting);
        vMenus.addMenuItem(StringIds.menu_mount_frame, DrawableIds.ic_menu_mount_frame);
        vMenus.addMenuItem(StringIds.menu_make_pictures, DrawableIds.ic_menu_make_pictures);
        vMenus.addMenuItem(StringIds.menu_share, DrawableIds.ic_menu_share);

        mBottomMenusView.updateItemWidths(5);
        // Taps are dispatched by the item's title resource in onMenuItemClick, so a new menu item
        // needs a matching branch there.
        vMenus.setMenuClickListener(item -> {
            onMenuItemClick(item);
        });

        view(IdRes.btn_publish).setOnClickListener(this::onPublishButtonClick);
    }

    /**
     * The listener reports an inclusive start and end position and whether to select. A drag is
     * started from onPhotoLongClick while in edit mode.
     */
    private void initDragAndSelect() {
        mTouchListener = new DragSelectTouchListener();
        mRecyclerView.addOnItemTouchListener(mTouchListener);
        mTouchListener.setOnDragSelectListener((startPos, endPos, needSelect) -> onDragSelect(startPos, endPos, needSelect));
    }

    /**
     * The observers are tied to the lifecycle owner, so they stop receiving updates when that
     * owner is destroyed.
     */
    private void initObserver() {
        mVM.getGroupsLiveData().observe(getMLifecycleOwner(), this::onClassesChanged);
        mVM.getItemsLiveData().observe(getMLifecycleOwner(), this::onGalleryChanged);
        mVM.getEditModeLiveData().observe(getMLifecycleOwner(), this::onEditModeChanged);
    }

    private void initRecyclerView() {
        mRecyclerView = view(IdRes.recycler_view);
        GridLayoutManager manager = new GridLayoutManager(getMContext(), SPAN);
        // Photo rows take one of the three columns, and every other row type (section titles,
        // group headers) takes the full row. The lookup reads mAdapter, which is assigned a few
        // lines later, and it is only called once layout starts.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                Object object = mAdapter.getItems().get(position);
                return object instanceof GroupedGalleryPhotoItem ? 1 : SPAN;
            }
        });
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.addItemDecoration(new GridSpacingDecoration());
        mAdapter = new TypedItemList();
        // The three row types are registered: section title, group header with its select control,
        // and photo.
        mAdapter.register(GroupSection.class, new GroupTitleBinder());
        mAdapter.register(GalleryEntry.class, new ChildSelectBinder(this));
        mAdapter.register(GroupedGalleryPhotoItem.class, new PhotoItemBinder(this));
        mRecyclerView.setAdapter(mAdapter);
        mEmptyView = view(IdRes.empty_view);
        // Each scroll step lets onRecyclerViewScrolled move the anchor highlight to the class at
        // the top of the grid.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                onRecyclerViewScrolled(recyclerView);
            }
        });
        initDragAndSelect();
    }

    private void initVM() {
        // The view model is requested against the host activity rather than this delegate.
        mVM = ViewModelProviderHelper.DEFAULT.getViewModel(peekContextAsAppCompatActivity(), GroupedGalleryViewModel.class, null, null);
        Logger2.d(TAG, "VM: " + mVM);
    }

    /**
     * Dispatch compares the title resource of the tapped item with each menu string id. Each
     * branch except make-pictures does its own selected-items check in its handler.
     */
    private void onMenuItemClick(MenusAdapter.MenuItem2 menuItem2) {
        int menuId = menuItem2.getTitleRes();
        if (menuId == StringIds.menu_delete) {
            onDeleteClick();
        } else if (menuId == StringIds.menu_join_group) {
            // 加入群组
            Logger2.d(TAG, "onJoinGroupClick");
            onJoinGroupClick();
        } else if (menuId == StringIds.menu_mix_edit) {
            // 混编
            onMixEditClick();
        } else if (menuId == StringIds.menu_ignore_publish) {
            // 忽略
            onIgnorePublishClick();
        } else if (menuId == StringIds.menu_publish) {
            // 发布
            Logger2.d(TAG, "onPublishClick");
            onPublishClick();
        } else if (menuId == StringIds.menu_matting) {
            // 抠图
            onMattingOrMountFrameClick(true);
        } else if (menuId == StringIds.menu_mount_frame) {
            // 挂框
            onMattingOrMountFrameClick(false);
        } else if (menuId == StringIds.menu_make_pictures) {
            // Make-pictures has no handler method, so the selection check is done inline here.
            if (checkHasSelectedItems()) {
                MakePicturesLauncher.startMakePictures(getMContext(), mVM.getSelectedPhotos(), true);
            }
        } else if (menuId == StringIds.menu_share) {
            // 分享
            onShareClick();
        }
    }

    private void leaveEditMode() {
        Logger2.d(TAG, "leaveEditMode");
        mVM.exitEditMode();
    }

    private void onPublishButtonClick(View v) {
        onPublishClick();
    }

    /**
     * The generic PageStateEvent fields are reused: flag carries edit mode, width the selected
     * count, and height the total from the status LiveData, or 0 before it has a value. The menu
     * layout is then switched on whether the selection is empty.
     */
    private void notifySelectionCount() {
        EventPoster.PageStateEvent pageStateEvent = new EventPoster.PageStateEvent();
        pageStateEvent.flag = inEditMode();
        pageStateEvent.width = mVM.getSelectedCount();
        SelectionCounts defaultValue = mVM.getStatusLiveData().getValue();
        pageStateEvent.height = defaultValue == null ? 0 : defaultValue.total;
        EventBus.getDefault().post(pageStateEvent);
        mBottomMenusView.applyFillAllWidth(pageStateEvent.width < 1);
    }

    /**
     * Drags are ignored outside edit mode or when the range leaves the adapter bounds. Title and
     * header rows in the range are skipped. With needSelect true only photos whose hidden flag is
     * false are toggled, and with it false only those whose flag is true. For range 4..9 with a
     * header at 6, only the photos at 4, 5 and 7 to 9 are considered.
     */
    private void onDragSelect(int startPos, int endPos, boolean needSelect) {
        if (!inEditMode()) {
            return;
        }
        if (startPos < 0 || endPos >= mAdapter.getItemCount()) {
            return;
        }
        int selectedCount = 0;
        for (int i = startPos; i <= endPos; i++) {
            Object obj = mAdapter.getItems().get(i);
            if (obj instanceof GroupedGalleryPhotoItem) {
                GroupedGalleryPhotoItem item = (GroupedGalleryPhotoItem)obj;
                if ((needSelect && !item.hidden) || (!needSelect && item.hidden)) {
                    selectedCount += onPhotoDragAndSelect(item, i);
                }
            }
        }
        // The count is posted and the haptic pulse fires once per drag callback, and only if at
        // least one photo was toggled.
        if (selectedCount > 0) {
            notifySelectionCount();
            mRecyclerView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
    }

    /**
     * Only GroupSection entries are valid anchor targets; their title is used as the key for the
     * grid scroll.
     */
    private void onAnchorClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
        if (position >= baseQuickAdapter.getItemCount()) {
            return;
        }
        Object object = baseQuickAdapter.getItem(position);
        if (!(object instanceof GroupSection)) {
            return;
        }
        onClassAnchored(((GroupSection)object).title);
    }

    /**
     * The strip is shown only for two or more classes. With one or none it is hidden and its old
     * data is left in place.
     */
    private void onClassesChanged(List<GroupSection> classes) {
        if (classes != null && classes.size() > 1) {
            mAnchorAdapter.setNewData(classes);
            mAnchorView.setVisibility(View.VISIBLE);
        } else {
            mAnchorView.setVisibility(View.GONE);
        }
    }

    /**
     * 删除选中的条目
     */
    private void onDeleteClick() {
        Logger2.d(TAG, "onDeleteClick");
        if (!checkHasSelectedItems()) {
            return;
        }

        // The span covers the whole message so it is drawn in the warning color.
        SpannableString name = new SpannableString(AppUtils.getString(StringIds.delete_photos_message));
        ForegroundColorSpan colorsSpan = new ForegroundColorSpan(AppUtils.getColor(ColorIds.warning_text));
        name.setSpan(colorsSpan, 0, name.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(getMContext());
        builder.setCloseIcon(true);
        builder.setTitle(StringIds.delete_photos_title);
        builder.setMessage(name);
        builder.setPositiveButton(StringIds.confirm, (dialog, which) -> {
            onDeleteConfirm(dialog, which);
        });
        builder.setNegativeButton(StringIds.cancel, (dialog, which) -> {
            StatisticsUploader.reportUmengEvent("GroupedGalleryDeleteCancel");
            dialog.dismiss();
        });
        builder.create().show();
    }

    /**
     * While paused the view swap is skipped; onResume then leaves edit mode if it is still set.
     */
    private void onEditModeChanged(boolean editMode) {
        Logger2.d(TAG, "onEditModeChanged: " + editMode);
        if (mPaused) {
            Logger2.d(TAG, "Fragment is paused, skip edit mode changed.");
            return;
        }
        updateEditModeViewIfNeed(editMode);
    }

    /**
     * The empty view is attached on the first delivery rather than in initRecyclerView. Every
     * delivery replaces the whole list and rebinds all rows.
     */
    private void onGalleryChanged(List items) {
        Logger2.d(TAG, "onGalleryChanged: " + items.size());
        if (mRecyclerView.getEmptyView() == null) {
            mRecyclerView.setEmptyView(mEmptyView);
        }
        mAdapter.setItems(items);
        mAdapter.notifyDataSetChanged();
    }

    private void onIgnorePublishClick() {
        Logger2.d(TAG, "onIgnorePublishClick");
        if (!checkHasSelectedItems()) {
            return;
        }

        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(getMContext());
        builder.setCloseIcon(true);
        builder.setTitle(StringIds.ignore_publish_title);
        // On confirm, the selected photos are marked as ignored through ignoreSelectedPhotos,
        // after the selected-items check above has passed.
        builder.setPositiveButton(StringIds.confirm, (dialog, which) -> onIgnoreConfirm(dialog, which));
        builder.setNegativeButton(StringIds.cancel, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    private void onJoinGroupClick() {
        Logger2.d(TAG, "onJoinGroupClick");
        if (!checkHasSelectedItems()) {
            return;
        }

        // The same converted list is passed as both list arguments, together with the constant 2.
        List<PhotoFeatureItem> list = GroupedData.toFeatureItems(mVM.getSelectedPhotoSet());
        Context content = getMContext();
        content.startActivity(PhotoTransferActivity.Companion.newIntent(content, 2, list, list));
    }

    private void onMattingOrMountFrameClick(boolean isMatting) {
        Logger2.d(TAG, "onMattingClick");
        if (!checkHasSelectedItems()) {
            return;
        }
        // The flag picks matting (true) or frame mounting (false) in the shared batch-edit
        // launcher.
        PictureActionLauncher.launchBatchEdit(getMContext(),mVM.getSelectedPhotos(), isMatting);
    }

    private void onMixEditClick() {
        Logger2.d(TAG, "onMixEditClick");
        if (!checkHasSelectedItems()) {
            return;
        }
        MixEditActivity.checkAndRegisterPhotos(getMContext(), mVM.getSelectedPhotos());
    }

    /**
     * Returns 1 when the photo was toggled and 0 when its group was not found; onDragSelect adds
     * these up to decide whether to notify.
     */
    private int onPhotoDragAndSelect(GroupedGalleryPhotoItem object, int position) {
        GalleryEntry entry = mVM.getGroupForPhoto(object);
        if (entry == null) {
            Logger2.w(TAG, "Weird, can't get header.");
            return 0;
        }
        toggleSelect(entry, object, position);
        return 1;
    }

    /**
     * The selection is required only in edit mode; outside it, publishing goes ahead and the view
     * model decides what is valid. The loading dialog shown here is closed in
     * startPublishActivity.
     */
    private void onPublishClick() {
        if (inEditMode() && !checkHasSelectedItems()) {
            return;
        }

        showLoadingDialog();

        ThreadManager.getInstance().execute(() -> {
            publishSelected();
        });
    }

    /**
     * Runs only while the anchor strip is visible. The first visible row decides the key: a
     * section gives its title, a group header gives the class id of its first item, and a photo
     * gives that of its group's first item. An empty key leaves the anchor as it is.
     */
    private void onRecyclerViewScrolled(@NonNull RecyclerView recyclerView) {
        if (mAnchorView.getVisibility() != View.VISIBLE) {
            return;
        }
        GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
        int index = manager.findFirstVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            return;
        }
        Object object = mAdapter.getItem(index);
        String classKey = "";
        if (object instanceof GroupSection) {
            classKey = ((GroupSection)object).title;
        } else if (object instanceof GalleryEntry) {
            // This assumes the group holds at least one item, because get(0) is called without a
            // size check.
            classKey = ((GalleryEntry)object).item.items.get(0).getClassId();
        } else if (object instanceof GroupedGalleryPhotoItem) {
            GalleryEntry groupEntry = mVM.getGroupForPhoto((GroupedGalleryPhotoItem) object);
            if (groupEntry != null) {
                classKey = groupEntry.item.items.get(0).getClassId();
            }
        }
        if (!TextUtils.isEmpty(classKey)) {
            mAnchorAdapter.setSelectedKey(classKey);
            scrollAnchorToClass(classKey);
        }
    }

    private void onShareClick() {
        Logger2.d(TAG, "onShareClick");
        if (!checkHasSelectedItems()) {
            return;
        }
        PictureActionLauncher.uploadPhotos(getMContext(), mVM.getSelectedPhotos());
    }

    /**
     * Runs on the main thread after the ignore writes: it closes the dialog, tells other screens
     * that photo state changed, and reloads the groups.
     */
    private void onPublishDone() {
        dismissLoadingDialog();
        EventBus.getDefault().post(new PhotoStateChangedEvent());
        mVM.requestLoadGroups();
    }

    private void onDeleteConfirm(DialogInterface dialog, int which) {
        StatisticsUploader.reportUmengEvent("GroupedGalleryDeleteConfirm");
        dialog.dismiss();
        deleteSelectedPhotos(mVM.getSelectedPhotos());
    }

    /**
     * Linear search by title. When nothing matches, pos ends equal to the item count and no scroll
     * happens.
     */
    private void scrollAnchorToClass(String classKey) {
        int pos = 0;
        for (GroupSection item : mAnchorAdapter.getData()) {
            if (TextUtils.equals(classKey, item.title)) break;
            pos++;
        }
        if (pos < mAnchorAdapter.getItemCount()) {
            LinearLayoutManager manager = (LinearLayoutManager) mAnchorView.getLayoutManager();
            manager.scrollToPosition(pos);
        }
    }

    /**
     * Only GroupSection rows match. With offset 0 the matched title lands at the top edge, and an
     * unknown key leaves pos at the item count, so nothing scrolls.
     */
    private void scrollPhotosToClass(String classKey) {
        int pos = 0;

        for (Object item : mAdapter.getItems()) {
            if (item instanceof GroupSection && TextUtils.equals(classKey, ((GroupSection)item).title)) {
                break;
            }
            pos++;
        }
        if (pos < mAdapter.getItemCount()) {
            GridLayoutManager manager = (GridLayoutManager) mRecyclerView.getLayoutManager();
            manager.scrollToPositionWithOffset(pos, 0);
        }
    }

    /**
     * Both the group header row at h.index and the tapped photo row are refreshed, since one
     * toggle can change both.
     */
    private void toggleSelect(GalleryEntry h, GroupedGalleryPhotoItem object, int pos) {
        mVM.togglePhotoSelection(h, object);
        mAdapter.notifyItemChanged(h.index, PAYLOAD_EDIT_MODE);
        mAdapter.notifyItemChanged(pos, PAYLOAD_EDIT_MODE);
    }

    /**
     * Acts only when the publish button's visibility really has to flip. Only then are all rows
     * refreshed and the counts posted, so repeated calls with the same mode do nothing.
     */
    private void updateEditModeViewIfNeed(boolean editMode) {
        boolean changed = false;
        if (editMode) {
            View confirmView = view(IdRes.btn_publish);
            if (confirmView.getVisibility() == View.VISIBLE) {
                confirmView.setVisibility(View.GONE);
                mBottomMenusView.setVisibility(View.VISIBLE);
                changed = true;
            }
        } else {
            if (view(IdRes.btn_publish).getVisibility() != View.VISIBLE) {
                view(IdRes.btn_publish).setVisibility(View.VISIBLE);
                mBottomMenusView.setVisibility(View.GONE);
                changed = true;
            }
        }
        if (changed) {
            mAdapter.notifyItemRangeChanged(0, mAdapter.getItemCount(), PAYLOAD_EDIT_MODE);
            notifySelectionCount();
        }
    }

    @Override
    public boolean inEditMode() {
        return mVM.isEditMode();
    }

    private void onIgnoreConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        ignoreSelectedPhotos();
    }

    private void publishSelected() {
        checkAndPublishSelectedPhotos();
    }

    @Override
    public int provideVLayoutRes() {
        return ResourceIds.layout_grouped_children;
    }

    /**
     * The order matters: views and adapters must exist before the observers, which may fire at
     * once with cached LiveData values.
     */
    @Override
    public void initViews(boolean isFirstStart, Intent intent, Bundle arguments) {
        initAnchor();

        initRecyclerView();

        initBottomBar();

        initVM();

        initObserver();

        EventBus.getDefault().register(this);

        // Keys missing from the bundle default to 0 and Long.MAX_VALUE, an unbounded window. With
        // no bundle the view model keeps its own times.
        if (arguments != null) {
            mVM.setStartTime(arguments.getLong("start", 0));
            mVM.setEndTime(arguments.getLong("end", Long.MAX_VALUE));
        }

        mVM.requestLoadPhotos();
    }

    /**
     * Highlights the anchor first, then scrolls the grid; it is also the path taken by
     * onAnchorClick.
     */
    public void onClassAnchored(String key) {
        mAnchorAdapter.setSelectedKey(key);
        scrollPhotosToClass(key);
    }

    @Override
    public void onDetach() {
        // Balances the register call in initViews, so events stop reaching a detached view.
        EventBus.getDefault().unregister(this);
    }

    /**
     * 全选本页条目
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventPoster.RefreshEvent event) {
        Logger2.d(TAG, "On GroupedGalleryToggleSelectAllEvent.");
        if (mPaused) {
            return;
        }

        mVM.toggleSelectAll();
        mAdapter.notifyItemRangeChanged(0, mAdapter.getItemCount(), PAYLOAD_EDIT_MODE);
        notifySelectionCount();
    }

    /**
     * 不可见
     */
    @Override
    public void onPause() {
        Logger2.d(TAG, "onPause");
        mPaused = true;
    }

    @Override
    public void onPhotoClick(GroupedGalleryPhotoItem object, View item, int pos) {
        GalleryEntry header = mVM.getGroupForPhoto(object);
        if (header == null) {
            Logger2.w(TAG, "Weird, can't get header.");
            return;
        }
        if (!inEditMode()) {
            gotoPhotoDetail(header, item, pos);
        } else {
            toggleSelect(header, object, pos);
            notifySelectionCount();
        }
    }

    /**
     * 全部照片单个条目的长按处理
     *
     * @param object 照片对象
     * @param v 点击View
     */
    @Override
    public void onPhotoLongClick(GroupedGalleryPhotoItem object, View v, int position) {
        GalleryEntry header = mVM.getGroupForPhoto(object);
        if (header == null) {
            Logger2.w(TAG, "Weird, can't get header.");
            return;
        }
        if (!inEditMode()) {
            enterEditMode();
            mVM.togglePhotoSelection(header, object);
            notifySelectionCount();
        } else {
            if (mTouchListener != null) {
                mTouchListener.startDragSelect(position);
            }
        }
    }

    /**
     * Returning to the page always leaves edit mode. Otherwise the view model reloads if a reload
     * was queued while paused.
     */
    @Override
    public void onResume() {
        Logger2.d(TAG, "onResume");
        mPaused = false;
        if (inEditMode()) {
            leaveEditMode();
        } else {
            mVM.reloadIfPending();
        }
    }

    @Override
    public void toggleSelectList(GalleryEntry header) {
        if (!inEditMode()) {
            enterEditMode();
        } else {
            mVM.toggleGroupSelection(header);
            mAdapter.notifyItemRangeChanged(header.index, header.item.photoEntries.size() + 1, PAYLOAD_EDIT_MODE);
            notifySelectionCount();
        }
    }

    /**
     * Splits 8dp of spacing among three columns so that each column gets the same total horizontal
     * inset. If spacing is 24 px, then spacing / 4 = 6 and halfSpacing = 8 - 6 = 2, so the columns
     * get left/right 6/2, 4/4 and 2/6, all summing to 8, with bottom 6 and top 0. Full-span rows
     * get no offsets.
     */
    public static class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing = AppUtils.dpToPx(8.0F);
        private int halfSpacing = (spacing / 3) - (spacing / 4);

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            if (view.getLayoutParams() instanceof GridLayoutManager.LayoutParams) {
                GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams)view.getLayoutParams();
                if (params.getSpanSize() == 1) {
                    if (params.getSpanIndex() == 0) {
                        outRect.set(spacing / 4, 0, halfSpacing, spacing / 4);
                    } else if (params.getSpanIndex() == 1) {
                        outRect.set((spacing / 4) - halfSpacing, 0, (spacing / 4) - halfSpacing, spacing / 4);
                    } else {
                        outRect.set(halfSpacing, 0, spacing / 4, spacing / 4);
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CameraGroupPhotoModifyEvent modifyEvent) {
        Logger2.d(TAG, "Receive CameraGroupPhotoModifyEvent");
        mVM.requestLoadGroups();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventPoster.LoadEvent galleryEvent) {
        Logger2.d(TAG, "On GalleryChangedEvent.");
        mVM.requestLoadPhotos();
    }

}
