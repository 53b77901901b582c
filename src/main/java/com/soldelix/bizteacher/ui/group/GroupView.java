/*
 * Callback contract for a group list screen, driven by whatever code holds it. It covers showing
 * and hiding loading, reporting a data reset, reporting loaded against requested photo progress,
 * selection updates, restoring selection with the ignored ids, showing groups, clearing the
 * selection and skipping a group. isAllSelected is the only query back into the view.
 */
package com.soldelix.bizteacher.ui.group;

import android.util.SparseBooleanArray;

import java.util.List;
import java.util.Set;

public interface GroupView {
    /**
     * 显示列表正在执行后台操作loading
     */
    void showLoading();

    /**
     * 隐藏列表loading
     */
    void hideLoading();

    /**
     * 通知列表已经数据刷新了
     */
    void onDataReset();

    /**
     * 更新进度
     * @param loadedPhoto
     * @param requestPhoto
     */
    void onProgressChanged(int loadedPhoto, int requestPhoto);

    /**
     * 更新选中状态
     */
    void onSelectionChanged(long groupId, int selected, int ignoredCount);

    /**
     * 设置选中和忽略的id
     */
    void onSelectionRestored(long groupId, int selected, int ignored, int position, SparseBooleanArray selectedMap, int ignoredCount, Set<Integer> ignoredIds);

    /**
     * @return 是否全选
     */
    boolean isAllSelected();

    /**
     * 设置组别
     * @param groupList
     */
    void showGroups(List groupList);

    /**
     * 清空选中
     */
    void onSelectionCleared();

    /**
     * 跳过该组
     */
    void onGroupSkipped();
}
