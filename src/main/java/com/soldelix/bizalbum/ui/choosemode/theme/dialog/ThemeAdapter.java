/*
 * Lists ThemeModeItem rows in a RecyclerView and reports a tapped row's theme and common flag to
 * the listener given at construction. Each ThemeViewHolder finds its name and progress text views
 * and makes its whole row clickable. On a click, the holder turns its current adapter position
 * back into an item through the outer adapter's getItem. onBindViewHolder fills the name, formats
 * the progress into the R.string.normal_w text, and picks one of two text colors depending on
 * whether the progress is exactly 1.0f.
 */
package com.soldelix.bizalbum.ui.choosemode.theme.dialog;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.model.ThemeModeItem;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import com.soldelix.memory.R;
import app.album.label.TypeMappersKt;
import app.util.AppUtils;

import com.soldelix.tonot.uibase.adapter.ItemListAdapter;

import kotlin.jvm.internal.Intrinsics;

public final class ThemeAdapter extends ItemListAdapter<ThemeModeItem, ThemeAdapter.ThemeViewHolder> {
    /**
     * Set once in the constructor after a non-null check, and called from every row click, so all
     * rows report to the same receiver.
     */
    private final OnThemeSelectListener listener;

    public interface OnThemeSelectListener {
        void onThemeSelected(String theme, boolean isCommon);
    }

    /**
     * Inner rather than static so onClick can reach ThemeAdapter.this.getItem and the adapter's
     * listener.
     */
    @NBSInstrumented
    public final class ThemeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView nameView;
        private final TextView progressView;

        public ThemeViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "view");
            View findViewById = view.findViewById(R.id.theme);
            Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById(R.id.theme)");
            this.nameView = (TextView) findViewById;
            View findViewById2 = view.findViewById(R.id.progress);
            Intrinsics.checkNotNullExpressionValue(findViewById2, "view.findViewById(R.id.progress)");
            this.progressView = (TextView) findViewById2;
            // Registering on itemView rather than on a single text view makes a tap anywhere in
            // the row reach onClick below.
            this.itemView.setOnClickListener(this);
        }

        public final TextView getNameView() {
            return this.nameView;
        }

        public final TextView getProgressView() {
            return this.progressView;
        }

        @Override
        public void onClick(View view) {
            NBSActionInstrumentation.onClickEventEnter(view, this);
            Intrinsics.checkNotNullParameter(view, "v");
            // The position is read at click time, not captured at bind time, so it still matches
            // the data if items moved after binding.
            int adapterPosition = getAdapterPosition();
            // NO_POSITION is returned while the holder has no current item, for
            // example just after removal. The click is dropped then, and the exit call must still
            // run on this early return.
            if (adapterPosition == RecyclerView.NO_POSITION) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            ThemeModeItem item = ThemeAdapter.this.getItem(adapterPosition);
            // A null item only skips the callback. The exit call below still runs.
            if (item != null) {
                ThemeAdapter.this.listener.onThemeSelected(item.getTheme(), item.isCommon());
            }
            NBSActionInstrumentation.onClickEventExit();
        }
    }

    public ThemeAdapter(OnThemeSelectListener onThemeSelectListener) {
        Intrinsics.checkNotNullParameter(onThemeSelectListener, "listener");
        this.listener = onThemeSelectListener;
    }

    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        View inflate = getInflater(viewGroup.getContext()).inflate(R.layout.theme_mode_dialog, viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "getLayoutInflater(parent…de_dialog, parent, false)");
        return new ThemeViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(ThemeViewHolder themeViewHolder, int position) {
        Intrinsics.checkNotNullParameter(themeViewHolder, "holder");
        super.onBindViewHolder(themeViewHolder, position);
        // Unlike onClick, this path uses the item without a null check, so every bound position
        // must hold an item.
        ThemeModeItem item = getItem(position);
        themeViewHolder.getNameView().setText(item.getName());
        TextView progressView = themeViewHolder.getProgressView();
        String formatPercent = TypeMappersKt.formatPercent(item.getProgress());
        progressView.setText(AppUtils.getFormattedString(R.string.normal_w, formatPercent));
        // The comparison is exact, so 1.0f gets the first color and 0.999f gets the second. Both
        // branches set a color, because a recycled holder would otherwise keep the color from its
        // previous item.
        if (item.getProgress() == 1.0f) {
            themeViewHolder.getProgressView().setTextColor(Color.parseColor("#1FD3E0"));
        } else {
            themeViewHolder.getProgressView().setTextColor(Color.parseColor("#FF5E54"));
        }
    }
}
