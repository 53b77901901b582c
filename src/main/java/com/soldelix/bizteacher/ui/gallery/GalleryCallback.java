/*
 * Callback contract for notifications about a grouped gallery list: empty states, item checks and
 * selection changes with the selected ids, refresh start and completion, loaded data, item clicks
 * carrying a page range event, and adapter-style notices for changed, removed or fully refreshed
 * ranges.
 */
package com.soldelix.bizteacher.ui.gallery;

import android.view.View;

import app.events.EventPoster;

import java.util.List;
import java.util.Set;

public interface GalleryCallback {
    void showEmpty();

    void onItemCheck(View view, int groupPosition, boolean isCheck);

    void onSelectionChanged(int selectedNum, Set<Integer> selectedIds);

    void onGroupStarted();

    void onRefresh();

    void onRefreshComplete();

    void onDataLoaded(List allGroups, boolean isParsedData);

    void onItemClick(EventPoster.PageRangeEvent event);

    void onEmpty();

    void onRangeChanged(int positionStart, int itemCount);

    void onItemRangeChanged(int positionStart, int itemCount);

    void onItemRangeRemoved(int positionStart, int itemCount);

    void notifyDataSetChanged(int refreshType, int state, Object params);
}
