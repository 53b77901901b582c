/*
 * Pager title view whose text lives in a child TextView with the indicator title id. onSelected
 * and onDeselected recolor that text, and setText fills it from a string resource. Both colors are
 * read once per instance, when it is constructed.
 */
package com.soldelix.bizteacher.ui.gallery.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.util.AppUtils;
import app.resource.ColorIds;
import app.resource.IdRes;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

/**
 * The title switches between two fixed colors. onEnter and onLeave ignore offsets, so the color never blends
 * during a swipe.
 */
public class GroupedPageIndicator extends ConstraintLayout implements IPagerTitleView {
    private final int normalColor = AppUtils.getColor(ColorIds.indicator_normal);
    private final int selectedColor = AppUtils.getColor(ColorIds.indicator_selected);

    public GroupedPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call looks the title up by id, so the layout must contain a TextView with that id
     * first.
     */
    @Override
    public void onSelected(int index, int totalCount) {
        ((TextView) findViewById(IdRes.indicator_title)).setTextColor(this.selectedColor);
    }

    @Override
    public void onEnter(int index, int totalCount, float positionOffset, boolean offsetPixels) {
    }

    @Override
    public void onDeselected(int index, int totalCount) {
        ((TextView) findViewById(IdRes.indicator_title)).setTextColor(this.normalColor);
    }

    @Override
    public void onLeave(int index, int totalCount, float positionOffset, boolean offsetPixels) {
    }

    public void setText(int resId) {
        ((TextView) findViewById(IdRes.indicator_title)).setText(resId);
    }
}
