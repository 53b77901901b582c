/*
 * Shows media thumbnails in a grid and reflects the current selection on each cell. The fragment
 * passes in its own selectedPaths list, which the adapter only reads. After the fragment changes
 * that list, it calls notifyItemChanged or notifyItemRangeChanged with a payload. The payload bind
 * path then reruns updateSelectState without reloading the thumbnail. A click on a cell reaches
 * the listener as a preview and a click on its select icon as a toggle, both carrying the adapter
 * position and path.
 */
package com.soldelix.libphoto;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.util.AppUtils;

import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.common.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;

public class ChooseImageAdapter extends RecyclerView.Adapter<ChooseImageAdapter.ImageViewHolder> {

    /**
     * Backing list for the grid; addItems appends and clearItems empties it, so replacing a
     * folder's contents needs clearItems first.
     */
    private List<MediaItem> items = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Square thumbnail edge in pixels, a quarter of the screen width, e.g. 1080 / 4 = 270, to
     * match the fragment's four-column grid.
     */
    private int thumbSize;
    private ImageActionListener listener;
    /**
     * Same list object the fragment mutates; membership here decides which icon a cell shows at
     * bind time.
     */
    private List<String> selectedPaths;
    /**
     * Only mode 1 applies the same-type selection rule in updateSelectState.
     */
    private int mode = 0;

    public ChooseImageAdapter(ChooseImageAdapter.ImageActionListener listener, List<String> selectedPaths, int mode) {
        this.thumbSize = AppUtils.getScreenWidth() / 4;
        this.listener = listener;
        this.selectedPaths = selectedPaths;
        this.mode = mode;
    }

    /**
     * In mode 1 the type of the first selected path decides which cells can be picked. If it is an
     * image, only image cells keep the select icon and stay enabled while the others get the
     * overlay; otherwise only non-image cells do. With an empty selection every cell is enabled.
     * For example, selection [a.jpg] disables and overlays the cell for b.mp4. In other modes
     * visibility and enabled state are not touched here; only the icon drawable is switched.
     */
    private void updateSelectState(ImageViewHolder holdeer, String path) {
        if (mode == 1) {
            List<String> tempSelectedPaths = new ArrayList<>(selectedPaths);
            if (tempSelectedPaths.size() > 0) {
                if (MediaUtils.isImageFile(tempSelectedPaths.get(0))) {
                    holdeer.selectIcon.setVisibility(MediaUtils.isImageFile(path) ? View.VISIBLE : View.GONE);
                    holdeer.overlay.setVisibility(MediaUtils.isImageFile(path) ? View.GONE : View.VISIBLE);
                    holdeer.itemView.setEnabled(MediaUtils.isImageFile(path));
                } else {
                    holdeer.selectIcon.setVisibility(MediaUtils.isImageFile(path) ? View.GONE : View.VISIBLE);
                    holdeer.overlay.setVisibility(MediaUtils.isImageFile(path) ? View.VISIBLE : View.GONE);
                    holdeer.itemView.setEnabled(!MediaUtils.isImageFile(path));
                }
            } else {
                holdeer.selectIcon.setVisibility(View.VISIBLE);
                holdeer.overlay.setVisibility(View.GONE);
                holdeer.itemView.setEnabled(true);
            }
        }
        // Runs in every mode: the icon shows whether this path is in the shared selection.
        if (!selectedPaths.contains(path)) {
            holdeer.selectIcon.setImageResource(PhotoDrawableIds.unselectedIcon);
        } else {
            holdeer.selectIcon.setImageResource(PhotoDrawableIds.selectedIcon);
        }
    }

    /**
     * Triggers a full rebind of every cell.
     */
    public void addItems(List<MediaItem> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void clearItems() {
        this.items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Position must lie within the current items, or List.get throws IndexOutOfBoundsException.
     */
    public MediaItem getItem(int position) {
        return this.items.get(position);
    }

    public List<MediaItem> getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        MediaItem media = getItem(position);
        ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions options = new DisplayOptions.Builder()
                .setTag(media.getPath())
                .setHeight(thumbSize)
                .setWidth(thumbSize)
                .setTarget(holder.thumbnail).build();
        loader.load(options);
        updateSelectState(holder, media.getPath());

        // Duration is in milliseconds and shown as elapsed time, e.g. 95000 ms becomes 95 s and
        // displays as 01:35; zero or less hides the label.
        if (media.getDuration() > 0) {
            holder.durationText.setVisibility(View.VISIBLE);
            holder.durationText.setText(DateUtils.formatElapsedTime(media.getDuration() / 1000));
        } else {
            holder.durationText.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The inflater is created once from the first parent's context and reused for later cells.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        return new ImageViewHolder(inflater.inflate(PhotoLayoutIds.photoItemLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            MediaItem media = getItem(position);
            updateSelectState(holder, media.getPath());
        }
    }

    /**
     * Implemented by the fragment; both calls carry the adapter position and that item's path.
     */
    public interface ImageActionListener {
        void onImagePreview(int position, String path);

        void onImageToggle(int position, String path);
    }

    /**
     * Inner (non-static) so its click handlers can reach the adapter's listener and items.
     */
    class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private BaseImageView thumbnail;
        private ImageView selectIcon;
        private ImageView overlay;
        private TextView durationText;

        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(PhotoViewIds.thumbnail);
            selectIcon = itemView.findViewById(PhotoViewIds.selected);
            overlay = itemView.findViewById(PhotoViewIds.overlay);
            // Visible by default; in mode 1 updateSelectState may hide it later.
            selectIcon.setVisibility(View.VISIBLE);
            durationText = itemView.findViewById(PhotoViewIds.duration);
            // The select icon has its own listener, so tapping it toggles selection instead of
            // opening the preview handled by the item click below.
            selectIcon.setOnClickListener(this);
            itemView.setOnClickListener(v -> {
                final int position = getAdapterPosition();
                // NO_POSITION occurs while the item is being removed or the adapter awaits a
                // layout pass; the click is ignored then.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                if (listener != null) {
                    listener.onImagePreview(position, getItem(position).getPath());
                }
            });
        }

        @Override
        public void onClick(View v) {
            final int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            if (listener != null) {
                listener.onImageToggle(position, getItem(position).getPath());
            }
        }
    }
}
