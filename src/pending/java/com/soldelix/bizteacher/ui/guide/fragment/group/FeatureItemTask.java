/*
 * Background job that fills one photo item with face data taken from a stored relation record
 * found by the photo's md5. It then posts a FeatureItemReturnTask through the presenter so the
 * view receives the item.
 */
package com.soldelix.bizteacher.ui.guide.fragment.group;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.GroupRelationInfo;

import java.util.List;

class FeatureItemTask implements Runnable {
  final GuideGroupPresenter presenter;
  final PhotoFeatureItem item;
  final int groupId;

  FeatureItemTask(GuideGroupPresenter presenter, PhotoFeatureItem item, int groupId) {
    this.presenter = presenter;
    this.item = item;
    this.groupId = groupId;
  }

  @Override
  public void run() {
    final String md5 = item.getPhotoInfo().getMd5();
    // Starts as an empty record, so when the group query returns nothing the item still gets this
    // record's default values; the null check below covers a null result from getOneByMd5.
    GroupRelationInfo relationInfo = new GroupRelationInfo();
    if (groupId == -1) {
      relationInfo = presenter.faceDao.getOneByMd5(md5);
    } else {
      List<GroupRelationInfo> faceList = presenter.faceDao.getByMd5AndGroup(md5, groupId);
      if (!faceList.isEmpty()) {
        relationInfo = faceList.get(0);
      }
    }
    if (relationInfo != null) {
      item.setFaceInfo(relationInfo.getFaceInfo());
      item.setFaceIndex(relationInfo.getFaceIndex());
      item.setRelationId(relationInfo.getId());
      item.setPublishType(relationInfo.getPublishType());
    }
    presenter.postIfViewAlive(new FeatureItemReturnTask(this));
  }
}
