/*
 * Shows the theme mode list as a RecyclerView of rows, each nesting a vertical list of common
 * elements and a three-column grid of pages. themeName and mode are stored first and read only
 * when a row is fully bound, where they seed a fresh ThemeModeChildAdapter. A bind with payloads
 * reuses the row's existing child adapter and only redraws progress or common elements. The
 * listener given to the constructor reaches every row's CommonElementAdapter.
 */
package com.soldelix.bizalbum.ui.choosemode.theme;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.model.ThemeModeChildItem;
import com.soldelix.bizalbum.model.ThemeModeItem;
import com.soldelix.memory.R;
import com.soldelix.tonot.uibase.adapter.ItemListAdapter;

import app.album.label.TypeMappersKt;

import java.util.List;
import java.util.Objects;

/**
 * Rows of the theme mode list. Each row shows its name and progress, the common elements when it
 * is the common row, and its pages through a ThemeModeChildAdapter. Payload 0 rebinds the progress
 * of the row and its pages, payload 1 the common elements.
 */
public final class ThemeModeAdapter extends ItemListAdapter<ThemeModeItem, ThemeModeAdapter.ViewHolder> {
    /**
     * Shared by all rows: each ViewHolder hands it to its own CommonElementAdapter when created.
     */
    private final CommonElementAdapter.CommonElementListener listener;
    /**
     * Read only in the full bind, so setThemeName and setMode must come before rows are bound;
     * rows already shown keep the old values until rebound.
     */
    private String themeName = "";
    private int mode;

    public ThemeModeAdapter(CommonElementAdapter.CommonElementListener listener) {
        this.listener = listener;
    }

    public final class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView progressView;
        private final RecyclerView commonList;
        private final RecyclerView childList;
        /**
         * Created once per holder and reused across rows; bindCommon swaps its items.
         */
        private final CommonElementAdapter commonAdapter = new CommonElementAdapter();
        /**
         * Null until the holder's first full bind, which the payload bind checks for.
         */
        private ThemeModeChildAdapter childAdapter;

        public ViewHolder(View view) {
            super(view);
            this.nameView = view.findViewById(R.id.name);
            this.progressView = view.findViewById(R.id.progress);
            this.commonList = view.findViewById(R.id.commonList);
            this.childList = view.findViewById(R.id.recyclerView);
            this.commonAdapter.setListener(listener);
            this.commonList.setLayoutManager(new LinearLayoutManager(view.getContext()));
            this.commonList.setAdapter(commonAdapter);
            // Only the layout manager is set here; the grid's adapter is attached on each full
            // bind.
            this.childList.setLayoutManager(new GridLayoutManager(view.getContext(), 3));
        }
    }

    public final List<ThemeModeItem> getAll() {
        return getItems();
    }

    public final void addAll(List<ThemeModeItem> list) {
        addAll2(list);
    }

    public final void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(getInflater(parent.getContext()).inflate(R.layout.item_theme_mode, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ThemeModeItem item = getItem(position);
        holder.nameView.setText(item.getName());
        bindProgress(holder, item);
        bindCommon(holder, item);
        // Each row keeps its own child adapter; it is rebuilt when the holder shows another row.
        holder.childAdapter = new ThemeModeChildAdapter(themeName, mode);
        holder.childAdapter.setEditMode(item.isCommon());
        holder.childAdapter.setItems(item.getItems());
        holder.childList.setAdapter(holder.childAdapter);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        // Without payloads, or before any full bind has made a child adapter, the work goes to the
        // superclass bind instead of a partial update.
        if (payloads.isEmpty() || holder.childAdapter == null) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }
        ThemeModeItem item = getItem(position);
        // Merged updates can deliver several payloads; each is handled in turn, and any value
        // other than 0 or 1 is ignored.
        for (Object payload : payloads) {
            if (Objects.equals(payload, 0)) {
                bindProgress(holder, item);
                // Forwards payload 0 to every page cell so the grid redraws progress without
                // rebinding whole cells.
                holder.childAdapter.notifyItemRangeChanged(0, holder.childAdapter.getItemCount(), 0);
            } else if (Objects.equals(payload, 1)) {
                bindCommon(holder, item);
            }
        }
    }

    private void bindProgress(ViewHolder holder, ThemeModeItem item) {
        // A negative progress hides the label, as in the child cells.
        if (item.getProgress() < 0.0f) {
            // GONE, not INVISIBLE, so the label takes no space in the row.
            holder.progressView.setVisibility(View.GONE);
        } else {
            holder.progressView.setText(TypeMappersKt.formatPercent(item.getProgress()));
            holder.progressView.setVisibility(View.VISIBLE);
        }
    }

    private void bindCommon(ViewHolder holder, ThemeModeItem item) {
        // The common row with no common elements hides the list, the same as any theme row.
        if (item.isCommon() && !item.getCommonElements().isEmpty()) {
            holder.commonAdapter.setItems(item.getCommonElements());
            holder.commonAdapter.notifyDataSetChanged();
            holder.commonList.setVisibility(View.VISIBLE);
        } else {
            holder.commonList.setVisibility(View.GONE);
        }
    }
}
