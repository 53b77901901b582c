/*
 * Binds album entries into cells that show a cover image and a text label, both produced by
 * MixManager from the entry's timestamp and count. GroupItemBinder registers it for each group's
 * album list. A tap on a cell hands the view and its entry to
 * GalleryPresenter.openMixEditFromItem.
 */
package com.soldelix.bizteacher.ui.gallery.binder;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resource.IdRes;
import app.resource.ResourceIds;
import app.album.mix.MixManager;

import com.soldelix.bizteacher.ui.gallery.GalleryPresenter;
import com.soldelix.bizteacher.ui.gallery.item.AlbumEntry;
import com.soldelix.libimage.BaseImageView;

public class AlbumItemBinder extends me.drakeet.multitype.ItemViewBinder<AlbumEntry, AlbumItemBinder.AlbumViewHolder> {

    private GalleryPresenter presenter;

    public AlbumItemBinder(GalleryPresenter presenter) {
        this.presenter = presenter;
    }

    private void bindLabel(AlbumViewHolder holder, AlbumEntry entry) {
        String label = MixManager.getInstance().getPageLabel(entry.timestamp, entry.count);
        // An empty or null label is made INVISIBLE rather than GONE, so the cell keeps the space
        // the label takes.
        if (TextUtils.isEmpty(label)) {
            holder.label.setVisibility(View.INVISIBLE);
        } else {
            holder.label.setVisibility(View.VISIBLE);
            holder.label.setText(label);
        }
    }

    @Override
    protected void onBindViewHolder(AlbumViewHolder holder, AlbumEntry entry) {
        if (entry.checked || entry.expanded) {
        }
        // The cover is redrawn on every bind, because a recycled holder still shows the previous
        // entry's page.
        MixManager.getInstance().renderPage(entry.timestamp, holder.cover, entry.count);
        bindLabel(holder, entry);
    }

    @Override
    protected AlbumViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View itemView = inflater.inflate(ResourceIds.item_album_entry, parent, false);
        return new AlbumViewHolder(itemView);
    }

    class AlbumViewHolder extends RecyclerView.ViewHolder {
        private BaseImageView cover;
        private TextView label;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(IdRes.image);
            label = itemView.findViewById(IdRes.label);
            itemView.setOnClickListener(this::onItemClick);
        }

        private AlbumEntry getItem() {
            int adapterPosition = getAdapterPosition();
            // NO_POSITION comes back when the holder was removed or adapter changes are still
            // pending, and the null result makes the click handler ignore the tap.
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return null;
            }
            // The adapter position indexes straight into the adapter's item list, and the cast
            // matches the AlbumEntry type this binder is declared for.
            AlbumEntry item = (AlbumEntry) AlbumItemBinder.this.getAdapter().getItems().get(adapterPosition);
            return item;
        }
        private void onItemClick(View v) {
            AlbumEntry entry = getItem();
            if (entry == null) {
                return;
            }
            AlbumItemBinder.this.presenter.openMixEditFromItem(v, entry);
        }
    }
}
