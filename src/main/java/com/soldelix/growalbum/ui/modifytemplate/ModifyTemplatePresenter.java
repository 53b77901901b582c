/*
 * Backs a screen that swaps the layout template of one album page. loadLayouts runs on a
 * ThreadManager worker: it finds the page in the album by page id, keeps the tagged layouts that
 * fit the page, fills layoutInfos and layoutIds, and picks a selected layout. updateAvatar
 * rebuilds elementRelationInfos for the selected layout, carrying old images and labels over by
 * group order, and renders a preview into templateData. modifyTemplate then sets the layout on the
 * album page, saves the album JSON, and replaces the page's element and page rows using
 * templateData and elementRelationInfos, so updateAvatar should run first. Results reach the view
 * through runnables given to postIfViewAlive, each of which checks getView() for null.
 */
package com.soldelix.growalbum.ui.modifytemplate;

import android.graphics.RectF;
import android.util.SparseArray;

import com.soldelix.bizalbum.model.SingleDetailItem;
import com.soldelix.growalbum.model.TextErrorItem;
import com.soldelix.tonot.common.core.AccountStorage;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.libmediaeffect.album.LQAlbum;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumElement;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumImage;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumLabel;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPage;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPageLayout;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumResLayout;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumSheet;
import com.soldelix.tonot.libmediaeffect.page.LQPageImage;
import com.soldelix.tonot.libmediaeffect.page.LQPageLabel;
import com.soldelix.tonot.libmediaeffect.widgets.LQImageGroup;
import com.soldelix.tonot.libmediaeffect.widgets.LQImageItem;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.Logger2;

import app.data.local.AlbumLayoutInfo;
import app.album.label.TypeMappersKt;
import album.image.AlbumResourceItem;
import album.storage.ElementRelationDao;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;
import app.album.db.AlbumDatabaseManager;
import app.album.render.AlbumRenderManager;
import app.album.render.AlbumZipManager;
import album.batch.AlbumLayoutUtils;
import album.batch.AlbumUtils;
import album.batch.AlbumZipUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ModifyTemplatePresenter extends BasePresenter<ModifyTemplateView> {
    /**
     * True while an updateAvatar job is in flight. The success runnable and postAvatarError's
     * runnable both clear it, so a second rebuild cannot start until the first one has reported
     * back.
     */
    private boolean avatarUpdating;

    /**
     * Element rows rebuilt by updateAvatar for the selected layout. modifyTemplate copies them
     * into the page item and writes them to the element table. The getter returns this live list,
     * so caller edits change what gets saved.
     */
    private final ArrayList<ElementRelationInfo> elementRelationInfos;
    /**
     * Defaults to 4. loadLayouts passes it to isBitSet, and a layout passes the filter only when
     * that check succeeds for this count.
     */
    private int imageCount;

    /**
     * Page being edited. updateAvatar and modifyTemplate post an error when it is null. Every
     * worker job re-reads it and does nothing when it is null.
     */
    private SingleDetailItem info;

    /**
     * Distinct getTag values of the accepted layouts, in the order they were first seen.
     */
    private final ArrayList<String> layoutIds;

    /**
     * Layouts accepted by loadLayouts, in findTagged order. The first entry is the fallback
     * selection when no layout matches the page's current layout.
     */
    private final ArrayList<AlbumLayoutInfo> layoutInfos;
    /**
     * Starts at -1. In this class it is only read and written through its accessors.
     */
    private int layoutIndex;
    private boolean modifying;
    private int position;

    /**
     * Uid looked up in the account entity table during loadLayouts. When no entity matches, the
     * school uid passed to isVisibleToSchool is "".
     */
    private String schoolId;

    /**
     * Layout the page will be switched to. Its getUnPath is the source for every
     * LQAlbumResLayout.load in this class.
     */
    private AlbumLayoutInfo selectedAlbumLayout;

    /**
     * Compared with the selected layout's tag id in updateAvatar. Old images and labels carry over
     * only when the two are equal.
     */
    private String selectedTagId;
    private int sheetIndex;

    /**
     * Render result from updateAvatar. modifyTemplate stores it as the page diff, and it stays
     * null until a rebuild has run.
     */
    private String templateData;

    public ModifyTemplatePresenter(ModifyTemplateView mView) {
        super(mView);
        this.layoutIndex = -1;
        this.schoolId = "";
        this.selectedTagId = "";
        this.layoutInfos = new ArrayList<>();
        this.layoutIds = new ArrayList<>();
        this.elementRelationInfos = new ArrayList<>();
        // Same default as the field comment describes. The view may override it with setImageCount
        // before loadLayouts runs.
        this.imageCount = 4;
    }

    /**
     * Only notifies the view. It does not touch the modifying flag.
     */
    private final void postModifyError() {
        postIfViewAlive(new Runnable() {
            @Override
            public final void run() {
                ModifyTemplateView view = ModifyTemplatePresenter.this.getView();
                if (view != null) {
                    view.modifyTemplateError();
                }
            }
        });
    }

    /**
     * Clears avatarUpdating inside the posted runnable before telling the view, so updateAvatar
     * can be retried once the error has been delivered.
     */
    private final void postAvatarError() {
        postIfViewAlive(new Runnable() {
            @Override
            public final void run() {
                ModifyTemplatePresenter.this.setAvatarUpdating(false);
                ModifyTemplateView view = ModifyTemplatePresenter.this.getView();
                if (view != null) {
                    view.updateAvatarError();
                }
            }
        });
    }

    /**
     * Static entry point used by the anonymous runnables and callbacks to reach the private
     * postAvatarError.
     */
    public static final void notifyAvatarError(ModifyTemplatePresenter presenter) {
        presenter.postAvatarError();
    }

    /**
     * Static entry point for the private postModifyError, used from the worker runnable and its
     * exception callback.
     */
    public static final void notifyModifyError(ModifyTemplatePresenter presenter) {
        presenter.postModifyError();
    }

    /**
     * Used by loadLayouts' early returns. The view still receives loadSuccess, but with whatever
     * layout lists were already filled, which is empty after a fresh clear.
     */
    private final void postLoadSuccess() {
        postIfViewAlive(new Runnable() {
            @Override
            public final void run() {
                ModifyTemplateView view = ModifyTemplatePresenter.this.getView();
                if (view != null) {
                    view.loadSuccess();
                }
            }
        });
    }

    /**
     * Returns the live list, not a copy.
     */
    public final ArrayList<ElementRelationInfo> getElementRelationInfos() {
        return this.elementRelationInfos;
    }

    public final int getImageCount() {
        return this.imageCount;
    }

    public final String getSchoolId() {
        return this.schoolId;
    }

    public final ArrayList<AlbumLayoutInfo> getLayoutInfos() {
        return this.layoutInfos;
    }

    public final String getTemplateData() {
        return this.templateData;
    }

    public final ArrayList<String> getLayoutIds() {
        return this.layoutIds;
    }

    public final SingleDetailItem getInfo() {
        return this.info;
    }

    public final AlbumLayoutInfo getSelectedAlbumLayout() {
        return this.selectedAlbumLayout;
    }

    public final int getSheetIndex() {
        return this.sheetIndex;
    }

    public final int getLayoutIndex() {
        return this.layoutIndex;
    }

    public final int getPosition() {
        return this.position;
    }

    public final String getSelectedTagId() {
        return this.selectedTagId;
    }

    public final void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    public final void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public final void setTemplateData(String templateData) {
        this.templateData = templateData;
    }

    public final void setModifying(boolean modifying) {
        this.modifying = modifying;
    }

    public final void setAvatarUpdating(boolean avatarUpdating) {
        this.avatarUpdating = avatarUpdating;
    }

    public final void setInfo(SingleDetailItem singleDetailItem) {
        this.info = singleDetailItem;
    }

    public final void setSelectedAlbumLayout(AlbumLayoutInfo albumLayoutInfo) {
        this.selectedAlbumLayout = albumLayoutInfo;
    }

    public final void setSheetIndex(int sheetIndex) {
        this.sheetIndex = sheetIndex;
    }

    public final void setLayoutIndex(int layoutIndex) {
        this.layoutIndex = layoutIndex;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public final void setSelectedTagId(String selectedTagId) {
        this.selectedTagId = selectedTagId;
    }

    /**
     * The synchronized block only guards the check-and-set of avatarUpdating. The worker reads
     * presenter state through the getters without the lock. Exceptions are logged through
     * UpdateAvatarErrorCallback and then reported through postAvatarError, which clears the flag.
     */
    public final void updateAvatar() {
        synchronized (this) {
            if (this.avatarUpdating) {
                return;
            }
            // The missing-input error is posted while the lock is held, and avatarUpdating stays
            // false, so a later call can try again.
            if (this.info == null || this.selectedAlbumLayout == null) {
                postAvatarError();
            } else {
                // The flag is set before the job is submitted and while the lock is still held, so
                // a concurrent call sees it and returns.
                this.avatarUpdating = true;
                ThreadManager.getInstance().execute(new Runnable() {
                    @Override
                    public final void run() {
                        SingleDetailItem detailItem = ModifyTemplatePresenter.this.getInfo();
                        if (detailItem != null) {
                            AlbumLayoutInfo selectedAlbumLayout = ModifyTemplatePresenter.this.getSelectedAlbumLayout();
                            // The selection is re-read on the worker, because it may have changed
                            // since the check under the lock. A null selection passes a null path
                            // to load.
                            LQAlbumResLayout layout = LQAlbumResLayout.load(selectedAlbumLayout != null ? selectedAlbumLayout.getUnPath() : null);
                            if (layout == null) {
                                Logger2.warn("ModifyTemplatePresenter", "load ----> is null");
                                ModifyTemplatePresenter.notifyAvatarError(ModifyTemplatePresenter.this);
                                return;
                            }
                            // Inflated from the page's current data. Its items, looked up by child
                            // element id, decide which stored rows are carried over and supply
                            // backgrounds and face rectangles.
                            LQImageGroup oldGroup = AlbumLayoutUtils.INSTANCE.inflateGroup(detailItem.getPageInfo());
                            // Inflated from the new layout. createLabelItem receives it when it
                            // builds the title and label rows below.
                            LQImageGroup newGroup = AlbumZipUtils.INSTANCE.inflateImageGroup(layout);
                            if (newGroup == null) {
                                Logger2.warn("ModifyTemplatePresenter", "group ----> is null");
                                ModifyTemplatePresenter.notifyAvatarError(ModifyTemplatePresenter.this);
                                return;
                            }
                            ElementRelationDao elementDao = AlbumDatabaseManager.INSTANCE.getElementDao();
                            // Stored rows for exactly this page, selected by order, user, album,
                            // sheet and page ids.
                            List<ElementRelationInfo> storedElements = elementDao.findByPageKeys(detailItem.getOrderId(), detailItem.getPageInfo().getUserId(), detailItem.getAlbumId(), detailItem.getSheetId(), detailItem.getPageInfo().getPageId());
                            ArrayList<ElementRelationInfo> elementList = new ArrayList<>(storedElements);
                            // A LinkedHashMap keeps groups in the order their element id first
                            // appears. For example, rows with element ids A, A, B give {A: [a1,
                            // a2], B: [b1]}, and that order is what later pairs old groups with
                            // new elements.
                            LinkedHashMap<Object, ArrayList<ElementRelationInfo>> diffImageMap = new LinkedHashMap<>();
                            // If several type 114 rows exist, the last one's md5 wins.
                            String titleMd5 = "";
                            for (ElementRelationInfo element : elementList) {
                                // Type 3 entries are skipped; type 114 carries the md5 reused for the page title.
                                if (element.getType() == 3) {
                                    continue;
                                }
                                if (element.getType() == 114) {
                                    titleMd5 = element.getMd5();
                                    continue;
                                }
                                if (diffImageMap.containsKey(element.getElementId())) {
                                    ArrayList<ElementRelationInfo> group = diffImageMap.get(element.getElementId());
                                    if (group != null) {
                                        group.add(element);
                                    }
                                    continue;
                                }
                                ArrayList<ElementRelationInfo> group = new ArrayList<>();
                                group.add(element);
                                diffImageMap.put(element.getElementId(), group);
                            }
                            // Face rectangles of carried-over images, keyed by child element id,
                            // attached to their resource items before rendering.
                            HashMap<String, RectF> faceRects = new HashMap<>();
                            SparseArray<ArrayList<ElementRelationInfo>> diffImages = new SparseArray<>();
                            SparseArray<ArrayList<ElementRelationInfo>> diffLabels = new SparseArray<>();
                            String selectedTagId = ModifyTemplatePresenter.this.getSelectedTagId();
                            AlbumLayoutInfo currentLayout = ModifyTemplatePresenter.this.getSelectedAlbumLayout();
                            // When the tags differ, diffImages and diffLabels stay empty, and
                            // every rebuilt row starts unedited.
                            if (Objects.equals(selectedTagId, currentLayout != null ? currentLayout.getTagId() : null)) {
                                // Image groups and label groups are numbered separately, and a
                                // group that yields nothing takes no index. For example, groups A
                                // (images and labels), B (labels only) and C (images only) give
                                // diffImages {0: A, 1: C} and diffLabels {0: A, 1: B}.
                                int imageGroupIndex = 0;
                                int labelGroupIndex = 0;
                                for (Map.Entry<Object, ArrayList<ElementRelationInfo>> entry : diffImageMap.entrySet()) {
                                    Collection<ElementRelationInfo> value = entry.getValue();
                                    if (value != null && !value.isEmpty()) {
                                        ArrayList<ElementRelationInfo> images = new ArrayList<>();
                                        ArrayList<ElementRelationInfo> labels = new ArrayList<>();
                                        for (ElementRelationInfo element : entry.getValue()) {
                                            // A stored row survives only if the old inflated group
                                            // still has an item with its child element id. Rows
                                            // without one are dropped.
                                            if (oldGroup != null) {
                                                LQImageItem imageItem = oldGroup.findItem(element.getChildElementId());
                                                if (imageItem != null) {
                                                    if (element.isFullType()) {
                                                        String md5 = element.getMd5();
                                                        // An image row with no md5 takes the old item's
                                                        // background instead, so the image can still be
                                                        // carried over.
                                                        if (md5 == null || md5.length() == 0) {
                                                            element.setMd5(imageItem.getBackground());
                                                        }
                                                        images.add(element);
                                                        faceRects.put(element.getChildElementId(), imageItem.getFaceRect());
                                                    } else {
                                                        labels.add(element);
                                                    }
                                                }
                                            }
                                        }
                                        if (!images.isEmpty()) {
                                            diffImages.put(imageGroupIndex, images);
                                            imageGroupIndex++;
                                        }
                                        if (!labels.isEmpty()) {
                                            diffLabels.put(labelGroupIndex, labels);
                                            labelGroupIndex++;
                                        }
                                    }
                                }
                            }
                            // Cleared and refilled on the worker. A caller reading the list
                            // through the getter meanwhile sees it partly built.
                            ModifyTemplatePresenter.this.getElementRelationInfos().clear();
                            LQAlbumElement[] elements = layout.getElements();
                            // One index addresses both diffImages and diffLabels, so new element n
                            // reuses old image group n and old label group n.
                            int groupIndex = 0;
                            for (LQAlbumElement element : elements) {
                                ArrayList<ElementRelationInfo> elementInfos = new ArrayList<>();
                                ArrayList<ElementRelationInfo> oldImages = diffImages.get(groupIndex);
                                ArrayList<ElementRelationInfo> oldLabels = diffLabels.get(groupIndex);
                                int length = element.getImages().length;
                                // A lone background image with no labels is skipped before
                                // groupIndex is advanced, so it consumes no old group.
                                if (length == 1) {
                                    LQAlbumLabel[] labels = element.getLabels();
                                    if (labels == null || labels.length == 0) {
                                        LQPageImage image = element.getImages()[0];
                                        if (image.getContentType() == LQPageImage.ContentType.PageBackground) {
                                            continue;
                                        }
                                    }
                                }
                                // An element holding only a page-title label becomes a single
                                // title row. It reuses titleMd5 when one was found. The continue
                                // skips the groupIndex increment.
                                if (element.getLabels().length == 1) {
                                    LQAlbumImage[] images = element.getImages();
                                    if (images == null || images.length == 0) {
                                        LQPageLabel label = element.getLabels()[0];
                                        if (label.getContentType() == LQPageLabel.ContentType.PageTitle) {
                                            LQAlbumLabel titleLabel = element.getLabels()[0];
                                            ElementRelationInfo titleInfo = AlbumLayoutUtils.INSTANCE.createLabelItem(titleLabel, detailItem.getPageInfo(), element.getId(), 0, newGroup);
                                            if (titleMd5 != null && titleMd5.length() != 0) {
                                                titleInfo.setMd5(titleMd5);
                                                titleInfo.setEdited(1);
                                            }
                                            ModifyTemplatePresenter.this.getElementRelationInfos().add(titleInfo);
                                            continue;
                                        }
                                    }
                                }
                                LQAlbumImage[] images = element.getImages();
                                // Advances only when an old image is copied. With 2 old images and
                                // 3 new slots, slots 0 and 1 take the old md5 and path and are
                                // marked edited, while slot 2 stays fresh. Old images beyond the
                                // new slot count are dropped.
                                int imageIndex = 0;
                                for (int index = 0; index < images.length; index++) {
                                    LQAlbumImage image = element.getImages()[index];
                                    // Each new row carries the page keys, the element id, the
                                    // image id, its position within the element, and a type mapped
                                    // from the image.
                                    ElementRelationInfo imageInfo = new ElementRelationInfo(detailItem.getOrderId(), detailItem.getPageInfo().getUserId(), detailItem.getAlbumId(), detailItem.getSheetId(), detailItem.getPageInfo().getPageId(), element.getId(), image.getId(), index, TypeMappersKt.getType(image));
                                    if (oldImages != null && !oldImages.isEmpty() && oldImages.size() > imageIndex) {
                                        ElementRelationInfo oldImage = oldImages.get(imageIndex);
                                        imageInfo.setMd5(oldImage.getMd5());
                                        imageInfo.setPath(oldImage.getPath());
                                        imageInfo.setEdited(1);
                                        imageIndex++;
                                    }
                                    elementInfos.add(imageInfo);
                                }
                                LQAlbumLabel[] labels = element.getLabels();
                                boolean hasTitle = false;
                                int labelIndex = 0;
                                for (int index = 0; index < labels.length; index++) {
                                    LQAlbumLabel label = element.getLabels()[index];
                                    ElementRelationInfo labelInfo = AlbumLayoutUtils.INSTANCE.createLabelItem(label, detailItem.getPageInfo(), element.getId(), index, newGroup);
                                    // labelIndex advances whenever an old label exists at that
                                    // position, even when the types differ. A mismatched old label
                                    // is therefore used up without being copied.
                                    if (oldLabels != null && !oldLabels.isEmpty() && oldLabels.size() > labelIndex) {
                                        ElementRelationInfo oldLabel = oldLabels.get(labelIndex);
                                        if (oldLabel.getType() == labelInfo.getType()) {
                                            labelInfo.setMd5(oldLabel.getMd5());
                                            labelInfo.setEdited(1);
                                        }
                                        labelIndex++;
                                    }
                                    // An element whose labels include a title (type 114) does not
                                    // advance groupIndex, so the next element is paired with the
                                    // same old groups.
                                    if (labelInfo.getType() == 114) {
                                        hasTitle = true;
                                    }
                                    elementInfos.add(labelInfo);
                                }
                                if (!elementInfos.isEmpty()) {
                                    ModifyTemplatePresenter.this.getElementRelationInfos().addAll(elementInfos);
                                }
                                if (!hasTitle) {
                                    groupIndex++;
                                }
                            }
                            // Only rows marked edited become render resources. Unedited slots are
                            // left for the renderer to fill from the layout.
                            ArrayList<AlbumResourceItem> resourceItems = new ArrayList<>();
                            for (ElementRelationInfo element : ModifyTemplatePresenter.this.getElementRelationInfos()) {
                                if (element.getEdited() == 1) {
                                    String md5 = element.getMd5();
                                    int resourceFlag;
                                    if (md5 != null) {
                                        // Image entries whose md5 is shorter than 25 characters get flag 4.
                                        resourceFlag = element.isFullType() && md5.length() < 25 ? 4 : 0;
                                    } else {
                                        resourceFlag = 0;
                                    }
                                    // Only image entries pass a path. Label entries pass null.
                                    AlbumResourceItem resourceItem = new AlbumResourceItem(element.getChildElementId(), element.isFullType(), element.getMd5(), element.isFullType() ? element.getPath() : null, resourceFlag);
                                    RectF faceRect = faceRects.get(element.getChildElementId());
                                    if (faceRect != null) {
                                        resourceItem.setRect(faceRect);
                                    }
                                    resourceItems.add(resourceItem);
                                }
                            }
                            TextErrorItem errorItem = new TextErrorItem();
                            String pageId = detailItem.getPageInfo().getPageId();
                            AlbumLayoutInfo renderLayout = ModifyTemplatePresenter.this.getSelectedAlbumLayout();
                            // The renderer's return value becomes templateData, and errorItem
                            // receives an element map filled by the renderer.
                            ModifyTemplatePresenter.this.setTemplateData(AlbumRenderManager.INSTANCE.renderPageWithResources(detailItem.getOrderId(), pageId, resourceItems, renderLayout != null ? renderLayout.getUnPath() : null, errorItem));
                            Map elementMap = errorItem.getElementMap();
                            // Each row whose child element id appears in the map gets that md5 and
                            // is reset to unedited, so modifyTemplate saves it that way.
                            if (elementMap != null && !elementMap.isEmpty()) {
                                for (ElementRelationInfo element : ModifyTemplatePresenter.this.getElementRelationInfos()) {
                                    String md5 = (String) errorItem.getElementMap().get(element.getChildElementId());
                                    if (md5 != null) {
                                        element.setMd5(md5);
                                        element.setEdited(0);
                                    }
                                }
                            }
                            // Success clears avatarUpdating on the posted runnable, matching the
                            // error path.
                            ModifyTemplatePresenter.this.postIfViewAlive(new Runnable() {
                                @Override
                                public final void run() {
                                    ModifyTemplatePresenter.this.setAvatarUpdating(false);
                                    ModifyTemplateView view = ModifyTemplatePresenter.this.getView();
                                    if (view != null) {
                                        view.updateAvatarSuccess();
                                    }
                                }
                            });
                        }
                    }
                }, new ThreadManager.ExceptionCallback() {
                    // Logs through the shared callback, then posts the avatar error, which also
                    // clears avatarUpdating.
                    @Override
                    public final void onError(Exception exc) {
                        UpdateAvatarErrorCallback.INSTANCE.onError(exc);
                        ModifyTemplatePresenter.notifyAvatarError(ModifyTemplatePresenter.this);
                    }
                });
            }
        }
    }

    /**
     * Returns at once while modifying is true. The flag is set before the job is submitted, and in
     * this class only setModifying sets it back.
     */
    public final void modifyTemplate() {
        if (this.modifying) {
            return;
        }
        if (this.selectedAlbumLayout == null || this.info == null) {
            postModifyError();
        } else {
            this.modifying = true;
            ThreadManager.getInstance().execute(new Runnable() {
                @Override
                public final void run() {
                    SingleDetailItem detailItem = ModifyTemplatePresenter.this.getInfo();
                    if (detailItem != null) {
                        // A missing album path, missing album, or unfound page is only logged, and
                        // the view gets no callback in those cases.
                        String albumPath = AlbumZipManager.getInstance().getAlbumPath(detailItem.getOrderId());
                        if (albumPath == null) {
                            Logger2.errorWithArgs("ModifyTemplatePresenter", "album Item is null", detailItem.getOrderId());
                            return;
                        }
                        LQAlbum album = AlbumUtils.loadAlbum(albumPath);
                        if (album == null) {
                            Logger2.error("ModifyTemplatePresenter", "album is null");
                            return;
                        }
                        AlbumLayoutInfo selectedAlbumLayout = ModifyTemplatePresenter.this.getSelectedAlbumLayout();
                        Boolean bool = null;
                        // This load and inflate only check that the layout is usable. The inflated
                        // group is not used afterwards.
                        LQAlbumResLayout layout = LQAlbumResLayout.load(selectedAlbumLayout != null ? selectedAlbumLayout.getUnPath() : null);
                        if (layout == null) {
                            Logger2.warn("ModifyTemplatePresenter", "load ----> is null");
                            ModifyTemplatePresenter.notifyModifyError(ModifyTemplatePresenter.this);
                            return;
                        }
                        LQImageGroup inflateImageGroup = AlbumZipUtils.INSTANCE.inflateImageGroup(layout);
                        if (inflateImageGroup == null) {
                            Logger2.warn("ModifyTemplatePresenter", "group ----> is null");
                            ModifyTemplatePresenter.notifyModifyError(ModifyTemplatePresenter.this);
                            return;
                        }
                        LQAlbumPage page = null;
                        // The inner break only leaves the current sheet, and the outer loop keeps
                        // scanning. If page ids repeat across sheets, the last match is used.
                        for (LQAlbumSheet sheet : album.getSheets()) {
                            if (sheet != null) {
                                int size = sheet.getPages().size();
                                for (int i = 0; i < size; i++) {
                                    LQAlbumPage candidate = (LQAlbumPage) sheet.getPages().get(i);
                                    if (Objects.equals(detailItem.getPageInfo().getPageId(), candidate.getId())) {
                                        page = candidate;
                                        break;
                                    }
                                }
                            }
                        }
                        if (page == null) {
                            Logger2.error("ModifyTemplatePresenter", "page is null");
                            return;
                        }
                        AlbumLayoutInfo selectedAlbumLayout2 = ModifyTemplatePresenter.this.getSelectedAlbumLayout();
                        // The layout is loaded again, and this fresh instance is the one handed to
                        // page.setLayout.
                        LQAlbumResLayout layout2 = LQAlbumResLayout.load(selectedAlbumLayout2 != null ? selectedAlbumLayout2.getUnPath() : null);
                        if (layout2 == null) {
                            Logger2.warn("ModifyTemplatePresenter", "group ----> is null");
                            ModifyTemplatePresenter.notifyModifyError(ModifyTemplatePresenter.this);
                            return;
                        }
                        if (page != null) {
                            bool = page.setLayout(layout2);
                        }
                        // A null or false result from setLayout falls through to the modify error
                        // at the end.
                        if (bool != null && bool) {
                            AlbumLayoutUtils albumLayoutUtils = AlbumLayoutUtils.INSTANCE;
                            PageRelationInfo pageInfo = detailItem.getPageInfo();
                            // Writes the changed album back to albumPath. If it fails, the error
                            // is posted before the database is touched.
                            if (!albumLayoutUtils.saveAlbumJson(album, pageInfo, albumPath)) {
                                Logger2.warn("ModifyTemplatePresenter", "encodeSuccess ----> is null");
                                ModifyTemplatePresenter.notifyModifyError(ModifyTemplatePresenter.this);
                                return;
                            }
                            // Becomes null when updateAvatar never completed for this selection.
                            detailItem.getPageInfo().setDiff(ModifyTemplatePresenter.this.getTemplateData());
                            // A copy is stored, so later rebuilds of elementRelationInfos do not
                            // change the saved item.
                            detailItem.setElementRelationInfos(new ArrayList<>(ModifyTemplatePresenter.this.getElementRelationInfos()));
                            AlbumDatabaseManager databaseManager = AlbumDatabaseManager.INSTANCE;
                            // The old rows are deleted before the new ones are inserted, so the
                            // page's element rows are replaced rather than merged.
                            databaseManager.getElementDao().deleteByPage(detailItem.getPageInfo());
                            databaseManager.getElementDao().insertAll(detailItem.getElementRelationInfos(), -1);
                            // Persists the page row, including the new diff.
                            databaseManager.getPageDao().update(detailItem.getPageInfo());
                            ModifyTemplatePresenter.this.postIfViewAlive(new Runnable() {
                                @Override
                                public final void run() {
                                    ModifyTemplateView view = ModifyTemplatePresenter.this.getView();
                                    if (view != null) {
                                        view.modifyTemplateSuccess();
                                    }
                                }
                            });
                            return;
                        }
                        Logger2.warn("ModifyTemplatePresenter", "pageSuccess ----> is null");
                        ModifyTemplatePresenter.notifyModifyError(ModifyTemplatePresenter.this);
                    }
                }
            }, new ThreadManager.ExceptionCallback() {
                @Override
                public final void onError(Exception exc) {
                    // Any exception from the job is logged, then reported to the view as a modify
                    // error.
                    Logger2.warn("ModifyTemplatePresenter", "doneerror " + exc);
                    ModifyTemplatePresenter.notifyModifyError(ModifyTemplatePresenter.this);
                }
            });
        }
    }

    /**
     * Both lists are cleared on the calling thread before the job runs. The selection is not
     * reset, so a layout selected earlier survives unless a match replaces it.
     */
    public final void loadLayouts() {
        this.layoutInfos.clear();
        this.layoutIds.clear();
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                boolean idEmpty;
                boolean noLayouts;
                // Read before the info check, so it runs even when no page is set.
                List<AlbumLayoutInfo> allAlbumLayoutInfos = DataCenter.getSettingStore().findTagged();
                SingleDetailItem detailItem = ModifyTemplatePresenter.this.getInfo();
                // With no page item, the whole filter is skipped and loadSuccess arrives with
                // empty lists.
                if (detailItem != null) {
                    String albumPath = AlbumZipManager.getInstance().getAlbumPath(detailItem.getOrderId());
                    if (albumPath == null) {
                        Logger2.errorWithArgs("ModifyTemplatePresenter", "album Item is null", detailItem.getOrderId());
                        ModifyTemplatePresenter.this.postLoadSuccess();
                        return;
                    }
                    LQAlbum album = AlbumUtils.loadAlbum(albumPath);
                    if (album == null) {
                        Logger2.error("ModifyTemplatePresenter", "album is null");
                        ModifyTemplatePresenter.this.postLoadSuccess();
                        return;
                    }
                    LQAlbumPage page = null;
                    boolean found = false;
                    // The found flag stops the outer loop after the first match, so the first
                    // matching page across sheets is used.
                    for (LQAlbumSheet sheet : album.getSheets()) {
                        if (found) {
                            break;
                        }
                        if (sheet != null) {
                            int size = sheet.getPages().size();
                            for (int i = 0; i < size; i++) {
                                LQAlbumPage candidate = (LQAlbumPage) sheet.getPages().get(i);
                                if (Objects.equals(detailItem.getPageInfo().getPageId(), candidate.getId())) {
                                    page = candidate;
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (page == null) {
                        Logger2.error("ModifyTemplatePresenter", "page is null");
                        ModifyTemplatePresenter.this.postLoadSuccess();
                        return;
                    }
                    AccountStorage accStg = DataCenter.getAccountStorage();
                    EntityInfo schoolEntity = accStg.getEntityDao().findByUid(ModifyTemplatePresenter.this.getSchoolId());
                    // An entity lookup that finds nothing leaves the school uid as "".
                    String uid = schoolEntity != null ? schoolEntity.getUid() : "";
                    Iterator<AlbumLayoutInfo> it = allAlbumLayoutInfos.iterator();
                    while (it.hasNext()) {
                        AlbumLayoutInfo albumLayoutInfo = it.next();
                        String id = albumLayoutInfo.getId();
                        // Layouts with a null or empty id are skipped.
                        if (id == null || id.length() == 0) {
                            idEmpty = true;
                        } else {
                            idEmpty = false;
                        }
                        if (!idEmpty) {
                            LQAlbumResLayout layout = LQAlbumResLayout.load(albumLayoutInfo.getUnPath());
                            if (layout != null) {
                                AlbumLayoutUtils albumLayoutUtils = AlbumLayoutUtils.INSTANCE;
                                // A layout is accepted only when it matches the page, is visible
                                // to the school uid, and passes isBitSet for imageCount.
                                if (albumLayoutUtils.matchesPage(layout, page)
                                        && albumLayoutUtils.isVisibleToSchool(albumLayoutInfo, uid)
                                        && albumLayoutUtils.isBitSet(albumLayoutInfo, ModifyTemplatePresenter.this.getImageCount())) {
                                    String layoutId = albumLayoutInfo.getId();
                                    LQAlbumPageLayout pageLayout = page.getLayout();
                                    // Matching both id and version against the page's current
                                    // layout makes it the selection. When several match, the last
                                    // one wins.
                                    if (Objects.equals(layoutId, pageLayout.getId())) {
                                        int version = albumLayoutInfo.getVersion();
                                        LQAlbumPageLayout pageLayout2 = page.getLayout();
                                        if (version == pageLayout2.getVersion()) {
                                            ModifyTemplatePresenter.this.setSelectedAlbumLayout(albumLayoutInfo);
                                            ModifyTemplatePresenter modifyTemplatePresenter = ModifyTemplatePresenter.this;
                                            String tagId = albumLayoutInfo.getTagId();
                                            modifyTemplatePresenter.setSelectedTagId(tagId);
                                        }
                                    }
                                    // Tags are kept distinct, but every accepted layout is
                                    // appended to layoutInfos.
                                    if (!ModifyTemplatePresenter.this.getLayoutIds().contains(albumLayoutInfo.getTag())) {
                                        ModifyTemplatePresenter.this.getLayoutIds().add(albumLayoutInfo.getTag());
                                    }
                                    ModifyTemplatePresenter.this.getLayoutInfos().add(albumLayoutInfo);
                                }
                            }
                        }
                    }
                    // When nothing matched the page's current layout, the first accepted layout
                    // and its tag id become the selection.
                    if (ModifyTemplatePresenter.this.getSelectedAlbumLayout() == null) {
                        Collection<AlbumLayoutInfo> collection = ModifyTemplatePresenter.this.getLayoutInfos();
                        if (collection == null || collection.isEmpty()) {
                            noLayouts = true;
                        } else {
                            noLayouts = false;
                        }
                        if (!noLayouts) {
                            ModifyTemplatePresenter modifyTemplatePresenter = ModifyTemplatePresenter.this;
                            modifyTemplatePresenter.setSelectedAlbumLayout(modifyTemplatePresenter.getLayoutInfos().get(0));
                            ModifyTemplatePresenter modifyTemplatePresenter2 = ModifyTemplatePresenter.this;
                            AlbumLayoutInfo albumLayoutInfo2 = modifyTemplatePresenter2.getLayoutInfos().get(0);
                            modifyTemplatePresenter2.setSelectedTagId(albumLayoutInfo2.getTagId());
                        }
                    }
                }
                // The early returns for a missing album path, album or page post loadSuccess
                // themselves.
                ModifyTemplatePresenter.this.postIfViewAlive(new Runnable() {
                    // Reached whenever the job does not return early, including when the page item
                    // is null.
                    @Override
                    public final void run() {
                        ModifyTemplateView view = ModifyTemplatePresenter.this.getView();
                        if (view != null) {
                            view.loadSuccess();
                        }
                    }
                });
            }
        }, LoadDataErrorCallback.INSTANCE);
    }
}
