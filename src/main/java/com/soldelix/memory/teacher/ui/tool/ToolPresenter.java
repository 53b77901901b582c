/*
 * Loads the data behind the tool screen from two independent sources. One is related entities read
 * from local account storage on a background thread; the other is a tool album fetched from the
 * network. loadEntitiesInBackground only fills the presenter's fields, while loadToolAlbum reports
 * through ToolView callbacks. albumId and albumTitle are volatile because they are written on the
 * io thread and read through the getters from other threads.
 */
package com.soldelix.memory.teacher.ui.tool;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.network.ToolsService;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.uibase.BasePresenter;

import io.reactivex.Observable;

import java.util.List;

public class ToolPresenter extends BasePresenter<ToolView> {
    private EntityDao entityRepository;
    private volatile String albumId;
    private volatile String albumTitle;
    /**
     * Entities related to the current user with type 5, extended later with the parent entity of
     * each group entity.
     */
    private List<EntityInfo> entityList;
    private List<EntityInfo> groupEntities;
    private ToolsService toolsService;

    public ToolPresenter(ToolView view) {
        super(view);
        entityRepository = DataCenter.getAccountStorage().getEntityDao();
        toolsService = RetrofitClient.instance().createApiService(ToolsService.class);
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    /**
     * subscribe() gets no callbacks, so the view is not told when loading ends. The only effect is
     * the fields that loadEntities fills in.
     */
    @SuppressLint("CheckResult")
    public void loadEntitiesInBackground() {
        Observable.fromCallable(this::loadEntities)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe();
    }

    private Boolean loadEntities() throws Exception {
        entityList = entityRepository.findRelatedOfType(DataCenter.getInstance().getCurrentUid(), 5);
        groupEntities = entityRepository.findRelatedOfType(DataCenter.getInstance().getCurrentUid(), 4);
        //查询班级相册对应的实体信息
        albumId = DataCenter.getAccountStorage().getCurrentClassId();
        // The album lookup is skipped when no current class id is stored, and albumTitle then
        // keeps its previous value, null at first.
        if (!TextUtils.isEmpty(albumId)) {
            EntityInfo albumInfo = entityRepository.findFirstRelated(albumId);
            if (albumInfo != null) {
                albumTitle = albumInfo.getUid();
                albumInfo.getNickname();
            }
        }
        //查询关联实体，有效时加入列表
        for (EntityInfo groupInfo : groupEntities) {
            EntityInfo parentEntity = entityRepository.findFirstRelated(groupInfo.getUid());
            if (parentEntity != null) {
                if (!TextUtils.isEmpty(parentEntity.getUid())) {
                    entityList.add(parentEntity);
                }
            }
        }
        return Boolean.TRUE;
    }

    @SuppressLint("CheckResult")
    public void loadToolAlbum() {
        // The request runs on the io thread, and both the result and any failure are delivered on
        // the main thread.
        toolsService.queryToolAlbum(new ToolsService.QueryToolAlbum(0, "0", 1000, 1))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onToolAlbumLoaded, this::onToolAlbumFailed);
    }

    /**
     * The null check drops the result when no view is attached.
     */
    private void onToolAlbumLoaded(ToolsService.ToolAlbumItem item) throws Exception {
        if (getView() != null) {
            getView().updateAlbumItem(item);
        }
    }

    /**
     * A failure is reported only as onLoadFail; the throwable is not passed on.
     */
    private void onToolAlbumFailed(Throwable throwable) throws Exception {
        if (getView() != null) {
            getView().onLoadFail();
        }
    }

}
