/*
 * Drives a mix-edit album screen: it sorts a chosen set of photos into per-child buckets, loads a
 * class's album orders, downloads their zip packages and any page templates and fonts they need,
 * and then auto-fills image slots on album pages with the best-ranked photo for each child. Photo
 * distribution runs on a worker thread and sets dataReady when done, and switchGroup waits on that
 * flag before filling pages. Loading follows one chain: loadAlbums, loadAlbumsTask, queryOrders,
 * downloadAlbumZips, one zip at a time through downloadNextZip, then prepareTemplates, and finally
 * either buildGroupsFromOrders or a handoff of the download lists to the view. The shared state is
 * slotPhotos, albumPages, albumGroups and orders, plus the atomic flags and counters that worker
 * tasks touch. Heavy work goes through ThreadManager, and results reach the view through
 * postIfViewAlive.
 */
package com.soldelix.bizteacher.ui.mix;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.soldelix.bizalbum.model.FontItem;
import com.soldelix.bizgroup.model.Downloadable;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizteacher.model.AlbumGroupItem;
import com.soldelix.bizteacher.model.AlbumPageItem;
import com.soldelix.bizteacher.model.MixEditPhotoInfo;
import com.soldelix.bizteacher.model.WordBankItem;
import com.soldelix.growalbum.model.AlbumZipItem;
import com.soldelix.growalbum.model.QueryOrderItem;
import com.soldelix.growalbum.model.QueryTemplatItem;
import com.soldelix.growalbum.model.TextErrorItem;
import com.soldelix.growalbum.net.IGrowAlbumService;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.ListResponse;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.BasePresenter;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.winom.olog.Logger2;

import app.album.pack.FontPackManager;
import album.image.AlbumResourceItem;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationDao;
import album.storage.PageRelationInfo;
import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.fentevia.GroupRelationDao;
import app.events.EventPoster;
import app.album.render.AlbumBuilder;
import app.album.render.AlbumOpenHelper;
import app.album.render.AlbumRenderManager;
import app.album.render.AlbumZipManager;
import app.download.EntityBiz;
import app.data.local.WordRecordInfo;
import app.data.base.BaseDao;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the screen's working state across photo selection, album loading and page filling. Its
 * public entry points mostly hand work to ThreadManager and report back to AlbumEditView2.
 */
public class MixEditPresenter extends BasePresenter<AlbumEditView2> {
    private static String TAG = "MixEditPresenter";
    /**
     * Bundle key for the list of per-page StateInfo objects that saveState writes and restoreState
     * reads back.
     */
    private static String KEY_PAGES = "SavedKeyPages";
    private ElementRelationInfo selectedElement;
    private Context context;
    private GroupDao templateStore;
    private GroupRelationDao photoDb;
    private EntityDao entityDb;
    private ArrayList<PhotoInfo> selectedPhotos;
    /**
     * Registered on the current PageRelationDao under key 2. The reference is kept so the listener
     * can be removed again when the renderer is replaced or the presenter is destroyed.
     */
    private BaseDao.ChangeListener<Long, PageRelationInfo> cacheCallback;
    private Downloadable.OnTaskChangeListener taskListener;
    /**
     * Built per class by ensureCacheManager and rebuilt whenever classId no longer equals its
     * album id. loadAlbumPage and countEditedPhotos both read it.
     */
    private AlbumOpenHelper renderer;
    private PageRelationDao cacheManager = null;
    /**
     * Maps a group id to the user id of that group's member. It is rebuilt on every applyPhotos
     * call, and its values become the bucket keys of slotPhotos.
     */
    private Map<Integer, String> groupNames;
    private String className;
    private String classAlias;
    private List<AlbumGroupItem> albumGroups = new ArrayList();
    private List<AlbumPageItem> albumPages = new ArrayList();
    /**
     * Maps a bucket key (a child id, or "Unknown") to candidate photos sorted best first. Several
     * methods treat index 0 as the photo to auto-fill.
     */
    private Map<String, List<MixEditPhotoInfo>> slotPhotos = new HashMap();
    /**
     * Counts the pages that were auto-filled in the latest selection or load pass. Each pass
     * resets it first. It is atomic because up to four worker tasks increment it at the same time.
     */
    private AtomicInteger autoSelectedCount = new AtomicInteger(0);
    /**
     * Set once the initial photo distribution has finished, and not reset afterwards. switchGroup
     * polls it before touching slotPhotos.
     */
    private AtomicBoolean dataReady = new AtomicBoolean(false);
    /**
     * Set on the calling thread by loadAlbums. It is cleared only in showAlbumLoadFailure and
     * showAlbumPages, so it stays set from the start of a load until pages are shown or the load
     * fails.
     */
    private AtomicBoolean loadingAlbums = new AtomicBoolean(false);
    /**
     * Stays null after a failed query, and loadAlbumsTask treats a null or empty list as "no
     * album".
     */
    private List<QueryOrderItem> orders;
    private String classId;
    private String albumGroupId;
    private String highlightGroupId;
    private String userId;
    /**
     * Restored per-order page state, keyed by order id. When a page has an entry here,
     * loadAlbumPage re-marks the earlier auto-selection instead of filling a slot again.
     */
    private Map<String, AlbumPageItem.StateInfo> stateInfos = new HashMap();
    private static String KEY_CLASS_ID = "SavedKeyClassId";
    private static String KEY_ALBUM_GROUP = "SavedKeyAlbumGroup";

    public MixEditPresenter(Context presenterContext, AlbumEditView2 baseView) {
        super(baseView);
        this.context = presenterContext;
        // The DAOs have to exist before any photo distribution or class lookup reads them.
        initServices();
    }

    /**
     * The bundle argument is not read. The photos come back from StashHolder, where saveState
     * placed them.
     */
    public void initWithSelection(Bundle savedInstanceState) {
        setSelectedPhotos(StashHolder.takeEntries());
    }

    /**
     * Runs on a worker thread. dataReady is set only after distribution and sorting have finished,
     * so switchGroup never works on half-built buckets. It is also set when the list is null and
     * nothing was distributed.
     */
    private void applyPhotoSelection(ArrayList<PhotoInfo> photos) {
        applyPhotos(photos);
        markDataReady();
    }

    public void setSelectedPhotos(final ArrayList<PhotoInfo> photos) {
        // Stored right away so that saveState can stash the selection even before the background
        // distribution has run.
        this.selectedPhotos = photos;
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                applyPhotoSelection(photos);
            }
        });
    }

    /**
     * New photos are appended to the existing buckets, which are not cleared. groupNames is
     * rebuilt first because distributePhotoToGroups reads it for every photo, and every bucket is
     * re-sorted after the loop.
     */
    public void applyPhotos(List<PhotoInfo> photos) {
        if (photos != null) {
            buildGroupNameMap();
            for (PhotoInfo element : photos) {
                distributePhotoToGroups(element);
            }
            sortSlotPhotos();
        }
    }

    /**
     * Puts a photo into zero, one or several buckets, one for each relation whose group id is
     * above 2, whose name is mapped, and which is not auto-filled. A photo with no md5 or no
     * relations goes to "Unknown". A photo whose relations all fail the id or name checks also
     * goes to "Unknown". Example: relations to groups 1 and 5, where 5 maps to "c1" and is not
     * auto-filled, put the photo into "c1" only.
     */
    private void distributePhotoToGroups(PhotoInfo candidate) {
        if (candidate != null && !TextUtils.isEmpty(candidate.getMd5())) {
            List<GroupRelationInfo> matches = this.photoDb.listByMd5(candidate.getMd5());
            if (matches == null || matches.isEmpty()) {
                addSlotPhoto(candidate, "Unknown", null);
                return;
            }
            boolean added = false;
            for (GroupRelationInfo relationship : matches) {
                int groupId = relationship.getGroupId();
                if (groupId > 2) {
                    String groupName = this.groupNames.get(Integer.valueOf(groupId));
                    if (!TextUtils.isEmpty(groupName)) {
                        // An auto-filled relation still sets added, so a photo that matches only
                        // through auto-filled relations is placed in no bucket, not even
                        // "Unknown".
                        if (!relationship.isAutoFilled()) {
                            addSlotPhoto(candidate, groupName, relationship);
                        }
                        added = true;
                    }
                }
            }
            if (!added) {
                addSlotPhoto(candidate, "Unknown", null);
            }
            return;
        }
        // A null candidate also reaches this line, but addSlotPhoto ignores null, so nothing is
        // stored for it.
        addSlotPhoto(candidate, "Unknown", null);
    }

    /**
     * Members with an empty user id are left out, so photos linked only to their groups end up in
     * "Unknown". When two members share a group id, the later one overwrites the earlier.
     */
    private void buildGroupNameMap() {
        this.groupNames = new HashMap();
        for (GroupMember group : this.templateStore.findUserGroups()) {
            if (!TextUtils.isEmpty(group.getUserId())) {
                this.groupNames.put(Integer.valueOf(group.getGroupId()), group.getUserId());
            }
        }
    }

    /**
     * Creates the bucket on first use. The relation may be null for "Unknown" entries, and a null
     * photo adds nothing.
     */
    private void addSlotPhoto(PhotoInfo candidate, String groupName, GroupRelationInfo relationship) {
        if (candidate != null) {
            List<MixEditPhotoInfo> group = getSlotPhotos(groupName);
            if (group == null) {
                group = new ArrayList<>();
                this.slotPhotos.put(groupName, group);
            }
            group.add(new MixEditPhotoInfo(candidate, relationship));
        }
    }

    public void restoreState(final Bundle data) {
        // If several states carry the same orderId, the later one replaces the earlier in
        // stateInfos.
        List<AlbumPageItem.StateInfo> states = data.getParcelableArrayList(KEY_PAGES);
        if (!CollectionUtils.isEmpty(states)) {
            for (AlbumPageItem.StateInfo state : states) {
                this.stateInfos.put(state.orderId, state);
            }
        }
        // Missing keys leave classId and albumGroupId null. loadAlbumsTask then falls back to the
        // account's current class.
        this.classId = data.getString(KEY_CLASS_ID, null);
        this.albumGroupId = data.getString(KEY_ALBUM_GROUP, null);
    }

    public void requestTags() {
        // The second lambda handles failures, so either way the view receives a tag list, which is
        // empty on error.
        ThreadManager.getInstance().execute(() -> loadTagsInternal(), e -> onLoadTagError(e));
    }

    private void loadTagsInternal() {
        // Scripts are synced before the message queue is read, so the list is taken after the sync
        // call returns.
        DataCenter.getInstance().syncScripts();
        final List tags = DataCenter.getMessageQueue().getAll();
        postIfViewAlive(new Runnable() {
            @Override
            public void run() {
                showTags(tags);
            }
        });
    }

    private void showTags(List tags) {
        getView().onLoadTagSuccess(tags);
    }

    private void onLoadTagError(Exception e) {
        Logger2.error(TAG, "loadTag error %s", e);
        // A failed load is reported as a successful load with an empty list, so the view has a
        // single callback to handle.
        postIfViewAlive(new Runnable() {
            @Override
            public void run() {
                showEmptyTags();
            }
        });
    }

    private void showEmptyTags() {
        getView().onLoadTagSuccess(new ArrayList<>());
    }

    /**
     * Covers only the pages currently in albumPages. Each item clears its own stored data.
     */
    public void clearAllPageData() {
        for (AlbumPageItem pageItem : this.albumPages) {
            pageItem.clearAllDataInDB();
        }
    }

    public void fillPageWithSelected(final String orderId, final String childId, final List<PhotoInfo> photos) {
        // With no photos it logs and returns, and the view gets no onPhotosReSelected callback.
        if (photos == null || photos.size() <= 0) {
            Logger2.warn(TAG, "No photo selected, abort.");
        } else {
            ThreadManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    fillPageAsync(orderId, childId, photos);
                }
            });
        }
    }

    private void fillPageAsync(String orderId, String childId, List photos) {
        fillPageWithPhotos(orderId, childId, photos);
        postIfViewAlive(new Runnable() {
            @Override
            public void run() {
                notifyPhotosReSelected();
            }
        });
    }

    private void notifyPhotosReSelected() {
        getView().onPhotosReSelected();
    }

    /**
     * Replaces a child's bucket with the newly chosen photos and puts the best one into the page's
     * selected slot, or into the next free slot if none is selected. Example: if
     * getImageSlotSelected returns -1 and getNextAvailImageSlotIndex returns 2, the top photo goes
     * into slot 2. The page must exist and belong to childId, otherwise nothing changes.
     */
    private void fillPageWithPhotos(String orderId, String childId, List<PhotoInfo> photos) {
        AlbumPageItem pageItem = findPageByOrderId(orderId);
        if (pageItem == null || !TextUtils.equals(pageItem.getChildId(), childId)) {
            Logger2.error(TAG, "No avail page found, abort.");
            return;
        }
        // The page is flagged as re-selected even when no slot is free later on and nothing gets
        // filled.
        pageItem.setPhotosReSelected(true);
        List<MixEditPhotoInfo> cratePhotos = this.slotPhotos.get(childId);
        // The old bucket objects are about to be discarded, so their auto-selected flags are
        // cleared first and no stale entry still claims a slot.
        if (cratePhotos != null) {
            for (MixEditPhotoInfo crate : cratePhotos) {
                if (crate.autoSelected) {
                    crate.autoSelected = false;
                }
            }
        }
        List<MixEditPhotoInfo> newSlots = buildSlotPhotos(photos, childId);
        this.slotPhotos.put(childId, newSlots);
        // buildSlotPhotos returns one entry per input photo, and fillPageWithSelected passes only
        // non-empty lists, so index 0 exists and holds the best face quality.
        MixEditPhotoInfo selectedSlot = newSlots.get(0);
        int targetSlot = pageItem.getImageSlotSelected();
        if (targetSlot < 0) {
            targetSlot = pageItem.getNextAvailImageSlotIndex();
        }
        if (targetSlot < 0) {
            Logger2.warn(TAG, "No image slot selected, skip auto fill.");
            return;
        }
        boolean isAutoFill = fillPhotoIntoSlot(pageItem, selectedSlot, targetSlot);
        // The new head is marked auto-selected only if the page reports that the fill succeeded.
        if (isAutoFill) {
            selectedSlot.autoSelected = true;
        }
    }

    /**
     * Gives every photo exactly one entry, attached to the first relation whose group maps to the
     * given id, or to null. Unlike distributePhotoToGroups, it applies no group id threshold and
     * does not skip auto-filled relations. It sorts on faceQuality, whereas sortSlotPhotos uses
     * the adjusted value.
     */
    private List<MixEditPhotoInfo> buildSlotPhotos(List<PhotoInfo> classPhotos, String classId) {
        List<MixEditPhotoInfo> list = new ArrayList<>(classPhotos.size());
        for (PhotoInfo photo : classPhotos) {
            if (TextUtils.isEmpty(photo.getMd5())) {
                list.add(new MixEditPhotoInfo(photo, null));
            } else {
                List<GroupRelationInfo> relationships = this.photoDb.listByMd5(photo.getMd5());
                if (relationships == null || relationships.isEmpty()) {
                    list.add(new MixEditPhotoInfo(photo, null));
                } else {
                    boolean add = false;
                    Iterator it = relationships.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        GroupRelationInfo relationship = (GroupRelationInfo) it.next();
                        // Compares the given id with the group's mapped user id, the same value
                        // that distributePhotoToGroups uses as a bucket key.
                        if (TextUtils.equals(classId, this.groupNames.get(Integer.valueOf(relationship.getGroupId())))) {
                            list.add(new MixEditPhotoInfo(photo, relationship));
                            add = true;
                            break;
                        }
                    }
                    if (!add) {
                        list.add(new MixEditPhotoInfo(photo, null));
                    }
                }
            }
        }
        // Best face quality first
        Collections.sort(list, new Comparator<MixEditPhotoInfo>() {
            @Override
            public int compare(MixEditPhotoInfo lvalue, MixEditPhotoInfo rvalue) {
                // Passing the right operand first reverses the order, so higher values sort
                // earlier. Example: qualities 0.4 and 0.9 end up as 0.9, 0.4.
                return Float.compare(rvalue.faceQuality, lvalue.faceQuality);
            }
        });
        return list;
    }

    private boolean fillPhotoIntoSlot(AlbumPageItem pageItem, MixEditPhotoInfo photo, int targetSlot) {
        return pageItem.fillPhotoIntoElement(photo, targetSlot, false);
    }

    public void fillTextAsync(final List<?> elements, final List<WordBankItem> wordList) {
        // A fresh flag for each call. It starts true and only a render that returns an empty
        // message sets it to false.
        final AtomicBoolean allSucceed = new AtomicBoolean(true);
        ThreadManager.getInstance().execute(() -> fillTextElements(wordList, elements, allSucceed),
                e -> onFillTextError(e));
    }

    /**
     * Puts word-bank scripts into the matching label of each page, handling one label per page. A
     * bank applies only when its child, order and class ids all match the page and the selected
     * image slot has been edited. Non-page elements and pages without a matching bank are skipped,
     * and they leave the success flag untouched. Banks are keyed by orderId, so a later bank with
     * the same order id replaces an earlier one.
     */
    private void fillTextElements(List<WordBankItem> wordList, List<?> elements, final AtomicBoolean allSucceed) {
        Map<String, WordBankItem> wordBanks = new HashMap<>();
        for (WordBankItem bank : wordList) {
            wordBanks.put(bank.getOrderId(), bank);
        }
        for (Object ele : elements) {
            if (ele instanceof AlbumPageItem) {
                AlbumPageItem item = (AlbumPageItem) ele;
                WordBankItem bank2 = wordBanks.get(item.getOrderId());
                if (bank2 != null) {
                    if (TextUtils.equals(item.getChildId(), bank2.getChildId()) && TextUtils.equals(item.getOrderId(), bank2.getOrderId()) && TextUtils.equals(item.getClassId(), bank2.getClassId())) {
                        int selectedPicIndex = item.getSelectedImageSlotIndex();
                        // Checks that the selected index is inside the image list before reading
                        // that element's edited state.
                        if (selectedPicIndex >= 0 && !CollectionUtils.isEmpty(item.getImageElements()) && selectedPicIndex < item.getImageElements().size() && ((ElementRelationInfo) item.getImageElements().get(selectedPicIndex)).isEdited()) {
                            for (ElementRelationInfo labelInfo : item.getLabelElements()) {
                                if (TextUtils.equals(labelInfo.getChildElementId(), bank2.getChildElementId())) {
                                    List<AlbumResourceItem> items = new ArrayList<>();
                                    AlbumResourceItem textItem = new AlbumResourceItem(bank2.getChildElementId(), false, bank2.getScript(), null, 0);
                                    items.add(textItem);
                                    // Renders the page with a single text resource. A non-empty
                                    // result is taken as the page's new diff.
                                    String msg = AlbumRenderManager.INSTANCE.renderPage(item.selectedPage.getAlbumId(), item.selectedPage.getUserId(), item.selectedPage.getOrderId(), item.selectedPage.getPageId(), items, item.selectedPage.getDiff(), false, -1, false, new TextErrorItem());
                                    if (!TextUtils.isEmpty(msg)) {
                                        // The label's md5 field is set to the script text itself.
                                        // The label is marked edited and queued in pending
                                        // updates, and a word record is stored for the bank's
                                        // script.
                                        labelInfo.setMd5(bank2.getScript());
                                        labelInfo.setEdited(1);
                                        item.selectedPage.setDiff(msg);
                                        item.getPendingUpdateElements().add(labelInfo);
                                        DataCenter.getSessionStore().insert(new WordRecordInfo(bank2.getClassId(), bank2.getOrderId(), bank2.getChildId(), bank2.getScriptId(), 0, 1));
                                        break;
                                    }
                                    // Only this page counts as a failure. The loop carries on with
                                    // the remaining elements.
                                    allSucceed.set(false);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        postIfViewAlive(new Runnable() {
            @Override
            public void run() {
                notifyTextFilled(allSucceed);
            }
        });
    }

    private void notifyTextFilled(AtomicBoolean allSucceed) {
        // The view is checked again here because it can be gone by the time the posted task runs.
        if (getView() != null) {
            getView().onFillText(allSucceed.get());
        }
    }

    private void onFillTextError(Exception e) {
        Logger2.error(TAG, "fillText error %s", e);
        postIfViewAlive(new Runnable() {
            @Override
            public void run() {
                notifyTextFailed();
            }
        });
    }

    private void notifyTextFailed() {
        if (getView() != null) {
            getView().onFillText(false);
        }
    }

    /**
     * Asks each loaded album to count its records. Pages whose album is missing are logged and
     * skipped.
     */
    public void savePages(List<AlbumPageItem> pages) {
        for (AlbumPageItem pageItem : pages) {
            AlbumBuilder album = pageItem.album;
            if (album == null) {
                Logger2.error(TAG, "Album not loaded, save abort.");
            } else {
                album.countRecords();
            }
        }
    }

    /**
     * Makes one new item for each counted page of the album. Every new item shares the same
     * AlbumBuilder and item data and differs only in selectedPage. Returns null when the item or
     * its album is missing, and uncounted pages are left out.
     */
    public List<AlbumPageItem> expandAlbumPages(AlbumPageItem item, boolean showEdited) {
        if (item == null || item.album == null) {
            Logger2.error(TAG, "Weird, album not found in item");
            return null;
        }
        AlbumBuilder albumBuilder = item.album;
        List<PageRelationInfo> pages = albumBuilder.getPages();
        ArrayList<AlbumPageItem> finalPages = new ArrayList<>(pages.size());
        for (PageRelationInfo page : pages) {
            if (albumBuilder.isCountedPage(page)) {
                AlbumPageItem newItem = new AlbumPageItem();
                newItem.album = albumBuilder;
                newItem.setItemData(item.getItemData());
                newItem.selectedPage = page;
                newItem.setShowEditedContent(showEdited);
                finalPages.add(newItem);
            }
        }
        return finalPages;
    }

    public List<AlbumPageItem> expandAlbumPagesDefault(AlbumPageItem item) {
        return expandAlbumPages(item, false);
    }

    /**
     * Publishes every view page through the renderer. It returns the number of pages that
     * published at least one photo, together with the total photo count. Example: counts 3, 0 and
     * 2 give (2, 5). It reads the view's page list, not albumPages.
     */
    public Pair<Integer, Integer> countEditedPhotos() {
        int totalPages = 0;
        int totalPhotos = 0;
        for (AlbumPageItem page : getView().getPageItems()) {
            AlbumBuilder album = page.album;
            if (album == null) {
                Logger2.error(TAG, "Album not loaded, save abort.");
            } else {
                int count = this.renderer.publishPages(album, page.selectedPage);
                if (count > 0) {
                    totalPhotos += count;
                    totalPages++;
                }
            }
        }
        return new Pair<>(Integer.valueOf(totalPages), Integer.valueOf(totalPhotos));
    }

    public void saveState(Bundle outState) {
        // The photo list goes to StashHolder rather than the bundle, and initWithSelection takes
        // it back out. Page states follow the order of albumPages.
        StashHolder.stashEntries(this.selectedPhotos);
        ArrayList<AlbumPageItem.StateInfo> states = new ArrayList<>();
        for (AlbumPageItem page : this.albumPages) {
            states.add(new AlbumPageItem.StateInfo(page));
        }
        outState.putParcelableArrayList(KEY_PAGES, states);
        outState.putString(KEY_CLASS_ID, this.classId);
        outState.putString(KEY_ALBUM_GROUP, this.albumGroupId);
    }

    public String getClassId() {
        return this.classId;
    }

    public void saveAllAsync() {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                saveAll();
            }
        });
    }

    private void saveAll() {
        saveChangedPages();
    }

    /**
     * Until dataReady is set, it retries every 300 ms with no upper limit, and albumGroupId is not
     * changed during the retries. Once ready, it stores the group and fills that group's pages on
     * a worker thread.
     */
    public void switchGroup(final String albumGroup) {
        // Photos are still being distributed, retry later
        if (!isDataReady()) {
            ThreadManager.getInstance().runOnMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    switchGroupInternal(albumGroup);
                }
            }, 300);
            return;
        }
        this.albumGroupId = albumGroup;
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                autoSelectGroupPages();
            }
        });
    }

    private void switchGroupInternal(String albumGroup) {
        switchGroup(albumGroup);
    }

    private boolean isDataReady() {
        return this.dataReady.get();
    }

    private void markDataReady() {
        this.dataReady.set(true);
    }

    /**
     * Sorts each bucket by adjusted face quality, highest first, so index 0 becomes the auto-fill
     * candidate.
     */
    private void sortSlotPhotos() {
        for (Map.Entry<String, List<MixEditPhotoInfo>> entry : this.slotPhotos.entrySet()) {
            Collections.sort(entry.getValue(), new Comparator<MixEditPhotoInfo>() {
                @Override
                public int compare(MixEditPhotoInfo lvalue, MixEditPhotoInfo rvalue) {
                    return Float.compare(rvalue.getAdjustFaceQuality(), lvalue.getAdjustFaceQuality());
                }
            });
        }
    }

    /**
     * Returns the first page with this order id, or null.
     */
    public AlbumPageItem findPageByOrderId(String orderId) {
        for (AlbumPageItem item : this.albumPages) {
            if (TextUtils.equals(item.getOrderId(), orderId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * A child with no bucket counts as 0. This is what page sorting relies on.
     */
    public int countPhotos(String childId) {
        List<MixEditPhotoInfo> childPhotos = getSlotPhotos(childId);
        if (childPhotos == null) {
            return 0;
        }
        return childPhotos.size();
    }

    private void clearLoadedData() {
        this.albumGroups.clear();
        this.albumPages.clear();
        // orders can be null after a failed query, and a non-null list is cleared in place.
        if (this.orders != null) {
            this.orders.clear();
        }
    }

    private boolean isInCurrentGroup(AlbumPageItem pageItem) {
        return TextUtils.equals(this.albumGroupId, pageItem.getAlbumGroup());
    }

    /**
     * The callback is created before the first renderer so a listener always exists to register.
     * The renderer is replaced when classId changes. The listener is removed from the old dao
     * before it is added to the new one, so only one dao holds it.
     */
    private void ensureCacheManager() {
        if (this.renderer == null) {
            initCacheListener();
        }
        if (this.renderer == null || !TextUtils.equals(this.classId, this.renderer.getAlbumId())) {
            if (this.cacheManager != null && this.cacheCallback != null) {
                this.cacheManager.removeListener(2, this.cacheCallback);
            }
            this.renderer = new AlbumOpenHelper(this.context, this.userId, this.classId);
            this.cacheManager = this.renderer.getDataManager();
            this.cacheManager.addListener(2, this.cacheCallback);
        }
    }

    private void initCacheListener() {
        this.cacheCallback = (eventType, rowId, changeType) -> onCacheEvent(eventType, rowId, changeType);
    }

    /**
     * Reacts only to events of type 2 whose change type shares at least one bit with the mask.
     */
    private void onCacheEvent(int eventType, Long rowId, int changeType) {
        // 196608 == 0x30000
        if (eventType == 2) {
            if ((changeType & 196608) > 0) {
                clearAutoFilledByRowId(rowId);
            }
        }
    }

    /**
     * Stops at the first page that owns the row. When its album restores the cached page, the
     * auto-selection is checked again and an update is posted.
     */
    private void clearAutoFilledByRowId(Long rowId) {
        for (AlbumPageItem pageItem : this.albumPages) {
            PageRelationInfo page = pageItem.getPageByRowId(rowId.longValue());
            if (page != null) {
                if (pageItem.album.restorePage(page)) {
                    revalidateAutoSelected(pageItem, page);
                    EventPoster.postUpdateUser(page);
                }
                return;
            }
        }
    }

    /**
     * Applies only when the restored page is the one currently shown. If the bucket head was
     * auto-selected but the auto-selected slot now holds a different path, the head loses its
     * auto-selected flag and its relation id is set to -1.
     */
    private void revalidateAutoSelected(AlbumPageItem pageItem, PageRelationInfo cachedPage) {
        if (pageItem.selectedPage == cachedPage) {
            MixEditPhotoInfo photoInfo = getUnfilledPhoto(pageItem.getChildId());
            if (photoInfo != null && photoInfo.autoSelected) {
                ElementRelationInfo elementInfo = pageItem.getImageElementAt(pageItem.getImageSlotAutoSelected());
                if (elementInfo != null) {
                    if (!TextUtils.equals(elementInfo.getPath(), photoInfo.photoInfo.getPath())) {
                        photoInfo.autoSelected = false;
                        photoInfo.groupRelationId = -1;
                    }
                }
            }
        }
    }

    /**
     * Looks only at the head of the bucket. It returns null if the bucket is empty or the head is
     * already auto-filled, and does not try later entries.
     */
    private MixEditPhotoInfo getUnfilledPhoto(String childId) {
        List<MixEditPhotoInfo> childPhotos = getSlotPhotos(childId);
        if (childPhotos == null || childPhotos.size() <= 0) {
            return null;
        }
        MixEditPhotoInfo photo = childPhotos.get(0);
        if (photo.autoFilled) {
            return null;
        }
        return photo;
    }

    private void initServices() {
        this.entityDb = DataCenter.getAccountStorage().getEntityDao();
        this.templateStore = GroupDataManager.getInstance().getFeatureHelper();
        this.photoDb = GroupDataManager.getInstance().getTaskHelper();
    }

    /**
     * Does nothing for the same id. While albums are loading, it retries every 100 ms. Resetting
     * albumGroupId to "" makes getCurrentAlbumGroup fall back to the first group.
     */
    public void changeClass(final String newClassId) {
        if (!TextUtils.equals(this.classId, newClassId)) {
            if (isLoadingAlbums()) {
                ThreadManager.getInstance().runOnMainThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        changeClassInternal(newClassId);
                    }
                }, 100);
                return;
            }
            this.classId = newClassId;
            this.albumGroupId = "";
            loadAlbums();
        }
    }

    private void changeClassInternal(String newClassId) {
        changeClass(newClassId);
    }

    private void markLoadingAlbums() {
        this.loadingAlbums.set(true);
    }

    private void unmarkLoadingAlbums() {
        this.loadingAlbums.set(false);
    }

    private boolean isLoadingAlbums() {
        return this.loadingAlbums.get();
    }

    public List<PhotoInfo> getSelectedPhotos() {
        return this.selectedPhotos;
    }

    public void selectPage(final AlbumPageItem pageItem, final int position) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                selectPageAndNotify(pageItem, position);
            }
        });
    }

    /**
     * Selects and fills on the worker thread, then reports the position and the auto-filled count
     * to the view.
     */
    private void selectPageAndNotify(AlbumPageItem pageItem, final int position) {
        selectPageAt(pageItem, position);
        postIfViewAlive(new Runnable() {
            @Override
            public void run() {
                notifyAlbumPagesSelected(position);
            }
        });
    }

    public void selectPages(final List<AlbumPageItem> pageItems, final int position) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                selectPagesAndNotify(pageItems, position);
            }
        });
    }

    /**
     * Same reporting as selectPageAndNotify, but only after all the pages passed in have been
     * processed.
     */
    private void selectPagesAndNotify(List<AlbumPageItem> pageItems, final int position) {
        selectPagesAt(pageItems, position);
        postIfViewAlive(new Runnable() {
            @Override
            public void run() {
                notifyAlbumPagesReady(position);
            }
        });
    }

    public List<MixEditPhotoInfo> getSlotPhotos(String childId) {
        return this.slotPhotos.get(childId);
    }

    /**
     * Returns the group whose unique id matches albumGroupId. Otherwise it returns the first
     * group, or null when there are none.
     */
    public AlbumGroupItem getCurrentAlbumGroup() {
        for (AlbumGroupItem item : this.albumGroups) {
            if (item.getUniqueId().equals(this.albumGroupId)) {
                return item;
            }
        }
        if (this.albumGroups.size() <= 0) {
            return null;
        }
        return this.albumGroups.get(0);
    }

    public ElementRelationInfo getSelectedElement() {
        return this.selectedElement;
    }

    public void setSelectedElement(ElementRelationInfo element) {
        this.selectedElement = element;
    }

    /**
     * Empty ids are ignored and the previous value is kept. The value is read by the group sort in
     * buildGroupsFromOrders.
     */
    public void setHighlightGroupId(String newHighlightGroupId) {
        if (!TextUtils.isEmpty(newHighlightGroupId)) {
            this.highlightGroupId = newHighlightGroupId;
        }
    }

    /**
     * Empty ids are ignored, so a caller cannot clear classId this way.
     */
    public void setClassId(String newClassId) {
        if (!TextUtils.isEmpty(newClassId)) {
            this.classId = newClassId;
        }
    }

    /**
     * Returns true at the first page with unsaved data. Pages whose album is missing are logged
     * and do not count.
     */
    public boolean hasUnsavedData() {
        for (AlbumPageItem pageItem : this.albumPages) {
            if (pageItem.album == null) {
                Logger2.error(TAG, "Album not loaded, save abort.");
            } else if (pageItem.hasUnSavedData()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Detaches the cache and download listeners before the base teardown.
        if (!(this.cacheManager == null || this.cacheCallback == null)) {
            this.cacheManager.removeListener(2, this.cacheCallback);
        }
        if (this.taskListener != null) {
            removeDownloadListeners();
        }
        super.onDestroy();
    }

    public void loadAlbums() {
        // A second request made during a load is retried every 1000 ms. The flag is set before the
        // task is queued, so calls made right after this one also defer.
        if (isLoadingAlbums()) {
            Logger2.error(TAG, "Loading albums, delay new task");
            ThreadManager.getInstance().runOnMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    loadAlbums();
                }
            }, 1000);
            return;
        }
        Logger2.info(TAG, "Start loading albums.");
        markLoadingAlbums();
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                loadAlbumsTask();
            }
        });
    }

    /**
     * Runs on a worker thread. A missing class, an empty order list and every later failure report
     * through showLoadFailure, which clears loadingAlbums.
     */
    private void loadAlbumsTask() {
        if (TextUtils.isEmpty(this.classId)) {
            this.classId = DataCenter.getAccountStorage().getCurrentClassId();
        }
        if (TextUtils.isEmpty(this.classId)) {
            Logger2.warn(TAG, "No class found.");
            showLoadFailure();
            return;
        }
        // loadClassInfo sets userId, which ensureCacheManager needs later when the renderer is
        // built.
        loadClassInfo();
        queryOrders();
        if (CollectionUtils.isEmpty(this.orders)) {
            Logger2.info(TAG, "No album found for %s.", this.classId);
            clearLoadedData();
            showLoadFailure();
            return;
        }
        Logger2.info(TAG, "End loading albums");
        downloadAlbumZips();
    }

    /**
     * On a null response or a non-zero errCode, orders is left null.
     */
    private void queryOrders() {
        // Reset first so that orders from an earlier class cannot survive a failed query.
        this.orders = null;
        ListResponse<QueryOrderItem> response = null;
        try {
            // A blocking call on the worker thread. An exception is logged and then handled like a
            // null response.
            response = (ListResponse) RetrofitClient.instance().createApiService(IGrowAlbumService.class).queryAlbumOrders(new IGrowAlbumService.QueryAlbumOrders(this.classId, 2, null)).blockingFirst();
        } catch (Exception e) {
            Logger2.error(TAG, "Query orders failed.", e);
        }
        if (response == null) {
            Logger2.error(TAG, "Query data failed because of network.");
        } else if (response.errCode != 0) {
            Logger2.error(TAG, "Query data failed with: " + response.errCode);
        } else {
            this.orders = response.getData();
        }
    }

    /**
     * Builds one zip item per order from the order id, apm as md5, app as path and album id as
     * pid, and hands the items to AlbumZipManager. Downloading then walks the manager's list
     * rather than this local one.
     */
    private void downloadAlbumZips() {
        List<AlbumZipItem> mZipItems = new ArrayList<>();
        for (QueryOrderItem item : this.orders) {
            AlbumZipItem albumZipItem = new AlbumZipItem();
            albumZipItem.setId(item.getOrderId());
            albumZipItem.setMd5(item.getApm());
            albumZipItem.setPath(item.getApp());
            albumZipItem.setPid(item.getAlbumId());
            mZipItems.add(albumZipItem);
        }
        AlbumZipManager.getInstance().prepareZipItems(mZipItems);
        if (CollectionUtils.isEmpty(mZipItems)) {
            Logger2.error(TAG, "Query album zip failed.");
            showLoadFailure();
            return;
        }
        // Progress callbacks are ignored. Success moves on to the next pending zip, and failure
        // detaches the listener from every zip and reports the load as failed.
        this.taskListener = new Downloadable.OnTaskChangeListener() {
            @Override
            public void onDownloading() {
            }

            @Override
            public void onZipProgress(int percent) {
            }

            @Override
            public void onLoadSuccess() {
                downloadNextZip();
            }

            @Override
            public void onLoadFail() {
                removeDownloadListeners();
                showLoadFailure();
            }
        };
        Logger2.info(TAG, "Start download album zips: " + mZipItems.size());
        downloadNextZip();
    }

    // Downloads zips one at a time; once all succeeded, continues with the templates
    private int downloadNextZip() {
        // i is the 1-based position of the zip that was just started. Example: with items [done,
        // done, pending] the third starts and 3 is returned, and when every zip has succeeded the
        // item count plus one is returned.
        int i = 1;
        for (AlbumZipItem item : AlbumZipManager.getInstance().getZipItems()) {
            if (!item.isSucceed()) {
                item.addOnTaskChangeListener(this.taskListener);
                item.startDownload();
                return i;
            }
            i++;
            // Zips that already succeeded have the shared listener removed as the loop passes
            // them.
            item.removeOnTaskChangeListener(this.taskListener);
        }
        // Every zip has succeeded, so templates are prepared in a separate worker task.
        removeDownloadListeners();
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                prepareTemplates();
            }
        });
        return i;
    }

    /**
     * Collects layout and block references from every unzipped order, using sets to drop
     * duplicates. With no references it builds groups at once. Otherwise it queries the templates,
     * gathers the template zips and fonts that still need downloading, and either builds groups or
     * hands both lists to the view. A failed template query or a null font result ends in
     * showLoadFailure.
     */
    private void prepareTemplates() {
        Logger2.info(TAG, "Start preparing page templates.");
        Set<IGrowAlbumService.LayoutOrBgData> ll = new HashSet<>();
        Set<IGrowAlbumService.LayoutOrBgData> bl = new HashSet<>();
        for (QueryOrderItem item : this.orders) {
            Downloadable zipItem = AlbumZipManager.getInstance().findZipItem(item.getOrderId());
            if (zipItem == null) {
                Logger2.warn(TAG, "Wired, zip %s not exists in manager.", item.getOrderId());
            } else {
                IGrowAlbumService.QueryTemplateData queryTemplateData = AlbumOpenHelper.buildDownloadRequest(zipItem.getUnZipPath());
                if (queryTemplateData != null) {
                    ll.addAll(queryTemplateData.getLayoutList());
                    bl.addAll(queryTemplateData.getBlockList());
                }
            }
        }
        Logger2.info(TAG, "Read pages templates");
        if (ll.isEmpty() && bl.isEmpty()) {
            buildGroupsFromOrders();
            return;
        }
        List<IGrowAlbumService.LayoutOrBgData> layouts = new ArrayList<>(ll.size());
        List<IGrowAlbumService.LayoutOrBgData> blocks = new ArrayList<>(bl.size());
        layouts.addAll(ll);
        blocks.addAll(bl);
        QueryTemplatItem templates;
        try {
            templates = (QueryTemplatItem) RetrofitClient.instance().createApiService(IGrowAlbumService.class).queryTemplates(new IGrowAlbumService.QueryTemplateData(layouts, blocks, null)).blockingFirst();
        } catch (Exception e) {
            Logger2.error(TAG, "Query templates failed.", e);
            showLoadFailure();
            return;
        }
        Logger2.info(TAG, "Query pages templates.");
        List<QueryTemplatItem.LlOrBlItem> templateZips = new ArrayList<>();
        List<FontItem> fontZips = new ArrayList<>();
        collectTemplateZips(templates.getLl(), 0, templateZips);
        collectTemplateZips(templates.getBl(), 1, templateZips);
        Set<String> fontList = new HashSet<>();
        for (QueryTemplatItem.LlOrBlItem item2 : templates.getLl()) {
            if (!TextUtils.isEmpty(item2.getF())) {
                // The font field is a comma-separated list, so each name is added to the set on
                // its own.
                fontList.addAll(Arrays.asList(item2.getF().split(",")));
            }
        }
        List<FontItem> tempList = FontPackManager.getInstance().resolveFonts(fontList, templates.getFontList());
        if (tempList == null) {
            Logger2.error(TAG, "Query font error.");
            showLoadFailure();
            return;
        }
        Iterator<FontItem> it = tempList.iterator();
        while (it.hasNext()) {
            FontItem item3 = it.next();
            // Fonts not yet marked succeeded go on the download list.
            if (!item3.isSucceed()) {
                fontZips.add(item3);
            }
        }
        if (templateZips.isEmpty() && fontZips.isEmpty()) {
            buildGroupsFromOrders();
            return;
        }
        Logger2.info(TAG, "Start downloading page templates.");
        downloadTemplates(templateZips, fontZips);
    }

    /**
     * from is 0 for layouts and 1 for blocks, and needsDownload receives it as a boolean. For each
     * item that needs a download, the unzip path is the files directory plus pm, and the zip file
     * is that path plus ".zip". Items already in the list, as judged by contains, are not added
     * again.
     */
    private void collectTemplateZips(List<QueryTemplatItem.LlOrBlItem> items, int from, List<QueryTemplatItem.LlOrBlItem> downloadList) {
        if (!CollectionUtils.isEmpty(items)) {
            Context appContext = this.context;
            for (QueryTemplatItem.LlOrBlItem item : items) {
                if (AlbumOpenHelper.needsDownload(item, from == 0)) {
                    item.setMd5(item.getPm());
                    String realTemplatePath = FileUtils.getFilesDirPath(appContext) + item.getMd5();
                    item.setUnZipPath(realTemplatePath);
                    item.setFrom(from);
                    item.setZipFile(new File(realTemplatePath + ".zip"));
                    if (!downloadList.contains(item)) {
                        downloadList.add(item);
                    }
                }
            }
        }
    }

    /**
     * Only posts the lists to the view, which shows the download and its progress. No download
     * starts here.
     */
    private void downloadTemplates(List<QueryTemplatItem.LlOrBlItem> downloadList, List<FontItem> fontItems) {
        postIfViewAlive(new Runnable() {
            @Override
            public void run() {
                showDownloadProgress(downloadList, fontItems);
            }
        });
    }

    private void showDownloadProgress(List llOrBlItems, List fontItems) {
        getView().downloadZipAndShowProgress(llOrBlItems, fontItems);
    }

    private void removeDownloadListeners() {
        for (AlbumZipItem item : AlbumZipManager.getInstance().getZipItems()) {
            item.removeOnTaskChangeListener(this.taskListener);
        }
    }

    /**
     * Rebuilds groups and pages from orders: each order gets one page, and orders with the same
     * group unique id share one group. Groups are sorted and posted to the view. loadingAlbums
     * stays set, because only showAlbumPages or a failure clears it.
     */
    public void buildGroupsFromOrders() {
        Logger2.info(TAG, "Prepared all zips, start loading albums.");
        this.albumGroups.clear();
        this.albumPages.clear();
        for (QueryOrderItem item : this.orders) {
            registerOrderGroup(item);
            addOrderPage(item);
        }
        // Highlighted group first, then most recently updated
        Collections.sort(this.albumGroups, new Comparator<AlbumGroupItem>() {
            @Override
            public int compare(AlbumGroupItem item1, AlbumGroupItem item2) {
                if (!TextUtils.isEmpty(MixEditPresenter.this.highlightGroupId)) {
                    if (TextUtils.equals(MixEditPresenter.this.highlightGroupId, item1.getUniqueId())) {
                        return -1;
                    }
                    if (TextUtils.equals(MixEditPresenter.this.highlightGroupId, item2.getUniqueId())) {
                        return 1;
                    }
                }
                return Long.compare(item2.updateTS, item1.updateTS);
            }
        });
        notifyGroupsUpdated();
    }

    /**
     * Finds the group by a linear search, creating it on first sight. The group's updateTS is
     * raised to the newest diff time among its orders and never lowered.
     */
    private void registerOrderGroup(QueryOrderItem item) {
        String uniqueId = AlbumGroupItem.getGroupUniqueId(item);
        AlbumGroupItem relateGroup = null;
        Iterator<AlbumGroupItem> it = this.albumGroups.iterator();
        while (true) {
            if (it.hasNext()) {
                AlbumGroupItem relateItem = it.next();
                if (TextUtils.equals(uniqueId, relateItem.getUniqueId())) {
                    relateGroup = relateItem;
                    break;
                }
            } else {
                break;
            }
        }
        if (relateGroup == null) {
            relateGroup = new AlbumGroupItem(item);
            this.albumGroups.add(relateGroup);
        }
        long maxDiffTime = maxDiffTime(item);
        if (relateGroup.updateTS < maxDiffTime) {
            relateGroup.updateTS = maxDiffTime;
        }
    }

    /**
     * The newest time among the order's diff entries, or 0 when there are none. Example: times 5
     * and 9 give 9.
     */
    private long maxDiffTime(QueryOrderItem item2) {
        long max = 0;
        Map<String, QueryOrderItem.DiffItem> diffMap = item2.getDiff();
        if (diffMap != null && diffMap.size() > 0) {
            for (Map.Entry<String, QueryOrderItem.DiffItem> entry : diffMap.entrySet()) {
                QueryOrderItem.DiffItem diffItem = entry.getValue();
                if (diffItem != null && diffItem.getTime() > max) {
                    max = diffItem.getTime();
                }
            }
        }
        return max;
    }

    private void addOrderPage(QueryOrderItem item) {
        AlbumPageItem pageItem = new AlbumPageItem();
        pageItem.setItemData(item);
        this.albumPages.add(pageItem);
    }

    /**
     * The failure callback and the clearing of loadingAlbums both run inside the posted task.
     */
    private void showLoadFailure() {
        postIfViewAlive(new Runnable() {
            @Override
            public void run() {
                showAlbumLoadFailure();
            }
        });
    }

    private void showAlbumLoadFailure() {
        unmarkLoadingAlbums();
        getView().onLoadDataFailed();
    }

    private void notifyGroupsUpdated() {
        postIfViewAlive(new Runnable() {
            @Override
            public void run() {
                showAlbumGroups();
            }
        });
    }

    private void showAlbumGroups() {
        getView().onUpdateAlbumGroup(getAlbumGroups(), this.albumGroupId);
    }

    /**
     * Sets userId, then reads the class entity and its first related entity. If either is missing
     * or has an empty nickname, the class and its linked uid are refreshed and read again. Only
     * the class name is sent to the view. The alias is stored for page loading.
     */
    private void loadClassInfo() {
        this.userId = DataCenter.getInstance().getCurrentUid();
        EntityInfo userInfo = this.entityDb.findByUid(this.classId);
        EntityInfo ageInfo = this.entityDb.findFirstRelated(this.classId);
        if (userInfo == null || ageInfo == null || TextUtils.isEmpty(userInfo.getNickname()) || TextUtils.isEmpty(ageInfo.getNickname())) {
            List<String> uids = new ArrayList<>(2);
            uids.add(this.classId);
            String ageUid = DataCenter.getAccountStorage().getEntityRelationDao().findEntityA(this.classId);
            if (!TextUtils.isEmpty(ageUid)) {
                uids.add(ageUid);
            }
            EntityBiz.refreshEntityInfo(uids);
            userInfo = this.entityDb.findByUid(this.classId);
            ageInfo = this.entityDb.findFirstRelated(this.classId);
        }
        if (userInfo != null) {
            this.className = userInfo.getNickname();
            notifyClassName();
        }
        if (ageInfo != null) {
            this.classAlias = ageInfo.getNickname();
        }
    }

    private void notifyClassName() {
        postIfViewAlive(new Runnable() {
            @Override
            public void run() {
                showClassName();
            }
        });
    }

    private void showClassName() {
        getView().onUpdateClassName(this.className);
    }

    /**
     * Resets the counter, so after this call it holds 0 or 1.
     */
    private void selectPageAt(AlbumPageItem pageItem, int position) {
        this.autoSelectedCount.set(0);
        pageItem.selectNewPageByIndex(position);
        if (autoFillNextSlot(pageItem)) {
            this.autoSelectedCount.incrementAndGet();
        }
    }

    /**
     * Selects the same position on every page, with at most four tasks running at once, and blocks
     * the caller until all have finished. Each task holds one permit while it runs and releases it
     * when done.
     */
    private void selectPagesAt(List<AlbumPageItem> pageItems, int position) {
        this.autoSelectedCount.set(0);
        Semaphore semaphore = new Semaphore(4);
        for (final AlbumPageItem pageItem : pageItems) {
            semaphore.acquireUninterruptibly();
            final Semaphore finalSemaphore = semaphore;
            final int i = position;
            ThreadManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    pageItem.selectNewPageByIndex(i);
                    if (autoFillNextSlot(pageItem)) {
                        autoSelectedCount.incrementAndGet();
                    }
                    finalSemaphore.release();
                }
            });
        }
        // Wait until all running tasks have released their permits
        semaphore.acquireUninterruptibly(4);
    }

    /**
     * Does nothing if the page already has a selected slot or the child has no usable head photo.
     * When no slot is free, a stale auto-selected flag on the head is cleared. Otherwise the
     * head's flag follows the fill result.
     */
    private boolean autoFillNextSlot(AlbumPageItem pageItem) {
        if (pageItem.getImageSlotSelected() >= 0) {
            return false;
        }
        MixEditPhotoInfo photoInfo = getUnfilledPhoto(pageItem.getChildId());
        if (photoInfo == null) {
            return false;
        }
        int emptySlot = pageItem.getNextAvailImageSlotIndex();
        if (emptySlot < 0) {
            if (photoInfo.autoSelected) {
                photoInfo.autoSelected = false;
            }
            return false;
        }
        boolean filled = fillPhotoIntoSlot(pageItem, photoInfo, emptySlot);
        photoInfo.autoSelected = filled;
        return filled;
    }

    private List<AlbumGroupItem> getAlbumGroups() {
        return this.albumGroups;
    }

    /**
     * Reports the initialized state of the first page whose album group equals the id, or false if
     * no page matches.
     */
    public boolean isPageInitialized(String childId) {
        for (AlbumPageItem item : this.albumPages) {
            if (isInGroup(item, childId)) {
                return item.isInitialized();
            }
        }
        return false;
    }

    private boolean isInGroup(AlbumPageItem pageItem, String childId) {
        return TextUtils.equals(childId, pageItem.getAlbumGroup());
    }

    /**
     * With no restored state for the order, the page is auto-filled. With restored state, the
     * earlier auto-selection is only re-marked. The permit is released last so the waiting caller
     * can continue.
     */
    private void loadAlbumPage(AlbumPageItem pageItem, Semaphore semaphore) {
        long startTime = System.currentTimeMillis();
        AlbumPageItem.StateInfo state = getStateInfo(pageItem.getOrderId());
        pageItem.loadAndSelectNextAvailPage(this.renderer, this.classAlias, this.className, state);
        if (state == null) {
            if (autoFillNextSlot(pageItem)) {
                this.autoSelectedCount.incrementAndGet();
            }
        } else {
            markAutoSelected(pageItem);
        }
        Logger2.debug(TAG, "Load album %s cost %dms", pageItem.getOrderId(), Long.valueOf(System.currentTimeMillis() - startTime));
        semaphore.release();
    }

    private AlbumPageItem.StateInfo getStateInfo(String orderId) {
        return this.stateInfos.get(orderId);
    }

    /**
     * Flags the head photo only if the page's auto-selected slot holds an element with the same
     * md5 and path.
     */
    private void markAutoSelected(AlbumPageItem pageItem) {
        MixEditPhotoInfo photoInfo = getUnfilledPhoto(pageItem.getChildId());
        if (photoInfo != null) {
            ElementRelationInfo elementInfo = pageItem.getImageElementAt(pageItem.getImageSlotAutoSelected());
            if (elementInfo != null && TextUtils.equals(photoInfo.photoInfo.getMd5(), elementInfo.getMd5()) && TextUtils.equals(photoInfo.photoInfo.getPath(), elementInfo.getPath())) {
                photoInfo.autoSelected = true;
            }
        }
    }

    /**
     * Sends the same callback and values as notifyAlbumPagesSelected.
     */
    private void notifyAlbumPagesReady(int position) {
        getView().onAlbumPagesSelected(position, this.autoSelectedCount.get());
    }

    private void notifyAlbumPagesSelected(int position) {
        getView().onAlbumPagesSelected(position, this.autoSelectedCount.get());
    }

    /**
     * Clears loadingAlbums when pages are shown, which is how a successful load ends.
     */
    private void showAlbumPages(List<AlbumPageItem> pageItems) {
        unmarkLoadingAlbums();
        getView().onUpdateAlbumPages(pageItems, this.autoSelectedCount.get());
    }

    /**
     * Calls ensureCacheManager first because loadAlbumPage passes the renderer on. It loads up to
     * four pages at once and returns only after every page task has released its permit.
     */
    private void autoSelectPageAndFillSlot(final List<AlbumPageItem> pageItems) {
        Logger2.info(TAG, "Start autoSelectPageAndFillSlot");
        this.autoSelectedCount.set(0);
        ensureCacheManager();
        final Semaphore semaphore = new Semaphore(4);
        for (final AlbumPageItem pageItem : pageItems) {
            semaphore.acquireUninterruptibly();
            ThreadManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    loadAlbumPage(pageItem, semaphore);
                }
            });
        }
        // Wait until all running tasks have released their permits
        semaphore.acquireUninterruptibly(4);
        Logger2.info(TAG, "End autoSelectPageAndFillSlot");
    }

    private void sortGroupPages(List<AlbumPageItem> groupPages) {
        Collections.sort(groupPages, new Comparator<AlbumPageItem>() {
            @Override
            public int compare(AlbumPageItem albumPageItem, AlbumPageItem albumPageItem2) {
                return MixEditPresenter.this.compareByPhotoCount(albumPageItem, albumPageItem2);
            }
        });
    }

    // Pages with more photos come first
    private int compareByPhotoCount(AlbumPageItem p1, AlbumPageItem p2) {
        // Example: children with 3 and 7 photos put the page of the 7-photo child first.
        return Integer.compare(countPhotos(p2.getChildId()), countPhotos(p1.getChildId()));
    }

    /**
     * Keeps the pages whose album group equals albumGroupId, then sorts them by photo count.
     */
    private List<AlbumPageItem> getSortedGroupPages() {
        List<AlbumPageItem> groupPages = new ArrayList<>();
        for (AlbumPageItem item : this.albumPages) {
            if (isInCurrentGroup(item)) {
                groupPages.add(item);
            }
        }
        sortGroupPages(groupPages);
        return groupPages;
    }

    private void notifyPagesUpdated(List<AlbumPageItem> groupPages) {
        final List<AlbumPageItem> list = groupPages;
        postIfViewAlive(new Runnable() {
            @Override
            public void run() {
                showAlbumPages(list);
            }
        });
    }

    /**
     * Runs on a worker thread. It blocks until all of the group's pages are loaded and filled, and
     * only then posts them to the view.
     */
    private void autoSelectGroupPages() {
        List<AlbumPageItem> groupPages = getSortedGroupPages();
        autoSelectPageAndFillSlot(groupPages);
        notifyPagesUpdated(groupPages);
    }

    /**
     * Each page item writes its own changed data.
     */
    private void saveChangedPages() {
        for (AlbumPageItem pageItem : this.albumPages) {
            pageItem.saveChangedDataToDB();
        }
    }
}
