/*
 * Extends the quick adapter with null-safe data counts, dimension lookup, a default layout hook
 * and one-time view relayout helpers. Each relayout helper marks a processed view with a tag under
 * a given id, so rebinding a recycled view skips work already done. relayout only invokes the
 * onRelayout hook and optionally swaps layout params. relayoutSized applies the width and height
 * fields and derives the height from the base aspect ratio.
 */
package com.soldelix.tonot.uibase.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import app.resource3.IdRes;

public abstract class ExtraBaseQuickAdapter<D, VH extends BaseViewHolder> extends BaseQuickAdapter<D, VH> {
    public ExtraBaseQuickAdapter() {
        // Starts with no data list, and getDataCount treats the null list as zero items.
        super(null);
    }

    /**
     * Returns 0 while no context is available instead of throwing.
     */
    public /*open*/  int getPixelDimen(int theDimenId) {
        int result;
        Context mContext = this.mContext;
        if (mContext != null) {
            result = mContext.getResources().getDimensionPixelSize(theDimenId);
        }
        else {
            result = 0;
        }
        return result;
    }

    public /*open*/  int getDataCount() {
        int result;
        if (this.mData == null) {
            result = 0;
        }
        else {
            result = this.mData.size();
        }
        return result;
    }

    public /*open*/ boolean isDataEmpty() {
        return getDataCount() == 0;
    }

    @Override
    public RecyclerView getRecyclerView() {
        return super.getRecyclerView();
    }

    protected int baseWidth;
    protected int baseHeight;

    protected int width;
    protected int height;

    /**
     * Passes no layout params and landscape false, so only the onRelayout hook runs, once per
     * view.
     */
    protected /*open*/  boolean relayoutDefault(int tagId, View view) {
        return relayout(null, tagId, view, false);
    }

    protected /*open*/  boolean relayoutWithDefaultTag(View view) {
        return relayoutDefault(IdRes.tag_relayout, view);
    }
    
    protected /*open*/ void onRelayout(boolean isLandscape, View view) {
       
    }
    
    protected /*open*/ void onPreRelayout(View view) {
       
    }
    
    /**
     * Returns true only on the first call for a given view and tag id. Later calls and null views
     * return false without calling the hook.
     */
    protected /*open*/  boolean relayout(ViewGroup.LayoutParams pp, int tagId, View view, boolean isLandscape) {
        boolean result;
        if (view == null) {
            result = false;
        }
        else {
            if (view.getTag(tagId) != null) {
                result = false;
            }
            else {
                onRelayout(isLandscape, view);
                view.setTag(tagId, "relayouted");
                if (pp != null) {
                    view.setLayoutParams(pp);
                }
                result = true;
            }
        }
        return result;
    }

    protected /*open*/  boolean relayoutSized(int tagId, View view) {
        boolean result;
        // When both target sizes are zero nothing is applied and the view is not tagged, so a
        // later call after setWidth can still size it.
        if (this.height == 0 && this.width == 0) {
            result = false;
        }
        else {
            if (view == null) {
                result = false;
            }
            else {
                if (view.getTag(tagId) != null) {
                    result = false;
                }
                else {
                    onPreRelayout(view);
                    ViewGroup.LayoutParams pp = view.getLayoutParams();
                    if (pp == null) {
                        // WRAP_CONTENT is kept for any side that has no positive size.
                        pp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                    if (this.width > 0) {
                        pp.width = this.width;
                    }
                    // keep the base aspect ratio when both base sizes are known
                    if (this.baseWidth != 0 && this.baseHeight != 0 && this.width > 0) {
                        // For example, width 300 with base 100x50 gives 300*50/100 = 150. Integer
                        // division truncates, and the result overwrites the height field for all
                        // later views.
                        this.height = this.width * this.baseHeight / this.baseWidth;
                    }
                    if (this.height > 0) {
                        pp.height = this.height;
                    }
                    view.setTag(tagId, "relayouted");
                    view.setLayoutParams(pp);
                    result = true;
                }
            }
        }
        return result;
    }

    protected /*open*/  boolean relayoutSizedDefault(View view) {
        return relayoutSized(IdRes.tag_relayout, view);
    }

    public /*open*/ void setWidth(int v) {
        width = v;
    }
    
    @Override
    protected VH onCreateDefViewHolder(ViewGroup theParent, int viewType) {
        // The layout id is filled from getDefaultLayoutRes only when it is unset, just before the
        // superclass inflates with it.
        if (mLayoutResId == 0) 
            mLayoutResId = getDefaultLayoutRes();
        return super.onCreateDefViewHolder(theParent, viewType);
    }
    
    protected /*open*/ int getDefaultLayoutRes() {
        return 0;
    }
}
