/*
 * Lists student albums with a cover, page count, names and an edit-progress percentage, and
 * reports row taps to the OnItemClickListener given to the constructor. Progress loads lazily. A
 * negative progress makes bindProgress query the ElementRelationDao on an IO thread and write the
 * result into the item. It then asks, on the main thread, for a payload 0 rebind, which runs
 * bindProgress again and shows the value. Each holder keeps the Disposable of its pending query,
 * which is disposed on rebind and on recycle, so a result for a row that has moved on does not
 * trigger a rebind.
 */
package com.soldelix.bizalbum.ui.quickcopy.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.model.StudentAlbumItem;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.soldelix.tonot.uibase.adapter.ItemListAdapter;

import com.soldelix.memory.R;
import album.image.AlbumImageLoader;
import album.image.AlbumImageRequest;
import album.storage.AlbumDatabaseManager;
import album.storage.ElementRelationDao;
import app.album.label.TypeMappersKt;
import app.util.AppUtils;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 影集列表，带进度
 */
public final class ProgressAlbumAdapter extends ItemListAdapter<StudentAlbumItem, ProgressAlbumAdapter.ProgressViewHolder> {

    /**
     * Receives the adapter position of each tapped row. It is set once in the constructor.
     */
    private OnItemClickListener listener;
    @NotNull
    public final ElementRelationDao getRepository() {
        return repository;
    }

    /**
     * Fetched from AlbumDatabaseManager at construction and used only inside the background
     * callable of bindProgress.
     */
    private final ElementRelationDao repository;
    /**
     * Cell width for three across: the screen width minus 100 dp, divided by 3. With a 1080 px
     * screen and dpToPx(100) returning 300, this is 260 px.
     */
    private final int itemWidth = (int) ((AppUtils.getScreenWidth() - AppUtils.dpToPx(100)) / 3f);

    public ProgressAlbumAdapter(@NotNull OnItemClickListener listener) {
        super();
        this.listener = listener;
        repository = AlbumDatabaseManager.INSTANCE.getElementRelationDao();
    }

    @Override
    public void onBindViewHolder(@NotNull ProgressViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        StudentAlbumItem item = getItem(position);
        // Multiplying before dividing keeps the aspect ratio. A page 800 wide and 1200 high in a
        // 260 px cell gives 1200 * 260 / 800 = 390.
        float height = (item.getHeight() * itemWidth) / item.getWidth();
        final AlbumImageRequest request = new AlbumImageRequest(holder.getCover(), item.getOrderId(), item.getAlbumId(), item.getSheetId(), item.getPageId(), item.getChildId(), null, null, null, itemWidth, kotlin.math.MathKt.roundToInt(height), null, 2496, null);
        AlbumImageLoader.INSTANCE.display(request, true);
        holder.getPageCount().setText(AppUtils.getFormattedString(R.string.page_count_format, item.getPageCount()));
        holder.getName().setText(item.getChildName());
        holder.getAlbumNameView().setText(item.getAlbumName());
        // Progress is bound last, because it may start an async query that later rebinds this row
        // with payload 0.
        bindProgress(holder, position);
    }

    @Override
    public void onBindViewHolder(@NotNull final ProgressViewHolder holder, final int position, @NotNull List<Object> payloads) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }
        // Payload 0 redraws only the progress. Any other value sets the percent text and reloads
        // the cover, without the visibility, colour and icon handling of bindProgress.
        for (Object obj : payloads) {
            if (Intrinsics.areEqual(obj, 0)) {
                bindProgress(holder, position);
            } else {
                StudentAlbumItem item = getItem(position);
                float height = (item.getHeight() * itemWidth) / item.getWidth();
                holder.getProgressView().setText(TypeMappersKt.formatPercent(item.getProgress()));
                AlbumImageRequest request = new AlbumImageRequest(holder.getCover(), item.getOrderId(), item.getAlbumId(), item.getSheetId(), item.getPageId(), item.getChildId(), null, null, null, itemWidth, kotlin.math.MathKt.roundToInt(height), null, 2496, null);
                AlbumImageLoader.INSTANCE.display(request, true);
            }
        }
    }

    /**
     * 绑定进度
     */
    private void bindProgress(@NotNull final ProgressViewHolder holder, final int position) {
        final StudentAlbumItem item = getItem(position);
        // The holder keeps at most one Disposable from an earlier bind. It is disposed before
        // a new one can be stored, and onViewRecycled does the same.
        io.reactivex.disposables.Disposable disposable = holder.getDisposable();
        if (disposable != null) {
            disposable.dispose();
        }
        // A negative progress marks a value not yet loaded. The label stays hidden while the
        // edited ratio for the item's order is queried.
        if (item.getProgress() < 0) {
            holder.getProgressView().setVisibility(View.GONE);
            Disposable dispos = io.reactivex.Observable.fromCallable(new Callable<Boolean>() {
                @Override
                public final Boolean call() {
                    // Runs on an IO scheduler and writes into the item itself, so the next
                    // bindProgress for it takes the display branch once the stored value is
                    // non-negative.
                    item.setProgress(getRepository().getEditedRatioByOrder(item.getOrderId()));
                    return Boolean.TRUE;
                }
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
                public final void accept(Boolean it) {
                    // This notifies the holder's current adapter position, not the one captured at
                    // bind time.
                    int current = holder.getAdapterPosition();
                    if (current != -1) {
                        ProgressAlbumAdapter.this.notifyItemChanged(current, 0);
                    }
                }
            });
            // Stored so that the next bind or the recycle of this holder can dispose it.
            holder.setDisposable(dispos);
        } else {
            holder.getProgressView().setText(TypeMappersKt.formatPercent(item.getProgress()));
            // Exactly 1 picks the done icon and the first colour. Every other non-negative value,
            // such as 0.5, gets the pending icon and the second colour.
            int drawableId = (item.getProgress() == 1f) ? R.drawable.ic_progress_done : R.drawable.ic_progress_pending;
            if (item.getProgress() == 1f) {
                holder.getProgressView().setTextColor(Color.parseColor("#1FD3E0"));
            } else {
                holder.getProgressView().setTextColor(Color.parseColor("#FF5E54"));
            }
            holder.getProgressView().setCompoundDrawables(AppUtils.getDrawable(drawableId), null, null, null);
            holder.getProgressView().setVisibility(View.VISIBLE);
        }
    }

    @NotNull
    @Override
    public ProgressViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        View view = getInflater(parent.getContext()).inflate(R.layout.layout_quick_copy, parent, false);
        return new ProgressViewHolder(view);
    }

    @Override
    public void onViewRecycled(@NotNull ProgressViewHolder holder) {
        super.onViewRecycled(holder);
        // The holder's Disposable is disposed on recycle, as at the start of bindProgress.
        io.reactivex.disposables.Disposable disposable = holder.getDisposable();
        if (disposable != null) {
            disposable.dispose();
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    @NBSInstrumented
    public final class ProgressViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @NotNull
        private final TextView albumName;
        @NotNull
        private final ImageView cover;
        /**
         * Null until bindProgress starts a query. After that it holds the latest query's
         * Disposable, which may already have completed.
         */
        private io.reactivex.disposables.Disposable disposable;
        @NotNull
        private final TextView name;
        @NotNull
        private final TextView pageCount;
        @NotNull
        private final TextView progress;

        public ProgressViewHolder(@NotNull View v) {
            super(v);
            View findViewById = v.findViewById(R.id.cover);
            this.cover = (ImageView) findViewById;
            View findViewById2 = v.findViewById(R.id.page_count);
            this.pageCount = (TextView) findViewById2;
            View findViewById3 = v.findViewById(R.id.name);
            this.name = (TextView) findViewById3;
            View findViewById4 = v.findViewById(R.id.album_name);
            this.albumName = (TextView) findViewById4;
            View findViewById5 = v.findViewById(R.id.progress);
            this.progress = (TextView) findViewById5;
            this.itemView.setOnClickListener(this);
        }

        @NotNull
        public final TextView getAlbumNameView() {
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
        public final TextView getName() {
            return this.name;
        }

        @NotNull
        public final TextView getPageCount() {
            return this.pageCount;
        }

        @NotNull
        public final TextView getProgressView() {
            return this.progress;
        }

        public final void setDisposable(@Nullable io.reactivex.disposables.Disposable disposable) {
            this.disposable = disposable;
        }

        @Override // android.view.View.OnClickListener
        public void onClick(@NotNull View v) {
            NBSActionInstrumentation.onClickEventEnter(v, this);
            // NO_POSITION: the row is being removed or is not laid out yet, so
            // the click is dropped.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                // The position is read again here, so the listener receives where the row sits at
                // tap time.
                ProgressAlbumAdapter.this.listener.onItemClick(getAdapterPosition());
            }
            NBSActionInstrumentation.onClickEventExit();
        }
    }
}
