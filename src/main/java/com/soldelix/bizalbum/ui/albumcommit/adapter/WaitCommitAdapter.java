/*
 * Binds wait-commit page items into grid cells. Each cell shows a cover sized to a third of the
 * usable screen width, plus the page count, child name, album name and edit progress. Tapping a
 * cell opens a single-page detail route. The route carries the item's ids and the classId and from
 * values given to the binder. The view holder is an inner class, so its click handler reads those
 * binder fields and the binder's adapter directly.
 */
package com.soldelix.bizalbum.ui.albumcommit.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.soldelix.bizalbum.model.WaitCommitDataItem;
import com.soldelix.libimage.BaseImageView;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import com.soldelix.memory.R;
import album.image.AlbumImageLoader;
import album.image.AlbumImageRequest;
import app.album.label.TypeMappersKt;

import app.util.AppUtils;

import kotlin.math.MathKt;

import me.drakeet.multitype.ItemViewBinder;
import me.drakeet.multitype.MultiTypeAdapter;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public final class WaitCommitAdapter extends ItemViewBinder<WaitCommitDataItem, WaitCommitAdapter.CommitViewHolder> {

    @NotNull
    private final String classId;

    private final int from;
    /**
     * Cell width in pixels, computed once per binder, so a screen width change after construction
     * is not picked up.
     */
    private final int itemWidth;

    public WaitCommitAdapter(@NotNull String classId, int from) {
        this.classId = classId;
        this.from = from;
        // Three columns share the screen width minus 100dp; for example, a 1080px screen at
        // density 3 gives (1080 - 300) / 3 = 260px per cell.
        itemWidth = (int) ((AppUtils.getScreenWidth() - AppUtils.dpToPx(100f)) / 3.0F);
    }


    @Override
    protected void onBindViewHolder(@NotNull CommitViewHolder holder, @NotNull WaitCommitDataItem item, @NotNull List<Object> payloads) {
        // Only full binds reach the two-argument onBindViewHolder through super; a bind that
        // carries payloads leaves the cell as it is.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, item, payloads);
        }
    }


    @Override
    protected void onBindViewHolder(@NotNull CommitViewHolder holder, @NotNull WaitCommitDataItem item) {
        // The height keeps the page's aspect ratio at the fixed cell width: a 1000x1500 page in a
        // 260px cell gives 390.
        float itemHeight = itemWidth * item.getHeight() / item.getWidth();
        // The request addresses the image by order, album, sheet, page and child ids, and asks for
        // exactly itemWidth by the rounded height.
        AlbumImageRequest request = new AlbumImageRequest(
                holder.getCover(),
                item.getOrderId(),
                item.getAlbumId(),
                item.getSheetId(),
                item.getPageId(),
                item.getChildId(),
                null,
                null,
                null,
                itemWidth,
                MathKt.roundToInt(itemHeight),
                null,
                2496,
                null
        );
        AlbumImageLoader.INSTANCE.display(request, true);

        holder.getPageCountView().setText(AppUtils.getFormattedString(R.string.album_page_count, item.getPageCount()));
        holder.getNameView().setText(item.getChildName());
        holder.getAlbumNameView().setText(item.getAlbumName());
        holder.getProgressView().setText(TypeMappersKt.formatPercent(item.getProgress()));
    }


    @NotNull
    @Override
    protected CommitViewHolder onCreateViewHolder(@NotNull LayoutInflater inflater, @NotNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.album_item_album_commit, parent, false);
        return new CommitViewHolder(view);
    }

    /**
     * Not static, so each holder can reach the enclosing binder's classId, from and getAdapter.
     */
    public final class CommitViewHolder extends RecyclerView.ViewHolder {

        private BaseImageView cover;
        private TextView albumNameView;
        private TextView nameView;
        private TextView pageCountView;
        private TextView progressView;

        public final BaseImageView getCover() {
            return cover;

        }

        public final TextView getAlbumNameView() {
            return albumNameView;
        }

        public final TextView getNameView() {
            return nameView;
        }

        public final TextView getPageCountView() {
            return pageCountView;
        }

        public final TextView getProgressView() {
            return progressView;
        }

        /**
         * Child views are looked up once here and cast to their expected types; a layout without
         * one of these ids leaves that field null, and a view of the wrong type fails the cast.
         */
        public CommitViewHolder(final View itemView) {
            super(itemView);
            View findViewById = itemView.findViewById(R.id.cover);
            this.cover = (BaseImageView) findViewById;
            View findViewById2 = itemView.findViewById(R.id.page_count);
            this.pageCountView = (TextView) findViewById2;
            View findViewById3 = itemView.findViewById(R.id.name);
            this.nameView = (TextView) findViewById3;
            View findViewById4 = itemView.findViewById(R.id.tv_album_name);
            this.albumNameView = (TextView) findViewById4;
            View findViewById5 = itemView.findViewById(R.id.progress);
            this.progressView = (TextView) findViewById5;
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    openSingleDetail();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }

        private final void openSingleDetail() {
            int position = getAdapterPosition();
            // The holder has no adapter position at the moment, so the tap is ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The item is read back from the adapter at click time rather than kept in the holder,
            // so the tap always uses whatever currently sits at that position.
            MultiTypeAdapter adapter = getAdapter();
            Object o = adapter.getItems().get(position);
            // The adapter can hold other item types, so only wait-commit items navigate and any
            // other type does nothing.
            if (o instanceof WaitCommitDataItem) {
                // The edit_or_save mode depends on where the page was opened from.
                int editOrSave = from == 6 ? 3 : 1;
                // A from value of 6 sends edit_or_save 3 and any other value sends 1; the ids come
                // from the tapped item, while classId and from pass through unchanged.
                ARouter.getInstance()
                        .build("/album/singleDetail")
                        .withString("child_id", ((WaitCommitDataItem) o).getChildId())
                        .withString("album_id", ((WaitCommitDataItem) o).getAlbumId())
                        .withString("order_id", ((WaitCommitDataItem) o).getOrderId())
                        .withString("classId", classId)
                        .withInt("from", from)
                        .withInt("edit_or_save", editOrSave)
                        .navigation();
            }
        }
    }
}
