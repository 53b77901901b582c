/*
 * Resolves font items by name through blocking AlbumApi queries and caches them in a shared
 * singleton list. resolveFonts handles a batch and only sets up local paths. getFontByName handles
 * one name and also waits for its download. Each item's unzip path is the files directory path
 * plus its md5, with ".zip" added for the archive. Unlike albums, nothing is checked against or
 * saved to a local database.
 */
package app.album.pack;

import android.content.Context;

import album.api.AlbumApi;
import app.util.AppProperties;

import com.soldelix.bizalbum.model.FontItem;
import com.soldelix.bizgroup.model.Downloadable;
import com.soldelix.tonot.common.network.ListResponse;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

public class FontPackManager {
    private AlbumApi apiService;

    /**
     * The copy-on-write list lets lookups iterate without a lock while other threads add. Adds
     * happen inside synchronized blocks, so the contains-then-add check cannot insert the same
     * item twice.
     */
    private List<FontItem> fontItems = new CopyOnWriteArrayList<>();

    private static volatile FontPackManager instance;

    private FontPackManager() {
        this.apiService = RetrofitClient.instance().createApiService(AlbumApi.class);
    }

    public static FontPackManager getInstance() {
        if (instance == null) {
            synchronized (FontPackManager.class) {
                if (instance == null) {
                    instance = new FontPackManager();
                }
            }
        }

        return instance;
    }

    /**
     * Only fetches font metadata for the given names; no file is downloaded here. It returns null
     * on an exception or when the response has no data.
     */
    private List<FontItem> downloadFonts(Collection<String> names) {
        ListResponse<FontItem> response = null;
        try {
            AlbumApi.QueryFontsItem queryFontsItem = new AlbumApi.QueryFontsItem(names);
            response = apiService.queryFonts(queryFontsItem).blockingFirst();
        } catch (Exception e) {
            com.winom.olog.Log.exception("AlbumPackManager", "downloadAndGetFonts fail", e);
        }
        if (response != null && response.getData() != null) {
            return response.getData();
        }
        return null;
    }

    public List<FontItem> getFonts(Collection<String> names) {
        // Passing null makes resolveFonts query the server when any name is not cached.
        return resolveFonts(names, null);
    }

    /**
     * Cached fonts are returned first, in input order, followed by fetched fonts for the missing
     * names. A non-null downloadNames is used in place of a server query, whether or not it covers
     * every missing name. It is consulted only when some name is missing. The query sends all
     * names, not just the missing ones.
     */
    public List<FontItem> resolveFonts(Collection<String> names,
                                       List<FontItem> downloadNames) {
        List<FontItem> templates = new ArrayList<>();
        Set<String> allFontNames = new HashSet<>();
        for (String name : names) {
            FontItem file = null;
            for (FontItem item : fontItems) {
                if (item.getName().equals(name)) {
                    file = item;
                    break;
                }
            }
            if (file == null) {
                allFontNames.add(name);
            } else {
                templates.add(file);
            }
        }
        if (!allFontNames.isEmpty()) {
            if (downloadNames == null) {
                downloadNames = downloadFonts(names);
            }
            if (downloadNames == null) {
                // A failed fetch returns null even if some fonts were already found in the cache.
                return null;
            }
            Context context = AppProperties.getInstance().getContext();

            for (int i = 0; i < downloadNames.size(); i++) {
                FontItem item = downloadNames.get(i);
                if (item == null || !item.isVersionSupported()) {
                    continue;
                }
                String unZipPath = FileUtils.getFilesDirPath(context) + item.getMd5();
                item.setUnZipPath(unZipPath);
                item.setZipFile(new File(unZipPath + ".zip"));
                // Every supported fetched item enters the cache, including ones that answer names
                // already cached.
                synchronized (fontItems) {
                    if (!fontItems.contains(item)) {
                        fontItems.add(item);
                    }
                }
                // Removing from the set means each missing name is answered once, and names that
                // were already cached are not appended again.
                if (allFontNames.remove(item.getName())) {
                    templates.add(item);
                }
            }
        }

        return templates;
    }

    /**
     *得到已经下载的字体
     * @param name 字体名
     * @return 字体item
     */
    public FontItem getFontByName(String name){
        // Checks the cache by exact name first, then queries the server for that single name and
        // uses only the first item returned.
        FontItem file = null;
        for (FontItem item : fontItems) {
            if (item.getName().equals(name)) {
                file = item;
                break;
            }
        }
        if (file == null) {
            ListResponse<FontItem> response = null;
            try {
                AlbumApi.QueryFontsItem queryFontsItem = new AlbumApi.QueryFontsItem(Collections.singleton(name));
                response = apiService.queryFonts(queryFontsItem).blockingFirst();
            } catch (Exception e) {
                com.winom.olog.Log.exception("AlbumPackManager", "downloadAndGetFonts fail", e);
            }
            if (response != null && response.getData() != null && !response.getData().isEmpty()) {
                file = response.getData().get(0);
            }
        }
        //到此如果file不为空，说明文件是存在的
        if (file != null && file.isVersionSupported()) {
            // An unsupported or absent font returns null; otherwise its path is set and it is
            // cached before any download.
            Context context = AppProperties.getInstance().getContext();
            String unZipPath = FileUtils.getFilesDirPath(context) + file.getMd5();
            file.setUnZipPath(unZipPath);
            file.setZipFile(new File(unZipPath + ".zip"));
            synchronized (fontItems) {
                if (!fontItems.contains(file)) {
                    fontItems.add(file);
                }
            }
            if (file.isSucceed()) {
                return file;
            } else {
                // As in AlbumPackManager, a one-count latch released by either failure or success
                // blocks the caller until startDownload finishes. The listener is attached before
                // the download starts so a quick completion is not missed.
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
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
                // After a failure or an interruption, isSucceed is false and the method returns
                // null.
                if (file.isSucceed()) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * 获取已经缓存的字体资源
     *
     * @return 缓存的字体资源
     */
    public List<FontItem> getCachedFonts() {
        // Returns the live shared list, so callers see later additions and any change they make
        // alters the cache.
        return fontItems;
    }
}
