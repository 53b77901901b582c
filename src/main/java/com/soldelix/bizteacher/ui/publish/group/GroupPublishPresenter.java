/*
 * Backs the group publish screen: it loads the publisher's info for a group and builds the upload
 * resource list, both on an io thread, and delivers each result to the PublishCallback view on the
 * main thread. requestPublishInfo also stores groupId, which buildResources stamps on every
 * resource, so it has to be called before submitResources. The submitting flag stops overlapping
 * submits.
 */
package com.soldelix.bizteacher.ui.publish.group;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.soldelix.bizgroup.model.EffectItem;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.PublishInfo;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.uibase.BasePresenter;

import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;

import java.util.ArrayList;
import java.util.List;

public class GroupPublishPresenter extends BasePresenter<PublishCallback> {
    /**
     * Guards against double submits. It is cleared only by resetSubmitting, on completion or
     * error in submitResources.
     */
    private boolean submitting = false;
    /**
     * Source of group member records, looked up by group id.
     */
    private GroupDao photoRepo = GroupDataManager.getInstance().getFeatureHelper();
    private EntityDao entityRepo = DataCenter.getAccountStorage().getEntityDao();

    /**
     * Set only by requestPublishInfo; it stays 0 if that has not been called.
     */
    private int groupId;

    public GroupPublishPresenter(PublishCallback view) {
        super(view);
    }

    /**
     * Assumes a member exists for the id. Nickname, class and school names are each looked up by
     * uid and left unset when no entity is found. The child id copies the member's user id.
     */
    private PublishInfo loadPublishInfo(int id) throws Exception {
        //需要传入一个相册id，才能获取发布人信息
        GroupMember member = photoRepo.getByGroupId(id);
        PublishInfo publishInfo = new PublishInfo();
        if(!TextUtils.isEmpty(member.getUserId())) {
            EntityInfo info = entityRepo.findByUid(member.getUserId());
            if (info != null) {
                publishInfo.setNickName(info.getNickname());
            }
        }
        EntityInfo classInfo = entityRepo.findByUid(member.getClassId());
        if (classInfo != null) {
            publishInfo.setClassName(classInfo.getNickname());
        }
        EntityInfo schoolInfo = entityRepo.findByUid(member.getSchoolId());
        if (schoolInfo != null) {
            publishInfo.setSchoolName(schoolInfo.getNickname());
        }
        publishInfo.setHeadImg(member.getCoverPath());
        publishInfo.setUserId(member.getUserId());
        publishInfo.setChildId(member.getUserId());
        publishInfo.setClassId(member.getClassId());
        publishInfo.setType(member.getType());
        return publishInfo;
    }

    /**
     * A detached view (null) makes the result disappear without any notice.
     */
    private void notifyPublishComplete(PublishInfo publishInfo) throws Exception {
        if (getView() != null) {
            getView().onPublishComplete(publishInfo);
        }
    }

    /**
     * Each item must carry a PhotoInfo; otherwise the callable throws, the view gets nothing and
     * only submitting is reset. All resources share one groupIds list holding the stored groupId.
     */
    private List buildResources(ArrayList<PhotoFeatureItem> items, EffectItem effectItem) throws Exception {
        List<PublishResource> publishResourceList = new ArrayList<>();
        List<Integer> groupIds = new ArrayList<>();
        groupIds.add(groupId);
        for (PhotoFeatureItem item : items) {
            PhotoInfo photoInfo = item.getPhotoInfo();
            PublishResource resource = new PublishResource();
            resource.setPath(photoInfo.getPath());
            resource.setMd5(photoInfo.getMd5());
            resource.setGroupId(groupIds);
            publishResourceList.add(resource);
        }

        // The effect entry carries only an md5 and is prepended only when at least one photo
        // exists; for example, two photos and an effect give three entries with the effect first.
        if (effectItem != null && publishResourceList.size() > 0) {
            PublishResource resource = new PublishResource();
            resource.setMd5(effectItem.getMd5());
            publishResourceList.add(0, resource);
        }
        return publishResourceList;
    }

    private void notifyResourceComplete(int action, List publishResourceList) throws Exception {
        if (getView() != null) {
            getView().onPublishResourceComplete(publishResourceList, action);
        }
    }

    /**
     * Errors are swallowed, so a failed lookup leaves the activity's publishInfo null and its
     * later publishes do nothing.
     */
    @SuppressLint("CheckResult")
    public void requestPublishInfo(int groupId) {
        this.groupId = groupId;
        io.reactivex.Observable.fromCallable(() -> this.loadPublishInfo(groupId))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(this::notifyPublishComplete, throwable -> {
            });
    }
    /**
     * Runs as both the error handler and the completion handler.
     */
    private void resetSubmitting() throws Exception {
        submitting = false;
    }

    /**
     * The flag is set synchronously, so a second tap before the resource list is done returns at
     * once.
     */
    @SuppressLint("CheckResult")
    public void submitResources(ArrayList<PhotoFeatureItem> items, int action, EffectItem effectItem) {
        // 防止用户多次点击
        if (submitting) {
            return;
        }
        submitting = true;

        io.reactivex.Observable.fromCallable(() -> this.buildResources(items, effectItem))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(publishResourceList -> notifyResourceComplete(action, publishResourceList), throwable -> {
                // On error the flag is cleared here; on success the completion callback after
                // onNext clears it.
                resetSubmitting();
            }, this::resetSubmitting);
    }
}
