/*
 * Binds each URL string to a grid cell's image view through the app's ImageLoader service. Each
 * image is drawn with 6-unit rounded corners and a placeholder drawable.
 */
package com.soldelix.bizteacher.ui.unrecognized.PhotoTransferNew;

import android.annotation.SuppressLint;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public final class PhotoTransferNamePhotoAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

    public PhotoTransferNamePhotoAdapter(@Nullable List<String> data) {
        super(ResourceIds.item_photo_transfer_name_photo, data);
    }

    @Override
    @SuppressLint("CheckResult")
    protected void convert(@NotNull BaseViewHolder helper, @Nullable String photoUrl) {
        // The loader service is looked up on every bind, not cached in the adapter.
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder displayOptionBuild = new DisplayOptions.Builder();
        // The URL is passed as the tag, and no other source is set on the builder in this method.
        displayOptionBuild.setTag(photoUrl);
        ImageDisplayOptions options =new ImageDisplayOptions();
        options.setRadius(6.0F);
        displayOptionBuild.setTransformation(options);
        displayOptionBuild.setPlaceholderResId(DrawableIds.photo_placeholder);
        displayOptionBuild.setTarget(helper.getView(IdRes.iv_photo));
        imageLoader.load(displayOptionBuild.build());
    }
}
