/*
 * Binds a summary card for a GroupMemberItem: a title and subtitle chosen by group id, a count,
 * and a stack of photos. When the item's stored index is zero it loads the count and photos on an
 * io thread with RxJava, writes them back into the item and binds them on the main thread;
 * otherwise it binds the stored values directly. Each holder keeps its in-flight Disposable, so a
 * rebind or a payload update cancels the previous load before a new one starts. Tapping the card
 * opens EditListActivity.
 */
package com.soldelix.bizteacher.ui.group.adapter.binder;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupRelationDao;

import androidx.core.util.Pair;

import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizgroup.widget.StackingAvatarView;
import com.soldelix.bizteacher.ui.editlist.EditListActivity;
import com.soldelix.bizteacher.ui.group.adapter.item.GroupMemberItem;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import me.drakeet.multitype.ItemViewBinder;

import java.util.List;

public class GroupMemberSummaryBinder extends ItemViewBinder<GroupMemberItem, GroupMemberSummaryBinder.SummaryHolder> {
    /**
     * Both DAOs come from singletons once per binder instance and are used from the io thread in
     * loadSummary.
     */
    private GroupRelationDao config = GroupDataManager.getInstance().getTaskHelper();
    private PhotoDao storage = StorageManager.getInstance().getPhotoDao();

    @Override
    protected void onBindViewHolder(SummaryHolder holder, GroupMemberItem item) {
        holder.item = item;
        // Group id -2 selects the alternate title and description; any other id uses the default
        // pair.
        holder.titleView.setText(item.getGroupId() == -2 ? StringIds.group_title_alt : StringIds.group_title);
        holder.subtitleView.setText(item.getGroupId() == -2 ? StringIds.group_desc_alt : StringIds.group_desc);
        // A recycled holder may still have a load running for its previous item; disposing it
        // stops that result from overwriting this item's views.
        if (holder.disposable != null) {
            holder.disposable.dispose();
            holder.disposable = null;
        }
        // The index doubles as a loaded marker. A nonzero index binds the cached count and photos,
        // while zero reloads on every bind, even when the real count is zero.
        if (item.getIndex() != 0) {
            bindData(holder, item);
        } else {
            loadAvatarsAsync(holder, item);
        }
    }

    @Override
    protected void onBindViewHolder(SummaryHolder holder, GroupMemberItem item, List<Object> payloads) {
        // Set before the payload check so both paths leave the holder pointing at the current
        // item.
        holder.item = item;
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, item, payloads);
            return;
        }
        // Any nonempty payload forces a fresh load, whatever the cached index is.
        loadAvatarsAsync(holder, item);
    }

    @Override
    protected SummaryHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(ResourceIds.item_group_summary, parent, false);
        return new SummaryHolder(view);
    }

    private void loadAvatarsAsync(SummaryHolder holder, GroupMemberItem item) {
        // Also cancelled here because payload updates reach this method without going through the
        // full bind.
        if (holder.disposable != null) {
            holder.disposable.dispose();
            holder.disposable = null;
        }
        // loadSummary runs on the io scheduler, and its result is applied on the Android main
        // thread.
        holder.disposable = Observable.fromCallable(() -> loadSummary(item))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(pair -> applyLoaded(holder, item, pair));
    }

    /**
     * Returns the ungrouped-photo count and a photo list made of the top photos for 0 followed by
     * those for -2. The item's group id does not affect either query.
     */
    private Pair<Integer, List> loadSummary(GroupMemberItem item) throws Exception {
        item.getGroupId();
        int index = config.countUngroupedPhotos();
        List photos = storage.getTopPhotos(0, true, false);
        // Appends to the list returned by the first query, so that list must accept additions.
        photos.addAll(storage.getTopPhotos(-2, true, false));
        return new Pair<>(index, photos);
    }

    @SuppressWarnings("unchecked")
    private void applyLoaded(SummaryHolder holder, GroupMemberItem item, Pair<Integer, List> pair) throws Exception {
        // This load has finished, so there is nothing left to cancel.
        holder.disposable = null;
        // Caching the results in the item lets a later full bind take the direct path when the
        // count is nonzero.
        item.setIndex(pair.first);
        item.setPhotos(pair.second);
        bindData(holder, item);
    }

    private void bindData(SummaryHolder holder, GroupMemberItem item) {
        holder.avatarView.setData(item.getPhotos());
        // For example, an index of 5 renders "5" followed by the suffix string.
        holder.countView.setText(TextUtils.concat(String.valueOf(item.getIndex()), AppUtils.getString2(StringIds.group_count_suffix)));
    }

    @NBSInstrumented
    static class SummaryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        TextView subtitleView;
        TextView countView;
        StackingAvatarView avatarView;
        Disposable disposable;
        GroupMemberItem item;

        public SummaryHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(IdRes.tv_group_title);
            subtitleView = itemView.findViewById(IdRes.tv_group_desc);
            countView = itemView.findViewById(IdRes.tv_group_count);
            avatarView = itemView.findViewById(IdRes.stacking_avatar);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            NBSActionInstrumentation.onClickEventEnter(v, this);
            int i = getAdapterPosition();
            if (i == RecyclerView.NO_POSITION) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            Context context = v.getContext();
            // Opens the same screen with argument 0 whichever row was tapped; the position is
            // checked only to ignore detached holders.
            context.startActivity(EditListActivity.newIntent(context, 0));
            NBSActionInstrumentation.onClickEventExit();
        }
    }
}
