/*
 * Holds the editing state of one page in an album order and applies photo and label edits to it.
 * The order data, the album loaded through AlbumOpenHelper and the selected PageRelationInfo
 * together supply every id these methods use. Each fill or reset goes through AlbumRenderManager,
 * which returns a new diff string; on success that diff is stored on the selected page with state
 * 1 and the current account as last modifier. Image and label element lists for the selected page
 * are cached lazily and rebuilt whenever a different page is selected. setItemData must come
 * first, because the id getters read the order data without a null check;
 * loadAndSelectNextAvailPage must then run before any element work. StateInfo is a Parcelable
 * snapshot of the order, page and slot selection, used to restore the page through the database
 * path.
 */
package com.soldelix.bizteacher.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.TextView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.growalbum.model.PageRenderInfo;
import com.soldelix.growalbum.model.QueryOrderItem;
import com.soldelix.growalbum.model.TextErrorItem;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.winom.olog.Log;
import album.image.AlbumResourceItem;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;
import app.album.render.AlbumBuilder;
import app.album.render.AlbumImageLoader;
import app.album.render.AlbumImageRequest;
import app.album.render.AlbumOpenHelper;
import app.album.render.AlbumRenderManager;
import app.service.image.options.ImageDisplayOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumPageItem {

    private static final String TAG = "AlbumPageItem";

    public AlbumBuilder album;
    public PageRenderInfo renderInfo;
    /**
     * The page that every page id, sheet id, diff and element list refers to; while it is null,
     * getPageId and getSheetId return "" and getPageDiff returns null.
     */
    public PageRelationInfo selectedPage;

    /**
     * Slot indices into the image element list, where -1 means none. The auto-selected index is
     * set by the first successful fill after a page change or restore, and is only cleared by
     * selectNewPageByIndex.
     */
    private int mAutoSelectedImageSlotIndex = -1;
    private int mSelectedImageSlotIndex = -1;

    private boolean mIsPhotosReselected = false;

    /**
     * Cached element lists for selectedPage; null means not yet loaded, and
     * initSelectedElementsIfNeeded fills them on first access.
     */
    private List<ElementRelationInfo> mImageElements;
    private List<ElementRelationInfo> mLabelElements;

    /**
     * Collects elements handed in by callers until clearPendingUpdateElements runs; duplicates are
     * kept as given.
     */
    private List<ElementRelationInfo> mPendingUpdateElements = new ArrayList<>();

    /**
     * When false, avatar and image-slot requests are sent with a null diff instead of the page's
     * current diff.
     */
    private boolean mShowEditedContent = true;
    private boolean mPageChanged = false;

    private QueryOrderItem data;

    /**
     * Photos placed in image slots, keyed by getImageElementUniqueId, so each slot keeps at most
     * one entry.
     */
    private Map<String, MixEditPhotoInfo> mFilledPhotos = new HashMap<>();

    /**
     * Diff produced by a preview fill; it is kept apart from the page's own diff and is only used
     * by the preview avatar request.
     */
    private String mPreviewDiff;

    private void loadAvatar(BaseImageView view) {
        AlbumImageRequest request = buildAvatarRequest(view);
        AlbumImageLoader.INSTANCE.loadImage(request, true);
    }

    /**
     * Null element ids ask for the whole page rather than one slot. The size is read from the view
     * when this runs, which is why setAvatar defers the call with view.post.
     */
    private AlbumImageRequest buildAvatarRequest(final BaseImageView view) {
        AlbumImageRequest request = new AlbumImageRequest(view, getOrderId(), getAlbumId(),
                getSheetId(), getPageId(), getChildId(), null, null, null,
                view.getWidth(), view.getHeight(), null);
        String diff = getPageDiff();
        if (mShowEditedContent) {
            request.setDiff(diff);
        } else {
            request.setDiff(null);
        }
        return request;
    }

    /**
     * Builds the render input for one photo fill: an image item for the slot (flag true) carrying
     * md5, path and photo state, plus a text item for the related date label when one exists.
     */
    private List<AlbumResourceItem> buildDiffResource(PhotoInfo photo, ElementRelationInfo imageElement, ElementRelationInfo dateLabelElement) {
        List<AlbumResourceItem> resourceItems = new ArrayList<>();
        // When the MD5 cannot be computed, the photo keeps its empty MD5 and its old state, and
        // the item is built with those values.
        if (TextUtils.isEmpty(photo.getMd5())) {
            //如果没有图片的MD5 需要把MD5计算出来再传递
            String md5 = FileUtils.getFileMd5(photo.getPath());
            if(!TextUtils.isEmpty(md5)) {
                photo.setMd5(md5);
                photo.setState(0);
            }
        }
        AlbumResourceItem item = new AlbumResourceItem(
                imageElement.getChildElementId(), true, photo.getMd5(),
                photo.getPath(), photo.getState()
        );
        resourceItems.add(item);
        if (dateLabelElement != null) {
            //时间轴内容根据图片的拍摄时间进行填充
            String date = DateUtils2.formatDateOrDefault(photo.getTime(), dateLabelElement.getFormat());
            AlbumResourceItem dateItem = new AlbumResourceItem(
                    dateLabelElement.getChildElementId(),
                    false, date, null, 0
            );
            resourceItems.add(dateItem);
        }
        return resourceItems;
    }

    /**
     * Like the avatar request, but it targets one slot through the element and child element ids
     * and asks for 4-pixel rounded corners.
     */
    private AlbumImageRequest buildImageSlotRequest(BaseImageView view, ElementRelationInfo element) {
        //显示一张图片到图片插槽上
        ImageDisplayOptions options = new ImageDisplayOptions();
        options.setCornerRadius(4.0F);
        AlbumImageRequest request = new AlbumImageRequest(view, getOrderId(), getAlbumId(),
                getSheetId(), getPageId(), getChildId(),
                element.getElementId(), element.getChildElementId(), null,
                view.getWidth(), view.getHeight(), options);
        String diff = getPageDiff();
        if (mShowEditedContent) {
            request.setDiff(diff);
        } else {
            request.setDiff(null);
        }
        return request;
    }

    /**
     * Only elements with a non-empty remote URL produce a text item (flag false), so an input
     * where no URL is set yields an empty list.
     */
    private List<AlbumResourceItem> buildLabelDiffResource(List<ElementRelationInfo> elements) {
        List<AlbumResourceItem> resourceItems = new ArrayList<>();
        for (ElementRelationInfo element : elements) {
            if (!TextUtils.isEmpty(element.getRemoteUrl())) {
                AlbumResourceItem item = new AlbumResourceItem(
                        element.getChildElementId(),
                        false, element.getRemoteUrl(), null, 0
                );
                resourceItems.add(item);
            }
        }
        return resourceItems;
    }

    /**
     * Always uses mPreviewDiff, whatever mShowEditedContent says, so a preview shows the result of
     * the last preview fill.
     */
    private AlbumImageRequest buildPreviewAvatarRequest(final BaseImageView view) {
        AlbumImageRequest request = new AlbumImageRequest(view, getOrderId(), getAlbumId(),
                getSheetId(), getPageId(), getChildId(),
                null, null, null,
                view.getWidth(), view.getHeight(), null
        );
        request.setDiff(getPreviewDiff());
        return request;
    }

    private void loadImageSlot(BaseImageView view, ElementRelationInfo element) {
        //加载图片并显示在图片插槽上
        AlbumImageRequest request = buildImageSlotRequest(view, element);
        AlbumImageLoader.INSTANCE.loadImage(request, true);
    }

    private void loadPreviewAvatar(BaseImageView view) {
        AlbumImageRequest request = buildPreviewAvatarRequest(view);
        AlbumImageLoader.INSTANCE.loadImage(request, true);
    }

    /**
     * Concatenates the two ids with no separator; for example, element "e1" with child "c2" gives
     * the key "e1c2".
     */
    private String getImageElementUniqueId(ElementRelationInfo element) {
        return element.getElementId() + element.getChildElementId();
    }

    private String getPageDiff() {
        if (selectedPage != null) {
            return selectedPage.getDiff();
        }
        return null;
    }

    /**
     * If album or selectedPage is missing, empty lists are cached, and this method will not
     * replace them later. Only resetSelectedElements, which runs on a page change, or copy
     * replaces them.
     */
    private void initSelectedElementsIfNeeded() {
        // 如果当前插槽列表为空，则选择当前插槽列表
        if (mImageElements == null) {
            if (album == null || selectedPage == null) {
                mImageElements = new ArrayList<>();
            } else {
                mImageElements = album.getPhotoElementsByKey(getPageId());
            }
        }
        if (mLabelElements == null) {
            if (album == null || selectedPage == null) {
                mLabelElements = new ArrayList<>();
            } else {
                mLabelElements = album.getVisibleElements(getPageId());
            }
        }
    }

    /**
     * Restore path: creates the album task from the converted order, without the directory, user
     * or diff map.
     */
    private void loadAlbumFromDB(AlbumOpenHelper openHelper, String userId, String dirPath) {
        album = openHelper.createTask(openHelper.convertOrder(getItemData()));
    }

    /**
     * Fresh path: prepares the album task from the converted order together with the resource
     * directory, the user id and the order's diff map.
     */
    private void loadAlbumFromResource(AlbumOpenHelper openHelper, String userId, String dirPath) {
        album = openHelper.prepareTask(openHelper.convertOrder(getItemData()), dirPath, userId, getDiffMap());
    }

    /**
     * If another photo was auto-selected for this slot, it loses its auto-selected flag and its
     * group relation (set to -1) before being replaced.
     */
    private void putFilledPhoto(ElementRelationInfo element, MixEditPhotoInfo photo) {
        String uniqueId = getImageElementUniqueId(element);
        MixEditPhotoInfo prev = mFilledPhotos.get(uniqueId);
        if (prev != null && prev.autoSelected) {
            prev.autoSelected = false;
            prev.groupRelationId = -1L;
        }
        mFilledPhotos.put(uniqueId, photo);
    }

    /**
     * Does nothing when the slot has no recorded photo; otherwise clears any auto-selection on
     * that photo, as putFilledPhoto does, then drops the entry.
     */
    private void removeFilledPhoto(ElementRelationInfo element) {
        String uniqueId = getImageElementUniqueId(element);
        MixEditPhotoInfo prev = mFilledPhotos.get(uniqueId);
        if (prev != null) {
            if (prev.autoSelected) {
                prev.autoSelected = false;
                prev.groupRelationId = -1L;
            }
            mFilledPhotos.remove(uniqueId);
        }
    }

    /**
     * Requires a non-null album; reloads both lists for the page now selected.
     */
    private void resetSelectedElements() {
        mImageElements = album.getPhotoElementsByKey(getPageId());
        mLabelElements = album.getVisibleElements(getPageId());
    }

    /**
     * Restores the saved slot indices only when the saved page exists and differs from the current
     * one. Unlike selectNewPageByIndex, it does not set the page-changed flag.
     */
    private void selectNewPageByStateInfo(StateInfo stateInfo) {
        PageRelationInfo newPage = album.findPageById(stateInfo.pageId);
        if (newPage != null && newPage != selectedPage) {
            selectedPage = newPage;
            resetSelectedElements();
            mAutoSelectedImageSlotIndex = stateInfo.autoSelectedIndex;
            mSelectedImageSlotIndex = stateInfo.selectedIndex;
        }
    }

    /**
     * Only acts while no page is selected. The album picks the next page according to the order's
     * authorities, and the result, possibly null, is logged.
     */
    private void selectNextAvailPage() {
        // 再做一次防护判定
        if (selectedPage != null) {
            return;
        }
        selectedPage = album.selectNextPage(data.getAuthorities());
        Log.info(TAG, "Auto selected index: " + selectedPage);
    }

    public void addElementsToUpdateList(List<ElementRelationInfo> elements) {
        mPendingUpdateElements.addAll(elements);
    }

    /**
     * Resets one image slot to empty. It needs a selected page with a non-empty diff and a valid
     * index, and returns false otherwise or when rendering fails.
     */
    public boolean cancelFilledPhotoOfElement(int index) {
        List<ElementRelationInfo> list = getImageElements();
        String curDiff = getPageDiff();
        if (selectedPage == null || TextUtils.isEmpty(curDiff)) {
            return false;
        }
        if (list != null && index >= 0 && index < list.size()) {
            ElementRelationInfo element = list.get(index);
            // The reset diff is computed before any local state changes, so a failed render leaves
            // the map, the page and the element untouched.
            String diff = AlbumRenderManager.INSTANCE.renderWidgetReset(getOrderId(), getPageId(), element.getChildElementId(), curDiff);
            if (TextUtils.isEmpty(diff)) {
                Log.error(TAG, "Generate diff failed, abort.");
                return false;
            }

            removeFilledPhoto(element);

            selectedPage.setDiff(diff);
            selectedPage.setState(1);
            selectedPage.setLastModifiedTime(System.currentTimeMillis());
            selectedPage.setLastModifiedUser(DataCenter.getAccountStorage().getAccount().getUid());

            // The MD5, path and local size are cleared only when an MD5 was set; the local path is
            // checked separately, so a slot filled from a local path alone is also emptied.
            if (!TextUtils.isEmpty(element.getMd5())) {
                element.setMd5("");
                element.setPath("");
                element.setLocalWidth(0);
                element.setLocalHeight(0);
            }
            if (!TextUtils.isEmpty(element.getLocalPath())) {
                element.setLocalPath("");
            }
            element.setEdited(0);
            return true;
        }
        return false;
    }

    public void clearAllDataInDB() {
        if (album != null) {
            album.deleteFromDb();
        }
    }

    public void clearPendingUpdateElements() {
        mPendingUpdateElements.clear();
    }

    /**
     * Shares the same album, page and element-list objects as the other item rather than
     * duplicating them. Order data, slot indices, filled photos and flags are not taken over.
     */
    public void copy(AlbumPageItem item) {
        this.album = item.album;
        this.selectedPage = item.selectedPage;

        this.mImageElements = item.mImageElements;
        this.mLabelElements = item.mLabelElements;
    }

    /**
     * Renders the label texts carried in remote URLs into a new page diff. A page must be
     * selected, because the page is updated without a null check once rendering succeeds.
     */
    public boolean fillLabelElements(List<ElementRelationInfo> elements) {
        List<AlbumResourceItem> resourceItems = buildLabelDiffResource(elements);
        String diff = AlbumRenderManager.INSTANCE.renderPage(getAlbumId(), getChildId(), getOrderId(),
                getPageId(), resourceItems, getPageDiff(), false, -1,
                false, new TextErrorItem());
        if (TextUtils.isEmpty(diff)) {
            Log.error(TAG, "Generate diff failed, abort.");
            return false;
        }

        // After a successful render, each rendered label's text moves from its remote URL into its
        // MD5 field and is marked edited, so the same text is not applied twice.
        for (ElementRelationInfo element : elements) {
            if (element.getRemoteUrl() != null) {
                // 更新本地标签内容
                element.setMd5(element.getRemoteUrl());
                element.setEdited(1);
                element.setRemoteUrl(null);
            }
        }

        selectedPage.setDiff(diff);
        selectedPage.setState(1);
        selectedPage.setLastModifiedTime(System.currentTimeMillis());
        selectedPage.setLastModifiedUser(DataCenter.getAccountStorage().getAccount().getUid());
        return true;
    }

    /**
     * Renders a photo into the image slot at index. With preview true, only the preview diff, the
     * photo size and the slot indices change. Otherwise the photo is recorded for the slot, the
     * page gets the new diff, and the element and its date label take the photo's data.
     */
    public boolean fillPhotoIntoElement(MixEditPhotoInfo photo, int index, boolean preview) {
        List<ElementRelationInfo> photoElements = getImageElements();
        if (selectedPage == null || photoElements == null || index < 0 || index >= photoElements.size()) {
            return false;
        }
        PhotoInfo photoInfo = photo.photoInfo;
        //取出当前选定的图片插槽，设定图片的内容为当前选定的图片
        ElementRelationInfo element = photoElements.get(index);
        //取出对应的时间轴label元素
        ElementRelationInfo dateLabelElement = getRelatedDateLabelElement(element);
        int groupId = -1;
        // Only elements of type 1 pass the photo's group id to the renderer; any other type passes
        // -1.
        if (element.getType() == 1) {
            groupId = photo.groupId;
        }
        String diff = AlbumRenderManager.INSTANCE.renderPage(getAlbumId(), getChildId(), getOrderId(),
                getPageId(), buildDiffResource(photoInfo, element, dateLabelElement), getPageDiff(), false, groupId,
                false, new TextErrorItem());
        if (TextUtils.isEmpty(diff)) {
            Log.error(TAG, "Generate diff failed, abort.");
            return false;
        }
        // A photo without a known width gets its dimensions read from the file; the first two
        // entries of the size array are width and height.
        if (photoInfo.getWidth() <= 0) {
            int size[] = new int[]{0, 0, 0};
            MediaUtils.getImageSize(photoInfo.getPath(), size);
            photoInfo.setWidth(size[0]);
            photoInfo.setHeight(size[1]);
        }
        // Only the first fill after a page change sets both indices. For example, filling slot 2
        // first sets both to 2, and a later fill of slot 0 leaves them at 2.
        if (mAutoSelectedImageSlotIndex < 0) {
            mAutoSelectedImageSlotIndex = index;
            mSelectedImageSlotIndex = index;
        }
        if (preview) {
            mPreviewDiff = diff;
            return true;
        }

        putFilledPhoto(element, photo);

        selectedPage.setDiff(diff);
        selectedPage.setState(1);
        selectedPage.setLastModifiedTime(System.currentTimeMillis());
        selectedPage.setLastModifiedUser(DataCenter.getAccountStorage().getAccount().getUid());

        element.setMd5(photoInfo.getMd5());
        element.setPath(photoInfo.getPath());
        element.setLocalWidth(photoInfo.getWidth());
        element.setLocalHeight(photoInfo.getHeight());
        element.setEdited(1);
        if (dateLabelElement != null) {
            String date = DateUtils2.formatDateOrDefault(photoInfo.getTime(), dateLabelElement.getFormat());
            dateLabelElement.setMd5(date);
            dateLabelElement.setEdited(1);
        }
        return true;
    }

    /**
     * Prefers the order's default album id and falls back to its album id when that is empty.
     */
    public String getAlbumGroup() {
        if (!TextUtils.isEmpty(data.getDefaultAlbumId())) {
            return data.getDefaultAlbumId();
        }
        return data.getAlbumId();
    }

    public String getAlbumId() {
        return data.getAlbumId();
    }

    /**
     * Falls back to type 6 when the order has no album type.
     */
    public int getAlbumType() {
        return data.getAlbumType() == null ? 6 : data.getAlbumType();
    }

    public String getChildId() {
        return data.getUserId();
    }

    public String getChildName() {
        return data.getUserName();
    }

    public String getClassId() {
        return album != null ? album.getAlbumId() : "";
    }

    public String getDefaultAlbumId() {
        return data.getDefaultAlbumId();
    }

    public Map<String, QueryOrderItem.DiffItem> getDiffMap() {
        return data.getDiff();
    }

    /**
     * Counts the image slots marked edited on the selected page; the count is 0 when no page or
     * album is loaded, because the cached list is then empty.
     */
    public int getEditedImageElementCount() {
        int count = 0;
        List<ElementRelationInfo> list = getImageElements();
        for (ElementRelationInfo element : list) {
            if (element.isEdited()) {
                count++;
            }
        }
        return count;
    }

    public int getEditedLabelElementCount() {
        int count = 0;
        List<ElementRelationInfo> labels = getLabelElements();
        for (ElementRelationInfo label : labels) {
            if (label.isEdited()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns null for an index past the end; the index must not be negative.
     */
    public ElementRelationInfo getImageElementAt(int index) {
        List<ElementRelationInfo> images = getImageElements();
        if (index >= images.size()) {
            return null;
        }
        return images.get(index);
    }

    public int getImageElementCount() {
        return getImageElements().size();
    }

    public List<ElementRelationInfo> getImageElements() {
        this.initSelectedElementsIfNeeded();
        return mImageElements;
    }

    public int getImageSlotAutoSelected() {
        return mAutoSelectedImageSlotIndex;
    }

    public int getImageSlotSelected() {
        return mSelectedImageSlotIndex;
    }

    /**
     * Returns 0 before the album is loaded; otherwise returns the album's index of the selected
     * page.
     */
    public int getIndexInVisiblePages() {
        if (!isInitialized()) {
            return 0;
        }
        return album.indexOfPage(selectedPage);
    }

    public QueryOrderItem getItemData() {
        return data;
    }

    public ElementRelationInfo getLabelElementAt(int index) {
        List<ElementRelationInfo> labels = getLabelElements();
        if (index >= labels.size()) {
            return null;
        }
        return labels.get(index);
    }

    public int getLabelElementCount() {
        return getLabelElements().size();
    }

    /**
     * Returns a label only when the page id matches the selected page and both element ids match.
     */
    public ElementRelationInfo getLabelElementWithIds(String pageId, String elementId, String childElementId) {
        if (!TextUtils.equals(pageId, getPageId())) {
            return null;
        }
        List<ElementRelationInfo> labels = getLabelElements();
        for (ElementRelationInfo label : labels) {
            if (TextUtils.equals(elementId, label.getElementId())
                    && TextUtils.equals(childElementId, label.getChildElementId())) {
                return label;
            }
        }
        return null;
    }

    public List<ElementRelationInfo> getLabelElements() {
        this.initSelectedElementsIfNeeded();
        return mLabelElements;
    }

    /**
     * Returns the first slot that AlbumBuilder.hasContent reports as empty. It returns -1, and
     * logs an error, when there are no slots or every slot is filled.
     */
    public int getNextAvailImageSlotIndex() {
        List<ElementRelationInfo> list = getImageElements();
        if (CollectionUtils.isEmpty(list)) {
            Log.error(TAG, "Weird, image elements is empty.");
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            if (!AlbumBuilder.hasContent(list.get(i))) {
                return i;
            }
        }
        Log.error(TAG, "Weird, empty image slot not found.");
        return -1;
    }

    public String getOrderId() {
        return data.getOrderId();
    }

    /**
     * Searches every page of the album, not just the selected one, by database row id; returns
     * null without an album or a match.
     */
    public PageRelationInfo getPageByRowId(long rowId) {
        if (album == null) {
            return null;
        }
        for (PageRelationInfo page : album.getPages()) {
            if (page.getRowId() == rowId) {
                return page;
            }
        }
        return null;
    }

    public String getPageId() {
        if (selectedPage != null) {
            return selectedPage.getPageId();
        }
        return "";
    }

    /**
     * Returns -1 when no page is selected.
     */
    public long getPageRowId() {
        return selectedPage != null ? selectedPage.getRowId() : -1L;
    }

    public List<ElementRelationInfo> getPendingUpdateElements() {
        return mPendingUpdateElements;
    }

    public String getPreviewDiff() {
        return mPreviewDiff;
    }

    /**
     * The date label for an image slot is the label of type 105 that shares the slot's element id;
     * the first match wins.
     */
    public ElementRelationInfo getRelatedDateLabelElement(ElementRelationInfo element) {
        if (element == null) {
            return null;
        }
        List<ElementRelationInfo> labels = getLabelElements();
        for (ElementRelationInfo label : labels) {
            if (label.getType() == 105
                    && TextUtils.equals(label.getElementId(), element.getElementId())) {
                return label;
            }
        }
        return null;
    }

    public int getSelectedImageSlotIndex() {
        return mSelectedImageSlotIndex;
    }

    public String getSheetId() {
        if (selectedPage != null) {
            return selectedPage.getSheetId();
        }
        return "";
    }

    public String getUid() {
        return album != null ? album.getRootDir() : "";
    }

    /**
     * State 1 is what the fill and reset methods set after changing the page diff.
     */
    public boolean hasUnSavedData() {
        return selectedPage != null? selectedPage.getState() == 1 : false;
    }

    /**
     * Counts a slot as filled when it has either an MD5 or a local path, which is the same pair of
     * fields that cancelFilledPhotoOfElement clears.
     */
    public boolean isImageElementFilled(int index) {
        List<ElementRelationInfo> photoElements = getImageElements();
        if (selectedPage == null || photoElements == null || index < 0 || index >= photoElements.size()) {
            return false;
        }
        ElementRelationInfo element = photoElements.get(index);
        return !TextUtils.isEmpty(element.getMd5()) || !TextUtils.isEmpty(element.getLocalPath());
    }

    public boolean isImageSlotSelected(int index) {
        return index >= 0 && mSelectedImageSlotIndex == index;
    }

    public boolean isInitialized() {
        return album != null;
    }

    public boolean isLabelElementInAlbum(ElementRelationInfo label) {
        List<ElementRelationInfo> labels = getLabelElements();
        // The label must be in the selected page's list, as decided by equals.
        return labels != null && labels.contains(label);
    }

    public boolean isPageChanged() {
        return mPageChanged;
    }

    public boolean isPhotosReselected() {
        return mIsPhotosReselected;
    }

    /**
     * Takes the first image slot that shares the label's element id, but only on the selected
     * page.
     */
    public boolean isRelatedImageElementFilled(ElementRelationInfo label) {
        if (!TextUtils.equals(label.getPageId(), getPageId())) {
            return false;
        }
        List<ElementRelationInfo> images = getImageElements();
        for (ElementRelationInfo image : images) {
            if (TextUtils.equals(label.getElementId(), image.getElementId())) {
                return AlbumBuilder.hasContent(image);
            }
        }
        return false;
    }

    /**
     * True only when a page is selected and it is not the album's first page.
     */
    public boolean isSelectedPageAvailable() {
        return selectedPage != null && album != null && selectedPage != album.getPageAt(0);
    }

    /**
     * The album is loaded only once. Without saved state it is built from resources and the next
     * page is chosen automatically; with saved state it is loaded from the database and the saved
     * page and slots are restored.
     */
    public void loadAndSelectNextAvailPage(AlbumOpenHelper openHelper, String userId, String dirPath, StateInfo stateInfo) {
        if (album == null) {
            if (stateInfo == null) {
                loadAlbumFromResource(openHelper, userId, dirPath);
            } else {
                loadAlbumFromDB(openHelper, userId, dirPath);
            }
        }
        // Loading can yield no album; the failure is logged and no page is selected.
        if (album == null) {
            Log.errorFormat(TAG, "Load album failed, albumId: %s, orderId: %s", getAlbumId(), getOrderId());
            return;
        }
        if (stateInfo == null) {
            selectNextAvailPage();
        } else {
            selectNewPageByStateInfo(stateInfo);
        }
    }

    /**
     * Returns the album's record count, or 0 when no album is loaded.
     */
    public int saveChangedDataToDB() {
        return album == null ? 0 : album.countRecords();
    }

    /**
     * Switching to a different counted page marks the page as changed, reloads the element lists
     * and clears both slot indices. Selecting the current page, or an index with no page, changes
     * nothing.
     */
    public void selectNewPageByIndex(int index) {
        if (!this.isInitialized()) {
            return;
        }
        PageRelationInfo newPage = album.getCountedPageAt(index);
        if (newPage != null && newPage != selectedPage) {
            this.setPageChanged(true);
            selectedPage = newPage;
            resetSelectedElements();
            mAutoSelectedImageSlotIndex = -1;
            mSelectedImageSlotIndex = -1;
        }
    }

    /**
     * Selects the first image slot whose element id matches the other element's. It returns false
     * when there is no match or that slot is already selected, so callers can skip a redraw.
     */
    public boolean selectRelatedImageElement(ElementRelationInfo other) {
        List<ElementRelationInfo> images = getImageElements();
        int index = 0;
        for (ElementRelationInfo image : images) {
            if (TextUtils.equals(other.getElementId(), image.getElementId())) {
                if (index == mSelectedImageSlotIndex) {
                    return false;
                }
                mSelectedImageSlotIndex = index;
                return true;
            }
            index++;
        }
        return false;
    }

    public void setAvatar(final BaseImageView view) {
        // Defers loading through the view's message queue, so the request reads the view's width
        // and height later than this call.
        view.post(() -> loadAvatar(view));
    }

    /**
     * Out-of-range indices are logged and ignored, leaving the current selection in place.
     */
    public void setImageSlotSelected(int index) {
        if (index < 0 || index >= getImageElementCount()) {
            Log.errorFormat(TAG, "Weird, select wrong image slot: %d while slots count: ", index, getImageElementCount());
            return;
        }
        mSelectedImageSlotIndex = index;
    }

    /**
     * Nothing is loaded when index has no element.
     */
    public void setImageSlotView(final BaseImageView view, int index) {
        ElementRelationInfo element = getImageElementAt(index);
        if (element == null) {
            return;
        }
        view.post(() -> loadImageSlot(view, element));
    }

    public void setItemData(QueryOrderItem item) {
        this.data = item;
    }

    /**
     * The MD5 field holds a label's text, as fillLabelElements stores it there. When it is empty
     * the hint is shown, and then the path.
     */
    public void setLabelSlotView(TextView view, int index) {
        ElementRelationInfo element = getLabelElementAt(index);
        if (element == null) {
            return;
        }
        String text = element.getMd5();
        if (TextUtils.isEmpty(text)) {
            text = element.getHint();
        }
        if (TextUtils.isEmpty(text)) {
            text = element.getPath();
        }
        view.setText(text);
    }

    public void setPageChanged(boolean pageChanged) {
        this.mPageChanged = pageChanged;
    }

    public void setPhotosReSelected(boolean selected) {
        this.mIsPhotosReselected = selected;
    }

    public void setPreviewAvatar(final BaseImageView view) {
        view.post(() -> loadPreviewAvatar(view));
    }

    public void setShowEditedContent(boolean showEditedContent) {
        this.mShowEditedContent = showEditedContent;
    }

    /**
     * Snapshot used to restore a page and its slot selection through loadAndSelectNextAvailPage.
     */
    public static class StateInfo implements Parcelable {

        public String orderId;
        public String pageId;

        public int autoSelectedIndex;
        public int selectedIndex;

        /**
         * Copies the item's current order id, page id and both slot indices; an item without a
         * selected page gives page id "".
         */
        public StateInfo(AlbumPageItem albumPageItem) {
            this.autoSelectedIndex = -1;
            this.selectedIndex = -1;

            this.orderId = albumPageItem.getOrderId();
            this.pageId = albumPageItem.getPageId();
            this.autoSelectedIndex = albumPageItem.getImageSlotAutoSelected();
            this.selectedIndex = albumPageItem.getImageSlotSelected();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Field order must match the Parcel constructor below, which reads the values back in the
         * same sequence.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.orderId);
            dest.writeString(this.pageId);
            dest.writeInt(this.autoSelectedIndex);
            dest.writeInt(this.selectedIndex);
        }

        protected StateInfo(Parcel in) {
            this.orderId = in.readString();
            this.pageId = in.readString();
            this.autoSelectedIndex = in.readInt();
            this.selectedIndex = in.readInt();
        }

        public static final Creator<StateInfo> CREATOR = new Creator<StateInfo>() {
            @Override
            public StateInfo createFromParcel(Parcel source) {
                return new StateInfo(source);
            }

            @Override
            public StateInfo[] newArray(int size) {
                return new StateInfo[size];
            }
        };
    }
}
