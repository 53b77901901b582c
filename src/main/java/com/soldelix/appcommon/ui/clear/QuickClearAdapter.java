/*
 * Binds PhotoInfo thumbnails in a multitype list and runs a selection mode whose state lives in
 * the presenter. The presenter's select-state value decides whether each row's select icon shows.
 * Its selected-photo collection decides which icon is drawn, and both the bind code and the
 * holder's click handlers read and change that collection. A long press on a row whose icon is
 * hidden asks the presenter to enter select mode and selects that row; taps on the icon then
 * toggle the row. Partial rebinds pass integer payloads to refresh only the select icon or the
 * title.
 */
package com.soldelix.appcommon.ui.clear;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import app.util.AppUtils;
import app.ui.res.DrawableRes;
import app.ui.res.LayoutRes;
import app.ui.res.StringRes;
import app.ui.res.ViewIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

import me.drakeet.multitype.ItemViewBinder;

import java.util.List;

public class QuickClearAdapter extends ItemViewBinder<PhotoInfo, QuickClearAdapter.PhotoViewHolder> {

    /**
     * Called after the presenter's selected collection has already been changed, so a listener
     * sees the new selection.
     */
    public interface SelectionListener {
        void onClickSingleSelected(PhotoInfo photoInfo);
        void onClickSingleUnSelected(PhotoInfo photoInfo);
    }
    private QuickClearPresenter presenter;
    private SelectionListener listener;

    public QuickClearAdapter(QuickClearPresenter presenter, SelectionListener selectionListener) {
        this.presenter = presenter;
        this.listener = selectionListener;
    }


    /**
     * Select mode is read from presenter.getSelectState(). When it is off the icon is GONE, which
     * onLongClick treats as the cue that select mode can be entered. When it is on, membership in
     * getSelectedPhotos picks the selected or the unselected drawable.
     */
    private void updateSelectState(PhotoViewHolder holder, PhotoInfo photoInfo) {
        if (presenter.getSelectState().getValue()) {
            holder.selectIcon.setVisibility(View.VISIBLE);
            if (!presenter.getSelectedPhotos().contains(photoInfo)) {
                holder.selectIcon.setImageResource(DrawableRes.ic_unselected);
            } else {
                holder.selectIcon.setImageResource(DrawableRes.ic_selected);
            }
        } else {
            holder.selectIcon.setVisibility(View.GONE);
        }
    }

    private void updateClearButton(PhotoViewHolder holder) {
        holder.titleView.setText(StringRes.quick_clear_item_title);
        holder.titleView.setCompoundDrawables(AppUtils.getDrawable(DrawableRes.ic_clear), null, null, null);
    }

    @Override
    protected void onBindViewHolder(PhotoViewHolder holder, PhotoInfo item) {
        // The holder is built without a listener, so each bind hands it the adapter's listener
        // before any click can reach it.
        holder.listener = listener;
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        final DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(item.getThumb());
        ImageDisplayOptions transformation = new ImageDisplayOptions();
        transformation.setCornerRadius(10.0F);
        builder.setTransformation(transformation);
        builder.setTarget(holder.checkContainer);
        imageLoader.display(builder.build());
        updateSelectState(holder, item);
        updateClearButton(holder);
        // Type 1 shows the video badge and any other type hides it, so a recycled holder does not
        // keep a stale badge.
        if (item.getType() == 1) {
            holder.videoIcon.setVisibility(View.VISIBLE);
        } else {
            holder.videoIcon.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onBindViewHolder(PhotoViewHolder holder, PhotoInfo item, List<Object> payloads) {
        // Without payloads the superclass falls back to the full bind. With payloads only the
        // parts they name are refreshed.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, item, payloads);
            return;
        }
        for (Object type : payloads) {
            // Non-Integer payloads and unknown codes are skipped. Codes are handled in order, so
            // payloads 2 and 3 together refresh the icon and then the title.
            if (!(type instanceof Integer)) {
                continue;
            }
            switch ((int) type) {
                case 2:
                    updateSelectState(holder, item);
                    break;
                case 3:
                    updateClearButton(holder);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected PhotoViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new PhotoViewHolder(inflater.inflate(LayoutRes.item_quick_clear_photo, parent, false));
    }

    @NBSInstrumented
    public class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        private View checkContainer;
        private TextView titleView;
        private ImageView selectIcon;
        private ImageView videoIcon;
        private SelectionListener listener;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            checkContainer = itemView.findViewById(ViewIds.iv_image);
            titleView = itemView.findViewById(ViewIds.tv_title);
            selectIcon = itemView.findViewById(ViewIds.iv_select);
            videoIcon = itemView.findViewById(ViewIds.iv_video);
            itemView.setOnLongClickListener(this);
            selectIcon.setOnClickListener(this::onSelectClick);
        }

        public void onSelectClick(View view) {
            // Looks up the item by its current adapter position and toggles its membership. A
            // selected photo is removed and shown unselected, an unselected one is added and shown
            // selected, and the listener hears of it after the collection changes.
            final PhotoInfo photoInfo = (PhotoInfo) getAdapter().getItems().get(getAdapterPosition());
            if (presenter.getSelectedPhotos().contains(photoInfo)) {
                presenter.getSelectedPhotos().remove(photoInfo);
                selectIcon.setImageResource(DrawableRes.ic_unselected);
                listener.onClickSingleUnSelected(photoInfo);
            } else {
                presenter.getSelectedPhotos().add(photoInfo);
                selectIcon.setImageResource(DrawableRes.ic_selected);
                listener.onClickSingleSelected(photoInfo);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            NBSActionInstrumentation.onLongClickEventEnter(v, this);
            // Acts only while the icon is GONE, that is outside select mode, and only if the
            // presenter agrees to enter it. The pressed photo then becomes the first selection and
            // the event is consumed. Every return path calls the instrumentation exit paired with
            // the enter above.
            if (selectIcon.getVisibility() == View.GONE) {
                if (presenter.setSelectMode(true)) {
                    // Enable the select mode.
                    final PhotoInfo photoInfo = (PhotoInfo) getAdapter().getItems().get(getAdapterPosition());
                    presenter.getSelectedPhotos().add(photoInfo);
                    selectIcon.setVisibility(View.VISIBLE);
                    selectIcon.setImageResource(DrawableRes.ic_selected);
                    listener.onClickSingleSelected(photoInfo);
                    NBSActionInstrumentation.onLongClickEventExit();
                    return true;
                }
            }
            NBSActionInstrumentation.onLongClickEventExit();
            return false;
        }
    }
}
