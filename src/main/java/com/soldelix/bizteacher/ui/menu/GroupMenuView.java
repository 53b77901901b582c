package com.soldelix.bizteacher.ui.menu;

import com.soldelix.bizgroup.model.PhotoFeatureItem;

import java.util.List;

/**
 * Implemented by GroupMenuActivity, which passes itself to GroupMenuPresenter.
 */
public interface GroupMenuView {
    void onSuccess(List<PhotoFeatureItem> items);
}
