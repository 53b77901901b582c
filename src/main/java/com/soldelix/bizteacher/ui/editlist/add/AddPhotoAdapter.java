/*
 * Binds PhotoInfo rows in a multitype list to a square thumbnail and a check icon, and routes taps
 * and long presses to an AddPhotoPresenter. The presenter's selected-photos collection is the
 * shared state. Binding reads it to pick the icon, and the holder's click handlers add to or
 * remove from it before redrawing the icon and notifying the presenter. A tap on the thumbnail
 * opens the photo through the presenter, a tap on the check icon toggles selection, and a long
 * press selects the photo and enters select mode.
 */
package com.soldelix.bizteacher.ui.editlist.add;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import app.util.AppUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;

import me.drakeet.multitype.ItemViewBinder;

import java.util.List;

public final class AddPhotoAdapter extends ItemViewBinder<PhotoInfo, AddPhotoAdapter.PhotoHolder> {
    private final AddPhotoPresenter presenter;
    /**
     * Side of each square thumbnail in pixels: a quarter of the screen width, read once when the
     * adapter is built. A 1080-pixel-wide screen gives 270.
     */
    private final int thumbSize = AppUtils.getScreenWidth() / 4;

    public AddPhotoAdapter(AddPhotoPresenter mPresenter) {
        this.presenter = mPresenter;
    }

    @Override
    protected PhotoHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(ResourceIds.layoutAddPhoto, parent, false);
        return new PhotoHolder(view);
    }

    @Override
    protected void onBindViewHolder(PhotoHolder holder, PhotoInfo item) {
        // The image request carries the thumbnail reference as its tag, a square target size and a
        // colour placeholder resource.
        ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(item.getThumb());
        builder.setHeight(this.thumbSize);
        builder.setWidth(this.thumbSize);
        builder.setPlaceholderResId(ColorIds.colorPlaceholder);
        builder.setTarget(holder.getAvatar());
        loader.display(builder.build());
        // The check icon is set on every full bind because holders are recycled and may still show
        // another photo's state.
        updateCheckState(holder, item);
    }

    @Override
    protected void onBindViewHolder(PhotoHolder holder, PhotoInfo item, List<Object> payloads) {
        super.onBindViewHolder(holder, item, payloads);
        // Any non-empty payload, whatever its content, is taken as a selection change and redraws
        // the check icon.
        if (!CollectionUtils.isEmpty(payloads)) {
            updateCheckState(holder, item);
        }
    }

    /**
     * The icon comes from a membership test on the presenter's selected collection, so it depends
     * on how PhotoInfo defines equality.
     */
    private final void updateCheckState(PhotoHolder holder, PhotoInfo item) {
        if (this.presenter.getSelectedPhotos().contains(item)) {
            holder.getCountView().setImageResource(DrawableIds.selectedIcon);
        } else {
            holder.getCountView().setImageResource(DrawableIds.unselectedIcon);
        }
    }

    public final AddPhotoPresenter getPresenter() {
        return this.presenter;
    }

    @NBSInstrumented
    public final class PhotoHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final BaseImageView avatar;
        private final ImageView countView;

        public PhotoHolder(View itemView) {
            super(itemView);
            this.avatar = (BaseImageView) itemView.findViewById(IdRes.avatar);
            this.countView = (ImageView) itemView.findViewById(IdRes.count);
            // Both the thumbnail and the check icon report taps to this holder, and onClick tells
            // them apart by view ID; only the thumbnail takes long presses.
            this.avatar.setOnClickListener(this);
            this.countView.setOnClickListener(this);
            this.avatar.setOnLongClickListener(this);
        }

        public final BaseImageView getAvatar() {
            return this.avatar;
        }

        public final ImageView getCountView() {
            return this.countView;
        }

        @Override
        public void onClick(View v) {
            NBSActionInstrumentation.onClickEventEnter(v, this);
            int position = getAdapterPosition();
            // The holder has no adapter position while it is being removed, for example, so the
            // tap is dropped.
            if (position == RecyclerView.NO_POSITION) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            // The row is looked up again by its current position rather than captured at bind
            // time, so the handler acts on whatever item sits there now.
            Object item = AddPhotoAdapter.this.getAdapter().getItems().get(position);
            if (item == null) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            if (item instanceof PhotoInfo) {
                int viewId = v.getId();
                if (viewId == IdRes.avatar) {
                    AddPhotoAdapter.this.getPresenter().clickPhoto((PhotoInfo) item);
                } else if (viewId == IdRes.count) {
                    // Toggle: remove the photo if it is already selected, otherwise add it. Then
                    // redraw this holder's icon at once and let the presenter recheck the
                    // selection.
                    if (AddPhotoAdapter.this.getPresenter().getSelectedPhotos().contains(item)) {
                        AddPhotoAdapter.this.getPresenter().getSelectedPhotos().remove(item);
                    } else {
                        AddPhotoAdapter.this.getPresenter().getSelectedPhotos().add((PhotoInfo) item);
                    }
                    AddPhotoAdapter.this.updateCheckState(this, (PhotoInfo) item);
                    AddPhotoAdapter.this.getPresenter().checkSelect();
                }
            }
            NBSActionInstrumentation.onClickEventExit();
        }

        @Override
        public boolean onLongClick(View v) {
            NBSActionInstrumentation.onLongClickEventEnter(v, this);
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                NBSActionInstrumentation.onLongClickEventExit();
                return false;
            }
            Object item = AddPhotoAdapter.this.getAdapter().getItems().get(position);
            if (item == null) {
                NBSActionInstrumentation.onLongClickEventExit();
                return false;
            }
            if (item instanceof PhotoInfo) {
                // The membership check keeps a repeated long press from adding the same photo
                // twice.
                if (!AddPhotoAdapter.this.getPresenter().getSelectedPhotos().contains(item)) {
                    AddPhotoAdapter.this.getPresenter().getSelectedPhotos().add((PhotoInfo) item);
                }
                AddPhotoAdapter.this.updateCheckState(this, (PhotoInfo) item);
                AddPhotoAdapter.this.getPresenter().enterSelectMode();
            }
            // The position is passed for any row type, after select mode is entered. Returning
            // true consumes the long press, so no click follows on release.
            AddPhotoAdapter.this.getPresenter().longClickPhoto(position);
            NBSActionInstrumentation.onLongClickEventExit();
            return true;
        }
    }
}
