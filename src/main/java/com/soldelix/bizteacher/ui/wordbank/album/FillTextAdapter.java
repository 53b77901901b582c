/*
 * Binds word bank items to item_word_album rows: the child name, the script text, click listeners
 * on the upload and word views, and an avatar. An item with a path has that image shown through
 * the image loader service, with a placeholder. An item without a path gets an ImageLoadTask
 * posted to the avatar view, which builds the image from the item itself. A partial bind with
 * payload 101 only rewrites the script text.
 */
package com.soldelix.bizteacher.ui.wordbank.album;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.model.WordBankItem;
import com.soldelix.libimage.BaseImageView;

import app.resource.IdRes;
import app.resource.ColorIds;
import app.core.resource.LayoutIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class FillTextAdapter extends BaseQuickAdapter<WordBankItem, BaseViewHolder> {
    public FillTextAdapter(List<? extends WordBankItem> data) {
        super(LayoutIds.item_word_album, (List<WordBankItem>) data);
    }

    @Override
    protected void convert(BaseViewHolder helper, WordBankItem item) {
        BaseImageView avatar = helper.getView(IdRes.iv_avatar);
        helper.setText(IdRes.tv_child_name, item.getChildName());
        helper.setText(IdRes.tv_word, item.getScript());
        // These clicks are reported through the base adapter's child-click listener rather than as
        // whole-row clicks.
        helper.addOnClickListener(IdRes.tv_upload);
        helper.addOnClickListener(IdRes.tv_word);

        // 没有图片路径时，在视图就绪后按条目生成图片
        if (item.getPath() == null || item.getPath().length() == 0) {
            avatar.post(new ImageLoadTask(item, avatar));
        } else {
            ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder builder = new DisplayOptions.Builder();
            // The path doubles as the load tag for this display request.
            builder.setTag(item.getPath());
            builder.setPlaceholderResId(ColorIds.avatar_placeholder);
            builder.setTarget(avatar);
            imageLoader.display(builder.build());
        }
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper,
                                   WordBankItem item,
                                   List<Object> payloads) {
        super.convertPayloads(helper, item, payloads);
        // With no payloads there is nothing partial to apply.
        if (payloads.isEmpty()) {
            return;
        }

        Iterator<Object> it = payloads.iterator();
        // payload 101 只刷新文字
        while (it.hasNext()) {
            if (Objects.equals(it.next(), 101)) {
                helper.setText(IdRes.tv_word, item.getScript());
            }
        }
    }

}
