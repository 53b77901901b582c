/*
 * Binds a GalleryState into a presenter header row whose display is handled by
 * GroupHeaderViewHolder, which is built with the GalleryPresenter given to this binder. The holder
 * looks up its group data in the adapter's items by its current position. Every bind, with or
 * without payloads, is a full bind through the holder's bind method.
 */
package com.soldelix.bizteacher.ui.gallery.binder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.ui.gallery.GalleryPresenter;
import com.soldelix.bizteacher.ui.gallery.item.GalleryState;

import app.resource.ResourceIds;
import me.drakeet.multitype.ItemViewBinder;

import java.util.List;

public class PresenterBinder extends ItemViewBinder<GalleryState, PresenterBinder.PresenterViewHolder> {

    private GalleryPresenter presenter;

    public PresenterBinder(GalleryPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Inner, not static, so getGroupData can read this binder's adapter items.
     */
    class PresenterViewHolder extends GroupHeaderViewHolder {
        public PresenterViewHolder(View view, GalleryPresenter presenter) {
            super(view, presenter);
        }

        @Override
        public GalleryState getGroupData() {
            // Returns null when the holder has no adapter position, such as after its item is
            // removed.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return null;
            } else {
                return (GalleryState) PresenterBinder.this.getAdapter().getItems().get(position);
            }
        }
    }

    @Override
    protected void onBindViewHolder(PresenterViewHolder viewHolder, GalleryState item) {
        viewHolder.bind(item);
    }

    @Override
    protected void onBindViewHolder(PresenterViewHolder helper, GalleryState item, List<Object> payloads) {
        // 不区分payloads，直接全量绑定
        onBindViewHolder(helper, item);
    }

    @Override
    protected PresenterViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(ResourceIds.item_gallery_presenter, parent, false);
        return new PresenterViewHolder(view, presenter);
    }

}
