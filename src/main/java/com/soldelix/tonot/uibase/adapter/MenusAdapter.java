/*
 * Selectable adapter for menu entries, each showing a title and an icon in the item_menu layout.
 * Binding sizes the row once and picks either the title string or its resource fallback. It then
 * picks a resource icon or loads one by URL through an IconLoadConfigurer. A single selected flag,
 * switched by setSelectedMode, changes every row's text color and icon state, and items are keyed
 * by title.
 */
package com.soldelix.tonot.uibase.adapter;

import com.soldelix.memory.R;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseViewHolder;

import app.resource3.ColorIds;
import app.resource3.IdRes;
import app.resource3.LayoutRes;

import androidx.core.widget.ImageViewCompat;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MenusAdapter extends AbsSelectableAdapter<MenusAdapter.MenuItem2, BaseViewHolder> {
    private boolean selected;

    @Override
    protected void convert(BaseViewHolder helper, MenusAdapter.MenuItem2 item) {
        Intrinsics.checkNotNullParameter(helper, "helper");
        // A null item leaves the recycled view untouched.
        if (item != null) {
            relayoutSizedDefault(helper.itemView);
            View titleView = helper.getView(IdRes.tv_item_title);
            Intrinsics.checkNotNullExpressionValue(titleView, "helper.getView(R.id.tv_item_title)");
            TextView tv_item_title = (TextView) titleView;
            String title = item.getTitle();
            // Blank means null, empty or only whitespace, and in that case the title resource id
            // is shown.
            if ((title == null || StringsKt.isBlank(title))) {
                tv_item_title.setText(item.getTitleRes());
            }
            else {
                tv_item_title.setText(item.getTitle());
            }
            // Two fixed color constants, narrowed from long to int, tell selected mode apart from
            // normal mode.
            tv_item_title.setTextColor((int) (selected ? 4291611852L : 4281545523L));
            View iconView = helper.getView(IdRes.iv_item_icon);
            Intrinsics.checkNotNullExpressionValue(iconView, "helper.getView(R.id.iv_item_icon)");
            ImageView iv_item_icon = (ImageView) iconView;
            // A nonzero icon resource wins over the URL. With neither, the view keeps whatever
            // image it already had.
            if (item.getIconRes() != 0) {
                iv_item_icon.setImageResource(item.getIconRes());
            }
            else {
                String iconUrl = item.getIconUrl();
                if (!(iconUrl == null || StringsKt.isBlank(iconUrl))) {
                    configureRequest(new IconLoadConfigurer(item, iv_item_icon));
                }
            }
            if (selected) {
                // The tint is set only when none exists, and it is not removed when the adapter
                // leaves selected mode.
                if (iv_item_icon.getImageTintList() == null) {
                    ImageViewCompat.setImageTintList(iv_item_icon, mContext.getResources().getColorStateList(ColorIds.menu_icon_tint));
                }
                iv_item_icon.setEnabled(false);
            }
            else {
                iv_item_icon.setEnabled(true);
            }
            View hintInfoView = helper.getView(IdRes.tv_item_hint_info);
            Intrinsics.checkNotNullExpressionValue(hintInfoView, "helper.getView(R.id.tv_item_hint_info)");
            TextView tv_item_hint_info = (TextView) hintInfoView;
        }
    }

    public final void setSelectedMode(boolean s) {
        selected = s;
        // Rebinds all rows so the new mode takes effect.
        notifyDataSetChanged();
    }

    @Override
    protected int getItemLayoutId() {
        return LayoutRes.item_menu;
    }

    @Override
    protected Object getItemKey(MenusAdapter.MenuItem2 item) {
        Object object;
        if (item == null) {
            object = null;
        }
        else {
            object = item.getTitle();
        }
        return object;
    }

    /**
     * Starts with an empty title and URL and zero resource ids, so convert falls back to titleRes
     * for the text and loads no icon.
     */
    public static final class MenuItem2 {
        private String title = "";
        private String iconUrl = "";
        private int iconRes;
        private int titleRes;

        public final String getTitle() {
            return title;
        }

        public final void setTitleRes(int v) {
            titleRes = v;
        }

        public final String getIconUrl() {
            return iconUrl;
        }

        public final int getIconRes() {
            return iconRes;
        }

        public final void setIconRes(int v) {
            iconRes = v;
        }

        public final int getTitleRes() {
            return titleRes;
        }
    }
}
