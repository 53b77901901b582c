/*
 * Builds publish rows for a group's feature items and turns the checked rows into publish tasks.
 * loadPublishItems and publishVideos both do their work on an RxJava IO thread and deliver their
 * results to the PublishView on the main thread. loadPublishItems stores the group record in
 * mGroupInfo, and publishVideos reads it later, so a load must succeed before a publish. The
 * publishing flag stops an overlapping call from starting a second upload.
 */
package com.soldelix.bizteacher.ui.publishvideo;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizteacher.mgr.publish.PublishBridgeManager;
import com.soldelix.bizteacher.model.PublishVideoInfo;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.Logger2;

import app.util.AppUtils;
import com.soldelix.memory.R;
import app.fentevia.GroupDao;
import app.fentevia.GroupMember;
import app.fentevia.GroupDataManager;

import io.reactivex.functions.Consumer;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public final class PublishVideoPresenter extends BasePresenter<PublishView> {
    private GroupDao groupDao;
    private EntityDao entitiesDao;
    /**
     * Written by loadPublishItems when the group is found. publishVideos reads its type, so it
     * stays null until a load succeeds.
     */
    private GroupMember mGroupInfo;
    /**
     * True from the start of a publish until its completion or error callback runs on the main
     * thread.
     */
    private boolean publishing;

    public PublishVideoPresenter(PublishView iView) {
        super(iView);
        Intrinsics.checkNotNullParameter(iView, "view");
        // Both DAOs are fetched once here and used only inside the IO-thread callables.
        GroupDao groupDao = GroupDataManager.getInstance().getFeatureHelper();
        Intrinsics.checkNotNullExpressionValue(groupDao, "GroupDataManager.getInstance().featureHelper");
        this.groupDao = groupDao;
        EntityDao entityDao = DataCenter.getAccStg().getEntityDao();
        Intrinsics.checkNotNullExpressionValue(entityDao, "DataCenter.getAccStg().entityDao");
        this.entitiesDao = entityDao;
    }

    @SuppressLint("CheckResult")
    public final void loadPublishItems(final int groupId, final ArrayList<PhotoFeatureItem> list) {
        Intrinsics.checkNotNullParameter(list, "list");
        io.reactivex.Observable.fromCallable(new Callable<ArrayList<PublishVideoInfo>>() {
            @Override
            public final ArrayList<PublishVideoInfo> call() {
                GroupMember info = PublishVideoPresenter.this.groupDao.getByGroupId(groupId);
                ArrayList<PublishVideoInfo> arrayList = new ArrayList<>();
                // When the group is missing, the error message is sent from the IO thread. The
                // empty list is then still delivered to onLoadComplete.
                if (info == null) {
                    PublishView view = PublishVideoPresenter.this.getView();
                    if (view != null) {
                        view.error(AppUtils.getString(R.string.publish_video_load_data_error));
                    }

                    return arrayList;
                }

                mGroupInfo = info;
                // Template holding the fields every row shares: the sender nickname, the class and
                // school names, and the ids.
                PublishVideoInfo publishVideoInfo = new PublishVideoInfo();
                // The nickname is looked up only when the group has a user id. The class and
                // school names are always looked up through the same entity table.
                if (!TextUtils.isEmpty(mGroupInfo.getUserId())) {
                    EntityInfo entity = PublishVideoPresenter.this.entitiesDao.findByUid(info.getUserId());
                    if (entity != null) {
                        publishVideoInfo.setNickName(entity.getNickname());
                    }
                }

                EntityInfo entity = PublishVideoPresenter.this.entitiesDao.findByUid(info.getClassId());
                if (entity != null) {
                    publishVideoInfo.setClassName(entity.getNickname());
                }

                EntityInfo entity2 = PublishVideoPresenter.this.entitiesDao.findByUid(info.getSchoolId());
                if (entity2 != null) {
                    publishVideoInfo.setSchoolName(entity2.getNickname());
                }

                publishVideoInfo.setUserId(info.getUserId());
                // The child id takes the same user id as the sender.
                publishVideoInfo.setChildId(info.getUserId());
                publishVideoInfo.setClassId(info.getClassId());
                Iterator<PhotoFeatureItem> it = list.iterator();
                while (it.hasNext()) {
                    PhotoFeatureItem item = it.next();
                    // Each feature item becomes one row that copies the template fields and adds
                    // its own photo info, its time, an AM/PM label from DateUtils2 and a
                    // one-element list holding groupId. For example, 3 items give 3 rows.
                    PublishVideoInfo model = new PublishVideoInfo(item.getPhotoInfo(), publishVideoInfo.getUserId(), publishVideoInfo.getNickName(), publishVideoInfo.getClassName(), publishVideoInfo.getSchoolName(),
                            publishVideoInfo.getClassId(), publishVideoInfo.getChildId(), "", item.getTime(), DateUtils2.getAmPm(item.getTime()), CollectionsKt.arrayListOf(new Integer[]{Integer.valueOf(groupId)}), true);
                    arrayList.add(model);
                }
                return arrayList;
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<ArrayList<PublishVideoInfo>>() {
            @Override
            public final void accept(ArrayList<PublishVideoInfo> it) {
                if (getView() != null) {
                    PublishView view = getView();
                    Intrinsics.checkNotNullExpressionValue(it, "it");
                    view.onLoadComplete(it);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable th) {
                // Also catches exceptions from the DAO lookups. The view is told, and the error is
                // logged.
                PublishView view = getView();
                if (view != null) {
                    view.error(AppUtils.getString(R.string.publish_video_load_error));
                }
                Logger2.error("PublishVideoPresneter", "generate list error:" + th);
            }
        });
    }

    @SuppressLint("CheckResult")
    public final void publishVideos(final List<? extends PublishVideoInfo> list, final int subType) {
        Intrinsics.checkNotNullParameter(list, "list");
        // Repeated calls return at once until the completion or error callback resets the flag.
        if (publishing) {
            return;
        }
        publishing = true;
        // A Ref holder lets the IO-thread callable write the flag that the main-thread consumer
        // reads afterwards. It stays true when no item is checked.
        final Ref.BooleanRef noneSelected = new Ref.BooleanRef();
        noneSelected.element = true;

        io.reactivex.Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public final Boolean call() {
                List<PublishTask> actions = new ArrayList<>();
                Iterable<? extends PublishVideoInfo> iterable = list;
                if (iterable != null) {
                    Iterator<? extends PublishVideoInfo> it = iterable.iterator();
                    while (it.hasNext()) {
                        PublishVideoInfo media = it.next();
                        // Only checked rows become tasks. For example, 5 rows with 2 checked yield
                        // 2 tasks.
                        if (media.isChecked()) {
                            noneSelected.element = false;

                            PublishTask actionInfo = new PublishTask();
                            actionInfo.setType(2);
                            actionInfo.setClassId(media.getClassId());
                            // Requires a prior successful loadPublishItems to have set mGroupInfo,
                            // because a null value throws here and ends in the error consumer.
                            // Child ids are set only for group type 0 with a non-empty child id.
                            if (mGroupInfo.getType() == 0
                                    && !TextUtils.isEmpty(media.getChildId())) {
                                actionInfo.setChildIds(CollectionsKt.arrayListOf(new String[]{media.getChildId()}));
                            }
                            actionInfo.setRemark(media.getRemark());
                            actionInfo.setCreateTime(System.currentTimeMillis());
                            actionInfo.setState(3);

                            // Each task carries exactly one resource: the file path, its MD5 and
                            // the row's group id.
                            PublishResource resource = new PublishResource();
                            resource.setPath(media.getPhotoInfo().getPath());
                            resource.setMd5(media.getPhotoInfo().getMd5());
                            resource.setGroupId(media.getGroupId());

                            actionInfo.setResources(CollectionsKt.arrayListOf(new PublishResource[]{resource}));
                            actionInfo.setSubType(subType);
                            actions.add(actionInfo);
                        }
                    }
                }

                // Also called when nothing is checked, in which case the list is empty.
                PublishBridgeManager.getInstance().uploadAndPublish(actions);
                return true;
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public final void accept(Boolean it) {
                        // Read after the callable has finished, so it reflects the whole scan.
                        // When no row is checked, the view gets a not-selected error instead of
                        // success.
                        if (noneSelected.element) {
                            PublishView view = getView();
                            if (view != null) {
                                view.error(AppUtils.getString(R.string.publish_video_not_select));
                            }
                        } else {
                            PublishView view = getView();
                            if (view != null) {
                                view.publishSuccess();
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public final void accept(Throwable th) {
                        PublishView view = getView();
                        if (view != null) {
                            view.error(AppUtils.getString(R.string.publish_video_error));
                        }
                        Logger2.error("PublishVideoPresneter", "publish task error:" + th);
                        // Reset here because onComplete does not follow an error. Without this
                        // reset, every later publish would return early.
                        publishing = false;
                    }
                }, new io.reactivex.functions.Action() {
                    @Override
                    public final void run() {
                        // fromCallable completes right after its single value, so this clears the
                        // flag after both the success path and the not-selected path.
                        publishing = false;
                    }
                });
    }
}
