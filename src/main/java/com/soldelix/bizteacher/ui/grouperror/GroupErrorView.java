/*
 * Main-thread callbacks for the group presenter's load and disband results.
 */
package com.soldelix.bizteacher.ui.grouperror;

import com.soldelix.bizgroup.model.PhotoFeatureItem;

import java.util.List;

public interface GroupErrorView {
    void disBandSuccess();

    void loadSuccess(List<PhotoFeatureItem> list);
}
