/*
 * Shows each photo paired with each of its children that has a naming item, in a three-column
 * grid, and lets the user undo one pairing or preview the photo. Rows come from the shared
 * PhotoTransferViewModel. sortPhotos joins the current photo list with the view model's children
 * cache and sorts the result. It runs once in initViews and again on each Success state from the
 * photo LiveData. Child clicks go through onItemChildClick, either to cancelGroup, which updates
 * the view model and stamps the photo, or to onPreview, which opens an image or video viewer.
 */
package com.soldelix.bizteacher.ui.unrecognized.PhotoTransferNew;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.BatchNameItem;
import com.soldelix.bizteacher.ui.single.SmartImageActivity;
import com.soldelix.tonot.uibase.mvx.data.UiState;
import com.soldelix.tonot.uibase.mvx.v.AppBaseViewDelegate;

import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.util.AppUtils;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class CancelGroupView extends AppBaseViewDelegate implements BaseQuickAdapter.OnItemChildClickListener {

    /**
     * The view model is resolved through the provider the first time getPhotoTransferViewModel is
     * called, and the same value is reused afterwards.
     */
    private final Lazy photoTransferViewModelDelegate = LazyKt.lazy(PhotoTransferViewModelProvider.instance);
    @NotNull
    private final Comparator<PhotoGroupItem> comparator = PhotoGroupComparator.instance;
    private RecyclerView recyclerCancelGroup;
    private CancelGroupAdapter cancelGroupAdapter;

    public CancelGroupView(@NotNull Context context) {
        super(context);
    }

    /**
     * The row at position supplies both halves of the pairing. Each half is wrapped in its own
     * one-element list for removeFromBatch. The cancel time is written onto the PhotoFeatureItem
     * object itself, so any other holder of that object sees it.
     */
    private final void cancelGroup(CancelGroupAdapter adapter, int position) {
        List<PhotoGroupItem> data = adapter != null ? adapter.getData() : null;
        PhotoGroupItem item = data != null ? data.get(position) : null;
        if (item != null) {
            // 1. 将照片取消合并
            getPhotoTransferViewModel().removeFromBatch(new ArrayList<>(Collections.singletonList(item.getPhotoFeatureItem())), new ArrayList<>(Collections.singletonList(item.getBatchNameItem())));
            // 2. 照片选择状态同步
            getPhotoTransferViewModel().syncSelectionFromPhoto(item.getPhotoFeatureItem());
            // 3. 记录用户已取消合并操作
            item.getPhotoFeatureItem().setCancelTime(System.currentTimeMillis());
            // The toast appears only when a row was found; a null adapter or null data does
            // nothing.
            toastCenter(StringIds.cancel_group_toast);
        }
    }

    private final PhotoTransferViewModel getPhotoTransferViewModel() {
        return (PhotoTransferViewModel) photoTransferViewModelDelegate.getValue();
    }

    /**
     * With no lifecycle owner nothing is observed, and the grid keeps its initial fill. Only
     * Success states rebuild the rows; any other state leaves the current rows in place.
     */
    private final void observeViewModel() {
        LifecycleOwner lifecycleOwner = getMLifecycleOwner();
        if (lifecycleOwner != null) {
            getPhotoTransferViewModel().getPhotoLiveData().observe(lifecycleOwner, new Observer<UiState<List<PhotoFeatureItem>>>() {
                @Override
                public void onChanged(UiState<List<PhotoFeatureItem>> uiState) {
                    if (uiState instanceof UiState.Success) {
                        cancelGroupAdapter.setNewData(sortPhotos());
                    }
                }
            });
        }
    }

    /**
     * Builds one row for each cache entry, photo and child id whose child id has a naming item in
     * that entry. Example: an entry with naming items for children A and B, and a photo with child
     * ids [A, C], gives one row for A; C is skipped. A child named under two cache keys gives one
     * row for each key.
     */
    private final List<PhotoGroupItem> sortPhotos() {
        List<PhotoGroupItem> photoGroupItems = new ArrayList<>();
        UiState<List<PhotoFeatureItem>> uiState = getPhotoTransferViewModel().getPhotoLiveData().getValue();
        List<PhotoFeatureItem> photoFeatureItems = null;
        if (uiState != null) {
            photoFeatureItems = uiState.getData();
        }
        Map<String, List<BatchNameItem>> cacheMap = getPhotoTransferViewModel().getChildrenCache();
        // If the photo list or the cache is missing, the list stays empty and the adapter shows
        // its empty view.
        if (photoFeatureItems != null && cacheMap != null) {
            for (Map.Entry<String, List<BatchNameItem>> entry : cacheMap.entrySet()) {
                List<BatchNameItem> nameItems = entry.getValue();
                for (PhotoFeatureItem photoItem : photoFeatureItems) {
                    List<String> childIds = photoItem.getChildIds();
                    for (String childId : childIds) {
                        // 查找该孩子对应的命名项
                        BatchNameItem batchNameItem = null;
                        for (BatchNameItem nameItem : nameItems) {
                            if (Intrinsics.areEqual(nameItem.getChildId(), childId)) {
                                batchNameItem = nameItem;
                                break;
                            }
                        }
                        if (batchNameItem != null) {
                            // A child with no recorded time gets 0, so its row sorts after every
                            // row with a positive time.
                            Long createTime = photoItem.getCreateTimeMap().get(childId);
                            photoGroupItems.add(new PhotoGroupItem(photoItem, batchNameItem, createTime != null ? createTime : 0L));
                        }
                    }
                }
            }
        }
        // Newest rows come first; see PhotoGroupComparator for ties.
        Collections.sort(photoGroupItems, comparator);
        return photoGroupItems;
    }

    /**
     * Exposes the same shared comparator instance that sortPhotos uses.
     */
    public final @NotNull Comparator<PhotoGroupItem> getComparator() {
        return comparator;
    }

    @Override
    protected void initAppHeaderViews(@Nullable View headerRootView) {
        super.initAppHeaderViews(headerRootView);
        setHeaderTitle(StringIds.cancel_group_title);
    }

    @Override
    public void initViews(boolean isRestore, @Nullable Intent intent, @Nullable Bundle savedInstanceState) {
        this.initAppHeaderView();
        this.recyclerCancelGroup = (RecyclerView) this.view(IdRes.recycler_cancel_group);
        // Three photos per row.
        this.recyclerCancelGroup.setLayoutManager(new GridLayoutManager(this.getMContext(), 3));
        this.cancelGroupAdapter = new CancelGroupAdapter();
        // Row child clicks are routed back to this view's onItemChildClick.
        this.cancelGroupAdapter.setOnItemChildClickListener(this);
        this.recyclerCancelGroup.setAdapter(this.cancelGroupAdapter);
        // The inflated empty layout is shown whenever sortPhotos returns no rows.
        this.cancelGroupAdapter.setEmptyView(View.inflate(this.getMContext(), ResourceIds.layout_empty, null));
        // The adapter must exist before observeViewModel, because the observer writes into
        // cancelGroupAdapter. This first fill covers data that was already loaded before the
        // observer was attached.
        this.cancelGroupAdapter.setNewData(sortPhotos());
        observeViewModel();
    }

    @Override
    public void onItemChildClick(@NotNull BaseQuickAdapter adapter, @Nullable View view, int position) {
        if (adapter instanceof CancelGroupAdapter) {
            Integer id = view != null ? view.getId() : null;
            // The action button cancels the pairing and the avatar opens a preview; clicks on
            // other child views are ignored.
            if (id != null && id == IdRes.btnAction) {
                cancelGroup((CancelGroupAdapter) adapter, position);
            } else if (id != null && id == IdRes.ivAvatar) {
                onPreview((CancelGroupAdapter) adapter, position);
            }
        }
    }

    public final void onPreview(CancelGroupAdapter adapter, int position) {
        // Unlike cancelGroup, this checks both for null data and for a position outside the list
        // before reading the row.
        if ((adapter != null ? adapter.getData() : null) == null) {
            return;
        }
        if (position < 0 || position >= adapter.getData().size()) {
            return;
        }
        PhotoGroupItem item = adapter.getItem(position);
        if (item != null) {
            if (item.getPhotoFeatureItem().getPhotoInfo() == null) {
                return;
            }
            PhotoInfo photoInfo = item.getPhotoFeatureItem().getPhotoInfo();
            // Photos open SmartImageActivity with a one-element list starting at index 0. Any
            // other type goes through ARouter to the video preview route with the PhotoInfo, the
            // screen width and type 3.
            if (photoInfo.getType() == PhotoInfo.TYPE_PHOTO) {
                Intent intent = SmartImageActivity.newIntent(getMContext(), 0,
                        new ArrayList<>(Collections.singletonList(item.getPhotoFeatureItem())), "");
                jumpToActivity(intent);
            } else {
                ARouter.getInstance().build("/appcommon/previewVideo").withParcelable("item", item.getPhotoFeatureItem().getPhotoInfo()).withInt("width", AppUtils.getScreenWidth()).withInt("type", 3).navigation(getMContext());
            }
        }
    }

    @Override
    public int provideVLayoutRes() {
        return ResourceIds.view_cancel_group;
    }
}
