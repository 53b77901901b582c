/*
 * Shows a two-column grid of photos under date headers and hides itself when the close button is
 * tapped. A tapped photo goes to an OnPhotoSelectedListener together with the presenter's current
 * album item. onViewAttached inflates the shared select-photo layout and hides every header
 * control except the title and close button. It then sets up the typed list and asks
 * SelectPhotoPresenter for photos. The presenter answers through the SelectPhotoView callbacks,
 * and each callback rebuilds the whole list and closes the progress dialog.
 */
package com.soldelix.bizalbum.ui.selectphoto;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import app.util.AppUtils;
import app.resources.ids.LayoutRes;
import app.resources.ids.ResourceIdsPrimary;
import app.resources.ids.ResourceIdsSecondary;
import album.storage.ElementRelationInfo;
import com.alibaba.android.arouter.launcher.ARouter;
import com.soldelix.bizalbum.ui.selectphoto.adapter.DateAdapter;
import com.soldelix.bizalbum.ui.selectphoto.adapter.PhotoAdapter;
import com.soldelix.bizgroup.model.CheckAlbumItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.MVPConstraintLayout;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.AutoLoadRecyclerView;

import java.util.List;

public class LocationPhotoLayout extends MVPConstraintLayout<SelectPhotoPresenter> implements SelectPhotoView, PhotoAdapter.OnPhotoClickListener {
    private TextView headerLeft;
    private TextView headerRight;
    private TextView closeView;
    private TextView titleView;
    private TextView emptyView;
    private TextView hintView;
    private AutoLoadRecyclerView recyclerView;
    private OnPhotoSelectedListener listener;
    /**
     * Serves as the RecyclerView adapter: String items bind through DateAdapter and PhotoInfo
     * items through PhotoAdapter, and the span lookup reads its items by position.
     */
    private TypedItemList adapter;
    private GridLayoutManager layoutManager;

    public LocationPhotoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocationPhotoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initViews() {
        headerLeft = findViewById(ResourceIdsPrimary.album_title);
        headerRight = findViewById(ResourceIdsPrimary.date_text);
        recyclerView = findViewById(ResourceIdsPrimary.photo_list);
        closeView = findViewById(ResourceIdsPrimary.close_button);
        hintView = findViewById(ResourceIdsPrimary.cancel_button);
        titleView = findViewById(ResourceIdsPrimary.location_title);
        emptyView = findViewById(ResourceIdsPrimary.empty_text);
    }

    /**
     * GONE frees the view's layout space; the listener is not told and the loaded rows stay in
     * place.
     */
    private void onCloseClick(View view) {
        setVisibility(GONE);
    }

    /**
     * The recycler calls this at the end of the list while hasMore is set. onViewAttached clears
     * the current item, so paging does nothing until a current item with a user id is set on the
     * presenter.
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
        // Inflation happens on attach, not in the constructors, so every view field stays null
        // until then, and initViews must follow this call.
        inflate(getContext(), LayoutRes.select_photo_layout, this);
        initViews();
        setBackgroundColor(Color.WHITE);
        // The shared layout's album title, date and cancel views have no role here, so only the
        // location title and the close button stay visible.
        headerLeft.setVisibility(GONE);
        hintView.setVisibility(GONE);
        headerRight.setVisibility(GONE);
        titleView.setVisibility(VISIBLE);
        closeView.setVisibility(VISIBLE);
        closeView.setOnClickListener(view -> onCloseClick(view));
        layoutManager = new GridLayoutManager(getContext(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A date header string spans both columns and each photo takes one, so every
                // header sits on its own row. This reads adapter, which is assigned below but is
                // only consulted once layout runs.
                return (adapter.getItems().get(position) instanceof String) ? 2 : 1;
            }
        });
        adapter = new TypedItemList();
        adapter.register(String.class, new DateAdapter());
        adapter.register(PhotoInfo.class, new PhotoAdapter(this, mPresenter, AppUtils.getString2(ResourceIdsSecondary.photo_adapter_text)));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnLoadMoreListener(() -> loadMore());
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
    protected SelectPhotoPresenter createPresenter() {
        return new SelectPhotoPresenter(this);
    }

    /**
     * The title view is never updated, so title callbacks from the presenter have no visible
     * effect in this layout.
     */
    @Override
    public void setTitle(String title) {

    }

    /**
     * Zoom progress reaches the presenter on every call. Width, height and the full-list rebind
     * with payload 1 happen only when info is present, so with 40 items, positions 0 to 39 each
     * get a partial update.
     */
    public void updateItem(ElementRelationInfo elementRelationInfo, float transitionProgress) {
        mPresenter.onZoomProgress(transitionProgress);
        if (elementRelationInfo != null) {
            mPresenter.onSlideProgress(elementRelationInfo.getWidth());
            mPresenter.onHeightChanged(elementRelationInfo.getHeight());
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 1);
        }
    }

    @Override
    public void scrollToPosition(int position) {
        dismissDialog();
        // The position indexes the adapter list, headers included. With 5 items, positions 0 to 4
        // scroll to the top edge, while 5 or -1 shows the not-found toast.
        if (position >= 0 && !CollectionUtils.isEmpty(adapter.getItems()) && position < adapter.getItems().size()) {
            layoutManager.scrollToPositionWithOffset(position, 0);
        } else {
            ToastHelper.getInstance().showShortToast(getContext(), ResourceIdsSecondary.photo_not_found);
        }
    }

    @Override
    public void updatePhotos(boolean hasMore) {
        recyclerView.setHasMore(hasMore);
        dismissDialog();
        adapter.removeInstances(PhotoInfo.class);
        adapter.removeInstances(String.class);
        adapter.appendAll(mPresenter.getItems());
        adapter.notifyDataSetChanged();
        if (CollectionUtils.isEmpty(adapter.getItems())) {
            emptyView.setVisibility(VISIBLE);
        } else {
            emptyView.setVisibility(GONE);
        }
    }

    @Override
    public void loadError() {
        dismissDialog();
        ToastHelper.getInstance().showShortToast(getContext(), ResourceIdsSecondary.load_failed);
    }

    @Override
    public void loadSuccess(List<Object> items) {
        dismissDialog();
        recyclerView.setHasMore(false);
        adapter.removeInstances(PhotoInfo.class);
        adapter.removeInstances(String.class);
        adapter.appendAll(items);
        adapter.notifyDataSetChanged();
        if (CollectionUtils.isEmpty(items)) {
            emptyView.setVisibility(VISIBLE);
        } else {
            emptyView.setVisibility(GONE);
        }
    }

    @Override
    public void onPhotoSelect(PhotoInfo photo) {
        if (listener != null) {
            listener.onPhotoSelected(photo, mPresenter.getCurrentItem());
        }
    }

    public void setListener(OnPhotoSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnPhotoSelectedListener {
        void onPhotoSelected(PhotoInfo photo, CheckAlbumItem item);
    }
}
