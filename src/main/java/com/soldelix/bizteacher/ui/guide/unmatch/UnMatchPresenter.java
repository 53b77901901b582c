/*
 * Loads the rows for the un-match screen and deletes the selected ones, running both jobs on the
 * RxJava IO scheduler and delivering the results on the main thread. buildItems turns group-member
 * records into CombineItems, adding a nickname from the entity store where one can be found.
 * deleteSelectedItems collects the rows' group and user ids into sets and clears them in four
 * stores in turn. Results reach the view only if it is still attached.
 */
package com.soldelix.bizteacher.ui.guide.unmatch;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import app.fentevia.FenteViaManager;
import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.fentevia.GroupRelationDao;
import app.events.GroupNamedUtils;

import com.soldelix.bizteacher.model.CombineItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.uibase.BasePresenter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UnMatchPresenter extends BasePresenter<UnMatchView> {

    /**
     * The three stores are taken once, when the presenter is built, and are used from the IO
     * thread.
     */
    private GroupDao groupStore = GroupDataManager.getInstance().getFeatureHelper();

    private GroupRelationDao classStore = GroupDataManager.getInstance().getTaskHelper();

    private EntityDao entityStore = DataCenter.getAccountStorage().getEntityDao();

    public UnMatchPresenter(UnMatchView view) {
        super(view);
    }

    @SuppressLint("CheckResult")
    public void removeSelected(List<CombineItem> list) {
        // The result is delivered on the main thread, which is why onSuccess may touch views.
        io.reactivex.Observable.fromCallable(() -> deleteSelectedItems(list))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> onDeleteFinished(result));
    }

    @SuppressLint("CheckResult")
    public void loadItems(String classId) {
        io.reactivex.Observable.fromCallable(() -> buildItems(classId))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(items -> onItemsLoaded(items));
    }

    private Boolean deleteSelectedItems(List<CombineItem> list) throws Exception {
        // Sets merge repeated ids, so each group and each user is passed on once however many rows
        // share it.
        Set<Integer> ids = new HashSet<>();
        Set<String> uids = new HashSet<>();
        for (CombineItem item : list) {
            ids.add(item.getGroupId());
            // Rows built without a matching entity have a null user id, and that null is added
            // here too.
            uids.add(item.getUserId());
        }
        // The group changes come before the user changes. The return value is always true, and
        // onDeleteFinished does not read it.
        groupStore.clearOwners(ids);
        classStore.resetGroups(ids);
        FenteViaManager.getInstance().getDao().deleteUsers(uids);
        GroupNamedUtils.removeCachedGroups(uids);
        return true;
    }

    private void onDeleteFinished(Boolean result) throws Exception {
        // The view can be gone by the time the background job finishes, so the callback is skipped
        // then.
        if (null != getView()) {
            getView().onSuccess();
        }
    }

    private List<CombineItem> buildItems(String classId) throws Exception {
        List<CombineItem> items = new ArrayList<>();
        if (TextUtils.isEmpty(classId)) {
            // With no class id, the logged-in account's uid is used instead.
            classId = DataCenter.getAccountStorage().getAccount().getUid();
        }
        List<GroupMember> lists;
        // Checked again because the account uid may be empty too. In that case every user group is
        // listed rather than filtering by a class.
        if (TextUtils.isEmpty(classId)) {
            lists = groupStore.findUserGroups();
        } else {
            lists = groupStore.findByUserAndClass(classId);
        }
        for (GroupMember item : lists) {
            CombineItem combineItem = new CombineItem();
            // A row whose user id is empty, or has no entity record, keeps a null user id and
            // nickname but still gets its group id and cover.
            if (!TextUtils.isEmpty(item.getUserId())) {
                EntityInfo info = entityStore.findByUid(item.getUserId());
                if (info != null) {
                    combineItem.setUserId(item.getUserId());
                    combineItem.setNickName(info.getNickname());
                }
            }
            combineItem.setGroupId(item.getGroupId());
            combineItem.setCoverPath(item.getCoverPath());
            items.add(combineItem);
        }
        return items;
    }

    private void onItemsLoaded(List<CombineItem> items) throws Exception {
        if (null != getView()) {
            getView().onLoadDataSuccess(items);
        }
    }
}
