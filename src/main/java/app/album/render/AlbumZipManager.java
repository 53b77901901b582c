/*
 * Lazily created process-wide singleton that turns an album id into the directory of its unpacked
 * package. It keeps the known zip items in a copy-on-write list shared by every caller. A lookup
 * checks the local album cache directory, then the tracked items, then a blocking server query. It
 * sets the item's unzip path to the files directory plus md5, with the zip file beside it as .zip.
 * If the item is not yet downloaded, it starts the download and blocks the caller until a success
 * or failure callback.
 */
package app.album.render;

import com.soldelix.bizalbum.model.AlbumItem;
import com.soldelix.bizgroup.model.Downloadable;
import com.soldelix.growalbum.model.AlbumZipItem;
import com.soldelix.growalbum.net.IGrowAlbumService;
import com.soldelix.tonot.common.network.ListResponse;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.MediaUtils;

import app.util.AppProperties;
import album.batch.AlbumUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class AlbumZipManager {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile AlbumZipManager instance;

    /**
     * Copy-on-write, so lookups iterate over a snapshot while other threads add or clear items.
     */
    private final List<AlbumZipItem> zipItems = new CopyOnWriteArrayList<>();

    public static AlbumZipManager getInstance() {
        if (instance == null) {
            synchronized (AlbumZipManager.class) {
                if (instance == null) {
                    instance = new AlbumZipManager();
                }
            }
        }
        return instance;
    }

    private AlbumZipManager() {
    }

    public void clearZipItems() {
        zipItems.clear();
    }

    /**
     * Changes the caller's items in place and returns the same list; null entries are skipped. The
     * paths join the files directory and md5 directly: files dir F and md5 abc give unzip path
     * Fabc and zip file Fabc.zip. Items already tracked, by equals, are not added again.
     */
    public List<AlbumZipItem> prepareZipItems(List<AlbumZipItem> zipItems) {
        String path = FileUtils.getFilesDirPath(AppProperties.getInstance().getContext());
        int size = zipItems.size();
        for (int i = 0; i < size; i++) {
            AlbumZipItem zipItem = zipItems.get(i);
            if (zipItem == null) {
                continue;
            }
            String unzipPath = path + zipItem.getMd5();
            zipItem.setUnZipPath(unzipPath);
            String zipFilePath = unzipPath + ".zip";
            zipItem.setZipFile(new File(zipFilePath));

            if (!this.zipItems.contains(zipItem)) {
                this.zipItems.add(zipItem);
            }
        }
        return zipItems;
    }

    /**
     * 获取相册地址
     *
     * @param albumId 相册Id
     */
    public String getAlbumPath(String albumId) {
        // A cached album directory wins outright and leaves the tracked items untouched.
        String path = AlbumUtils.getAlbumCacheDir() + albumId;
        if (new File(path).exists() && MediaUtils.fileExists(path)) {
            return path;
        }
        AlbumZipItem zipItem = null;
        for (AlbumZipItem item : zipItems) {
            if (item.getId().equals(albumId)) {
                zipItem = item;
                break;
            }
        }
        if (zipItem == null) {
            // Falls back to a blocking server query when no tracked item has this id.
            zipItem = getAlbumZipItemInternal(albumId);
        }
        if (zipItem == null) {
            return null;
        }
        // The paths are recomputed on every call, so a tracked item always points at the directory
        // named by its current md5.
        String filesDirPath = FileUtils.getFilesDirPath(AppProperties.getInstance().getContext());
        String unzipPath = filesDirPath + zipItem.getMd5();
        zipItem.setUnZipPath(unzipPath);
        String zipFilePath = unzipPath + ".zip";
        zipItem.setZipFile(new File(zipFilePath));
        if (!zipItems.contains(zipItem)) {
            zipItems.add(zipItem);
        }

        // An item that has already succeeded returns at once, without starting a download.
        if (zipItem.isSucceed()) {
            return zipItem.getUnZipPath();
        } else {
            // The latch starts at 1 and either callback releases it, so the wait ends on failure
            // too. The listener is registered before startDownload so a fast finish is not missed.
            // The outcome is then read again through isSucceed.
            CountDownLatch downLatch = new CountDownLatch(1);
            zipItem.addOnTaskChangeListener(new Downloadable.OnTaskChangeListener() {
                @Override
                public void onDownloading() {

                }

                @Override
                public void onZipProgress(int currnetProgress) {

                }

                @Override
                public void onLoadSuccess() {
                    downLatch.countDown();
                }

                @Override
                public void onLoadFail() {
                    downLatch.countDown();
                }
            });
            zipItem.startDownload();
            try {
                downLatch.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag. Execution then falls through to the isSucceed
                // check, which returns null if the download had not finished.
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }
            if (zipItem.isSucceed()) {
                return zipItem.getUnZipPath();
            }
            return null;
        }
    }

    /**
     * Searches only the tracked items and never the network; returns null when none matches.
     */
    public AlbumZipItem findZipItem(String albumId) {
        AlbumZipItem itemFind = null;
        for (AlbumZipItem item : zipItems) {
            if (item.getId().equals(albumId)) {
                itemFind = item;
                break;
            }
        }
        return itemFind;
    }

    /**
     * Returns the live shared list itself, so changes made by the caller affect every lookup.
     */
    public List<AlbumZipItem> getZipItems() {
        return zipItems;
    }

    /**
     * 获取相册地址，不检查本地相册缓存目录
     *
     * @param albumId 相册Id
     */
    public String fetchAlbumPath(String albumId) {
        // Same resolution and blocking download as getAlbumPath, except that the local album cache
        // directory is never checked.
        AlbumZipItem findItem = null;
        for (AlbumZipItem item : zipItems) {
            if (item.getId().equals(albumId)) {
                findItem = item;
                break;
            }
        }
        if (findItem == null) {
            findItem = getAlbumZipItemInternal(albumId);
        }
        if (findItem == null) {
            return null;
        }
        String filesDirPath = FileUtils.getFilesDirPath(AppProperties.getInstance().getContext());
        String unzipPath = filesDirPath + findItem.getMd5();
        findItem.setUnZipPath(unzipPath);
        String zipFilePath = unzipPath + ".zip";
        findItem.setZipFile(new File(zipFilePath));
        if (!zipItems.contains(findItem)) {
            zipItems.add(findItem);
        }

        if (findItem.isSucceed()) {
            return findItem.getUnZipPath();
        } else {
            CountDownLatch downLatch = new CountDownLatch(1);
            findItem.addOnTaskChangeListener(new Downloadable.OnTaskChangeListener() {
                @Override
                public void onDownloading() {

                }

                @Override
                public void onZipProgress(int currnetProgress) {

                }

                @Override
                public void onLoadSuccess() {
                    downLatch.countDown();
                }

                @Override
                public void onLoadFail() {
                    downLatch.countDown();
                }
            });
            findItem.startDownload();
            try {
                downLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (findItem.isSucceed()) {
                return findItem.getUnZipPath();
            }
            return null;
        }
    }

    /**
     * 获取zipItem
     *
     * @param albumId 相册Id
     */
    private AlbumZipItem getAlbumZipItemInternal(String albumId) {
        // Makes a blocking request through blockingFirst. An exception is logged and handled like
        // an empty response, giving null. Only the first returned entry is used. The new item's id
        // is the requested album id, while pid holds the server's item id.
        ListResponse<AlbumItem> listResponse = null;
        try {
            listResponse = RetrofitClient.instance().createApiService(IGrowAlbumService.class).
                    queryTemplateByOrders(new IGrowAlbumService.QueryAlbumZipItem(Collections.singleton(albumId))).blockingFirst();
        } catch (Exception e) {
            com.winom.olog.Log.error("AlbumZipManager", "getAlbumZipItemInternal null " + e);
        }
        if (listResponse == null || CollectionUtils.isEmpty(listResponse.getData())) {
            com.winom.olog.Log.error("AlbumZipManager", "getAlbumZipItemInternal null");
            return null;
        }
        AlbumItem item = listResponse.getData().get(0);
        AlbumZipItem zipItem = new AlbumZipItem();
        zipItem.setPath(item.getPath());
        zipItem.setPid(item.getId());
        zipItem.setId(albumId);
        zipItem.setMd5(item.getMd5());
        return zipItem;
    }
}
