/*
 * Tab title for a MagicIndicator navigator, with 17dp text whose color the parent class blends
 * between two app color resources as a tab is entered or left.
 */
package com.soldelix.tonot.uibase.widget;

import android.content.Context;
import android.util.TypedValue;

import app.util.AppUtils;
import app.resource3.ColorIds;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;

public class ColorTitleView extends ColorTransitionPagerTitleView {
    public ColorTitleView(Context context) {
        super(context);
        // Given in dip, so the size ignores the user's font scale, unlike ScaleTitleView's plain
        // setTextSize call in sp.
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        setNormalColor(AppUtils.getColor(ColorIds.titleNormal));
        setSelectedColor(AppUtils.getColor(ColorIds.titleSelected));
    }

    @Override
    public void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight) {
        super.onEnter(index, totalCount, enterPercent, leftToRight);
    }

    @Override
    public void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight) {
        super.onLeave(index, totalCount, leavePercent, leftToRight);

    }
}
