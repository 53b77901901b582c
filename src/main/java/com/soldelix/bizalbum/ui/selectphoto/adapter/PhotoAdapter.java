/*
 * Binds PhotoInfo items to square grid cells that show a thumbnail, mark the selected photo and
 * flag photos whose path is in the presenter's path list. Remote photos load from their url and
 * retry once with their origin url if that fails; photos without a url load from their local path.
 * An image tap selects and a look-icon tap previews, both reported through OnPhotoClickListener
 * after the row's item is read from the shared adapter list. Partial rebinds with payload 2 or 3
 * refresh only the selection views or the used mark.
 */
package com.soldelix.bizalbum.ui.selectphoto.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.ui.selectphoto.SelectPhotoPresenter;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.libimage.OssGlideUrl;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import app.resources.ids.ColorIds;
import app.resources.ids.LayoutRes;
import app.resources.ids.ResourceIdsPrimary;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.LoadCallback;
import app.util.AppUtils;

import kotlin.jvm.internal.Intrinsics;

import me.drakeet.multitype.ItemViewBinder;
import me.drakeet.multitype.MultiTypeAdapter;

import java.util.List;

public final class PhotoAdapter extends ItemViewBinder<PhotoInfo, PhotoAdapter.PhotoViewHolder> {

    public interface OnPhotoClickListener {
        void onPhotoSelect(PhotoInfo item);
        void onPhotoPreview(PhotoInfo item);
    }

    /**
     * Compared with equals through Intrinsics.areEqual, so a null selection matches no non-null
     * item. Rows pick up a change only on a full rebind or a payload 2 notify.
     */
    private PhotoInfo selectedPhoto;
    /**
     * Cell edge in pixels, a quarter of the screen width; for example, 1080 px gives 270, used as
     * both the requested width and height.
     */
    private int imageSize;
    private final OnPhotoClickListener listener;
    private final SelectPhotoPresenter presenter;
    /**
     * Text put in each row's smart view, which is visible only on the selected photo.
     */
    private final String title;

    public final class PhotoViewHolder extends RecyclerView.ViewHolder {
        private BaseImageView avatar;
        private TextView smartView;
        private ImageView lookIcon;
        private TextView descView;
        private TextView usedView;

        /**
         * All child views are looked up once here so that binds reuse them.
         */
        public PhotoViewHolder(View view) {
            super(view);
            View findViewById = this.itemView.findViewById(ResourceIdsPrimary.avatar);
            this.avatar = (BaseImageView) findViewById;
            View findViewById2 = this.itemView.findViewById(ResourceIdsPrimary.iv_look);
            this.lookIcon = (ImageView) findViewById2;
            View findViewById3 = this.itemView.findViewById(ResourceIdsPrimary.tv_desc);
            this.descView = (TextView) findViewById3;
            View findViewById4 = this.itemView.findViewById(ResourceIdsPrimary.tv_smart);
            this.smartView = (TextView) findViewById4;
            View findViewById5 = this.itemView.findViewById(ResourceIdsPrimary.tv_used);
            this.usedView = (TextView) findViewById5;
            // getAdapterPosition is NO_POSITION while the row is being removed or a layout is
            // pending; the item is then not looked up, so a tap on a stale row does nothing.
            this.avatar.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    // The click tracking hooks bracket the handler, and the exit call sits after
                    // the branch so it runs whether or not a photo was found.
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    if (PhotoAdapter.PhotoViewHolder.this.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        MultiTypeAdapter adapter = PhotoAdapter.this.getAdapter();
                        Object object = adapter.getItems().get(PhotoAdapter.PhotoViewHolder.this.getAdapterPosition());
                        // The shared list also holds date strings, so the item must be checked to
                        // be a photo before it is passed on.
                        if (object instanceof PhotoInfo) {
                            PhotoAdapter.this.getListener().onPhotoSelect((PhotoInfo) object);
                        }
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            // Same position check and item lookup as the image tap, but reports a preview request.
            this.lookIcon.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    if (PhotoAdapter.PhotoViewHolder.this.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        MultiTypeAdapter adapter = PhotoAdapter.this.getAdapter();
                        Object object = adapter.getItems().get(PhotoAdapter.PhotoViewHolder.this.getAdapterPosition());
                        if (object instanceof PhotoInfo) {
                            PhotoAdapter.this.getListener().onPhotoPreview((PhotoInfo) object);
                        }
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }

        public final BaseImageView getAvatar() {
            return this.avatar;
        }

        public final TextView getSmartView() {
            return this.smartView;
        }

        public final TextView getUsedView() {
            return this.usedView;
        }

        public final TextView getDescView() {
            return this.descView;
        }
    }

    private final void updateCheckState(PhotoViewHolder holder, PhotoInfo item) {
        TextView usedView = holder.getUsedView();
        // A path in the presenter's date header list, which setSelectedPaths in the layout fills,
        // shows the used mark; any other path hides it.
        int visibility = this.presenter.getDateHeaders().contains(item.getPath()) ? View.VISIBLE : View.GONE;
        usedView.setVisibility(visibility);
    }

    public PhotoAdapter(OnPhotoClickListener listener, SelectPhotoPresenter presenter, String title) {
        super();

        this.listener = listener;
        this.presenter = presenter;
        this.title = title;
        this.imageSize = AppUtils.getScreenWidth() / 4;
    }

    public final OnPhotoClickListener getListener() {
        return this.listener;
    }

    public final PhotoInfo getSelectedPhoto() {
        return this.selectedPhoto;
    }

    public final int getImageSize() {
        return this.imageSize;
    }

    @Override
    protected void onBindViewHolder(PhotoViewHolder holder, PhotoInfo item) {
        CharSequence url = item.getUrl();
        // A null or empty url means the local path is loaded instead, with no failure fallback.
        if (url == null || url.length() == 0) {
            ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder builder = new DisplayOptions.Builder();
            String path = item.getPath();
            // A null path is replaced by an empty string so the loader's tag is never null.
            if (path == null) {
                path = "";
            }
            builder.setTag(path);
            builder.setPlaceholderResId(ColorIds.placeholder);
            builder.setScaleType(ImageView.ScaleType.FIT_CENTER);
            builder.setHeight(this.imageSize);
            builder.setWidth(this.imageSize);
            builder.setTarget(holder.getAvatar());
            loader.display(builder.build());
        } else {
            ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder builder = new DisplayOptions.Builder();
            builder.setTag(new OssGlideUrl(item.getUrl()));
            builder.setPlaceholderResId(ColorIds.placeholder);
            builder.setScaleType(ImageView.ScaleType.FIT_CENTER);
            builder.setHeight(this.imageSize);
            builder.setWidth(this.imageSize);
            builder.setCallback(new LoadCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(Bitmap bitmap) {
                }

                // Falls back to the original image when the thumbnail fails to load
                @Override
                public void onFailure() {
                    // Posting to the image view runs the retry from its message queue after the
                    // failed request has returned. The retry has no callback, so a second failure
                    // ends there.
                    holder.getAvatar().post(new Runnable() {
                        public final void run() {
                            ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
                            DisplayOptions.Builder builder = new DisplayOptions.Builder();
                            builder.setTag(new OssGlideUrl(item.getOriginUrl()));
                            builder.setPlaceholderResId(ColorIds.placeholder);
                            builder.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            builder.setHeight(PhotoAdapter.this.getImageSize());
                            builder.setWidth(PhotoAdapter.this.getImageSize());
                            builder.setTarget(holder.getAvatar());
                            loader.display(builder.build());
                        }
                    });
                }
            });
            builder.setTarget(holder.getAvatar());
            loader.display(builder.build());
        }
        holder.getSmartView().setText(this.title);
        // Selection visibility is recomputed on every full bind, because a recycled holder may
        // still show the previous item's state.
        holder.getDescView().setVisibility(Intrinsics.areEqual(this.selectedPhoto, item) ? View.VISIBLE : View.GONE);
        holder.getSmartView().setVisibility(Intrinsics.areEqual(this.selectedPhoto, item) ? View.VISIBLE : View.GONE);
        updateCheckState(holder, item);
    }

    @Override
    protected void onBindViewHolder(PhotoViewHolder holder, PhotoInfo item, List<Object> payloads) {
        // Empty payloads mean a full rebind; the base binder then calls the two-argument version,
        // which reloads the image.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, item, payloads);
            return;
        }
        // payload 2 refreshes the selection views, payload 3 the used mark
        for (Object payload : payloads) {
            // Several payloads can arrive merged in one list, and each is applied in turn.
            // Intrinsics.areEqual boxes the int and compares with equals, so the Integer payloads
            // from notifyItemRangeChanged match, for example 3 from setSelectedPaths.
            if (Intrinsics.areEqual(payload, 2)) {
                TextView descView = holder.getDescView();
                int visibility;
                if (Intrinsics.areEqual(this.selectedPhoto, item)) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                descView.setVisibility(visibility);
                TextView smartView = holder.getSmartView();
                if (Intrinsics.areEqual(this.selectedPhoto, item)) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                smartView.setVisibility(visibility);
            } else if (Intrinsics.areEqual(payload, 3)) {
                updateCheckState(holder, item);
            }
        }
    }

    @Override
    protected PhotoViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // Inflated with the parent only for layout params; RecyclerView attaches the row itself.
        View view = inflater.inflate(LayoutRes.item_select_photo, parent, false);
        return new PhotoViewHolder(view);
    }

    public final void setSelectedPhoto(PhotoInfo photoInfo) {
        // Only stores the value; rows show the change once they are rebound or notified with
        // payload 2.
        this.selectedPhoto = photoInfo;
    }
}
