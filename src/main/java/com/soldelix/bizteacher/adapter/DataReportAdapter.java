/*
 * Shows one report row per entry: a rounded avatar, the name, a formatted pending-upload count,
 * and parent and upload counts. The counts are clamped at zero and coloured by whether they are
 * positive.
 */
package com.soldelix.bizteacher.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.model.DataReportItem;

import app.util.AppUtils;
import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

import java.util.List;

public class DataReportAdapter extends BaseQuickAdapter<DataReportItem, BaseViewHolder> {

    public DataReportAdapter(List<DataReportItem> data) {
        super(ResourceIds.itemDataReport, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, DataReportItem item) {
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder optionsBuilder = new DisplayOptions.Builder();
        // Loads the avatar with 10-pixel rounded corners and falls back to the default avatar
        // image if loading fails.
        optionsBuilder.setTag(item.getAvatar());
        optionsBuilder.setErrorResId(DrawableIds.defaultAvatar);
        ImageDisplayOptions imageDisplayOptions = new ImageDisplayOptions();
        imageDisplayOptions.setRadius(10f);
        optionsBuilder.setTransformation(imageDisplayOptions);
        optionsBuilder.setTarget(helper.getView(IdRes.ivAvatar));
        imageLoader.display(optionsBuilder.build());

        helper.setText(IdRes.tvName, item.getName());
        helper.setText(IdRes.tvWaitUpload, AppUtils.getFormattedString(StringIds.waitUploadCount, item.getWaitUploadCount()));
        // Negative counts are shown as 0, so a parent count of -1 displays as "0".
        helper.setText(IdRes.tvParentCount, String.valueOf(Math.max(item.getParentCount(), 0)));
        helper.setText(IdRes.tvUploadCount, String.valueOf(Math.max(item.getUploadCount(), 0)));
        // A parent count of zero or less is shown in the warning colour, and an upload count above
        // zero is highlighted. For example, parentCount 0 and uploadCount 3 show "0" in warning
        // and "3" highlighted.
        helper.setTextColor(IdRes.tvParentCount, AppUtils.getColor(item.getParentCount() > 0 ? ColorIds.textDefault : ColorIds.warning));
        helper.setTextColor(IdRes.tvUploadCount, AppUtils.getColor(item.getUploadCount() > 0 ? ColorIds.highlight : ColorIds.textDefault));
    }
}
