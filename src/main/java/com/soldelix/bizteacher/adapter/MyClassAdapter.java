/*
 * Lists classes by name with an on/off status button whose color, background and label follow the
 * item's `ct` flag. Taps on the button go to the child-click listener, and payload rebinds restyle
 * only the status.
 */
package com.soldelix.bizteacher.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.tonot.common.network.EntityService;

import com.soldelix.memory.R;
import app.util.AppUtils;

import java.util.List;

public class MyClassAdapter extends BaseQuickAdapter<EntityService.AllSchoolItem, BaseViewHolder> {

    public MyClassAdapter(List<EntityService.AllSchoolItem> data) {
        super(R.layout.item_my_class, data);
    }

    private void updateStatusView(BaseViewHolder helper, EntityService.AllSchoolItem item) {
        // When `ct` is true, `status_mark` is shown with the "on" styling; when false, the mark is
        // hidden and the "off" styling is applied. Both branches set every field, so recycled
        // holders carry nothing over.
        if (item.ct) {
            helper.setGone(R.id.status_mark, true);
            helper.setTextColor(R.id.status_button, AppUtils.getColor(R.color.status_on_text));
            helper.setBackgroundRes(R.id.status_button, R.drawable.bg_status_on);
            helper.setText(R.id.status_button, R.string.status_on);
        } else {
            helper.setTextColor(R.id.status_button, AppUtils.getColor(R.color.status_off_text));
            helper.setBackgroundRes(R.id.status_button, R.drawable.bg_status_off);
            helper.setText(R.id.status_button, R.string.status_off);
            helper.setGone(R.id.status_mark, false);
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, EntityService.AllSchoolItem item) {
        updateStatusView(helper, item);
        helper.setText(R.id.name, item.n);

        helper.addOnClickListener(R.id.status_button);
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, EntityService.AllSchoolItem item, List<Object> payloads) {
        super.convertPayloads(helper, item, payloads);
        // Empty payloads are skipped; otherwise only the status is redrawn and the name is left as
        // bound.
        if (payloads.isEmpty()) {
            return;
        }
        updateStatusView(helper, item);
    }
}
