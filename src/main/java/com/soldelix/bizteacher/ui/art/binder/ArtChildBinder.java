/*
 * Renders one album card in a multitype list: a title built from the album description and the
 * number of entries holding a photo, a cover image, and a horizontal strip of the album's entries
 * shown by an ArtMatcherGalleryAdapter. The binder serves as that adapter's ArtChecker and hands
 * every question and action to the ArtChildCallback: whether an entry counts as art, removal, and
 * opening the add page. Item taps open SmartImageActivity over the strip's entries. Child taps on
 * the remove flag or the add placeholder are routed by view id.
 */
package com.soldelix.bizteacher.ui.art.binder;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizteacher.ui.art.adapter.ArtMatcherGalleryAdapter;
import com.soldelix.bizteacher.ui.gallery.item.GalleryAlbum;
import com.soldelix.bizteacher.ui.gallery.item.GroupedData;
import com.soldelix.bizteacher.ui.gallery.item.GroupedGalleryPhotoItem;
import com.soldelix.bizteacher.ui.single.SmartImageActivity;
import com.soldelix.libimage.BaseImageView;

import app.util.AppUtils;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

import com.winom.olog.Logger2;

import me.drakeet.multitype.ItemViewBinder;

import java.util.List;

public class ArtChildBinder extends ItemViewBinder<GalleryAlbum, ArtChildBinder.ChildViewHolder> implements ArtMatcherGalleryAdapter.ArtChecker {
    private ArtChildCallback callback;

    public ArtChildBinder(ArtChildCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onBindViewHolder(@NonNull ChildViewHolder holder, @NonNull GalleryAlbum item) {
        bindTitle(holder, item);
        bindDescription(holder, item);
        // Holders are reused across albums, so the strip's data is replaced on every bind rather
        // than appended.
        holder.adapter.setNewData(item.photoEntries);
    }

    @Override
    protected ChildViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, ViewGroup parent) {
        ChildViewHolder vh = new ChildViewHolder(inflater.inflate(ResourceIds.itemArtChild, parent, false));
        return vh;
    }

    private void bindTitle(ChildViewHolder holder, GalleryAlbum item) {
        // The format string receives the description first and the photo count second.
        holder.title.setText(AppUtils.formatString(StringIds.artChildTitle, item.getDescription(), countArtItems(item)));
    }

    /**
     * Counts only entries whose galleryPhoto is set and skips empty slots. For four entries of
     * which two have photos, the result is 2. A null album or a null entry list gives 0.
     */
    private int countArtItems(GalleryAlbum album) {
        int sum = 0;
        if (album != null && album.photoEntries != null) {
            for (GroupedGalleryPhotoItem item : album.photoEntries) {
                if (item.galleryPhoto != null) {
                    sum++;
                }
            }
        }
        return sum;
    }

    private void bindDescription(ChildViewHolder holder, GalleryAlbum item) {
        String coverPhoto = item.getCoverPath2();
        if (TextUtils.isEmpty(coverPhoto)) {
            // INVISIBLE rather than GONE keeps the cover's space, so the card layout does not
            // shift when an album has no cover.
            holder.image.setVisibility(View.INVISIBLE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder builder = new DisplayOptions.Builder();
            builder.setTag(coverPhoto);
            builder.setTransformation(ImageDisplayOptions.transformation());
            builder.setTarget(holder.image);
            imageLoader.load(builder.build());
        }
    }

    @Override
    public boolean isArt(GroupedGalleryPhotoItem match) {
        if (callback != null) {
            return callback.isArt(match);
        }
        return false;
    }

    /**
     * An inner class rather than a static one, so it can reach the binder's callback and pass the
     * binder itself as the strip adapter's checker.
     */
    public class ChildViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public BaseImageView image;
        public RecyclerView recyclerView;
        public ArtMatcherGalleryAdapter adapter;

        public ChildViewHolder(View view) {
            super(view);
            title = view.findViewById(IdRes.tvTitle);
            image = view.findViewById(IdRes.ivImage);
            recyclerView = view.findViewById(IdRes.recyclerView);
            recyclerView.setFocusable(false);
            recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));

            // Each holder builds its own strip adapter once, and later binds only swap its data.
            adapter = new ArtMatcherGalleryAdapter(ResourceIds.itemArtChildPhoto, ArtChildBinder.this);
            adapter.setOnItemClickListener((a, v, p)->{
                onItemClick(a, v, p);
            });
            adapter.setOnItemChildClickListener((a, v, p)->{
                onItemChildClick(a, v, p);
            });
            recyclerView.setAdapter(adapter);
        }

        private void onItemClick(BaseQuickAdapter a, View view, int position) {
            if (a == null || a.getItemCount() <= 0) {
                return;
            }
            Context context = view.getContext();
            // The whole strip is converted through GroupedData.toFeatureItems, and the viewer
            // opens at the tapped position. Nothing opens for an empty strip or an empty
            // conversion.
            List<PhotoFeatureItem> data = GroupedData.toFeatureItems(a.getData());
            if (data.size() > 0) {
                context.startActivity(SmartImageActivity.newIntent(context, position, data, ""));
            }
        }

        private void onItemChildClick(BaseQuickAdapter a, View view, int position) {
            // Out-of-range positions are logged and dropped rather than passed to getItem.
            if (position >= a.getItemCount() || position < 0) {
                Logger2.log("ArtChildBinder", "Weird, onItemChildClick out of bound. " + position);
                return;
            }

            Object obj = a.getItem(position);
            if (!(obj instanceof GroupedGalleryPhotoItem)) {
                return;
            }

            if (view.getId() == IdRes.ivRemoveArt) {
                onRemoveClick(a, view, position);
            } else if (view.getId() == IdRes.layoutAddArt) {
                onAddArt(a, view, position);
            }
        }

        private void onAddArt(BaseQuickAdapter a, View view, int position) {
            Object obj = a.getItem(position);
            if (!(obj instanceof GroupedGalleryPhotoItem)) {
                return;
            }
            GroupedGalleryPhotoItem target = (GroupedGalleryPhotoItem) obj;
            callback.goToAddArtPage(target);
        }

        private void onRemoveClick(BaseQuickAdapter a, View view, int position) {
            Object obj = a.getItem(position);
            if (!(obj instanceof GroupedGalleryPhotoItem)) {
                return;
            }
            // The entry at index 0 of the strip is passed as the identity and the tapped entry as
            // the art. Tapping the first entry passes the same object for both.
            GroupedGalleryPhotoItem id = (GroupedGalleryPhotoItem) a.getItem(0);
            GroupedGalleryPhotoItem art = (GroupedGalleryPhotoItem) obj;
            callback.remove(id, art);
        }
    }

    public interface ArtChildCallback {
        void remove(GroupedGalleryPhotoItem identity, GroupedGalleryPhotoItem art);

        boolean isArt(GroupedGalleryPhotoItem target);

        void goToAddArtPage(GroupedGalleryPhotoItem target);
    }
}
