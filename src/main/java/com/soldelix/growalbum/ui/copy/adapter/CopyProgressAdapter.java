/*
 * Binds StudentAlbumItem rows in the itemQuickCopy layout: a cover image sized to a third of the
 * screen width less 100 dp, the page count, child name, album name and a progress percentage. The
 * full bind loads the cover and text, then calls bindProgress. bindProgress either shows a known
 * progress or, when it is negative, reads the edited ratio for the item's order from the
 * ElementRelationDao on an RxJava io thread. When that read finishes on the main thread,
 * notifyItemChanged with payload 0 sends the row through the payload bind, which runs bindProgress
 * again and now finds a value. Each holder keeps the Disposable of its pending read so a rebind or
 * recycle can cancel it, and a row click reports its adapter position to the ItemClickListener.
 */
package com.soldelix.growalbum.ui.copy.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.model.StudentAlbumItem;
import com.soldelix.tonot.uibase.adapter.ItemListAdapter;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import app.album.db.AlbumDatabaseManager;
import app.album.label.TypeMappersKt;
import app.album.render.AlbumImageLoader;
import app.album.render.AlbumImageRequest;
import app.resource2.DrawableRes;
import app.resource2.IdRes;
import app.resource2.LayoutRes;
import app.resource2.ResourceIds;
import app.util.AppUtils;
import album.storage.ElementRelationDao;

import kotlin.math.MathKt;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

public final class CopyProgressAdapter extends ItemListAdapter<StudentAlbumItem, CopyProgressAdapter.ProgressViewHolder> {

    /**
     * Cell width in pixels, fixed at construction as a third of the screen width after 100 dp is
     * taken off. On a 1080 px screen where 100 dp is 300 px this gives (1080 - 300) / 3 = 260, and
     * the cast drops any fraction. Every cover request uses it as the width and scales the height
     * from it.
     */
    private final int itemWidth;

    /**
     * Receives the adapter position of a tapped row, and is assigned only in the constructor.
     */
    private ItemClickListener listener;
    /**
     * Source of the edited ratio that bindProgress writes into items whose progress is still
     * negative.
     */
    private final ElementRelationDao copyManager;

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * The screen width and the DAO are read once here, so every row this adapter binds uses the
     * same cell width.
     */
    public CopyProgressAdapter(ItemClickListener listener) {
        this.listener = listener;
        this.itemWidth = (int) ((AppUtils.getScreenWidth() - AppUtils.dpToPx(100.0f)) / 3.0f);
        this.copyManager = AlbumDatabaseManager.INSTANCE.getElementDao();
    }

    // A negative progress is not loaded yet: it is queried in the background and the item is rebound with payload 0.
    private final void bindProgress(ProgressViewHolder holder, final int position) {
        final StudentAlbumItem item = getItem(position);
        // Any read still pending for this holder is cancelled first. The holder may now show
        // another position, and this keeps at most one read per holder in flight.
        io.reactivex.disposables.Disposable disposable = holder.getDisposable();
        if (disposable != null) {
            disposable.dispose();
        }
        if (item.getProgress() < 0) {
            // A percentage left over from the holder's previous item is not shown while this
            // item's value loads.
            holder.getProgressView().setVisibility(View.GONE);
            // The callable runs on Schedulers.io() and writes the ratio into the item itself, so
            // the later payload bind finds it through getItem. The Boolean it returns only carries
            // the completion signal to the main thread.
            holder.setDisposable(io.reactivex.Observable.fromCallable(new Callable<Boolean>() {
                @Override
                public final Boolean call() {
                    item.setProgress(CopyProgressAdapter.this.getCopyManager().getEditedRatioForOrder(item.getOrderId()));
                    return true;
                }
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.Consumer<Boolean>() {
                @Override
                public final void accept(Boolean bool) {
                    // Payload 0 makes RecyclerView call the three-argument onBindViewHolder. That
                    // method reruns bindProgress alone instead of reloading the cover and text.
                    CopyProgressAdapter.this.notifyItemChanged(position, 0);
                }
            }));
            return;
        }
        holder.getProgressView().setText(TypeMappersKt.formatPercent(item.getProgress()));
        int iconRes;
        // Only an exact 1.0f counts as done and gets the first text colour and ic_progress_done.
        // Any other non-negative value, such as 0.5f, gets the second colour and
        // ic_progress_undone.
        if (item.getProgress() == 1.0f) {
            holder.getProgressView().setTextColor(Color.parseColor("#1FD3E0"));
            iconRes = DrawableRes.ic_progress_done;
        } else {
            holder.getProgressView().setTextColor(Color.parseColor("#FF5E54"));
            iconRes = DrawableRes.ic_progress_undone;
        }
        // setCompoundDrawables draws the icon at the bounds the drawable already carries, so the
        // icon's size depends on the bounds it had when AppUtils.getDrawable returned it.
        holder.getProgressView().setCompoundDrawables(AppUtils.getDrawable(iconRes), null, null, null);
        // This undoes the GONE set while the value was loading.
        holder.getProgressView().setVisibility(View.VISIBLE);
    }

    public final ElementRelationDao getCopyManager() {
        return this.copyManager;
    }

    @Override
    public void onBindViewHolder(ProgressViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        StudentAlbumItem item = getItem(position);
        // The cover height keeps the item's aspect ratio at itemWidth. An item 600 wide and 900
        // high with itemWidth 260 gives 900 * 260 / 600 = 390, which roundToInt then turns into
        // the pixel height.
        float heightRatio = (item.getHeight() * this.itemWidth) / item.getWidth();
        // 2496 and 2 are Kotlin default-argument masks
        AlbumImageRequest albumImageRequest = new AlbumImageRequest(holder.getCoverView(), item.getOrderId(), item.getAlbumId(), item.getSheetId(), item.getPageId(), item.getChildId(), null, null, null, this.itemWidth, MathKt.roundToInt(heightRatio), null, 2496, null);
        AlbumImageLoader.INSTANCE.loadImage(albumImageRequest, true);
        holder.getPageCountView().setText(AppUtils.getFormattedString(ResourceIds.page_count_format, Integer.valueOf(item.getPageCount())));
        holder.getNameView().setText(item.getChildName());
        holder.getAlbumNameView().setText(item.getAlbumName());
        bindProgress(holder, position);
    }

    @Override
    public void onBindViewHolder(ProgressViewHolder holder, int position, List<Object> payloads) {
        // An empty payload list asks for a full rebind, which is handed to the superclass.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }
        // RecyclerView may merge several payloads into one call, so each is handled in turn. A
        // repeated 0 just reruns bindProgress.
        for (Object payload : payloads) {
            // payload 0 only refreshes the progress
            if (Objects.equals(payload, 0)) {
                bindProgress(holder, position);
            } else {
                // Any payload other than 0 refreshes the percentage text and reloads the cover,
                // leaving the names and page count as they were.
                StudentAlbumItem item = getItem(position);
                float scaledHeight = (item.getHeight() * this.itemWidth) / item.getWidth();
                holder.getProgressView().setText(TypeMappersKt.formatPercent(item.getProgress()));
                AlbumImageLoader.INSTANCE.loadImage(new AlbumImageRequest(holder.getCoverView(), item.getOrderId(), item.getAlbumId(), item.getSheetId(), item.getPageId(), item.getChildId(), null, null, null, this.itemWidth, MathKt.roundToInt(scaledHeight), null, 2496, null), true);
            }
        }
    }

    @Override
    public ProgressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row view itself.
        View view = getInflater(parent.getContext()).inflate(LayoutRes.itemQuickCopy, parent, false);
        return new ProgressViewHolder(view);
    }

    @Override
    public void onViewRecycled(ProgressViewHolder holder) {
        super.onViewRecycled(holder);
        // Cancelling on recycle keeps a pending progress read from delivering its refresh for a
        // row that has left the screen.
        io.reactivex.disposables.Disposable disposable = holder.getDisposable();
        if (disposable != null) {
            disposable.dispose();
        }
    }

    @NBSInstrumented
    public final class ProgressViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final ImageView coverView;

        private final TextView pageCountView;

        private final TextView nameView;

        private final TextView albumNameView;

        private final TextView progressView;

        /**
         * Handle of the progress read started by the last bindProgress on this holder, and null
         * until the first read.
         */
        private io.reactivex.disposables.Disposable disposable;

        public ProgressViewHolder(View view) {
            super(view);
            View coverView = view.findViewById(IdRes.cover);
            this.coverView = (ImageView) coverView;
            View pageCountView = view.findViewById(IdRes.page_count);
            this.pageCountView = (TextView) pageCountView;
            View nameView = view.findViewById(IdRes.name);
            this.nameView = (TextView) nameView;
            View albumNameView = view.findViewById(IdRes.album_name);
            this.albumNameView = (TextView) albumNameView;
            View progressView = view.findViewById(IdRes.progress);
            this.progressView = (TextView) progressView;
            // The holder itself handles clicks on the whole row.
            view.setOnClickListener(this);
        }

        public final TextView getAlbumNameView() {
            return this.albumNameView;
        }

        public final ImageView getCoverView() {
            return this.coverView;
        }

        public final io.reactivex.disposables.Disposable getDisposable() {
            return this.disposable;
        }

        public final TextView getNameView() {
            return this.nameView;
        }

        public final TextView getPageCountView() {
            return this.pageCountView;
        }

        public final TextView getProgressView() {
            return this.progressView;
        }

        public final void setDisposable(io.reactivex.disposables.Disposable disposable) {
            this.disposable = disposable;
        }

        @Override
        public void onClick(View v) {
            // The enter and exit calls bracket the click handler for the instrumentation agent.
            NBSActionInstrumentation.onClickEventEnter(v, this);
            // NO_POSITION is reported while the item is removed or a layout is pending. Such
            // clicks are ignored.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                CopyProgressAdapter.this.listener.onItemClick(getAdapterPosition());
            }
            NBSActionInstrumentation.onClickEventExit();
        }
    }
}
