/*
 * Shows album pages as tappable images in a MultiType list and reports taps, by adapter position,
 * to the listener given at construction. Binding does not load the image right away. It posts a
 * PageShowRunnable onto the image view, and that runnable later builds the image request from the
 * page ids and the view's width and height. A full bind always posts a load, while a partial bind
 * posts one only for a payload equal to 0.
 */
package com.soldelix.bizalbum.ui.editshareh5.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.model.EditShareAlbumPage;
import com.soldelix.libimage.BaseImageView;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import com.soldelix.memory.R;
import me.drakeet.multitype.ItemViewBinder;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class EditShareImageAdapter extends ItemViewBinder<EditShareAlbumPage, EditShareImageAdapter.ImageViewHolder> {

    /**
     * Every holder's click handler reads this listener through the enclosing instance, so a null
     * value would fail only when a tap arrives.
     */
    private ImageClickListener listener;

    public interface ImageClickListener {
        void onClick(int position);
    }

    public EditShareImageAdapter(ImageClickListener listener) {
        this.listener = listener;
    }

    public final class ImageViewHolder extends RecyclerView.ViewHolder {

        private BaseImageView avatar;

        public ImageViewHolder(View itemView) {
            super(itemView);
            View findViewById = itemView.findViewById(R.id.avatar);
            BaseImageView baseImageView = (BaseImageView) findViewById;
            this.avatar = baseImageView;
            // The handler is set once per holder and reads the position when clicked, so it still
            // reports the right position after the holder is recycled.
            baseImageView.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    // A click on a holder without a position is
                    // dropped rather than reported.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        EditShareImageAdapter.this.listener.onClick(getAdapterPosition());
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }

        public final BaseImageView getAvatar() {
            return this.avatar;
        }
    }

    @Override
    protected ImageViewHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View inflate = layoutInflater.inflate(R.layout.item_image, viewGroup, false);
        return new ImageViewHolder(inflate);
    }

    // Posted so the view already has its measured size when the page is loaded.
    private final void postPage(ImageViewHolder imageViewHolder, EditShareAlbumPage editShareAlbumPage) {
        // Each call queues its own runnable on the view, paired with the page passed in here.
        imageViewHolder.getAvatar().post(new PageShowRunnable(imageViewHolder, editShareAlbumPage));
    }

    @Override
    protected void onBindViewHolder(ImageViewHolder imageViewHolder, EditShareAlbumPage editShareAlbumPage) {
        postPage(imageViewHolder, editShareAlbumPage);
    }

    @Override
    protected void onBindViewHolder(ImageViewHolder imageViewHolder, EditShareAlbumPage editShareAlbumPage, List<Object> list) {
        if (list.isEmpty()) {
            super.onBindViewHolder(imageViewHolder, editShareAlbumPage, list);
            return;
        }
        // A payload of 0 asks for the page image to be loaded again.
        Iterator<? extends Object> it = list.iterator();
        while (it.hasNext()) {
            if (Objects.equals(it.next(), 0)) {
                postPage(imageViewHolder, editShareAlbumPage);
            }
        }
    }
}
