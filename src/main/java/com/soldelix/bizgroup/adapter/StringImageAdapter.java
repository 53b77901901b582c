/*
 * Shows a list of image path strings, each loaded by the shared image loader into a circular crop.
 * The adapter keeps the caller's list by reference and reads its size and entries directly, so any
 * change to that list must be followed by a notify call.
 */
package com.soldelix.bizgroup.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.LayoutRes;
import com.soldelix.bizgroup.ViewIdRes;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

import java.util.List;

public class StringImageAdapter extends RecyclerView.Adapter<StringImageAdapter.ImageViewHolder> {

    private List<String> items;

    public StringImageAdapter(List<String> items) {
        this.items = items;
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        holder.bindImage(items.get(position));
    }

    /**
     * Delegates to the base method, which by default calls the two-argument bind, so payloads are
     * ignored and the image is reloaded in full.
     */
    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_string_image, parent, false);
        return new ImageViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        // The live size of the caller's list.
        return items.size();
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(ViewIdRes.iv_string_image);
        }

        /**
         * Uses the path as the loader's source tag, with a circle crop, and targets this holder's
         * single image view.
         */
        public void bindImage(String path) {
            ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder builder = new DisplayOptions.Builder();
            builder.setTag(path);

            ImageDisplayOptions options = new ImageDisplayOptions();
            options.setCircleCrop(true);
            builder.setTransformation(options);
            builder.setTarget(imageView);
            loader.display(builder.build());
        }


    }

}
