/*
 * Binds album layout choices as cover tiles. Each row loads its cover image through the
 * ImageLoader service, and the selected indicator is set from whether the row's position equals
 * the presenter's layout index. A rebind with payloads touches only the indicator, so changing the
 * selected layout can restyle two rows without reloading their covers.
 */
package com.soldelix.growalbum.ui.modifytemplate.binder;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.growalbum.ui.modifytemplate.ModifyTemplatePresenter;

import app.data.local.AlbumLayoutInfo;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.resource2.DrawableRes;
import app.resource2.IdRes;
import app.core.work.LayoutRes;

import java.util.List;

public final class TemplateThreeAdapter extends BaseQuickAdapter<AlbumLayoutInfo, BaseViewHolder> {
    private final ModifyTemplatePresenter mPresenter;

    public TemplateThreeAdapter(List<? extends AlbumLayoutInfo> list, ModifyTemplatePresenter modifyTemplatePresenter) {
        super(LayoutRes.templateThree, (List<AlbumLayoutInfo>) list);
        this.mPresenter = modifyTemplatePresenter;
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, AlbumLayoutInfo albumLayoutInfo) {
        // The service is looked up on every bind; the cover path is the tag, and the placeholder
        // fills the view until the image arrives.
        ImageLoader service = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(albumLayoutInfo.getCoverPath());
        builder.setPlaceholderResId(DrawableRes.coverPlaceholder);
        builder.setTarget(baseViewHolder.getView(IdRes.cover));
        service.display(builder.build());
        baseViewHolder.setGone(IdRes.selectedIndicator, this.mPresenter.getLayoutIndex() == baseViewHolder.getAdapterPosition());
    }

    @Override
    protected void convertPayloads(BaseViewHolder baseViewHolder, AlbumLayoutInfo albumLayoutInfo, List<Object> list) {
        super.convertPayloads(baseViewHolder, albumLayoutInfo, list);
        // Only a non-empty payload list refreshes the indicator here, and this path never reloads
        // the cover.
        if (!list.isEmpty()) {
            baseViewHolder.setGone(IdRes.selectedIndicator, this.mPresenter.getLayoutIndex() == baseViewHolder.getAdapterPosition());
        }
    }
}
