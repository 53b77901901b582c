/*
 * Turns an album file into page and element records for one order, and answers queries about those
 * records. build loads an LQAlbum and may give photo-wall pages new layouts sized to the supplied
 * photos. It then walks every sheet and page, creating a PageRelationInfo per page and an
 * ElementRelationInfo per image and label. Pages that receive photos or text are rendered
 * offscreen through an LQEffectSurface scene to produce the widget diff string stored on the page
 * record. The pages and elements lists, plus the per-page index elementsByKey, are the shared
 * state that loadFromDb, saveToDb and the page-selection queries all read or replace. Set the
 * order, owner, photo and text fields before build, because the records copy them; selectNextPage
 * returns null until a build has succeeded.
 */
package app.album.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.TextUtils;

import com.soldelix.bizalbum.model.FontItem;
import com.soldelix.growalbum.model.PageRenderInfo;
import com.soldelix.growalbum.model.QueryOrderItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.IoUtils;
import com.soldelix.tonot.libmediaeffect.LQEffectControl;
import com.soldelix.tonot.libmediaeffect.LQEffectSurface;
import com.soldelix.tonot.libmediaeffect.album.LQAlbum;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumDivider;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumElement;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumImage;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumLabel;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPage;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPageBackground;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPageLayout;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumResBackground;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumResLayout;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumSheet;
import com.soldelix.tonot.libmediaeffect.album.diff.LQAlbumPageDiff;
import com.soldelix.tonot.libmediaeffect.album.scene.LQAlbumBackgroundImageReader;
import com.soldelix.tonot.libmediaeffect.album.scene.LQAlbumFontReader;
import com.soldelix.tonot.libmediaeffect.album.scene.LQAlbumPageSprite;
import com.soldelix.tonot.libmediaeffect.album.scene.LQAlbumScene;
import com.soldelix.tonot.libmediaeffect.faceImage.LQFaceImage;
import com.soldelix.tonot.libmediaeffect.faceImage.LQFaceImageReader;
import com.soldelix.tonot.libmediaeffect.album.scene.LQPageError;
import com.soldelix.tonot.libmediaeffect.widgets.LQTextItem;
import com.soldelix.tonot.libmediaeffect.widgets.diff.LQWidgetDiff;

import app.album.pack.FontPackManager;
import album.storage.ElementRelationDao;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationDao;
import album.storage.PageRelationInfo;
import album.image.AlbumResourceItem;
import app.album.db.AlbumDatabaseManager;
import app.album.db.AlbumOrderDao;
import album.batch.AlbumLayoutUtils;
import album.batch.AlbumZipUtils;
import app.album.label.EmojiFilter;
import app.album.label.TypeMappersKt;
import app.data.local.AlbumBackgroundInfo;
import app.data.local.AlbumLayoutInfo;
import com.winom.olog.Logger2;
import androidx.core.util.Pair;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instances order by sortKey and sortName through compareTo, so a list of builders can be sorted
 * directly.
 */
public class AlbumBuilder implements Comparable<AlbumBuilder> {
    private static final String TAG = "Album";
    private Context context;
    private String rootDir;
    /**
     * These three DAOs are filled once by initStores from AlbumDatabaseManager, which is pointed
     * at this builder's rootDir and albumId first.
     */
    private AlbumOrderDao pageStore;
    private ElementRelationDao albumDao;
    private PageRelationDao pageDao;

    private String orderId;
    private String ownerId;
    private String albumId;
    private String templateId;
    private String sortKey;
    private String sortName;
    /**
     * Starts at -1 in the constructor; nothing in this class reads it except getScale.
     */
    private float scale;
    private String remarkText;
    private String wishText;
    private String noteText;
    private String dateText;
    private int styleId;
    /**
     * Flat list of every element record, in the order the sheets, pages, elements and children
     * were walked during build, or as loaded by loadFromDb.
     */
    private List<ElementRelationInfo> elements = new ArrayList<>();
    /**
     * Page records in build order; addPageInfo sets each record's albumIndex to its position here,
     * which getPageAt relies on for its fast path.
     */
    private List<PageRelationInfo> pages = new ArrayList<>();
    /**
     * Pages whose layouts layoutClassmates replaced; fillTexts fills only these pages from
     * photoPaths, and any failure empties the list so every page is treated as ordinary.
     */
    private List<LQAlbumPage> albumPages = new ArrayList<>();
    /**
     * fillTexts consumes this list from the front, so each photo is placed at most once across all
     * photo-wall pages.
     */
    private List<String> photoPaths = new ArrayList<>();
    /**
     * Index from page id to that page's element records; created lazily by indexElement and set
     * back to null by loadFromDb before it is rebuilt.
     */
    private Map<String, List<ElementRelationInfo>> elementsByKey;

    private LQEffectSurface surface;
    private LQAlbum album;

    /**
     * Stored page diffs keyed by page id; findDiffItem reads it while the sheets are built.
     */
    private Map<String, QueryOrderItem.DiffItem> diffItems;

    /**
     * initStores runs here, so constructing a builder can re-initialize the shared database
     * manager for this albumId.
     */
    public AlbumBuilder(Context context, String path, String albumId) {
        this.context = context;
        this.rootDir = path;
        this.albumId = albumId;
        this.scale = -1f;
        initStores();
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOrderInfo(String orderId, String userId, String templateId) {
        this.orderId = orderId;
        this.ownerId = userId;
        this.templateId = templateId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public String getSortName() {
        return sortName;
    }

    public void setSortName(String sortName) {
        this.sortName = sortName;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public String getRemarkText() {
        return remarkText;
    }

    public void setRemarkText(String remarkText) {
        this.remarkText = remarkText;
    }

    public String getDateText() {
        return dateText;
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public String getRootDir() {
        return rootDir;
    }

    public void setStyleId(int styleId) {
        this.styleId = styleId;
    }

    public String getAlbumId() {
        return albumId;
    }

    /**
     * Skips every record of type 2, which pageTypeCode assigns to cover pages; isCountedPage is
     * narrower and skips type 2 only at position 1.
     */
    public int countPages() {
        int c = 0;
        if (!CollectionUtils.isEmpty(pages)) {
            for (PageRelationInfo value : pages) {
                if (value.getType() == 2) {
                    continue;
                }
                c++;
            }
        }
        return c;
    }

    /**
     * A file that fails to load is deleted and false is returned before diffItemMap is stored. Any
     * exception while laying out or building sheets leaves this.album null, so the call returns
     * false. The surface is stopped in all outcomes. New records are appended to the existing
     * lists rather than replacing them.
     */
    public boolean build(String filePath, Map<String, QueryOrderItem.DiffItem> diffItemMap) {
        LQAlbum album = loadAlbum(filePath);
        if (album == null) {
            removeFile(filePath);
            return false;
        }
        this.diffItems = diffItemMap;
        try {
            layoutClassmates(album);
            ArrayList<LQAlbumSheet> sheets = album.getSheets();
            for (int i = 0, size = sheets.size(); i < size; i++) {
                buildSheet(album, sheets.get(i), i);
            }
        } catch (Exception ex) {
            album = null;
        } finally {
            stopSurface();
        }
        this.album = album;
        return album != null;
    }

    /**
     * Fits the photo list onto the photo-wall pages. Every early exit clears albumPages, and the
     * pages then keep their template layouts. The steps are: find the pages, refuse if any has a
     * stored diff, split the photo count across the pages, then give each page a layout that holds
     * exactly its share.
     */
    private void layoutClassmates(LQAlbum album) {
        albumPages.clear();
        // With no photos there is nothing to place, so no page is treated as a photo wall.
        if (CollectionUtils.isEmpty(photoPaths)) {
            clearPages();
            return;
        }
        collectPhotoWallPages(album);
        // 检查数量
        if (CollectionUtils.isEmpty(albumPages)) {
            return;
        }
        // 检查使用
        if (!hasNoDiff(album)) {
            clearPages();
            return;
        }

        int[] divideResult = null;
        try {
            // Returns one photo count per photo-wall page, indexed like albumPages; for example, 7
            // photos over 2 pages could yield counts such as 4 and 3, which drive the layout
            // lookup below.
            divideResult = LQAlbumDivider.divideClassmatesPage(photoPaths.size(), albumPages.size());
        } catch (Exception ex) {
            Logger2.exception(TAG, " divideClassmatesPage error ", ex);
            clearPages();
            return;
        }
        // An empty result means the photos could not be divided, so the pages are left as they
        // are.
        if (divideResult.length == 0) {
            clearPages();
            return;
        }

        // 算数量
        for (int i = 0; i < albumPages.size(); i++) {
            LQAlbumPage page = albumPages.get(i);
            int count = divideResult[i];
            if (page != null && count != 0) {
                // 选模板
                List<AlbumLayoutInfo> list = DataCenter.getLayoutDao().findByPhotoCountSubTagAndType(count, "PhotoWall",
                        AlbumLayoutUtils.INSTANCE.albumTypeMask(styleId));
                if (CollectionUtils.isEmpty(list)) {
                    clearPages();
                    break;
                }

                // 加载资源
                LQAlbumResLayout resLayout = LQAlbumResLayout.load(list.get(0).getUnPath());
                if (resLayout == null) {
                    clearPages();
                    break;
                }
                // 替换模板
                boolean replace = page.setLayout(resLayout);
                if (!replace) {
                    clearPages();
                    break;
                }
            } else {
                Logger2.error(TAG, " page is null or count == 0");
                clearPages();
                break;
            }
        }
        // Runs even after a break, but persistPhotoWall returns at once when the list has been
        // cleared, so nothing is written after a failure.
        persistPhotoWall(album);
    }

    private void clearPages() {
        albumPages.clear();
    }

    /**
     * Saves the album with its replaced layouts as JSON under the order's album directory. The
     * PageRelationInfo passed along carries only the orderId. A missing directory or a failed save
     * clears albumPages, so fillTexts will not fill those pages with photos.
     */
    private void persistPhotoWall(LQAlbum album) {
        if (CollectionUtils.isEmpty(albumPages)) {
            return;
        }
        String dir = AlbumZipManager.getInstance().getAlbumPath(orderId);
        if (TextUtils.isEmpty(dir)) {
            clearPages();
            return;
        }
        PageRelationInfo pageInfo = new PageRelationInfo();
        pageInfo.setOrderId(orderId);
        if (!AlbumLayoutUtils.INSTANCE.saveAlbumJson(album, pageInfo, dir)) {
            clearPages();
        }
    }

    /**
     * Collects pages from all sheets, in order, whose layout template has tag "SpecialTemplate"
     * and sub-tag "PhotoWall". Layouts that findTemplate rejects are skipped.
     */
    private void collectPhotoWallPages(LQAlbum album) {
        for (LQAlbumSheet sheet : album.getSheets()) {
            ArrayList<LQAlbumPage> pages = sheet.getPages();
            for (int i = 0; i < pages.size(); i++) {
                LQAlbumPageLayout pageLayout = pages.get(i).getLayout();
                AlbumLayoutInfo templateInfo = findTemplate(pageLayout.getId(), pageLayout.getVersion());
                if (templateInfo != null)
                    if (TextUtils.equals(templateInfo.getTagId(), "SpecialTemplate")) {
                        if (TextUtils.equals(templateInfo.getSubTagId(), "PhotoWall")) {
                            albumPages.add(pages.get(i));
                        }
                    }
            }
        }
    }

    /**
     * Returns null for an unknown layout, for one with sdkVersion above 10, or for one not yet
     * unpacked; only a usable, unpacked layout is returned.
     */
    private AlbumLayoutInfo findTemplate(String id, int version) {
        AlbumLayoutInfo info = DataCenter.getLayoutDao().findByIdAndVersion(id, version);
        if (info == null) {
            return null;
        }
        if (info.getSdkVersion() > 10) {
            return null;
        }
        if (TextUtils.isEmpty(info.getUnPath())) {
            Logger2.warn(TAG, "layout not unpacked yet: " + id + " " + version);
            return null;
        }
        return info;
    }

    private void removeFile(String filePath) {
        IoUtils.deleteFile(filePath);
    }

    private LQAlbum loadAlbum(String filePath) {
        return LQAlbum.load(filePath);
    }

    /**
     * The pageStore null check keeps the database manager from being re-initialized if this is
     * called again. initialize runs only when the manager is not already current for this rootDir
     * and albumId.
     */
    private void initStores() {
        if (pageStore == null) {
            AlbumDatabaseManager instance = AlbumDatabaseManager.INSTANCE;
            if (!instance.isCurrent(this.rootDir, this.albumId)) {
                instance.initialize(this.albumId, true);
            }
            pageStore = instance.getAlbumDao();
            albumDao = instance.getElementDao();
            pageDao = instance.getPageDao();
        }
    }

    /**
     * 构建一个sheet
     */
    private void buildSheet(LQAlbum album, LQAlbumSheet sheet, int sheetIndex) throws Exception {
        ArrayList<LQAlbumPage> pages = sheet.getPages();
        for (int index = 0; index < pages.size(); index++) {
            LQAlbumPage page = pages.get(index);
            PageRenderInfo prepareInfo = new PageRenderInfo();
            prepareInfo.album = album;
            prepareInfo.sheet = sheet;
            prepareInfo.sheetIndex = sheetIndex;
            prepareInfo.page = page;
            prepareInfo.pageIndex = index;
            prepareInfo.layout = loadLayout(page);
            prepareInfo.background = loadBackground(album, sheet, sheetIndex, page, index);
            inflateLayoutGroup(prepareInfo);
            attachDiff(prepareInfo);
            addPageInfo(prepareInfo);
            collectElements(prepareInfo);
        }
    }

    private void inflateLayoutGroup(PageRenderInfo prepareInfo) {
        LQAlbumResLayout layout = prepareInfo.layout;
        if (layout != null) {
            prepareInfo.layoutGroup = AlbumZipUtils.INSTANCE.inflateImageGroup(layout);
        }
    }

    /**
     * Fails in three ways: no usable path (unknown layout, sdkVersion above 10, or not unpacked),
     * a path that does not exist on disk, or a file that does not parse. A file that does not
     * parse is deleted so it can be fetched again. It never returns null.
     */
    private LQAlbumResLayout loadLayout(LQAlbumPage page) throws Exception {
        LQAlbumPageLayout pageLayout = page.getLayout();
        String path = resolveLayoutPath(pageLayout.getId(), pageLayout.getVersion());
        if (TextUtils.isEmpty(path)) {
            throw new Exception("path is null Layout file not ready yet, id: " + pageLayout.getId()
                    + " version: " + pageLayout.getVersion());
        }
        if (!IoUtils.exists2(path)) {
            Logger2.warn(TAG, "layout not unpacked yet: " + pageLayout.getId() + " " + pageLayout.getVersion());
            throw new Exception("FileExist Layout file not ready yet, id: " + pageLayout.getId()
                    + " version: " + pageLayout.getVersion() + " path: " + path);
        }
        LQAlbumResLayout layout = LQAlbumResLayout.load(path);
        if (layout == null) {
            // Try to remove the bad file.
            removeFile(path);
            throw new Exception("Layout file corrupted: " + path);
        }
        return layout;
    }

    /**
     * Unlike findTemplate, this returns the unpacked path even when it is empty, after logging;
     * loadLayout then rejects the empty path.
     */
    private String resolveLayoutPath(String id, int version) {
        AlbumLayoutInfo info = DataCenter.getLayoutDao().findByIdAndVersion(id, version);
        if (info == null) {
            return null;
        }
        if (info.getSdkVersion() > 10) {
            return null;
        }
        if (TextUtils.isEmpty(info.getUnPath())) {
            Logger2.warn(TAG, "layout not unpacked yet: " + id + " " + version);
        }
        return info.getUnPath();
    }

    /**
     * Returns null when the page has no background. When it has one, a missing, unknown or
     * unparseable file throws, and an unparseable file is deleted first.
     */
    private LQAlbumResBackground loadBackground(LQAlbum album, LQAlbumSheet sheet, int sheetIndex, LQAlbumPage page,
                                                int pageIndex) throws Exception {
        LQAlbumResBackground background = null;
        LQAlbumPageBackground pageBg = page.getBackground();
        if (pageBg != null) {
            String path = resolveBackgroundPath(pageBg.getId(), pageBg.getVersion());
            if (TextUtils.isEmpty(path) || !IoUtils.exists2(path)) {
                throw new Exception("Background file not ready yet.");
            }
            background = LQAlbumResBackground.load(path);
            if (background == null) {
                // Try to remove the bad file.
                removeFile(path);
                throw new Exception("Background file corrupted..");
            }
        }
        return background;
    }

    /**
     * Returns null for an unknown background or one with sdkVersion above 10; otherwise returns
     * the unpacked path, which may still be empty.
     */
    private String resolveBackgroundPath(String id, int version) {
        AlbumBackgroundInfo info = DataCenter.getBackgroundDao().findByIdAndVersion(id, version);
        if (info == null) {
            return null;
        }
        if (info.getSdkVersion() > 10) {
            return null;
        }
        return info.getUnPath();
    }

    /**
     * Adds a record for every image child and then every label child of each element. The child's
     * index within its own array is its position. fillTexts runs only when the layout has at least
     * one element.
     */
    private void collectElements(PageRenderInfo pageInfo) {
        LQAlbumElement[] elements = pageInfo.layout.getElements();
        if (elements != null && elements.length > 0) {
            for (int j = 0; j < elements.length; j++) {
                LQAlbumElement element = elements[j];
                LQAlbumImage[] images = element.getImages();
                for (int n = 0, size = images.length; n < size; n++) {
                    addImageElement(pageInfo, element, images[n], n);
                }
                LQAlbumLabel[] labels = element.getLabels();
                for (int m = 0, size = labels.length; m < size; m++) {
                    addLabelElement(pageInfo, element, labels[m], m);
                }
            }
            fillTexts(pageInfo);
        }
    }

    /**
     * The map's initial capacity is the current page count. Records are grouped by their page id
     * in the order they arrive.
     */
    private void indexElement(ElementRelationInfo elementInfo) {
        if (elementsByKey == null)
            elementsByKey = new HashMap<>(pages.size());
        List<ElementRelationInfo> elementInfos = elementsByKey.get(elementInfo.getPageId());
        if (elementInfos == null) {
            elementInfos = new ArrayList<>();
            elementsByKey.put(elementInfo.getPageId(), elementInfos);
        }
        elementInfos.add(elementInfo);
    }

    /**
     * The base layout group is applied first with false, then the page's diff group with true. A
     * true result from the second call marks the element as edited. The record goes into both the
     * flat list and the per-page index.
     */
    private void addImageElement(PageRenderInfo pageInfo, LQAlbumElement element,
                                 LQAlbumImage image, int childIndex) {
        List<ElementRelationInfo> elementInfos = elements;
        ElementRelationInfo elementInfo = new ElementRelationInfo();
        elementInfo.setOrderId(orderId);
        elementInfo.setUserId(templateId);
        elementInfo.setAlbumId(ownerId);
        elementInfo.setSheetId(pageInfo.sheet.getId());
        elementInfo.setPageId(pageInfo.page.getId());
        elementInfo.setElementId(element.getId());
        elementInfo.setChildElementId(image.getId());
        elementInfo.setPosition(childIndex);
        elementInfo.setType(TypeMappersKt.getType(image));
        // The progress and blank states are stored by enum ordinal, so the saved values follow the
        // enum declaration order.
        elementInfo.setProgress(image.getProgress().ordinal());
        elementInfo.setBlank(image.getBlank().ordinal());
        AlbumZipUtils.INSTANCE.applyImageItemLayout(elementInfo, pageInfo.layoutGroup, false);
        boolean diff = AlbumZipUtils.INSTANCE.applyImageItemLayout(elementInfo, pageInfo.diffGroup, true);
        if (diff) {
            elementInfo.setEdited(1);
        }
        elementInfos.add(elementInfo);
        indexElement(elementInfo);
    }

    /**
     * Mirrors addImageElement for labels, and also stores the label's date format as text.
     */
    private void addLabelElement(PageRenderInfo pageInfo, LQAlbumElement element,
                                 LQAlbumLabel label, int childIndex) {
        List<ElementRelationInfo> elementInfos = elements;
        ElementRelationInfo elementInfo = new ElementRelationInfo();
        elementInfo.setOrderId(orderId);
        elementInfo.setUserId(templateId);
        elementInfo.setAlbumId(ownerId);
        elementInfo.setSheetId(pageInfo.sheet.getId());
        elementInfo.setPageId(pageInfo.page.getId());
        elementInfo.setElementId(element.getId());
        elementInfo.setChildElementId(label.getId());
        elementInfo.setPosition(childIndex);
        elementInfo.setType(TypeMappersKt.getType(label));
        elementInfo.setFormat(label.getDateFormat().toString());

        AlbumZipUtils.INSTANCE.applyTextItemLayout(elementInfo, pageInfo.layoutGroup, false);
        boolean diff = AlbumZipUtils.INSTANCE.applyTextItemLayout(elementInfo, pageInfo.diffGroup, true);
        if (diff) {
            elementInfo.setEdited(1);
        }
        elementInfos.add(elementInfo);
        indexElement(elementInfo);
    }

    /**
     * Fills a page with content and renders it. On a photo-wall page, each visible element not of
     * type 114 takes the next photo from photoPaths. On any other page, elements without an md5
     * get text by type: 101 date, 103 wish, 104 note, with emoji removed and empty results
     * skipped. When rendering yields a diff, each matching element gets the item's md5 and is
     * marked edited, and the page record is stamped as modified.
     */
    private void fillTexts(PageRenderInfo pageInfo) {
        List<ElementRelationInfo> elements = visibleElementsOf(pageInfo.pageInfo);
        if (elements.size() <= 0) {
            return;
        }
        List<AlbumResourceItem> items = new ArrayList<>();
        // A page counts as a photo wall only if layoutClassmates finished and kept it in
        // albumPages.
        if (albumPages.contains(pageInfo.page)) {
            for (ElementRelationInfo element : elements) {
                // Once the photo list runs out, the remaining elements on this and later pages
                // stay empty. For example, with 5 photos and a first page of 3 image elements, the
                // first page takes photos 0 to 2 and the next page gets the last 2.
                if (CollectionUtils.isEmpty(photoPaths)) {
                    continue;
                }
                if (element.getType() != 114) {
                    String photoPath = photoPaths.get(0);
                    if (!TextUtils.isEmpty(photoPath)) {
                        AlbumResourceItem item = new AlbumResourceItem(element.getChildElementId(),
                                false, photoPath, null, 0);
                        items.add(item);
                        // Removing the head moves the next photo to the front, which spreads the
                        // photos in order across the pages.
                        photoPaths.remove(0);
                    }
                }
            }
        } else {
            for (ElementRelationInfo element : elements) {
                if (!TextUtils.isEmpty(element.getMd5())) {
                    // An element that already holds an md5 keeps its content and is not
                    // overwritten with the default text.
                    continue;
                }
                String content = null;
                switch (element.getType()) {
                    case 101:
                        content = EmojiFilter.INSTANCE.removeEmoji(TextUtils.isEmpty(dateText) ? "" : dateText);
                        break;
                    case 103:
                        content = EmojiFilter.INSTANCE.removeEmoji(TextUtils.isEmpty(wishText) ? "" : wishText);
                        break;
                    case 104:
                        content = EmojiFilter.INSTANCE.removeEmoji(TextUtils.isEmpty(noteText) ? "" : noteText);
                        break;
                }
                if (!TextUtils.isEmpty(content)) {
                    AlbumResourceItem item = new AlbumResourceItem(element.getChildElementId(),
                            false, content, null, 0);
                    items.add(item);
                }
            }
        }
        if (!CollectionUtils.isEmpty(items)) {
            String diff = renderPage(pageInfo, items);
            // A null diff means the page failed to load or render, and then the elements and the
            // page record are left unchanged.
            if (diff != null) {
                for (ElementRelationInfo element : elements) {
                    for (AlbumResourceItem item : items) {
                        if (TextUtils.equals(element.getChildElementId(), item.getChildElementId())) {
                            element.setMd5(item.getMd5());
                            element.setEdited(1);
                        }
                    }
                }
                pageInfo.pageInfo.setDiff(diff);
                pageInfo.pageInfo.setState(1);
                pageInfo.pageInfo.setLastModifiedTime(System.currentTimeMillis());
                // 提交排版的本地身份
                pageInfo.pageInfo.setLastModifiedUser(DataCenter.getAccountManager().getCurrentUser().getNickname());
            }
        }
    }

    /**
     * Starts the surface on first use and keeps it running for later pages until build stops it. A
     * fresh scene is loaded for each page and always unloaded in finally. Any exception while
     * applying texts is logged, and null is returned.
     */
    private String renderPage(PageRenderInfo pageInfo, List<AlbumResourceItem> items) {
        startSurface();

        LQEffectControl control = surface;
        LQAlbumScene scene = new LQAlbumScene(pageInfo.album, faceReader, backgroundReader, fontReader);
        control.loadScene(scene, effectListener);
        String diff = null;
        try {
            diff = applyTexts(pageInfo, items, scene);
        } catch (Exception ex) {
            Logger2.exception(TAG, "Load page failed.", ex);
        } finally {
            control.unLoadScene(scene, effectListener);
        }
        return diff;
    }

    /**
     * Sets each non-image item's md5 value as the text of the widget with the same child id. A
     * widget that rejects its text is reset and logged, and the remaining items are still applied.
     * The page diff is then encoded into a string with the platform default charset and released.
     * Null is returned if the page or its diff cannot be obtained.
     */
    private String applyTexts(PageRenderInfo pageInfo, List<AlbumResourceItem> items, LQAlbumScene scene) {
        LQAlbumPageSprite pageSprite = loadPageSprite(pageInfo, scene, false);
        if (pageSprite == null) {
            return null;
        }
        for (AlbumResourceItem item : items) {
            if (item.isImage()) {
                // Skip images.
                continue;
            }
            // Try to set the text content. if failed, reset the widget.
            String content = TextUtils.isEmpty(item.getMd5()) ? "" : item.getMd5();
            LQTextItem.LQTextError error = pageSprite.setText(item.getChildElementId(), content, false);
            if (error != LQTextItem.LQTextError.Success) {
                pageSprite.resetWidget(item.getChildElementId());
                Logger2.errorf(TAG, "Sprite set text failed, album: %s, page: %s, error: %s",
                        getOwnerId(), pageInfo.page.getId(), error.toString());
            }
        }
        String diffContent = null;
        LQWidgetDiff diff = pageSprite.diff();
        if (diff != null) {
            byte[] content = diff.encode();
            if (content != null) {
                diffContent = new String(content, Charset.defaultCharset());
            }
        }
        if (diff != null) {
            diff.release();
        }
        return diffContent;
    }

    /**
     * Loads the page using its stored diff, if there is one. If the library reports DiffError, it
     * loads again without the diff, so a bad stored diff falls back to the plain template instead
     * of failing. Any other error, or a sprite that is no longer reachable through its weak
     * reference, returns null.
     */
    private LQAlbumPageSprite loadPageSprite(PageRenderInfo pageInfo, LQAlbumScene scene, boolean keepCache) {
        byte[] diffData = null;
        if (pageInfo.diffItem != null && !TextUtils.isEmpty(pageInfo.diffItem.getContent())) {
            diffData = pageInfo.diffItem.getContent().getBytes();
        }
        Pair result = scene.loadPage(pageInfo.album, pageInfo.pageIndex, pageInfo.page,
                pageInfo.layout, pageInfo.background, diffData, keepCache, null);
        if (result.second == LQPageError.DiffError) {
            // If diff error, try loading the page without diff.
            Logger2.errorf(TAG, "Load page failed, album: %s, page: %s", getOwnerId(), pageInfo.page.getId());
            result = scene.loadPage(pageInfo.album, pageInfo.pageIndex, pageInfo.page,
                    pageInfo.layout, pageInfo.background, null, keepCache, null);
        }
        if (result.second != LQPageError.Success) {
            Logger2.errorf(TAG, "Load page failed, album: %s, page: %s, error: %s",
                    getOwnerId(), pageInfo.page.getId(), result.second.toString());
            return null;
        }
        LQAlbumPageSprite pageSprite = result.first == null ? null
                : (LQAlbumPageSprite) ((WeakReference) result.first).get();
        if (pageSprite == null) {
            Logger2.errorf(TAG, "Load page sprite failed, album: %s, page: %s", getOwnerId(), pageInfo.page.getId());
            return null;
        }
        return pageSprite;
    }

    /**
     * Normal maps to 0, ShareAble to 1, and any other value to 2.
     */
    private int shareCode(LQAlbumPage.ShareAble shareAble) {
        if (shareAble.equals(LQAlbumPage.ShareAble.Normal)) {
            return 0;
        }
        if (shareAble.equals(LQAlbumPage.ShareAble.ShareAble)) {
            return 1;
        }
        return 2;
    }

    /**
     * albumIndex is the list size before the add, so pages are numbered 0, 1, 2... in build order
     * across all sheets. The layout id and version are kept in extraInfo and extraValue, which
     * findAvailablePage later uses to look the layout up again. The background id and version go
     * in extraText and extraCount.
     */
    private void addPageInfo(PageRenderInfo pageInfo) {
        List<PageRelationInfo> pageInfos = pages;
        PageRelationInfo pageRelationInfo = new PageRelationInfo();
        pageRelationInfo.setOrderId(orderId);
        pageRelationInfo.setUserId(templateId);
        pageRelationInfo.setAlbumId(ownerId);
        pageRelationInfo.setSheetId(pageInfo.sheet.getId());
        pageRelationInfo.setPageId(pageInfo.page.getId());
        pageRelationInfo.setPosition(pageInfo.pageIndex);
        pageRelationInfo.setAlbumIndex(pageInfos.size());
        pageRelationInfo.setName(pageInfo.page.getId());
        pageRelationInfo.setTheme("");
        pageRelationInfo.setType(pageTypeCode(pageInfo.page.getType()));
        pageRelationInfo.setTag(shareCode(pageInfo.page.getShare()));
        if (pageInfo.layoutGroup != null) {
            pageRelationInfo.setWidth(pageInfo.layoutGroup.getSize().getWidth());
            pageRelationInfo.setHeight(pageInfo.layoutGroup.getSize().getHeight());
        }
        if (pageInfo.diffItem != null) {
            pageRelationInfo.setDiff(pageInfo.diffItem.getContent());
            pageRelationInfo.setVersion(pageInfo.diffItem.getVersion());
            pageRelationInfo.setLastModifiedUser(pageInfo.diffItem.getName());
            pageRelationInfo.setLastModifiedTime(pageInfo.diffItem.getTime());
        }
        // Runs after the diff block, so the record always ends up with the album version rather
        // than the diff version.
        pageRelationInfo.setVersion(pageInfo.album.getVersion());
        if (pageInfo.layout != null) {
            pageRelationInfo.setExtraInfo(pageInfo.layout.getId());
            pageRelationInfo.setExtraValue(pageInfo.layout.getVersion());
        }
        if (pageInfo.background != null) {
            pageRelationInfo.setExtraText(pageInfo.background.getId());
            pageRelationInfo.setExtraCount(pageInfo.background.getVersion());
        }
        pageInfo.pageInfo = pageRelationInfo;
        pageInfos.add(pageRelationInfo);
    }

    /**
     * Normal maps to 1, Cover to 2, Wide to 3, and any other type to 0; countPages and
     * isCountedPage test for the value 2.
     */
    private int pageTypeCode(LQAlbumPage.PageType pageType) {
        if (pageType.equals(LQAlbumPage.PageType.Normal)) {
            return 1;
        }
        if (pageType.equals(LQAlbumPage.PageType.Cover)) {
            return 2;
        }
        if (pageType.equals(LQAlbumPage.PageType.Wide)) {
            return 3;
        }
        return 0;
    }

    /**
     * The diff item is attached only when its content parses, so a page with unparseable diff
     * content is treated as having none. The widget diff is released once it has been inflated
     * into diffGroup.
     */
    private void attachDiff(PageRenderInfo pageInfo) {
        QueryOrderItem.DiffItem diffItem = findDiff(pageInfo);
        if (diffItem == null) {
            return;
        }
        LQWidgetDiff widgetDiff = LQAlbumPageDiff.GenDiff(diffItem.getContent().getBytes());
        if (widgetDiff == null) {
            return;
        }
        pageInfo.diffItem = diffItem;
        pageInfo.diffGroup = widgetDiff.inflate();
        widgetDiff.release();
    }

    private QueryOrderItem.DiffItem findDiff(PageRenderInfo pageInfo) {
        return findDiffItem(pageInfo.page.getId(), pageInfo.album.getVersion());
    }

    /**
     * A stored diff is used only if its version is at or below the album version. For example, a
     * diff at version 3 is ignored for an album at version 2.
     */
    private QueryOrderItem.DiffItem findDiffItem(String pageId, int albumVersion) {
        if (diffItems != null && diffItems.size() != 0) {
            QueryOrderItem.DiffItem diffItem
                    = diffItems.get(pageId);
            if (diffItem != null && diffItem.getVersion() <= albumVersion) {
                return diffItem;
            }
        }
        return null;
    }

    /**
     * Clearing the field makes startSurface create a new surface the next time it is needed.
     */
    private void stopSurface() {
        LQEffectSurface control = surface;
        if (control != null) {
            control.stop();
            surface = null;
        }
    }

    private void startSurface() {
        if (surface == null) {
            surface = new LQEffectSurface(context);
            surface.start();
        }
    }

    /**
     * Replaces both lists with the database contents for this order and rebuilds the per-page
     * index from scratch. It resets each record's bit mask and always returns true.
     */
    public boolean loadFromDb() {
        elementsByKey = null;
        elements = albumDao.findByOrderId(getOrderId());
        pages = pageDao.findByOrderUserAlbum(getOrderId(), getTemplateId(), getOwnerId());
        // resetAll
        for (PageRelationInfo info : pages) {
            info.resetBitMask();
        }
        for (ElementRelationInfo info : elements) {
            info.resetBitMask();
            indexElement(info);
        }
        return true;
    }

    public List<ElementRelationInfo> getElementsByKey(String key) {
        return elementsByKey == null ? null : elementsByKey.get(key);
    }

    /**
     * Keeps only elements that are both full type and basic type; these are the records the fill
     * and empty checks count as photos.
     */
    public List<ElementRelationInfo> getPhotoElementsByKey(String key) {
        List<ElementRelationInfo> elementInfos = new ArrayList<>();
        List<ElementRelationInfo> elementsByKey = getElementsByKey(key);
        if (elementsByKey == null) {
            return elementInfos;
        }
        for (ElementRelationInfo element : elementsByKey) {
            if (!element.isFullType()) {
                continue;
            }
            if (!element.isBasicType()) {
                continue;
            }
            elementInfos.add(element);
        }
        return elementInfos;
    }

    /**
     * Returns every element of the page that is not full type; fillTexts fills from this set. An
     * unknown page yields an empty list.
     */
    public List<ElementRelationInfo> getVisibleElements(String key) {
        List<ElementRelationInfo> elementInfos = new ArrayList<>();
        List<ElementRelationInfo> elementsByKey = getElementsByKey(key);
        if (elementsByKey == null) {
            return elementInfos;
        }
        for (ElementRelationInfo element : elementsByKey) {
            if (element.isFullType()) {
                continue;
            }
            elementInfos.add(element);
        }
        return elementInfos;
    }

    private List<ElementRelationInfo> visibleElementsOf(PageRelationInfo info) {
        return getVisibleElements(info.getPageId());
    }

    public List<PageRelationInfo> getPages() {
        return pages;
    }

    public PageRelationInfo findPageById(String pageId) {
        for (PageRelationInfo pageInfo : pages) {
            if (TextUtils.equals(pageId, pageInfo.getPageId())) {
                return pageInfo;
            }
        }
        return null;
    }

    /**
     * Indexes only the counted pages. For example, with pages [type 2 at position 1, B, C], index
     * 0 returns B. An index past the last counted page returns null.
     */
    public PageRelationInfo getCountedPageAt(int index) {
        int count = 0;
        for (PageRelationInfo info : getPages()) {
            if (!isCountedPage(info)) {
                continue;
            }
            if (count == index) {
                return info;
            }
            count++;
        }
        return null;
    }

    /**
     * Saves both lists and returns the sum of the counts the two DAOs report.
     */
    public int countRecords() {
        return albumDao.saveElements(elements) + pageDao.saveAll(pages);
    }

    public void removeRecords() {
        if (elements != null && elements.size() > 0) {
            albumDao.deleteAll(elements);
        }
        if (pages != null && pages.size() > 0) {
            pageDao.deleteAll(pages);
        }
    }

    /**
     * Copies the stored row into the existing object, so references to it stay valid, then
     * refreshes that page's elements. Returns false when no row matches the row id.
     */
    public boolean restorePage(PageRelationInfo pageInfo) {
        PageRelationInfo info = pageDao.findByRowId(pageInfo.getRowId());
        if (info != null) {
            pageInfo.copyFrom(info);
            pageInfo.resetBitMask();
            // 找到它该有的elements
            refreshElementsFromDb(pageInfo);
            return true;
        }
        return false;
    }

    /**
     * Matches database rows to indexed elements by combined element id, copying only the first
     * match for each row. It returns how many elements were updated.
     */
    private int refreshElementsFromDb(PageRelationInfo pageInfo) {
        int count = 0;
        List<ElementRelationInfo> list = albumDao.findOrderedByPage(pageInfo.getOrderId(),
                pageInfo.getUserId(),
                pageInfo.getAlbumId(),
                pageInfo.getSheetId(),
                pageInfo.getPageId());
        List<ElementRelationInfo> elems = getElementsByKey(pageInfo.getPageId());
        for (ElementRelationInfo info : list) {
            String key = info.getCombinedElementId();
            for (ElementRelationInfo element : elems) {
                if (key.equals(element.getCombinedElementId())) {
                    count++;
                    element.copyFrom(info);
                    element.resetBitMask();
                    break;
                }
            }
        }
        Logger2.info(TAG, "Update elements from DB.");
        return count;
    }

    /**
     * Chooses the page to open next. roleMask stays -1 when roles is null or the current user's
     * first role is outside 101 to 105, and then no index set is built. Candidates are tried in
     * priority order. Each scan runs forward from the candidate's index, so a candidate at or
     * after an index already scanned is skipped. If nothing is free, it returns the first page, or
     * the first candidate's page when an index set was built.
     */
    public PageRelationInfo selectNextPage(List<Integer> roles) {
        if (album == null) {
            return null;
        }
        int roleMask = -1;
        if (roles != null) {
            roleMask = computeRoleMask();
        }
        Set<Integer> skipIndices = buildSkipSet(roleMask, roles);
        List<PageCandidate> candidates = buildCandidates(skipIndices);
        int startIndex = 10000;
        Logger2.infof(TAG, "selectNextAvailPage, mask: %d, check: %b", roleMask, !CollectionUtils.isEmpty(skipIndices));
        for (PageCandidate candidate : candidates) {
            if (candidate.pageIndex >= startIndex) {
                continue;
            }
            PageRelationInfo page = findAvailablePage(candidate, skipIndices);
            if (page != null) {
                return page;
            }
            startIndex = candidate.pageIndex;
        }
        // No available page found, fall back to the first candidate.
        return CollectionUtils.isEmpty(skipIndices) ? getPageAt(0) : getPageAt(candidates.get(0).pageIndex);
    }

    /**
     * Returns null for an out-of-range index. The direct lookup works while albumIndex matches the
     * list position; otherwise it falls back to a linear search by albumIndex.
     */
    public PageRelationInfo getPageAt(int pageIndex) {
        if (CollectionUtils.isEmpty(pages) || pageIndex >= pages.size()) {
            return null;
        }
        PageRelationInfo info = pages.get(pageIndex);
        if (info.getAlbumIndex() == pageIndex) {
            return info;
        }
        for (PageRelationInfo pageInfo : pages) {
            if (pageIndex == pageInfo.getAlbumIndex()) {
                return pageInfo;
            }
        }
        return null;
    }

    /**
     * Built only when there is one role entry per page except one, and the mask is not -1. It
     * collects the indices whose role shares a bit with the mask. For example, roles [-1, 4, 1]
     * with mask 4 give {1}. In every other case it returns null, and then no index filtering
     * happens.
     */
    private Set<Integer> buildSkipSet(int roleMask, List<Integer> roles) {
        // 检查是否已有使用了该角色的page
        if (roles != null && pages != null
                && roles.size() == pages.size() - 1
                && roleMask != -1) {
            Set<Integer> skipIndices = new HashSet<>(pages.size() - 1);
            for (int i = 0; i < roles.size(); i++) {
                int role = roles.get(i);
                if (role != -1 && (role & roleMask) != 0) {
                    skipIndices.add(i);
                }
            }
            return skipIndices;
        }
        return null;
    }

    /**
     * Turns roles 101 to 105 into one bit each. For example, role 103 gives 1 << 2 = 4. Any other
     * role gives -1, which disables role filtering.
     */
    private int computeRoleMask() {
        int mask = 0;
        int role = firstRoleId();
        if (role >= 101 && role <= 105) {
            role = role - 101;
            mask = mask | (1 << role);
        } else {
            mask = -1;
        }
        return mask;
    }

    /**
     * Sorts a copy of the roles as strings and parses the smallest one. No roles, or a non-numeric
     * first role, gives -1.
     */
    private int firstRoleId() {
        List<String> roles = DataCenter.getAccountManager().getCurrentUser().getRoles();
        if (CollectionUtils.isEmpty(roles)) {
            return -1;
        }
        if (roles.size() > 1) {
            roles = new ArrayList<>(roles);
            Collections.sort(roles, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareTo(o2);
                }
            });
        }
        int roleId = -1;
        try {
            roleId = Integer.parseInt(roles.get(0));
        } catch (NumberFormatException ex) {
            Logger2.error(TAG, "Wrong roles: " + roles.get(0));
        }
        return roleId;
    }

    /**
     * List index 0 maps to 0, index 1 maps to -1, and index n maps to n-1 for n of 2 or more. When
     * the index set is non-empty, only pages whose mapped index is in it become candidates.
     * Untouched or empty pages get 10000 minus the number of candidates so far, which keeps their
     * original order. Changed pages get their modification time in milliseconds, which is far
     * above 10000. The descending sort therefore puts the most recently changed page first.
     */
    private List<PageCandidate> buildCandidates(Set<Integer> skipIndices) {
        List<PageCandidate> candidates = new ArrayList<>(pages.size());
        for (int index = 0; index < pages.size(); index++) {
            // The first two pages map to 0 and -1, the rest are shifted by one.
            int realIndex = index == 0 ? 0 : index == 1 ? -1 : index - 1;
            if (!CollectionUtils.isEmpty(skipIndices) && !skipIndices.contains(realIndex)) {
                continue;
            }
            PageRelationInfo pageInfo = pages.get(index);
            PageCandidate candidate = new PageCandidate();
            pageInfo.getPageId();
            candidate.pageIndex = index;
            pageInfo.getExtraInfo();
            pageInfo.getExtraValue();
            pageInfo.getExtraText();
            pageInfo.getExtraCount();
            candidate.page = pageInfo;
            if (pageInfo.getLastModifiedTime() <= 0 || isPageEmpty(pageInfo)) {
                // If never had change before, or all empty, keep the original order.
                candidate.priority = 10000 - candidates.size();
            } else {
                // If has changed before, select the latest page.
                candidate.priority = pageInfo.getLastModifiedTime();
            }
            candidates.add(candidate);
        }
        Collections.sort(candidates, (o1, o2) -> Long.compare(o2.priority, o1.priority));
        return candidates;
    }

    /**
     * Walks forward from the candidate until getPageAt runs out of pages, and returns the first
     * page that is not full. With an index set, the page's index must be in it. Without one, the
     * page's layout, found again from extraInfo and extraValue, must exist and must not be a
     * special template.
     */
    private PageRelationInfo findAvailablePage(PageCandidate candidate, Set<Integer> skipIndices) {
        PageRelationInfo pageInfo = candidate.page;
        int startIndex = candidate.pageIndex;
        while (pageInfo != null) {
            if (!isPageFilled(pageInfo)) {
                if (!CollectionUtils.isEmpty(skipIndices)) {
                    if (skipIndices.contains(startIndex)) {
                        return pageInfo;
                    }
                } else {
                    AlbumLayoutInfo layout = DataCenter.getLayoutDao().findByIdAndVersion(pageInfo.getExtraInfo(),
                            pageInfo.getExtraValue());
                    if (layout != null && isUsable(layout)) {
                        return pageInfo;
                    }
                }
            }
            pageInfo = getPageAt(++startIndex);
        }
        return null;
    }

    private boolean isUsable(AlbumLayoutInfo layout) {
        return !AlbumZipUtils.INSTANCE.isSpecialTemplate(layout.getTagId());
    }

    /**
     * True when the page has no photo elements, or none of them has content.
     */
    private boolean isPageEmpty(PageRelationInfo pageInfo) {
        List<ElementRelationInfo> elements = getPhotoElements(pageInfo);
        int size = elements.size();
        if (size <= 0) {
            return true;
        }
        for (ElementRelationInfo info : elements) {
            if (hasContent(info)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every photo element has content. A page with no photo elements is therefore both
     * empty and filled.
     */
    private boolean isPageFilled(PageRelationInfo pageInfo) {
        List<ElementRelationInfo> elements = getPhotoElements(pageInfo);
        for (ElementRelationInfo info : elements) {
            if (!hasContent(info)) {
                return false;
            }
        }
        return true;
    }

    private List<ElementRelationInfo> getPhotoElements(PageRelationInfo pageInfo) {
        return getPhotoElementsByKey(pageInfo.getPageId());
    }

    /**
     * An element counts as having content when it has a path or is marked edited.
     */
    public static boolean hasContent(ElementRelationInfo info) {
        return !TextUtils.isEmpty(info.getPath()) || info.getEdited() == 1;
    }

    /**
     * Returns the page's position among counted pages. A page that is not found, or is not
     * counted, gets the total number of counted pages instead of a sentinel. For example, with
     * three counted pages a missing page returns 3.
     */
    public int indexOfPage(PageRelationInfo page) {
        int index = 0;
        List<PageRelationInfo> pages = getPages();
        if (pages == null) {
            return index;
        }

        for (PageRelationInfo info : getPages()) {
            if (!isCountedPage(info)) {
                continue;
            }
            if (info == page) {
                return index;
            }
            index++;
        }
        return index;
    }

    /**
     * Excludes only pages of type 2 that sit at position 1 within their sheet.
     */
    public boolean isCountedPage(PageRelationInfo info) {
        return info.getType() != 2 || info.getPosition() != 1;
    }

    /**
     * Builds a minimal render info holding just the page and album, which is all findDiff needs.
     * Returns false as soon as one photo-wall page has a usable stored diff.
     */
    private boolean hasNoDiff(LQAlbum album) {
        for (int i = 0; i < albumPages.size(); i++) {
            LQAlbumPage page = albumPages.get(i);
            PageRenderInfo prepareInfo = new PageRenderInfo();
            prepareInfo.page = page;
            prepareInfo.album = album;
            attachDiff(prepareInfo);
            if (prepareInfo.diffItem != null) {
                Logger2.error(TAG, " diff not empty");
                return false;
            }
        }
        return true;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    /**
     * Copies the list, so fillTexts consuming photos does not change the caller's list.
     */
    public void setPhotoPaths(List<String> photoPaths) {
        this.photoPaths = new ArrayList<>(photoPaths);
    }

    public void setTextInfo(String nickText, String noteTxt, String dateTxt) {
        // nickText is stored as wishText, so it fills the type-103 labels in fillTexts.
        this.wishText = nickText;
        this.noteText = noteTxt;
        this.dateText = dateTxt;
    }

    /**
     * A sortKey of "#" sorts after every other key; otherwise builders order by sortName ignoring
     * case.
     */
    @Override
    public int compareTo(AlbumBuilder another) {
        if ("#".equals(sortKey) && !"#".equals(another.getSortKey())) {
            return 1;
        }
        if (!"#".equals(sortKey) && "#".equals(another.getSortKey())) {
            return -1;
        }
        return sortName.compareToIgnoreCase(another.getSortName());
    }

    public void deleteFromDb() {
        String orderId = getOrderId();
        Logger2.warn(TAG, "Trying to delete album in DB, orderId: " + orderId);
        albumDao.deleteByOrderId(orderId);
        pageDao.deleteByOrder(orderId);
    }

    /**
     * Replaces all stored rows for this order with the in-memory records. An empty or null list
     * leaves that table's existing rows untouched.
     */
    public void saveToDb() {
        if (elements != null && elements.size() > 0) {
            albumDao.deleteByOrderId(getOrderId());
            albumDao.insertAll(elements, -1);
        }
        if (pages != null && pages.size() > 0) {
            pageDao.deleteByOrder(getOrderId());
            pageDao.insertAll(pages, -1);
        }
    }

    /**
     * Holds a page, its list index and its sort priority for selectNextPage.
     */
    private static class PageCandidate {
        PageRelationInfo page;
        int pageIndex;
        long priority;
    }

    /**
     * Decodes the face image from the given path, paired with the rectangle from 0,0 to 1,1. An
     * empty path or a failed decode returns null.
     */
    private LQFaceImageReader faceReader = path -> {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Bitmap bmp = AlbumRenderManager.INSTANCE.decodeBitmap(path, path, path);
        return bmp != null ? new LQFaceImage(bmp, new RectF(0, 0, 1.0f, 1.0f)) : null;
    };

    /**
     * Returns the unpacked background path, or an empty string when the background is unknown or
     * not unpacked. Unlike resolveBackgroundPath, it does not check sdkVersion.
     */
    private LQAlbumBackgroundImageReader backgroundReader = new LQAlbumBackgroundImageReader() {
        @Override
        public String read(String bgId, int version) {
        AlbumBackgroundInfo info = DataCenter.getBackgroundDao().findByIdAndVersion(bgId, version);
        if (info != null && !TextUtils.isEmpty(info.getUnPath())) {
            return info.getUnPath();
        }
        return "";
        }
    };

    /**
     * Resolves a font by its id to the first of its absolute paths. A missing font or an empty
     * path list returns an empty string.
     */
    private LQAlbumFontReader fontReader = lqFont -> {
        FontItem fontItemInfo = FontPackManager.getInstance().getFontByName(lqFont.getId());
        if (fontItemInfo == null) {
            Logger2.error(TAG, "font is null");
            return "";
        }
        List<String> pathSet = new ArrayList(fontItemInfo.getAbsolutePath());
        if (CollectionUtils.isEmpty(pathSet)) {
            Logger2.error(TAG, "pathSet null");
            return "";
        }
        return pathSet.get(0);
    };

    /**
     * Passed to loadScene and unLoadScene in renderPage; every callback does nothing.
     */
    private LQEffectControl.EffectListener effectListener = new LQEffectControl.EffectListener() {
        @Override
        public void onLoad(boolean b) {

        }

        @Override
        public void onUnload(boolean b) {

        }

        @Override
        public void onExportBegin() {

        }

        @Override
        public void onExportEnd(int i) {

        }
    };
}
