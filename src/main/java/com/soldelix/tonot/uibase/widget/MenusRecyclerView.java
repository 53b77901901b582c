/*
 * A horizontal strip of menu items held in its own MenusAdapter, which forwards item clicks as
 * OnMenuClickListener calls. onLayout records the widest width seen and, when that width grows,
 * calls updateItemWidths. That method gives every item one width: either so the item at fillIndex
 * is cut in half at the edge, or so that all items exactly fill the width. The caller's fillIndex
 * is stored so later layouts can reapply it, and widthChanged makes each new width be processed
 * once.
 */
package com.soldelix.tonot.uibase.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.tonot.uibase.adapter.MenusAdapter;

import app.resource3.DimenIds;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class MenusRecyclerView extends RecyclerView implements
        BaseQuickAdapter.OnItemClickListener {

    private MenusAdapter adapter;

    private MenusRecyclerView.OnMenuClickListener menuClickListener;

    /**
     * Index of the item that should straddle the right edge; a value below 1 turns off width
     * adjustment.
     */
    private int fillIndex;
    private int lastWidth;
    /**
     * Set by onLayout when lastWidth grows, and cleared only after a width calculation, so early
     * returns keep the update pending for the next call.
     */
    private boolean widthChanged;
    /**
     * 是否让items的宽度总和恰好填满有效区域
     */
    private boolean letItemsFillAllWidth;

    public MenusRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MenusRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        adapter = new MenusAdapter();
        MenusAdapter menusAdapter = adapter;
        if (menusAdapter != null) {
            menusAdapter.setOnItemClickListener(this);
        }
        setAdapter(adapter);
    }

    /**
     * Returns this so calls can be chained; each call appends one item.
     */
    public final MenusRecyclerView addMenuItem(int textRes, int iconRes) {
        MenusAdapter menusAdapter = adapter;
        if (menusAdapter != null) {
            MenusAdapter.MenuItem2 menuItem = new MenusAdapter.MenuItem2();
            menuItem.setTitleRes(textRes);
            menuItem.setIconRes(iconRes);

            menusAdapter.addData(menuItem);
        }
        return this;
    }

    /**
     * 根据父容器的宽度和元素总数来调整元素宽度：总宽度超出时，让下标为fillIndex的元素只显示一半
     *
     * @param fillIndex 从0开始计数，需要在1到adapter.itemCount-1的范围内
     */
    public final void updateItemWidths(int fillIndex) {
        this.fillIndex = fillIndex;
        // Storing fillIndex first means a call made before the first layout is not lost, because
        // onLayout later runs it with the real width.
        if (lastWidth == 0 || fillIndex < 1) {
            return;
        }

        if (!widthChanged) {
            return;
        }

        MenusAdapter menusAdapter = adapter;

        int itemCount = menusAdapter != null ? menusAdapter.getDataCount() : 0;
        if (itemCount < 1) {
            return;
        }
        int defaultItemsWidthSum = itemCount * getResources().getDimensionPixelSize(DimenIds.menu_item_width);
        if (defaultItemsWidthSum > lastWidth) {
            int idx = fillIndex;
            // An index at or past the last item leaves the widths unchanged.
            if (1 <= idx && itemCount > idx) {
                // With every item w wide, fillIndex whole items plus half of the next must fit: w
                // * (fillIndex + 0.5) = width, so w = 2 * width / (2 * fillIndex + 1). For
                // example, width 1000 with fillIndex 3 gives 2000 / 7 = 285, and 3 * 285 + 142 =
                // 997 pixels fill the row.
                int doubleFillWidth = lastWidth * 2 / (idx * 2 + 1);
                MenusAdapter menusAdapter2 = adapter;
                if (menusAdapter2 != null) {
                    menusAdapter2.setItemWidth(doubleFillWidth);
                }
                Adapter adapter = this.adapter;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (letItemsFillAllWidth) {
            MenusAdapter menusAdapter2 = adapter;
            // Integer division can leave up to itemCount - 1 pixels unused; for example, 1000 / 3
            // = 333 leaves 1 pixel to spare.
            int realSize = lastWidth / itemCount;
            if (menusAdapter2 != null) {
                menusAdapter2.setItemWidth(realSize);
            }
            Adapter adapter2 = this.adapter;
            if (adapter2 != null) {
                adapter2.notifyDataSetChanged();
            }
        }
        widthChanged = false;
    }

    /**
     * Only passes the flag to the adapter's selected mode; letItemsFillAllWidth is set separately
     * through setLetItemsFillAllWidth.
     */
    public final void applyFillAllWidth(boolean fillAllWidth) {
        MenusAdapter menusAdapter = adapter;
        if (menusAdapter != null) {
            menusAdapter.setSelectedMode(fillAllWidth);
        }
    }

    public final MenusAdapter getMenuAdapter() {
        return adapter;
    }

    public final OnMenuClickListener getMenuClickListener() {
        return menuClickListener;
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Clicks that come from any other adapter are ignored.
        if (Intrinsics.areEqual(adapter, this.adapter)) {
            MenusAdapter menusAdapter = this.adapter;
            if (menusAdapter != null) {
                MenusAdapter.MenuItem2 menuItem = menusAdapter.getItem(position);
                if (menuItem != null) {
                    OnMenuClickListener listener = menuClickListener;
                    if (listener != null) {
                        listener.onMenuClick(menuItem);
                    }
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Taking the max means lastWidth never shrinks, so item widths are recomputed only when
        // the view gets wider. For example, measured widths of 0, 1080 and then 720 trigger one
        // update, at 1080.
        int currentWidth = Math.max(lastWidth, getMeasuredWidth());
        if (lastWidth != currentWidth) {
            lastWidth = currentWidth;

            widthChanged = true;
            updateItemWidths(fillIndex);
        }


        super.onLayout(changed, l, t, r, b);
    }

    public final void setLetItemsFillAllWidth(boolean letItemsFillAllWidth) {
        this.letItemsFillAllWidth = letItemsFillAllWidth;
    }

    public final void setMenuClickListener(OnMenuClickListener onMenuClickListener) {
        this.menuClickListener = onMenuClickListener;
    }

    public final void setMenuItems(List<MenusAdapter.MenuItem2> menuDatas) {
        MenusAdapter menusAdapter = adapter;
        if (menusAdapter != null) {
            menusAdapter.setNewData(menuDatas);
        }
    }

    public interface OnMenuClickListener {
        void onMenuClick(MenusAdapter.MenuItem2 item);
    }
}
