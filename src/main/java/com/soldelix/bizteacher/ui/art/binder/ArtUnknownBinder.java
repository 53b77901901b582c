/*
 * Renders an EmptyItem row: a title that starts with the highlighted number of entries, followed
 * by a horizontal strip of those entries. The strip's ArtMatcherGalleryAdapter has no checker and
 * no click listeners, so its entries only show images or placeholders. The only interaction is a
 * tap on the whole row, which is forwarded to the UnknownClickListener.
 */
package com.soldelix.bizteacher.ui.art.binder;

import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.ui.art.adapter.ArtMatcherGalleryAdapter;
import com.soldelix.bizteacher.ui.gallery.item.EmptyItem;

import app.util.AppUtils;
import app.resource.ColorIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import me.drakeet.multitype.ItemViewBinder;

public class ArtUnknownBinder extends ItemViewBinder<EmptyItem, ArtUnknownBinder.UnknownViewHolder> {
    private UnknownClickListener listener;

    public ArtUnknownBinder(UnknownClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onBindViewHolder(@NonNull UnknownViewHolder holder, @NonNull EmptyItem item) {
        bindCount(holder.title, item);
        holder.adapter.setNewData(item.photoEntries);
    }

    private void bindCount(TextView tv, EmptyItem item) {
        // the count is highlighted, the text after it is not
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // photoEntries must be non-null here. For five entries the text is "5" followed by the
        // count string, and the span covers 0 to 1, so only the digits are coloured.
        ssb.append(String.valueOf(item.photoEntries.size()));
        int baseLen = ssb.length();
        ssb.append(AppUtils.getString(StringIds.artUnknownCount));
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(AppUtils.getColor(ColorIds.highlight));
        ssb.setSpan(colorSpan, 0, baseLen, 0);
        tv.setText(ssb);
    }

    @Override
    protected UnknownViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, ViewGroup parent) {
        UnknownViewHolder vh = new UnknownViewHolder(inflater.inflate(ResourceIds.itemArtUnknown, parent, false));
        return vh;
    }

    public class UnknownViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public RecyclerView recyclerView;
        public ArtMatcherGalleryAdapter adapter;

        public UnknownViewHolder(View view) {
            super(view);
            title = view.findViewById(IdRes.tvTitle);
            recyclerView = view.findViewById(IdRes.recyclerView);
            recyclerView.setFocusable(false);
            recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));

            adapter = new ArtMatcherGalleryAdapter(ResourceIds.itemArtUnknownPhoto);
            recyclerView.setAdapter(adapter);

            // The listener is read when the tap happens, and a null listener makes the tap do
            // nothing.
            view.setOnClickListener((v)->{
                handleClick(v);
            });
        }

        private void handleClick(View v) {
            if (listener != null) {
                listener.onHandleUnknownClick(v);
            }
        }
    }

    /**
     * A LinearLayoutManager whose vertical scrolling is always turned off. Its constructor passes
     * a null context to the superclass.
     */
    static public class FreezeLinearLayoutManger extends LinearLayoutManager {
        @Override
        public boolean canScrollVertically() {
            return false;
        }

        protected FreezeLinearLayoutManger() {
            super(null);
        }
    }

    public interface UnknownClickListener {
        void onHandleUnknownClick(View v);
    }
}
