/*
 * Shows StudentAlbumItem rows in the itemQuickCopy layout with a check mark, and lets the user
 * select rows by tapping them. A tap adds or removes the item in selectedItems, tells the
 * SelectListener, and posts notifyItemChanged with payload 2, which the payload bind turns into a
 * redraw of the check mark alone. The cover, text and progress are bound as in the full bind.
 * There bindProgress either shows a known progress or reads a negative one from the
 * ElementRelationDao on an RxJava io thread and then posts payload 0 to show it. Each holder keeps
 * the Disposable of its pending read, which is cancelled on rebind and on recycle. The selection
 * lives in the adapter, not in the items, and is redrawn from selectedItems on every full bind.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

public final class SelectableAlbumAdapter extends ItemListAdapter<StudentAlbumItem, SelectableAlbumAdapter.SelectableViewHolder> {

    /**
     * Cell width in pixels, set to (screen width - 100 dp) / 3 and truncated by the cast. With a
     * 1080 px screen where 100 dp is 300 px, it is 260.
     */
    private final int itemWidth;

    /**
     * Called after every selection toggle, once selectedItems has changed but before the row is
     * redrawn.
     */
    private SelectListener listener;

    /**
     * Items the user has picked, in tap order. Membership goes through contains and remove, so it
     * follows StudentAlbumItem.equals. A tap never adds an item twice, because a second tap on a
     * selected item removes it.
     */
    private ArrayList<StudentAlbumItem> selectedItems;
    private final ElementRelationDao copyManager;

    public interface SelectListener {
        void onSelect();
    }

    /**
     * The selection starts empty, and the cell width and DAO are read once here.
     */
    public SelectableAlbumAdapter(SelectListener listener) {
        this.listener = listener;
        this.selectedItems = new ArrayList<>();
        this.itemWidth = (int) ((AppUtils.getScreenWidth() - AppUtils.dpToPx(100.0f)) / 3.0f);
        this.copyManager = AlbumDatabaseManager.INSTANCE.getElementDao();
    }

    public final ElementRelationDao getCopyManager() {
        return this.copyManager;
    }

    public final SelectListener getListener() {
        return this.listener;
    }

    /**
     * Returns the live list, not a copy, so any change made through it shows on each row's next
     * bind.
     */
    public final ArrayList<StudentAlbumItem> getSelectedItems() {
        return this.selectedItems;
    }

    @Override
    public void onBindViewHolder(final SelectableViewHolder holder, final int position) {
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
        // bindProgress may only start a background read here. The check mark below is still set in
        // this same pass.
        bindProgress(holder, position);
        // The itemQuickCopy layout is shared with CopyProgressAdapter, which
        // never touches the check view.
        holder.getCheckView().setVisibility(View.VISIBLE);
        // Every full bind sets the check mark from selectedItems, so a recycled holder never keeps
        // the mark of the item it showed before.
        if (this.selectedItems.contains(item)) {
            holder.getCheckView().setBackgroundResource(DrawableRes.ic_checked);
        } else {
            holder.getCheckView().setBackgroundResource(DrawableRes.ic_unchecked);
        }
    }

    @Override
    public void onViewRecycled(SelectableViewHolder holder) {
        super.onViewRecycled(holder);
        // Cancelling on recycle keeps a pending progress read from delivering its refresh for a
        // row that has left the screen.
        io.reactivex.disposables.Disposable disposable = holder.getDisposable();
        if (disposable != null) {
            disposable.dispose();
        }
    }

    // A negative progress is not loaded yet: it is queried in the background and the item is rebound with payload 0.
    private final void bindProgress(SelectableViewHolder holder, final int position) {
        final StudentAlbumItem item = getItem(position);
        // Any read still pending for this holder is cancelled first. The holder may now show
        // another position, and this keeps at most one read per holder in flight.
        io.reactivex.disposables.Disposable disposable = holder.getDisposable();
        if (disposable != null) {
            disposable.dispose();
        }
        if (item.getProgress() < 0) {
            // A percentage left over from a previously bound item is hidden while this one loads.
            holder.getProgressView().setVisibility(View.GONE);
            // The callable runs on Schedulers.io() and writes the ratio into the item itself, so
            // the payload bind reads it back through getItem. The Boolean it returns only signals
            // completion.
            holder.setDisposable(io.reactivex.Observable.fromCallable(new Callable<Boolean>() {
                @Override
                public final Boolean call() {
                    item.setProgress(SelectableAlbumAdapter.this.getCopyManager().getEditedRatioForOrder(item.getOrderId()));
                    return true;
                }
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.Consumer<Boolean>() {
                @Override
                public final void accept(Boolean bool) {
                    // position is the value captured when bindProgress ran. Payload 0 sends that
                    // row through the payload bind, which reruns bindProgress with the stored
                    // ratio.
                    SelectableAlbumAdapter.this.notifyItemChanged(position, 0);
                }
            }));
            return;
        }
        holder.getProgressView().setText(TypeMappersKt.formatPercent(item.getProgress()));
        int iconRes;
        // Only an exact 1.0f counts as done and gets the first text colour and ic_progress_done.
        // Any other non-negative value, such as 0.75f, gets the second colour and
        // ic_progress_undone.
        if (item.getProgress() == 1.0f) {
            holder.getProgressView().setTextColor(Color.parseColor("#1FD3E0"));
            iconRes = DrawableRes.ic_progress_done;
        } else {
            holder.getProgressView().setTextColor(Color.parseColor("#FF5E54"));
            iconRes = DrawableRes.ic_progress_undone;
        }
        // setCompoundDrawables draws the icon at the bounds the drawable already carries, so its
        // size depends on the bounds it had when AppUtils.getDrawable returned it.
        holder.getProgressView().setCompoundDrawables(AppUtils.getDrawable(iconRes), null, null, null);
        // This undoes the GONE that was set while the value was loading.
        holder.getProgressView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onBindViewHolder(SelectableViewHolder holder, int position, List<Object> payloads) {
        // An empty payload list asks for a full rebind, which is handed to the superclass.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }
        for (Object payload : payloads) {
            // payload 2 refreshes the selection mark, payload 0 the progress
            if (Objects.equals(payload, 2)) {
                // Only the check background changes here. The cover, text and progress stay as
                // they were last bound.
                StudentAlbumItem item = getItem(position);
                if (this.selectedItems.contains(item)) {
                    holder.getCheckView().setBackgroundResource(DrawableRes.ic_checked);
                } else {
                    holder.getCheckView().setBackgroundResource(DrawableRes.ic_unchecked);
                }
            } else if (Objects.equals(payload, 0)) {
                bindProgress(holder, position);
            } else {
                // Any payload other than 2 or 0 refreshes the percentage text and reloads the
                // cover.
                StudentAlbumItem item = getItem(position);
                holder.getProgressView().setText(TypeMappersKt.formatPercent(item.getProgress()));
                ImageView coverView = holder.getCoverView();
                String orderId = item.getOrderId();
                String albumId = item.getAlbumId();
                String sheetId = item.getSheetId();
                String pageId = item.getPageId();
                String childId = item.getChildId();
                int size = this.itemWidth;
                // This request passes itemWidth as both the width and the height, whereas the full
                // bind scales the height from the item's aspect ratio.
                AlbumImageLoader.INSTANCE.loadImage(new AlbumImageRequest(coverView, orderId, albumId, sheetId, pageId, childId, null, null, null, size, size, null, 2496, null), true);
            }
        }
    }

    @Override
    public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row view itself.
        View view = getInflater(parent.getContext()).inflate(LayoutRes.itemQuickCopy, parent, false);
        return new SelectableViewHolder(view);
    }

    public final class SelectableViewHolder extends RecyclerView.ViewHolder {

        private final ImageView coverView;

        private final TextView pageCountView;

        private final TextView nameView;

        private final TextView albumNameView;

        private final TextView progressView;

        /**
         * The check image, which the full bind makes visible and the payload 2 bind redraws.
         */
        private final ImageView checkView;

        /**
         * Handle of the progress read started by the last bindProgress on this holder, and null
         * until the first read.
         */
        private io.reactivex.disposables.Disposable disposable;

        public SelectableViewHolder(View view) {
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
            View checkView = view.findViewById(IdRes.iv_check);
            this.checkView = (ImageView) checkView;
            // toggles the item's selection and redraws its check mark
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    // NO_POSITION is reported while the item is removed or a layout is
                    // pending. Such clicks change nothing.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        // The item is looked up at click time, so the toggle applies to whatever
                        // item the row shows now.
                        StudentAlbumItem item = SelectableAlbumAdapter.this.getItem(getAdapterPosition());
                        if (SelectableAlbumAdapter.this.getSelectedItems().contains(item)) {
                            SelectableAlbumAdapter.this.getSelectedItems().remove(item);
                        } else {
                            SelectableAlbumAdapter.this.getSelectedItems().add(item);
                        }
                        // onSelect receives no arguments, so the new selection is available only
                        // through getSelectedItems.
                        SelectableAlbumAdapter.this.getListener().onSelect();
                        // Payload 2 limits the rebind to the check mark and leaves the cover and
                        // progress untouched.
                        SelectableAlbumAdapter.this.notifyItemChanged(getAdapterPosition(), 2);
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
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

        public final ImageView getCheckView() {
            return this.checkView;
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
    }
}
