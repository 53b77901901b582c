/*
 * Opens one album order for one user and hands back builders and publish tasks for it. The
 * constructor points the shared album database at this user and album, then keeps its order and
 * page DAOs. prepareTask builds a fresh AlbumBuilder from the unpacked album package, and may wait
 * for that package to download. createTask instead restores a builder from the database.
 * publishPages collects pages with pending diffs, works out edited ratios, sends one publish task
 * to the registered callback service, then marks those pages unsynced. The static helpers decide
 * whether template backgrounds or layouts must be fetched, and build the template query for an
 * album.
 */
package app.album.render;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.soldelix.bizgroup.model.PublishAlbumItem;
import com.soldelix.bizgroup.model.PublishListAlbumItem;
import com.soldelix.growalbum.model.AlbumDataItem;
import com.soldelix.growalbum.model.QueryOrderItem;
import com.soldelix.growalbum.model.QueryTemplatItem;
import com.soldelix.growalbum.net.IGrowAlbumService;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.soldelix.tonot.common.utils.IoUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.soldelix.tonot.libmediaeffect.album.LQAlbum;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPage;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPageBackground;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPageLayout;
import com.soldelix.tonot.libmediaeffect.album.LQAlbumSheet;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import app.album.check.PublishUserCallback;
import app.album.db.AlbumDatabaseManager;
import app.album.db.AlbumOrderDao;
import app.data.local.AlbumBackgroundDao;
import app.data.local.AlbumBackgroundInfo;
import app.data.local.AlbumLayoutInfo;
import app.service.ServiceManager;
import album.storage.AlbumChildInfo;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationDao;
import album.storage.PageRelationInfo;
import album.batch.AlbumUtils;
import album.batch.AlbumZipUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 用来打开相册 并返回相关相册数据
 */
@NBSInstrumented
public class AlbumOpenHelper {
    /**
     * Only passed on to each new AlbumBuilder.
     */
    private Context context;

    private String albumId;

    private String userId;

    /**
     * Set by setExcludedIds and applied as photo paths to builders created afterwards, but only
     * when non-empty.
     */
    private List<String> trashPath;

    /**
     * Album order DAO from the shared database manager, used by submitOrder to persist orders.
     */
    private AlbumOrderDao processor;

    /**
     * Page DAO used after publishing to mark the published pages as unsynced.
     */
    private PageRelationDao dataManager;

    private static String logTag = "AlbumOpenHelper";

    /**
     * The orderId argument is stored as albumId; it selects the database binding and becomes the
     * album id of every builder this helper creates.
     */
    public AlbumOpenHelper(Context context, String userId, String orderId) {
        this.context = context;
        this.userId = userId;
        this.albumId = orderId;
        init();
    }

    /**
     * Re-initializes the shared manager only when it is not already current for this user and
     * album. This avoids rebinding a database that other code is already using for the same album.
     */
    private void init() {
        if (processor == null) {
            AlbumDatabaseManager databaseManager = AlbumDatabaseManager.INSTANCE;
            if (!databaseManager.isCurrent(userId, albumId)) {
                databaseManager.initialize(albumId, true);
            }
            processor = databaseManager.getAlbumDao();
            databaseManager.getElementDao();
            dataManager = databaseManager.getPageDao();
        }
    }

    /**
     * Can block the calling thread, because AlbumZipManager may have to query the server and
     * download the package first. An empty path is logged and turned into null, so callers only
     * need a null check.
     */
    private String resolveAlbumPath(String orderId) {
        String path = AlbumZipManager.getInstance().getAlbumPath(orderId);
        if (TextUtils.isEmpty(path)) {
            com.winom.olog.Log.errorFormat(logTag, "Package for album %s not ready.", orderId);
            return null;
        }
        return path;
    }

    public String getAlbumId() {
        return albumId;
    }

    public PageRelationDao getDataManager() {
        return dataManager;
    }

    /**
     * 判断图集模板下载&否
     */
    public static boolean needsDownloadImage(QueryTemplatItem.LlOrBlItem item) {
        // Looks up the local background record by template id and version. A missing record, or an
        // md5 differing from the item's pm, means a download is needed; any stale unpacked
        // directory is deleted first. With a matching record, a download is needed only when the
        // unpacked path is gone.
        AlbumBackgroundInfo backgroundInfo = DataCenter.getScriptStore().findByIdAndVersion(item.getId(),
                item.getV());
        if (backgroundInfo == null || !TextUtils.equals(backgroundInfo.getMd5(), item.getPm())) {
            if (backgroundInfo != null && IoUtils.exists2(backgroundInfo.getUnPath())) {
                IoUtils.deleteFile(backgroundInfo.getUnPath());
            }
            return true;
        }
        return !IoUtils.exists2(backgroundInfo.getUnPath());
    }

    /**
     * 判断AudioLayout
     */
    public static boolean needsDownloadAudio(QueryTemplatItem.LlOrBlItem item) {
        // Same decision as needsDownloadImage, but checked against the layout store: a missing
        // record or md5 mismatch deletes the old unpacked files and returns true. Otherwise it
        // returns true only when the files are missing.
        AlbumLayoutInfo audioLayoutInfo = DataCenter.getSettingStore().findByIdAndVersion(item.getId(),
                item.getV());
        if (audioLayoutInfo == null || !TextUtils.equals(audioLayoutInfo.getMd5(), item.getPm())) {
            if (audioLayoutInfo != null && IoUtils.exists2(audioLayoutInfo.getUnPath())) {
                IoUtils.deleteFile(audioLayoutInfo.getUnPath());
            }
            return true;
        }
        return !IoUtils.exists2(audioLayoutInfo.getUnPath());
    }

    /**
     * Dispatches on isAudio: true checks the layout store, false checks the background store.
     */
    public static boolean needsDownload(QueryTemplatItem.LlOrBlItem item, boolean isAudio) {
        if (isAudio) {
            return needsDownloadAudio(item);
        }
        return needsDownloadImage(item);
    }

    /**
     * 创建图集模板下载信息供网络请求
     *
     * @param albumId 相册文件路径
     */
    public static IGrowAlbumService.QueryTemplateData buildDownloadRequest(String albumId) {
        // Walks every valid page of every sheet in the loaded album. A null album or a null sheet
        // list returns null; a sheet without pages is logged and skipped. Every page layout is
        // requested whether or not it exists locally. A background is requested only when it has
        // no local record or its unpacked file is missing. Duplicates are kept: two pages sharing
        // one layout add two entries.
        LQAlbum album = AlbumUtils.loadAlbum(albumId);
        if (album == null) {
            com.winom.olog.Log.error(logTag, "Load album failed, abort.");
            return null;
        }
        ArrayList<LQAlbumSheet> sheets = album.getSheets();
        if (sheets == null) {
            com.winom.olog.Log.errorFormat(logTag, "Weird, sheet not exists in album %s, abort.", albumId);
            return null;
        }
        // The size of sheets times two is only a starting capacity; the lists grow as needed.
        List<IGrowAlbumService.LayoutOrBgData> lls = new ArrayList<>(sheets.size() * 2);
        List<IGrowAlbumService.LayoutOrBgData> bls = new ArrayList<>(sheets.size() * 2);
        DataCenter.getSettingStore();
        AlbumBackgroundDao bgStore = DataCenter.getScriptStore();
        for (LQAlbumSheet sheet : sheets) {
            ArrayList<LQAlbumPage> pages = sheet.getPages();
            if (pages == null) {
                com.winom.olog.Log.errorFormat(logTag, "Weird, pages not exists in album %s, abort.", albumId);
                continue;
            }

            for (LQAlbumPage page : pages) {
                if (page != null && page.isValid()) {
                    LQAlbumPageLayout layout = page.getLayout();
                    LQAlbumPageBackground bg = page.getBackground();
                    if (layout != null) {
                        lls.add(new IGrowAlbumService.LayoutOrBgData(layout.getId(), layout.getVersion()));
                    }
                    if (bg != null) {
                        AlbumBackgroundInfo bgInfo = bgStore.findByIdAndVersion(bg.getId(), bg.getVersion());
                        if (bgInfo == null || !MediaUtils.fileExists(bgInfo.getUnPath())) {
                            bls.add(new IGrowAlbumService.LayoutOrBgData(bg.getId(), bg.getVersion()));
                        }
                    }
                }
            }
        }
        return new IGrowAlbumService.QueryTemplateData(lls, bls, null);
    }

    /**
     * 新建相册编辑
     */
    public AlbumBuilder createAndStartTask(AlbumChildInfo orderInfo, String wishes, String purpose, Map<String, QueryOrderItem.DiffItem> diff) {
        // Builds through prepareTask and writes the builder to the database right away. It returns
        // null, with nothing saved, when preparation fails.
        AlbumBuilder builder = prepareTask(orderInfo, wishes, purpose, diff);
        if (builder != null) {
            builder.saveToDb();
        }
        return builder;
    }

    /**
     * 根据OrderInfo创建相册
     * @param orderInfo 相册资源信息
     */
    public AlbumBuilder createTask(AlbumChildInfo orderInfo) {
        // Restores a builder from the database instead of from the package, so no package path is
        // resolved here. The order's maxRetries value is used as the style id; convertOrder fills
        // it from the order item's album type. The result is null when loadFromDb fails.
        if (TextUtils.isEmpty(orderInfo.getOrderId()) || TextUtils.isEmpty(orderInfo.getAlbumId())) {
            com.winom.olog.Log.error(logTag, "orderId or albumId not specified.");
            return null;
        }

        AlbumBuilder builder = new AlbumBuilder(context, userId, albumId);
        if (!CollectionUtils.isEmpty(trashPath)) {
            builder.setPhotoPaths(trashPath);
        }
        builder.setStyleId(orderInfo.getMaxRetries());
        builder.setOrderInfo(orderInfo.getOrderId(), orderInfo.getAlbumId(),
                orderInfo.getChildId());

        if (builder.loadFromDb()) {
            return builder;
        }
        return null;
    }

    /**
     * 准备章节编辑模式
     * @param orderInfo 相册资源信息
     */
    public AlbumBuilder prepareTask(AlbumChildInfo orderInfo, String wish, String purpose, Map<String, QueryOrderItem.DiffItem> diff) {
        // Needs a non-null orderInfo with both order id and album id. The package directory comes
        // from resolveAlbumPath, which may block on a download. The builder is then built from
        // that directory with the given diff map.
        if (orderInfo == null || TextUtils.isEmpty(orderInfo.getOrderId()) || TextUtils.isEmpty(orderInfo.getAlbumId())) {
            com.winom.olog.Log.error(logTag, "orderId or albumId not specified.");
            return null;
        }

        String albumDir = resolveAlbumPath(orderInfo.getOrderId());
        if (albumDir == null) {
            com.winom.olog.Log.errorFormat(logTag, "Weird, album path not found: %s, album: %s", orderInfo.getOrderId(),
                    orderInfo.getAlbumId());
            return null;
        }

        AlbumBuilder builder = new AlbumBuilder(context, userId, albumId);
        if (!CollectionUtils.isEmpty(trashPath)) {
            builder.setPhotoPaths(trashPath);
        }
        builder.setStyleId(orderInfo.getMaxRetries());
        builder.setOrderInfo(orderInfo.getOrderId(), orderInfo.getAlbumId(),
                orderInfo.getChildId());
        // Wish, purpose and child name are set before build so that build can use them.
        builder.setTextInfo(wish, purpose, orderInfo.getChildName());

        // A failed build returns null rather than a half-filled builder.
        if (builder.build(albumDir, diff)) {
            return builder;
        }
        return null;
    }

    /**
     * 保存订单
     */
    public void submitOrder(AlbumChildInfo orderInfo) {
        // Persists the order through the album order DAO; convertOrder calls this for each
        // converted order.
        processor.save(orderInfo);
    }

    /**
     * 发布章节页
     *
     * @param builder    相册
     * @param oldestPage 单页，为null时发布所有页
     */
    public int publishPages(AlbumBuilder builder, PageRelationInfo oldestPage) {

        // Returns how many pages were handed to the publisher, or 0 when the album summary has no
        // data or md5, or when no page qualifies.
        AlbumDataItem itemContent = AlbumZipUtils.INSTANCE.createAlbumSummary(builder.getOrderId(), builder.getOwnerId());
        if (itemContent.getData() == null || TextUtils.isEmpty(itemContent.getMd5())) {
            com.winom.olog.Log.error(logTag, "album is null");
            return 0;
        }

        //page info collecting from current task
        List<PageRelationInfo> waitedDeletePagelList = new ArrayList<>();
        ArrayList<PublishAlbumItem> publishAlbumList = new ArrayList<>();
        ArrayList<String> waitedDeleteUrlList = new ArrayList<>();
        for (PageRelationInfo pageInfo : builder.getPages()) {
            // A page qualifies only with a non-empty diff and a non-zero state. When oldestPage is
            // given, only that same object qualifies, since the check compares references, not
            // ids.
            if (TextUtils.isEmpty(pageInfo.getDiff()) || pageInfo.getState() == 0) {
                continue;
            } else {
                if (oldestPage != null && pageInfo != oldestPage) {
                    continue;
                }
            }
            float currentPagePhotoCount = 0;
            ArrayList<PublishResource> resources = new ArrayList<>();
            List<ElementRelationInfo> clips = builder.getElementsByKey(pageInfo.getPageId());
            // elements of type 3 are left out of the edited ratio
            int thumbCount = 0;
            // Unedited elements are skipped. Each edited one counts toward the page ratio. An
            // edited full-type element with a path or md5 becomes an upload resource. Any other
            // edited element adds its thumbnail URL once to the list of records to delete.
            for (ElementRelationInfo element : clips) {
                if (element.getType() == 3) {
                    thumbCount++;
                }
                if (element.getEdited() == 0) {
                    continue;
                }
                currentPagePhotoCount += 1;
                if (element.isFullType() && (!TextUtils.isEmpty(element.getPath()) || !TextUtils.isEmpty(element.getMd5()))) {
                    PublishResource resource = new PublishResource();
                    resource.setPath(element.getPath());
                    resource.setEffect(element.isFullType());
                    resource.setChildElementId(element.getChildElementId());
                    resource.setMd5(element.getMd5());
                    resources.add(resource);
                    continue;
                }
                String thumbUrl = element.getThumbUrl();
                if (!TextUtils.isEmpty(thumbUrl) && !waitedDeleteUrlList.contains(thumbUrl)) {
                    waitedDeleteUrlList.add(thumbUrl);
                }
            }
            // Resetting the state to 0 makes the check at the top of the loop skip this page on
            // the next publish.
            pageInfo.setState(0);
            //collect current pages to save their states
            waitedDeletePagelList.add(pageInfo);
            // The per-page ratio is a percentage. Example: 5 clips, 1 of type 3, and 2 edited give
            // 2 / (5 - 1) * 100 = 50. An edited type-3 clip still counts in the numerator.
            int countedClips = clips.size() - thumbCount;
            float editedCountRation = countedClips == 0 ? 0 : currentPagePhotoCount / countedClips * 100;
            PublishAlbumItem albumItem = new PublishAlbumItem(
                    TextUtils.isEmpty(pageInfo.getName()) ? "" : pageInfo.getName(),
                    pageInfo.getAlbumIndex(),
                    pageInfo.getOrderId(),
                    pageInfo.getSheetId(),
                    pageInfo.getAlbumId(),
                    pageInfo.getPageId(),
                    pageInfo.getWidth(),
                    pageInfo.getHeight(),
                    pageInfo.getDiff(),
                    pageInfo.getVersion(),
                    editedCountRation,
                    resources,
                    userId);
            publishAlbumList.add(albumItem);
        }
        if (CollectionUtils.isEmpty(publishAlbumList)) {
            com.winom.olog.Log.error(logTag, "publishAlbumList is null");
            return 0;
        }
        // ratio of edited elements over all counted elements of the album
        float total = 0;
        float edited = 0;
        // The album-wide ratio runs over all builder pages, not only the published ones. It counts
        // elements whose progress is not 1 and that report isHidden as true.
        for (PageRelationInfo pageInfo : builder.getPages()) {
            List<ElementRelationInfo> clips = builder.getElementsByKey(pageInfo.getPageId());
            for (ElementRelationInfo element : clips) {
                if (element.getProgress() == 1) {
                    continue;
                }
                if (!element.isHidden()) {
                    continue;
                }
                total++;
                if (!element.isEdited()) {
                    continue;
                }
                edited++;
            }
        }
        // Unlike the per-page value, this one is a fraction: 3 edited out of 4 counted gives 0.75,
        // and no counted elements gives 0.
        float editedRation = total == 0 ? 0 : edited / total;
        PublishTask publishTask = new PublishTask();
        publishTask.setType(10);
        publishTask.setBizKey("smart_id_grow_album");
        publishTask.setSourceType(12);
        publishTask.setPriority(0);
        publishTask.setAlbumId(albumId);

        // The only target is the builder's template id.
        publishTask.setTargetIds(Collections.singletonList(builder.getTemplateId()));

        //collect task data with pages, content description
        Gson gson = GsonUtils.getGson();
        PublishListAlbumItem listAlbumItem = new PublishListAlbumItem(publishAlbumList, itemContent.getData(),
                builder.getOwnerId(), builder.getOwnerId(), builder.getOrderId(), itemContent.getMd5(), editedRation);
        // The payload is listAlbumItem serialized to JSON. Since gson is declared as Gson, any
        // non-null instance takes the instrumented toJson branch.
        publishTask.setPayload(!(gson instanceof Gson) ? gson.toJson(listAlbumItem)
                : NBSGsonInstrumentation.toJson(gson, listAlbumItem));

        //publishing page album item with task list
        List<PublishTask> tasks = Collections.singletonList(publishTask);
        // Pages are marked unsynced and cached records removed only after the task has been handed
        // to the callback service.
        ServiceManager.getInstance().getService(PublishUserCallback.class).onUsersPublished(tasks);
        dataManager.markPagesUnsynced(waitedDeletePagelList);
        com.winom.olog.Log.infoFormat(logTag,"Trying to publish %d pages of orderId %s.",waitedDeletePagelList.size(),builder.getOrderId());

        // Drops cached records keyed by the thumbnail URLs of edited elements that were not
        // uploaded as resources.
        WordScriptCache.instance.deleteWordRecords(waitedDeleteUrlList);
        return waitedDeletePagelList.size();
    }

    /**
     * Keeps the caller's list by reference; it only affects builders created after this call.
     */
    public void setExcludedIds(List<String> trashPath) {
        this.trashPath = trashPath;
    }

    /**
     * Copies order fields onto a new AlbumChildInfo: the user id becomes the child id and the user
     * name the child name. The album type is copied into maxRetries only when non-null. The order
     * is saved through submitOrder before it is returned.
     */
    public AlbumChildInfo convertOrder(QueryOrderItem orderItem) {
        AlbumChildInfo orderInfo = new AlbumChildInfo();
        orderInfo.setOrderId(orderItem.getOrderId());
        orderInfo.setAlbumId(orderItem.getAlbumId());
        orderInfo.setChildId(orderItem.getUserId());
        orderInfo.setAlbumName(orderItem.getAlbumName());
        orderInfo.setChildName(orderItem.getUserName());
        orderInfo.setState(orderItem.getState());
        Integer maxRetries = orderItem.getAlbumType();
        if (maxRetries != null) {
            orderInfo.setMaxRetries(maxRetries);
        }
        submitOrder(orderInfo);
        return orderInfo;
    }
}
