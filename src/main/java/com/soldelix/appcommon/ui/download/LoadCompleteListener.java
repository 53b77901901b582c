/*
 * Single-method callback that hands one DownloadTask to its listener.
 */
package com.soldelix.appcommon.ui.download;

import app.cache.task.DownloadTask;

/**
 * Description：加载下载资源完成监听
 */
public interface LoadCompleteListener {

    void loadDataComplete(DownloadTask task);
}
