/*
 * Single-choice photo grid: shows an album's photos under date headers in two columns, lets the
 * user jump to a date, and reports each tapped photo with the presenter's current album item to a
 * SingleSelectionListener. It inflates its own single-select layout. Back and cancel both call
 * onBack, while the close button and the dismiss area just make the view invisible. setAlbum picks
 * between paged timeline loading and a plain photo load, and SelectPhotoPresenter answers through
 * the SelectPhotoView callbacks, each of which closes the progress dialog. No selection is stored
 * here, so every tap rebinds all photo rows.
 */
package com.soldelix.bizalbum.ui.selectphoto;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;
import app.resources.ids.LayoutRes;
import app.resources.ids.ResourceIdsPrimary;
import app.resources.ids.ResourceIdsSecondary;
import album.theme.dialog.TimePickerDialog;
import album.storage.ElementRelationInfo;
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

import java.util.Date;
import java.util.List;

public class SingleSelectPhotoLayout extends MVPConstraintLayout<SelectPhotoPresenter> implements SelectPhotoView, PhotoAdapter.OnPhotoClickListener {
    private TextView headerLeft;
    private TextView cancelView;
    private TextView dateView;
    private TextView emptyView;
    /**
     * Holds the dismiss_area view; clicking it only hides this layout.
     */
    private View confirmView;
    private ImageView closeView;
    private AutoLoadRecyclerView recyclerView;
    private SingleSelectionListener listener;
    private TypedItemList adapter;
    private GridLayoutManager layoutManager;

    /**
     * RecyclerView 滚动监听
     **/
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // 获取第一个可见的item
            int position = layoutManager.findFirstVisibleItemPosition();
            // When no row is visible, -1 comes back and the label is left alone. Otherwise a
            // header is shown as is and a photo's time is formatted, both wrapped in date_format.
            if (position >= 0 && position < adapter.getItems().size()) {
                Object firstItem = adapter.getItems().get(position);
                if (firstItem instanceof String) {
                    dateView.setText(AppUtils.getFormattedString(ResourceIdsSecondary.date_format, firstItem.toString()));
                } else if (firstItem instanceof PhotoInfo) {
                    dateView.setText(AppUtils.getFormattedString(ResourceIdsSecondary.date_format, DateUtils2.formatChineseDate(((PhotoInfo) firstItem).getTime())));
                }
            }
        }
    };

    public SingleSelectPhotoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleSelectPhotoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initViews() {
        headerLeft = findViewById(ResourceIdsPrimary.album_title);
        dateView = findViewById(ResourceIdsPrimary.date_text);
        recyclerView = findViewById(ResourceIdsPrimary.photo_list);
        closeView = findViewById(ResourceIdsPrimary.close_button);
        cancelView = findViewById(ResourceIdsPrimary.cancel_button);
        confirmView = findViewById(ResourceIdsPrimary.dismiss_area);
        emptyView = findViewById(ResourceIdsPrimary.empty_text);
    }

    private void onBackClick(View view) {
        if (listener != null) {
            listener.onBack();
        }
    }

    private void onCancelClick(View view) {
        if (listener != null) {
            listener.onBack();
        }
    }

    private void hideOnClose(View view) {
        // INVISIBLE keeps the view's layout space reserved. The listener is not told, and the
        // loaded rows remain for when the view is shown again.
        setVisibility(INVISIBLE);
    }

    private void hideOnConfirm(View view) {
        setVisibility(INVISIBLE);
    }

    private void showDatePicker(View view) {
        new TimePickerDialog(getContext(), 0, new TimePickerDialog.OnDateSelectListener() {
            @Override
            public void onDateSelected(Date date) {
                // 选择某天的照片
                showDialog();
                if (date != null) {
                    // The label shows the picked day before the search, so it keeps the requested
                    // date even when scrollToPosition reports no match; the next scroll overwrites
                    // it.
                    dateView.setText(AppUtils.getFormattedString(ResourceIdsSecondary.date_format, DateUtils2.formatChineseDate((date.getTime()))));
                    mPresenter.findPhotoIndex(date.getTime(), adapter.getItems());
                }
            }

            @Override
            public void onRetain() {
            }
        }).show();
    }

    /**
     * Paging only runs for timeline albums with a user id; plain photo loads never request more.
     */
    private void loadMore() {
        // 追加逻辑 当当前item不为空 且item的userId不为空时才进行追加
        if (mPresenter.getCurrentItem() != null && !TextUtils.isEmpty(mPresenter.getCurrentItem().getUserId())) {
            mPresenter.loadTimelines();
        }
    }

    @Override
    protected void onViewAttached() {
        super.onViewAttached();
        // Unlike the other two layouts, it sets no white background and inflates
        // single_select_photo_layout instead of the shared layout.
        inflate(getContext(), LayoutRes.single_select_photo_layout, this);
        initViews();
        headerLeft.setOnClickListener(view -> onBackClick(view));
        cancelView.setOnClickListener(view -> onCancelClick(view));
        closeView.setOnClickListener(view -> hideOnClose(view));
        confirmView.setOnClickListener(view -> hideOnConfirm(view));
        dateView.setOnClickListener(view -> showDatePicker(view));
        layoutManager = new GridLayoutManager(getContext(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header strings take both columns and photos one. adapter is assigned below,
                // before any layout pass calls this.
                return (adapter.getItems().get(position) instanceof String) ? 2 : 1;
            }
        });
        adapter = new TypedItemList();
        adapter.register(String.class, new DateAdapter());
        adapter.register(PhotoInfo.class, new PhotoAdapter(this, mPresenter, AppUtils.getString2(ResourceIdsSecondary.photo_adapter_text)));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnLoadMoreListener(() -> loadMore());
        // Until setAlbum runs, the listener gets a null album and loadMore does nothing.
        mPresenter.setCurrentItem(null);
        mPresenter.loadPhotos();
    }

    @Override
    protected void onViewDetached() {
        super.onViewDetached();
    }

    @Override
    public void onPhotoPreview(PhotoInfo photoInfo) {
        ARouter.getInstance().build("/album/preview")
                .withParcelable("photo", photoInfo)
                .navigation(getContext());
    }

    @Override
    public void scrollToPosition(int position) {
        dismissDialog();
        // The index counts headers too. With 3 rows, position 2 scrolls to the top edge and
        // position 3 shows the not-found toast.
        if (position >= 0 && !CollectionUtils.isEmpty(adapter.getItems()) && position < adapter.getItems().size()) {
            layoutManager.scrollToPositionWithOffset(position, 0);
        } else {
            ToastHelper.getInstance().showShortToast(getContext(), ResourceIdsSecondary.photo_not_found);
        }
    }

    @Override
    public void updatePhotos(boolean hasMore) {
        // Header and photo rows are replaced, not appended twice. The label takes the first
        // photo's date, and an empty result swaps the label for the empty text.
        recyclerView.setHasMore(hasMore);
        dismissDialog();
        adapter.removeInstances(PhotoInfo.class);
        adapter.removeInstances(String.class);
        adapter.appendAll(mPresenter.getItems());
        adapter.notifyDataSetChanged();
        if (!CollectionUtils.isEmpty(adapter.getItems())) {
            dateView.setVisibility(VISIBLE);
            emptyView.setVisibility(GONE);
            for (Object o : mPresenter.getItems()) {
                if (o instanceof PhotoInfo) {
                    dateView.setText(DateUtils2.formatChineseDate((((PhotoInfo) o).getTime())));
                    break;
                }
            }
        } else {
            emptyView.setVisibility(VISIBLE);
            dateView.setVisibility(GONE);
        }
    }

    @Override
    public void loadError() {
        dismissDialog();
        // The toast reports the failure while the list keeps its existing rows.
        ToastHelper.getInstance().showShortToast(getContext(), ResourceIdsSecondary.load_failed);
    }

    @Override
    public void loadSuccess(List<Object> items) {
        // This shows exactly the given items and turns off load-more, unlike updatePhotos, which
        // follows the presenter's hasMore.
        dismissDialog();
        recyclerView.setHasMore(false);
        adapter.removeInstances(PhotoInfo.class);
        adapter.removeInstances(String.class);
        adapter.appendAll(items);
        adapter.notifyDataSetChanged();
        if (!CollectionUtils.isEmpty(items)) {
            dateView.setVisibility(VISIBLE);
            emptyView.setVisibility(GONE);
            for (Object o : items) {
                if (o instanceof PhotoInfo) {
                    dateView.setText(DateUtils2.formatChineseDate(((PhotoInfo) o).getTime()));
                    break;
                }
            }
        } else {
            emptyView.setVisibility(View.VISIBLE);
            dateView.setVisibility(GONE);
        }
    }

    @Override
    protected SelectPhotoPresenter createPresenter() {
        return new SelectPhotoPresenter(this);
    }

    public void setAlbum(CheckAlbumItem item, String title) {
        showDialog();
        headerLeft.setText(AppUtils.getFormattedString(ResourceIdsSecondary.album_title_format, TextUtils.isEmpty(title) ? AppUtils.getString2(ResourceIdsSecondary.default_title) : title));
        mPresenter.setCurrentItem(item);
        // 相册信息不为空 且userid不为空 且group id 小于0 时重置并加载时间线
        if (item != null && !TextUtils.isEmpty(item.getUserId()) && item.getGroupId() < 0) {
            mPresenter.setMinTime(1735660800000L);
            mPresenter.getLoadedIds().clear();
            mPresenter.getLoadedDateKeys().clear();
            mPresenter.getItems().clear();
            mPresenter.loadTimelines();
        } else {
            mPresenter.loadPhotos();
        }
    }

    @Override
    public void setTitle(String title) {
        headerLeft.setText(AppUtils.getFormattedString(ResourceIdsSecondary.album_title_format, TextUtils.isEmpty(title) ? AppUtils.getString2(ResourceIdsSecondary.default_title) : title));
    }

    public void updateItem(ElementRelationInfo elementRelationInfo, float transitionProgress) {
        // Progress always goes to the presenter. Only a non-null info updates width and height and
        // sends payload 1 to every row.
        mPresenter.onZoomProgress(transitionProgress);
        if (elementRelationInfo != null) {
            mPresenter.onSlideProgress(elementRelationInfo.getWidth());
            mPresenter.onHeightChanged(elementRelationInfo.getHeight());
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 1);
        }
    }

    /**
     * The group id goes unchanged to the presenter's selectAlbum.
     */
    public void setFilter(String groupId) {
        mPresenter.selectAlbum(groupId);
    }

    @Override
    public void onPhotoSelect(PhotoInfo photo) {
        // 选择回调
        if (listener != null) {
            // Repeated taps on the same photo are forwarded each time because nothing is
            // remembered. Payload 1, the same payload updateItem sends, reaches each non-header
            // row, so [header, p1, p2] refreshes positions 1 and 2.
            listener.onPhotoSelected(photo, mPresenter.getCurrentItem());
        }
        // 更新所有图片
        for (int i = 0; i < adapter.getItems().size(); i++) {
            if (!(adapter.getItems().get(i) instanceof String)) {
                adapter.notifyItemChanged(i, 1);
            }
        }
    }

    public void setListener(SingleSelectionListener listener) {
        this.listener = listener;
    }

    public interface SingleSelectionListener {
        void onPhotoSelected(PhotoInfo photo, CheckAlbumItem item);

        void onBack();
    }
}
