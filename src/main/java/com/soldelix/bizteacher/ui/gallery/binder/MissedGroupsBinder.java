/*
 * Renders one GalleryItems entry as a missed-groups card: a title naming up to three groups, with
 * a total and a highlighted photo count, above a horizontal strip of group avatars. Taps on the
 * card's camera area and on any avatar go to the Listener given at construction. The avatar strip
 * is a GroupAdapter that receives a diff callback on each bind, so rebinding a card only redraws
 * avatars whose cover path changed.
 */
package com.soldelix.bizteacher.ui.gallery.binder;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.diff.BaseQuickDiffCallback;
import com.soldelix.bizteacher.ui.gallery.item.GalleryItems;
import com.soldelix.bizteacher.ui.group.adapter.item.PersonItem;
import com.soldelix.libimage.BaseImageView;

import app.util.AppUtils;
import app.resource.ColorIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import me.drakeet.multitype.ItemViewBinder;

public class MissedGroupsBinder extends ItemViewBinder<GalleryItems, MissedGroupsBinder.ViewHolder> {

    /**
     * Must be non-null: both click handlers call it without a check.
     */
    private Listener listener;

    public MissedGroupsBinder(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onGotoCameraClick(View view);

        void onMissedGroupClick();
    }

    /**
     * Non-static so its click lambdas can reach the binder's listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public RecyclerView recyclerView;
        public GroupAdapter adapter;
        public View container;

        public ViewHolder(View view) {
            super(view);
            container = view.findViewById(IdRes.layout_goto_camera);
            title = view.findViewById(IdRes.tv_title);
            recyclerView = view.findViewById(IdRes.recycler_view);
            // Stops the nested strip from being a focus target of its own.
            recyclerView.setFocusable(false);
            container.setOnClickListener(view1 -> gotoCamera(view1));

            recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), RecyclerView.HORIZONTAL, false));
            adapter = new GroupAdapter();
            adapter.setOnItemClickListener((adapter1, view12, position) -> onGroupItemClick(adapter1, view12, position));
            recyclerView.setAdapter(adapter);
        }
    }

    private void gotoCamera(View view) {
        listener.onGotoCameraClick(view);
    }

    /**
     * Position and adapter are ignored: a tap on any avatar reports the same event.
     */
    private void onGroupItemClick(BaseQuickAdapter adapter, View view, int position) {
        listener.onMissedGroupClick();
    }

    @Override
    protected ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(ResourceIds.item_missed_groups, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Appends the pieces in order and tracks offsets only for the photo count. With names A, B, C,
     * D, E and 7 photos it yields A, separator, B, separator, C, then the count prefix, 5 and the
     * count suffix, then the photo prefix, a highlighted 7 and the photo suffix; with only A and B
     * the total part is skipped.
     */
    private void bindTitle(TextView titleView, GalleryItems items) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int count;
        final int maxDisplay = 3;
        for (count = 0; count < maxDisplay && count < items.names.size(); count ++) {
            if (count > 0) {
                builder.append(AppUtils.getString(StringIds.missed_groups_separator));
            }
            builder.append(items.names.get(count));
        }

        // The total appears only when names were cut off; with no names at all, count stays 0 and
        // nothing is added here.
        if (count > 0 && count < items.names.size()) {
            builder.append(AppUtils.getString(StringIds.missed_groups_count_prefix)).append(String.valueOf(items.names.size()))
                    .append(AppUtils.getString(StringIds.missed_groups_count_suffix));
        }
        builder.append(AppUtils.getString(StringIds.missed_groups_photo_prefix));
        // start and end bracket just the digits of the photo count, so only the number takes the
        // highlight color.
        int start = builder.length();
        builder.append(String.valueOf(items.items.size()));
        int end = builder.length();
        builder.append(AppUtils.getString(StringIds.missed_groups_photo_suffix));
        builder.setSpan(new ForegroundColorSpan(AppUtils.getColor(ColorIds.color_highlight)), start, end,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        titleView.setText(builder);
    }

    @Override
    protected void onBindViewHolder(ViewHolder viewHolder, GalleryItems data) {
        bindTitle(viewHolder.title, data);
        // areItemsTheSame answers true for every pair, so the diff treats the items as the same
        // items and only a differing cover path marks an avatar as changed.
        viewHolder.adapter.setNewDiffData(new BaseQuickDiffCallback<PersonItem>(data.items) {
            @Override
            protected boolean areItemsTheSame(@NonNull PersonItem oldItem, @NonNull PersonItem newItem) {
                return true;
            }

            @Override
            protected boolean areContentsTheSame(@NonNull PersonItem oldItem, @NonNull PersonItem newItem) {
                return TextUtils.equals(oldItem.getCoverPath(), newItem.getCoverPath());
            }
        });
    }

    /**
     * Static, so it holds no reference to the binder; clicks reach the binder only through the
     * listener set on it in ViewHolder.
     */
    public static class GroupAdapter extends BaseQuickAdapter<PersonItem, BaseViewHolder> {

        public GroupAdapter() {
            super(ResourceIds.item_missed_group_avatar, null);
        }

        @Override
        protected void convert(BaseViewHolder viewHolder, PersonItem data) {
            setAvatar(viewHolder, data);

            TextView name = viewHolder.getView(IdRes.tv_name);
            name.setText(data.getName());
        }

        /**
         * Uses the shared ImageLoader service, with the cover path as the image tag and a corner
         * radius of 4.
         */
        private void setAvatar(BaseViewHolder viewHolder, PersonItem personItem) {
            com.winom.olog.Log.debug("MissedGroupsBinder", "setAvatar");
            BaseImageView imageView = viewHolder.getView(IdRes.iv_image);
            ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder builder = new DisplayOptions.Builder();
            builder.setTag(personItem.getCoverPath());
            ImageDisplayOptions options = new ImageDisplayOptions();
            options.setRadius(4.0f);
            builder.setTransformation(options);
            builder.setTarget(imageView);
            imageLoader.display(builder.build());
        }
    }
}
