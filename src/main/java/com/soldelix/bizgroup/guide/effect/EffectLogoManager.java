/*
 * Resolves logo download details (url, md5, local unzip path and zip file) for effects. The
 * details come either from an effect's own logo fields or from a blocking network query. Results
 * from both paths are cached in one concurrent map. resolveLogo falls back to queryLogo when the
 * effect lacks a logo url or logo md5.
 */
package com.soldelix.bizgroup.guide.effect;

import android.text.TextUtils;

import com.soldelix.bizgroup.model.EffectItem;
import com.soldelix.bizgroup.model.EffectLogoItem;
import com.soldelix.bizgroup.network.EffectService;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.utils.FileUtils;

import app.util.AppProperties;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public class EffectLogoManager {
    private static volatile EffectLogoManager instance = null;
    // keyed by effect md5 or by logo query key
    private ConcurrentHashMap<String, EffectLogoItem> logoCache = new ConcurrentHashMap<>();
    private EffectService effectService;

    private EffectLogoManager() {
        effectService = RetrofitClient.instance().createApiService(EffectService.class);
    }

    public static EffectLogoManager getInstance() {
        if (instance == null) {
            synchronized (EffectLogoManager.class) {
                if (instance == null) {
                    instance = new EffectLogoManager();
                }
            }
        }
        return instance;
    }


    /**
     * An effect with both a logo url and a logo md5 yields an item built locally with no network
     * call. The item is cached under the effect's md5 but carries the logo md5, so later calls for
     * the same effect return the first item built.
     */
    public EffectLogoItem resolveLogo(EffectItem effectItem, String key) {
        if (null == effectItem || TextUtils.isEmpty(effectItem.getLogo()) || TextUtils.isEmpty(effectItem.getLogoMd5())) {
            return queryLogo(key);
        }

        if (logoCache.containsKey(effectItem.getMd5())) {
            return logoCache.get(effectItem.getMd5());
        } else {
            EffectLogoItem effectLogoItem = new EffectLogoItem();
            effectLogoItem.setMd5(effectItem.getLogoMd5());
            effectLogoItem.setUrl(effectItem.getLogo());

            // The unzip directory is the app files-dir path with the md5 appended, and the archive
            // is that same path with a .zip suffix.
            String path = FileUtils.getFilesDirPath(AppProperties.getInstance().getContext()) + effectLogoItem.getMd5();
            effectLogoItem.setUnZipPath(path);
            File file = new File(path + ".zip");
            effectLogoItem.setZipFile(file);

            logoCache.put(effectItem.getMd5(), effectLogoItem);
            return effectLogoItem;
        }
    }

    /**
     * Blocks the calling thread until the service's first response. Only the first logo item is
     * kept. An empty response or a failure returns null without caching, so the next call queries
     * again.
     */
    public EffectLogoItem queryLogo(String key) {
        if (TextUtils.isEmpty(key)) {
            // default key for the common logo
            key = "@s";
        }

        if (logoCache.containsKey(key)) {
            return logoCache.get(key);
        }

        try {
            EffectService.EffectLogoRequest request = new EffectService.EffectLogoRequest(key);
            EffectService.QueryLogoResponse response = effectService.queryEffectLogo(request).blockingFirst();
            if (response != null) {
                if (response.logoItems != null && !response.logoItems.isEmpty()) {
                    EffectLogoItem item = response.logoItems.get(0);
                    String path = FileUtils.getFilesDirPath(AppProperties.getInstance().getContext()) + item.getMd5();
                    item.setUnZipPath(path);
                    File file = new File(path + ".zip");
                    item.setZipFile(file);
                    logoCache.put(key, item);
                    com.winom.olog.Log.info("EffectLogoManager", "item get common logo after download");
                    return item;
                }
            }
        } catch (Exception e) {
            com.winom.olog.Log.exception("EffectLogoManager", "Query Effect Fail", e);
        }

        return null;
    }
}
