/*
 * Shares photos and videos through the Android chooser. shareImages builds content URIs off the
 * main thread and sends them all in one multi-item intent. A photo with a local path uses that
 * file; otherwise the image is loaded from its URL and saved as a JPEG in the cache folder.
 * shareVideos shares only the first item, either its local file at once or after okdownload
 * fetches the origin URL into the same folder. Failures are logged and shown with the
 * AlreadyInChecking toast, except a canceled video download.
 */
package com.soldelix.bizgroup.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.soldelix.bizgroup.StringRes;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.network.TimelineService;
import com.soldelix.tonot.common.utils.AesUtils;
import com.soldelix.tonot.common.utils.BitmapUtil;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.tools.ToastHelper;

import app.util.AppProperties;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;

import com.winom.olog.Logger2;

import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareManager {

    /**
     * Cache subfolder holding the JPEGs and videos written for sharing. It is created on demand
     * for images, and okdownload is pointed at it for videos.
     */
    private final String shareImgDir = AppProperties.getInstance().getContext().getCacheDir() + "/shareImg/";
    private TimelineService timelineService =
            RetrofitClient.instance().createApiService(TimelineService.class);

    /**
     * Looks the absolute path up in the external MediaStore files table. It returns a content URI
     * built from the row id, or null when no row matches or the query returns no cursor.
     */
    private static Uri findMediaUri(Context ctx, File file) {
        Uri result = null;
        String file_path = file.getAbsolutePath();
        String[] projection = {
                BaseColumns._ID,
        };
        Cursor cursor = ctx.getContentResolver().query(
                MediaStore.Files.getContentUri("external"),
                projection,
                MediaStore.MediaColumns.DATA+"=? ",
                new String[] {file_path}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // file already exists in the media content provider
                int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                result = MediaStore.Files.getContentUri("external", id);
            }
            cursor.close();
        }
        return result;
    }

    public static ShareManager getInstance() {
        return ShareManager.SingletonHolder.INSTANCE;
    }

    /**
     * A MediaStore URI is preferred for each path, and only files unknown to MediaStore go through
     * the app's FileProvider under the package name plus '.provider'. FileProvider throws
     * IllegalArgumentException for a file outside its configured roots. Output order matches input
     * order.
     */
    private ArrayList<Uri> toShareUris(Context context, ArrayList<String> paths) {

        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            File file = new File(path);
            Uri uri = findMediaUri(context, file);
            if (uri == null) {
                uri = FileProvider.getUriForFile(context,context.getPackageName() + ".provider", file);
            }
            uris.add(uri);
        }
        return uris;
    }

    private void shareSingleFile(Context context, ArrayList<String> paths) {
        startShareIntent(context, toShareUris(context, paths), false);
    }

    /**
     * Runs on an IO thread and blocks. Each item either reuses its local path or is rebuilt from
     * its URL, after renewing the URL through PhotoOssHelper when it is missing or expired. Any
     * failure throws, which drops the whole batch rather than sharing the items that worked.
     */
    private ArrayList<Uri> prepareImageUris(List<PhotoFeatureItem> photoInfos, Context context) throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < photoInfos.size(); i++) {
            PhotoInfo photoInfo = photoInfos.get(i).getPhotoInfo();
            String path;
            if (TextUtils.isEmpty(photoInfo.getPath())) {
                if (TextUtils.isEmpty(photoInfo.getUrl()) || AesUtils.isExpired(photoInfo.getUrlTime())) {
                    if (!PhotoOssHelper.fetchOssUrl(photoInfo)) {
                        throw new IllegalArgumentException("renew oss fail");
                    }
                }
                Bitmap res;
                try {
                    ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
                    DisplayOptions.Builder builder = new DisplayOptions.Builder();
                    builder.setTag(photoInfo.getUrl());
                    res = imageLoader.loadBitmap(builder.build());
                } catch (Exception e) {
                    Logger2.error("ShareManager", "Get Resource From Net Fail: " + photoInfo.getMd5(), e);
                    throw new IllegalArgumentException(e);
                }
                // A null bitmap from the loader counts as a failure, the same as a thrown
                // exception.
                if (res == null) {
                    throw new IllegalArgumentException("get bitmap fail");
                }
                // The timestamp prefix keeps repeated shares of the same photo, which carry the
                // same md5, from overwriting each other's file.
                String jpgName = System.currentTimeMillis() + photoInfo.getMd5() + ".jpg";
                File dirFile = new File(shareImgDir);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
                File saveFile = new File(dirFile, jpgName);
                if (!BitmapUtil.saveAsJpeg(res, saveFile)) {
                    Logger2.warn("ShareManager", "Save File Fail: " + res);
                    throw new IllegalArgumentException("Save File Fail");
                }
                path = saveFile.getAbsolutePath();
            } else {
                path = photoInfo.getPath();
            }
            paths.add(path);
        }
        return toShareUris(context, paths);
    }

    private void shareMultipleFiles(Context context, ArrayList<Uri> uris) throws Exception {
        startShareIntent(context, uris, true);
    }

    /**
     * Only the first item is shared, and an empty list makes get(0) throw. Renewal here checks the
     * origin URL rather than the display URL, because the video is downloaded from it.
     */
    private void prepareAndShareVideo(List<PhotoFeatureItem> photoInfos, Context context) {
        PhotoInfo photoInfo = photoInfos.get(0).getPhotoInfo();
        String path;
        if (TextUtils.isEmpty(photoInfo.getPath())) {
            if (TextUtils.isEmpty(photoInfo.getOriginUrl()) || AesUtils.isExpired(photoInfo.getUrlTime())) {
                if (!PhotoOssHelper.fetchOssUrl(photoInfo)) {
                    throw new IllegalArgumentException(" getUrlFromOss fail");
                }
            }
            downloadVideoAndShare(context, photoInfo);
            return;
        } else {
            path = photoInfo.getPath();
        }
        ArrayList<String> videoPaths = new ArrayList<>();
        videoPaths.add(path);
        // Hands the local file to the main thread to open the chooser.
        ThreadManager.getInstance().runOnMainThread(() -> shareSingleFile(context, videoPaths));
    }

    /**
     * isImage selects both the action and the MIME type. Images go out as SEND_MULTIPLE with the
     * whole list; videos go out as a single SEND with only the first URI.
     */
    private void startShareIntent(Context context, ArrayList<Uri> uris, boolean isImage) {
        Intent intent = new Intent();
        intent.setAction(isImage ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setType(isImage ? "image/*" : "video/*");
        // 一定需要添加读写权限，否则其他应用在接收这个取值后，无法访问
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (isImage) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        context.startActivity(Intent.createChooser(intent, "Share"));
    }

    private void downloadVideoAndShare(Context context, PhotoInfo photoInfo) {
        // Downloads again even when a completed file exists and reports progress at most every 50
        // ms. The file is named by the current time, so each share gets a new file.
        com.liulishuo.okdownload.DownloadContext.QueueSet downloadSettings = new com.liulishuo.okdownload.DownloadContext.QueueSet();
        downloadSettings.setParentPathFile(new File(shareImgDir));
        downloadSettings.setPassIfAlreadyCompleted(false);
        downloadSettings.setMinIntervalMillisCallbackProcess(50);
        com.liulishuo.okdownload.DownloadContext.Builder okDownloadContext = downloadSettings.commit();
        String fileName = System.currentTimeMillis() + ".mp4";
        Logger2.info("ShareManager", "startDownload: " + fileName);
        okDownloadContext.bind(new com.liulishuo.okdownload.DownloadTask.Builder(photoInfo.getOriginUrl(), shareImgDir, fileName));
        okDownloadContext.setListener(new com.liulishuo.okdownload.DownloadContextListener() {
            @Override
            public void queueEnd(com.liulishuo.okdownload.DownloadContext task) {

            }

            @Override
            public void taskEnd(com.liulishuo.okdownload.DownloadContext task, com.liulishuo.okdownload.DownloadTask info, com.liulishuo.okdownload.core.cause.EndCause cause,
                           Exception realCause, int remainCount) {
                Logger2.info("ShareManager", "task id:" + info.getId() + "cause :" + cause + " url---end:" + info.getUrl());
                // Only a COMPLETED end leads to sharing. CANCELED is ignored, and any other cause
                // is logged and shows the AlreadyInChecking toast.
                if (cause == com.liulishuo.okdownload.core.cause.EndCause.COMPLETED) {
                    // The URL comparison confirms the finished task is the one started for this
                    // photo before its file is shared.
                    if (info.getFile() != null && info.getFile().exists() && TextUtils.equals(info.getUrl(), photoInfo.getOriginUrl())) {
                        ArrayList<String> paths = new ArrayList<>();
                        paths.add(info.getFile().getPath());
                        startShareIntent(context, toShareUris(context, paths), false);
                    }
                } else if (cause != com.liulishuo.okdownload.core.cause.EndCause.CANCELED) {
                    Logger2.warn("ShareManager", "down is fail: " + cause + " " + realCause);
                    ThreadManager.getInstance().runOnMainThread(() ->
                            ToastHelper.getInstance().showShortToast(context, StringRes.AlreadyInChecking));
                }
            }
        });
        // Starts the one-task queue serially with no per-task listener, so only the context
        // listener above sees its end.
        okDownloadContext.build().start(null, true);
    }

    /**
     * The subscription is not kept, so a started share cannot be cancelled and still runs if the
     * caller goes away. Even a single image goes out as a SEND_MULTIPLE intent.
     */
    @SuppressLint("CheckResult")
    public void shareImages(final Context context, final List<PhotoFeatureItem> photoInfos) {
        // 本地已有文件则直接获取ShareUris通知UI分享
        // 其他情况 通过URL下载到jpg中，分享jpg
        Observable.fromCallable(() -> prepareImageUris(photoInfos, context))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(uris -> shareMultipleFiles(context, uris),
                        throwable -> {
                            Logger2.error("ShareManager", "shareImage fail", throwable);
                            ToastHelper.getInstance().showShortToast(context, StringRes.AlreadyInChecking);
                        });
    }

    /**
     * The second lambda logs any throwable and shows the toast. prepareAndShareVideo throws, for
     * example, when URL renewal fails.
     */
    @SuppressLint("CheckResult")
    public void shareVideos(Context context, List<PhotoFeatureItem> photoInfos) {
        // 本地已有文件则直接通知UI分享
        // 其他情况 通过URL下载到mp4，并通知UI分享
        ThreadManager.getInstance().execute(() -> prepareAndShareVideo(photoInfos, context), throwable -> {
            Logger2.error("ShareManager", "shareVideo fail", throwable);
            ToastHelper.getInstance().showShortToast(context, StringRes.AlreadyInChecking);
        });
    }

    /**
     * INSTANCE is created when getInstance first touches this holder class, and JVM class
     * initialization runs that creation once.
     */
    private static class SingletonHolder {
        private static final ShareManager INSTANCE = new ShareManager();
    }

    /**
     * Private, so the holder's instance is the only one.
     */
    private ShareManager() {

    }
}
