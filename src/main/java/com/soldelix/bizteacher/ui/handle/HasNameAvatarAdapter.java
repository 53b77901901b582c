/*
 * Binds HandleNameItem rows to a rounded cover image and a nickname, and lets the row's action
 * icon report its clicks as child clicks.
 */
package com.soldelix.bizteacher.ui.handle;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.model.HandleNameItem;

import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import app.resource.IdRes;
import app.resource.ResourceIds;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class HasNameAvatarAdapter extends BaseQuickAdapter<HandleNameItem, BaseViewHolder> {

    public HasNameAvatarAdapter(List<? extends HandleNameItem> data) {
        super(ResourceIds.item_has_name_avatar, (List<HandleNameItem>) data);
        Intrinsics.checkParameterIsNotNull(data, "data");
    }

    @Override
    protected void convert(BaseViewHolder helper, HandleNameItem item) {
        Intrinsics.checkParameterIsNotNull(helper, "helper");
        Intrinsics.checkParameterIsNotNull(item, "item");
        ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(item.getCoverPath());
        ImageDisplayOptions displayOptions = new ImageDisplayOptions();
        // Covers here use a radius of 7 and no error drawable.
        displayOptions.setRadius(7.0f);
        builder.setTransformation(displayOptions);
        builder.setTarget(helper.getView(IdRes.avatar));
        loader.display(builder.build());
        int handle = IdRes.tv_name;
        String nickName = item.getNickName();
        if (nickName == null) {
            // A null nickname becomes an empty label.
            nickName = "";
        }
        helper.setText(handle, nickName);
        // Registers the action icon so the adapter's child-click listener receives its taps, not
        // the row's click listener.
        helper.addOnClickListener(IdRes.iv_action);
    }
}
