/*
 * Coordinates grow-album data for a user. It caches display names, album orders, rendered album
 * pages and group members, and downloads album zips plus the layout, background and font packages
 * those albums need. Orders come from getOrders and must be stored through updateOrders before
 * either download method sees them, because both read only the cached orders.
 * downloadAlbumTemplates reads its requests from zips registered in AlbumZipManager, as
 * downloadAlbumZips does. A single fair semaphore is both the cache mutex and a completion signal:
 * a download method takes the permit, starts asynchronous work, and then blocks on a second
 * acquire until a listener calls signalDone.
 */
package app.album.mix;

import android.content.Context;
import android.text.TextUtils;

import com.soldelix.bizalbum.model.FontItem;
import com.soldelix.bizgroup.model.Downloadable;
import com.soldelix.bizteacher.model.AlbumPageItem;
import com.soldelix.growalbum.model.AlbumZipItem;
import com.soldelix.growalbum.model.QueryOrderItem;
import com.soldelix.growalbum.model.QueryTemplatItem;
import com.soldelix.growalbum.net.IGrowAlbumService;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.ListResponse;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.winom.olog.Log;
import app.util.AppProperties;
import app.data.local.AlbumBackgroundInfo;
import app.data.local.AlbumLayoutInfo;
import app.download.EntityBiz;
import app.album.pack.FontPackManager;
import album.batch.AlbumZipUtils;
import app.album.render.AlbumOpenHelper;
import app.album.render.AlbumZipManager;
import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * The download and fetch methods block the calling thread on network calls and semaphore waits.
 * While a download holds the permit, every other method that takes the lock waits for it to
 * finish.
 */
public class MixContext {
    private static final String TAG = "MixContext";

    /**
     * One permit, fair ordering. Acquire/release pairs guard the caches. In the download methods
     * the holder acquires twice, so the second acquire blocks until signalDone releases the permit
     * from a listener callback.
     */
    private Semaphore lock = new Semaphore(1, true);
    /**
     * Reset to false before each download run and set to true by a failure callback. The waiting
     * method returns its negation once released.
     */
    private boolean downloadFailed;

    /**
     * Display names keyed by the id passed to loadUserInfo, filled lazily by getOrders.
     */
    private Map<String, UserInfoPair> userInfoCache = new HashMap<>();
    /**
     * Order lists per user id, replaced only through updateOrders when the content differs.
     */
    private Map<String, List<QueryOrderItem>> orderCache = new HashMap<>();
    /**
     * Album pages matched by order id, reused by restoreCachedPage while the page's order data is
     * unchanged.
     */
    private List<AlbumPageItem> pageCache = new ArrayList<>();

    /**
     * Group members keyed by group id. It stays null until refreshItemMap first runs.
     */
    private Map<Integer, GroupMember> itemsById;
    /**
     * The current account uid recorded by loadUserInfo, not necessarily the id that method was
     * called with.
     */
    private String userId;
    /**
     * Listener for the sequential zip chain; each success starts the next zip through
     * downloadNextZip.
     */
    private Downloadable.OnTaskChangeListener zipListener;
    /**
     * One listener shared by all template and font downloads of a downloadAll run, rebuilt by
     * createTemplateListener for each run.
     */
    private Downloadable.OnTaskChangeListener templateListener;

    /**
     * Receives the completed count and the combined template-plus-font total after each success
     * callback.
     */
    public interface ProgressListener {
        void onProgress(int processed, int total);
    }

    /**
     * Gathers layout and block references from each selected order's unzipped album, asks the
     * server once for all of them, and downloads the template and font packages not yet present.
     * Returns true when nothing is needed and false when the query or font resolution fails;
     * otherwise it returns the outcome of downloadAll. Orders outside orderIds are ignored. Orders
     * whose zip is unknown to AlbumZipManager, or whose request cannot be built, are skipped
     * without failing the call.
     */
    public boolean downloadAlbumTemplates(String userId, Set<String> orderIds,
                                          final ProgressListener progressListener) {
        // Query exists data.
        List<QueryOrderItem> orderItems = getCachedOrders(userId);
        if (CollectionUtils.isEmpty(orderItems)) {
            Log.warn(TAG, "No album found, skip it.");
            return true;
        }

        // Sets merge references shared between albums, so two albums using the same layout add one
        // request entry, as far as LayoutOrBgData equality goes.
        Set<IGrowAlbumService.LayoutOrBgData> blItemSet = new HashSet<>();
        Set<IGrowAlbumService.LayoutOrBgData> llItemSet = new HashSet<>();
        for (QueryOrderItem orderItem : orderItems) {
            if (orderIds.contains(orderItem.getOrderId())) {
                Downloadable zip = AlbumZipManager.getInstance().findZipItem(orderItem.getOrderId());
                if (zip == null) {
                    Log.errorFormat(TAG, "Wired, zip %s not exists in manager.", orderItem.getOrderId());
                    continue;
                }

                IGrowAlbumService.QueryTemplateData requestBak = AlbumOpenHelper.buildDownloadRequest(zip.getUnZipPath());
                if (requestBak == null) {
                    // Failed, but here we just ignore it.
                    continue;
                }

                if (requestBak.getLayoutList() != null) {
                    llItemSet.addAll(requestBak.getLayoutList());
                }

                blItemSet.addAll(requestBak.getBlockList());
            }
        }

        if (llItemSet.isEmpty() && blItemSet.isEmpty()) {
            return true;
        }

        // QueryTemplateData takes lists, so the deduplicated sets are copied; the third argument
        // is passed as null.
        List<IGrowAlbumService.LayoutOrBgData> llList = new ArrayList<>(llItemSet.size());
        List<IGrowAlbumService.LayoutOrBgData> blList = new ArrayList<>(blItemSet.size());
        llList.addAll(llItemSet);
        blList.addAll(blItemSet);
        IGrowAlbumService.QueryTemplateData requestBody = new IGrowAlbumService.QueryTemplateData(llList, blList, null);
        // blockingFirst makes the query synchronous, and any exception from the network layer
        // becomes a false return.
        QueryTemplatItem rsp;
        try {
            rsp = RetrofitClient.instance()
                    .createApiService(IGrowAlbumService.class).queryTemplates(requestBody)
                    .blockingFirst();
        } catch (Exception e) {
            Log.exception(TAG, "Query templates failed.", e);
            return false;
        }

        List<QueryTemplatItem.LlOrBlItem> allList = new ArrayList<>();
        List<FontItem> allFontList = new ArrayList<>();
        // Tag 0 marks layouts and tag 1 marks backgrounds. The template listener later uses the
        // tag to choose the store the record is saved in.
        prepareDownloads(rsp.getLl(), 0, allList);
        prepareDownloads(rsp.getBl(), 1, allList);
        // Only layouts name fonts, as comma-separated strings. For example "A,B" and "B,C" on two
        // layouts give the set {A,B,C}, so each font is resolved once.
        Set<String> fontNames = new HashSet<>();
        for (QueryTemplatItem.LlOrBlItem item : rsp.getLl()) {
            if (!TextUtils.isEmpty(item.getF())) {
                fontNames.addAll(Arrays.asList(item.getF().split(",")));
            }
        }
        // A null result means resolution failed outright. Fonts already marked succeeded are
        // dropped, so only missing fonts are downloaded.
        List<FontItem> fontItems = FontPackManager.getInstance().resolveFonts(fontNames, rsp.getFontList());
        if (fontItems == null) {
            Log.error(TAG, "Query font error.");
            return false;
        }
        for (FontItem fontItem : fontItems) {
            if (!fontItem.isSucceed()) {
                allFontList.add(fontItem);
            }
        }

        if (allList.isEmpty() && allFontList.isEmpty()) {
            return true;
        }

        return downloadAll(allList, allFontList, progressListener);
    }


    /**
     * Builds one AlbumZipItem per selected cached order, hands them to AlbumZipManager, then
     * downloads the manager's zips one at a time and blocks until the chain ends. Returns true
     * when no orders are cached or every zip succeeded, and false when the list is empty after
     * preparation or a download failed.
     */
    public boolean downloadAlbumZips(String userId, Set<String> orderIds) {
        List<QueryOrderItem> orderItems = getCachedOrders(userId);
        if (CollectionUtils.isEmpty(orderItems)) {
            Log.warn(TAG, "No album found, skip it.");
            return true;
        }

        List<AlbumZipItem> allAlbumList = new ArrayList<>();
        for (QueryOrderItem orderItem : orderItems) {
            if (orderIds.contains(orderItem.getOrderId())) {
                AlbumZipItem item = new AlbumZipItem();
                item.setId(orderItem.getOrderId());
                // The order's apm and app fields become the zip's checksum and remote path, and
                // its album id becomes the pid.
                item.setMd5(orderItem.getApm());
                item.setPath(orderItem.getApp());
                item.setPid(orderItem.getAlbumId());
                allAlbumList.add(item);
            }
        }

        acquireLock();
        AlbumZipManager.getInstance().prepareZipItems(allAlbumList);
        releaseLock();

        // If no cached order is in orderIds, the list is empty here and the call reports failure.
        if (CollectionUtils.isEmpty(allAlbumList)) {
            Log.error(TAG, "Query album zip failed.");
            return false;
        }

        // Takes the permit that signalDone will later return; the following acquire blocks until
        // then.
        acquireLock();

        Log.infoFormat(TAG, "Downloading %d albums.", allAlbumList.size());
        zipListener = new Downloadable.OnTaskChangeListener() {
            @Override
            public void onLoadFail() {
                // A failure ends the chain: the remaining zips are not started and the waiting
                // thread is released.
                downloadFailed = true;
                signalDone();
            }

            @Override
            public void onLoadSuccess() {
                // Each success re-scans the manager's items and starts the next unfinished one, so
                // zips download strictly in sequence.
                downloadNextZip();
            }

            @Override
            public void onDownloading() {
            }

            @Override
            public void onZipProgress(int progress) {
            }
        };

        downloadFailed = false;
        // The chain starts on the main thread and is then driven by the listener callbacks.
        ThreadManager.getInstance().runOnMainThread(this::downloadNextZip);
        // Wait for done.
        acquireLock();
        // Reached only after signalDone has returned the permit. Releasing it again leaves the
        // lock free for the cache methods.
        releaseLock();

        Log.infoFormat(TAG, "Download %d albums finished.", allAlbumList.size());
        // Failure sets downloadFailed before signalDone, so the flag is settled by the time the
        // wait ends.
        return !downloadFailed;
    }

    /**
     * 设置下载任务成功失败监听器.
     */
    private void createTemplateListener(List<QueryTemplatItem.LlOrBlItem> allList, List<FontItem> fontList,
                                        Semaphore semaphore, ProgressListener progressListener) {
        // Each template callback returns one of the run's three permits, which lets
        // downloadPending start the next template. Only the first failure calls signalDone, so the
        // waiting thread is released once for failures.
        templateListener = new Downloadable.OnTaskChangeListener() {
            @Override
            public void onLoadFail() {
                semaphore.release();
                if (!downloadFailed) {
                    downloadFailed = true;
                    signalDone();
                }
            }

            @Override
            public void onZipProgress(int percent) {
            }

            @Override
            public void onDownloading() {
            }

            @Override
            public void onLoadSuccess() {
                // A callback does not say which item finished, so every success scans the whole
                // list. The hasSave flag keeps each template from being stored, or releasing its
                // permit, more than once.
                for (QueryTemplatItem.LlOrBlItem zipItem : allList) {
                    if (zipItem.isSucceed()) {
                        zipItem.removeOnTaskChangeListener(templateListener);
                    }

                    if (zipItem.isSucceed() && !zipItem.isHasSave()) {
                        // Backgrounds (tag 1) go to the script store. Layouts go to the setting
                        // store, and only when they carry an id.
                        if (zipItem.getFrom() == 1) {
                            AlbumBackgroundInfo info = new AlbumBackgroundInfo();
                            fillBasicTemplate(info, zipItem);
                            DataCenter.getScriptStore().save(info);
                        } else {
                            AlbumLayoutInfo info = new AlbumLayoutInfo();
                            fillExtendedTemplate(info, zipItem);
                            if (!TextUtils.isEmpty(info.getId())) {
                                DataCenter.getSettingStore().save(info);
                            }
                        }
                        // The permit is returned only after the record is saved, so
                        // downloadPending's final wait covers saving as well as downloading.
                        semaphore.release();
                        // 保存数据
                        zipItem.setHasSave(true);
                    }
                }

                // Fonts report through the same listener and count toward the total. Example: with
                // 4 templates and 2 fonts, three finished templates report (3, 6), and completion
                // is signalled once the count reaches 6.
                int completedCount = countCompleted(allList, fontList);
                progressListener.onProgress(completedCount, allList.size() + fontList.size());
                if (completedCount >= allList.size() + fontList.size()) {
                    signalDone();
                }
            }
        };
    }

    /**
     * Copies the shared descriptor fields of a downloaded background into its stored record; the
     * unpacked path was set by prepareDownloads.
     */
    private void fillBasicTemplate(AlbumBackgroundInfo info, QueryTemplatItem.LlOrBlItem zipItem) {
        info.setName(zipItem.getN());
        info.setMd5(zipItem.getPm());
        info.setId(zipItem.getId());
        info.setType(zipItem.getT());
        info.setUnPath(zipItem.getUnZipPath());
        info.setPath(zipItem.getPp());
        info.setSdkVersion(zipItem.getSv());
        info.setVersion(zipItem.getV());
    }

    /**
     * Fills the same fields as fillBasicTemplate plus the layout-only album type, cover path,
     * photo count, tag data and school ids.
     */
    private void fillExtendedTemplate(AlbumLayoutInfo info, QueryTemplatItem.LlOrBlItem zipItem) {
        // 模板名字
        info.setName(zipItem.getN());
        // 模板md5
        info.setMd5(zipItem.getPm());
        // 模板id
        info.setId(zipItem.getId());
        // 模板类型
        info.setType(zipItem.getT());
        // 模板解压后的路径
        info.setUnPath(zipItem.getUnZipPath());
        // 模板路径
        info.setPath(zipItem.getPp());
        // 模板所需的解析器的版本号
        info.setSdkVersion(zipItem.getSv());
        info.setVersion(zipItem.getV());
        info.setAlbumType(zipItem.getAt());
        info.setCoverPath(zipItem.getCp());
        // 模板照片数量
        info.setPhotoCount(zipItem.getC());

        AlbumZipUtils.INSTANCE.copyTagInfo(info, zipItem);

        // 学校id
        info.setSchoolIds(zipItem.getSt());
    }

    /**
     * Sets up each item that AlbumOpenHelper reports as missing. Its pm value becomes md5, and the
     * files-directory path named by that md5 serves as the unpack directory; with ".zip" appended
     * it is the archive file. Example: md5 "abc" gives <filesDir>abc and <filesDir>abc.zip. An
     * item already in prepareList, by equals, is not added twice.
     */
    private void prepareDownloads(List<QueryTemplatItem.LlOrBlItem> items, int from, List<QueryTemplatItem.LlOrBlItem> prepareList) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        Context ctx = AppProperties.getInstance().getContext();
        for (QueryTemplatItem.LlOrBlItem item : items) {
            // The flag tells the helper whether the item is a layout (tag 0) or a background.
            if (!AlbumOpenHelper.needsDownload(item, from == 0)) {
                continue;
            }
            item.setMd5(item.getPm());
            String zipPath = FileUtils.getFilesDirPath(ctx) + item.getMd5();
            item.setUnZipPath(zipPath);
            item.setFrom(from);
            item.setZipFile(new File(zipPath + ".zip"));
            if (!prepareList.contains(item)) {
                prepareList.add(item);
            }
        }
    }

    /**
     * Counts succeeded entries across both lists. The result drives progress reports and the
     * completion check.
     */
    private int countCompleted(List<QueryTemplatItem.LlOrBlItem> allList, List<FontItem> fontList) {
        int completeCount = 0;
        for (QueryTemplatItem.LlOrBlItem zipItem : allList) {
            if (zipItem.isSucceed()) {
                completeCount++;
            }
        }

        for (FontItem zipItem : fontList) {
            if (zipItem.isSucceed()) {
                completeCount++;
            }
        }
        return completeCount;
    }

    // Download template contents.
    private boolean downloadAll(List<QueryTemplatItem.LlOrBlItem> allList,
                                List<FontItem> fontList,
                                final ProgressListener progressListener) {
        // Sums the sizes of pending items only to test whether any work remains. Font sizes are
        // scaled by 1024, and the compound assignment truncates the float sum to int. Example:
        // total 100 plus a font of size 2.5 gives 2660.
        int total = 0;
        acquireLock();
        for (QueryTemplatItem.LlOrBlItem info : allList) {
            if (!info.isSucceed()) {
                total += info.getPs();
            }
        }
        for (FontItem info : fontList) {
            if (!info.isSucceed()) {
                total += info.getSize() * 1024.0F;
            }
        }
        // A zero total also covers pending items whose sizes are all zero. They are then not
        // downloaded, and the run counts as a success.
        if (total <= 0) {
            releaseLock();
            return true;
        }

        downloadFailed = false;
        // Three permits cap concurrent template downloads at three.
        final Semaphore semaphore = new Semaphore(3);
        createTemplateListener(allList, fontList, semaphore, progressListener);
        // downloadPending runs on a worker because it blocks on semaphores. This thread waits on
        // the next acquire until the listener calls signalDone.
        ThreadManager.getInstance().execute(() -> downloadPending(allList, semaphore, fontList));
        acquireLock();
        releaseLock();
        return !downloadFailed;
    }

    /**
     * Starts every pending template, each after taking one of the three permits, and starts fonts
     * under a separate semaphore only after all template permits are back. Items that have already
     * succeeded get the shared listener removed instead of being started.
     */
    private void downloadPending(List<QueryTemplatItem.LlOrBlItem> allList, Semaphore semaphore, List<FontItem> fontList) {

        // 下载模板
        for (QueryTemplatItem.LlOrBlItem zipItem : allList) {
            if (!zipItem.isSucceed()) {
                semaphore.acquireUninterruptibly();
                ThreadManager.getInstance().execute(() -> downloadTemplate(zipItem));
                continue;
            }
            zipItem.removeOnTaskChangeListener(templateListener);
        }

        // Taking all three permits waits until every started template has returned its permit
        // through a saved success or a failure, so fonts start only after the templates.
        semaphore.acquireUninterruptibly(3);

        Semaphore fontSemaphore = new Semaphore(100);
        for (FontItem fontItem : fontList) {
            if (!fontItem.isSucceed()) {
                fontSemaphore.acquireUninterruptibly();
                ThreadManager.getInstance().execute(() -> downloadFont(fontItem));
                continue;
            }
            fontItem.removeOnTaskChangeListener(templateListener);
        }
    }

    private void downloadTemplate(QueryTemplatItem.LlOrBlItem item) {
        // The listener is attached before the download starts, so callbacks from this start reach
        // it.
        item.addOnTaskChangeListener(templateListener);
        item.startDownload();
    }

    private void downloadFont(FontItem item) {
        item.addOnTaskChangeListener(templateListener);
        item.startDownload();
    }

    /**
     * Loads user info for userId if it is absent. It then returns the cached orders unless none
     * are cached or force is set, in which case it queries the server. A fetched list is returned
     * but not cached; callers store it through updateOrders. The result is null when the fetch
     * fails.
     */
    public List<QueryOrderItem> getOrders(String userId, boolean force) {
        if (userInfoCache.get(userId) == null) {
            loadUserInfo(userId);
        }

        List<QueryOrderItem> cacheItem = orderCache.get(userId);
        if (cacheItem == null || force) {
            // Get orders from server.
            return fetchOrders(userId);
        }

        return cacheItem;
    }

    /**
     * 查询服务器所有相册信息.
     */
    private List<QueryOrderItem> fetchOrders(String userId) {
        // A network exception and a nonzero errCode both yield null, so callers cannot tell them
        // apart by the result.
        ListResponse<QueryOrderItem> rsp;
        try {
            rsp = RetrofitClient.instance()
                    .createApiService(IGrowAlbumService.class)
                    .queryAlbumOrders(new IGrowAlbumService.QueryAlbumOrders(userId, 2, null))
                    .blockingFirst();
        } catch (Exception e) {
            Log.exception(TAG, "Query orders failed.", e);
            rsp = null;
        }

        if (rsp == null) {
            Log.error(TAG, "Query data failed because of network.");
            return null;
        }

        if (rsp.errCode != 0) {
            Log.error(TAG, "Query data failed with: " + rsp.errCode);
            return null;
        }

        return rsp.getData();
    }

    public UserInfoPair getUserInfo(String userId) {
        // Null for ids that loadUserInfo has not stored.
        return userInfoCache.get(userId);
    }

    /**
     * Reuses a cached page when its order data is unchanged. Otherwise it loads the next available
     * page with names looked up under the helper's album id (empty strings if none) and caches it
     * only when it is initialized with a selected page.
     */
    public void loadAlbumPage(AlbumOpenHelper helper, AlbumPageItem item) {
        if (restoreCachedPage(item)) {
            Log.debugFormat(TAG, "Album page cached: %s", item.getAlbumId());
            return;
        }

        UserInfoPair userInfoPair = getUserInfo(helper.getAlbumId());
        String teacherName = userInfoPair == null ? "" : userInfoPair.name;
        String nickName = userInfoPair == null ? "" : userInfoPair.nickName;
        item.loadAndSelectNextAvailPage(helper, teacherName, nickName, null);
        if (item.isInitialized() && item.selectedPage != null) {
            savePageCache(item);
        }
    }

    /**
     * Rebuilds only when no map exists yet or userTest is true. Members without a user id are left
     * out, and a later member with the same group id replaces an earlier one. The new map is built
     * outside the lock and swapped in under it.
     */
    public void refreshItemMap(boolean userTest) {
        if (itemsById != null && !userTest) {
            return;
        }
        List<GroupMember> groupList = getGroupDao().findUserGroups();
        Map<Integer, GroupMember> itemsById = new HashMap<>();
        for (GroupMember bean : groupList) {
            if (TextUtils.isEmpty(bean.getUserId())) {
                continue;
            }
            itemsById.put(bean.getGroupId(), bean);
        }

        // Update these items.
        acquireLock();
        this.itemsById = itemsById;
        releaseLock();
    }

    public GroupMember getItemById(int id) {
        // Needs refreshItemMap to have run first, since the map is null before then; unknown ids
        // give null.
        return itemsById.get(id);
    }

    public List<QueryOrderItem> getCachedOrders(String userId) {
        return orderCache.get(userId);
    }

    /**
     * Stores the list only when isOrdersChanged reports a difference, and returns whether it did.
     */
    public boolean updateOrders(String userId, List<QueryOrderItem> orders) {
        if (isOrdersChanged(userId, orders)) {
            acquireLock();
            orderCache.put(userId, orders);
            releaseLock();
            return true;
        }

        return false;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Matches entries by order id and copies into item only when the cached page's order data is
     * unchanged. A stale entry with the same id counts as a miss.
     */
    public boolean restoreCachedPage(AlbumPageItem item) {
        acquireLock();
        boolean cacheHit = false;
        for (AlbumPageItem pageItem : pageCache) {
            // Indentify by order item.
            if (TextUtils.equals(pageItem.getOrderId(), item.getOrderId())) {
                if (!isOrderChanged(pageItem.getItemData(), item.getItemData())) {
                    item.copy(pageItem);
                    cacheHit = true;
                    break;
                }
            }
        }
        releaseLock();
        return cacheHit;
    }

    /**
     * Returns the permit held by a waiting download method, which ends its second acquire.
     */
    private void signalDone() {
        releaseLock();
    }

    /**
     * The loop keeps the last entry with the same order id; if none exists, a new entry is
     * appended. Either way its order data and contents are overwritten from item.
     */
    private void savePageCache(AlbumPageItem item) {
        AlbumPageItem cachePage = null;
        acquireLock();
        for (AlbumPageItem cachedItem : pageCache) {
            if (TextUtils.equals(cachedItem.getOrderId(), item.getOrderId())) {
                cachePage = cachedItem;
            }
        }

        if (cachePage == null) {
            cachePage = new AlbumPageItem();
            pageCache.add(cachePage);
        }

        cachePage.setItemData(item.getItemData());
        cachePage.copy(item);
        releaseLock();
    }

    private void acquireLock() {
        // If interrupted, the exception is logged and the method returns without having taken a
        // permit.
        try {
            lock.acquire(1);
        } catch (InterruptedException e) {
            Log.exception(TAG, "lockManager failed", e);
        }
    }

    private void releaseLock() {
        lock.release();
    }

    // Starts the first unfinished zip; when all are done, unbinds listeners and signals completion.
    private int downloadNextZip() {
        // Returns the one-based position of the zip it started, or the item count plus one when
        // all are done. Example: [done, done, pending] starts the third and returns 3; with all
        // three done it unbinds, signals and returns 4.
        int doneCount = 1;
        for (AlbumZipItem zipItem : AlbumZipManager.getInstance().getZipItems()) {
            if (!zipItem.isSucceed()) {
                zipItem.addOnTaskChangeListener(zipListener);
                zipItem.startDownload();
                return doneCount;
            }
            doneCount++;
            zipItem.removeOnTaskChangeListener(zipListener);
        }
        unbindZipListeners();
        signalDone();

        return doneCount;
    }

    /**
     * Detaches the zip listener from every item the manager currently holds.
     */
    private void unbindZipListeners() {
        for (AlbumZipItem zipItem : AlbumZipManager.getInstance().getZipItems()) {
            zipItem.removeOnTaskChangeListener(zipListener);
        }
    }

    /**
     * name is the nickname of the entity for the user id, and nickName is that of its first
     * related entity; either may be null.
     */
    private static class UserInfoPair {
        String name;
        String nickName;
    }

    public static EntityDao getEntityDao() {
        return DataCenter.getAccountStorage().getEntityDao();
    }

    public static GroupDao getGroupDao() {
        return GroupDataManager.getInstance().getFeatureHelper();
    }

    /**
     * Reads both entities from local storage. When either is missing or lacks a nickname, it
     * refreshes the user and its related uid (if any) through EntityBiz and reads again. Names
     * still missing stay null.
     */
    private void loadUserInfo(String userId) {
        this.userId = DataCenter.getInstance().getCurrentUid();
        EntityInfo teacherInfo = getEntityDao().findByUid(userId);
        EntityInfo studentInfo = getEntityDao().findFirstRelated(userId);

        if (teacherInfo == null || studentInfo == null || TextUtils.isEmpty(teacherInfo.getNickname()) ||
                TextUtils.isEmpty(studentInfo.getNickname())) {
            List<String> uids = new ArrayList<>(2);
            uids.add(userId);
            String relatedUid = DataCenter.getAccountStorage().getRelationDao().findEntityA(userId);
            if (!TextUtils.isEmpty(relatedUid)) {
                uids.add(relatedUid);
            }
            EntityBiz.refreshEntityInfo(uids);
            teacherInfo = getEntityDao().findByUid(userId);
            studentInfo = getEntityDao().findFirstRelated(userId);
        }

        UserInfoPair pair = new UserInfoPair();
        if (teacherInfo != null) {
            pair.name = teacherInfo.getNickname();
        }

        if (studentInfo != null) {
            pair.nickName = studentInfo.getNickname();
        }

        acquireLock();
        userInfoCache.put(userId, pair);
        releaseLock();
    }

    /**
     * Null and empty lists count as equal, and matching is by order id, so list order does not
     * matter. Example: cached [A,B] and new [A,C] have equal sizes, but C has no cached match, so
     * the result is true.
     */
    private boolean isOrdersChanged(String userId, List<QueryOrderItem> newOrderList) {
        List<QueryOrderItem> cachedOrderList = getCachedOrders(userId);
        // Compare two list do it.
        if (CollectionUtils.isEmpty(cachedOrderList)
                && CollectionUtils.isEmpty(newOrderList)) {
            return false;
        }

        if (CollectionUtils.isEmpty(cachedOrderList)
                || CollectionUtils.isEmpty(newOrderList)) {
            return true;
        }

        if (cachedOrderList.size() != newOrderList.size()) {
            return true;
        }

        Map<Object, QueryOrderItem> oldItems = new HashMap<>(cachedOrderList.size());
        for (QueryOrderItem item : cachedOrderList) {
            oldItems.put(item.getOrderId(), item);
        }

        for (QueryOrderItem item : newOrderList) {
            QueryOrderItem exists = oldItems.get(item.getOrderId());
            if (exists == null) {
                return true;
            }

            if (isOrderChanged(exists, item)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Orders count as equal when album id, apm and the diff map all match; no other field is
     * compared.
     */
    private boolean isOrderChanged(QueryOrderItem first, QueryOrderItem second) {
        if (!TextUtils.equals(first.getAlbumId(), second.getAlbumId())
                || !TextUtils.equals(first.getApm(), second.getApm())) {
            return true;
        }

        return isDiffChanged(first.getDiff(), second.getDiff());
    }

    /**
     * Null and empty diffs count as equal. Otherwise the sizes must match and every key of the
     * second map must map to the same content. Example: {p1:"x"} against {p1:"y"} is a change.
     */
    private boolean isDiffChanged(Map<String, QueryOrderItem.DiffItem> firstDiff, Map<String, QueryOrderItem.DiffItem> secondDiff) {
        // Check diff now.
        if ((firstDiff == null || firstDiff.size() <= 0) && (secondDiff == null || secondDiff.size() <= 0)) {
            return false;
        }

        if ((firstDiff == null || firstDiff.size() <= 0) || (secondDiff == null || secondDiff.size() <= 0)) {
            return true;
        }

        if (firstDiff.size() != secondDiff.size()) {
            return true;
        }

        for (Map.Entry<String, QueryOrderItem.DiffItem> entryItem : secondDiff.entrySet()) {
            QueryOrderItem.DiffItem firstDiffItem = firstDiff.get(entryItem.getKey());
            if (firstDiffItem == null) {
                return true;
            }

            if (!TextUtils.equals(firstDiffItem.getContent(), entryItem.getValue().getContent())) {
                return true;
            }
        }

        return false;
    }
}
