/*
 * Shows a three-column grid of photos that the user ticks, then adds the ticked photos to the
 * groups passed in. initViews builds the views and fetches the view model. It then feeds the model
 * either a time range or stashed photos, takes the group ids, target path and gallery data, and
 * subscribes to the photo LiveData. The loading dialog shown at the end is dismissed by the first
 * onGalleryChanged. Selection lives in the view model: the adapter reads it through isSelected,
 * and tapped cells are redrawn with a selection payload. Confirm adds the selection to the groups,
 * records it under the target path, and then finishes.
 */
package com.soldelix.bizteacher.ui.art;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.bizteacher.ui.art.adapter.ArtGalleryAdapter;
import com.soldelix.bizteacher.ui.art.artdata.ArtGalleryData;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.mvx.v.AppBaseViewDelegate;
import com.soldelix.tonot.uibase.mvx.presenter.ViewModelProviderHelper;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.EmptyRecyclerView;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.winom.olog.Log;
import app.statistics.StatisticsUploader;
import app.util.AppUtils;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.events.EventPoster;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

@NBSInstrumented
public class ArtGalleryView extends AppBaseViewDelegate implements ArtGalleryAdapter.SelectionChecker, BaseQuickAdapter.OnItemChildClickListener {

    private static final String TAG = "ArtGalleryView";

    private static final int SPAN = 3;

    private View mEmptyView;
    private ArtGalleryAdapter mAdapter;
    private EmptyRecyclerView mRecyclerView;
    private boolean isClass;
    private ArtGalleryViewModel mVM;
    /**
     * Groups that confirm adds the selected photos to; taken from StashHolder in initViews.
     */
    private List<Integer> groupIds;
    /**
     * Key under which the selected photos are recorded once adding to the groups completes.
     */
    private String targetPath;

    public ArtGalleryView(Context context) {
        super(context);
    }

    @Override
    public int provideVLayoutRes() {
        return ResourceIds.activity_art_gallery;
    }

    /**
     * Answers from the view model, which holds the selection toggled in onPhotoClick.
     */
    @Override
    public boolean isSelected(GalleryPhotoItem photo) {
        return mVM.isPhotoSelected(photo);
    }

    @Override
    public void initViews(boolean isFirstRun, Intent intent, Bundle savedInstanceState) {
        Log.info(TAG, "initViews");
        initTitle();
        initRecyclerView();
        initBottomBar();

        mVM = ViewModelProviderHelper.DEFAULT.getViewModel(getMViewModelStoreOwner(), ArtGalleryViewModel.class, null, null);
        if (intent != null) {
            // The presence of "start" picks the time-range kind of intent. A missing end falls
            // back to Integer.MAX_VALUE and a missing type to -1.
            if (intent.hasExtra("start")) {
                long start = intent.getLongExtra("start", 0);
                long end = intent.getLongExtra("end", Integer.MAX_VALUE);
                int type = intent.getIntExtra("type", -1);
                mVM.updateRelation(start, end, type);
            } else {
                mVM.setPhotos(StashHolder.takeItems());
            }
            // These slots are taken for both kinds of intent, though only the five-argument
            // factory stashes them.
            groupIds = StashHolder.takeRecords();
            targetPath = intent.getStringExtra("path");
            mVM.setArtGallery((ArtGalleryData) StashHolder.takeExtra());
        }

        initObserver();

        // Dismissed in onGalleryChanged when the photo list first arrives.
        showLoadingDialog();
    }

    private void initTitle() {
        initAppHeaderView();
    }

    private void initBottomBar() {
        view(IdRes.tv_confirm).setOnClickListener(v -> onConfirmClick(v));
    }

    private void initRecyclerView() {
        EmptyRecyclerView recyclerView = (EmptyRecyclerView) view(IdRes.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getMContext(), SPAN));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            private final int spacing = AppUtils.dpToPx(4.0F);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Each cell gets spacing on its left and bottom only, 4 dp converted to pixels
                // once per decoration.
                outRect.set(spacing, 0, 0, spacing);
            }
        });
        mAdapter = new ArtGalleryAdapter(ResourceIds.item_art_gallery, this);
        mAdapter.setOnItemChildClickListener(this);
        mAdapter.setOnItemClickListener((adapter, view, position) -> onPhotoClick(adapter, view, position));
        recyclerView.setAdapter(mAdapter);
        mEmptyView = view(IdRes.empty_view);
        mEmptyView.setVisibility(View.GONE);
        mRecyclerView = recyclerView;
    }

    private void initObserver() {
        mVM.getPhotosLiveData().observe(getMLifecycleOwner(), photoList -> onGalleryChanged(photoList));
    }

    private void onGalleryChanged(List photoList) {
        Log.info(TAG, "onGalleryChanged: " + photoList.size());
        dismissLoadingDialog();
        updateTitleOnGalleryChanged(photoList.size());
        // The empty view is attached only when the list is empty and is never detached here.
        if (CollectionUtils.isEmpty(photoList)) {
            mRecyclerView.setEmptyView(mEmptyView);
        }
        mAdapter.setNewData(photoList);
        mAdapter.notifyDataSetChanged();
    }

    private void updateTitleOnGalleryChanged(int size) {
        setHeaderTitle(AppUtils.getFormattedString(StringIds.art_gallery_title, size));
    }

    private void onPhotoClick(BaseQuickAdapter adapter, View view, int position) {
        Log.info(TAG, "[onPhotoClick]position " + position);
        // Guards against stale positions, such as -1 or an index past the end after the data
        // changed.
        if (position < 0 || position >= adapter.getItemCount()) {
            return;
        }
        GalleryPhotoItem photo = (GalleryPhotoItem) adapter.getItem(position);
        mVM.togglePhotoSelected(photo);
        // The payload asks the adapter to redraw only the selection state, not the whole cell.
        adapter.notifyItemChanged(position, ArtGalleryAdapter.SELECTION_PAYLOAD);
    }

    private void onConfirmClick(View v) {
        StatisticsUploader.reportUmengEvent("ArtGalleryMatch");
        // An empty grid is reported before a missing selection, so only one of the two toasts can
        // show.
        if (mAdapter.getItemCount() <= 0) {
            ToastHelper.getInstance().showShortToast(getMContext(), StringIds.art_gallery_empty);
            return;
        }
        if (mVM.getSelectedPhotos().size() == 0) {
            ToastHelper.getInstance().showShortToast(getMContext(), StringIds.art_gallery_no_selection);
            return;
        }

        // The callback runs after the groups are updated. It reads getSelectedPhotos again at that
        // moment, then closes the screen.
        mVM.addToGroups(groupIds, mVM.getSelectedPhotos(), new Runnable() {
            @Override
            public void run() {
                toastCenter(StringIds.art_gallery_match_success);
                mVM.addPhotosByKey(targetPath, mVM.getSelectedPhotos());
                peekContextAsActivity().finish();
            }
        });
    }

    private void onFinishClick(View v) {
        StatisticsUploader.reportUmengEvent("ArtGalleryFinish");
        // Every ArtGalleryActivity registered on the bus finishes on this event, including any
        // others still in the back stack.
        EventBus.getDefault().post(new EventPoster.ShowEvent());
        peekContextAsActivity().finish();
    }

    @Override
    public boolean onConsumeBackPressed() {
        StatisticsUploader.reportUmengEvent("ArtGalleryBack");
        // Returns false so the back press is not consumed and normal back handling runs after the
        // report.
        return false;
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // Child clicks from any other adapter are ignored.
        if (adapter != mAdapter) {
            return;
        }

        // Tapping the select icon toggles selection exactly as tapping the cell does.
        if (view.getId() == IdRes.iv_select) {
            onPhotoClick(adapter, view, position);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // Only tv_finish is routed through onClick; tv_confirm has its own listener set in
        // initBottomBar.
        if (v.getId() == IdRes.tv_finish) {
            onFinishClick(v);
        }
    }
}
