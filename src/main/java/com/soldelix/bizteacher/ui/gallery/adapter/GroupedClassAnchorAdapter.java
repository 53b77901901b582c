/*
 * Binds each class section's title and highlights the row whose title matches selectedKey,
 * compared with TextUtils.equals, so a null key matches only a null title.
 */
package com.soldelix.bizteacher.ui.gallery.adapter;

import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.ui.gallery.item.GroupSection;

import app.resource.IdRes;

/**
 * Bar of class anchors: one title per class section, the one whose title equals the selected key
 * drawn selected.
 */
public class GroupedClassAnchorAdapter extends BaseQuickAdapter<GroupSection, BaseViewHolder> {

    public interface AnchorCallback {
        void onClassAnchored(String key);
    }

    private final AnchorCallback callback;
    private String selectedKey;

    public GroupedClassAnchorAdapter(int layoutResId, AnchorCallback callback) {
        super(layoutResId);
        this.callback = callback;
    }

    /**
     * All rows are redrawn because both the old and the new selected row change state. An equal
     * key, including null to null, skips the refresh.
     */
    public void setSelectedKey(String key) {
        if (!TextUtils.equals(selectedKey, key)) {
            selectedKey = key;
            notifyDataSetChanged();
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, GroupSection item) {
        helper.setText(IdRes.tv_title, item.title);
        helper.itemView.setSelected(TextUtils.equals(selectedKey, item.title));
    }
}
