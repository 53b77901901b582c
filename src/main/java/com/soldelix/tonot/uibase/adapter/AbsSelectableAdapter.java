package com.soldelix.tonot.uibase.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * List adapter with a select mode (0 none, 1 single, 2 multiple) over items identified by their
 * key, an item layout chosen by the subclass and an optional fixed item size. Entering or leaving
 * the mode and each selection change reach the rows as the payloads "payload_enter_select_mode",
 * "payload_exit_select_mode" and "payload_selected_state_changed".
 */
public abstract class AbsSelectableAdapter<T, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {
    public static final String PAYLOAD_ENTER_SELECT_MODE = "payload_enter_select_mode";
    public static final String PAYLOAD_EXIT_SELECT_MODE = "payload_exit_select_mode";
    public static final String PAYLOAD_SELECTED_STATE_CHANGED = "payload_selected_state_changed";

    private final Set<Object> selectedKeys = new HashSet<>();
    private int selectMode;
    private int itemWidth;
    private int itemHeight;
    private OnSelectChangeListener onSelectChangeListener;

    public AbsSelectableAdapter() {
        super(0);
    }

    /** The row layout; subclasses give it here or through getLayoutId. */
    protected int getItemLayoutId() {
        return getLayoutId();
    }

    protected int getLayoutId() {
        return mLayoutResId;
    }

    /** What identifies an item in the selection; the item itself unless a subclass says otherwise. */
    protected Object getItemKey(T item) {
        return asItem(item);
    }

    protected Object asItem(T item) {
        return item;
    }

    @Override
    protected K onCreateDefViewHolder(ViewGroup parent, int viewType) {
        return createBaseViewHolder(parent, getItemLayoutId());
    }

    public int getSelectMode() {
        return selectMode;
    }

    public int getSelectionMode() {
        return selectMode;
    }

    public int currentSelectMode() {
        return selectMode;
    }

    public int getGalleryMode() {
        return selectMode;
    }

    public void setSelectionMode(int mode) {
        switchSelectMode(mode);
    }

    /**
     * Changing the mode tells every row; leaving select mode also drops the selection.
     */
    public void switchSelectMode(int mode) {
        if (mode == selectMode) {
            return;
        }
        selectMode = mode;
        if (mode == 0) {
            selectedKeys.clear();
        }
        notifyItemRangeChanged(getHeaderLayoutCount(), getDataCount(),
                mode == 0 ? PAYLOAD_EXIT_SELECT_MODE : PAYLOAD_ENTER_SELECT_MODE);
        dispatchSelectChanged();
    }

    public boolean isItemSelected(T item) {
        return item != null && selectedKeys.contains(getItemKey(item));
    }

    public boolean isSelected(T item) {
        return isItemSelected(item);
    }

    /**
     * Flips the item at the data position. In single mode the previous selection is dropped.
     */
    public void toggleSelect(int position) {
        T item = getItem(position);
        if (item == null) {
            return;
        }
        Object key = getItemKey(item);
        if (selectedKeys.contains(key)) {
            selectedKeys.remove(key);
        } else {
            if (selectMode == 1 && !selectedKeys.isEmpty()) {
                selectedKeys.clear();
                notifyItemRangeChanged(getHeaderLayoutCount(), getDataCount(), PAYLOAD_SELECTED_STATE_CHANGED);
            }
            selectedKeys.add(key);
        }
        notifyItemChanged(position + getHeaderLayoutCount(), PAYLOAD_SELECTED_STATE_CHANGED);
        dispatchSelectChanged();
    }

    public void toggleSelected(int position) {
        toggleSelect(position);
    }

    public void toggleSelection(int position) {
        toggleSelect(position);
    }

    public void setAllSelected(boolean selected) {
        selectedKeys.clear();
        if (selected) {
            for (T item : getData()) {
                selectedKeys.add(getItemKey(item));
            }
        }
        notifyItemRangeChanged(getHeaderLayoutCount(), getDataCount(), PAYLOAD_SELECTED_STATE_CHANGED);
        dispatchSelectChanged();
    }

    /** The selected items in list order. */
    public List<T> getSelectedItems() {
        List<T> result = new ArrayList<>();
        for (T item : getData()) {
            if (isItemSelected(item)) {
                result.add(item);
            }
        }
        return result;
    }

    public List<T> selectedItems() {
        return getSelectedItems();
    }

    public List<T> pickOutSelectedDatas() {
        return getSelectedItems();
    }

    public int getDataCount() {
        return getData().size();
    }

    public boolean isDataEmpty() {
        return getData().isEmpty();
    }

    public void setOnSelectChangeListener(OnSelectChangeListener listener) {
        this.onSelectChangeListener = listener;
    }

    private void dispatchSelectChanged() {
        if (onSelectChangeListener != null) {
            int size = getSelectedItems().size();
            onSelectChangeListener.onSelectChanged(this, size, size > 0 && size == getDataCount());
        }
    }

    /** A width above 0 is given to every row at its next bind. */
    public void setItemWidth(int width) {
        this.itemWidth = width;
    }

    public void setItemHeight(int height) {
        this.itemHeight = height;
    }

    /**
     * Applies the adapter's item width and height, where set, to a row view.
     */
    protected void relayoutSizedDefault(View itemView) {
        ViewGroup.LayoutParams params = itemView.getLayoutParams();
        if (params == null || (itemWidth <= 0 && itemHeight <= 0)) {
            return;
        }
        if (itemWidth > 0) {
            params.width = itemWidth;
        }
        if (itemHeight > 0) {
            params.height = itemHeight;
        }
        itemView.setLayoutParams(params);
    }

    protected boolean needItemMargin(View itemView) {
        return itemView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams;
    }

    protected int getDimen(int resId) {
        return mContext.getResources().getDimensionPixelSize(resId);
    }

    /**
     * Builds display options, lets the caller fill them in, and loads the image.
     */
    protected void configureRequest(Function1<? super DisplayOptions.Builder, Unit> configurer) {
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        configurer.invoke(builder);
        ServiceManager.getInstance().getService(ImageLoader.class).display(builder.build());
    }

    public interface OnSelectChangeListener {
        void onSelectChanged(AbsSelectableAdapter<?, ?> adapter, int selectItemSize, boolean selectAll);
    }
}
