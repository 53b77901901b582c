/*
 * Declares the events a guide face-grouping screen receives: photos inserted or returned (in
 * batches, with a flag for the last one), grouping started, finished, interrupted with a status,
 * or skipped, progress as total and grouped counts, selection changes, and requests to move on or
 * go back.
 */
package com.soldelix.bizteacher.ui.guide.fragment.group;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.GroupItem;

import java.util.List;

interface GuideGroupCallback {

    void onPhotoInfoInserted(PhotoInfo photoInfo);

    void onFeatureItemReturn(PhotoFeatureItem photoFeatureItem, int groupId);

    void onAllPhotoReturn(List<PhotoFeatureItem> photoFeatureItems, boolean isLast);

    void onGroupStarted();

    void onGroupFinished();

    void onGroupInterrupted(int status);

    void onSelectPhotoChanged();

    void onAllGroupReturn(List<GroupItem> groupItems);

    void goNextStep();

    void onProgressChanged(int allCount, int groupedCount);

    void goBack();

    void onGroupSkipped();

}
