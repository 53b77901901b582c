/*
 * Binds SingleDetailItem rows in a MultiType list to the item_preview_all layout. Each row shows a
 * one-based page number, a progress and photo summary that AlbumViewHelper fills in from the
 * item's element relations, and an avatar when the item has page info. onCreateViewHolder inflates
 * the row, and the ViewHolder caches its five views and wires the row click. Binds then write into
 * those cached views. Clicks go back to the single listener passed to the constructor as an
 * adapter position, not as an item.
 */
package com.soldelix.bizalbum.ui.singledetail.previewall.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.memory.R;
import app.album.label.AlbumViewHelper;
import album.storage.ElementRelationInfo;
import app.util.AppUtils;

import com.soldelix.bizalbum.model.SingleDetailItem;
import com.soldelix.libimage.BaseImageView;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import kotlin.jvm.internal.Intrinsics;

import me.drakeet.multitype.ItemViewBinder;

import java.util.List;

public final class PreviewAllAdapter extends ItemViewBinder<SingleDetailItem, PreviewAllAdapter.ViewHolder> {
    /**
     * Set once by the constructor and read by every holder's click handler; there is no setter,
     * and the constructor rejects null.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Inner rather than static, so its click handler can reach the enclosing adapter's listener.
     */
    public final class ViewHolder extends RecyclerView.ViewHolder {
        private BaseImageView avatarView;
        private TextView contentText;
        private TextView pageText;
        private TextView photoCountText;
        private TextView progressText;

        public ViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            // Each lookup is checked at once, so a layout lacking any of these ids fails when the
            // holder is created rather than later during a bind.
            View progressView = itemView.findViewById(R.id.tv_progress);
            Intrinsics.checkNotNullExpressionValue(progressView, "itemView.findViewById(R.id.tv_progress)");
            this.progressText = (TextView) progressView;
            View photoView = itemView.findViewById(R.id.tv_photo);
            Intrinsics.checkNotNullExpressionValue(photoView, "itemView.findViewById(R.id.tv_photo)");
            this.photoCountText = (TextView) photoView;
            View textView = itemView.findViewById(R.id.tv_text);
            Intrinsics.checkNotNullExpressionValue(textView, "itemView.findViewById(R.id.tv_text)");
            this.contentText = (TextView) textView;
            View pageView = itemView.findViewById(R.id.tv_page);
            Intrinsics.checkNotNullExpressionValue(pageView, "itemView.findViewById(R.id.tv_page)");
            this.pageText = (TextView) pageView;
            View avatar = itemView.findViewById(R.id.avatar);
            Intrinsics.checkNotNullExpressionValue(avatar, "itemView.findViewById(R.id.avatar)");
            this.avatarView = (BaseImageView) avatar;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    // The position is NO_POSITION while the row is removed or not yet laid out,
                    // and such clicks are dropped instead of passing -1 to the listener. The
                    // position is read again for the call, so the listener gets the row's current
                    // place.
                    if (ViewHolder.this.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        PreviewAllAdapter.this.listener.onItemClick(ViewHolder.this.getAdapterPosition());
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }

        public final BaseImageView getAvatarView() {
            return this.avatarView;
        }

        public final TextView getContentText() {
            return this.contentText;
        }

        public final TextView getPageText() {
            return this.pageText;
        }

        public final TextView getPhotoCountText() {
            return this.photoCountText;
        }

        public final TextView getProgressText() {
            return this.progressText;
        }
    }

    /**
     * The listener is required, and a null one is rejected here so the click handler can call it
     * without a check.
     */
    public PreviewAllAdapter(OnItemClickListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = listener;
    }

    @Override
    protected void onBindViewHolder(ViewHolder helper, SingleDetailItem item) {
        Intrinsics.checkNotNullParameter(helper, "helper");
        Intrinsics.checkNotNullParameter(item, "item");
        // Page numbers start at one: the row at adapter position 0 shows page_number formatted
        // with 1, and position 4 shows it with 5.
        helper.getPageText().setText(AppUtils.getFormattedString(R.string.page_number, Integer.valueOf(helper.getAdapterPosition() + 1)));
        AlbumViewHelper albumViewHelper = AlbumViewHelper.INSTANCE;
        TextView progressText = helper.getProgressText();
        TextView photoCountText = helper.getPhotoCountText();
        TextView contentText = helper.getContentText();
        List<ElementRelationInfo> elementRelationInfos = item.getElementRelationInfos();
        Intrinsics.checkNotNullExpressionValue(elementRelationInfos, "item.elementRelationInfos");
        // mask 16: the flag argument takes its default value
        AlbumViewHelper.updateProgressText$default(albumViewHelper, progressText, photoCountText, contentText, elementRelationInfos, false, 16, null);
        // The avatar is loaded only when the item has page info. Otherwise the avatar view is hidden
        // so a recycled row does not show another item's avatar.
        if (item.getPageInfo() != null) {
            helper.getAvatarView().setVisibility(View.VISIBLE);
            // mask 2: the second argument takes its default value
            AlbumViewHelper.loadAvatar$default(albumViewHelper, helper.getAvatarView(), null, item, 2, null);
        } else {
            // INVISIBLE rather than GONE keeps the avatar's space, so rows with and without page
            // info keep the same layout.
            helper.getAvatarView().setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onBindViewHolder(ViewHolder helper, SingleDetailItem item, List<Object> payloads) {
        Intrinsics.checkNotNullParameter(helper, "helper");
        Intrinsics.checkNotNullParameter(item, "item");
        Intrinsics.checkNotNullParameter(payloads, "payloads");
        // Only an update without payloads reaches the base binder, which runs the full
        // two-argument bind. An update carrying any payload leaves the row as it already is.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(helper, item, payloads);
        }
    }

    @Override
    protected ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the row's layout params from XML apply.
        View view = inflater.inflate(R.layout.item_preview_all, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "inflater.inflate(R.layou\u2026eview_all, parent, false)");
        return new ViewHolder(view);
    }
}
