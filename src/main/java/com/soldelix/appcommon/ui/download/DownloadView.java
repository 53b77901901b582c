/*
 * Callbacks the presenter uses to drive the download list screen: full loads, single-row add,
 * remove and update, deletes, resets and network changes.
 */
package com.soldelix.appcommon.ui.download;

import app.cache.task.DownloadTask;

import java.util.List;

/**
 * Description：下载缓存控制器界面
 */
public interface DownloadView {

    void updateTask(DownloadTask task);

    void onDeleteSuccess();

    void addItem(DownloadTask task);

    void removeItem(long taskId);

    void loadSuccess(List<DownloadTask> tasks);

    void refreshItems();

    void onNetworkUpdate();

}
