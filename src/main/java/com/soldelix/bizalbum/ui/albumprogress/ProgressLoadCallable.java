/*
 * Runs the blocking part of a progress load. If the presenter has no uid yet, it picks an entity
 * from settings or local storage, records it and posts its nickname to the view. It then queries
 * orders for that uid and fills in the names it can find locally. Uids with no local name are
 * collected and handed to the presenter's asynchronous fillEntityNames, while the partly named
 * list is returned at once.
 */
package com.soldelix.bizalbum.ui.albumprogress;

import android.text.TextUtils;

import album.api.AlbumApi;
import com.soldelix.bizalbum.model.AlbumProgressItem;
import com.soldelix.bizalbum.model.NamePYItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.ListResponse;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.winom.olog.Log;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

final class ProgressLoadCallable<V> implements Callable<List<AlbumProgressItem>> {

    final AlbumProgressPresenter presenter;

    @Override
    public final List<AlbumProgressItem> call() {
        EntityInfo info = null;
        if (presenter.getUid().length() == 0) {
            String mainChild = presenter.getUserConfigDao().getStringSetting46();
            // i is 1 when the stored setting holds a uid, and 0 when it is null or empty.
            int i = 1;
            if (mainChild == null || mainChild.length() == 0) {
                i = 0;
            }
            if (i == 0) {
                // Without a stored uid, this uses the entity related to the current entity id, or
                // else the first entity of type "5".
                String uid = DataCenter.getAccStg().getCurrentEntityId();
                if (!TextUtils.isEmpty(uid)) {
                    info=presenter.getEntitiesDao().findFirstRelated(uid);
                }else{
                    List<EntityInfo> infos = presenter.getEntitiesDao().findByType(String.valueOf(5));
                    if (infos != null && !infos.isEmpty()) {
                        info=infos.get(0);
                    }
                }
            }else {
                info = presenter.getEntitiesDao().findByUid(presenter.getUserConfigDao().getStringSetting46());
            }
            if (info != null) {
                String uurid = info.getUid();
                String nickname = info.getNickname();
                presenter.getNamePYItems().add(new NamePYItem(uurid, nickname));
                String entityUid = info.getUid();
                presenter.setUid(entityUid);
                // The nickname reaches the view through a runnable handed to
                // presenter.postIfViewAlive, not through the return value.
                presenter.postIfViewAlive(new LoadInfoRunnable(info,this));
            }
        }

        ListResponse<AlbumProgressItem> response = null;

        try {
            // This runs even when no entity was found, with the uid still empty. Any exception is
            // logged and leaves response null, so the result is an empty list rather than an
            // error.
            response = presenter.getAlbumService().querySchoolOrders(new AlbumApi.QuerySchoolOrderItem(presenter.getUid())).blockingFirst();
        } catch (Exception ex) {
            Log.exception("UpdateRecordPresenter", "fail", ex);
        }

        // A set, so two orders with the same unknown class produce only one uid to fetch.
        Set<String> uids = new HashSet<String>();
        List<AlbumProgressItem> items = new ArrayList<AlbumProgressItem>();

        Iterable data;
        if (response != null) {
            data = response.getData();
            if (data != null) {
                for (AlbumProgressItem item : (Iterable<AlbumProgressItem>) data) {
                    String className = presenter.getEntitiesDao().getNicknameByUid(item.getClassId());
                    if (TextUtils.isEmpty(className)) {
                        uids.add(item.getClassId());
                    } else {
                        item.setClassName(className);
                    }
                    String childName = presenter.getEntitiesDao().getNicknameByUid(item.getChildId());
                    if (TextUtils.isEmpty(childName)) {
                        uids.add(item.getChildId());
                    } else {
                        item.setChildName(childName);
                    }
                    items.add(item);
                }
            }
        }

        // names missing locally are loaded asynchronously
        if (uids.size() != 0) {
            presenter.fillEntityNames(uids, items);
        }

        return items;
    }

    ProgressLoadCallable(AlbumProgressPresenter presenter) {
        this.presenter = presenter;
    }
}
