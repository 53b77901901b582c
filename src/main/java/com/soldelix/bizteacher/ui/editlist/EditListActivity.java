/*
 * Shows a group's photos and videos in a grid under date headers, lets the user select items by
 * tap, per-day header, select-all or drag, and passes the selection to actions such as delete,
 * publish, share, print, mix, effects and picture making. The presenter holds the group id, the
 * filters, edit mode and the selected set. This activity reads that set on every action and
 * redraws rows through adapter payloads. A load result from the presenter is diffed against the
 * current list on an I/O thread and applied on the main thread. Edit-mode changes arrive through
 * the presenter's live data and switch the bottom menu and the toolbar menu together.
 */
package com.soldelix.bizteacher.ui.editlist;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.soldelix.bizgroup.guide.effect.EffectManager;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.share.ShareManager;
import com.soldelix.bizgroup.storage.GroupRelationDao;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.model.EditDateItem;
import com.soldelix.bizteacher.model.TimeFilterModel;
import com.soldelix.bizteacher.ui.art.artdata.ArtGalleryData;
import com.soldelix.bizteacher.ui.batch.BatchVideoActivity;
import com.soldelix.bizteacher.ui.editdetail.EditDetailActivity;
import com.soldelix.bizteacher.ui.editlist.add.AddPhotoActivity;
import com.soldelix.bizteacher.ui.editlist.photoadapter.EditListDateAdapter;
import com.soldelix.bizteacher.ui.editlist.photoadapter.PhotoFeatureAdapter;
import com.soldelix.bizteacher.ui.effect.EffectActivity;
import com.soldelix.bizteacher.ui.gallery.GroupedChildrenView;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.grouperror.GroupErrorActivity;
import com.soldelix.bizteacher.ui.mix.MixEditActivity;
import com.soldelix.bizteacher.ui.mix.makepictures.MakePicturesLauncher;
import com.soldelix.bizteacher.ui.person.ChoosePersonActivity;
import com.soldelix.bizteacher.ui.publish.ChooseImageActivity;
import com.soldelix.bizteacher.ui.publish.newpublish.NewPublishActivity;
import com.soldelix.bizteacher.ui.unrecognized.PhotoTransferNew.PhotoTransferActivity;
import com.soldelix.bizteacher.ui.upload.UploadListActivity;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.NetworkUtils;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.adapter.MenusAdapter;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.EmptyRecyclerView;
import com.soldelix.tonot.uibase.widget.MenusRecyclerView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.base.common.core.event.PublishStateChangedEvent;
import app.statistics.StatisticsUploader;
import app.util.AppUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.ImageDisplayOptions;
import app.service.image.options.DisplayOptions;
import app.resource.CodeIds;
import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.base.teacher.LayoutIds;
import app.resource.StringIds;
import app.base.teacher.StyleIds;
import app.person.dialog.DetachOrDeleteDialog;
import app.person.dialog.PersonClassDialog;
import app.fentevia.GroupDataManager;
import app.events.DragSelectTouchListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The activity is reachable through this router path as well as through newIntent. Both pass the
 * group id in the "group_id" extra, which onInitData reads.
 */
@Route(path = "/biz/editList")
@NBSInstrumented
public class EditListActivity extends MvpActivity<EditListPresenter> implements EditListView, View.OnClickListener,
        EditListDateAdapter.EditListDateListener, PhotoFeatureAdapter.PhotoFeatureListener,
        PersonClassDialog.PersonActionListener, ScreenLayout.ScreenListener {
    private static final String TAG = "EditListActivity";

    /**
     * Request codes for startActivityForResult and router navigation. onActivityResult switches on
     * them, so each must stay distinct.
     */
    private static final int REQUEST_CHOOSE_CLASS = 100;
    private static final int REQUEST_CHOOSE_PERSON = 101;
    private static final int REQUEST_PICK_MEDIA = 103;
    private static final int REQUEST_CHOOSE_AVATAR = 104;
    private static final int REQUEST_EDIT_DETAIL = 105;
    private static final int REQUEST_PHOTO_TRANSFER = 106;

    /**
     * Caps on selections sent to effects. Image effects refuse more than 50 selected items
     * outright. Video effects ask for confirmation above 10 and then pass at most 10 still photos.
     */
    private static final int MAX_IMAGE_EFFECT_COUNT = 50;
    private static final int MAX_VIDEO_EFFECT_COUNT = 10;

    // Adapter payloads: 1 refreshes a date header, 2 refreshes the selection state of a photo
    private static final int PAYLOAD_DATE = 1;
    private static final int PAYLOAD_SELECTION = 2;

    /**
     * The running diff subscription. It is disposed before each new load and in onDestroy, so a
     * stale diff never overwrites a newer list or reaches a destroyed activity.
     */
    private io.reactivex.disposables.Disposable loadDisposable;
    /**
     * Drag-selection listener attached to the recycler view. A long press starts a drag, and each
     * range it covers is reported to onDragSelect.
     */
    private DragSelectTouchListener selectionHelper;
    private TextView filterButton;
    private TextView groupErrorButton;
    private TextView addPhotoButton;
    private TextView filterSummaryText;
    public NBSTraceUnit _nbs_trace;
    /**
     * Header holding the avatar, title and edit button. It is inflated without a parent and
     * attached to the toolbar only when onGroupInfoChanged reports a real group.
     */
    private View headerView;
    private BaseImageView groupAvatarView;
    private TextView titleText;
    private ImageView editInfoButton;
    private View addMediaButton;
    /**
     * Select-all toolbar item. It is set only while in edit mode and null otherwise, so
     * updateSelectAllTitle does nothing when the item is not shown.
     */
    private MenuItem selectAllMenuItem;
    private ScreenLayout screenLayout;
    private EmptyRecyclerView photoRecyclerView;
    private GridLayoutManager gridLayoutManager;
    private View scrollToTopButton;
    private View emptyView;
    private TextView timeText;
    private MenusRecyclerView menusView;
    private View publishProgressView;
    private TextView publishProgressText;
    /**
     * The person/class dialog most recently shown. onActivityResult forwards picked classes,
     * persons and avatars to it, and onDestroy dismisses it.
     */
    private PersonClassDialog currentDialog;
    /**
     * Mixed list of EditDateItem headers and PhotoFeatureItem cells backing the grid. Every
     * position passed to notifyItemChanged is an index into this list.
     */
    private TypedItemList adapter;
    /**
     * Scroll offset past which the scroll-to-top button appears: two screen heights. On a 2000 px
     * tall screen, for example, the button shows after more than 4000 px of scrolling.
     */
    private final int scrollTopThreshold = AppUtils.getScreenHeight() * 2;
    /**
     * Group to load. It is read from the "group_id" extra and defaults to -1, the all-photos view,
     * which puts its title in the toolbar instead of the header.
     */
    private int groupId = 0;

    /**
     * Applies an edit-mode switch: shows or hides the bottom menu, rebinds every row with its
     * payload and swaps toolbar menus. Leaving edit mode also stops any drag in progress and
     * clears each date header's selected flag, so no header stays ticked once selection ends.
     */
    private void onEditModeChanged(boolean editMode) {
        // Computed before the menus change. Outside edit mode, only groups of type 1 get the
        // normal toolbar menu back after clearMenu. Other groups are left with no menu.
        boolean restoreNormalMenu = !editMode && presenter.getCurrentGroup() != null
                && presenter.getCurrentGroup().getType() == 1;
        if (editMode) {
            menusView.setVisibility(View.VISIBLE);
            presenter.isAllPhotos();
        } else {
            DragSelectTouchListener listener = selectionHelper;
            if (listener != null) {
                listener.stopDragSelection();
            }
            menusView.setVisibility(View.GONE);
        }
        // Headers and photos get different payloads, so each binder can redraw just its selection
        // mark instead of the whole cell.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) instanceof PhotoFeatureItem) {
                adapter.notifyItemChanged(i, Integer.valueOf(PAYLOAD_SELECTION));
            } else if (adapter.getItem(i) instanceof EditDateItem) {
                if (!editMode) {
                    ((EditDateItem) adapter.getItem(i)).setSelected(false);
                }
                adapter.notifyItemChanged(i, Integer.valueOf(PAYLOAD_DATE));
            }
        }
        updateTitle();
        updateActionButtons();
        if (editMode) {
            setToolbarMenu(CodeIds.menu_edit_list_select);
        } else {
            clearMenu();
        }
        if (restoreNormalMenu) {
            setToolbarMenu(CodeIds.menu_edit_list_normal);
        }
        // Looked up after the menu swap so it refers to the freshly inflated item.
        selectAllMenuItem = editMode ? toolbar.getMenu().findItem(IdRes.menu_select_all) : null;
    }

    /**
     * Confirms before marking the selection as not to be published. The actual work runs in
     * ignorePublish once the user taps confirm, and an empty selection only shows a toast.
     */
    private void onIgnorePublishClick() {
        com.winom.olog.Log.info(TAG, "onIgnorePublishClick");
        if (!checkSelectionNotEmpty()) {
            return;
        }
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
        builder.setCancelable(true);
        builder.setMessage(StringIds.ignore_publish_tip);
        builder.setPositiveButton(StringIds.confirm, (dialog, which) -> onIgnorePublishConfirm(dialog, which));
        builder.setNegativeButton(StringIds.cancel, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * Outside edit mode with a loaded group other than -1, the edit button shows. Type 1 groups
     * also get the add-media button, while other groups get the group-error and add-photo buttons.
     * Every other case hides all four. INVISIBLE keeps a button's space in its row; GONE removes
     * it.
     */
    private void updateActionButtons() {
        if (!presenter.inEditMode() && presenter.getCurrentGroup() != null && presenter.getGroupId() != -1) {
            editInfoButton.setVisibility(View.VISIBLE);
            if (1 == presenter.getCurrentGroup().getType()) {
                addMediaButton.setVisibility(View.VISIBLE);
                groupErrorButton.setVisibility(View.INVISIBLE);
                addPhotoButton.setVisibility(View.INVISIBLE);
                return;
            }
            addMediaButton.setVisibility(View.GONE);
            groupErrorButton.setVisibility(View.VISIBLE);
            addPhotoButton.setVisibility(View.VISIBLE);
            return;
        }
        addMediaButton.setVisibility(View.GONE);
        editInfoButton.setVisibility(View.GONE);
        groupErrorButton.setVisibility(View.INVISIBLE);
        addPhotoButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Only still photos go to the mix editor. Example: 5 selected items with 2 videos open the
     * editor with 3 photos plus a toast that videos were skipped. 2 videos alone give only the
     * no-photo toast.
     */
    private void openMixEdit() {
        StatisticsUploader.onEvent("ChildAlbumRegister");
        Set<PhotoFeatureItem> selected = presenter.getSelectedItems();
        if (selected.size() <= 0) {
            ToastHelper.getInstance().show(this, StringIds.mix_no_selection);
            return;
        }
        List<PhotoInfo> photos = new ArrayList<>(selected.size());
        for (PhotoFeatureItem item : selected) {
            PhotoInfo photoInfo = item.getPhotoInfo();
            if (photoInfo != null && !photoInfo.isVideo()) {
                photos.add(photoInfo);
            }
        }
        if (photos.size() <= 0) {
            ToastHelper.getInstance().show(this, StringIds.mix_no_photo);
            return;
        }
        if (photos.size() < selected.size()) {
            ToastHelper.getInstance().show(this, StringIds.mix_video_skipped);
        }
        startActivity(MixEditActivity.newIntent(this, photos));
    }

    /**
     * Accounts of type 1 may not delete. Otherwise a dialog offers delete or detach for the
     * selected photos, with a flag that is true for group ids above 2. Both choices show the
     * loading dialog before calling the presenter; showToast and onLoadPhotoDataSuccess both
     * dismiss it.
     */
    private void onDeleteClick() {
        com.winom.olog.Log.info(TAG, "onDeleteClick");
        if (DataCenter.getInstance().getAccount().getType() == 1) {
            ToastHelper.getInstance().show(this, StringIds.delete_not_allowed);
            return;
        }
        Set<PhotoFeatureItem> selected = presenter.getSelectedItems();
        if (selected != null && !selected.isEmpty()) {
            List<PhotoInfo> photos = new ArrayList<>();
            for (PhotoFeatureItem item : selected) {
                photos.add(item.getPhotoInfo());
            }
            DetachOrDeleteDialog dialog = new DetachOrDeleteDialog(this, presenter.getGroupId() > 2, photos);
            dialog.setCallback(new DetachOrDeleteDialog.Callback() {
                @Override
                public void onConfirm() {
                    showLoadingDialog();
                    presenter.deleteSelected();
                }

                @Override
                public void onDetach() {
                    showLoadingDialog();
                    presenter.checkErrors();
                }
            });
            dialog.show();
            return;
        }
        ToastHelper.getInstance().show(this, StringIds.select_photo_first);
    }

    /**
     * If the presenter reports that group info is needed, the person/class dialog opens instead of
     * an effect. Otherwise the selection needs at least one still photo and at most 50 items of
     * any type. A mixed photo and video selection asks first, and in every case only still photos
     * go on, with effect type 5 and the current second effect.
     */
    private void onEffectImageClick() {
        com.winom.olog.Log.info(TAG, "onEffectImageClick");
        if (presenter.needsGroupInfo()) {
            currentDialog = new PersonClassDialog(this, presenter.getGroupId(), this);
            currentDialog.show();
            return;
        }
        if (noImageSelected()) {
            ToastHelper.getInstance().show(this, StringIds.effect_no_photo);
            return;
        }
        if (presenter.getSelectedItems().size() > MAX_IMAGE_EFFECT_COUNT) {
            ToastHelper.getInstance().showText(this,
                    AppUtils.formatString(StringIds.effect_max_count, MAX_IMAGE_EFFECT_COUNT));
            return;
        }
        if (hasMixedTypes()) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle(StringIds.effect_mixed_type_title);
            builder.setMessage(StringIds.effect_image_tip);
            builder.setPositiveButton(StringIds.continue_text, (dialog, which) -> onImageEffectConfirm(dialog, which));
            builder.setNegativeButton(StringIds.cancel, (dialog, which) -> dialog.dismiss());
            builder.show();
        } else {
            startActivity(EffectActivity.newIntent(this, 5, getSelectedPhotos(presenter.getSelectedItems().size()),
                    EffectManager.getInstance().getTypeTwoCurrent(), presenter.getGroupId(), true));
        }
    }

    /**
     * Works like the image path, except that more than 10 selected items is not refused. Either
     * that or a mixed selection shows a confirm dialog whose title names the reason. Then at most
     * ten still photos go on, with effect type 3 and the current first effect.
     */
    private void onEffectVideoClick() {
        com.winom.olog.Log.info(TAG, "onEffectVideoClick");
        if (presenter.needsGroupInfo()) {
            currentDialog = new PersonClassDialog(this, presenter.getGroupId(), this);
            currentDialog.show();
            return;
        }
        if (noImageSelected()) {
            ToastHelper.getInstance().show(this, StringIds.effect_no_photo);
            return;
        }
        boolean mixedTypes = hasMixedTypes();
        boolean tooMany = presenter.getSelectedItems().size() > MAX_VIDEO_EFFECT_COUNT;
        if (!mixedTypes && !tooMany) {
            startActivity(EffectActivity.newIntent(this, 3, getSelectedPhotos(MAX_VIDEO_EFFECT_COUNT),
                    EffectManager.getInstance().getTypeOneCurrent(), presenter.getGroupId()));
        } else {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle(mixedTypes ? StringIds.effect_mixed_type_title : StringIds.effect_too_many_video_title);
            builder.setMessage(StringIds.effect_video_tip);
            builder.setPositiveButton(StringIds.continue_text, (dialog, which) -> onVideoEffectConfirm(dialog, which));
            builder.setNegativeButton(StringIds.cancel, (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    }

    /**
     * True makes pictures and false makes an album. A null from getSelectedGalleryItems means the
     * user was already told why, so nothing starts.
     */
    private void makePictures(boolean asPictures) {
        Collection<GalleryPhotoItem> items = getSelectedGalleryItems(
                asPictures ? StringIds.select_for_make_pictures : StringIds.select_for_make_album);
        if (items != null) {
            MakePicturesLauncher.startMakePictures(this, items, asPictures);
        }
    }

    /**
     * Sharing handles one media type at a time and at most one video. The first two items in the
     * set's order are tested for two videos, then every item is compared with the first item's
     * type. Example: photo, video, photo gives the mixed-type toast; video, video gives the
     * multi-video toast; one item of either type is shared directly.
     */
    private void onShareClick() {
        com.winom.olog.Log.info(TAG, "onShareClick");
        Set<PhotoFeatureItem> selected = presenter.getSelectedItems();
        if (selected != null && !selected.isEmpty()) {
            List<PhotoFeatureItem> items = new ArrayList<>(selected);
            if (items.size() > 1) {
                PhotoInfo first = items.get(0).getPhotoInfo();
                PhotoInfo second = items.get(1).getPhotoInfo();
                if (first.getType() == PhotoInfo.TYPE_VIDEO && second.getType() == PhotoInfo.TYPE_VIDEO) {
                    ToastHelper.getInstance().show(this, StringIds.share_multi_video_unsupported);
                    return;
                }
                for (PhotoFeatureItem item : items) {
                    if (first.getType() != item.getPhotoInfo().getType()) {
                        ToastHelper.getInstance().show(this, StringIds.share_mixed_type_unsupported);
                        return;
                    }
                }
            }
            // Every item has the same type at this point, so the first item decides between image
            // and video sharing.
            if (items.get(0).getPhotoInfo().getType() == PhotoInfo.TYPE_PHOTO) {
                ShareManager.getInstance().shareImages(this, items);
            } else {
                ShareManager.getInstance().shareVideos(this, items);
            }
            return;
        }
        ToastHelper.getInstance().show(this, StringIds.share_no_selection);
    }

    /**
     * The filter button is highlighted and a summary is shown when either filter has a non-zero
     * type. Both at zero restores the plain look. If either filter is null, nothing changes.
     */
    private void updateFilterSummaryText() {
        TimeFilterModel timeFilter = presenter.getDateFilter();
        TimeFilterModel typeFilter = presenter.getTypeFilter();
        if (timeFilter != null && typeFilter != null) {
            if (timeFilter.getType() != 0 || typeFilter.getType() != 0) {
                filterButton.setTextColor(AppUtils.getColor(ColorIds.filter_text_active));
                filterSummaryText.setVisibility(View.VISIBLE);
                filterButton.setCompoundDrawables(AppUtils.getDrawable(DrawableIds.ic_filter_active), null, null, null);
                filterButton.setBackgroundResource(DrawableIds.bg_filter_active);
                // type 6 is a custom time range
                if (timeFilter.getType() == 6) {
                    filterSummaryText.setText(AppUtils.formatString(StringIds.filter_summary_custom_time,
                            DateUtils2.formatDate(timeFilter.getStartTime()),
                            DateUtils2.formatDate(timeFilter.getEndTime()), typeFilter.getTitle()));
                } else {
                    filterSummaryText.setText(AppUtils.formatString(StringIds.filter_summary, timeFilter.getTitle(),
                            typeFilter.getTitle()));
                }
            } else {
                filterButton.setCompoundDrawables(AppUtils.getDrawable(DrawableIds.ic_filter_normal), null, null, null);
                filterButton.setTextColor(AppUtils.getColor(ColorIds.filter_text_normal));
                filterSummaryText.setVisibility(View.GONE);
                filterButton.setBackgroundResource(DrawableIds.bg_filter_normal);
            }
        }
    }

    /**
     * Returns whether edit mode was on, so onBackPressed can treat the press as used up.
     */
    private boolean exitEditMode() {
        if (presenter.inEditMode()) {
            presenter.setEditMode(false);
            return true;
        }
        return false;
    }

    /**
     * Builds the title from the mode and appends the selected count when it is non-zero. Example:
     * a class group with 3 selected reads as the group name followed by "(3)". The all-photos view
     * reads as the selection title with its count. With nothing selected the menu row is told to
     * fill the full width.
     */
    private void updateTitle() {
        StringBuilder title = new StringBuilder();
        int size = presenter.getSelectedItems().size();
        if (presenter.isAllPhotos()) {
            if (size > 0) {
                title.append(AppUtils.getString(StringIds.selected_count_title));
            } else {
                title.append(AppUtils.getString(StringIds.select_photo_title));
            }
        } else if (presenter.getGroupId() == -1) {
            title.append(AppUtils.getString(StringIds.all_photos));
        } else if (presenter.needsGroupInfo()) {
            title.append(AppUtils.getString(StringIds.unnamed_group));
        } else {
            title.append(!presenter.isClassGroup() ? presenter.getOwnerName() : presenter.getGroupName());
        }
        if (size != 0) {
            title.append("(");
            title.append(size);
            title.append(")");
        }
        // The all-photos view has no header in the toolbar, so its title goes into the toolbar
        // itself. Groups use the header's title view.
        if (presenter.getGroupId() == -1) {
            setToolbarTitle(title.toString());
        } else {
            titleText.setText(title.toString());
        }
        menusView.applyFillAllWidth(size < 1);
    }

    /**
     * Compares only counts: when the selected count equals the number of photo cells, the item
     * offers "unselect all".
     */
    private void updateSelectAllTitle() {
        if (selectAllMenuItem != null) {
            List<PhotoFeatureItem> photos = adapter.filterInstances(PhotoFeatureItem.class);
            if (presenter.getSelectedItems().size() != photos.size()) {
                selectAllMenuItem.setTitle(StringIds.select_all);
            } else {
                selectAllMenuItem.setTitle(StringIds.unselect_all);
            }
        }
    }

    /**
     * Routes the selection to publishing. A group whose info the presenter says is needed gets the
     * person/class dialog first. The all-photos view goes to the batch video screen. Otherwise
     * each selected item's PhotoInfo is collected, and items without one are dropped.
     */
    private void onPublishClick() {
        if (presenter.needsGroupInfo()) {
            currentDialog = new PersonClassDialog(this, presenter.getGroupId(), this);
            currentDialog.show();
            return;
        }
        if (presenter.isAllPhotos()) {
            TypedItemList itemList = this.adapter;
            if (itemList == null) {
                return;
            }
            // The batch screen receives every photo cell in the list together with the current
            // selection, even when the selection is empty.
            startActivity(BatchVideoActivity.newIntentWithData(this, "data",
                    itemList.filterInstances(PhotoFeatureItem.class), new ArrayList<>(presenter.getSelectedItems())));
            return;
        }
        Set<PhotoFeatureItem> selected = presenter.getSelectedItems();
        if (CollectionUtils.isEmpty(selected)) {
            ToastHelper.getInstance().show(this, StringIds.publish_no_selection);
            return;
        }
        ArrayList<Object> photos = new ArrayList<>(selected.size());
        for (PhotoFeatureItem item : selected) {
            if (item.getPhotoInfo() != null) {
                photos.add(item.getPhotoInfo());
            }
        }
        if (CollectionUtils.isEmpty(photos)) {
            ToastHelper.getInstance().show(this, StringIds.publish_no_selection);
            return;
        }
        // The publish screen takes photos keyed by group id, here a single entry for the current
        // group, plus an extra map left empty. The class id comes from the group and falls back to
        // the account's current class when the group has none.
        HashMap<Integer, ArrayList<Object>> photoMap = new HashMap<>();
        HashMap<Integer, ArrayList<Object>> extraMap = new HashMap<>();
        String groupClassId = null;
        if (presenter.getCurrentGroup() != null) {
            groupClassId = presenter.getCurrentGroup().getClassId();
        }
        String classId = TextUtils.isEmpty(groupClassId) ? DataCenter.getAccountStorage().getCurrentClassId()
                : groupClassId;
        photoMap.put(presenter.getGroupId(), photos);
        startActivity(NewPublishActivity.newIntent(this, photoMap, extraMap, classId));
    }

    /**
     * Shows a toast and returns false when nothing is selected, so callers can just return.
     */
    private boolean checkSelectionNotEmpty() {
        if (presenter.getSelectedItems().size() <= 0) {
            ToastHelper.getInstance().show(this, StringIds.select_at_least_one);
            return false;
        }
        return true;
    }

    /**
     * Returns null after a toast when there is nothing usable. That happens with an empty
     * selection, which only toasts when emptyTipRes is non-zero, or when ArtGalleryData collects
     * no gallery items from the selection.
     */
    private Collection<GalleryPhotoItem> getSelectedGalleryItems(int emptyTipRes) {
        Set<PhotoFeatureItem> selected = presenter.getSelectedItems();
        if (selected.size() < 1) {
            if (emptyTipRes != 0) {
                ToastHelper.getInstance().show(this, emptyTipRes);
            }
            return null;
        }
        Collection<GalleryPhotoItem> items = ArtGalleryData.collectArts(selected);
        if (items != null && !items.isEmpty()) {
            return items;
        }
        ToastHelper.getInstance().show(this, StringIds.no_available_photo);
        return null;
    }

    /**
     * Collects still photos in the set's iteration order and stops at maxCount. Example: 12
     * selected with 4 videos and maxCount 10 gives 8 items; 15 photos gives the first 10.
     */
    private List<PhotoFeatureItem> getSelectedPhotos(int maxCount) {
        List<PhotoFeatureItem> photos = new ArrayList<>(maxCount);
        for (PhotoFeatureItem item : presenter.getSelectedItems()) {
            if (item.getPhotoInfo() == null || item.getPhotoInfo().getType() != PhotoInfo.TYPE_PHOTO) {
                continue;
            }
            photos.add(item);
            if (photos.size() >= maxCount) {
                break;
            }
        }
        return photos;
    }

    /**
     * Runs on a worker thread through doIgnorePublish. For each group, the md5s are turned into
     * relation row ids, and all of them get publish state 1 in one update per group. The id set
     * merges rows found under more than one md5.
     */
    private void saveIgnorePublish(Map<Integer, Set<String>> ignoreMap) {
        GroupRelationDao dao = GroupDataManager.getInstance().getTaskHelper();
        for (Map.Entry<Integer, Set<String>> entry : ignoreMap.entrySet()) {
            com.winom.olog.Log.infoFormat(TAG, "Ignore publish: %d:%d", entry.getKey(), entry.getValue().size());
            Set<Long> ids = new java.util.HashSet<>();
            for (String md5 : entry.getValue()) {
                for (GroupRelationInfo info : dao.getByMd5AndGroup(md5, entry.getKey())) {
                    ids.add(info.getId());
                }
            }
            dao.updatePublishState(ids, 1);
        }
    }

    /**
     * The presenter supplies a map from group id to the md5s of selected items, and nothing
     * happens when it is empty. Edit mode ends before the work starts. The database writes run on
     * a pool thread, and onIgnorePublishDone brings control back to the main thread.
     */
    private void ignorePublish() {
        Map<Integer, Set<String>> ignoreMap = presenter.getSelectedGroupIds();
        if (ignoreMap != null && ignoreMap.size() > 0) {
            showLoadingDialog();
            exitEditMode();
            ThreadManager.getInstance().execute(() -> doIgnorePublish(ignoreMap));
        }
    }

    /**
     * Builds the bottom menu for the current view. Grouped views get 11 entries, including print,
     * ignore-publish and both effects. The all-photos view gets 8 entries with join-group instead.
     * onMenuClick matches on the title resource, so each title may appear only once.
     */
    private void initMenus() {
        boolean unclassified = presenter.isAllPhotos();
        MenusRecyclerView view = (MenusRecyclerView) findViewById(IdRes.menus_view);
        menusView = view;
        if (!unclassified) {
            view.addMenuItem(StringIds.menu_delete, DrawableIds.ic_menu_delete);
            view.addMenuItem(StringIds.menu_print, DrawableIds.ic_menu_group);
            view.addMenuItem(StringIds.menu_mix, DrawableIds.ic_menu_mix);
            view.addMenuItem(StringIds.menu_ignore_publish, DrawableIds.ic_menu_ignore);
            view.addMenuItem(StringIds.menu_publish, DrawableIds.ic_menu_publish);
            view.addMenuItem(StringIds.menu_make_pictures, DrawableIds.ic_menu_make_pictures);
            view.addMenuItem(StringIds.menu_make_album, DrawableIds.ic_menu_make_album);
            view.addMenuItem(StringIds.menu_make_collage, DrawableIds.ic_menu_make_collage);
            view.addMenuItem(StringIds.menu_video_effect, DrawableIds.ic_menu_video_effect);
            view.addMenuItem(StringIds.menu_image_effect, DrawableIds.ic_menu_image_effect);
            view.addMenuItem(StringIds.menu_share, DrawableIds.ic_menu_share);
        } else {
            view.addMenuItem(StringIds.menu_delete, DrawableIds.ic_menu_delete);
            view.addMenuItem(StringIds.menu_join_group, DrawableIds.ic_menu_group);
            view.addMenuItem(StringIds.menu_make_pictures, DrawableIds.ic_menu_make_pictures);
            view.addMenuItem(StringIds.menu_make_album, DrawableIds.ic_menu_make_album);
            view.addMenuItem(StringIds.menu_make_collage, DrawableIds.ic_menu_make_collage);
            view.addMenuItem(StringIds.menu_publish, DrawableIds.ic_menu_publish);
            view.addMenuItem(StringIds.menu_mix, DrawableIds.ic_menu_mix);
            view.addMenuItem(StringIds.menu_share, DrawableIds.ic_menu_share);
        }
        // The menu stays hidden until onEditModeChanged turns edit mode on.
        menusView.setMenuClickListener(menu -> onMenuClick(menu));
        menusView.updateItemWidths(5);
        menusView.setVisibility(View.GONE);
    }

    /**
     * True when no selected item is a still photo. That includes an empty selection and one made
     * only of videos.
     */
    private boolean noImageSelected() {
        for (PhotoFeatureItem item : presenter.getSelectedItems()) {
            if (item.getPhotoInfo() != null && item.getPhotoInfo().getType() == PhotoInfo.TYPE_PHOTO) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns at the first item whose type differs from one already seen, and skips items without
     * PhotoInfo. Example: video, video, photo returns true on the photo; three photos return
     * false.
     */
    private boolean hasMixedTypes() {
        boolean hasVideo = false;
        boolean hasImage = false;
        for (PhotoFeatureItem item : presenter.getSelectedItems()) {
            if (item.getPhotoInfo() != null) {
                if (item.getPhotoInfo().getType() == PhotoInfo.TYPE_PHOTO) {
                    if (hasVideo) {
                        return true;
                    }
                    hasImage = true;
                }
                if (item.getPhotoInfo().getType() == PhotoInfo.TYPE_VIDEO) {
                    if (hasImage) {
                        return true;
                    }
                    hasVideo = true;
                }
            }
        }
        return false;
    }

    /**
     * Body for the worker thread. View updates are posted back to the main thread, because views
     * may only be touched there.
     */
    private void doIgnorePublish(Map<Integer, Set<String>> ignoreMap) {
        saveIgnorePublish(ignoreMap);
        ThreadManager.getInstance().runOnMainThread(() -> onIgnorePublishDone());
    }

    /**
     * Dispatches a bottom-menu tap by its title string resource, matching the entries added in
     * initMenus.
     */
    private void onMenuClick(MenusAdapter.MenuItem2 menu) {
        int titleId = menu.getTitleRes();
        if (titleId == StringIds.menu_delete) {
            Set<PhotoFeatureItem> selected = presenter.getSelectedItems();
            if (selected == null || selected.isEmpty()) {
                ToastHelper.getInstance().show(this, StringIds.select_photo_first);
                return;
            }
            onDeleteClick();
        } else if (titleId == StringIds.menu_join_group) {
            com.winom.olog.Log.info(TAG, "onJoinGroupClick");
            Set<PhotoFeatureItem> selected = presenter.getSelectedItems();
            if (selected == null || selected.isEmpty()) {
                ToastHelper.getInstance().show(this, StringIds.select_photo_first);
                return;
            }
            // The transfer screen gets mode 1 in the all-photos view and 2 otherwise, along with
            // every photo cell and the selection. A RESULT_OK with no data ends edit mode in
            // onActivityResult.
            startActivityForResult(PhotoTransferActivity.Companion.newIntent(this,
                    presenter.isAllPhotos() ? 1 : 2, adapter.filterInstances(PhotoFeatureItem.class),
                    new ArrayList<>(selected)), REQUEST_PHOTO_TRANSFER);
        } else if (titleId == StringIds.menu_make_pictures) {
            makePictures(true);
        } else if (titleId == StringIds.menu_make_album) {
            makePictures(false);
        } else if (titleId == StringIds.menu_make_collage) {
            MakePicturesLauncher.startMakeCollage(this, getSelectedGalleryItems(StringIds.select_for_make_collage));
        } else if (titleId == StringIds.menu_publish) {
            com.winom.olog.Log.info(TAG, "onPublishClick");
            onPublishClick();
        } else if (titleId == StringIds.menu_mix) {
            openMixEdit();
        } else if (titleId == StringIds.menu_share) {
            onShareClick();
        } else if (titleId == StringIds.menu_print) {
            Set<PhotoFeatureItem> selected = presenter.getSelectedItems();
            if (selected == null || selected.isEmpty()) {
                ToastHelper.getInstance().show(this, StringIds.select_photo_first);
                return;
            }
            MakePicturesLauncher.startPrint(this, new ArrayList<>(selected));
        } else if (titleId == StringIds.menu_ignore_publish) {
            onIgnorePublishClick();
        } else if (titleId == StringIds.menu_video_effect) {
            onEffectVideoClick();
        } else if (titleId == StringIds.menu_image_effect) {
            onEffectImageClick();
        }
    }

    /**
     * The range is inclusive and comes from the drag listener. Example: start 2 and end 5 with a
     * header at 4 adds or removes photos 2, 3 and 5, rebinds them, and leaves the header alone.
     * The call is ignored outside edit mode, and an out-of-bounds range changes nothing, not even
     * the titles.
     */
    private void onDragSelect(int start, int end, boolean selected) {
        if (!presenter.inEditMode()) {
            return;
        }
        if (start >= 0 && end < adapter.getItemCount()) {
            for (int position = start; position <= end; position++) {
                Object item = adapter.getItems().get(position);
                if (item instanceof PhotoFeatureItem) {
                    if (selected) {
                        presenter.getSelectedItems().add((PhotoFeatureItem) item);
                    } else {
                        presenter.getSelectedItems().remove(item);
                    }
                    adapter.notifyItemChanged(position, Integer.valueOf(PAYLOAD_SELECTION));
                }
            }
            updateSelectAllTitle();
            updateTitle();
        }
    }

    /**
     * Groups that are not class groups go straight to the cover avatar picker. Class groups open
     * the person/class dialog.
     */
    private void onEditInfoClick(View view) {
        StatisticsUploader.onEvent("EditListEditInfo");
        if (!presenter.isClassGroup()) {
            onClickChooseHeadImg(presenter.getGroupId());
            return;
        }
        currentDialog = new PersonClassDialog(this, presenter.getGroupId(), this);
        currentDialog.show();
    }

    private void onRecyclerLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
            int oldRight, int oldBottom) {
        // Only a new size needs the decorations again; the refresh lays the list out once more.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            photoRecyclerView.post(() -> refreshRecyclerView());
        }
    }

    /**
     * Tapping the progress strip opens the upload list with argument 0.
     */
    private void onPublishProgressClick(View view) {
        startActivity(UploadListActivity.newIntent(this, 0));
    }

    /**
     * Invalidating the decorations makes the grid spacing be recomputed for the new width.
     */
    private void refreshRecyclerView() {
        photoRecyclerView.invalidateItemDecorations();
    }

    /**
     * Runs on the main thread after the ignore-publish writes. It posts PublishStateChangedEvent
     * on the default event bus for subscribers, then reloads this list so changed states show.
     */
    private void onIgnorePublishDone() {
        dismissLoadingDialog();
        org.greenrobot.eventbus.EventBus.getDefault().post(new PublishStateChangedEvent());
        presenter.reloadPhotos();
    }

    /**
     * With no group id given, the screen opens on -1, the all-photos view.
     */
    public static Intent newIntent(Context context) {
        return newIntent(context, -1);
    }

    private void onIgnorePublishConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        ignorePublish();
    }

    /**
     * Runs on an I/O thread from onLoadPhotoDataSuccess. The old list is filtered to headers and
     * photo cells and compared position by position with the new one. Headers match by timestamp
     * and photos by md5. Contents count as equal only for two headers, so every matched photo is
     * reported changed with payload 3 and rebound, while headers keep their views.
     */
    private DiffUtil.DiffResult calculateDiff(List<?> newItems) throws Exception {
        List<?> oldItems = adapter.filterAnyInstances(EditDateItem.class, PhotoFeatureItem.class);
        return DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public boolean areContentsTheSame(int oldPosition, int newPosition) {
                Object oldItem = oldItems.get(oldPosition);
                Object newItem = newItems.get(newPosition);
                return oldItem instanceof EditDateItem && newItem instanceof EditDateItem;
            }

            @Override
            public boolean areItemsTheSame(int oldPosition, int newPosition) {
                Object oldItem = oldItems.get(oldPosition);
                Object newItem = newItems.get(newPosition);
                if (oldItem instanceof EditDateItem && newItem instanceof EditDateItem) {
                    return ((EditDateItem) oldItem).getTimeStamp() == ((EditDateItem) newItem).getTimeStamp();
                }
                if (oldItem instanceof PhotoFeatureItem && newItem instanceof PhotoFeatureItem) {
                    return ((PhotoFeatureItem) oldItem).getPhotoInfo().getMd5()
                            .equals(((PhotoFeatureItem) newItem).getPhotoInfo().getMd5());
                }
                return false;
            }

            @Override
            public Object getChangePayload(int oldPosition, int newPosition) {
                Object oldItem = oldItems.get(oldPosition);
                Object newItem = newItems.get(newPosition);
                if (oldItem instanceof PhotoFeatureItem && newItem instanceof PhotoFeatureItem) {
                    return 3;
                }
                return null;
            }

            @Override
            public int getNewListSize() {
                return newItems.size();
            }

            @Override
            public int getOldListSize() {
                return oldItems.size();
            }
        });
    }

    /**
     * The order matters. Items are replaced before dispatchUpdatesTo so the notifications refer to
     * the new contents, and stopScroll halts a fling before positions shift. An update time of 0
     * or less shows the no-update text. The empty view is attached only after the first result, so
     * it cannot flash during the first load.
     */
    private void onDiffCalculated(List items, long updateTime, DiffUtil.DiffResult diffResult) throws Exception {
        dismissLoadingDialog();
        adapter.setItems(items);
        photoRecyclerView.stopScroll();
        diffResult.dispatchUpdatesTo(adapter);
        if (updateTime > 0L) {
            // The pattern prints month, day, hours and minutes in the default locale and time
            // zone.
            String time = new SimpleDateFormat("M\u6708dd\u65e5 HH:mm", Locale.getDefault()).format(new Date(updateTime));
            timeText.setText(AppUtils.formatString(StringIds.last_update_time, time));
        } else {
            timeText.setText(StringIds.no_update_time);
        }
        if (photoRecyclerView.getEmptyView() == null) {
            photoRecyclerView.setEmptyView(emptyView);
        }
    }

    /**
     * Same launch as the direct image-effect path, reached after the user accepts a mixed
     * selection.
     */
    private void onImageEffectConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        startActivity(EffectActivity.newIntent(this, 5, getSelectedPhotos(presenter.getSelectedItems().size()),
                EffectManager.getInstance().getTypeTwoCurrent(), presenter.getGroupId(), true));
    }

    /**
     * Same launch as the direct video-effect path: at most ten still photos, whatever the
     * selection size.
     */
    private void onVideoEffectConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        startActivity(EffectActivity.newIntent(this, 3, getSelectedPhotos(MAX_VIDEO_EFFECT_COUNT),
                EffectManager.getInstance().getTypeOneCurrent(), presenter.getGroupId()));
    }

    @Override
    protected EditListPresenter onCreatePresenter() {
        return new EditListPresenter(this);
    }

    /**
     * Depends on onInitData having already created the adapter and the recycler view. Both item
     * types are registered before setAdapter so that the first bind finds a binder. Unclassified
     * mode loads with group id -1 whatever the intent carried.
     */
    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        adapter.register(EditDateItem.class, new EditListDateAdapter(presenter, this));
        adapter.register(PhotoFeatureItem.class, new PhotoFeatureAdapter(presenter, this));
        photoRecyclerView.setAdapter(adapter);
        selectionHelper = new DragSelectTouchListener();
        photoRecyclerView.addOnItemTouchListener(selectionHelper);
        selectionHelper.setOnDragSelectListener((start, end, selected) -> onDragSelect(start, end, selected));
        // Edit mode reaches the UI only through this observer. Calling presenter.setEditMode
        // elsewhere is what redraws the menus and rows.
        presenter.getEditModeLiveData().observe(this, editMode -> onEditModeChanged((boolean) editMode));
        if (presenter.isAllPhotos()) {
            groupId = -1;
        }
        // The loading dialog stays up until onLoadPhotoDataSuccess or showToast dismisses it.
        showLoadingDialog();
        presenter.setGroupId(groupId);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        groupId = -1;
        Intent intent = getIntent();
        String classId;
        if (intent != null) {
            groupId = intent.getIntExtra("group_id", -1);
            classId = intent.getStringExtra("classId");
        } else {
            classId = "";
        }
        presenter.setGroupCode(classId);
        presenter.setPickSource(groupId);
        presenter.setGroupId(groupId);
        setContentView(LayoutIds.activity_edit_list);
        // The status bar is transparent and the layout extends beneath it. That is why the title
        // bar height below adds the status-bar height to 66 dp, so the bar's content is not
        // covered.
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        initToolbar();
        toolbar.setTitleTextAppearance(this, StyleIds.toolbar_title_text);
        toolbar.setNavigationIcon(DrawableIds.ic_nav_back);
        findViewById(IdRes.title_bar).getLayoutParams().height = AppUtils.dp2px(66.0F) + AppUtils.getStatusBarHeight();
        // Inflated without a parent, so its buttons work even before onGroupInfoChanged adds it to
        // the toolbar.
        headerView = LayoutInflater.from(this).inflate(LayoutIds.layout_edit_list_header, null);
        groupAvatarView = (BaseImageView) headerView.findViewById(IdRes.iv_group_avatar);
        editInfoButton = (ImageView) headerView.findViewById(IdRes.iv_edit_info);
        titleText = (TextView) headerView.findViewById(IdRes.tv_group_title);
        addMediaButton = headerView.findViewById(IdRes.btn_add_media);
        addMediaButton.setOnClickListener(this);
        editInfoButton.setOnClickListener(view -> onEditInfoClick(view));
        screenLayout = (ScreenLayout) findViewById(IdRes.screen_layout);
        addPhotoButton = (TextView) findViewById(IdRes.tv_add_photo);
        groupErrorButton = (TextView) findViewById(IdRes.tv_group_error);
        filterSummaryText = (TextView) findViewById(IdRes.tv_filter_summary);
        filterButton = (TextView) findViewById(IdRes.tv_filter);
        filterButton.setOnClickListener(this);
        groupErrorButton.setOnClickListener(this);
        addPhotoButton.setOnClickListener(this);
        screenLayout.setOnScreenListener(this);
        // Created here, so onInitView can register binders on it and attach it to the recycler
        // view.
        adapter = new TypedItemList();
        scrollToTopButton = findViewById(IdRes.iv_scroll_top);
        scrollToTopButton.setOnClickListener(this);
        photoRecyclerView = (EmptyRecyclerView) findViewById(IdRes.recycler_view);
        // Three columns. The span lookup gives headers all 3 and photo cells 1, and positions
        // outside the list fall back to 1.
        gridLayoutManager = new GridLayoutManager(this, 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Date headers take the whole row, photos take one column
                return position >= 0 && position < adapter.getItemCount()
                        && !(adapter.getItems().get(position) instanceof PhotoFeatureItem) ? 3 : 1;
            }
        });
        photoRecyclerView.setLayoutManager(gridLayoutManager);
        photoRecyclerView.addItemDecoration(new GroupedChildrenView.GridSpacingDecoration());
        photoRecyclerView.addOnLayoutChangeListener(
                (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onRecyclerLayoutChange(view,
                        left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        photoRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // getOffset is compared with scrollTopThreshold on every scroll event, so the
                // button hides again once the user scrolls back up.
                scrollToTopButton.setVisibility(photoRecyclerView.getOffset() > scrollTopThreshold ? View.VISIBLE
                        : View.GONE);
            }
        });
        // initMenus reads the presenter's all-photos mode, which is already set above.
        initMenus();
        emptyView = findViewById(IdRes.empty_view);
        timeText = (TextView) findViewById(IdRes.tv_update_time);
        publishProgressView = findViewById(IdRes.layout_publish_progress);
        publishProgressText = (TextView) publishProgressView.findViewById(IdRes.tv_publish_progress);
        // The publish progress strip starts with whatever visibility the layout gives it;
        // onPublishProgressChanged then shows or hides it.
        publishProgressView.setOnClickListener(view -> onPublishProgressClick(view));
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (data != null) {
            switch (requestCode) {
                case REQUEST_CHOOSE_CLASS: {
                    PersonClassDialog dialog = this.currentDialog;
                    if (dialog != null) {
                        dialog.loadClasses(data.getStringExtra("classId"));
                    }
                    break;
                }
                case REQUEST_CHOOSE_PERSON: {
                    PersonClassDialog dialog = this.currentDialog;
                    if (dialog != null) {
                        dialog.setPersonId(data.getStringExtra("childrenId"));
                    }
                    break;
                }
                case REQUEST_PICK_MEDIA: {
                    ArrayList<String> paths = ChooseImageActivity.obtainResult(data);
                    if (!CollectionUtils.isEmpty(paths)) {
                        showLoadingDialog();
                        presenter.importPhotos(paths);
                    }
                    break;
                }
                case REQUEST_CHOOSE_AVATAR: {
                    // Groups that are not class groups schedule a cover update right away when an
                    // avatar came back. Class groups hand it to the dialog, null included.
                    PhotoFeatureItem avatar = (PhotoFeatureItem) data.getParcelableExtra("avatar");
                    if (!presenter.isClassGroup()) {
                        if (avatar != null) {
                            presenter.scheduleCoverUpdate(avatar);
                        }
                        break;
                    }
                    PersonClassDialog dialog = this.currentDialog;
                    if (dialog != null) {
                        dialog.setPhoto(avatar);
                    }
                    break;
                }
                case REQUEST_EDIT_DETAIL: {
                    // The detail screen may return another group id. Only a change reloads, with
                    // the loading dialog shown; the same id does nothing.
                    int newGroupId = data.getIntExtra("group_id", presenter.getGroupId());
                    if (newGroupId != presenter.getGroupId()) {
                        showLoadingDialog();
                        presenter.setGroupId(newGroupId);
                    }
                    break;
                }
                default:
                    break;
            }
        } else if (requestCode == REQUEST_PHOTO_TRANSFER) {
            exitEditMode();
        }
    }

    @Override
    public void onBackPressed() {
        // A first back press only leaves edit mode; the next one closes the screen.
        if (exitEditMode()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCancel() {
        screenLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        // In edit mode with nothing selected, every button handled here only shows this toast.
        if (presenter.inEditMode() && presenter.getSelectedItems().isEmpty()) {
            ToastHelper.getInstance().show(this, StringIds.select_at_least_one);
        } else if (view.getId() == IdRes.tv_filter) {
            com.winom.olog.Log.info(TAG, "onFilterClick");
            StatisticsUploader.onEvent("EditListScreenPhoto");
            if (screenLayout.getVisibility() == View.GONE) {
                screenLayout.setVisibility(View.VISIBLE);
            }
        } else if (view.getId() == IdRes.btn_add_media) {
            startActivityForResult(ChooseImageActivity.getPickMediaIntent(this, null, 2), REQUEST_PICK_MEDIA);
        } else if (view.getId() == IdRes.tv_group_error) {
            com.winom.olog.Log.info(TAG, "onGroupErrorClick");
            StatisticsUploader.onEvent("EditListGroupError");
            startActivity(GroupErrorActivity.newIntent(this, presenter.getGroupId()));
        } else if (view.getId() == IdRes.tv_add_photo) {
            com.winom.olog.Log.info(TAG, "onAddPhotoClick");
            StatisticsUploader.onEvent("EditListAddPhoto");
            startActivity(AddPhotoActivity.newIntent(this, presenter.getGroupId()));
        } else if (view.getId() == IdRes.iv_scroll_top) {
            com.winom.olog.Log.info(TAG, "onScrollToTopClick");
            // A synthetic touch stops any running fling before jumping to the top
            photoRecyclerView.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(),
                    System.currentTimeMillis(), MotionEvent.ACTION_DOWN, 0.0F, 0.0F, 0));
            // scrollToPositionWithOffset(0, 0) places the first row at the very top instead of
            // merely making it visible.
            gridLayoutManager.scrollToPositionWithOffset(0, 0);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onClickAllSelect(long timestamp) {
        Time time = new Time();
        time.set(timestamp);
        for (int i = 0; i < adapter.getItems().size(); i++) {
            if (adapter.getItems().get(i) instanceof PhotoFeatureItem) {
                PhotoFeatureItem item = (PhotoFeatureItem) adapter.getItems().get(i);
                if (DateUtils2.isSameDayAsTime(time, item.getPhotoInfo().getTime())) {
                    presenter.getSelectedItems().add(item);
                    adapter.notifyItemChanged(i, Integer.valueOf(PAYLOAD_SELECTION));
                }
            }
        }
        updateSelectAllTitle();
        updateTitle();
    }

    @Override
    public void onClickAllUnSelect(long timestamp) {
        Time time = new Time();
        time.set(timestamp);
        for (int i = 0; i < adapter.getItems().size(); i++) {
            if (adapter.getItems().get(i) instanceof PhotoFeatureItem) {
                PhotoFeatureItem item = (PhotoFeatureItem) adapter.getItems().get(i);
                if (DateUtils2.isSameDayAsTime(time, item.getPhotoInfo().getTime())) {
                    presenter.getSelectedItems().remove(item);
                    adapter.notifyItemChanged(i, Integer.valueOf(PAYLOAD_SELECTION));
                }
            }
        }
        updateSelectAllTitle();
        updateTitle();
    }

    @Override
    public void onClickChooseClass(String classId) {
        // Opens the class switcher through the router with type 3 and the current class id. The
        // result comes back under REQUEST_CHOOSE_CLASS and reloads the dialog's classes.
        ARouter.getInstance().build("/biz/switchClass").withInt("type", 3).withString("classId", classId)
                .navigation(this, REQUEST_CHOOSE_CLASS);
    }

    @Override
    public void onClickChooseHeadImg(int targetGroupId) {
        // Stashes a copy of the selection in StashHolder before opening the avatar picker for the
        // given group. The picked item returns under REQUEST_CHOOSE_AVATAR.
        StashHolder.stashItems(new ArrayList<>(presenter.getSelectedItems()));
        ARouter.getInstance().build("/appcommon/avatar").withInt("group_id", targetGroupId)
                .navigation(this, REQUEST_CHOOSE_AVATAR);
    }

    @Override
    public void onClickChoosePerson(String classId, String personId) {
        startActivityForResult(ChoosePersonActivity.newIntent(this, classId, personId), REQUEST_CHOOSE_PERSON);
    }

    @Override
    public void onClickEditDetails(int position) {
        // The detail screen gets every photo cell and the tapped position. It may return a
        // different group id under REQUEST_EDIT_DETAIL.
        startActivityForResult(EditDetailActivity.newIntent(this, adapter.filterInstances(PhotoFeatureItem.class),
                position, presenter.getGroupId()), REQUEST_EDIT_DETAIL);
    }

    @Override
    public void onClickSingleSelected(PhotoFeatureItem item) {
        Time time = new Time();
        time.set(item.getPhotoInfo().getTime());
        int type = item.getPhotoInfo().getType();
        EditDateItem dateItem = null;
        boolean allSelected = true;
        int datePosition = 0;
        for (int i = 0; i < adapter.getItems().size(); i++) {
            Object object = adapter.getItems().get(i);
            if (object instanceof PhotoFeatureItem) {
                PhotoInfo photoInfo = ((PhotoFeatureItem) object).getPhotoInfo();
                if (type == photoInfo.getType() && DateUtils2.isSameDayAsTime(time, photoInfo.getTime())) {
                    if (!presenter.getSelectedItems().contains(object)) {
                        allSelected = false;
                    }
                    adapter.notifyItemChanged(i, Integer.valueOf(PAYLOAD_SELECTION));
                }
            } else if (object instanceof EditDateItem) {
                EditDateItem date = (EditDateItem) object;
                if (DateUtils2.isSameDayAsTime(time, date.getTimeStamp())) {
                    datePosition = i;
                    dateItem = date;
                }
            }
        }
        // The header is touched only when its flag must change, which avoids a needless rebind.
        if (allSelected && dateItem != null && !dateItem.isSelected()) {
            dateItem.setSelected(true);
            adapter.notifyItemChanged(datePosition, Integer.valueOf(PAYLOAD_DATE));
        }
        updateSelectAllTitle();
        updateTitle();
    }

    @Override
    public void onClickSingleUnSelected(PhotoFeatureItem item) {
        Time time = new Time();
        time.set(item.getPhotoInfo().getTime());
        int type = item.getPhotoInfo().getType();
        EditDateItem dateItem = null;
        boolean noneSelected = true;
        int datePosition = 0;
        for (int i = 0; i < adapter.getItems().size(); i++) {
            Object object = adapter.getItems().get(i);
            if (object instanceof PhotoFeatureItem) {
                PhotoInfo photoInfo = ((PhotoFeatureItem) object).getPhotoInfo();
                if (type == photoInfo.getType() && DateUtils2.isSameDayAsTime(time, photoInfo.getTime())) {
                    if (presenter.getSelectedItems().contains(object)) {
                        noneSelected = false;
                    }
                    adapter.notifyItemChanged(i, Integer.valueOf(PAYLOAD_SELECTION));
                }
            } else if (object instanceof EditDateItem) {
                EditDateItem date = (EditDateItem) object;
                if (DateUtils2.isSameDayAsTime(time, date.getTimeStamp())) {
                    datePosition = i;
                    dateItem = date;
                }
            }
        }
        if (noneSelected && dateItem != null && dateItem.isSelected()) {
            dateItem.setSelected(false);
            adapter.notifyItemChanged(datePosition, Integer.valueOf(PAYLOAD_DATE));
        }
        updateSelectAllTitle();
        updateTitle();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The subscription is disposed so a diff still running cannot call onDiffCalculated on
        // destroyed views.
        io.reactivex.disposables.Disposable disposable = loadDisposable;
        if (disposable != null) {
            disposable.dispose();
        }
        Dialog dialog = this.currentDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onGroupInfoChanged(int changedGroupId, String avatarUrl, int type, String groupName,
            String childName) {
        if (changedGroupId != presenter.getGroupId()) {
            return;
        }
        com.winom.olog.Log.info(TAG, "onGroupInfoChanged: " + changedGroupId);
        updateActionButtons();
        if (changedGroupId == -1) {
            ViewGroup parent = (ViewGroup) headerView.getParent();
            if (parent != null) {
                parent.removeView(headerView);
            }
            updateTitle();
            return;
        }
        setToolbarTitle("");
        if (headerView.getParent() == null) {
            Toolbar.LayoutParams params = new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            toolbar.addView(headerView, params);
        }
        if (type == 1) {
            groupName = childName;
        }
        titleText.setText(TextUtils.isEmpty(groupName) ? AppUtils.getString(StringIds.unnamed_group) : groupName);
        // Group ids below 3 hide the avatar. Others load a circular 28 dp avatar with a 0.5 dp
        // border through the ImageLoader service.
        if (changedGroupId < 3) {
            groupAvatarView.setVisibility(View.GONE);
        } else {
            groupAvatarView.setVisibility(View.VISIBLE);
            ImageDisplayOptions options = new ImageDisplayOptions();
            options.setCircle(true);
            options.setBorder(-1, AppUtils.dp2px(0.5F));
            int size = AppUtils.dp2px(28.0F);
            options.setWidth(size);
            options.setHeight(size);
            options.setSource(avatarUrl);
            options.setImageView(groupAvatarView);
            DisplayOptions request = options.build();
            ServiceManager.getInstance().getService(ImageLoader.class).load(request);
        }
    }

    @Override
    public void onLoadPhotoDataSuccess(List list, long updateTime) {
        dismissLoadingDialog();
        if (CollectionUtils.isEmpty(list) && presenter.isGroupMissing()) {
            finish();
            return;
        }
        dismissLoadingDialog();
        io.reactivex.disposables.Disposable disposable = loadDisposable;
        if (disposable != null) {
            disposable.dispose();
        }
        loadDisposable = io.reactivex.Observable.fromCallable(() -> calculateDiff(list)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(diffResult -> onDiffCalculated(list, updateTime, diffResult));
    }

    @Override
    public void onLongClick(int position) {
        DragSelectTouchListener listener = selectionHelper;
        if (listener != null) {
            listener.startDragSelect(position);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        NBSActionInstrumentation.onMenuItemClickEnter(item, this);
        if (item.getItemId() == IdRes.menu_edit) {
            presenter.setEditMode(true);
            NBSActionInstrumentation.onMenuItemClickExit();
            return true;
        }
        if (item.getItemId() == IdRes.menu_select_all) {
            List<PhotoFeatureItem> photos = adapter.filterInstances(PhotoFeatureItem.class);
            boolean selectAll;
            if (presenter.getSelectedItems().size() == photos.size()) {
                presenter.getSelectedItems().clear();
                item.setTitle(StringIds.select_all);
                selectAll = false;
            } else {
                presenter.getSelectedItems().addAll(photos);
                item.setTitle(StringIds.unselect_all);
                selectAll = true;
            }
            for (int i = 0; i < adapter.getItemCount(); i++) {
                Object object = adapter.getItems().get(i);
                if (object instanceof PhotoFeatureItem) {
                    adapter.notifyItemChanged(i, Integer.valueOf(PAYLOAD_SELECTION));
                } else if (object instanceof EditDateItem) {
                    ((EditDateItem) object).setSelected(selectAll);
                    adapter.notifyItemChanged(i, Integer.valueOf(PAYLOAD_DATE));
                }
            }
            updateTitle();
        }
        // Select-all falls through here too, so the base class still sees it and its result is
        // returned.
        boolean handled = super.onMenuItemClick(item);
        NBSActionInstrumentation.onMenuItemClickExit();
        return handled;
    }

    @Override
    public void onPhotoInfoChanged(PhotoInfo info) {
        for (int i = 0; i < adapter.getItems().size(); i++) {
            Object object = adapter.getItems().get(i);
            if (object instanceof PhotoFeatureItem) {
                PhotoFeatureItem item = (PhotoFeatureItem) object;
                if (info.equals(item.getPhotoInfo())) {
                    item.setPhotoInfo(info);
                    adapter.notifyItemChanged(i, Integer.valueOf(PAYLOAD_DATE));
                    return;
                }
            }
        }
    }

    @Override
    public void onPublishProgressChanged(int finished, int total, boolean hasFailed, boolean running) {
        if (NetworkUtils.isPauseAllTask()) {
            publishProgressView.setVisibility(View.GONE);
            return;
        }
        if (!running && (total == 0 || finished >= total)) {
            presenter.clearPublishTasks();
            publishProgressView.setVisibility(View.GONE);
            return;
        }
        publishProgressView.setVisibility(View.VISIBLE);
        publishProgressText.setText(AppUtils.formatString(StringIds.publish_progress, Integer.valueOf(finished),
                Integer.valueOf(total)));
    }

    @Override
    public void onScreenConfirm(TimeFilterModel typeFilter, TimeFilterModel timeFilter) {
        screenLayout.setVisibility(View.GONE);
        presenter.setTypeFilter(typeFilter);
        presenter.setDateFilter(timeFilter);
        updateFilterSummaryText();
        showLoadingDialog();
        presenter.reloadPhotos();
    }

    @Override
    public void onSelectedStateChanged() {
        for (int i = 0; i < adapter.getItems().size(); i++) {
            if (adapter.getItems().get(i) instanceof PhotoFeatureItem) {
                adapter.notifyItemChanged(i, Integer.valueOf(PAYLOAD_SELECTION));
            }
        }
        updateTitle();
    }

    @Override
    public void showToast(int resId) {
        dismissLoadingDialog();
        ToastHelper.getInstance().show(this, resId);
    }

    public static Intent newIntent(Context context, int groupId) {
        // The only extra set is "group_id". The class id that onInitData also reads stays unset
        // here, so it arrives as null.
        Intent intent = new Intent(context, EditListActivity.class);
        intent.putExtra("group_id", groupId);
        return intent;
    }

    @Override
    public void showToast(String message) {
        dismissLoadingDialog();
        ToastHelper.getInstance().showText(this, message);
    }

    protected boolean enableSwipeBack() {
        return false;
    }

    @Override
    public void onClickFinish(String classId, String childrenId, String avatar) {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate and ends after it, so the measured span covers the
        // base class's whole creation.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key is recorded before the base class handles it; the result is passed through
        // unchanged.
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        // Begin and end hooks wrap super.onRestart so the measured time covers only the restart
        // itself.
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        // Begin and end hooks wrap super.onResume in the same way.
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    public void onSelect(int type, Date startDate, Date endDate) {}

    @Override
    public void onStart() {
        // The start is reported before super.onStart, and the creation timing ends after it.
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        // The stop is reported before the base class handles it.
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
