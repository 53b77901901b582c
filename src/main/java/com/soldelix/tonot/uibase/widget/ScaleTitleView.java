/*
 * Pager tab title that blends its color like its parent class and also scales its text from 0.75
 * when unselected to 1.0 when fully selected.
 */
package com.soldelix.tonot.uibase.widget;

import android.content.Context;

import app.util.AppUtils;
import app.resource3.ColorIds;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;

/**
 * 缩放的IPagerTitleView，文本缩放
 */
public class ScaleTitleView extends ColorTransitionPagerTitleView {
    private float minScale = 0.75f;

    public ScaleTitleView(Context context) {
        super(context);
        // setTextSize(float) uses sp units, so this size follows the user's font scale.
        setTextSize(17);
        setNormalColor(AppUtils.getColor(ColorIds.scaleTitleNormal));
        setSelectedColor(AppUtils.getColor(ColorIds.titleSelected));
    }

    @Override
    public void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight) {   // 实现缩放
        super.onEnter(index, totalCount, enterPercent, leftToRight);
        // Grows linearly from minScale to 1: an enterPercent of 0.5 gives 0.75 + 0.25 * 0.5 =
        // 0.875.
        setScaleX(minScale + (1.0f - minScale) * enterPercent);
        setScaleY(minScale + (1.0f - minScale) * enterPercent);
    }

    @Override
    public void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight) {   // 实现缩放
        super.onLeave(index, totalCount, leavePercent, leftToRight);
        // Mirror of onEnter, shrinking from 1 back to minScale as leavePercent rises.
        setScaleX(1.0f + (minScale - 1.0f) * leavePercent);
        setScaleY(1.0f + (minScale - 1.0f) * leavePercent);
    }
}
