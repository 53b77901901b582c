/*
 * Binds CheckAlbumItem rows to a list layout: a name with a fallback when empty, then either an
 * extra view or a rounded avatar image depending on mode, a class tag and a check icon. Selection
 * is held in checkedItems, and callers reach that list through getCheckedItems. convert draws the
 * whole row, while convertPayloads redraws only the check icon, so a selection change can refresh
 * a row without reloading its image. convert reads mode on every bind, so rows bound before a
 * setMode call keep the old layout until they are bound again.
 */
package com.soldelix.bizalbum.adapter;

import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizgroup.BizResources;
import com.soldelix.bizgroup.LayoutRes;
import com.soldelix.bizgroup.StringRes;
import com.soldelix.bizgroup.ViewIdRes;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.model.CheckAlbumItem;
import com.soldelix.libimage.BaseImageView;

import app.util.AppUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

import java.util.ArrayList;
import java.util.List;

public final class CheckAlbumAdapter extends BaseQuickAdapter<CheckAlbumItem, BaseViewHolder> {

    /**
     * Display mode read by convert, 0 by default, which takes the avatar branch; values 2 and 4
     * skip the avatar, and 100 switches the class tag and check view.
     */
    private int mode;
    /**
     * Selected items, matched with equals in updateCheckImage; getCheckedItems returns this same
     * list, so a caller adding or removing items changes which icon the next bind shows.
     */
    private ArrayList<CheckAlbumItem> checkedItems;

    public CheckAlbumAdapter(List<? extends CheckAlbumItem> data) {
        super(LayoutRes.checkAlbumItem, (List<CheckAlbumItem>) data);
        this.checkedItems = new ArrayList();
    }

    /**
     * Chooses the icon by membership in checkedItems, which is a linear scan of that list.
     */
    private final void updateCheckImage(BaseViewHolder baseViewHolder, CheckAlbumItem checkAlbumItem) {
        if (this.checkedItems.contains(checkAlbumItem)) {
            baseViewHolder.setImageResource(ViewIdRes.checkView, BizResources.checkedIcon);
        } else {
            baseViewHolder.setImageResource(ViewIdRes.checkView, BizResources.uncheckedIcon);
        }
    }

    public final ArrayList<CheckAlbumItem> getCheckedItems() {
        return this.checkedItems;
    }

    @Override
    protected void convert(BaseViewHolder helper, CheckAlbumItem item) {
        // TextUtils.isEmpty treats null and "" alike, so both show the unnamed string.
        helper.setText(ViewIdRes.nameView, TextUtils.isEmpty(item.getName()) ? AppUtils.getString(StringRes.unnamedText) : item.getName());
        // In this BaseViewHolder, setGone(id, true) shows a view and false sets it GONE; modes 2
        // and 4 show extraView, hide the avatar and load no image.
        if (this.mode == 2 || this.mode == 4) {
            helper.setGone(ViewIdRes.extraView, true);
            helper.setGone(ViewIdRes.avatar, false);
        } else {
            helper.setGone(ViewIdRes.avatar, true);
            helper.setGone(ViewIdRes.extraView, false);
            PhotoInfo photoInfo = item.getPhotoInfo();
            // Photo info takes priority over the item's own path: if photo info exists but its
            // path is null, imagePath stays "" even when item.getPath() is set.
            String imagePath = "";
            if (photoInfo == null) {
                String itemPath = item.getPath();
                if (itemPath != null) {
                    imagePath = itemPath;
                }
            } else {
                PhotoInfo itemPhotoInfo = item.getPhotoInfo();
                String photoPath = itemPhotoInfo.getPath();
                if (photoPath != null) {
                    imagePath = photoPath;
                }
            }
            // this group id shows the default avatar instead of a loaded image
            if (item.getGroupId() == 2147483646) {
                BaseImageView baseImageView = (BaseImageView) helper.getView(ViewIdRes.avatar);
                baseImageView.setBackgroundResource(BizResources.avatarPlaceholder);
                baseImageView.setImageResource(BizResources.avatarDefault);
            } else {
                // The loader is looked up on each bind; imagePath goes in only as the tag, with a
                // placeholder, a 10f corner radius and the avatar view as target.
                ImageLoader service = ServiceManager.getInstance().getService(ImageLoader.class);
                ImageLoader imageLoader = (ImageLoader) service;
                DisplayOptions.Builder builder = new DisplayOptions.Builder();
                builder.setTag(imagePath);
                builder.setPlaceholderResId(BizResources.avatarPlaceholder);
                ImageDisplayOptions imageDisplayOptions = new ImageDisplayOptions();
                imageDisplayOptions.setRadius(10.0f);
                builder.setTransformation(imageDisplayOptions);
                builder.setTarget(helper.getView(ViewIdRes.avatar));
                imageLoader.load(builder.build());
            }
        }
        // Mode 100 hides the class tag and shows the check view; every other mode shows the tag
        // only for class items and hides the check view.
        if (this.mode == 100) {
            helper.setGone(ViewIdRes.classTag, false);
            helper.setGone(ViewIdRes.checkView, true);
        } else {
            helper.setGone(ViewIdRes.classTag, item.isClass());
            helper.setGone(ViewIdRes.checkView, false);
        }
        // The icon is set on every bind so a recycled holder never keeps the previous row's check
        // state.
        updateCheckImage(helper, item);
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, CheckAlbumItem item, List<Object> payloads) {
        super.convertPayloads(helper, item, payloads);
        // Any non-empty payload, whatever it contains, refreshes only the check icon; with no
        // payloads nothing more is done here.
        if (!payloads.isEmpty()) {
            updateCheckImage(helper, item);
        }
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }
}
