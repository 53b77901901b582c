/*
 * Shows people as cells with an avatar, a check icon and a name. The adapter creates its own empty
 * selectedItems list, and the check icon reflects membership in it. Callers change the list
 * through getSelectedItems and then notify rows with any payload, so convertPayloads redraws just
 * the icon.
 */
package com.soldelix.bizteacher.adapter;

import android.text.TextUtils;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.model.NewPublishAvatarItem;
import com.soldelix.tonot.common.utils.CollectionUtils;

import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Intro:
 * 用户选择适配器
 */
public class UploadPersonAdapter extends BaseQuickAdapter<NewPublishAvatarItem, BaseViewHolder> {

    private List<NewPublishAvatarItem> selectedItems;

    public UploadPersonAdapter(List<NewPublishAvatarItem> data) {
        super(ResourceIds.uploadPersonLayout, data);
        selectedItems = new ArrayList<>();
    }

    @Override
    protected void convert(BaseViewHolder helper, NewPublishAvatarItem item) {
        // Both views are made visible on every bind, whatever a recycled cell last showed.
        helper.setGone(IdRes.selectIcon, true);
        helper.setGone(IdRes.coverImage, true);
        ImageView selectIcon = (ImageView)helper.getView(IdRes.selectIcon);
        // contains relies on NewPublishAvatarItem's equals.
        if(selectedItems.contains(item)) {
            selectIcon.setImageResource(DrawableIds.checkedIcon);
        }
        else {
            selectIcon.setImageResource(DrawableIds.uncheckedIcon);
        }

        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder options = new DisplayOptions.Builder();
        // The avatar path is the load tag, shown with a placeholder and corners rounded to radius
        // 10.
        options.setTag(item.getPath());
        options.setPlaceholderResId(DrawableIds.photoPlaceholder);
        ImageDisplayOptions displayOptions = new ImageDisplayOptions();
        displayOptions.setRadius(10.0f);
        options.setTransformation(displayOptions);
        options.setTarget(helper.getView(IdRes.coverImage));
        imageLoader.display(options.build());

        helper.setText(IdRes.nameText, TextUtils.isEmpty(item.getName()) ? "" : item.getName());
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, NewPublishAvatarItem item, List<Object> payloads) {
        super.convertPayloads(helper, item, payloads);
        // The payload's contents are not inspected; any non-empty list refreshes the icon.
        if (!CollectionUtils.isEmpty(payloads)) {
            ImageView selectIcon = (ImageView)helper.getView(IdRes.selectIcon);
            if(selectedItems.contains(item)) {
                selectIcon.setImageResource(DrawableIds.checkedIcon);
            } else {
                selectIcon.setImageResource(DrawableIds.uncheckedIcon);
            }
        }
    }

    /**
     * Returns the live list, not a copy, and the icons follow it once rows are notified.
     */
    public List<NewPublishAvatarItem> getSelectedItems() {
        return selectedItems;
    }
}
