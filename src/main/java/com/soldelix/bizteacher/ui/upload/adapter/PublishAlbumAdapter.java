/*
 * Binds each PublishAlbumItem in a multitype RecyclerView list to a single image cell. Every bind
 * first clears the old bitmap. After the view's next layout pass it builds an AlbumImageRequest
 * sized to the view and hands it to the shared AlbumImageLoader.
 */
package com.soldelix.bizteacher.ui.upload.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.PublishAlbumItem;
import com.soldelix.libimage.BaseImageView;

import album.image.AlbumImageLoader;
import album.image.AlbumImageRequest;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.service.image.options.ImageDisplayOptions;

import me.drakeet.multitype.ItemViewBinder;

public class PublishAlbumAdapter extends ItemViewBinder<PublishAlbumItem, PublishAlbumAdapter.AlbumImageHolder> {

    @Override
    protected AlbumImageHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View contentView = inflater.inflate(ResourceIds.item_publish_album, parent, false);
        return new AlbumImageHolder(contentView);
    }

    @Override
    protected void onBindViewHolder(AlbumImageHolder holder, PublishAlbumItem dataItem) {
        // Clearing first stops a recycled cell from showing the previous item's picture while the
        // posted request waits for layout and loading.
        holder.image.setImageBitmap(null);
        // Wait for layout so the view's measured size is known
        holder.image.post(() -> {
            AlbumImageRequest request = create(holder.image, dataItem);
            AlbumImageLoader.INSTANCE.display(request, true);
        });
    }

    private AlbumImageRequest create(BaseImageView view, PublishAlbumItem album) {
        // A radius of 0 draws the album image with square corners.
        ImageDisplayOptions options = new ImageDisplayOptions();
        options.setCornerRadius(0f);
        // The request is keyed by the album, sheet and page ids and sized to the view's current
        // width and height, which the posted call in onBindViewHolder has waited for.
        AlbumImageRequest request = new AlbumImageRequest(view, "", album.getAlbumId(), album.getSheetId(), album.getPageId()
                , "", "", "", null, view.getWidth(), view.getHeight(), options);
        request.setDiff(album.getDiff());
        return request;
    }

    static class AlbumImageHolder extends RecyclerView.ViewHolder {
        private BaseImageView image;

        AlbumImageHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(IdRes.iv_image);
        }
    }
}
