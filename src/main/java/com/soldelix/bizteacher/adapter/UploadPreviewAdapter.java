/*
 * Shows each PhotoInfo's thumbnail in the cover view through the ImageLoader service. FIT_CENTER
 * scaling fits the whole image inside the view without cropping.
 */
package com.soldelix.bizteacher.adapter;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizgroup.storage.PhotoInfo;

import app.resource.IdRes;
import app.resource.ResourceIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;

import java.util.List;

/**
 * Intro:
 * 预览列表适配器
 */
public class UploadPreviewAdapter extends BaseQuickAdapter<PhotoInfo, BaseViewHolder> {

    public UploadPreviewAdapter(List<PhotoInfo> data) {
        super(ResourceIds.uploadPreviewLayout, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, PhotoInfo item) {
        // Only the tag, scale type and target are set on the options; there is no placeholder or
        // corner rounding.
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder options = new DisplayOptions.Builder();
        options.setTag(item.getThumb());
        options.setScaleType(ImageView.ScaleType.FIT_CENTER);
        options.setTarget(helper.getView(IdRes.coverImage));
        imageLoader.display(options.build());
    }
}
