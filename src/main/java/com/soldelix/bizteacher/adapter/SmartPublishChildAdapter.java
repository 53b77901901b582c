/*
 * Fills photo cells for one smart-publish group; cell size assumes three per row. An item without
 * photo info renders as an add button. Any other item shows a rounded thumbnail and a check icon
 * whose state is membership in selectedItems, a list passed in by the caller and only read here.
 * Taps on the add button, check icon and cover are registered as child clicks for the owning
 * adapter to handle. After the owner changes the selection it notifies with a payload, and
 * convertPayloads then redraws just the check icon.
 */
package com.soldelix.bizteacher.adapter;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.tonot.common.utils.CollectionUtils;

import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import app.util.AppUtils;

import java.util.List;

/**
 * Intro:
 * 智能发布适配器
 */
public class SmartPublishChildAdapter extends BaseQuickAdapter<PhotoFeatureItem, BaseViewHolder> {

    private List<PhotoFeatureItem> selectedItems;
    private int imageSize;

    public SmartPublishChildAdapter(List<PhotoFeatureItem> data, List<PhotoFeatureItem> selectedItems) {
        super(ResourceIds.childLayout, data);
        this.selectedItems = selectedItems;
        // Screen width minus 54dp, split into three. For example, a 1080px screen at density 3
        // gives (1080 - 162) / 3 = 306px.
        imageSize = (AppUtils.getScreenWidth() - AppUtils.dpToPx(54.0f))/3;
    }

    @Override
    protected void convert(BaseViewHolder helper, PhotoFeatureItem item) {
        // 没有照片信息时显示添加按钮
        if(item.getPhotoInfo() == null) {
            // A true second argument makes the view visible and false hides it. Both branches set
            // all three views, so a recycled cell never keeps the other layout.
            helper.setGone(IdRes.selectIcon, false);
            helper.setGone(IdRes.coverImage, false);
            helper.setGone(IdRes.addImage, true);
            helper.addOnClickListener(IdRes.addImage);
            helper.setBackgroundRes(IdRes.addImage, DrawableIds.addImageBackground);
        }
        else {
            helper.setGone(IdRes.selectIcon, true);
            helper.setGone(IdRes.coverImage, true);
            helper.setGone(IdRes.addImage, false);
            ImageView selectIcon = (ImageView)helper.getView(IdRes.selectIcon);
            // The check icon and cover both report as child clicks, and the owner tells them apart
            // by view id.
            helper.addOnClickListener(IdRes.selectIcon);
            helper.addOnClickListener(IdRes.coverImage);
            if(selectedItems.contains(item)) {
                selectIcon.setImageResource(DrawableIds.checkedIcon);
            }
            else {
                selectIcon.setImageResource(DrawableIds.uncheckedIcon);
            }

            ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder options = new DisplayOptions.Builder();
            options.setTag(item.getPhotoInfo().getThumb());
            options.setPlaceholderResId(DrawableIds.photoPlaceholder);
            ImageDisplayOptions displayOptions = new ImageDisplayOptions();
            displayOptions.setRadius(3.0f);
            options.setTransformation(displayOptions);
            // The requested size is the cell width divided by 1.3, truncated: 306 / 1.3 gives
            // 235px for both sides.
            options.setHeight((int)(imageSize/1.3f));
            options.setWidth((int)(imageSize / 1.3f));
            options.setTarget(helper.getView(IdRes.coverImage));
            imageLoader.display(options.build());
        }
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, PhotoFeatureItem item, List<Object> payloads) {
        super.convertPayloads(helper, item, payloads);
        // Any non-empty payload triggers only the icon refresh; the thumbnail is not reloaded.
        if (!CollectionUtils.isEmpty(payloads)) {
            ImageView selectIcon = (ImageView)helper.getView(IdRes.selectIcon);
            if(selectedItems.contains(item)) {
                selectIcon.setImageResource(DrawableIds.checkedIcon);
            } else {
                selectIcon.setImageResource(DrawableIds.uncheckedIcon);
            }
        }
    }
}
