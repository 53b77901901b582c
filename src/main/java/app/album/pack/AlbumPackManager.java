/*
 * Resolves album template items through blocking AlbumApi queries and keeps them in an app-wide
 * singleton. Each item gets a local unzip path built from its md5, then is matched against the
 * ResourceInfo record in DataCenter's group store. When the stored version matches and its file
 * exists, the stored path and identity are reused; otherwise a fresh record is saved. Items found
 * by id live in cachedAlbums, while the H5 template listing lives separately in albumList.
 * getAlbum tries the id route first and falls back to an md5 search of that listing. Every network
 * call, and the download wait in fetchAlbumById, blocks the calling thread.
 */
package app.album.pack;

import android.content.Context;
import android.text.TextUtils;

import album.api.AlbumApi;
import app.data.local.ResourceInfo;
import app.util.AppProperties;

import com.soldelix.bizalbum.model.AlbumItem;
import com.soldelix.bizgroup.model.Downloadable;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.ListResponse;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class AlbumPackManager {
    /**
     * Built once in the private constructor, so every query of this singleton shares one Retrofit
     * service.
     */
    private AlbumApi apiService;

    /**
     * Holds items resolved by id through getAlbums and fetchAlbumById; it is searched before any
     * network query and only ever grows.
     */
    private List<AlbumItem> cachedAlbums = new ArrayList<>();

    private static volatile AlbumPackManager instance;

    /**
     * Filled only by loadAlbumList; once it is non-empty, later calls reuse it without querying
     * again.
     */
    private List<AlbumItem> albumList = new ArrayList<>();

    private AlbumPackManager() {
        this.apiService = RetrofitClient.instance().createApiService(AlbumApi.class);
    }

    /**
     * Double-checked locking: the volatile field plus the second null check inside the lock ensure
     * only one instance is constructed.
     */
    public static AlbumPackManager getInstance() {
        if (instance == null) {
            synchronized (AlbumPackManager.class) {
                if (instance == null) {
                    instance = new AlbumPackManager();
                }
            }
        }

        return instance;
    }

    /**
     * Returns cached items first, in input order, then any server items for ids that were not
     * cached. Example: ids {a, b} with only a cached gives templates [a] and missing {b}; the
     * server answers a and b, a is skipped and b appended, giving [a, b]. A repeated cached id is
     * added once per occurrence, while repeated missing ids collapse in the set. When nothing is
     * missing, no request is made.
     */
    public List<AlbumItem> getAlbums(Collection<String> albums) {
        List<AlbumItem> templates = new ArrayList<>();
        Set<String> allAlbums = new HashSet<>();
        for (String id : albums) {
            AlbumItem file = null;
            for (AlbumItem item : cachedAlbums) {
                if (item.getId().equals(id)) {
                    file = item;
                    break;
                }
            }
            if (file == null) {
                allAlbums.add(id);
            } else {
                templates.add(file);
            }
        }
        if (allAlbums.isEmpty()) {
            return templates;
        }
        ListResponse<AlbumItem> response = null;
        try {
            AlbumApi.QueryTemplatesItem queryTemplatesItem = new AlbumApi.QueryTemplatesItem(albums);
            response = apiService.queryTemplates(queryTemplatesItem).blockingFirst();
        } catch (Exception e) {
            com.winom.olog.Log.exception("AlbumPackManager", "downloadAndGetPack fail", e);
        }
        // A failed or empty-bodied request yields null rather than the partly filled list, so
        // callers must handle null even when some ids were cached.
        if (response == null || response.getData() == null) {
            return null;
        }
        Context context = AppProperties.getInstance().getContext();
        for (int i = 0; i < response.getData().size(); i++) {
            AlbumItem item = response.getData().get(i);
            // Unsupported versions are dropped, so their ids stay out of the result without any
            // error.
            if (item == null || !item.isVersionSupported()) {
                continue;
            }
            // Default location is the files directory path joined directly with the md5; the zip
            // file is that same path plus ".zip".
            String unZipPath = FileUtils.getFilesDirPath(context) + item.getMd5();
            item.setUnZipPath(unZipPath);
            item.setZipFile(new File(unZipPath + ".zip"));
            ResourceInfo resInfo = DataCenter.getGroupStore().findById(item.getId());
            // The stored record wins only when versions are equal, its path is non-empty and the
            // file exists. In that case the unzip path, md5, id and pid are replaced by the stored
            // values, but the zip file keeps the path built from the server md5.
            if (resInfo != null && item.getVersion() == resInfo.getVersion() && !TextUtils
                    .isEmpty(resInfo.getPath()) && MediaUtils.fileExists(resInfo.getPath())) {
                //数据库中有该资源,并且版本一致，文件存在
                item.setUnZipPath(resInfo.getPath());
                item.setVersion(resInfo.getVersion());
                item.setMd5(resInfo.getMd5());
                item.setId(resInfo.getId());
                item.setPId(resInfo.getPid());
            } else {
                //数据库中不存在或者版本号不一致，更新数据库
                DataCenter.getGroupStore().saveEntity(new ResourceInfo(item.getId(), item.getName(),
                        item.getVersion(), item.getMd5(), item.getUnZipPath(), item.getPId()));
            }
            // The duplicate check relies on AlbumItem's equals.
            if (!cachedAlbums.contains(item)) {
                cachedAlbums.add(item);
            }
            // The query asks for every id, so a cached album already in templates is not added twice.
            if (allAlbums.remove(item.getId())) {
                templates.add(item);
            }
        }
        return templates;
    }

    /**
     * Accepts either an id or an md5: the id route runs first, and only when it yields null is the
     * H5 listing searched by md5.
     */
    public AlbumItem getAlbum(String oldId) {
        AlbumItem albumItem = fetchAlbumById(oldId);
        if (albumItem != null) {
            return albumItem;
        } else {
            return findAlbumByMd5(oldId);
        }
    }

    /**
     * Searches the cache by exact id, then queries the server for that single id and uses only the
     * first returned item.
     */
    private AlbumItem fetchAlbumById(String id) {
        AlbumItem file = null;
        for (AlbumItem item : cachedAlbums) {
            if (item.getId().equals(id)) {
                file = item;
                break;
            }
        }
        if (file == null) {
            ListResponse<AlbumItem> response = null;
            try {
                AlbumApi.QueryTemplatesItem queryTemplatesItem = new AlbumApi.QueryTemplatesItem(Collections.singleton(id));
                response = apiService.queryTemplates(queryTemplatesItem).blockingFirst();
            } catch (Exception e) {
                com.winom.olog.Log.exception("AlbumPackManager", "downloadAndGetFonts fail", e);
            }
            if (response != null && response.getData() != null && !response.getData().isEmpty()) {
                file = response.getData().get(0);
            }
        }
        //到此如果file不为空，说明文件是存在的
        if (file != null && file.isVersionSupported()) {
            Context context = AppProperties.getInstance().getContext();
            String unZipPath = FileUtils.getFilesDirPath(context) + file.getMd5();
            file.setUnZipPath(unZipPath);
            file.setZipFile(new File(unZipPath + ".zip"));
            ResourceInfo resInfo = DataCenter.getGroupStore().findById(file.getId());
            if (resInfo != null && file.getVersion() == resInfo.getVersion() && !TextUtils
                    .isEmpty(resInfo.getPath()) && MediaUtils.fileExists(resInfo.getPath())) {
                //数据库中有该资源,并且版本一致，文件存在
                file.setUnZipPath(resInfo.getPath());
                file.setVersion(resInfo.getVersion());
                file.setMd5(resInfo.getMd5());
                file.setId(resInfo.getId());
                file.setPId(resInfo.getPid());
            } else {
                //数据库中不存在或者版本号不一致，更新数据库
                DataCenter.getGroupStore().saveEntity(new ResourceInfo(file.getId(), file.getName(),
                        file.getVersion(), file.getMd5(), file.getUnZipPath(), file.getPId()));
            }
            if (!cachedAlbums.contains(file)) {
                cachedAlbums.add(file);
            }
            // When the item is not already succeeded, a one-count latch is released by either load
            // failure or load success. The listener is registered before startDownload so a fast
            // completion is not missed, and the thread then blocks until one of them fires.
            if (file.isSucceed()) {
                return file;
            } else {
                final CountDownLatch latch = new CountDownLatch(1);
                file.addOnTaskChangeListener(new Downloadable.OnTaskChangeListener() {
                    @Override
                    public void onLoadFail() {
                        latch.countDown();
                    }

                    @Override
                    public void onDownloading() {

                    }

                    @Override
                    public void onLoadSuccess() {
                        latch.countDown();
                    }

                    @Override
                    public void onZipProgress(int progress) {

                    }
                });
                file.startDownload();
                try {
                    // On interruption the interrupt flag is restored and execution falls through
                    // to the final isSucceed check, so an unfinished download returns null.
                    latch.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                }
                if (file.isSucceed()) {
                    return file;
                }
            }
        }
        return null;
    }

    private AlbumItem findAlbumByMd5(String md5) {
        // Loads the listing lazily; if that load fails, albumList stays empty and the search
        // returns null.
        if (albumList.isEmpty()) {
            loadAlbumList();
        }
        for (AlbumItem item : albumList) {
            if (item.getMd5().equals(md5)) {
                return item;
            }
        }
        return null;
    }

    /**
     * 获取已经缓存的模板资源
     *
     * @return 缓存的模板资源
     */
    public List<AlbumItem> getCachedAlbums() {
        // The live list is returned, not a copy, so callers see later additions and any change
        // they make alters this cache.
        return cachedAlbums;
    }

    /**
     * Queries the H5 template list with the argument 5 and keeps the supported items. It returns
     * null when the request fails or the data is empty. If every item is unsupported, an empty
     * list comes back and the next call queries again. Items placed here are not added to
     * cachedAlbums, and no download is started.
     */
    public List<AlbumItem> loadAlbumList() {
        if (!albumList.isEmpty()) {
            return albumList;
        }
        ListResponse<AlbumItem> response = null;
        try {
            AlbumApi.QueryH5TemplatesItem queryTemplatesItem = new AlbumApi.QueryH5TemplatesItem(5);
            response = apiService.queryH5Templates(queryTemplatesItem).blockingFirst();
        } catch (Exception e) {
            com.winom.olog.Log.exception("AlbumPackManager", "downloadAndGetFonts fail", e);
        }
        if (response == null || response.getData() == null || response.getData().isEmpty()) {
            return null;
        }
        Context context = AppProperties.getInstance().getContext();
        for (AlbumItem item : response.getData()) {
            if (!item.isVersionSupported()) {
                continue;
            }
            String unZipPath = FileUtils.getFilesDirPath(context) + item.getMd5();
            item.setUnZipPath(unZipPath);
            item.setZipFile(new File(unZipPath + ".zip"));
            ResourceInfo resInfo = DataCenter.getGroupStore().findById(item.getId());
            // Same record check as in getAlbums: a matching stored version with an existing file
            // overrides the path and identity fields, otherwise a new record is saved.
            if (resInfo != null && item.getVersion() == resInfo.getVersion() && !TextUtils.isEmpty(resInfo.getPath()) && MediaUtils.fileExists(resInfo.getPath())) {
                //数据库中有该资源,并且版本一致，文件存在
                item.setUnZipPath(resInfo.getPath());
                item.setVersion(resInfo.getVersion());
                item.setMd5(resInfo.getMd5());
                item.setId(resInfo.getId());
                item.setPId(resInfo.getPid());
            } else {
                //数据库中不存在或者版本号不一致，更新数据库
                DataCenter.getGroupStore().saveEntity(new ResourceInfo(item.getId(), item.getName(), item.getVersion(), item.getMd5(), item.getUnZipPath(), item.getPId()));
            }
            // Guards against adding an item twice within one response, using AlbumItem's equals.
            if (!albumList.contains(item)) {
                albumList.add(item);
            }
        }
        return albumList;
    }
}
