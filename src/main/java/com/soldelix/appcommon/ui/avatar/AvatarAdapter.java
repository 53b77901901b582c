/*
 * Binds PhotoFeatureItem rows for a three-column grid. Each cell loads the photo's thumbnail
 * through the ImageLoader service with a radius-10 rounded transformation. Taps are reported by
 * adapter position to a single listener. When a cell is attached, its side margins are set from
 * its column, so the outer edges get double spacing.
 */
package com.soldelix.appcommon.ui.avatar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.PhotoFeatureItem;

import app.util.AppUtils;
import app.ui.res.LayoutRes;
import app.ui.res.ViewIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.ImageDisplayOptions;
import app.service.image.options.DisplayOptions;

import me.drakeet.multitype.ItemViewBinder;

import java.util.List;

public class AvatarAdapter extends ItemViewBinder<PhotoFeatureItem, AvatarAdapter.AvatarViewHolder> {

    private OnItemClickListener listener;
    /**
     * 10dp converted to pixels; the outer columns get twice this on their edge side.
     */
    private int itemSpacing = AppUtils.dp2px(10);

    public class AvatarViewHolder extends RecyclerView.ViewHolder {

        private View thumbView;

        public AvatarViewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(ViewIds.thumb);
            thumbView.setOnClickListener(v -> onClick(v));
        }

        private void onClick(View v) {
            // The listener must be set before any tap. getAdapterPosition can return
            // RecyclerView.NO_POSITION (-1) while the item is being removed or rebound.
            listener.onItemClick(getAdapterPosition());
        }
    }

    @Override
    protected void onBindViewHolder(AvatarViewHolder holder, PhotoFeatureItem item) {
        ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(item.getPhotoInfo().getThumb());
        ImageDisplayOptions transform = new ImageDisplayOptions();
        transform.setRadius(10.0f);
        builder.setTransformation(transform);
        builder.setTarget(holder.thumbView);
        loader.display(builder.build());
    }

    @Override
    protected void onBindViewHolder(AvatarViewHolder holder, PhotoFeatureItem item, List<Object> payloads) {
        // Non-empty payloads skip rebinding entirely, so partial updates never reload the
        // thumbnail. Empty payloads fall through to the base class, which calls the two-argument
        // bind.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, item, payloads);
        }
    }

    @Override
    protected AvatarViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new AvatarViewHolder(inflater.inflate(LayoutRes.itemAvatar, parent, false));
    }

    @Override
    protected void onViewAttachedToWindow(AvatarViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Only grid layout params carry a span index; other layouts are left untouched.
        if (holder.itemView.getLayoutParams() instanceof GridLayoutManager.LayoutParams) {
            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            int index = layoutParams.getSpanIndex();
            // With itemSpacing at 10dp, column 0 gets a 20dp left margin and 0 right, column 1
            // gets 10dp on each side, and column 2 gets 0 left and 20dp right. Any other span
            // index keeps its margins.
            switch (index) {
                case 0:
                    layoutParams.leftMargin = itemSpacing * 2;
                    layoutParams.rightMargin = 0;
                    break;
                case 1:
                    layoutParams.leftMargin = layoutParams.rightMargin = itemSpacing;
                    break;
                case 2:
                    layoutParams.leftMargin = 0;
                    layoutParams.rightMargin = itemSpacing * 2;
                    break;
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
