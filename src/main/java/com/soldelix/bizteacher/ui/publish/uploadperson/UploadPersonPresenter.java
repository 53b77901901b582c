/*
 * Presenter for the person picker that only binds to its view and adds no behaviour.
 */
package com.soldelix.bizteacher.ui.publish.uploadperson;

import com.soldelix.tonot.uibase.BasePresenter;

public final class UploadPersonPresenter extends BasePresenter<UploadPersonView> {
    public UploadPersonPresenter(UploadPersonView view) {
        super(view);
    }
}
