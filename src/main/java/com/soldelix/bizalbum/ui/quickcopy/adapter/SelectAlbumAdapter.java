/*
 * Shows student albums with a check icon per row for picking several, using the same row layout
 * and lazy progress loading as ProgressAlbumAdapter. Tapping a row toggles its item in the
 * adapter's selected list, calls the OnSelectListener and rebinds the row with payload 2. Payloads
 * link callers to the three-argument onBindViewHolder: 2 redraws the check, 0 reruns bindProgress,
 * and any other value refreshes the percent text and cover. bindProgress, the holder's Disposable
 * and onViewRecycled work together. A negative progress starts a DAO query on an IO thread, and
 * its result is written to the item and followed by a payload 0 rebind.
 */
package com.soldelix.bizalbum.ui.quickcopy.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.model.StudentAlbumItem;
import com.soldelix.tonot.uibase.adapter.ItemListAdapter;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import com.soldelix.memory.R;
import album.image.AlbumImageLoader;
import album.image.AlbumImageRequest;
import album.storage.AlbumDatabaseManager;
import album.storage.ElementRelationDao;
import app.album.label.TypeMappersKt;
import app.util.AppUtils;

import io.reactivex.functions.Consumer;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 选择影集列表
 */
public final class SelectAlbumAdapter extends ItemListAdapter<StudentAlbumItem, SelectAlbumAdapter.SelectViewHolder> {

    /**
     * Called after every toggle, once the selected list has changed and before the row is rebound.
     */
    private OnSelectListener listener;

    /**
     * Selected items in tap order. contains and remove rely on StudentAlbumItem.equals, and
     * getSelected returns this live list rather than a snapshot.
     */
    @NotNull
    private ArrayList<StudentAlbumItem> selected;

    /**
     * Cell width for three across: the screen width minus 100 dp, divided by 3, for example 260 px
     * when the screen is 1080 px and dpToPx(100) returns 300.
     */
    private final int itemWidth = (int) ((AppUtils.getScreenWidth() - AppUtils.dpToPx(100)) / 3f);

    /**
     * Obtained once from AlbumDatabaseManager. Only the background callable in bindProgress uses
     * it.
     */
    @NotNull
    private final ElementRelationDao repository;

    @NotNull
    public final ElementRelationDao getRepository() {
        return repository;
    }

    @NotNull
    public final OnSelectListener getListener() {
        return listener;
    }

    @NotNull
    public final ArrayList<StudentAlbumItem> getSelected() {
        return selected;
    }

    /**
     * Caches the row's views, including the check icon, and the Disposable of a pending progress
     * query. Its constructor wires the toggle click.
     */
    public final class SelectViewHolder extends RecyclerView.ViewHolder {
        @NotNull
        private final TextView albumName;

        @NotNull
        private final ImageView cover;

        @NotNull
        private final ImageView checkIcon;

        @Nullable
        private io.reactivex.disposables.Disposable disposable;

        @NotNull
        private final TextView name;

        @NotNull
        private final TextView pageCount;

        @NotNull
        private final TextView progress;

        public SelectViewHolder(@NotNull View view) {
            super(view);

            View findViewById = view.findViewById(R.id.cover);
            this.cover = (ImageView) findViewById;

            View findViewById2 = view.findViewById(R.id.page_count);
            this.pageCount = (TextView) findViewById2;

            View findViewById3 = view.findViewById(R.id.name);
            this.name = (TextView) findViewById3;

            View findViewById4 = view.findViewById(R.id.album_name);
            this.albumName = (TextView) findViewById4;

            View findViewById5 = view.findViewById(R.id.progress);
            this.progress = (TextView) findViewById5;

            View findViewById6 = view.findViewById(R.id.iv_check);
            this.checkIcon = (ImageView) findViewById6;

            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    NBSActionInstrumentation.onClickEventEnter(it, this);
                    // Clicks on a row being removed or not yet
                    // laid out are ignored.
                    if (SelectViewHolder.this.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        StudentAlbumItem item = SelectAlbumAdapter.this.getItem(SelectViewHolder.this.getAdapterPosition());
                        // An item already in the list is removed and any other is appended, so
                        // repeated taps alternate and never store a duplicate.
                        if (SelectAlbumAdapter.this.getSelected().contains(item)) {
                            SelectAlbumAdapter.this.getSelected().remove(item);
                        } else {
                            SelectAlbumAdapter.this.getSelected().add(item);
                        }
                        // The listener runs after the list has changed, so getSelected already
                        // reflects this tap.
                        SelectAlbumAdapter.this.getListener().onSelect();
                        // Payload 2 redraws only the check icon, leaving the image and progress as
                        // they are.
                        SelectAlbumAdapter.this.notifyItemChanged(SelectViewHolder.this.getAdapterPosition(), 2);
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }

        @NotNull
        public final TextView getAlbumName() {
            return this.albumName;
        }

        @NotNull
        public final ImageView getCover() {
            return this.cover;
        }

        @Nullable
        public final io.reactivex.disposables.Disposable getDisposable() {
            return this.disposable;
        }

        @NotNull
        public final ImageView getCheck() {
            return this.checkIcon;
        }

        @NotNull
        public final TextView getName() {
            return this.name;
        }

        @NotNull
        public final TextView getPageCount() {
            return this.pageCount;
        }

        @NotNull
        public final TextView getProgress() {
            return this.progress;
        }

        public final void setDisposable(@Nullable io.reactivex.disposables.Disposable disposable) {
            this.disposable = disposable;
        }
    }

    public SelectAlbumAdapter(@NotNull OnSelectListener listener2) {
        super();
        this.listener = listener2;
        this.selected = new ArrayList<>();
        this.repository = AlbumDatabaseManager.INSTANCE.getElementRelationDao();
    }

    @Override
    public void onBindViewHolder(@NotNull SelectViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        StudentAlbumItem item = getItem(position);
        // Multiplying first keeps the aspect ratio. A page 800 wide and 1200 high in a 260 px cell
        // asks for 1200 * 260 / 800 = 390.
        float height = (item.getHeight() * this.itemWidth) / item.getWidth();
        AlbumImageRequest request = new AlbumImageRequest(holder.getCover(), item.getOrderId(), item.getAlbumId(), item.getSheetId(), item.getPageId(), item.getChildId(), null, null, null, this.itemWidth, kotlin.math.MathKt.roundToInt(height), null, 2496, null);
        AlbumImageLoader.INSTANCE.display(request, true);
        holder.getPageCount().setText(AppUtils.getFormattedString(R.string.page_count_format, Integer.valueOf(item.getPageCount())));
        holder.getName().setText(item.getChildName());
        holder.getAlbumName().setText(item.getAlbumName());
        // bindProgress runs before the check is drawn. Its async result only triggers payload 0,
        // which does not touch the check icon.
        bindProgress(holder, position);
        // The check icon is made visible for every row in this list.
        holder.getCheck().setVisibility(View.VISIBLE);
        if (this.selected.contains(item)) {
            holder.getCheck().setBackgroundResource(R.drawable.ic_selected);
        } else {
            holder.getCheck().setBackgroundResource(R.drawable.ic_unselected);
        }
    }

    @Override
    public void onBindViewHolder(@NotNull SelectViewHolder holder, int position, @NotNull List<Object> payloads) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }
        for (Object obj : payloads) {
            // Payload 2 repeats the selection part of the full bind, choosing the icon from the
            // selected list.
            if (Intrinsics.areEqual(obj, 2)) {
                StudentAlbumItem item = getItem(position);
                if (this.selected.contains(item)) {
                    holder.getCheck().setBackgroundResource(R.drawable.ic_selected);
                } else {
                    holder.getCheck().setBackgroundResource(R.drawable.ic_unselected);
                }
            } else if (Intrinsics.areEqual(obj, 0)) {
                // Payload 0 is the one the progress query posts, so bindProgress now finds the
                // loaded value on the item.
                bindProgress(holder, position);
            } else {
                // Any other payload sets the percent text and reloads the cover with itemWidth as
                // both width and height, without changing colour, icon or visibility.
                StudentAlbumItem item2 = getItem(position);
                holder.getProgress().setText(TypeMappersKt.formatPercent(item2.getProgress()));
                AlbumImageRequest request = new AlbumImageRequest(holder.getCover(), item2.getOrderId(), item2.getAlbumId(), item2.getSheetId(), item2.getPageId(), item2.getChildId(), null, null, null, this.itemWidth, this.itemWidth, null, 2496, null);
                AlbumImageLoader.INSTANCE.display(request, true);
            }
        }
    }

    public interface OnSelectListener {
        void onSelect();
    }

    private final void bindProgress(@NotNull final SelectViewHolder holder, final int position) {
        final StudentAlbumItem item = getItem(position);
        // The holder keeps at most one Disposable. The previous one is disposed before being
        // replaced, as in onViewRecycled.
        io.reactivex.disposables.Disposable disposable2 = holder.getDisposable();
        if (disposable2 != null) {
            disposable2.dispose();
        }
        // A negative progress means the ratio has not been loaded for this item yet.
        if (item.getProgress() < 0) {
            // The percentage stays hidden until the query has delivered.
            holder.getProgress().setVisibility(View.GONE);
            // The new Disposable replaces the one disposed above, so the holder never tracks more
            // than one query.
            holder.setDisposable(io.reactivex.Observable.fromCallable(new Callable<Boolean>() {
                @Override
                public final Boolean call() {
                    // Runs on an IO scheduler and stores the ratio on the item, so a later bind
                    // takes the display branch when the stored value is non-negative.
                    item.setProgress(SelectAlbumAdapter.this.getRepository().getEditedRatioByOrder(item.getOrderId()));
                    return true;
                }
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
                public final void accept(Boolean it) {
                    // Payload 0 routes back to bindProgress with the holder's current adapter
                    // position, not the one captured at bind time.
                    int current = holder.getAdapterPosition();
                    if (current != -1) {
                        SelectAlbumAdapter.this.notifyItemChanged(current, 0);
                    }
                }
            }));
        } else {
            holder.getProgress().setText(TypeMappersKt.formatPercent(item.getProgress()));
            // Only a progress of exactly 1.0 gets the done icon and first colour. Any other
            // non-negative value, such as 0.25, gets the pending icon and the second colour.
            int drawableId = item.getProgress() == 1.0f ? R.drawable.ic_progress_done : R.drawable.ic_progress_pending;
            if (item.getProgress() == 1.0f) {
                holder.getProgress().setTextColor(Color.parseColor("#1FD3E0"));
            } else {
                holder.getProgress().setTextColor(Color.parseColor("#FF5E54"));
            }
            holder.getProgress().setCompoundDrawables(AppUtils.getDrawable(drawableId), null, null, null);
            holder.getProgress().setVisibility(View.VISIBLE);
        }
    }

    @NotNull
    @Override
    public SelectViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        // Reuses layout_quick_copy, whose iv_check view the holder looks up for the selection
        // mark.
        View view = getInflater(parent.getContext()).inflate(R.layout.layout_quick_copy, parent, false);
        return new SelectViewHolder(view);
    }

    @Override
    public void onViewRecycled(@NotNull SelectViewHolder holder) {
        // Disposing here means a query started for the holder's previous item cannot post a rebind
        // after the row has left the screen.
        super.onViewRecycled(holder);
        io.reactivex.disposables.Disposable disposable2 = holder.getDisposable();
        if (disposable2 != null) {
            disposable2.dispose();
        }
    }
}
