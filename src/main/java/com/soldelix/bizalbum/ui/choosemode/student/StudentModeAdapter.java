/*
 * Binds student album items to grid cells that show the cover, page count, child name, album name
 * and editing progress, and opens a single album detail route when a cell is tapped. A progress
 * below zero means the value is not yet loaded: bindProgress hides the label, computes the ratio
 * on an IO thread through AlbumProgressLoader, then requests a partial rebind with payload 0,
 * which runs bindProgress again with the stored value. Each holder keeps the Disposable of its
 * pending load, and it is disposed when the cell is rebound or recycled. Paid orders, class id and
 * edit-or-save mode are set from outside and read while binding and on click.
 */
package com.soldelix.bizalbum.ui.choosemode.student;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.soldelix.bizalbum.model.StudentAlbumItem;
import com.soldelix.tonot.uibase.adapter.ItemListAdapter;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import app.resources.ids.ColorRes;
import app.resources.ids.LayoutRes;
import app.resources.ids.ResourceIdsPrimary;
import app.resources.ids.ResourceIdsSecondary;
import album.image.AlbumImageLoader;
import album.image.AlbumImageRequest;
import app.album.label.TypeMappersKt;
import album.storage.ElementRelationInfo;
import app.util.AppUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.List;

/**
 * 学生相册模式适配器
 */
public final class StudentModeAdapter extends ItemListAdapter<StudentAlbumItem, StudentModeAdapter.ViewHolder> {
    /**
     * Passed unchanged as the edit_or_save extra to the detail route.
     */
    private int editOrSave;
    /**
     * 班级id
     */
    private String classId = "";
    /**
     * Maps order ids to a paid flag; only an explicit true selects the paid progress wording, so a
     * missing key or a null value counts as unpaid.
     */
    private HashMap<String, Boolean> paidOrders = new HashMap<>();
    /**
     * item宽度
     */
    private final int itemWidth = (int) ((AppUtils.getScreenWidth() - AppUtils.dpToPx(100f)) / 3f);

    /**
     * Full bind: the text fields are set first, then cover and progress, and each of those reads
     * the item again by position.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final StudentAlbumItem item = getItem(position);
        holder.pageCountView.setText(AppUtils.getFormattedString(ResourceIdsSecondary.album_page_count, item.getPageCount()));
        holder.nameView.setText(item.getChildName());
        holder.albumNameView.setText(item.getAlbumName());

        bindCover(holder, position);
        bindProgress(holder, position);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        // An empty payload list falls back to the full bind; otherwise each payload selects what
        // to refresh, and the cover is always redrawn afterwards.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }
        final StudentAlbumItem item = getItem(position);
        for (Object payload : payloads) {
            // An element relation row or payload 0 refreshes progress, and payload 1 refreshes
            // only the child name; any other payload leads only to the cover redraw below.
            if (payload instanceof ElementRelationInfo || Integer.valueOf(0).equals(payload)) {
                bindProgress(holder, position);
            } else if (Integer.valueOf(1).equals(payload)) {
                holder.nameView.setText(item.getChildName());
            }
        }
        bindCover(holder, position);
    }

    /**
     * Also writes the progress text, with the paid wording for paid orders, before requesting the
     * cover image.
     */
    private void bindCover(ViewHolder holder, int position) {
        final StudentAlbumItem item = getItem(position);
        if (Boolean.TRUE.equals(paidOrders.get(item.getOrderId()))) {
            holder.progressView.setText(AppUtils.getFormattedString(ResourceIdsSecondary.album_paid_progress, TypeMappersKt.formatPercent(item.getProgress())));
        } else {
            holder.progressView.setText(TypeMappersKt.formatPercent(item.getProgress()));
        }
        // The cover height keeps the item's aspect ratio at the fixed width: a 300 by 450 item at
        // width 260 gives 450 * 260 / 300 = 390.
        float scale = item.getHeight() * itemWidth / item.getWidth();
        // 2496: the null arguments keep their defaults
        AlbumImageRequest request = new AlbumImageRequest(holder.coverView, item.getOrderId(), item.getAlbumId(),
                item.getSheetId(), item.getPageId(), item.getChildId(), null, null, null,
                itemWidth, kotlin.math.MathKt.roundToInt(scale), null, 2496, null);
        // 2: the flag keeps its default
        AlbumImageLoader.INSTANCE.display(request, true);
    }

    private void bindProgress(ViewHolder holder, int position) {
        final StudentAlbumItem item = getItem(position);

        // Cancels any earlier load for this holder first, so only the latest request can trigger a
        // rebind.
        Disposable loadDisposable = holder.getLoadDisposable();
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }

        // A negative progress is the not-yet-loaded marker, and the label stays hidden until the
        // stored ratio has been read.
        if (item.getProgress() < 0) {
            holder.progressView.setVisibility(View.GONE);
            Disposable disposable = Observable.fromCallable(new AlbumProgressLoader<>(item))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                // The holder may have moved or been detached by the time the load finishes, so its
                // current position is used, and NO_POSITION skips the rebind.
                int currentPosition = holder.getAdapterPosition();
                if (currentPosition != RecyclerView.NO_POSITION) {
                    // Payload 0 goes through the partial bind back into bindProgress, where the
                    // progress, now non-negative, takes the display branch.
                    notifyItemChanged(currentPosition, 0);
                }
            });
            holder.setLoadDisposable(disposable);
        } else {
            if (Boolean.TRUE.equals(paidOrders.get(item.getOrderId()))) {
                holder.progressView.setText(AppUtils.getFormattedString(ResourceIdsSecondary.album_paid_progress, TypeMappersKt.formatPercent(item.getProgress())));
            } else {
                holder.progressView.setText(TypeMappersKt.formatPercent(item.getProgress()));
            }
            int drawableRes;
            // Only exactly 1 counts as complete; any lower ratio gets the pending colour and
            // drawable.
            if (item.getProgress() == 1f) {
                holder.progressView.setTextColor(Color.parseColor("#1FD3E0"));
                drawableRes = ColorRes.drawableDone;
            } else {
                holder.progressView.setTextColor(Color.parseColor("#FF5E54"));
                drawableRes = ColorRes.drawablePending;
            }
            holder.progressView.setCompoundDrawables(AppUtils.getDrawable(drawableRes), null, null, null);
            holder.progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = getInflater(parent.getContext()).inflate(LayoutRes.item_student_album, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Disposing the pending load keeps a stale result from rebinding a holder that is being
        // reused.
        super.onViewRecycled(holder);
        Disposable loadDisposable = holder.getLoadDisposable();
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
    }

    /**
     * Holds the views of one cell and its pending progress load; the whole cell is the click
     * target.
     */
    @NBSInstrumented
    public final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView coverView;
        private final TextView pageCountView;
        private final TextView nameView;
        private final TextView albumNameView;
        private final TextView progressView;
        /**
         * Set by bindProgress and disposed on rebind and on recycle.
         */
        private Disposable loadDisposable;

        public ViewHolder(View view) {
            super(view);
            coverView = view.findViewById(ResourceIdsPrimary.cover);
            pageCountView = view.findViewById(ResourceIdsPrimary.page_count);
            nameView = view.findViewById(ResourceIdsPrimary.name);
            albumNameView = view.findViewById(ResourceIdsPrimary.album_name);
            progressView = view.findViewById(ResourceIdsPrimary.progress);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            NBSActionInstrumentation.onClickEventEnter(v, this);
            // Reads the item at the holder's current adapter position; the route gets that item's
            // child, album and order ids plus the adapter's class id and edit-or-save value.
            StudentAlbumItem item = getItem(getAdapterPosition());
            if (null != item) {
                ARouter.getInstance().build("/album/singleDetail")
                        .withString("child_id", item.getChildId())
                        .withString("album_id", item.getAlbumId())
                        .withString("order_id", item.getOrderId())
                        .withString("classId", classId)
                        .withInt("edit_or_save", editOrSave)
                        .navigation();
            }
            NBSActionInstrumentation.onClickEventExit();
        }

        public void setLoadDisposable(Disposable disposable) {
            loadDisposable = disposable;
        }

        public Disposable getLoadDisposable() {
            return loadDisposable;
        }

        public ImageView getCoverView() {
            return coverView;
        }

        public TextView getAlbumNameView() {
            return albumNameView;
        }

        public TextView getNameView() {
            return nameView;
        }

        public TextView getPageCountView() {
            return pageCountView;
        }

        public TextView getProgressView() {
            return progressView;
        }
    }

    public HashMap<String, Boolean> getPaidOrders() {
        return paidOrders;
    }

    /**
     * Replaces the map used by later binds; cells already on screen change only when they are
     * rebound.
     */
    public void setPaidOrders(HashMap<String, Boolean> paidOrders) {
        this.paidOrders = paidOrders;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public int getEditOrSave() {
        return editOrSave;
    }

    public void setEditOrSave(int editOrSave) {
        this.editOrSave = editOrSave;
    }
}
