/*
 * Binds album groups into a list row each, showing the name and an optional material label, and
 * highlights the one group whose unique id is selected. Whenever the data has items the selected
 * id is kept non-empty: construction and setData fall back to the first item's id, and setData
 * keeps a requested id only if some item carries it. setSelectedId refreshes every row with a
 * payload, so rows only restyle rather than rebind their text.
 */
package com.soldelix.bizteacher.ui.mix.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.model.AlbumGroupItem;
import com.soldelix.tonot.common.utils.CollectionUtils;

import app.util.AppUtils;
import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;

import java.util.List;

public class AlbumGroupAdapter extends BaseQuickAdapter<AlbumGroupItem, BaseViewHolder> {

    /**
     * Payload marker; convertPayloads treats any non-empty payload list as a selection-only
     * update.
     */
    private static final Integer PAYLOAD_SELECTION = 1;
    /**
     * 选中的分组id
     */
    private String selectedId = "";

    public AlbumGroupAdapter(List<AlbumGroupItem> data) {
        super(ResourceIds.item_album_group, data);
        ensureSelection();
    }

    private boolean isSelectedItem(AlbumGroupItem item) {
        // Matching is by unique id, so every item sharing the selected id is highlighted.
        return item.getUniqueId().equals(selectedId);
    }


    /**
     * 确保选中一项
     */
    private void ensureSelection() {
        List<AlbumGroupItem> data = getData();
        // Fills only an empty id so an existing choice is kept; with no data the id stays empty.
        if (TextUtils.isEmpty(selectedId)
                && !CollectionUtils.isEmpty(data)) {
            selectedId = data.get(0).getUniqueId();
        }
    }

    /**
     * 对分组名称进行绑定
     */
    private void bindName(BaseViewHolder holder, AlbumGroupItem item) {
        TextView tvName = holder.getView(IdRes.tv_album_name);
        TextView tvMaterial = holder.getView(IdRes.tv_album_material);
        tvName.setText(item.getAlbumName());
        if (!TextUtils.isEmpty(item.getAlbumMaterial())) {
            if (tvMaterial.getVisibility() != View.VISIBLE) {
                tvMaterial.setVisibility(View.VISIBLE);
            }
            tvMaterial.setText(item.getAlbumMaterial());
        } else {
            // GONE rather than INVISIBLE, so a row without material text takes no space for the
            // label.
            tvMaterial.setVisibility(View.GONE);
        }
    }

    /**
     * 根据是否选中修改颜色和样式
     */
    private void updateSelectionState(BaseViewHolder holder, AlbumGroupItem item) {
        TextView tvName = holder.getView(IdRes.tv_album_name);
        TextView tvMaterial = holder.getView(IdRes.tv_album_material);
        // Both branches set all three attributes so a recycled row does not keep the previous
        // item's style.
        if (isSelectedItem(item)) {
            tvName.setTextColor(AppUtils.getColor(ColorIds.album_group_selected));
            tvMaterial.setTextColor(AppUtils.getColor(ColorIds.album_material_selected));
            tvMaterial.setBackgroundResource(DrawableIds.bg_album_material_selected);
        } else {
            tvName.setTextColor(AppUtils.getColor(ColorIds.album_group_normal));
            tvMaterial.setTextColor(AppUtils.getColor(ColorIds.album_group_normal));
            tvMaterial.setBackgroundResource(DrawableIds.bg_album_material_normal);
        }
    }


    @Override
    protected void convert(BaseViewHolder holder, AlbumGroupItem item) {
        bindName(holder, item);
        updateSelectionState(holder, item);
    }

    @Override
    protected void convertPayloads(BaseViewHolder holder, AlbumGroupItem item, List<Object> payloads) {
        // No payload means a full bind of name and style.
        if (payloads.size() <= 0) {
            convert(holder, item);
        } else {
            updateSelectionState(holder, item);
        }
    }

    public String getUniqueIdAt(int pos) {
        AlbumGroupItem item = getItem(pos);
        // getItem gives null when there is no item at pos, and so does this method.
        if (item != null) {
            return item.getUniqueId();
        }
        return null;
    }

    public String getSelectedId() {
        return selectedId;
    }

    public void setData(List<AlbumGroupItem> data, String selectedId) {
        // New data is set first because ensureSelection reads getData.
        setNewData(data);
        // Cleared before matching so an id from the old data is not kept: if "b" is requested but
        // absent, the id stays empty and ensureSelection picks the first item.
        this.selectedId = "";
        if (data != null && !TextUtils.isEmpty(selectedId)) {
            for (AlbumGroupItem item : data) {
                if (TextUtils.equals(selectedId, item.getUniqueId())) {
                    this.selectedId = selectedId;
                }
            }
        }
        ensureSelection();
    }

    public void setSelectedId(String selectedId) {
        // Taken as given, without checking the data or calling ensureSelection; an id no item has
        // leaves no row highlighted.
        this.selectedId = selectedId;
        notifyItemRangeChanged(0, getItemCount(), PAYLOAD_SELECTION);
    }
}
