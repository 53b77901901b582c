/*
 * Callbacks that SingleDetailPresenter and its listener tasks deliver to the screen: results of
 * loading pages, committing publish tasks and submitting the album, plus page and element row
 * updates from the database.
 */
package com.soldelix.bizalbum.ui.singledetail;

import com.soldelix.bizalbum.model.SingleDetailItem;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;

import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单详情对应的View方法
 * */
public interface SingleDetailView {
    void loadSuccess(List<SingleDetailItem> list);
    void loadError();
    void commitSuccess(ArrayList<PublishTask> tasks);
    void commitError();
    void updateSuccess(PageRelationInfo info);
    void onProgressChanged(ElementRelationInfo elementInfo);
    void submitFinish(boolean result);
}
