/*
 * Callbacks the presenter uses to push badge count, upload progress, report items and refresh
 * completion.
 */
package com.soldelix.bizteacher.ui.group.home;

import com.soldelix.bizteacher.model.HomeDataReportItem;

import java.util.List;

public interface HomeView {
	void setBadgeCount(int count);

	void onPublishProgressChanged(int finished, int failed, boolean uploading, boolean finish);

	void showReportItems(List<HomeDataReportItem> data);

	void finishRefresh();
}
