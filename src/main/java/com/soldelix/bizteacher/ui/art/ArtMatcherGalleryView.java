/*
 * Shows matched art grouped into albums, with a separate list for unrecognized entries, driven by
 * three LiveData streams from the view model. initViews wires the two lists and makes back on the
 * loading dialog close the page. It then hands the stashed gallery data to the view model,
 * subscribes, and starts loadData(true). onResume and onPause resume and pause that loading. Each
 * data emission is split by type: EmptyItem entries feed the unknown list, and GalleryAlbum
 * entries are sorted and shown in the main list. Binder callbacks open the add-art page, remove a
 * match, or send unknown photos to the transfer screen. Finishing posts ShowEvent.
 */
package com.soldelix.bizteacher.ui.art;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.art.artdata.ArtGalleryData;
import com.soldelix.bizteacher.ui.art.binder.ArtChildBinder;
import com.soldelix.bizteacher.ui.art.binder.ArtUnknownBinder;
import com.soldelix.bizteacher.ui.gallery.item.EmptyItem;
import com.soldelix.bizteacher.ui.gallery.item.GalleryAlbum;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.gallery.item.GroupedGalleryPhotoItem;
import com.soldelix.bizteacher.ui.unrecognized.PhotoTransferNew.PhotoTransferActivity;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.mvx.v.AppBaseViewDelegate;
import com.soldelix.tonot.uibase.mvx.presenter.ViewModelProviderHelper;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.widget.EmptyRecyclerView;
import com.winom.olog.Log;
import app.statistics.StatisticsUploader;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.events.EventPoster;
import app.album.mix.ArtMatcher;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ArtMatcherGalleryView extends AppBaseViewDelegate implements ArtUnknownBinder.UnknownClickListener, ArtChildBinder.ArtChildCallback {

    private static final String TAG = "ArtMatcherGalleryView";

    private View mEmptyView;
    private TypedItemList mAdapter;
    private EmptyRecyclerView mRecyclerView;
    private ArtMatcherGalleryViewModel mVM;
    private TypedItemList mUnknownAdapter;
    private EmptyRecyclerView mUnknownRecyclerView;

    public ArtMatcherGalleryView(Context context) {
        super(context);
    }

    @Override
    public int provideVLayoutRes() {
        return ResourceIds.activity_art_matcher_gallery;
    }

    @Override
    public void initViews(boolean isFirstRun, Intent intent, Bundle savedInstanceState) {
        Log.info(TAG, "initViews");
        initTitle();
        initRecyclerView();
        initBottomBar();

        // The listener returns true for every key, so all key events on the dialog are consumed
        // and only back does anything.
        getMLoadingDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // 返回键关闭加载框并退出页面
                    dismissLoadingDialog();
                    if (peekContextAsActivity() != null) {
                        peekContextAsActivity().finish();
                    }
                }
                return true;
            }
        });
        mVM = ViewModelProviderHelper.DEFAULT.getViewModel(getMViewModelStoreOwner(), ArtMatcherGalleryViewModel.class, null, null);
        if (intent != null) {
            // The gallery data is taken only when an intent is present; without it getArtGallery
            // stays null and goToAddArtPage does nothing.
            mVM.setArtGallery((ArtGalleryData) StashHolder.takeExtra());
        }
        initObserver();
        // Called after initObserver, so the observers are in place before loading starts.
        mVM.loadData(true);
    }

    private void initTitle() {
        initAppHeaderView();
        setHeaderTitle(StringIds.art_matcher_title);
    }

    private void initBottomBar() {
        view(IdRes.tv_done).setOnClickListener(v -> onFinishClick(v));
    }

    private void initRecyclerView() {
        EmptyRecyclerView recyclerView = (EmptyRecyclerView) view(IdRes.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getMContext()));
        mAdapter = new TypedItemList();
        // The main list renders only GalleryAlbum items; EmptyItem entries are handled by the
        // second list registered below.
        mAdapter.register(GalleryAlbum.class, new ArtChildBinder(this));
        recyclerView.setAdapter(mAdapter);
        mEmptyView = view(IdRes.empty_view);
        mEmptyView.setVisibility(View.GONE);
        mRecyclerView = recyclerView;
        mUnknownRecyclerView = (EmptyRecyclerView) view(IdRes.unknown_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getMContext());
        mUnknownRecyclerView.setLayoutManager(linearLayoutManager);
        mUnknownAdapter = new TypedItemList();
        mUnknownAdapter.register(EmptyItem.class, new ArtUnknownBinder(this));
        mUnknownRecyclerView.setAdapter(mUnknownAdapter);
    }

    private void initObserver() {
        mVM.getDataLiveData().observe(getMLifecycleOwner(), list -> onGalleryChanged(list));
        mVM.getLoadingLiveData().observe(getMLifecycleOwner(), loading -> onLoadingChanged(loading));
        mVM.getMatchResultLiveData().observe(getMLifecycleOwner(), data -> onMatchProgressChanged(data));
    }

    private void onGalleryChanged(List list) {
        Log.info(TAG, "onGalleryChanged: " + list.size());
        List<EmptyItem> unknownList = new ArrayList<>();
        List<GalleryAlbum> albums = new ArrayList<>();
        // Items that are neither EmptyItem nor GalleryAlbum are dropped.
        for (Object item : list) {
            if (item instanceof EmptyItem) {
                unknownList.add((EmptyItem) item);
            } else if (item instanceof GalleryAlbum) {
                albums.add((GalleryAlbum) item);
            }
        }
        // When no unknown items arrive, the list is hidden but its previous items stay in the
        // adapter.
        if (unknownList.size() > 0) {
            mUnknownRecyclerView.setVisibility(View.VISIBLE);
            mUnknownAdapter.setItems(unknownList);
            mUnknownAdapter.notifyDataSetChanged();
        } else {
            mUnknownRecyclerView.setVisibility(View.GONE);
        }
        // The empty view is attached only when there are no albums, and is never detached here.
        if (CollectionUtils.isEmpty(albums)) {
            mRecyclerView.setEmptyView(mEmptyView);
        }
        // The albums are sorted before they are handed to the adapter.
        mVM.sortGroups(albums);
        mAdapter.setItems(albums);
        mAdapter.notifyDataSetChanged();

        // The dialog is dismissed on every emission, whatever the loading LiveData last reported.
        dismissLoadingDialog();
    }

    private void onLoadingChanged(boolean loading) {
        // Only a false value acts; true does not show the dialog.
        if (!loading) {
            dismissLoadingDialog();
        }
    }

    // The loading dialog with a message; cancelable says whether back may close it.
    private void showLoadingDialog(String message, boolean cancelable) {
        getMLoadingDialog().setMessage(message);
        getMLoadingDialog().setCancelable(cancelable);
        showLoadingDialog();
    }

    /**
     * 匹配时的进度
     */
    private void onMatchProgressChanged(ArtMatcher.MatchProgress result) {
        // Type 1 and type 2 each pick their own format string, filled with done and total (for
        // example 3 and 10). Any other type leaves the dialog as it is. The dialog is made
        // non-cancelable, but back still closes the page through the key listener.
        if (result.type == 1) {
            showLoadingDialog(String.format(getString(StringIds.art_matcher_progress_first), result.done, result.total), false);
        } else if (result.type == 2) {
            showLoadingDialog(String.format(getString(StringIds.art_matcher_progress_second), result.done, result.total), false);
            int current = result.done;
            int total = result.total;
        }
    }

    @Override
    public boolean isArt(GroupedGalleryPhotoItem photoItem) {
        GalleryPhotoItem item = photoItem.galleryPhoto;
        // An item counts as art only if it has a photo and a non-zero sortKey; a sortKey of 0
        // marks it as not art.
        return null != item && 0 != item.sortKey;
    }

    @Override
    public void goToAddArtPage(GroupedGalleryPhotoItem photoItem) {
        // Without gallery data there is nothing to pass on, so the tap is ignored.
        if (null == mVM.getArtGallery()) {
            return;
        }
        // Only this item's own group id is passed. The add-art entry has no photo: it carries the
        // selected photo's path as its groupName (appendSelfItems).
        List<Integer> list = new ArrayList();
        list.add(photoItem.groupId);
        // The group name becomes the target path of ArtGalleryView, and the arts list becomes its
        // selectable photos.
        Intent intent = ArtGalleryActivity.newIntent(peekContextAsActivity(), list, mVM.getArtGallery(), photoItem.groupName, mVM.getArtGallery().getArts());
        peekContextAsActivity().startActivity(intent);
    }

    @Override
    public void remove(GroupedGalleryPhotoItem artItem, GroupedGalleryPhotoItem groupedItem) {
        StatisticsUploader.reportUmengEvent("ArtMatcherGalleryRemove");
        PhotoInfo groupedPhotoInfo = groupedItem.galleryPhoto.photoInfo;
        // A grouped photo without info or without an md5 is left in place silently.
        if (null == groupedPhotoInfo || TextUtils.isEmpty(groupedPhotoInfo.getMd5())) {
            return;
        }
        Log.infoFormat(TAG, "Remove from group: %d", groupedItem.groupId);

        mVM.removeMatch(artItem, groupedItem);
    }

    @Override
    public void onHandleUnknownClick(View v) {
        StatisticsUploader.reportUmengEvent("ArtMatcherGalleryHandleUnknown");
        Log.info(TAG, "onHandleUnknownClick");
        List<PhotoFeatureItem> photoFeatures = mVM.getSelectedPhotoFeatures();
        // Nothing opens when no photo features are selected.
        if (CollectionUtils.isEmpty(photoFeatures)) {
            return;
        }

        getMContext().startActivity(PhotoTransferActivity.Companion.newIntent(getMContext(), 1, null, photoFeatures));
    }

    @Override
    public boolean onConsumeBackPressed() {
        StatisticsUploader.reportUmengEvent("ArtMatcherGalleryBack");
        return false;
    }

    private void onUnknownDialogClick(View v, DialogInterface dialog, int which) {
        dialog.dismiss();
        onHandleUnknownClick(v);
    }

    private void onLeaveDialogClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        doFinish();
    }

    private void onFinishClick(View v) {
        StatisticsUploader.reportUmengEvent("ArtMatcherGalleryFinish");
        // With no grouped photos the page closes at once; otherwise a dialog asks whether to
        // handle unknown photos first.
        if (mVM.getGroupPhotoCount() <= 0) {
            doFinish();
            return;
        }

        // 展示提示
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(getMContext());
        builder.setTitle(StringIds.art_matcher_finish_title);
        // The positive choice dismisses the dialog and opens the transfer screen; the negative
        // choice dismisses it and leaves.
        builder.setPositiveButton(StringIds.art_matcher_handle_unknown, (dialog, which) -> onUnknownDialogClick(v, dialog, which));
        builder.setNegativeButton(StringIds.art_matcher_leave, (dialog, which) -> onLeaveDialogClick(dialog, which));
        builder.create().show();
    }

    private void doFinish() {
        // The event also finishes any ArtGalleryActivity still on the bus before this page closes.
        EventBus.getDefault().post(new EventPoster.ShowEvent());
        peekContextAsActivity().finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading follows the page lifecycle: resumed here and paused in onPause.
        mVM.resumeLoading();
    }

    @Override
    public void onPause() {
        super.onPause();
        mVM.pauseLoading();
    }
}
