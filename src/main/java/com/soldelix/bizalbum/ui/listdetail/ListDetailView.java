/*
 * Callbacks a list-detail screen implements, through which it receives page updates, a float
 * progress, commit results with their publish tasks, loaded page entries, and load failures.
 */
package com.soldelix.bizalbum.ui.listdetail;

import com.soldelix.tonot.common.storage.users.publish.PublishTask;

import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;

import java.util.ArrayList;
import java.util.List;

public interface ListDetailView {

    void updateSuccess(PageRelationInfo el);

    void updateSubTitle(float progress);

    void commitSuccess(ArrayList<PublishTask> tasks);

    void commitError();

    void onProgressChanged(ElementRelationInfo el);

    void loadSuccess(List<Object> pages);

    void loadError();
}
