/*
 * Binds each album page of a mixed-photo editor into a RecyclerView row: the child's name and
 * avatar, a grid of image slots, a label area and a strip of candidate photos. User taps on the
 * row select slots, fill or cancel photos and open page selection, while label edits come back
 * from MixElementEditor through the ElementListener methods. Data changes run on a worker thread
 * through ThreadManager.execute, then return to the main thread to notify the adapter with a
 * payload. The partial onBindViewHolder reads that payload and redraws only the affected views.
 * The editable flag decides whether the row shows the label area or the photo strip.
 */
package com.soldelix.bizteacher.ui.mix.albumpage;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.model.AlbumPageItem;
import com.soldelix.bizteacher.model.MixEditPhotoInfo;
import com.soldelix.bizteacher.ui.mix.MixEditPresenter;
import com.soldelix.bizteacher.ui.mix.v1.MixElementEditor;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.ThreadManager;

import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;

import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.statistics.StatisticsUploader;
import app.data.local.WordRecordInfo;

import me.drakeet.multitype.ItemViewBinder;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Row binder for AlbumPageItem that also receives MixElementEditor callbacks. The PAYLOAD_*
 * constants are distinct powers of two, but each Integer payload is compared by equality against
 * one constant at a time, so a payload matches at most one flag.
 */
public class AlbumPageBinder extends ItemViewBinder<AlbumPageItem, AlbumPageBinder.AlbumPageViewHolder>
	implements MixElementEditor.ElementListener {

    /**
     * Payloads for notifyXXX.
     */

    /**
     * UI components that displays labels changed.
     */
    public static final Integer PAYLOAD_LABELS = 1;

    /**
     * UI components that displays label slots's selection changed.
     */
    public static final Integer PAYLOAD_SLOTS = 2;

    /**
     * Photos within an album item changed.
     */
    public static final Integer PAYLOAD_RESELECTED = 4;

    /**
     * Layout changed of an album item.
     * Update the album for changes.
     */
    public static final Integer PAYLOAD_PAGE_CHANGED = 8;

    // Whether edit is enabled.
    private boolean editable = true;

    /**
     * Host that supplies the page items and the photos of each child, and receives selection,
     * failure and refresh requests; every data lookup here goes through getCallback().
     */
    private AlbumPageListener callback = null;

    /**
     * One editor shared by all rows: it builds and refreshes label views and computes which
     * elements change after an age or date edit.
     */
    private MixElementEditor labelController = null;

    private MixEditPresenter presenter;

    /**
     * Registers this binder as the editor's listener, so the editor's onTextInput, onDateSelected,
     * onContentInput, onItemClick and onWordBank calls land in this class.
     */
    public AlbumPageBinder(Context context, final AlbumPageListener callback, final MixEditPresenter presenter) {
        this.callback = callback;

        labelController = new MixElementEditor();
        labelController.setContext(context);
        labelController.setListener(this);

        this.presenter = presenter;
    }

    /**
     * Check if this photo should be displayed.
     */
    private boolean canShowPhotoSlot(AlbumPageItem item, int position) {
        // Any strip index of 5 or more is always treated as not a photo, even when more photos
        // exist, so such a tap opens the full photo picker instead.
        if (position >= 5) {
            return false;
        }
        // A null photo list counts as zero photos, so every index is rejected; for example, with 3
        // photos, indexes 0 to 2 pass and index 3, the more icon, fails.
        List<MixEditPhotoInfo> labelPhotos = getCallback().getPhotosOfChild(item.getChildId());
        int photoCount = (labelPhotos != null) ? labelPhotos.size() : 0;
        return position < photoCount;
    }

    /**
     * Adds elements to album item's labels, and update to UI.
     *
     * @param item The album item.
     * @param elements The label elements ready to be added.
     */
    private void applyLabelElements(final AlbumPageItem item, final List elements) {
        // Runs on the worker thread started by postLabelUpdate; fillLabelElements reports whether
        // the page accepted the elements, and a refusal goes to the host instead of the UI.
        if (item.fillLabelElements(elements)) {
            // The adapter must be notified on the main thread, so the commit is posted back there
            // after the worker has filled the elements.
            ThreadManager.getInstance().runOnMainThread(() -> commitLabelElements(item, elements));
        } else {
            getCallback().onUpdateLabelElementFailed();
        }
    }

    /**
     * Commits label elements.
     *
     * @param item The album item.
     * @param elements The label elements.
     */
    private void commitLabelElements(final AlbumPageItem item, final List elements) {
        // Queues the changed elements on the item; the partial bind that receives this item as its
        // payload refreshes only those views and then clears the queue.
        item.addElementsToUpdateList(elements);
        // Sends the item itself as the payload to all rows; each row redraws only when the payload
        // is the same instance as its own item.
        getCallback().notifyAllItemsChangedWithPayload(item);
    }

    private void notifyPhotoChanged(int position, final AlbumPageItem item, final int imageSlotIdx) {
        // The SlotUpdate payload carries both the item and the slot, so the bind can check the row
        // still holds that item before redrawing that single slot.
        getAdapter().notifyItemChanged(position, new SlotUpdate(item, imageSlotIdx));
    }

    private void fillPhotoAndNotify(final AlbumPageItem item, final MixEditPhotoInfo photo,
                                    final int imageSlotIdx, int position) {
        // Fill images to selected element.
        item.fillPhotoIntoElement(photo, imageSlotIdx, false);

        // The fill runs on the worker thread; only the adapter notification is moved to the main
        // thread.
        ThreadManager.getInstance().runOnMainThread(() -> notifyPhotoChanged(position, item, imageSlotIdx));
    }

    private void openMorePhotos(AlbumPageItem item) {
        getCallback().selectMorePhoto(item);
    }

    /**
     * Applies the text edited by user to the label element and related elements.
     *
     * @param label The label element.
     */
    private void applyLabelEdit(ElementRelationInfo label, String content, Date date, int type) {
        // Find the album which the updated label belong to
        AlbumPageItem item = getCallback().getPageItemByOrderId(label.getOrderId());
        // The label carries the order id of its page, and the edit is dropped when no page has
        // that id or the label is not part of that page.
        if (item == null) {
            com.winom.olog.Log.errorFormat("AlbumPageBinder", "Weird, can't get album page by %s", label.getOrderId());
            return;
        }

        if (!item.isLabelElementInAlbum(label)) {
            com.winom.olog.Log.error("AlbumPageBinder", "Weird, element not in album");
            return;
        }

        List<ElementRelationInfo> relatedElements;
        // age label
        if (type == 2) {
            // For the age case the typed text is stored first, so applyAgeToElements reads the new
            // value when it computes the related elements to redraw.
            label.setRemoteUrl(content);
            relatedElements = labelController.applyAgeToElements(label, item.getLabelElements());
            // date label
        } else if (type == 3) {
            // The date path stores no text; the selected Date goes to the editor, which returns
            // the elements that depend on it.
            relatedElements = labelController.applyDateToElements(label, item.getLabelElements(), date);
            // word label
        } else {
            // When the label already has a thumb URL, a WordRecordInfo is written to the session
            // store with the class id, order id, user id and that URL before the new content
            // replaces the label text.
            if (!TextUtils.isEmpty(label.getThumbUrl())) {
                DataCenter.getSessionStore().insert(new WordRecordInfo
                    (presenter.getClassId(), label.getOrderId(), label.getUserId(), label.getThumbUrl(), 0, 1));
            }
            label.setRemoteUrl(content);
            // A plain content edit affects only the label itself, so the update list holds just
            // that element.
            relatedElements = Collections.singletonList(label);
        }
        // Every edit path ends here, so all label writes reach the row through the same
        // worker-then-main-thread sequence.
        postLabelUpdate(item, relatedElements);
    }

    private void fillSelectedSlot(final AlbumPageItem item, int position, int imageIdx) {
        // Check if an image slot is selected
        final int imageSlotIdx = item.getImageSlotSelected();
        // A negative index means no slot is selected, so tapping a photo does nothing until the
        // user picks a slot.
        if (imageSlotIdx < 0) {
            return;
        }

        List<MixEditPhotoInfo> labelPhotos = getCallback().getPhotosOfChild(item.getChildId());
        // Guards the get call below; an index at or beyond the photo count, or a null list, also
        // does nothing.
        if (labelPhotos == null || imageIdx >= labelPhotos.size()) {
            return;
        }

        final MixEditPhotoInfo photo = labelPhotos.get(imageIdx);

        // Special case for the slot that was filled automatically: the first photo in the list is
        // treated as the default automatic choice for that slot.
        if (imageSlotIdx == item.getImageSlotAutoSelected()) {
            final MixEditPhotoInfo defaultPhoto = labelPhotos.get(0);

            // Tapping the same first photo while it is still marked as auto-selected would refill
            // the slot with the same picture, so the fill is skipped.
            if (photo.autoSelected && photo == defaultPhoto) {
                com.winom.olog.Log.warn("AlbumPageBinder", "Fill the same slot, skip.");
                return;
            } else if (defaultPhoto.autoSelected) {
                // Any other photo replaces the default one, so the first photo loses its
                // auto-selected mark and its group relation is reset to -1; the strip's marks are
                // redrawn after the fill.
                defaultPhoto.autoSelected = false;
                defaultPhoto.groupRelationId = -1;
            }
        }

        // The item is updated off the main thread; fillPhotoAndNotify then posts the adapter
        // notification back to the main thread.
        ThreadManager.getInstance().execute(
                () -> fillPhotoAndNotify(item, photo, imageSlotIdx, position));

    }

    private void bindAvatar(final BaseImageView avatarView, final AlbumPageItem item) {
        // The avatar view is handed to the item, which decides what it shows; the binder loads no
        // image for it here.
        item.setAvatar(avatarView);
    }

    private void hideChild(final ViewGroup parent, int childIdx) {
        View child = parent.getChildAt(childIdx);
        if (child == null) {
            return;
        }
        // Each of the three visibility helpers does nothing for a missing child and calls
        // setVisibility only when the state really changes.
        if (child.getVisibility() != View.GONE) {
            child.setVisibility(View.GONE);
        }
    }

    private void invisibleChild(final ViewGroup parent, int childIdx) {
        View child = parent.getChildAt(childIdx);
        if (child == null) {
            return;
        }
        // INVISIBLE keeps the child's space in the layout, unlike GONE in hideChild.
        if (child.getVisibility() != View.INVISIBLE) {
            child.setVisibility(View.INVISIBLE);
        }
    }

    private void showChild(final ViewGroup parent, int childIdx) {
        View child = parent.getChildAt(childIdx);
        if (child == null) {
            return;
        }
        if (child.getVisibility() != View.VISIBLE) {
            child.setVisibility(View.VISIBLE);
        }
    }

    private void updateSlotState(final AlbumPageViewHolder holder, AlbumPageItem item, int index) {
        // Callers keep the index below the grid's child count: bindImageSlots clamps it,
        // refreshVisibleSlots loops within it and onSlotImageUpdated checks it.
        View maskView = holder.imageSlotGrid.getChildAt(index).findViewById(IdRes.slot_mask);
        View cancelIndicatorView = holder.imageSlotGrid.getChildAt(index).findViewById(IdRes.cancel_indicator);

        // A selected slot shows its mask, but its cancel indicator appears only when a photo fills
        // it, because there is nothing to cancel in an empty slot.
        if (isSlotSelected(item, index)) {
            maskView.setVisibility(View.VISIBLE);
            if (item.isImageElementFilled(index)) {
                cancelIndicatorView.setVisibility(View.VISIBLE);
            } else {
                cancelIndicatorView.setVisibility(View.INVISIBLE);
            }

        } else {
            maskView.setVisibility(View.INVISIBLE);
            cancelIndicatorView.setVisibility(View.INVISIBLE);
        }
    }

    private void bindImageSlots(final AlbumPageViewHolder holder, AlbumPageItem item) {
        // The number of slots shown is the smaller of the page's image-element count and the
        // grid's child count; for example, 3 elements in a 6-child grid shows children 0 to 2.
        int count = item.getImageElementCount();
        int childCount = holder.imageSlotGrid.getChildCount();
        count = Math.min(count, childCount);

        int i = 0;
        for (; i < count; ++i) {
            showChild(holder.imageSlotGrid, i);
            // Each visible slot's image view is attached to the item at its index, so the item
            // draws into the view of the holder that currently shows it.
            item.setImageSlotView((BaseImageView) holder.imageSlotGrid.getChildAt(i).findViewById(IdRes.image), i);
            updateSlotState(holder, item, i);
        }

        // Hide the left if any.
        for (; i < childCount; ++i) {
            // Continues from the last shown index, so in the example above children 3 to 5 are set
            // to GONE.
            hideChild(holder.imageSlotGrid, i);
        }
    }

    private boolean isChildVisible(final ViewGroup parent, int childIdx) {
        View child = parent.getChildAt(childIdx);
        // A missing child counts as not visible, which lets the loops below skip indexes past the
        // end without a null check.
        return (child != null && child.getVisibility() == View.VISIBLE);
    }

    private boolean isSlotSelected(AlbumPageItem item, int slotIdx) {
        return item.isImageSlotSelected(slotIdx);
    }

    private void refreshVisibleSlots(final AlbumPageViewHolder holder, AlbumPageItem item) {
        int childCount = holder.imageSlotGrid.getChildCount();

        // Only visible slots are updated, so slots hidden by bindImageSlots keep their state
        // untouched.
        for (int i = 0; i < childCount; ++i) {
            if (isChildVisible(holder.imageSlotGrid, i)) {
                updateSlotState(holder, item, i);
            }
        }
    }

    private void bindLabelArea(final AlbumPageViewHolder holder, AlbumPageItem item) {
        // In edit mode the label area and its empty hint are both hidden; the photo strip is used
        // instead.
        if (isEditable()) {
            if (holder.labelContainer.getVisibility() == View.VISIBLE) {
                holder.labelContainer.setVisibility(View.GONE);
            }
            if (holder.emptyHint.getVisibility() == View.VISIBLE) {
                holder.emptyHint.setVisibility(View.GONE);
            }
        } else {
            // In view mode a page with no label elements shows the empty hint in place of the
            // label container.
            if (CollectionUtils.isEmpty(item.getLabelElements())) {
                if (holder.labelContainer.getVisibility() == View.VISIBLE) {
                    holder.labelContainer.setVisibility(View.GONE);
                }
                if (holder.emptyHint.getVisibility() == View.GONE) {
                    holder.emptyHint.setVisibility(View.VISIBLE);
                }
                return;
            }

            if (holder.labelContainer.getVisibility() == View.GONE) {
                holder.labelContainer.setVisibility(View.VISIBLE);
            }
            if (holder.emptyHint.getVisibility() == View.VISIBLE) {
                holder.emptyHint.setVisibility(View.GONE);
            }


            // The container is emptied first, so a recycled holder is rebuilt only from the
            // current item's labels.
            holder.labelContainer.removeAllViews();
            labelController.addElementViews(item.getLabelElements(), holder.labelContainer);
        }
    }

    private void setAutoSelectMark(final ConstraintLayout parent, int idx, boolean selected) {
        final View child = parent.getChildAt(idx);
        if (child == null) {
            return;
        }

        // Each strip child is expected to hold an auto_select_mark view; the mark is set to
        // INVISIBLE rather than GONE, so the child keeps its size.
        View autoSelectMark = child.findViewById(IdRes.auto_select_mark);

        boolean markShown = (autoSelectMark.getVisibility() == View.VISIBLE);

        // setVisibility is called only when the wanted state differs from the shown one.
        if (selected && !markShown) {
            autoSelectMark.setVisibility(View.VISIBLE);
        } else if (!selected && markShown) {
            autoSelectMark.setVisibility(View.INVISIBLE);
        }
    }

    private void loadAvatar(BaseImageView avatarView, MixEditPhotoInfo info) {
        // The strip photo is loaded through the ImageLoader service, keyed by the photo's avatar
        // URL and scaled with FIT_CENTER into the target view.
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(info.getAvatarUrl());
        builder.setTarget(avatarView);
        builder.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageLoader.display(builder.build());
    }

    private void bindAutoSelectMarks(final AlbumPageViewHolder holder, AlbumPageItem item) {
        List<MixEditPhotoInfo> labelPhotos = getCallback().getPhotosOfChild(item.getChildId());
        int count = (labelPhotos != null) ? labelPhotos.size() : 0;
        // The last strip child is kept for the more icon, so at most childCount minus one photos
        // get a mark, the same limit bindPhotoStrip uses.
        count = Math.min(count, holder.photoStrip.getChildCount() - 1);

        for (int i = 0; i < count; ++i) {
            // Only visible children are updated, so invisible and hidden placeholders are left as
            // they are.
            if (isChildVisible(holder.photoStrip, i)) {
                MixEditPhotoInfo info = labelPhotos.get(i);
                setAutoSelectMark(holder.photoStrip, i, info.autoSelected);
            }
        }
    }

    private void bindPhotoStrip(final AlbumPageViewHolder holder, AlbumPageItem item) {
        // The photo strip exists only in edit mode; in view mode it is hidden and nothing else is
        // bound.
        if (!isEditable()) {
            if (holder.photoStrip.getVisibility() == View.VISIBLE) {
                holder.photoStrip.setVisibility(View.GONE);
            }
            return;
        }

        if (holder.photoStrip.getVisibility() == View.GONE) {
            holder.photoStrip.setVisibility(View.VISIBLE);
        }

        List<MixEditPhotoInfo> labelPhotos = getCallback().getPhotosOfChild(item.getChildId());
        int count = (labelPhotos != null) ? labelPhotos.size() : 0;
        // The last child is kept for the more icon; for example, 7 children allow at most 6
        // photos.
        int maxCount = holder.photoStrip.getChildCount() - 1;

        count = Math.min(count, maxCount);

        int i = 0;
        for (; i < count; ++i) {
            showChild(holder.photoStrip, i);
            MixEditPhotoInfo info = labelPhotos.get(i);
            BaseImageView photoView = (BaseImageView) holder.photoStrip.getChildAt(i).findViewById(IdRes.image);
            loadAvatar(photoView, info);
            setAutoSelectMark(holder.photoStrip, i, info.autoSelected);
        }

        /*
         * Show the more icon.
         */
        showChild(holder.photoStrip, i);
        // The more icon takes the child right after the last photo, shows the more_photo drawable,
        // never shows an auto-select mark, and a tap on it opens the picker through onPhotoClick.
        ImageView moreIconView = (ImageView) holder.photoStrip.getChildAt(i).findViewById(IdRes.image);
        moreIconView.setImageResource(DrawableIds.more_photo);
        setAutoSelectMark(holder.photoStrip, i, false);
        ++i;

        /*
         * Hide the invisible one.
         */
        if (i % 2 == 1) {
            // When the number of children used so far is odd, the next child is made invisible but
            // keeps its space; for example, 2 photos plus the more icon use children 0 to 2, so
            // child 3 becomes invisible and children from 4 on are hidden.
            invisibleChild(holder.photoStrip, i);
            ++i;
        }

        /*
         * Hide the rest of the indicator views.
         */
        for (; i < holder.photoStrip.getChildCount(); ++i) {
            // All remaining children are set to GONE; with 3 photos the more icon lands on child
            // 3, i becomes 4 (even), and the hiding starts at child 4.
            hideChild(holder.photoStrip, i);
        }
    }

    private void onSlotImageUpdated(final AlbumPageViewHolder holder, AlbumPageItem item, final SlotUpdate update) {
        // Redraw after one slot was filled or cancelled: the avatar, that one slot, any date label
        // linked to its element, and the auto-select marks, because a fill may have cleared the
        // first photo's mark.
        bindAvatar(holder.avatarView, item);

        // The slot index comes from the item, so it is checked against the grid size before the
        // slot view is re-attached and redrawn.
        if (holder.imageSlotGrid.getChildCount() > update.slotIndex) {
            item.setImageSlotView((BaseImageView) holder.imageSlotGrid.getChildAt(update.slotIndex).findViewById(IdRes.image),
                    update.slotIndex);
            updateSlotState(holder, item, update.slotIndex);
        }

        // A slot's image element may have a related date label; when it does, only that label view
        // is refreshed, not the whole label area.
        ElementRelationInfo selectedElement = item.getImageElementAt(update.slotIndex);
        ElementRelationInfo dateElement = item.getRelatedDateLabelElement(selectedElement);
        if (dateElement != null) {
            labelController.refreshElementViews(Collections.singletonList(dateElement), holder.labelContainer);
        }
        bindAutoSelectMarks(holder, item);
    }

    private void postLabelUpdate(final AlbumPageItem item, final List<ElementRelationInfo> elements) {
        // All label updates start on the worker thread; applyLabelElements later returns to the
        // main thread for the adapter notification.
        ThreadManager.getInstance().execute(() -> applyLabelElements(item, elements));
    }

    @Override
    protected void onBindViewHolder(final AlbumPageViewHolder holder, final AlbumPageItem item) {
        /*
         * Bind avatar information.
         */
        holder.nameView.setText(item.getChildName());
        bindAvatar(holder.avatarView, item);

        /*
         * Bind image label area.
         */
        bindImageSlots(holder, item);

        /*
         * Bind dynamic labels.
         */
        bindLabelArea(holder, item);

        /*
         * Bind relevant photos.
         */
        bindPhotoStrip(holder, item);
    }

    /**
     * Partial bind: an empty payload list means a full rebind, and otherwise each payload picks
     * the smallest redraw it needs.
     */
    @Override
    protected void onBindViewHolder(final AlbumPageViewHolder holder, final AlbumPageItem item, List<Object> payloads) {
        if (payloads.size() <= 0) {
            onBindViewHolder(holder, item);
        } else {
            // A single call can carry several payloads and each one is handled in turn, so one
            // payload may repeat work that another payload's full rebind already did.
            for (Object payload : payloads) {
                if (payload instanceof Integer) {
                    Integer value = (Integer) payload;

                    // A label change redraws both the label area and the photo strip, the two
                    // parts that depend on the editable mode.
                    if (value.equals(PAYLOAD_LABELS)) {
                        bindLabelArea(holder, item);
                        bindPhotoStrip(holder, item);
                    }

                    if (value.equals(PAYLOAD_SLOTS)) {
                        refreshVisibleSlots(holder, item);
                    }

                    // The reselected and page-changed flags are checked on the item, so the flag
                    // payload triggers a full rebind only once and the item flag is cleared after
                    // binding.
                    if (value.equals(PAYLOAD_RESELECTED) && item.isPhotosReselected()) {
                        onBindViewHolder(holder, item);
                        item.setPhotosReSelected(false);
                    }

                    if (value.equals(PAYLOAD_PAGE_CHANGED) && item.isPageChanged()) {
                        onBindViewHolder(holder, item);
                        item.setPageChanged(false);
                    }
                }

                // A SlotUpdate redraws just one slot, and only if the row still holds the item the
                // update was made for.
                if (payload instanceof SlotUpdate) {
                    SlotUpdate update = (SlotUpdate) payload;
                    if (update.item != item) {
                        continue;
                    }
                    onSlotImageUpdated(holder, item, update);
                }

                // An item sent as the payload goes to all rows, and only the row holding that same
                // instance refreshes its avatar and its queued label elements.
                if (payload instanceof AlbumPageItem) {
                    if (payload == item) {
                        bindAvatar(holder.avatarView, item);

                        // The queued elements are refreshed and then cleared, so a later payload
                        // for the same item does not redraw them again.
                        if (item.getPendingUpdateElements().size() > 0) {
                            labelController.refreshElementViews(item.getPendingUpdateElements(), holder.labelContainer);
                            item.clearPendingUpdateElements();
                        }
                    }
                }

                // A PageRelationInfo payload triggers a full rebind only for the row whose
                // selectedPage is that exact instance.
                if (payload instanceof PageRelationInfo && item.selectedPage == (PageRelationInfo) payload) {
                    onBindViewHolder(holder, item);
                }
            }
        }
    }

    @Override
    protected AlbumPageViewHolder onCreateViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
        // The row is inflated without attaching it to the parent, as RecyclerView requires; the
        // holder's constructor then wires all of its click handlers.
        return new AlbumPageViewHolder(inflater.inflate(ResourceIds.item_album_page, parent, false));
    }

    /**
     * Closes any dialog the label editor has open; the editor is shared by all rows, so this
     * covers every page.
     */
    public void release() {
        if (labelController != null) {
            labelController.dismissDialog();
        }
    }

    /**
     * Update labels text from a label which related to child..
     *
     * @param label The child label.
     * @param text  The text to update.
     */
    public void copyLabelToRelatedPages(ElementRelationInfo label, String text) {
        // Spreads one child label's text to each page that has a label with the same page id,
        // element id and child element id.
        List<AlbumPageItem> albumItems = getCallback().getPageItems();

        for (AlbumPageItem item : albumItems) {
            // Find the related label element in other pages.
            ElementRelationInfo relatedLabel
                    = item.getLabelElementWithIds(label.getPageId(), label.getElementId(), label.getChildElementId());

            if (relatedLabel == null) {
                continue;
            }

            // Abort if the related element is not filled by image.
            if (label.getType() != 114 && label != relatedLabel
                    && !item.isRelatedImageElementFilled(relatedLabel)) {
                // Pages whose related image element has no photo are skipped; the type 114 case
                // and the source label itself are exempt from this check and are always updated.
                com.winom.olog.Log.debug("AlbumPageBinder", "Related image element not filled, abort copy.");
                continue;
            }

            // A non-empty thumb URL is copied to each related label and recorded in the session
            // store under that label's user id.
            if (!TextUtils.isEmpty(label.getThumbUrl())) {
                relatedLabel.setThumbUrl(label.getThumbUrl());
                DataCenter.getSessionStore().insert(new WordRecordInfo
                    (presenter.getClassId(), label.getOrderId(), relatedLabel.getUserId(), label.getThumbUrl(), 0, 1));
            }
            // The text is written right away, but each page's views update through its own
            // postLabelUpdate on the worker thread.
            relatedLabel.setRemoteUrl(text);
            postLabelUpdate(item, Collections.singletonList(relatedLabel));
        }
    }

    /**
     * Changing the mode does not redraw anything; rows pick it up only when they are bound again.
     */
    public void enableEditing() {
        editable = true;
    }

    public void disableEditing() {
        editable = false;
    }

    public boolean isEditable() {
        return editable;
    }


    /**
     * A compound update with the slot image changed event.
     */
    private static class SlotUpdate {
        /**
         * The page the update belongs to, compared by reference in the partial bind against the
         * item the row holds at that time.
         */
        AlbumPageItem item;
        int slotIndex;

        public SlotUpdate(AlbumPageItem item, int slotIndex) {
            this.item = item;
            this.slotIndex = slotIndex;
        }
    }

    /**
     * Holds one row's views and turns taps into item changes; as an inner class it reaches the
     * binder's callback, editor and adapter.
     */
    class AlbumPageViewHolder extends RecyclerView.ViewHolder {
        /**
         * The avatar view of the album.
         */
        public BaseImageView avatarView;

        /** The name view of the associated child. */
        public TextView nameView;

        /** The click area to selector the whole page */
        public View selectButton;

        /**
         * Image label slots' container.
         */
        public android.widget.GridLayout imageSlotGrid;

        /**
         * Relevant photos' container.
         */
        public ConstraintLayout photoStrip;

        /**
         * Container for dynamic label elements.
         */
        public android.widget.LinearLayout labelContainer;

        /**
         * Shown for an album item without any labels.
         */
        public View emptyHint;

        /**
         * Get the album item.
         *
         * @return The album data model of the current item; null if the item is no longer valid.
         */
        private AlbumPageItem getCurrentItem() {
            // NO_POSITION means the row is not bound to an adapter position at this moment, so tap
            // handlers get null and do nothing.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return null;
            }

            // Assumes the host's page list is in the same order as the adapter, so the adapter
            // position indexes it directly.
            List<AlbumPageItem> items = getCallback().getPageItems();
            return items.get(position);
        }

        /**
         * Cancels the filled photo in async.
         *
         * @param item The album item.
         * @param slotIndex The image slot index.
         */
        private void cancelPhotoAsync(final AlbumPageItem item, int slotIndex) {
            // The cancel runs on the worker thread, and the row is notified only if the item
            // reports that a photo was cleared.
            ThreadManager.getInstance().execute(() -> cancelFilledPhoto(item, slotIndex));
        }

        private void cancelFilledPhoto(final AlbumPageItem item, int slotIndex) {
            // Clear the filled photo.
            if (item.cancelFilledPhotoOfElement(slotIndex)) {
                ThreadManager.getInstance().runOnMainThread(() -> notifyPhotoCancelled(item, slotIndex));
            }
        }

        private void notifyPhotoCancelled(final AlbumPageItem item, int slotIndex) {
            // Uses the position at notify time on the main thread, not the position at the time of
            // the tap.
            AlbumPageBinder.this.getAdapter()
                    .notifyItemChanged(getAdapterPosition(), new SlotUpdate(item, slotIndex));
        }

        /**
         * Click the avatar.
         *
         * @param view The view click the event happened.
         */
        private void onAvatarClick(View view) {
            StatisticsUploader.reportUmengEvent("AlbumMixAvatar");
            AlbumPageItem item = getCurrentItem();
            if (item == null) {
                return;
            }
            getCallback().onPageThumbClick(item);
        }

        private void onSelectPageClick(View view) {
            StatisticsUploader.reportUmengEvent("AlbumMixSelectPageSingle");
            AlbumPageItem item = getCurrentItem();
            if (item == null) {
                return;
            }
            getCallback().selectPageForAlbum(item);
        }

        /**
         * Click the indicator icon to cancel a selected-filled image label element.
         */
        private void onSlotCancelClick(View view) {
            AlbumPageItem item = getCurrentItem();
            if (item == null) {
                return;
            }

            Object tag = view.getTag();
            // Each slot index comes from the tag set in the constructor; a missing or non-Integer
            // tag falls back to slot 0.
            int slot = (tag == null || !(tag instanceof Integer)) ? 0 : (int) tag;
            cancelPhotoAsync(item, slot);
        }

        /**
         * Click an image slot to select it.
         */
        private void onImageSlotClick(View view) {
            StatisticsUploader.reportUmengEvent("AlbumMixImageSlot");
            AlbumPageItem item = getCurrentItem();
            if (item == null) {
                return;
            }
            Object tag = view.getTag();
            int slotIndex = (tag == null || !(tag instanceof Integer)) ? 0 : (int) tag;
            selectImageSlot(item, slotIndex);
        }

        /**
         * Click the relevant photo in to select or fill it into the selected slot.
         */
        private void onPhotoClick(View view) {
            AlbumPageItem item = getCurrentItem();
            if (item == null) {
                return;
            }
            Object tag = view.getTag();
            int idx = (tag == null || !(tag instanceof Integer)) ? 0 : (Integer) tag;

            // A tap on a photo fills the selected slot with it; a tap on the more icon or on an
            // index of 5 or more opens the full picker instead.
            if (canShowPhotoSlot(item, idx)) {
                StatisticsUploader.reportUmengEvent("AlbumMixPhoto");
                fillSelectedSlot(item, getAdapterPosition(), idx);
            } else {
                StatisticsUploader.reportUmengEvent("AlbumMixPhotoMore");
                openMorePhotos(item);
            }
        }

        private void selectImageSlot(AlbumPageItem item, int slotIdx) {
            // Only this row is notified, with PAYLOAD_SLOTS, so only the masks and cancel
            // indicators of its visible slots are redrawn.
            item.setImageSlotSelected(slotIdx);
            AlbumPageBinder.this.getAdapter().notifyItemChanged(getAdapterPosition(), PAYLOAD_SLOTS);
        }

        public AlbumPageViewHolder(View itemView) {
            super(itemView);

            // The avatar click opens the page thumbnail through the host; the select button asks
            // the host to choose this page for the album.
            avatarView = (BaseImageView) itemView.findViewById(IdRes.image);
            avatarView.setOnClickListener(this::onAvatarClick);

            nameView = (TextView) itemView.findViewById(IdRes.name);

            selectButton = itemView.findViewById(IdRes.select_page);
            selectButton.setOnClickListener(this::onSelectPageClick);

            imageSlotGrid = (android.widget.GridLayout) itemView.findViewById(IdRes.image_slot_grid);

            // Each grid child and its cancel indicator are tagged with the slot index once here;
            // the click handlers read these tags instead of searching the views.
            int i = 0;
            for (; i < imageSlotGrid.getChildCount(); ++i) {
                View v = imageSlotGrid.getChildAt(i);
                v.setTag(i);
                v.setOnClickListener(this::onImageSlotClick);

                View indicator = v.findViewById(IdRes.cancel_indicator);
                indicator.setTag(i);
                indicator.setOnClickListener(this::onSlotCancelClick);
            }

            photoStrip = (ConstraintLayout) itemView.findViewById(IdRes.photo_strip);
            // The strip children are tagged with their index, which onPhotoClick uses both as the
            // photo index and to tell photos apart from the more icon.
            i = 0;
            for (; i < photoStrip.getChildCount(); ++i) {
                View v = photoStrip.getChildAt(i);
                v.setTag(i);
                v.setOnClickListener(this::onPhotoClick);
            }

            labelContainer = (android.widget.LinearLayout) itemView.findViewById(IdRes.label_container);

            emptyHint = itemView.findViewById(IdRes.empty_hint);
        }
    }

    /**
     * Every use of the host goes through here, so the host passed to the constructor must not be
     * null; only onWordBank checks callback for null directly.
     */
    private AlbumPageListener getCallback() {
        return callback;
    }

    @Override
    public void onItemClick(ElementRelationInfo item) {
        // A tap on a label element finds its page by order id and selects the image element linked
        // to that label.
        AlbumPageItem page = getCallback().getPageItemByOrderId(item.getOrderId());
        if (page == null) {
            com.winom.olog.Log.errorFormat("AlbumPageBinder", "Weird, can't get album page by %s", item.getOrderId());
            return;
        }
        // Sends PAYLOAD_SLOTS to all rows only when the selection really changed, so every row
        // redraws its slot masks.
        if (page.selectRelatedImageElement(item)) {
            getCallback().notifyAllItemsChangedWithPayload(PAYLOAD_SLOTS);
        }
    }

    @Override
    public void onTextInput(ElementRelationInfo item, String input) {
        // Text input is routed as edit type 2, the age path, which also updates the elements that
        // depend on that label.
        applyLabelEdit(item, input, null, 2);
    }

    @Override
    public void onDateSelected(ElementRelationInfo item, Date date) {
        // A date choice carries no text, so an empty string is passed with the Date and the edit
        // is routed as type 3.
        applyLabelEdit(item, "", date, 3);
    }

    @Override
    public void onContentInput(ElementRelationInfo info, String content) {
        // Free content input is edit type 1, which falls into the default branch that updates only
        // this label.
        applyLabelEdit(info, content, null, 1);
    }

    @Override
    public void onWordBank(ElementRelationInfo item) {
        // The word-bank request is passed straight to the host; this is the only place that checks
        // the callback for null first.
        if (callback != null) {
            callback.onWordBank(item);
        }
    }

}
