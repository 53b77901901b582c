/*
 * Shows one row per summary item in a RecyclerView, each with a circular head image, nickname,
 * date line, three-column photo grid and an edit box. The screen fills the rows through
 * setSummaryItems and receives photo, text-area and audio events through SummaryListener, and
 * every call to that listener is checked for null first. Edits are written straight back into the
 * bound SummaryItem, so the list later handed to the presenter for publishing holds what was
 * typed. Partial refreshes use string payloads: "edit" rebinds only the text and "data" rebinds
 * only the photo grid.
 */
package com.soldelix.bizteacher.ui.summary;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizteacher.model.SummaryItem;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.uibase.adapter.ItemListAdapter;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.EditLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SummaryAdapter extends ItemListAdapter<SummaryItem, SummaryAdapter.SummaryViewHolder> {
    /**
     * Row index passed to every EditLayout on bind; it is set by the screen and also by a cancel
     * in any row.
     */
    private int selectedPosition;
    /**
     * May stay null, so each callback site checks it before calling.
     */
    public SummaryListener listener;

    public SummaryAdapter() {
    }

    /**
     * The grid shows at most nine entries but is told the full count: for example, 12 entries show
     * the first 9 while setPhotoCount receives 12. The list built by the presenter starts with an
     * empty placeholder entry, which counts toward those nine.
     */
    private void bindChildPhotos(List<PhotoFeatureItem> photoItems, SummaryItem item, SummaryChildAdapter childPhotoAdapter) {
        List<PhotoFeatureItem> temp = item.getPhotoFeatureItems();
        if (temp.size() > 9) {
            // 如果多于9张，只显示9张
            temp = temp.subList(0, 9);
        }
        // The count comes from the untrimmed list, not from temp.
        childPhotoAdapter.setPhotoCount(item.getPhotoFeatureItems().size());
        childPhotoAdapter.setNewData(temp);
    }

    @Override
    public void onBindViewHolder(SummaryViewHolder holder, int position) {
        SummaryItem item = getItem(position);
        holder.bind(item);
    }

    @Override
    public void onBindViewHolder(SummaryViewHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
        // Only the first payload is looked at, compared as a string; values other than "edit" and
        // "data" get no extra work beyond the superclass call.
        if (!CollectionUtils.isEmpty(payloads)) {
            SummaryItem item = getItem(position);
            if (TextUtils.equals((String) payloads.get(0), "edit")) {
                holder.editLayout.setContent(item.getContent());
            } else if (TextUtils.equals((String) payloads.get(0), "data")) {
                SummaryChildAdapter photoAdapter = holder.childAdapter;
                bindChildPhotos(holder.photoItems, item, photoAdapter);
            }
        }
    }

    @Override
    public SummaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        return new SummaryAdapter.SummaryViewHolder(LayoutInflater.from(parent.getContext()).inflate(ResourceIds.publish_summary_item, parent, false));
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setSummaryItems(List<SummaryItem> items) {
        setItems(items);
    }

    public void setListener(SummaryListener listener) {
        this.listener = listener;
    }

    /**
     * 申明监听器接口
     */
    public interface SummaryListener {
        void onGoneAudio();

        void onAudioEnd();

        void onAudioStart(int position);

        void onAddImage(int position);

        void onClickImage(int position, int childPosition);
    }

    /**
     * Holds one row's views. Its child adapter is created once and reused across binds, while the
     * listeners are reattached on each bind because they capture the current item.
     */
    public class SummaryViewHolder extends RecyclerView.ViewHolder {
        private ImageView headImage;
        private TextView nickNameView;
        private TextView timeView;
        private RecyclerView photoList;
        private EditLayout editLayout;
        private List<PhotoFeatureItem> photoItems = new ArrayList<>();
        private SummaryChildAdapter childAdapter;

        public SummaryViewHolder(View itemView) {
            super(itemView);
            headImage = itemView.findViewById(IdRes.head_image);
            nickNameView = itemView.findViewById(IdRes.nick_name);
            timeView = itemView.findViewById(IdRes.time);
            photoList = itemView.findViewById(IdRes.photo_list);
            editLayout = itemView.findViewById(IdRes.editText);
            // Three photos per grid line.
            photoList.setLayoutManager(new GridLayoutManager(itemView.getContext(), 3));
            childAdapter = new SummaryChildAdapter();
            photoList.setAdapter(childAdapter);
        }

        /**
         * Tells the add button apart from a photo by the clicked view's id; the row index comes
         * from getAdapterPosition and the photo index from the child adapter.
         */
        private void onChildClick(BaseQuickAdapter adapter, View view, int position) {
            if (view.getId() == IdRes.iv_add) {
                if (SummaryAdapter.this.listener != null)
                    SummaryAdapter.this.listener.onAddImage(this.getAdapterPosition());
            } else if (view.getId() == IdRes.iv_photo) {
                if (SummaryAdapter.this.listener != null)
                    SummaryAdapter.this.listener.onClickImage(this.getAdapterPosition(), position);
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        public void bind(SummaryItem item) {
            ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder options = new DisplayOptions.Builder();
            // Falls back to a default drawable id when the item has no head image path.
            options.setTag(TextUtils.isEmpty(item.getHeadImg()) ? DrawableIds.default_head : item.getHeadImg());
            ImageDisplayOptions imageLoadOptions = new ImageDisplayOptions();
            imageLoadOptions.setCircle(true);
            options.setTransformation(imageLoadOptions);
            options.setTarget(headImage);
            imageLoader.display(options.build());
            nickNameView.setText(item.getNickName());
            // A time of zero means no timestamp, so a fixed string is shown instead of a date.
            if (item.getTime() != 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(item.getTime());
                String weekDay = AppUtils.getString(DateUtils2.getWeekOfDay(calendar));
                // Calendar months are zero-based, hence the +1; a March timestamp yields month 3,
                // then the day and the weekday name.
                timeView.setText(itemView.getContext().getString(StringIds.month_day_format, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE)) + " " + weekDay);
            } else {
                timeView.setText(itemView.getContext().getString(StringIds.sentence_max_count));
            }
            bindChildPhotos(photoItems, item, childAdapter);
            childAdapter.setOnItemChildClickListener((adapter, view, position) -> onChildClick(adapter, view, position));
            editLayout.setOnEditListener(new EditLayout.OnEditListener() {
                @Override
                public void onTextAreaClick() {
                    int adapterPosition = getAdapterPosition();
                    if (SummaryAdapter.this.listener != null)
                        SummaryAdapter.this.listener.onAudioStart(adapterPosition);
                }

                @Override
                public void onTextChanged2(String text) {
                    // Writing the text back into the item is what lets publishing read the edited
                    // content.
                    item.setContent(text);
                }

                @Override
                public void onCancel() {
                    // Copies this row's content into every item and requests a refresh of each
                    // row, then makes this row the selected one.
                    for (int i = 0; i < getItems().size(); i++) {
                        getItems().get(i).setContent(item.getContent());
                        notifyItemChanged(i, "payloads");
                    }
                    selectedPosition = getAdapterPosition();
                    ToastHelper.getInstance().showShortToast(editLayout.getContext(), StringIds.success_clear_data);
                }

                @Override
                public void onClear() {
                    if (SummaryAdapter.this.listener != null)
                        SummaryAdapter.this.listener.onAudioEnd();
                    // The listener is told audio ended right away, but the item's content is only
                    // cleared and its row refreshed after 200 ms.
                    editLayout.postDelayed(() -> {
                        item.setContent("");
                        notifyItemChanged(getAdapterPosition(), "payloads");
                    }, 200);
                }

                @Override
                public void onGoneAudio() {
                    if (SummaryAdapter.this.listener != null)
                        SummaryAdapter.this.listener.onGoneAudio();
                }

            });
            // EditLayout receives both its own position and the selected position, so it can
            // compare the two.
            editLayout.bindData(getAdapterPosition(), selectedPosition, item.getContent());

        }
    }
}
