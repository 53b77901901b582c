/*
 * Binds HomeDataReportItem rows into the item_home_data_report layout with the BaseQuickAdapter
 * library. convert maps the item's numeric type to an icon and title pair, falls back to a default
 * pair for types outside 1 to 4, and then fills the count. convertPayloads handles partial
 * refreshes, where any Integer payload rebinds only the count and leaves the icon and title as
 * they were.
 */
package com.soldelix.bizteacher.ui.group.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.model.HomeDataReportItem;
import com.soldelix.tonot.common.utils.CollectionUtils;

import app.util.AppUtils;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import java.util.List;

public class HomeDataReportAdapter extends BaseQuickAdapter<HomeDataReportItem, BaseViewHolder> {
    public HomeDataReportAdapter(List<HomeDataReportItem> reports) {
        super(ResourceIds.item_home_data_report, reports);
    }

    /**
     * Type 4 rows blank the count text and pass false to setGone, while every other type passes
     * true and shows AppUtils.formatCount of the count. The text is set in both branches, so a
     * recycled holder never keeps a number from its previous row.
     */
    private void bindCount(HomeDataReportItem item, BaseViewHolder helper) {
        if (item.getType() == 4) {
            helper.setGone(IdRes.tv_count, false);
            helper.setText(IdRes.tv_count, "");
        } else {
            helper.setGone(IdRes.tv_count, true);
            helper.setText(IdRes.tv_count, AppUtils.formatCount(item.getCount()));
        }
    }


    /**
     * Icon and title are chosen in the same switch case, so they always match. For example, type 3
     * gives ic_report_type3 with report_type3, and type 7 falls to ic_report_default with
     * report_default.
     */
    @Override
    protected void convert(BaseViewHolder helper, HomeDataReportItem item) {
        final int icon;
        final String text;
        switch (item.getType()) {
            case 1:
                icon = DrawableIds.ic_report_type1;
                text = AppUtils.getString2(StringIds.report_type1);
                break;
            case 2:
                icon = DrawableIds.ic_report_type2;
                text = AppUtils.getString2(StringIds.report_type2);
                break;
            case 3:
                icon = DrawableIds.ic_report_type3;
                text = AppUtils.getString2(StringIds.report_type3);
                break;
            case 4:
                icon = DrawableIds.ic_report_type4;
                text = AppUtils.getString2(StringIds.report_type4);
                break;
            default:
                icon = DrawableIds.ic_report_default;
                text = AppUtils.getString2(StringIds.report_default);
        }
        bindCount(item, helper);
        helper.setImageResource(IdRes.iv_icon, icon);
        helper.setText(IdRes.tv_title, text);
    }

    /**
     * The base class runs first. Each Integer payload triggers one count rebind, so two Integer
     * payloads rebind it twice. Payloads of other kinds, and an empty payload list, change nothing
     * here.
     */
    @Override
    protected void convertPayloads(BaseViewHolder helper, HomeDataReportItem item, List<Object> payloads) {
        super.convertPayloads(helper, item, payloads);
        if (!CollectionUtils.isEmpty(payloads)) {
            for (Object payload : payloads) {
                if (payload instanceof Integer) {
                    bindCount(item, helper);
                }
            }
        }
    }
}
