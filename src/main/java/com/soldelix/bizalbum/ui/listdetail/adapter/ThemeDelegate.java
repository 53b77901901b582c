/*
 * Renders theme rows in a multi-type RecyclerView and turns taps into page selections. Each view
 * holder caches its four views and installs a click handler. That handler looks up the tapped
 * entry in the adapter's shared item list and passes its page and order ids to the listener given
 * to the constructor. Binding writes the name, colours the photo and text counters as full or
 * normal, and sets the cover layout's left padding from the indented flag.
 */
package com.soldelix.bizalbum.ui.listdetail.adapter;

import com.soldelix.memory.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ids.ColorIds;
import app.resources.ids.LayoutRes;
import app.resources.ids.ResourceIdsPrimary;
import app.resources.ids.ResourceIdsSecondary;
import app.util.AppUtils;

import com.soldelix.bizalbum.model.ThemeItem;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class ThemeDelegate extends me.drakeet.multitype.ItemViewBinder<ThemeItem, ThemeDelegate.ThemeViewHolder> {

    /**
     * When false, every bound row gets 20dp of left padding on its cover layout; when true, it
     * gets none.
     */
    private final boolean indented;
    /**
     * Receives the page id and order id of a tapped theme row; the constructor rejects null.
     */
    private final ThemeItemClickListener listener;

    /**
     * The four views are looked up once per holder, and a missing id fails at construction. The
     * click handler is attached here, so each recycled holder keeps the same handler.
     */
    public final class ThemeViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout coverLayout;
        private TextView photoView;
        private TextView textView;
        private TextView titleView;

        public ThemeViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            View findViewById = itemView.findViewById(ResourceIdsPrimary.tv_title);
            Intrinsics.checkNotNullExpressionValue(findViewById, "itemView.findViewById(R.id.tv_title)");
            this.titleView = (TextView) findViewById;
            View findViewById2 = itemView.findViewById(ResourceIdsPrimary.tv_photo);
            Intrinsics.checkNotNullExpressionValue(findViewById2, "itemView.findViewById(R.id.tv_photo)");
            this.photoView = (TextView) findViewById2;
            View findViewById3 = itemView.findViewById(ResourceIdsPrimary.tv_text);
            Intrinsics.checkNotNullExpressionValue(findViewById3, "itemView.findViewById(R.id.tv_text)");
            this.textView = (TextView) findViewById3;
            View findViewById4 = itemView.findViewById(ResourceIdsPrimary.cv_bg);
            Intrinsics.checkNotNullExpressionValue(findViewById4, "itemView.findViewById(R.id.cv_bg)");
            this.coverLayout = (ConstraintLayout) findViewById4;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    // NO_POSITION is what a holder reports while detached or
                    // before layout. Reading the list at that index would fail.
                    if (ThemeViewHolder.this.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        me.drakeet.multitype.MultiTypeAdapter adapter = ThemeDelegate.this.getAdapter();
                        Intrinsics.checkNotNullExpressionValue(adapter, "adapter");
                        // The position is read again here. The entry comes from the adapter's
                        // shared list, so it reflects the current data rather than what was bound.
                        Object obj = adapter.getItems().get(ThemeViewHolder.this.getAdapterPosition());
                        // A tap calls the listener only when the entry at that position is a
                        // ThemeItem; any other entry is ignored.
                        if (!(obj == null || !(obj instanceof ThemeItem))) {
                            ThemeDelegate.this.getListener().onItemClick(((ThemeItem) obj).getPageId(), ((ThemeItem) obj).getOrderId());
                        }
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }

        public final ConstraintLayout getCoverLayout() {
            return this.coverLayout;
        }

        public final TextView getPhotoView() {
            return this.photoView;
        }

        public final TextView getTextView() {
            return this.textView;
        }

        public final TextView getTitleView() {
            return this.titleView;
        }
    }

    public interface ThemeItemClickListener {
        void onItemClick(String pageId, String orderId);
    }

    /**
     * The listener is stored as given, and every tap on every row goes to it.
     */
    public ThemeDelegate(ThemeItemClickListener themeItemClickListener, boolean indented) {
        Intrinsics.checkNotNullParameter(themeItemClickListener, "onItemClickListener");
        this.listener = themeItemClickListener;
        this.indented = indented;
    }

    @Override
    protected void onBindViewHolder(ThemeViewHolder themeViewHolder, ThemeItem themeItem) {
        Intrinsics.checkNotNullParameter(themeViewHolder, "holder");
        Intrinsics.checkNotNullParameter(themeItem, "item");
        themeViewHolder.getTitleView().setText(themeItem.getName());
        // A counter is coloured full only when its max is positive and current equals max. For
        // example, 4 of 4 is full, while 3 of 4 and 0 of 0 are normal.
        if (themeItem.getPhotoMax() <= 0 || themeItem.getPhotoMax() != themeItem.getPhotoCurrent()) {
            themeViewHolder.getPhotoView().setTextColor(AppUtils.getColor(ColorIds.count_normal));
        } else {
            themeViewHolder.getPhotoView().setTextColor(AppUtils.getColor(ColorIds.count_full));
        }
        // The text counter follows the same rule as the photo counter, evaluated separately.
        if (themeItem.getTextMax() <= 0 || themeItem.getTextMax() != themeItem.getTextCurrent()) {
            themeViewHolder.getTextView().setTextColor(AppUtils.getColor(ColorIds.count_normal));
        } else {
            themeViewHolder.getTextView().setTextColor(AppUtils.getColor(ColorIds.count_full));
        }
        // A counter disappears only when both current and max are 0,
        // so 0 of 4 still shows.
        themeViewHolder.getPhotoView().setVisibility(themeItem.getPhotoCurrent() + themeItem.getPhotoMax() > 0 ? View.VISIBLE : View.GONE);
        themeViewHolder.getTextView().setVisibility(themeItem.getTextCurrent() + themeItem.getTextMax() > 0 ? View.VISIBLE : View.GONE);
        // The format resource receives current then max, for example 3 and 4 for three of four
        // photos.
        themeViewHolder.getPhotoView().setText(AppUtils.getFormattedString(ResourceIdsSecondary.theme_photo_count, Integer.valueOf(themeItem.getPhotoCurrent()), Integer.valueOf(themeItem.getPhotoMax())));
        themeViewHolder.getTextView().setText(AppUtils.getFormattedString(ResourceIdsSecondary.theme_text_count, Integer.valueOf(themeItem.getTextCurrent()), Integer.valueOf(themeItem.getTextMax())));
        // Only the left padding changes; top, right and bottom are reset to 0 on each bind.
        themeViewHolder.getCoverLayout().setPadding(this.indented ? 0 : AppUtils.dpToPx(20.0f), 0, 0, 0);
    }

    @Override
    protected void onBindViewHolder(ThemeViewHolder themeViewHolder, ThemeItem themeItem, List<Object> payloads) {
        Intrinsics.checkNotNullParameter(themeViewHolder, "holder");
        Intrinsics.checkNotNullParameter(themeItem, "item");
        Intrinsics.checkNotNullParameter(payloads, "payloads");
        if (payloads.isEmpty()) {
            super.onBindViewHolder(themeViewHolder, themeItem, payloads);
        }
    }

    /**
     * Read by the holder's click handler on each tap.
     */
    public final ThemeItemClickListener getListener() {
        return this.listener;
    }

    @Override
    protected ThemeViewHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        // attachToRoot is false; the RecyclerView adds the row to the parent itself.
        View inflate = layoutInflater.inflate(LayoutRes.theme_item, viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "inflater.inflate(R.layou…tem_theme, parent, false)");
        return new ThemeViewHolder(inflate);
    }
}
