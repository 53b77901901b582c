/*
 * Tracks one zip package through download, md5 check and unzip, and fans its state out to
 * registered listeners. As an okdownload DownloadListener1, its callbacks update the byte counters
 * and the three atomic flags, and a verified download leads into unZip. unZip extracts away from
 * the main thread. While it works, a sibling '.tmp' directory acts as a marker that keeps
 * isSucceed false. checkAndStartDownload and getExportPathAfterFinish use the flags, the zip and
 * its md5 to choose between downloading again, unzipping and reporting success.
 */
package com.soldelix.bizgroup.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.soldelix.tonot.common.core.AccountStorage;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.IoUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.libmediaeffect.LQMediaEffect;
import com.soldelix.tonot.libmediaeffect.utils.LQZip;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.listener.DownloadListener1;
import com.winom.olog.Logger2;

import app.config2.UserConfig;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Downloadable extends DownloadListener1 {
    private static final String TAG = "Downloadable";
    /**
     * Expected md5 of the zip, read from the JSON key "m". It also drives equals and hashCode, and
     * an empty value makes verifyMd5Info pass without hashing.
     */
    @SerializedName("m")
    protected String md5;
    protected File zipFile;
    protected String unZipPath;
    /**
     * Cached md5 of the zip on disk, filled lazily by verifyMd5Info and reset to an empty string
     * to force a fresh hash. It is volatile so a value written on one thread is seen on others.
     */
    protected volatile String downloadedFileMd5Info;

    /**
     * Bytes received so far and total length reported by the download; current is reset to 0 on
     * taskStart and retry.
     */
    private long current;
    private long max;

    /**
     * Processing is true from connection until the unzip or the download ends. Failed and success
     * are the outcomes that checkAndStartDownload and isSucceed read, and success also caches a
     * verified unzip.
     */
    protected AtomicBoolean isProcessing = new AtomicBoolean(false);
    protected AtomicBoolean isFailed = new AtomicBoolean(false);
    protected AtomicBoolean isSuccess = new AtomicBoolean(false);
    /**
     * Marker directory at the zip path plus '.tmp'. It is made before unzipping and deleted only
     * after success, so an interrupted or failed unzip keeps isSucceed false.
     */
    protected File unZipTempFile;
    private DownloadTask mDownloadTask;
    /**
     * Copy-on-write set, so iteration works on a snapshot and a listener may add or remove
     * listeners inside its own callback. Adding the same listener twice keeps one entry.
     */
    protected final CopyOnWriteArraySet<OnTaskChangeListener> mChangeListeners = new CopyOnWriteArraySet<>();

    /**
     * Maps an event code to the matching listener method. progress only matters for unzip progress
     * events, and unknown codes are ignored.
     */
    private void callbackEventToListeners(final int eventType, final int progress) {
        for (OnTaskChangeListener listener : mChangeListeners) {
            switch (eventType) {
                case OnTaskChangeListener.EVENT_TYPE_DOWNLOADING:
                    listener.onDownloading();
                    break;
                case OnTaskChangeListener.EVENT_TYPE_FAIL:
                    listener.onLoadFail();
                    break;
                case OnTaskChangeListener.EVENT_TYPE_SUCCESS:
                    listener.onLoadSuccess();
                    break;
                case OnTaskChangeListener.EVENT_TYPE_UNZIP_PROGRESS:
                    listener.onZipProgress(progress);
                    break;
                default:
                    // nothing
            }
        }
    }

    public boolean addOnTaskChangeListener(OnTaskChangeListener listener) {
        return mChangeListeners.add(listener);
    }

    /**
     * 由用户配置决定是否使用新的解压方案
     */
    protected boolean isNeedUseNewUnzipPlan() {
        // Falls back to the zip4j path when no account storage or user config is available.
        AccountStorage accountStorage = DataCenter.getAccountStorage();
        boolean useNewUnzipPlan = false;
        if (accountStorage != null) {
            UserConfig userConfig = DataCenter.getAccountStorage().getUserConfig();
            if (userConfig != null && userConfig.isNewUnzipPlanEnabled()) {
                useNewUnzipPlan = true;
            }
        }
        return useNewUnzipPlan;
    }

    /**
     * 是否展示解压进度
     */
    public boolean isNeedShowZip() {
        return false;
    }

    /**
     * 是否强制进行解压
     */
    public boolean isForceUnZip() {
        return false;
    }

    /**
     * A cached or verifiable success ends here, and so do a running task and a missing zip
     * reference. A failed or absent file triggers a fresh download. An md5 mismatch deletes the
     * zip and downloads again. A verified zip with no unzip directory is unzipped, and one whose
     * directory already exists is left alone.
     */
    public void checkAndStartDownload() {
        if (isSucceed()) {
            return;
        }
        if (isProcessing()) {
            return;
        }
        if (getZipFile() == null) {
            return;
        }
        if (isFailed() || !getZipFile().exists()) {
            startDownload();
            return;
        }
        String fileMd5 = FileUtils.getFileMd5(getZipFile());
        if (!Objects.equals(fileMd5, getMd5())) {
            FileUtils.deleteQuietly(getZipFile());
            startDownload();
            return;
        }
        File unzipDir = new File(getUnZipPath());
        if (!unzipDir.exists()) {
            unZip();
        }
    }

    @Override
    public void connected(DownloadTask task, int blockCount, long currentOffset, long totalLength) {
        // Records the total size and clears an earlier failure, so a retried download no longer
        // reads as failed while bytes arrive.
        max = totalLength;
        isProcessing.set(true);
        isFailed.set(false);
        dispatchDownloadProgress();
    }

    protected void dispatchDownloadProgress() {
        // The literal codes 2, 3 and 1 in these dispatch methods equal EVENT_TYPE_DOWNLOADING,
        // EVENT_TYPE_FAIL and EVENT_TYPE_SUCCESS. Off the main thread the same event is posted to
        // it instead, so dispatched events reach listeners on the main thread.
        if (ThreadManager.isMainThread()) {
            callbackEventToListeners(2, 0);
        } else {
            ThreadManager.getInstance().runOnMainThread(this::notifyDownloading);
        }
    }

    private void notifyDownloading() {
        callbackEventToListeners(OnTaskChangeListener.EVENT_TYPE_DOWNLOADING, 0);
    }

    protected void dispatchFail() {
        if (ThreadManager.isMainThread()) {
            callbackEventToListeners(3, 0);
        } else {
            ThreadManager.getInstance().runOnMainThread(this::notifyFail);
        }
    }

    private void notifyFail() {
        callbackEventToListeners(OnTaskChangeListener.EVENT_TYPE_FAIL, 0);
    }

    protected void dispatchSuccess() {
        if (ThreadManager.isMainThread()) {
            callbackEventToListeners(1, -1);
        } else {
            ThreadManager.getInstance().runOnMainThread(this::notifySuccess);
        }
    }

    private void notifySuccess() {
        callbackEventToListeners(OnTaskChangeListener.EVENT_TYPE_SUCCESS, -1);
    }

    /**
     * Always posted, even from the main thread, after the given delay in milliseconds. doUnZipTask
     * passes 1000, so each progress value shows a second after it was read.
     */
    protected void dispatchZipProgress(final int progress, final int delay) {
        ThreadManager.getInstance().runOnMainThreadDelayed(() -> notifyZipProgress(progress), delay);
    }

    private void notifyZipProgress(int progress) {
        callbackEventToListeners(OnTaskChangeListener.EVENT_TYPE_UNZIP_PROGRESS, progress);
    }

    /**
     * Blocking extraction; unZip calls it only away from the main thread.
     */
    protected void doUnZipTask() {
        try {
            // The marker goes down first, so isSucceed reports false until the extracted files are
            // complete.
            if (null != unZipTempFile) {
                unZipTempFile.mkdirs();
            }

            boolean useNewUnzipPlan = isNeedUseNewUnzipPlan();
            String path4unzip = unZipPath;
            // The new plan wipes any existing unzip directory before LQZip.unpack writes into a
            // fresh one. The zip4j plan extracts over whatever is already there. Both use
            // LQMediaEffect.getTAG() as the archive password.
            if (useNewUnzipPlan) {
                File dir4unzip = new File(path4unzip);
                if (dir4unzip.isDirectory()) {
                    FileUtils.forceDelete(dir4unzip);
                }
                // mkdirs also returns false when a plain file sits at that path, since only a
                // directory was deleted above.
                if (!dir4unzip.mkdirs()) {
                    Logger2.warn(TAG, "UnZip createDir error: ");
                    unZipError();
                    return;
                }
                if (!LQZip.unpack(getZipFile().getAbsolutePath(), path4unzip, LQMediaEffect.getTAG())) {
                    Logger2.warn(TAG, "UnZip error: ");
                    unZipError();
                    return;
                }
            } else {
                net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(getZipFile());
                zipFile.setPassword(LQMediaEffect.getTAG().toCharArray());
                if (!isNeedShowZip()) {
                    zipFile.extractAll(path4unzip);
                } else {
                    net.lingala.zip4j.progress.ProgressMonitor progressMonitor = zipFile.getProgressMonitor();
                    dispatchZipProgress(0, 0);
                    // Running in a thread makes extractAll return at once, so the loop below polls
                    // the monitor while zip4j extracts in the background.
                    zipFile.setRunInThread(true);
                    zipFile.extractAll(path4unzip);
                    // Spins without sleeping until extraction is done, posting one delayed
                    // progress event per pass.
                    do {
                        int progress = progressMonitor.getPercentDone();
                        // 解压结束后 UI 延迟展示状态
                        dispatchZipProgress(progress, 1000);
                        // zip4j puts the percentage back to 0 as it ends, so the end is also its monitor back at rest
                        if (progress >= 100 || progressMonitor.getState() == net.lingala.zip4j.progress.ProgressMonitor.STATE_READY) {
                            break;
                        }
                    } while (true);
                    // Checked after the loop because failures of the background extraction are
                    // reported through the monitor result.
                    if (progressMonitor.getResult() == net.lingala.zip4j.progress.ProgressMonitor.RESULT_ERROR) {
                        Logger2.warn(TAG, "UnZip error: ");
                        unZipError();
                        return;
                    }
                }
            }
            // Removing the marker only here lets isSucceed trust the unzip directory from now on.
            if (null != unZipTempFile) {
                IoUtils.deleteFile(unZipTempFile.getAbsolutePath());
            }
            Logger2.warn(TAG, "UnZip success new Un Zip : " + useNewUnzipPlan);
            isProcessing.set(false);
            isFailed.set(false);
            isSuccess.set(true);
            dispatchSuccess();
        } catch (Exception e) {
            Logger2.error(TAG, "UnZip Exception: ", e);
            unZipError();
        }
    }

    /**
     * Leaves the zip and the marker in place. The failed flag makes the next checkAndStartDownload
     * start a new download.
     */
    private void unZipError() {
        isProcessing.set(false);
        isFailed.set(true);
        dispatchFail();
    }

    /**
     * Two instances of the same concrete class are equal when their md5 values match, including
     * both null. hashCode agrees with this because a null or empty md5 falls back to the class
     * hash.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Downloadable that = (Downloadable) o;
        return Objects.equals(md5, that.md5);
    }

    public CopyOnWriteArraySet<OnTaskChangeListener> getChangeListeners() {
        return mChangeListeners;
    }

    public long getCurrent() {
        return current;
    }

    public DownloadTask getDownloadTask() {
        return mDownloadTask;
    }

    /**
     * Success calls back at once without registering. While a download runs or starts, the
     * listener stays registered for later events. With a null zip file it stays registered with no
     * callback. With a valid zip that is not unzipped yet, it stays registered for the unzip result;
     * with the unzip directory present, it is unregistered and onLoadSuccess is called right away.
     */
    public void getExportPathAfterFinish(OnTaskChangeListener listener) {
        if (isSucceed()) {
            listener.onLoadSuccess();
            return;
        }
        // The listener is registered before any download or unzip starts, so the result event
        // cannot be missed.
        addOnTaskChangeListener(listener);
        if (isProcessing()) {
            return;
        }
        if (getZipFile() == null) {
            return;
        }
        if (isFailed() || !getZipFile().exists()) {
            startDownload();
            return;
        }
        String fileMd5 = FileUtils.getFileMd5(getZipFile());
        if (!Objects.equals(fileMd5, getMd5())) {
            FileUtils.deleteQuietly(getZipFile());
            startDownload();
            return;
        }
        File unzipDir = new File(getUnZipPath());
        if (!unzipDir.exists()) {
            unZip();
            return;
        }
        removeOnTaskChangeListener(listener);
        listener.onLoadSuccess();
    }

    public long getMax() {
        return max;
    }

    public String getMd5() {
        return md5;
    }

    public String getUnZipPath() {
        return unZipPath;
    }

    public File getZipFile() {
        return zipFile;
    }

    @Override
    public int hashCode() {
        if (!TextUtils.isEmpty(md5)) {
            return Objects.hash(md5);
        }
        return getClass().hashCode();
    }

    public boolean isFailed() {
        return isFailed.get();
    }

    public boolean isProcessing() {
        return isProcessing.get();
    }

    /**
     * Only a true result is taken from the cached flag. With the unzip directory present and no
     * marker, it hashes the zip and stores the verdict. A deleted or changed zip therefore turns
     * an existing directory into false.
     */
    public boolean isSucceed() {
        if (this.isSuccess.get()) {
            return true;
        }
        if (null != this.unZipTempFile && unZipTempFile.exists()) {
            return false;
        }
        if (null != unZipPath && new File(unZipPath).exists()) {
            boolean verifyMd5Info = verifyMd5Info();
            this.isSuccess.set(verifyMd5Info);
            return verifyMd5Info;
        }
        return false;
    }

    @Override
    public void progress(DownloadTask task, long currentOffset, long totalLength) {
        isProcessing.set(true);
        current = currentOffset;
        dispatchDownloadProgress();
    }

    public boolean removeOnTaskChangeListener(OnTaskChangeListener listener) {
        return mChangeListeners.remove(listener);
    }

    /**
     * A resumed download that cannot continue starts over, so the received count goes back to 0.
     */
    @Override
    public void retry(DownloadTask task, com.liulishuo.okdownload.core.cause.ResumeFailedCause cause) {
        current = 0;
    }

    public void setCurrent(long current) {
        this.current = current;
    }

    public void setDownloadTask(DownloadTask downloadTask) {
        mDownloadTask = downloadTask;
    }

    public void setIsFailed(boolean failed) {
        this.isFailed.set(failed);
    }

    public void setMax(long max) {
        this.max = max;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setProcessing(boolean processing) {
        this.isProcessing.set(processing);
    }

    public void setUnZipPath(String unZipPath) {
        this.unZipPath = unZipPath;
    }

    /**
     * Derives the marker path from the zip path, e.g. /data/pkg.zip gives /data/pkg.zip.tmp. A
     * null zip keeps the previous marker.
     */
    public void setZipFile(File zipFile) {
        this.zipFile = zipFile;
        if (null != zipFile) {
            unZipTempFile = new File(zipFile.getAbsolutePath() + ".tmp");
        }
    }

    /**
     * The md5 check comes before the cause. A mismatch clears the cached hash and checks again
     * after 500 ms through handleTaskFinished, which unzips only a COMPLETED download that now
     * matches. A matching file with an error cause is deleted and reported as failed; otherwise
     * the file is unzipped.
     */
    @Override
    public void taskEnd(DownloadTask task, com.liulishuo.okdownload.core.cause.EndCause cause, Exception realCause, com.liulishuo.okdownload.core.listener.assist.Listener1Assist.Listener1Model model) {
        if (!verifyMd5Info()) {
            Logger2.warn(TAG, "md5 not same zip: " + md5 + " file MD5: " + downloadedFileMd5Info + " url:" + task.getUrl());
            // Clearing the cache forces handleTaskFinished to hash the file again instead of
            // reusing the mismatching value.
            downloadedFileMd5Info = "";
            ThreadManager.getInstance().schedule(() -> handleTaskFinished(task, cause), 500L);
        } else if (realCause != null) {
            isProcessing.set(false);
            isFailed.set(true);
            FileUtils.deleteQuietly(zipFile);
            dispatchFail();
        } else {
            unZip();
        }
    }

    /**
     * Any cause other than COMPLETED, or a second mismatch, deletes the zip, marks the task failed
     * and notifies listeners.
     */
    private void handleTaskFinished(DownloadTask task, com.liulishuo.okdownload.core.cause.EndCause cause) {
        boolean verifyMd5Info = verifyMd5Info();
        if (!verifyMd5Info) {
            Logger2.warn(TAG, "newFileMd5 not same zip: " + md5 + " file MD5: " + downloadedFileMd5Info + " url:" + task.getUrl());
        }
        if (cause == com.liulishuo.okdownload.core.cause.EndCause.COMPLETED && verifyMd5Info) {
            this.unZip();
        } else {
            isProcessing.set(false);
            isFailed.set(true);
            FileUtils.deleteQuietly(zipFile);
            dispatchFail();
        }
    }

    /**
     * The received count restarts at 0 for each started task.
     */
    @Override
    public void taskStart(DownloadTask task, com.liulishuo.okdownload.core.listener.assist.Listener1Assist.Listener1Model model) {
        current = 0;
    }

    /**
     * Subclasses start the actual download. The callbacks in this class fire only when this object
     * is that task's listener.
     */
    public abstract void startDownload();

    /**
     * Unless a subclass forces it, an already verified unzip is reported as success without
     * extracting again. Off the main thread extraction runs inline on the caller's thread; on the
     * main thread it is submitted to ThreadManager.
     */
    public void unZip() {
        if (!isForceUnZip() && isSucceed()) {
            this.isProcessing.set(false);
            this.dispatchSuccess();
        } else {
            if (!ThreadManager.isMainThread()) {
                doUnZipTask();
            } else {
                ThreadManager.getInstance().submit(this::doUnZipTask);
            }
        }
    }

    /**
     * An empty expected md5 passes without reading the file. A missing file fails and clears the
     * cache, and a null zipFile fails the same way. A cached md5 is reused until cleared.
     */
    public boolean verifyMd5Info() {
        if (TextUtils.isEmpty(md5)) {
            return true;
        }

        // Read once into a local, so the null check and the hash use the same File.
        File file = this.zipFile;
        if (file == null || !file.exists()) {
            downloadedFileMd5Info = "";
        } else {
            if (TextUtils.isEmpty(downloadedFileMd5Info)) {
                downloadedFileMd5Info = FileUtils.getFileMd5(file);
            }
            return this.md5.equals(downloadedFileMd5Info);
        }

        return false;
    }

    /**
     * Event codes passed to callbackEventToListeners; the dispatch methods also use their literal
     * values.
     */
    public interface OnTaskChangeListener {
        int EVENT_TYPE_SUCCESS = 1;
        int EVENT_TYPE_FAIL = 3;
        int EVENT_TYPE_DOWNLOADING = 2;
        int EVENT_TYPE_UNZIP_PROGRESS = 4;

        void onLoadSuccess();

        void onLoadFail();

        void onDownloading();

        void onZipProgress(int progress);
    }
}
