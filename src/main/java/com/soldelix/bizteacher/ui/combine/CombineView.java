/*
 * Main-thread callbacks the presenter calls when a load, merge or state change has finished.
 */
package com.soldelix.bizteacher.ui.combine;

import com.soldelix.bizteacher.model.CombineItem;

import java.util.List;

public interface CombineView {
    void onLoadDataSuccess(List<CombineItem> groups);

    void onCombineSuccess(int newgroupId);

    void onChangeStateSuccess(List<CombineItem> items);
}
