/*
 * Hosts a two-column photo picker whose one list mixes date header strings and photos, each drawn
 * by its own binder registered in a single TypedItemList. On attach it inflates its layout, wires
 * the grid, the scroll and load-more hooks, and asks the presenter for photos with no current
 * album item. setAlbumItem later switches between plain photo loading and paged timeline loading.
 * The SelectPhotoView callbacks replace the whole list and dismiss the progress dialog that
 * setAlbumItem and the date picker show first. Row taps come back through OnPhotoClickListener and
 * are forwarded to an outside SelectListener.
 */
package com.soldelix.bizalbum.ui.selectphoto;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.soldelix.bizalbum.ui.selectphoto.adapter.DateAdapter;
import com.soldelix.bizalbum.ui.selectphoto.adapter.PhotoAdapter;
import com.soldelix.bizgroup.model.CheckAlbumItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.uibase.MVPConstraintLayout;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.AutoLoadRecyclerView;

import app.resources.ids.LayoutRes;
import app.resources.ids.ResourceIdsPrimary;
import app.resources.ids.ResourceIdsSecondary;
import album.storage.ElementRelationInfo;
import album.theme.dialog.TimePickerDialog;
import app.util.AppUtils;

import java.util.Date;
import java.util.List;

public class StudentSelectPhotoLayout extends MVPConstraintLayout<SelectPhotoPresenter> implements SelectPhotoView, PhotoAdapter.OnPhotoClickListener {

    /**
     * Carries the layout's outward events; title and cancel taps both arrive as onAction.
     */
    public interface SelectListener {
        void onAction();
        void onPhotoSelected(PhotoInfo photoInfo, CheckAlbumItem albumItem);
    }

    private TextView titleView;
    private TextView dateView;
    private AutoLoadRecyclerView recyclerView;
    private TextView emptyView;
    private TextView cancelView;
    private GridLayoutManager layoutManager;
    /**
     * The one adapter for both String headers and PhotoInfo items; its positions are the ones the
     * span lookup, the scroll listener and scrollToPosition index into.
     */
    private TypedItemList adapter;
    private PhotoAdapter photoAdapter;
    private SelectListener listener;

    /**
     * Keeps the date label in step with the first visible row. A header string is shown as is, and
     * a photo shows its own time formatted as a date. Both go through the date title format.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int firstIndex = layoutManager.findFirstVisibleItemPosition();
            // findFirstVisibleItemPosition gives -1 when nothing is laid out, and the list may
            // have shrunk since layout, so both bounds are checked before indexing.
            if (firstIndex < 0 || firstIndex >= adapter.getItems().size()) {
                return;
            }
            Object object = adapter.getItems().get(firstIndex);
            if (object instanceof String) {
                dateView.setText(AppUtils.getFormattedString(ResourceIdsSecondary.date_title_format, object.toString()));
            } else if (object instanceof PhotoInfo) {
                dateView.setText(AppUtils.getFormattedString(ResourceIdsSecondary.date_title_format, DateUtils2.formatChineseDate(((PhotoInfo) object).getTime())));
            }
        }
    };

    public StudentSelectPhotoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StudentSelectPhotoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onViewAttached() {
        super.onViewAttached();
        // The child views exist only after this inflation, so bindViews and every listener set
        // below must follow it.
        inflate(getContext(), LayoutRes.layout_student_select_photo, this);
        bindViews();
        setBackgroundColor(Color.WHITE);
        titleView.setOnClickListener(this::onTitleClick);
        cancelView.setOnClickListener(this::onCancelClick);
        dateView.setOnClickListener(this::showDatePicker);
        // Two spans per row: a photo takes one span, so two photos sit side by side, while a date
        // string takes both spans and gets a full row.
        layoutManager = new GridLayoutManager(getContext(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Called at layout time, when the adapter assigned below already holds the items
                // being measured.
                return adapter.getItems().get(position) instanceof String ? 2 : 1;
            }
        });
        adapter = new TypedItemList();
        adapter.register(String.class, new DateAdapter());
        // The photo binder gets this layout as its click listener and the presenter for the
        // used-path lookup; the label is the text shown on the selected photo.
        photoAdapter = new PhotoAdapter(this, mPresenter, AppUtils.getString2(ResourceIdsSecondary.smart_label));
        adapter.register(PhotoInfo.class, photoAdapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnLoadMoreListener(this::onLoadMore);
        // Starts with no album item, so onLoadMore does nothing until setAlbumItem supplies one
        // with a user id.
        mPresenter.setCurrentItem(null);
        mPresenter.loadPhotos();
    }

    @Override
    protected void onViewDetached() {
        super.onViewDetached();
    }

    private void bindViews() {
        titleView = findViewById(ResourceIdsPrimary.tv_title);
        dateView = findViewById(ResourceIdsPrimary.tv_date);
        recyclerView = findViewById(ResourceIdsPrimary.recycler_view);
        emptyView = findViewById(ResourceIdsPrimary.tv_empty);
        cancelView = findViewById(ResourceIdsPrimary.tv_cancel);
    }

    private void onTitleClick(View v) {
        if (listener != null) {
            listener.onAction();
        }
    }

    private void onCancelClick(View v) {
        if (listener != null) {
            listener.onAction();
        }
    }

    private void showDatePicker(View v) {
        TimePickerDialog dialog = new TimePickerDialog(getContext(), 0, new TimePickerDialog.OnDateSelectListener() {
            @Override
            public void onDateSelected(Date date) {
                // Progress is shown before the lookup, and scrollToPosition dismisses it again.
                // The presenter is handed the adapter's current list to search, and
                // scrollToPosition checks the index against that same list.
                showDialog();
                if (date != null) {
                    dateView.setText(AppUtils.getFormattedString(ResourceIdsSecondary.date_title_format, DateUtils2.formatChineseDate(date.getTime())));
                    mPresenter.findPhotoIndex(date.getTime(), adapter.getItems());
                }
            }

            @Override
            public void onRetain() {
            }
        });
        dialog.show();
    }

    private void onLoadMore() {
        // Paging applies only when the current album item has a non-empty user id; otherwise the
        // load-more request is dropped.
        if (mPresenter.getCurrentItem() == null || TextUtils.isEmpty(mPresenter.getCurrentItem().getUserId())) {
            return;
        }
        mPresenter.loadTimelines();
    }

    @Override
    protected SelectPhotoPresenter createPresenter() {
        return new SelectPhotoPresenter(this);
    }

    @Override
    public void updatePhotos(boolean hasMore) {
        // Replaces the whole list with the presenter's accumulated items rather than appending a
        // page: both item types are removed first, then every presenter item is added back.
        recyclerView.setHasMore(hasMore);
        dismissDialog();
        adapter.removeInstances(PhotoInfo.class);
        adapter.removeInstances(String.class);
        adapter.appendAll(mPresenter.getItems());
        adapter.notifyDataSetChanged();
        if (!CollectionUtils.isEmpty(adapter.getItems())) {
            dateView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(GONE);
            // Skips leading header strings up to the first photo, whose time seeds the date label;
            // for example, [header, photoA, photoB] shows photoA's date.
            for (Object object : mPresenter.getItems()) {
                if (object instanceof PhotoInfo) {
                    dateView.setText(DateUtils2.formatChineseDate(((PhotoInfo) object).getTime()));
                    break;
                }
            }
        } else {
            // No items at all: the empty message replaces the date label.
            emptyView.setVisibility(View.VISIBLE);
            dateView.setVisibility(GONE);
        }
    }

    @Override
    public void setTitle(String title) {
        // A null or blank title falls back to the default title string before the title format is
        // applied.
        titleView.setText(AppUtils.getFormattedString(ResourceIdsSecondary.title_format, TextUtils.isEmpty(title) ? AppUtils.getString2(ResourceIdsSecondary.default_title) : title));
    }

    public void setAlbumItem(CheckAlbumItem checkAlbumItem, String title) {
        // Shows progress, then picks a load mode. A non-null item with a user id and a negative
        // group id starts timeline loading from a fixed minimum time. Before that, the presenter's
        // loaded ids, date keys and items are cleared so paging restarts from empty. Any other
        // item, null included, loads plain photos.
        showDialog();
        titleView.setText(AppUtils.getFormattedString(ResourceIdsSecondary.title_format, TextUtils.isEmpty(title) ? AppUtils.getString2(ResourceIdsSecondary.default_title) : title));
        mPresenter.setCurrentItem(checkAlbumItem);
        if (checkAlbumItem != null && !TextUtils.isEmpty(checkAlbumItem.getUserId()) && checkAlbumItem.getGroupId() < 0) {
            mPresenter.setMinTime(1735660800000L);
            mPresenter.getLoadedIds().clear();
            mPresenter.getLoadedDateKeys().clear();
            mPresenter.getItems().clear();
            mPresenter.loadTimelines();
        } else {
            mPresenter.loadPhotos();
        }
    }

    public void updateItemProgress(ElementRelationInfo elementRelationInfo, float progress) {
        // Zoom progress is always forwarded. Width and height are forwarded only when relation
        // info is present, and only then are all rows notified with payload 1.
        mPresenter.onZoomProgress(progress);
        if (elementRelationInfo != null) {
            mPresenter.onSlideProgress(elementRelationInfo.getWidth());
            mPresenter.updateHeight(elementRelationInfo.getHeight());
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 1);
        }
    }

    public void setSelectedPaths(List<String> selectedPaths) {
        // The paths go into the presenter's date header list, which PhotoAdapter checks to show
        // each row's used mark. Payload 3 makes rows refresh only that mark instead of reloading
        // images.
        mPresenter.getDateHeaders().clear();
        mPresenter.getDateHeaders().addAll(selectedPaths);
        adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 3);
    }

    public void setKeyword(String keyword) {
        mPresenter.selectAlbum(keyword);
    }

    @Override
    public void onPhotoPreview(PhotoInfo item) {
        // Opens the preview route with the photo as a parcelable extra under the key photo.
        ARouter.getInstance()
                .build("/album/preview")
                .withParcelable("photo", item)
                .navigation(getContext());
    }

    @Override
    public void loadError() {
        dismissDialog();
        ToastHelper.getInstance().showShortToast(
                getContext(),
                ResourceIdsSecondary.load_failed);
    }

    @Override
    public void loadSuccess(List<Object> items) {
        // This result turns load-more off. The list and date label are then rebuilt as in
        // updatePhotos, but from the given items rather than the presenter's.
        recyclerView.setHasMore(false);
        dismissDialog();
        adapter.removeInstances(PhotoInfo.class);
        adapter.removeInstances(String.class);
        adapter.appendAll(items);
        adapter.notifyDataSetChanged();
        if (!CollectionUtils.isEmpty(items)) {
            dateView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(GONE);
            for (Object object : items) {
                if (object instanceof PhotoInfo) {
                    dateView.setText(DateUtils2.formatChineseDate(((PhotoInfo) object).getTime()));
                    break;
                }
            }
        } else {
            emptyView.setVisibility(View.VISIBLE);
            dateView.setVisibility(GONE);
        }
    }

    @Override
    public void scrollToPosition(int position) {
        dismissDialog();
        // Valid positions are 0 to size-1. Anything outside that, or an empty list, shows a
        // not-found toast instead. Offset 0 puts the target row at the top edge.
        if (position >= 0 && !CollectionUtils.isEmpty(adapter.getItems()) && position < adapter.getItems().size()) {
            layoutManager.scrollToPositionWithOffset(position, 0);
        } else {
            ToastHelper.getInstance().showShortToast(
                    getContext(),
                    ResourceIdsSecondary.photo_not_found);
        }
    }

    @Override
    public void onPhotoSelect(PhotoInfo item) {
        if (listener != null) {
            // Pairs the tapped photo with the presenter's current album item.
            listener.onPhotoSelected(item, mPresenter.getCurrentItem());
        }
    }

    public void setListener(SelectListener listener) {
        this.listener = listener;
    }
}
