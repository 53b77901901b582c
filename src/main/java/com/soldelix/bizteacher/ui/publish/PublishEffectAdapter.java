/*
 * Shows a list of publish effects, each drawn as one combined preview image. onBindViewHolder
 * records the position in the holder and then calls loadEffectPreview. That method loads a
 * thumbnail bitmap for every photo of the item on an io thread and hands the array to applyEffect
 * on the main thread. applyEffect merges the thumbnails into a grid with the CombineBitmap library
 * and shows the result with rounded corners. A tap on the image is passed to the
 * OnItemClickListener with the holder's current adapter position.
 */
package com.soldelix.bizteacher.ui.publish;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizteacher.model.PublishEffectItem;
import com.soldelix.libimage.BaseImageView;

import app.util.AppUtils;
import app.core.resource.LayoutIds;
import app.core.resource.ViewIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.ImageDisplayOptions;
import app.service.image.options.DisplayOptions;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class PublishEffectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts as an empty list, so getItemCount returns 0 until setEffectItems is called.
     */
    private List<PublishEffectItem> effectItems = new ArrayList<>();
    private OnItemClickListener listener;

    /**
     * Keeps the given list reference itself, not a copy, and does not notify the adapter, so the
     * caller must trigger any refresh.
     */
    public void setEffectItems(List<PublishEffectItem> effectItems) {
        this.effectItems = effectItems;
    }

    @Override
    public int getItemCount() {
        return effectItems.size();
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((EffectViewHolder) holder).bindPosition = position;
        ((EffectViewHolder) holder).loadEffectPreview();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_publish_effect, parent, false);
        return new EffectViewHolder(v);
    }

    private class EffectViewHolder extends RecyclerView.ViewHolder {

        private BaseImageView effectImage;
        private ImageView badgeView;
        /**
         * Position from the latest bind; loadEffectPreview uses it to pick the item.
         */
        private int bindPosition;
        /**
         * Subscription of the preview load that is running; it is disposed on rebind so a recycled
         * holder does not receive the bitmaps of the item it showed before.
         */
        private Disposable loadTask;

        public EffectViewHolder(View itemView) {
            super(itemView);
            effectImage = itemView.findViewById(ViewIds.iv_effect);
            badgeView = itemView.findViewById(ViewIds.iv_badge);
            effectImage.setOnClickListener(this::onImageClick);
        }

        /**
         * Merges the bitmaps into one square image with a side of screenWidth / 2 - 50 px (a 1080
         * px wide screen gives 490 px) and 8 px gaps. When the merge completes, onComplete passes
         * the merged Bitmap as the tag to ImageLoader, which shows it in effectImage with a corner
         * radius of 10.
         */
        private void applyEffect(Bitmap[] bitmaps) throws Exception {
            com.othershe.combinebitmap.helper.Builder builder = com.othershe.combinebitmap.CombineBitmap.init(itemView.getContext());
            builder.setLayoutManager(new com.othershe.combinebitmap.layout.WechatLayoutManager());
            int screenWidth = AppUtils.getScreenWidth();
            builder.setSize(screenWidth / 2 - 50);
            builder.setGap(8);
            builder.setGapColor(Color.parseColor("#E8E8E8"));
            builder.setBitmaps(bitmaps);

            builder.setOnProgressListener(new com.othershe.combinebitmap.listener.OnProgressListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onComplete(Bitmap path) {
                    ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
                    DisplayOptions.Builder options = new DisplayOptions.Builder();
                    options.setTag(path);
                    ImageDisplayOptions rounded = new ImageDisplayOptions();
                    rounded.setCornerRadius(10.0F);
                    options.setTransformation(rounded);
                    options.setTarget(effectImage);
                    imageLoader.display(options.build());
                }
            });
            builder.build();
        }

        private void onImageClick(View view) {
            // Uses getAdapterPosition rather than bindPosition, so the listener gets the holder's
            // current position in the adapter.
            listener.onItemClick(getAdapterPosition());
        }

        @SuppressLint("CheckResult")
        public void loadEffectPreview() {
            // The badge is made visible on every bind.
            badgeView.setVisibility(View.VISIBLE);
            PublishEffectItem item = effectItems.get(bindPosition);
            // Stops the previous load before starting a new one for this holder.
            if (loadTask != null) {
                loadTask.dispose();
            }
            loadTask = Observable
                    .fromCallable(() -> {
                        List<PhotoFeatureItem> items = item.getPhotoFeatureItems();
                        List<Bitmap> bitmaps = new ArrayList<>();
                        for (int i = 0; i < items.size(); i++) {
                            // Runs on the io scheduler, so loadBitmap may block here without
                            // stalling the UI.
                            ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
                            DisplayOptions.Builder options = new DisplayOptions.Builder();
                            options.setTag(items.get(i).getPhotoInfo().getThumb());
                            // Each thumbnail is requested as a square of screenWidth / 4 - 50 px,
                            // which is 220 px on a 1080 px wide screen.
                            options.setHeight(AppUtils.getScreenWidth() / 4 - 50);
                            options.setWidth(AppUtils.getScreenWidth() / 4 - 50);
                            Bitmap bitmap = imageLoader.loadBitmap(options.build());
                            bitmaps.add(bitmap);
                        }
                        // The array is sized to the photo count and keeps the photo order, which
                        // is the order the merged layout receives.
                        return bitmaps.toArray(new Bitmap[items.size()]);
                    })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(bitmaps -> {
                        applyEffect(bitmaps);
                    });
        }

    }
}
