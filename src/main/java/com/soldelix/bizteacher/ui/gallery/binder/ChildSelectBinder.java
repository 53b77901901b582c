/*
 * Binds a GalleryEntry row in a multitype list to a title and a single action label, and passes
 * taps on that label to the owning screen. The holder keeps the last bound entry, so a click acts
 * on the row's current data. The label text depends on the callback's edit mode and on how the
 * entry's position compares with its album's photo count.
 */
package com.soldelix.bizteacher.ui.gallery.binder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.ui.gallery.item.GalleryEntry;

import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.statistics.StatisticsUploader;

import me.drakeet.multitype.ItemViewBinder;

import java.util.List;

public class ChildSelectBinder extends ItemViewBinder<GalleryEntry, ChildSelectBinder.ChildSelectViewHolder> {

    private ChildSelectCallback callback;

    public ChildSelectBinder(ChildSelectCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onBindViewHolder(ChildSelectViewHolder holder, GalleryEntry item) {
        // Stored before the text update so the holder's click listener refers to this entry after
        // the holder is recycled and rebound.
        holder.item = item;
        updateTitleAndButton(holder, item);
    }

    @Override
    protected void onBindViewHolder(ChildSelectViewHolder holder, GalleryEntry item, List<Object> payloads) {
        super.onBindViewHolder(holder, item, payloads);
    }

    @Override
    protected ChildSelectViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(ResourceIds.A1, parent, false);
        return new ChildSelectViewHolder(view);
    }

    /**
     * Label choice: outside edit mode it is always R4; in edit mode it is S2 once the position has
     * reached the photo count, otherwise o3. Example: position 4 with 4 photos gives S2, and
     * position 2 with 4 photos gives o3.
     */
    private void updateTitleAndButton(ChildSelectViewHolder holder, GalleryEntry item) {
        int selected = item.getPosition();
        int total = item.item.photoEntries.size();
        holder.titleText.setText(item.getTitle());
        if (!callback.inEditMode()) {
            // 当前非“选择”状态
            holder.actionText.setText(StringIds.R4);
        } else if (selected >= total) {
            holder.actionText.setText(StringIds.S2);
        } else {
            holder.actionText.setText(StringIds.o3);
        }
    }

    public interface ChildSelectCallback {
        boolean inEditMode();

        void toggleSelectList(GalleryEntry einfo);
    }

    public class ChildSelectViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleText;
        private final TextView actionText;
        private GalleryEntry item;

        public ChildSelectViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(IdRes.t7);
            actionText = itemView.findViewById(IdRes.u8);

            actionText.setOnClickListener(v -> onToggleClick(v));
        }

        private void onToggleClick(View view) {
            // The event is reported before the null check, so taps on a holder with no bound entry
            // are still counted.
            StatisticsUploader.reportUmengEvent("GroupedGalleryChildSelect");
            if (item == null) {
                return;
            }
            callback.toggleSelectList(item);
        }
    }
}
