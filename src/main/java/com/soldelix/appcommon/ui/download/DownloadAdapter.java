/*
 * Binds download tasks in a list. Each row shows a rounded thumbnail from the task's first
 * resource, the creation date with its weekday, state-dependent markers and a checkbox tied to the
 * presenter's selected collection. convert performs the full bind, while convertPayloads refreshes
 * only the state views for payload 0 or the checkbox for payload 1. The presenter's type chooses
 * between a progress count and a plain total. Checkbox and retry taps are registered as child
 * clicks, to be handled by the adapter's child-click listener.
 */
package com.soldelix.appcommon.ui.download;

import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.libimage.OssGlideUrl;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.DateUtils;

import app.cache.task.DownloadResource;
import app.cache.task.DownloadTask;
import app.util.AppUtils;
import app.ui.res.DrawableRes;
import app.ui.res.LayoutRes;
import app.ui.res.StringRes;
import app.ui.res.ViewIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DownloadAdapter extends BaseQuickAdapter<DownloadTask, BaseViewHolder> {

    private DownloadPresenter presenter;
    /**
     * Thumbnail edge in pixels, converted once from 66dp and passed as both the load width and
     * height.
     */
    private int thumbSize;
    /**
     * A single Calendar is shared by all binds. convert resets its time before each use, so no
     * date carries over from one row to the next.
     */
    private Calendar calendar = Calendar.getInstance();

    public DownloadAdapter(List<DownloadTask> data, DownloadPresenter presenter) {
        super(LayoutRes.item_download, data);
        this.presenter = presenter;
        thumbSize = AppUtils.dpToPx(66.0F);
    }

    private void updateCheckState(BaseViewHolder holder, DownloadTask item) {
        // The box is checked exactly when the task is in the presenter's selected collection;
        // payload 1 reruns only this step.
        holder.setChecked(ViewIds.cb_select, presenter.getSelected().contains(item));
    }

    private void updateStateViews(BaseViewHolder holder, DownloadTask item) {
        // The finished marker depends on state 1, and the retry button and failure reason depend
        // on state 3.
        holder.setGone(ViewIds.iv_finished, item.getState() == 1);
        holder.setGone(ViewIds.tv_retry, item.getState() == 3);
        holder.setGone(ViewIds.tv_fail_reason, item.getState() == 3);
        // The failure text defaults to the general message and is swapped for a specific one when
        // getSize() is 3 or 2.
        String format = AppUtils.getString(StringRes.download_failed);
        if (item.getSize() == 3) {
            format = AppUtils.getString(StringRes.download_failed_size_3);
        } else if (item.getSize() == 2) {
            format = AppUtils.getString(StringRes.download_failed_size_2);
        }
        holder.setText(ViewIds.tv_fail_reason, format);
        // Type 1 shows progress: the number of resources with a local path, plus one when the task
        // state is 1, at most the total. For example, state 2 with four resources, three saved
        // locally, gives arguments 3 and 4.
        if (presenter.getType() == 1) {
            int suc = item.getState() == 1 ? 1 : 0;
            for (DownloadResource resource : item.getResources()) {
                if (!TextUtils.isEmpty(resource.getLocalPath())) {
                    suc++;
                }
            }
            suc = Math.min(suc, item.getResources().size());
            holder.setText(ViewIds.tv_count, AppUtils.getFormattedString(item.getType() == 0 ?
                    StringRes.download_image_progress : StringRes.download_video_progress, suc, item.getResources().size()));
        } else {
            // Other types show the label followed by the total in full-width parentheses, so four
            // resources give the label plus "（4）".
            holder.setText(ViewIds.tv_count, AppUtils.getString(item.getType() == 0 ?
                    StringRes.download_image : StringRes.download_video) + "（" + item.getResources().size() + "）");
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, DownloadTask item) {
        final DisplayOptions.Builder builder;
        // A task with no resources leaves the thumbnail view as it is.
        if (!CollectionUtils.isEmpty(item.getResources())) {
            // 用第一张作为缩略图
            DownloadResource res = item.getResources().get(0);
            // A local file wins over the URL. If both are empty, the placeholder is shown.
            if (!TextUtils.isEmpty(res.getLocalPath())) {
                ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
                builder = new DisplayOptions.Builder();
                builder.setTag(res.getLocalPath());
                ImageDisplayOptions transformation = new ImageDisplayOptions();
                transformation.setCornerRadius(10.0F);
                builder.setTransformation(transformation);
                builder.setPlaceholderResId(DrawableRes.ic_placeholder);
                builder.setHeight(thumbSize);
                builder.setWidth(thumbSize);
                builder.setTarget(helper.getView(ViewIds.iv_thumb));
                imageLoader.display(builder.build());
            } else if (!TextUtils.isEmpty(res.getUrl())) {
                ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
                builder = new DisplayOptions.Builder();
                // Video tasks (type 1) get the OSS snapshot parameter appended, which requests a
                // JPEG still frame in place of the video. The parameter is joined with &, so the
                // URL must already carry a query string.
                String url = item.getType() == 1 ? (res.getUrl() + "&x-oss-process=video/snapshot,t_1000,f_jpg,w_800") : res.getUrl();
                builder.setTag(new OssGlideUrl(url));
                ImageDisplayOptions transformation = new ImageDisplayOptions();
                transformation.setCornerRadius(10.0F);
                builder.setTransformation(transformation);
                builder.setPlaceholderResId(DrawableRes.ic_placeholder);
                builder.setHeight(thumbSize);
                builder.setWidth(thumbSize);
                builder.setTarget(helper.getView(ViewIds.iv_thumb));
                imageLoader.display(builder.build());
            } else {
                // Any pending load for this view is cancelled before the placeholder is set, so an
                // earlier request for a recycled row cannot replace it.
                ServiceManager.getInstance().getService(ImageLoader.class).cancelFor(helper.getView(ViewIds.iv_thumb));
                helper.setImageResource(ViewIds.iv_thumb, DrawableRes.ic_placeholder);
            }
        }
        // These are registered on every bind. The listener receives the clicked view, which tells
        // the checkbox apart from retry.
        helper.addOnClickListener(ViewIds.cb_select);
        helper.addOnClickListener(ViewIds.tv_retry);
        // The shared Calendar must be set here, before getWeekOfDay reads it.
        calendar.setTimeInMillis(item.getCreateDate());
        helper.setText(ViewIds.tv_date, DateUtils.formatMonthDay(item.getCreateDate()) + " " + AppUtils.getString(DateUtils.getWeekOfDay(calendar)));
        updateStateViews(helper, item);
        updateCheckState(helper, item);
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, DownloadTask item, List<Object> payloads) {
        super.convertPayloads(helper, item, payloads);
        // Payload codes are collected into a set first, so a repeated code runs once. For example,
        // payloads 0, 0 and 1 refresh the state views once and the checkbox once.
        Set<Integer> types = new HashSet<>();
        for (Object object : payloads) {
            if (!(object instanceof Integer)) {
                continue;
            }
            types.add((Integer) object);
        }
        for (int type : types) {
            switch (type) {
                case 0:
                    updateStateViews(helper, item);
                    break;
                case 1:
                    updateCheckState(helper, item);
                    break;
                default:
                    break;
            }
        }
    }
}
