/*
 * Downloads an update APK with okdownload into the cache directory, checks its MD5 and hands it to
 * the system installer, all through one process-wide instance. startDownload records the URL and
 * expected MD5 and enqueues the task. The listener forwards progress to the registered
 * ProgressListener. On completion it calls verifyAndInstall, which installs only when the file's
 * MD5 equals the expected one. If the install intent cannot start, the same URL is queued with the
 * system DownloadManager. The downloading flag is set at start and cleared on failure, on MD5
 * mismatch or after the install attempt.
 */
package app.update;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.listener.DownloadListener1;
import com.winom.olog.Log;
import app.util.AppProperties;
import app.ui.res.StringRes;

import java.io.File;
import java.io.IOException;

public class UpdateManager {

    /**
     * volatile ensures that getInstance's unlocked first check sees a fully constructed instance
     * published by another thread.
     */
    private static volatile UpdateManager instance;

    // okdownload
    private DownloadListener1 downloadListener = new DownloadListener1() {
        @Override
        public void taskStart(DownloadTask task, com.liulishuo.okdownload.core.listener.assist.Listener1Assist.Listener1Model model) {

        }

        @Override
        public void connected(DownloadTask task, int blockCount, long currentOffset, long totalLength) {

        }

        @Override
        public void progress(DownloadTask task, long currentOffset, long totalLength) {
            if (progressListener != null) {
                progressListener.onProgress(currentOffset, totalLength);
            }
        }

        @Override
        public void retry(DownloadTask task, com.liulishuo.okdownload.core.cause.ResumeFailedCause cause) {

        }

        @Override
        public void taskEnd(DownloadTask task, com.liulishuo.okdownload.core.cause.EndCause cause, Exception realCause, com.liulishuo.okdownload.core.listener.assist.Listener1Assist.Listener1Model model) {
            // Only COMPLETED goes on to verification. Every other end cause, such as an error or a
            // cancel, clears downloading and shows a failure toast.
            if (cause == com.liulishuo.okdownload.core.cause.EndCause.COMPLETED) {
                verifyAndInstall();
            } else {
                downloading = false;
                ToastHelper.getInstance().showShortToast(AppProperties.getInstance().getContext(),
                        StringRes.downloadFailed);
                Log.errorFormat("UpdateManager", "download error ", (realCause == null ? "ealCause == null" : realCause), cause);
            }
        }
    };

    private ProgressListener progressListener;
    private String downloadUrl;
    private String expectedMd5;
    private boolean downloading;

    private UpdateManager() {
    }

    public static UpdateManager getInstance() {
        if (instance == null) {
            synchronized (UpdateManager.class) {
                if (instance == null) {
                    instance = new UpdateManager();
                }
            }
        }
        return instance;
    }

    private void installApk(File apkFile) {
        Context context = AppProperties.getInstance().getContext();
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //判断版本大于等于7.0
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", apkFile);
            // 给目标应用一个临时授权
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // 适配6.0前设备
            try {
                // Below 6.0 the installer reads the file path directly, so the cache directory is
                // made traversable and the APK world-readable. A chmod failure is logged and
                // installation is still attempted.
                Runtime.getRuntime().exec(new String[]{"chmod", "755", context.getCacheDir().getAbsolutePath()});
                Runtime.getRuntime().exec(new String[]{"chmod", "644", apkFile.getAbsolutePath()});
                Log.info("UpdateManager", "version < 6.0 chmod success");
            } catch (IOException e) {
                Log.exception("UpdateManager", "version < 6.0 chmod fail", e);
            }
            uri = Uri.fromFile(apkFile);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.exception("UpdateManager", "send install intent fail, change to DownloadManager", e);
            // The fallback downloads the APK again into the public Downloads folder with a system
            // notification shown during and after the download. It does not reuse the verified
            // file in the cache.
            enqueueSystemDownload();
        }
        // downloading is cleared whether the installer started or the fallback was queued.
        downloading = false;
    }

    private void enqueueSystemDownload() {
        if (TextUtils.isEmpty(downloadUrl)) {
            Log.error("UpdateManager", "download url is null");
            return;
        }
        Context context = AppProperties.getInstance().getContext();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "memory_update.apk");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setMimeType("application/vnd.android.package-archive");
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        //加入下载队列
        manager.enqueue(request);
    }

    public void startDownload(String url, String md5) {
        downloading = true;
        this.downloadUrl = url;
        this.expectedMd5 = md5;
        File file = AppProperties.getInstance().getContext().getCacheDir();
        Log.info("UpdateManager", "start download url: " + url + " filePath: " + file);
        DownloadTask.Builder apkTask = new DownloadTask.Builder(url, file);
        apkTask.setFilename("memory_update.apk");
        // Progress callbacks arrive at most once every 30 ms, which limits how often the dialog
        // updates.
        apkTask.setMinIntervalMillisCallbackProcess(30);
        // false makes okdownload fetch again even when a completed memory_update.apk already
        // exists, so an older file is replaced.
        apkTask.setPassIfAlreadyCompleted(false);
        DownloadTask task = apkTask.build();
        task.enqueue(downloadListener);
    }

    public void verifyAndInstall() {
        Context context = AppProperties.getInstance().getContext();
        File apkFile = new File(context.getCacheDir().getAbsolutePath() + File.separator + "memory_update.apk");
        // The path must match the directory and filename set in startDownload. A missing file or
        // any mismatch between the computed MD5 and expectedMd5 counts as a failed verification.
        if (!apkFile.exists() || !TextUtils.equals(FileUtils.getFileMd5(apkFile), expectedMd5)) {
            downloading = false;
            ToastHelper.getInstance().showShortToast(AppProperties.getInstance().getContext(),
                    StringRes.apkVerifyFailed);
        } else {
            installApk(apkFile);
        }
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public interface ProgressListener {
        void onProgress(long offset, long max);
    }
}
