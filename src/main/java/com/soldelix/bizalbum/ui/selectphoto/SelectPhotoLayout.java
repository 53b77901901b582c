/*
 * Shows an album's photos in a two-column grid under date headers, lets the user jump to a date,
 * and reports selection, deselection and back presses to a PhotoSelectionListener. setAlbum
 * chooses the data path: a user timeline that pages through loadMore, or a plain photo load.
 * SelectPhotoPresenter replies through updatePhotos, loadSuccess, loadError or scrollToPosition.
 * Each of these closes the progress dialog that setAlbum or the date picker opened. A scroll
 * listener keeps the date label in step with the first visible row. For account type 3, the shared
 * PhotoAdapter holds one selected photo that taps toggle.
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
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.uibase.MVPConstraintLayout;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.AutoLoadRecyclerView;

import java.util.Date;
import java.util.List;

public class SelectPhotoLayout extends MVPConstraintLayout<SelectPhotoPresenter> implements SelectPhotoView, PhotoAdapter.OnPhotoClickListener {
    private TextView confirmView;
    private TextView cancelView;
    private TextView dateView;
    private TextView emptyView;
    private AutoLoadRecyclerView recyclerView;
    private PhotoSelectionListener listener;
    private TypedItemList adapter;
    private GridLayoutManager layoutManager;
    /**
     * Kept apart from the typed list so onPhotoSelect can read and change the selected photo this
     * adapter holds.
     */
    private PhotoAdapter photoSelector;

    /**
     * RecyclerView 滚动监听
     **/
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // 获取第一个可见的item
            int position = layoutManager.findFirstVisibleItemPosition();
            // findFirstVisibleItemPosition gives -1 when no row is visible. The upper bound guards
            // against a list that shrank before the callback. A header string is shown as is,
            // while a photo's time is formatted first, and both go inside the date_format text.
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

    public SelectPhotoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectPhotoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initViews() {
        confirmView = findViewById(ResourceIdsPrimary.album_title);
        dateView = findViewById(ResourceIdsPrimary.date_text);
        recyclerView = findViewById(ResourceIdsPrimary.photo_list);
        emptyView = findViewById(ResourceIdsPrimary.empty_text);
        cancelView = findViewById(ResourceIdsPrimary.cancel_button);
    }

    private void onBackClick(View view) {
        if (listener != null) {
            listener.onBack();
        }
    }

    /**
     * Cancel and back both end in listener.onBack, so the listener cannot tell them apart.
     */
    private void onCancelClick(View view) {
        if (listener != null) {
            listener.onBack();
        }
    }

    /**
     * The picked day's time in milliseconds goes to the presenter with the current rows.
     * scrollToPosition is the callback that closes the dialog shown here and either scrolls or
     * reports not found.
     */
    private void showDatePicker(View view) {
        new TimePickerDialog(getContext(), 0, new TimePickerDialog.OnDateSelectListener() {
            @Override
            public void onDateSelected(Date date) {
                // 选择某天的照片
                showDialog();
                if (date != null) {
                    mPresenter.findPhotoIndex(date.getTime(), adapter.getItems());
                }
            }

            @Override
            public void onRetain() {
            }
        }).show();
    }

    /**
     * Only timeline albums page; after a plain photo load, reaching the end of the list does
     * nothing.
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
        inflate(getContext(), LayoutRes.select_photo_layout, this);
        initViews();
        setBackgroundColor(Color.WHITE);
        confirmView.setOnClickListener(view -> onBackClick(view));
        cancelView.setOnClickListener(view -> onCancelClick(view));
        dateView.setOnClickListener(view -> showDatePicker(view));
        layoutManager = new GridLayoutManager(getContext(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Headers span both grid columns and photos take one, so a header always opens a
                // fresh row. The lookup reads adapter, which is assigned below but only consulted
                // during layout.
                return (adapter.getItems().get(position) instanceof String) ? 2 : 1;
            }
        });
        adapter = new TypedItemList();
        photoSelector = new PhotoAdapter(this, mPresenter, AppUtils.getString2(ResourceIdsSecondary.photo_adapter_text));
        adapter.register(String.class, new DateAdapter());
        adapter.register(PhotoInfo.class, photoSelector);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnLoadMoreListener(() -> loadMore());
        // With the current item cleared, loadMore stays inert and listeners receive a null album
        // until setAlbum supplies one.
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
        if (position >= 0 && !CollectionUtils.isEmpty(adapter.getItems()) && position < adapter.getItems().size()) {
            layoutManager.scrollToPositionWithOffset(position, 0);
        } else {
            ToastHelper.getInstance().showShortToast(getContext(), ResourceIdsSecondary.photo_not_found);
        }
    }

    @Override
    public void updatePhotos(boolean hasMore) {
        // The rows are rebuilt from the presenter's accumulated items, honouring its hasMore flag.
        // The date label shows the first photo's date without the date_format wrapper the scroll
        // listener adds, and it is hidden when nothing is loaded.
        recyclerView.setHasMore(hasMore);
        dismissDialog();
        adapter.removeInstances(PhotoInfo.class);
        adapter.removeInstances(String.class);
        adapter.appendAll(mPresenter.getItems());
        adapter.notifyDataSetChanged();
        if (!CollectionUtils.isEmpty(adapter.getItems())) {
            dateView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(GONE);
            // Headers are skipped because the label needs a PhotoInfo time; if the items hold only
            // headers, the label keeps its previous text.
            for (Object o : mPresenter.getItems()) {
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
        // The dialog opened here is closed by whichever presenter callback answers the load. A
        // null or empty title falls back to the default title text.
        showDialog();
        confirmView.setText(AppUtils.getFormattedString(ResourceIdsSecondary.album_title_format, TextUtils.isEmpty(title) ? AppUtils.getString2(ResourceIdsSecondary.default_title) : title));
        mPresenter.setCurrentItem(item);
        // 相册信息不为空 且userid不为空 且group id 小于0 时重置并加载时间线
        if (item != null && !TextUtils.isEmpty(item.getUserId()) && item.getGroupId() < 0) {
            // This resets the presenter's paging state: the minimum time returns to a fixed start,
            // and the loaded ids, date keys and items are emptied, so rows remembered from an
            // earlier timeline are dropped before loading restarts.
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
    public void loadError() {
        // Only the dialog is closed: no toast appears and the list keeps the rows it already had.
        dismissDialog();
    }

    @Override
    public void loadSuccess(List<Object> items) {
        // The given list is shown and load-more is switched off. The date label takes the date of
        // the list's first photo, skipping headers.
        dismissDialog();
        recyclerView.setHasMore(false);
        adapter.removeInstances(PhotoInfo.class);
        adapter.removeInstances(String.class);
        adapter.appendAll(items);
        adapter.notifyDataSetChanged();
        if (!CollectionUtils.isEmpty(items)) {
            dateView.setVisibility(View.VISIBLE);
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

    public void updateItem(ElementRelationInfo elementRelationInfo, float transitionProgress) {
        // Zoom progress is sent on every call. The size values and the payload 1 rebind of all
        // rows only happen when info is non-null.
        mPresenter.onZoomProgress(transitionProgress);
        if (elementRelationInfo != null) {
            mPresenter.onSlideProgress(elementRelationInfo.getWidth());
            mPresenter.onHeightChanged(elementRelationInfo.getHeight());
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 1);
        }
    }

    public void setFilter(String groupId) {
        mPresenter.selectAlbum(groupId);
    }

    @Override
    public void setTitle(String title) {
        confirmView.setText(AppUtils.getFormattedString(ResourceIdsSecondary.album_title_format, TextUtils.isEmpty(title) ? AppUtils.getString2(ResourceIdsSecondary.default_title) : title));
    }

    @Override
    public void onPhotoSelect(PhotoInfo photo) {
        // The account type decides the mode. Type 3 keeps a single toggled selection in
        // photoSelector, while every other type forwards each tap and keeps no selection.
        int role = DataCenter.getAccountStorage().getAccount().getType();
        if (role == 3) {
            // 取消单选
            if (photoSelector.getSelectedPhoto() == photo) {
                // 取消选择回调
                if (listener != null) {
                    listener.onPhotoDeselected(photo);
                }
                photoSelector.setSelectedPhoto(null);
                // 更新所有图片
                for (int i = 0; i < adapter.getItems().size(); i++) {
                    if (!(adapter.getItems().get(i) instanceof String)) {
                        adapter.notifyItemChanged(i, 2);
                    }
                }
            } else {
                // 选择回调
                if (listener != null) {
                    listener.onPhotoSelected(photo, mPresenter.getCurrentItem());
                }
                // 当前相册不是 groupId 为 -1 的用户相册时才记录选中的照片
                if (mPresenter.getCurrentItem() == null || TextUtils.isEmpty(mPresenter.getCurrentItem().getUserId()) || mPresenter.getCurrentItem().getGroupId() != -1) {
                    // For a user album with group id -1, the listener still gets the selection,
                    // but photoSelector keeps its previous choice and no rows refresh.
                    photoSelector.setSelectedPhoto(photo);
                    // 更新所有图片
                    for (int i = 0; i < adapter.getItems().size(); i++) {
                        if (!(adapter.getItems().get(i) instanceof String)) {
                            adapter.notifyItemChanged(i, 2);
                        }
                    }
                }
            }
        } else {
            // No selection is tracked for these account types, so each repeated tap on one photo
            // reaches onPhotoSelected again.
            if (listener != null) {
                listener.onPhotoSelected(photo, mPresenter.getCurrentItem());
            }
            // 更新所有图片
            for (int i = 0; i < adapter.getItems().size(); i++) {
                if (!(adapter.getItems().get(i) instanceof String)) {
                    adapter.notifyItemChanged(i, 2);
                }
            }
        }

    }

    public void setListener(PhotoSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * onPhotoDeselected fires only for account type 3, and only when the currently selected photo
     * is tapped again.
     */
    public interface PhotoSelectionListener {
        void onPhotoSelected(PhotoInfo photo, CheckAlbumItem item);

        void onBack();

        void onPhotoDeselected(PhotoInfo photo);
    }
}
