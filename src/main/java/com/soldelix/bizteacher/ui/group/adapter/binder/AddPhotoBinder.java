/*
 * Renders the "add photo" cell of a multitype list. Each AddPhotoItem becomes an item_add_photo
 * view, and the shared ImageLoader service fills its image with the ic_add_photo drawable,
 * cropped. The item carries no data, so every bound cell looks the same.
 */
package com.soldelix.bizteacher.ui.group.adapter.binder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;

import com.soldelix.bizteacher.ui.group.adapter.item.AddPhotoItem;

import me.drakeet.multitype.ItemViewBinder;

public class AddPhotoBinder extends ItemViewBinder<AddPhotoItem, AddPhotoBinder.ViewHolder> {
    /**
     * Looked up from ServiceManager once, when the binder is constructed, and reused for every
     * bind.
     */
    private ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);

    @Override
    protected void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    protected void onViewDetachedFromWindow(ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Caches the iv_image view so each bind does not search the view tree again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        public ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(IdRes.iv_image);
        }
    }

    @Override
    protected ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new ViewHolder(inflater.inflate(ResourceIds.item_add_photo, parent, false));
    }
    /**
     * The drawable id is passed as the tag, which is the loader's source. Cropping and the target
     * view are set on the same builder before display is called.
     */
    @Override
    protected void onBindViewHolder(ViewHolder h, AddPhotoItem member) {
            DisplayOptions.Builder imageBuilder = new DisplayOptions.Builder();
            imageBuilder.setTag(DrawableIds.ic_add_photo);
            imageBuilder.setCropped(true);
            imageBuilder.setTarget(h.image);
            imageLoader.display(imageBuilder.build());
    }
}
