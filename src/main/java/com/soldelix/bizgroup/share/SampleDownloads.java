/*
 * Holds one Downloadable for the sample album archive. It is built once in the static initializer,
 * which needs AppProperties to hold a context when the class loads. The zip goes to the app's
 * external "sample" folder and unpacks into DCIM/SampleOfMemory.
 */
package com.soldelix.bizgroup.share;

import android.os.Environment;

import com.soldelix.bizgroup.model.Downloadable;
import com.liulishuo.okdownload.DownloadTask;

import app.config.ApiUrls;
import app.util.AppProperties;

import java.io.File;

/**
 * 示例 Downloadable，封装示例相册压缩包的下载配置。
 */
public class SampleDownloads {
    private static final Downloadable sampleDownloadable;
    static {
        File file = AppProperties.getInstance().getContext().getApplicationContext().getExternalFilesDir("sample");
        sampleDownloadable = new Downloadable() {
            @Override
            public void startDownload() {
                // Each call builds a new task. With passIfAlreadyCompleted false, a finished file
                // is downloaded again; progress callbacks are spaced at least 30 ms apart, and the
                // Downloadable itself receives the task events.
                DownloadTask.Builder builder = new DownloadTask.Builder(ApiUrls.SAMPLE_ZIP_URL, getZipFile());
                builder.setMinIntervalMillisCallbackProcess(30);
                builder.setPassIfAlreadyCompleted(false);
                DownloadTask task = builder.build();
                setDownloadTask(task);
                task.enqueue(this);
                setProcessing(true);
            }

            @Override
            public boolean isNeedShowZip() {
                return true;
            }

            @Override
            public boolean isForceUnZip() {
                return true;
            }
        };
        sampleDownloadable.setMd5(ApiUrls.SAMPLE_ZIP_MD5);
        sampleDownloadable.setZipFile(new File(file, "sample.zip"));
        sampleDownloadable.setUnZipPath(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "SampleOfMemory").getAbsolutePath());
    }

    public static Downloadable getSampleDownloadable() {
        return sampleDownloadable;
    }
}
