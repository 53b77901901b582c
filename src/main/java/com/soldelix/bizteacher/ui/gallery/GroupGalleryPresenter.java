/*
 * Counts unpublished groups off the main thread and reports back to a CountCallback view through
 * getCountSuccess, on success and on failure alike.
 */
package com.soldelix.bizteacher.ui.gallery;

import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.Logger2;

import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;

public class GroupGalleryPresenter extends BasePresenter<CountCallback> {

    private GroupDao galleryDao = GroupDataManager.getInstance().getFeatureHelper();
    public int unpublishCount;

    public GroupGalleryPresenter(CountCallback view) {
        super(view);
    }

    //获取图鉴的未发布数量
    private void loadCount() {
        // The user-group and class-group counts are added together; the sum is read by the view
        // through the public field.
        unpublishCount = galleryDao.countUnpublishedUserGroups();
        unpublishCount += galleryDao.countUnpublishedClassGroups();
        postIfViewAlive(this::onCountLoaded);
    }

    public void requestCount() {
        ThreadManager.getInstance().execute(this::loadCount, this::onCountError);
    }

    private void onCountError(Exception e) {
        // Resetting to 0 makes the view treat a failed count as having nothing to publish.
        unpublishCount = 0;
        Logger2.d("GroupGalleryPresenter", "getUnPublishCount error ", e);
        postIfViewAlive(this::onCountFailedNotify);
    }

    private void onCountLoaded() {
        if (getView() != null) {
            getView().getCountSuccess();
        }
    }

    private void onCountFailedNotify() {
        if (getView() != null) {
            getView().getCountSuccess();
        }
    }
}
