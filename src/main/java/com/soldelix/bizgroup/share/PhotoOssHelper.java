/*
 * Gathers local file paths referenced by publish tasks and refreshes a photo's OSS URLs by md5
 * through TimelineService. The three refresh methods share one update: sp becomes the origin URL,
 * p the URL, the current time the URL time, and the PhotoInfo is saved through the photo DAO. They
 * differ in threading: fetchOssUrl blocks the caller, renewOssUrlRx returns a Disposable, and
 * renewOssUrlAsync runs on ThreadManager's single executor.
 */
package com.soldelix.bizgroup.share;

import android.text.TextUtils;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.network.TimelineService;
import com.soldelix.tonot.common.storage.users.publish.PublishDao;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.winom.olog.Logger2;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * OSS 资源与发布任务辅助。
 */
public class PhotoOssHelper {
    public static Set<String> collectPublishPaths(PublishDao publishDao) {
        List<PublishTask> tasks = publishDao.getAll();
        // An empty task list and tasks without resources both give a new, empty, mutable set.
        // Paths repeated across tasks collapse into one entry.
        if (CollectionUtils.isEmpty(tasks)) {
            return new HashSet<>();
        }
        Set<String> paths = new HashSet<>();
        for (PublishTask task : tasks) {
            if (CollectionUtils.isEmpty(task.getResources())) {
                continue;
            }
            for (PublishResource resource : task.getResources()) {
                if (!TextUtils.isEmpty(resource.getPath())) {
                    paths.add(resource.getPath());
                }
            }
        }
        return paths;
    }

    public static boolean fetchOssUrl(PhotoInfo photoInfo) {
        try {
            // blockingFirst waits for the response on the calling thread. A null photoInfo throws
            // inside the try and ends as false.
            TimelineService.GetResourcePathInOssResponse resp = RetrofitClient.instance().createApiService(TimelineService.class)
                    .getResourcePath(new TimelineService.GetResourcePathInOssRequest(photoInfo.getMd5())).blockingFirst();
            // Only this variant also requires errCode 0. Both URL fields must be non-empty, or
            // nothing is written.
            if (resp != null && resp.errCode == 0 && !TextUtils.isEmpty(resp.sp) && !TextUtils.isEmpty(resp.p)) {
                photoInfo.setOriginUrl(resp.sp);
                photoInfo.setUrl(resp.p);
                photoInfo.setUrlTime(System.currentTimeMillis());
                StorageManager.getInstance().getPhotoDao().updateEntity(photoInfo);
                return true;
            }
        } catch (Exception e) {
            Logger2.error("PhotoBiz", "getUrlFromOss error", e);
        }
        return false;
    }

    /**
     * photoInfo is read before subscribing, so it must be non-null. The caller owns the returned
     * Disposable and can dispose it to drop the result; the request and the callback both run on
     * the io scheduler.
     */
    public static io.reactivex.disposables.Disposable renewOssUrlRx(PhotoInfo photoInfo) {
        return RetrofitClient.instance().createApiService(TimelineService.class)
                .getResourcePath(new TimelineService.GetResourcePathInOssRequest(photoInfo.getMd5()))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(getResourcePathInOssResponse -> {
                    // errCode is not checked here; non-empty sp and p are enough.
                    if (!TextUtils.isEmpty(getResourcePathInOssResponse.sp) && !TextUtils.isEmpty(getResourcePathInOssResponse.p)) {
                        photoInfo.setOriginUrl(getResourcePathInOssResponse.sp);
                        photoInfo.setUrl(getResourcePathInOssResponse.p);
                        photoInfo.setUrlTime(System.currentTimeMillis());
                        StorageManager.getInstance().getPhotoDao().updateEntity(photoInfo);
                    }
                }, throwable -> {
                    Logger2.error("PhotoBiz", "renewOssTokens error", throwable);
                });
    }

    public static void renewOssUrlAsync(PhotoInfo photoInfo) {
        if (photoInfo == null) {
            return;
        }
        // A request error is logged and leaves the response null, which the check below turns into
        // a silent return.
        ThreadManager.getInstance().executeSingle(() -> {
            TimelineService.GetResourcePathInOssResponse getResourcePathInOssResponse = null;
            try {
                getResourcePathInOssResponse = RetrofitClient.instance().createApiService(TimelineService.class)
                        .getResourcePath(new TimelineService.GetResourcePathInOssRequest(photoInfo.getMd5())).blockingFirst();
            } catch (Exception e) {
                Logger2.error("PhotoBiz", "renewOssTokens error", e);
            }

            if (getResourcePathInOssResponse == null || TextUtils.isEmpty(getResourcePathInOssResponse.sp) || TextUtils.isEmpty(getResourcePathInOssResponse.p)) {
                return;
            }
            photoInfo.setOriginUrl(getResourcePathInOssResponse.sp);
            photoInfo.setUrl(getResourcePathInOssResponse.p);
            photoInfo.setUrlTime(System.currentTimeMillis());
            StorageManager.getInstance().getPhotoDao().updateEntity(photoInfo);
        });
    }
}
