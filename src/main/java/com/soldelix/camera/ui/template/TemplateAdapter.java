/*
 * List adapter for template cards. A full bind loads the item's image through the shared image
 * loader, sets the title and applies the stored rotation to the rotate layout. A partial bind with
 * a rotation payload instead animates that layout between two angles over 700 ms without rebinding
 * image or text.
 */
package com.soldelix.camera.ui.template;

import android.animation.ObjectAnimator;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.libimage.BaseImageView;

import app.ids.ViewIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;

import java.util.List;

public class TemplateAdapter extends BaseQuickAdapter<TemplateItem, BaseViewHolder> {
    /**
     * Start and end angles, in degrees, for one animated rotation of an item's rotate layout.
     */
    private static class RotationPayload {
        public int startAngle;
        public int endAngle;
    }
    private int rotationAngle;
    private void bindImage(BaseViewHolder helper, TemplateItem item) {
        BaseImageView imageView = helper.getView(ViewIds.image);
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(item.getImagePath());
        builder.setTarget(imageView);
        imageLoader.load(builder.build());
    }

    @Override
    protected void convert(BaseViewHolder helper, TemplateItem item) {
        bindImage(helper, item);
        TextView titleLabel = helper.getView(ViewIds.title);
        titleLabel.setText(item.getTitle());

        // A negative stored angle leaves the layout's current rotation as it is.
        if (rotationAngle >= 0) {
            helper.getView(ViewIds.rotateLayout).setRotation(rotationAngle);
        }
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, TemplateItem item, List<Object> payloads) {
        // Payload entries of any other type are skipped here.
        for (Object obj : payloads) {
            if (obj instanceof RotationPayload) {
                RotationPayload payload = (RotationPayload) obj;
                ObjectAnimator animator = ObjectAnimator.ofFloat(helper.getView(ViewIds.rotateLayout), "Rotation",
                        payload.startAngle, payload.endAngle);
                animator.setDuration(700L).start();
            }
        }
    }

    protected TemplateAdapter() {
        // Passes 0 as the layout id to the base adapter.
        super(0);
    }
}
