/*
 * Binds device media items into a list: each row loads a rounded thumbnail, shows date and
 * duration, and toggles play and selection markers. Selection lives in the presenter's
 * selectedVideos list, which the adapter reads on every bind and edits in place when the select
 * icon is tapped. After a tap it re-binds every row with a payload, so convertPayloads refreshes
 * only the markers, and then passes the list to the listener.
 */
package com.soldelix.bizteacher.ui.batch;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.model.BatchVideoItem;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.uibase.tools.ToastHelper;

import app.util.AppUtils;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

import java.util.List;

public class BatchVideoAdapter extends BaseQuickAdapter<BatchVideoItem, BaseViewHolder> {
    private BatchVideoPresenter presenter;
    private long maxDurationMs;
    private int itemWidth;
    private BatchVideoSelectionListener selectionListener;

    public interface BatchVideoSelectionListener {
        void onSelectionChanged(List<BatchVideoItem> selectedItems);
    }

    public BatchVideoAdapter(List<BatchVideoItem> data, BatchVideoPresenter presenter) {
        super(ResourceIds.layoutItemVideo, data);
        this.presenter = presenter;
        // Half of three quarters of the screen width minus 26dp, truncated before halving: on a
        // 1080px screen at density 3 that is (810 - 78) / 2 = 366px.
        itemWidth = (int) (AppUtils.getScreenWidth() * 0.75F - AppUtils.dpToPx(26.0F)) / 2;
        // 121000 ms; onItemClick tests with >, so 121000 is still selectable and 121001 is not.
        maxDurationMs = 1000 * 120 + 1000;
    }

    @Override
    protected void convert(BaseViewHolder helper, BatchVideoItem item) {
        ImageView ivSelect = helper.getView(IdRes.ivSelect);
        BaseImageView ivVideo = helper.getView(IdRes.ivCover);
        // Cover and play taps go to the adapter's child click listener set by the host.
        helper.addOnClickListener(IdRes.ivCover);
        helper.addOnClickListener(IdRes.layoutPlay);
        ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(item.getPhotoInfo().getThumb());
        builder.setPlaceholderResId(DrawableIds.drawableN);
        builder.setWidth(itemWidth);
        builder.setHeight(AppUtils.dpToPx(81.0F));
        ImageDisplayOptions options = new ImageDisplayOptions();
        options.setRadius(6F);
        builder.setTransformation(options);
        builder.setTarget(helper.getView(IdRes.ivCover));
        loader.load(builder.build());
        long duration = item.getPhotoInfo().getDuration();
        helper.setText(IdRes.tvDate, DateUtils2.formatDotDate(item.getPhotoInfo().getTime()));
        // Duration is in milliseconds; 75000 becomes 75 seconds and shows as 01:15. The label is
        // hidden when the duration is 0.
        helper.setText(IdRes.tvDuration, DateUtils.formatElapsedTime(duration / 1000));
        helper.setGone(IdRes.tvDuration, item.getPhotoInfo().getDuration() != 0);
        if (item.isPlay()) {
            helper.setGone(IdRes.layoutPlay, true);
            helper.setGone(IdRes.ivPlayingTag, true);
        } else {
            helper.setGone(IdRes.layoutPlay, false);
            helper.setGone(IdRes.ivPlayingTag, false);
        }
        // ivSelected follows the item's own selected flag, set by the presenter during the scan,
        // while the select icon below follows the presenter's current list.
        helper.setGone(IdRes.ivSelected, item.isSelected());
        if (presenter.getSelectedVideos().contains(item)) {
            ivSelect.setImageResource(DrawableIds.drawableB);
        } else {
            ivSelect.setImageResource(DrawableIds.drawableC);
        }
        // The duration captured at bind time is the one checked on tap.
        ivSelect.setOnClickListener(v -> onItemClick(duration, item, ivVideo, v));
    }

    /**
     * Rejects over-long items with a toast and leaves the selection untouched; otherwise toggles
     * membership in the shared list. When adding, the cover's click is fired first, so its child
     * click handler runs before the item joins the list.
     */
    private void onItemClick(long duration, BatchVideoItem item, BaseImageView ivVideo, View v) {
        if (duration > maxDurationMs) {
            ToastHelper.getInstance().showShortToast(mContext, StringIds.stringMaxDuration);
            return;
        }
        List selectedVideos = presenter.getSelectedVideos();
        if (selectedVideos.contains(item)) {
            selectedVideos.remove(item);
        } else {
            ivVideo.performClick();
            selectedVideos.add(item);
        }
        // Payload 1 re-binds every row through convertPayloads, so all select icons update without
        // reloading thumbnails.
        notifyItemRangeChanged(0, getItemCount(), 1);
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selectedVideos);
        }
    }

    /**
     * Repeats the marker part of convert for payload binds such as the one from onItemClick;
     * thumbnail, date and duration stay as last bound.
     */
    @Override
    protected void convertPayloads(BaseViewHolder helper, BatchVideoItem item, List<Object> payloads) {
        if (payloads.isEmpty()) {
            return;
        }
        ImageView ivSelect = helper.getView(IdRes.ivSelect);
        BaseImageView ivVideo = helper.getView(IdRes.ivCover);
        if (item.isPlay()) {
            helper.setGone(IdRes.layoutPlay, true);
            helper.setGone(IdRes.ivPlayingTag, true);
        } else {
            helper.setGone(IdRes.layoutPlay, false);
            helper.setGone(IdRes.ivPlayingTag, false);
        }
        helper.setGone(IdRes.ivSelected, item.isSelected());
        if (presenter.getSelectedVideos().contains(item)) {
            ivSelect.setImageResource(DrawableIds.drawableB);
        } else {
            ivSelect.setImageResource(DrawableIds.drawableC);
        }
    }

    public void setSelectionListener(BatchVideoSelectionListener listener) {
        selectionListener = listener;
    }
}
