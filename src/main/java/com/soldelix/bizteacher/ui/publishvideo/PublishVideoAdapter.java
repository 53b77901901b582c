/*
 * Binds each PublishVideoInfo to a list row showing the sender, school and class, time, a check
 * mark, a rounded thumbnail, a video preview link and a remark editor. Each full bind attaches a
 * new ItemEditListener that holds that row's item and holder, so edits reach the right data after
 * views are recycled. Partial updates sent with a payload refresh only the remark text. The
 * adapter also keeps the selected row position and an optional AudioListener, and the row editors
 * forward their audio events to that listener.
 */
package com.soldelix.bizteacher.ui.publishvideo;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.model.PublishVideoInfo;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.uibase.widget.EditLayout;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import app.util.AppUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import com.soldelix.memory.R;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class PublishVideoAdapter extends BaseQuickAdapter<PublishVideoInfo, BaseViewHolder> {
    /**
     * -1 means no row is selected. ItemEditListener sets this when a remark is applied to all
     * rows.
     */
    private int selectedPosition = -1;
    /**
     * Stays null until setAudioListener is called, and ItemEditListener checks for null before
     * each forward.
     */
    private AudioListener audioListener;

    public interface AudioListener {
        void onAudioStart(int position);

        void onAudioEnd();

        void onGoneAudio();
    }

    public PublishVideoAdapter(int layoutResId, List<? extends PublishVideoInfo> data) {
        super(layoutResId, (List<PublishVideoInfo>) data);
    }

    // Accessors used by ItemEditListener, which lives outside this class.
    public static final Context getAdapterContext(PublishVideoAdapter adapter) {
        return adapter.mContext;
    }

    /**
     * Returns the adapter's own data list, so a change to one of its items shows once that row is
     * notified.
     */
    public static final List getItems(PublishVideoAdapter adapter) {
        return adapter.mData;
    }

    public static final void setSelectedPosition(PublishVideoAdapter adapter, int selectedPosition) {
        adapter.selectedPosition = selectedPosition;
    }

    @Override
    protected void convert(BaseViewHolder helper, final PublishVideoInfo item) {
        Intrinsics.checkNotNullParameter(helper, "helper");
        Intrinsics.checkNotNullParameter(item, "item");
        helper.setText(R.id.tv_nickname, item.getNickName());
        // For example, school "North" and class "3A" show as "North | 3A". A null name prints as
        // "null".
        helper.setText(R.id.tv_school_class, item.getSchoolName() + " | " + item.getClassName());
        helper.setText(R.id.tv_time, DateUtils2.getAmPm(item.getTime()));
        ImageView ivCheck = helper.getView(R.id.iv_checkstate);
        // GONE rather than INVISIBLE, so an unchecked row reserves no room for the mark.
        ivCheck.setVisibility(item.isChecked() ? View.VISIBLE : View.GONE);

        BaseImageView imageView = helper.getView(R.id.iv_image);
        // The thumbnail path serves as the load tag, and the image is drawn with a corner radius
        // of 5.
        ServiceManager.getInstance().getService(ImageLoader.class).display(new DisplayOptions
                .Builder()
                .setTag(item.getPhotoInfo().getThumb())
                .setTransformation(new ImageDisplayOptions().setRadius(5))
                .setTarget(imageView)
                .build());
        RelativeLayout layout = helper.getView(R.id.rl_play_video);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // The enter and exit calls bracket the navigation for the monitoring agent.
                NBSActionInstrumentation.onClickEventEnter(it, this);
                // Opens the preview route from the adapter's context, passing the screen width and
                // the photo info as a parcelable extra.
                com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/appcommon/previewVideo")
                        .withInt("width", AppUtils.getScreenWidth())
                        .withParcelable("item", item.getPhotoInfo())
                        .navigation(PublishVideoAdapter.this.mContext);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        EditLayout editLayout = helper.getView(R.id.el_remark_text);
        // A fresh listener is made on each bind because the item and holder it captures change
        // when a view is recycled.
        editLayout.setOnEditListener(new ItemEditListener(this, editLayout, item, helper));
        // The editor receives this row's position, the stored selected position and the current
        // remark.
        editLayout.bindData(helper.getAdapterPosition(), selectedPosition, item.getRemark());
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, PublishVideoInfo item, List<Object> payloads) {
        Intrinsics.checkNotNullParameter(helper, "helper");
        Intrinsics.checkNotNullParameter(item, "item");
        Intrinsics.checkNotNullParameter(payloads, "payloads");
        // Both senders in this package pass the "payloads" marker, so a non-empty list means only
        // the remark changed. No other item field is rebound here.
        if (!CollectionUtils.isEmpty(payloads)) {
            EditLayout editLayout = helper.getView(R.id.el_remark_text);
            editLayout.setContent(item.getRemark());
        }
    }

    public final AudioListener getAudioListener() {
        return this.audioListener;
    }

    public final void setAudioListener(AudioListener onAddImageListener) {
        // Throws if given null, so the listener cannot be cleared through this setter.
        Intrinsics.checkNotNullParameter(onAddImageListener, "onAddImageListener");
        this.audioListener = onAddImageListener;
    }
}
