/*
 * Binds each GroupItem to an item_group_person cell with a cover, a selection mark, a photo count
 * and a name. A full bind fills all four parts. A payload bind rebinds only the parts named by
 * integer codes: 1 for the name, 2 for the image, 3 for the count. Covers are sized to a third of
 * the screen width less margins. For group -1 with no cover path, the cover is first found by
 * querying the latest stored photo on an io thread and shown on the main thread. That subscription
 * is kept on the holder so a rebind can cancel it. Clicks open the edit list for grouped items and
 * select the class for the others.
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
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.album.mix.RelationHelper;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.ui.group.adapter.item.GroupItem;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.common.core.DataCenter;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import me.drakeet.multitype.ItemViewBinder;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GroupItemBinder extends ItemViewBinder<GroupItem, GroupItemBinder.ItemHolder> {
    private ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);

    /**
     * Called when an item with group id 0 is clicked. Unlike ClassBinder, it is not null-checked,
     * so a listener must be supplied.
     */
    private ClassBinder.OnClassClickListener listener;

    public GroupItemBinder(ClassBinder.OnClassClickListener listener) {
        this.listener = listener;
    }

    @NBSInstrumented
    class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Item last bound to this holder. onClick reads it, so both bind paths set it.
         */
        private GroupItem item;

        BaseImageView coverImage;
        View selectedMark;
        TextView countText;
        TextView nameText;

        /**
         * Pending latest-photo lookup for this holder, or null. It is disposed at the start of
         * every bind so an old result cannot land on a recycled view.
         */
        io.reactivex.disposables.Disposable loadDisposable;

        public ItemHolder(View itemView) {
            super(itemView);

            coverImage = itemView.findViewById(IdRes.iv_avatar);
            selectedMark = itemView.findViewById(IdRes.view_mark);
            countText = itemView.findViewById(IdRes.tv_photo_count);
            nameText = itemView.findViewById(IdRes.tv_name);

            itemView.setOnClickListener(this);
        }

        /**
         * Clicks at NO_POSITION are dropped. A grouped item navigates through ARouter to
         * /biz/editList with its group id and class id. An item with group id 0 sets the current
         * class when its class id is not empty and then calls the listener.
         */
        @Override
        public void onClick(View v) {
            NBSActionInstrumentation.onClickEventEnter(v, this);
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            if (item.hasGroup()) {
                Context context = v.getContext();
                com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/biz/editList")
                        .withInt("group_id", item.getGroupId())
                        .withString("classId", item.getClassId())
                        .navigation(context);
            } else {
                if (!TextUtils.isEmpty(item.getClassId())) {
                    DataCenter.getAccountStorage().setCurrentClassId(item.getClassId());
                }
                listener.onClassClick();
            }
            NBSActionInstrumentation.onClickEventExit();
        }
    }

    @Override
    protected ItemHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // Recomputed on each holder creation as screen width minus 50dp, divided by three. For
        // example, a 1080px wide screen at 3x density gives (1080 - 150) / 3 = 310px per cover.
        itemSize = (AppUtils.getScreenWidth() - AppUtils.dpToPx(50.0F)) / 3;
        return new ItemHolder(inflater.inflate(ResourceIds.item_group_person, parent, false));
    }

    /**
     * Cover width and height in pixels, shared by every holder. It is written in
     * onCreateViewHolder and read by the two cover loads.
     */
    private int itemSize;

    /**
     * Runs on the main thread from the subscription. It stores the photo's path on the item so
     * later binds take the direct branch of bindCover, but it displays the thumbnail. A null
     * photo, whether none was found or an error occurred, stores a null path and loads a null tag,
     * so the next bind queries again.
     */
    private void loadCover(GroupItem item, ItemHolder holder, PhotoInfo photo) throws Exception {
        item.setCoverPath(photo == null ? null : photo.getPath());
        Object path = photo == null ? null : photo.getThumb();
        DisplayOptions.Builder imageBuilder = new DisplayOptions.Builder();
        imageBuilder.setTarget(holder.coverImage);
        imageBuilder.setTag(path);
        imageBuilder.setTransformation(ImageDisplayOptions.withRadius(10.0F));
        imageBuilder.setHeight(itemSize);
        imageBuilder.setWidth(itemSize);
        DisplayOptions options = imageBuilder.build();
        imageLoader.load(options);
    }

    /**
     * Full bind that redraws every part, including the selection mark, which payload binds never
     * touch.
     */
    @Override
    protected void onBindViewHolder(ItemHolder h, GroupItem item) {
        h.item = item;

        bindCheckedBox(h, item);
        bindName(h, item);
        bindImage(h, item);
        bindCount(h, item);
    }

    /**
     * coverPending is read before disposal. If a lookup was still running, code 2 is added so the
     * image is rebound and the lookup restarted even when no payload asked for it. Payloads may be
     * Integers or collections of them, and the set drops duplicates: payloads [1, [1, 3]] rebind
     * the name once and the count once. Unknown codes are ignored. An empty payload list goes to
     * the base class for a full bind.
     */
    @Override
    protected void onBindViewHolder(ItemHolder h, GroupItem item, List<Object> payloads) {
        boolean coverPending = h.loadDisposable != null && !h.loadDisposable.isDisposed();
        if (h.loadDisposable != null) {
            h.loadDisposable.dispose();
        }
        h.item = item;
        if (payloads.isEmpty()) {
            super.onBindViewHolder(h, item, payloads);
        } else {
            Set<Integer> bindSet = new HashSet<>();
            if (coverPending) {
                bindSet.add(2);
            }
            for (Object payload : payloads) {
                if (payload instanceof Integer) {
                    bindSet.add((Integer) payload);
                } else if (payload instanceof Collection<?>) {
                    bindSet.addAll((Collection<? extends Integer>) payload);
                }
            }
            for (int bindType : bindSet) {
                switch (bindType) {
                    case 1:
                        bindName(h, item);
                        break;
                    case 2:
                        bindImage(h, item);
                        break;
                    case 3:
                        bindCount(h, item);
                        break;
                }
            }
        }
    }

    /**
     * The unassigned check, as decided by RelationHelper, comes before hasGroup. Other non-zero
     * ids load a cover, and id 0 shows the empty-group drawable.
     */
    private void bindImage(ItemHolder h, GroupItem item) {
        if (RelationHelper.isUnassigned(item.getGroupId())) {
            h.coverImage.setImageResource(DrawableIds.ic_group_unassigned);
        } else if (item.hasGroup()) {
            bindCover(h, item);
        } else {
            h.coverImage.setImageResource(DrawableIds.ic_group_empty);
        }
    }

    private void bindName(ItemHolder h, GroupItem item) {
        h.nameText.setText(item.getName());
    }

    /**
     * Only group -1 with an empty cover path takes the lookup branch. Once loadCover has stored a
     * path, binds pass that path straight to the loader. Any previous subscription is disposed
     * before the new one replaces it.
     */
    private void bindCover(ItemHolder holder, GroupItem item) {
        if (item.getGroupId() == -1 && TextUtils.isEmpty(item.getCoverPath())) {
            if (holder.loadDisposable != null) {
                holder.loadDisposable.dispose();
            }
            // Load the cover photo in the background, then show it on the main thread
            holder.loadDisposable =
                    io.reactivex.Observable.fromCallable(() -> {
                        StorageManager manager = StorageManager.getInstance();
                        return manager.getPhotoDao().getLatestPhoto();
                    }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(photo -> loadCover(item, holder, photo),
                                    error -> loadCover(item, holder, null));
        } else {
            DisplayOptions.Builder imageBuilder = new DisplayOptions.Builder();
            imageBuilder.setTarget(holder.coverImage);
            imageBuilder.setTag(item.getCoverPath());
            imageBuilder.setTransformation(ImageDisplayOptions.withRadius(10.0F));
            imageBuilder.setHeight(itemSize);
            imageBuilder.setWidth(itemSize);
            DisplayOptions options = imageBuilder.build();
            imageLoader.load(options);
        }
    }

    /**
     * INVISIBLE, rather than GONE, keeps the count's space in the layout for items without a
     * group.
     */
    private void bindCount(ItemHolder h, GroupItem item) {
        if (item.hasGroup()) {
            h.countText.setVisibility(View.VISIBLE);
            h.countText.setText(String.valueOf(item.getPhotoCount()));
        } else {
            h.countText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Type 1 shows the mark. Any other type removes it from the layout with GONE.
     */
    private void bindCheckedBox(ItemHolder h, GroupItem item) {
        h.selectedMark.setVisibility(item.getType() == 1 ? View.VISIBLE : View.GONE);
    }
}
