/*
 * Binds ChoosePathItem rows, each with a check mark, album name, path and avatar, against a
 * selection list it shares with its caller. The caller changes the selection through
 * getSelectedItems and then notifies rows with a payload, so convertPayloads redraws only the
 * check mark, while convert redraws the whole row.
 */
package com.soldelix.appcommon.ui.path;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizgroup.model.ChoosePathItem;
import com.soldelix.tonot.common.utils.CollectionUtils;

import app.util.AppUtils;
import app.ui.res.DrawableRes;
import app.ui.res.LayoutRes;
import app.ui.res.ViewIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;

import java.util.List;

public class ChooseAlbumAdapter extends BaseQuickAdapter<ChoosePathItem, BaseViewHolder> {
    /**
     * Membership is tested with contains, so it depends on ChoosePathItem's equality.
     */
    private List<ChoosePathItem> selectedItems;
    private int iconSize;

    public ChooseAlbumAdapter(List<ChoosePathItem> data, List<ChoosePathItem> selectedItems) {
        super(LayoutRes.item_choose_album, data);
        this.selectedItems = selectedItems;
        // 60 dp is converted to pixels once and used as both the width and height of each avatar
        // request.
        iconSize = AppUtils.dpToPx(60.0F);
    }

    @Override
    protected void convert(BaseViewHolder holder, ChoosePathItem item) {
        if (selectedItems.contains(item)) {
            holder.setImageResource(ViewIds.iv_check, DrawableRes.ic_checked);
        } else {
            holder.setImageResource(ViewIds.iv_check, DrawableRes.ic_unchecked);
        }

        holder.setText(ViewIds.tv_album_name, item.getName());
        holder.setText(ViewIds.tv_path, item.getPathName());
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder options = new DisplayOptions.Builder();
        // The item's avatar value is passed as the tag; the loader draws it into the row's avatar
        // view at the square icon size.
        options.setTag(item.getAvatar());
        options.setWidth(iconSize);
        options.setHeight(iconSize);
        options.setTarget(holder.getView(ViewIds.iv_avatar));
        imageLoader.display(options.build());
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, ChoosePathItem item, List<Object> payloads) {
        super.convertPayloads(helper, item, payloads);
        // Only a non-empty payload list triggers the check mark refresh here.
        if (!CollectionUtils.isEmpty(payloads)) {
            if (selectedItems.contains(item)) {
                helper.setImageResource(ViewIds.iv_check, DrawableRes.ic_checked);
            } else {
                helper.setImageResource(ViewIds.iv_check, DrawableRes.ic_unchecked);
            }
        }
    }

    /**
     * Returns the field itself, so changes callers make through it are what convert and
     * convertPayloads read next.
     */
    public List<ChoosePathItem> getSelectedItems() {
        return selectedItems;
    }
}
