/*
 * Presenter bound to a GuideSetNameView, adding nothing beyond BasePresenter.
 */
package com.soldelix.bizgroup.ui.guide;

import com.soldelix.tonot.uibase.BasePresenter;

public class GuideSetNamePresenter extends BasePresenter<GuideSetNameView> {
    public GuideSetNamePresenter(GuideSetNameView view) {
        super(view);
    }
}
