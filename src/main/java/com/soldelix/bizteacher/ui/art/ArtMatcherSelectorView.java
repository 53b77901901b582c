/*
 * Drives the art matcher selector screen: a horizontal strip of art photos, a three-column grid of
 * target gallery items with group headers, and a match button. initViews builds both lists, gets
 * the view model, hands it the stashed ArtGalleryData, subscribes to its three LiveData streams,
 * then shows a loading dialog and starts loadData(false). Art updates refill the strip and its
 * count text, target updates refill the grid and close the dialog, and selection updates put the
 * count in the title. The grid adapter asks this class through MultiSelectionChecker what is
 * selected, and the answers come from the view model, which holds all selection and expansion
 * state.
 */
package com.soldelix.bizteacher.ui.art;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizteacher.ui.art.adapter.ArtGalleryAdapter;
import com.soldelix.bizteacher.ui.art.adapter.ArtGalleryMultiAdapter;
import com.soldelix.bizteacher.ui.art.artdata.ArtGalleryData;
import com.soldelix.bizteacher.ui.art.artdata.ArtItemEntity;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.gallery.item.GalleryState;
import com.soldelix.bizteacher.ui.gallery.item.GroupedData;
import com.soldelix.bizteacher.ui.single.SmartImageActivity;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.mvx.presenter.ViewModelProviderHelper;
import com.soldelix.tonot.uibase.mvx.v.AppBaseViewDelegate;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.widget.EmptyRecyclerView;

import app.statistics.StatisticsUploader;
import app.util.AppUtils;
import app.resource.ColorIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import com.winom.olog.Log;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ArtMatcherSelectorView extends AppBaseViewDelegate implements ArtGalleryMultiAdapter.MultiSelectionChecker {
  private static final String TAG = "ArtMatcherSelectorView";
  /**
   * Grid column count, also returned as the span of view type 1 so that such a row fills the full
   * width.
   */
  private static final int SPAN = 3;
  // ui component
  private ArtGalleryAdapter mArtAdapter;
  private ArtGalleryMultiAdapter mTargetAdapter;
  private EmptyRecyclerView mTargetRecyclerView;
  private View mEmptyView;
  /**
   * Only the grid adapter's initial list; later contents arrive through setNewData in
   * onTargetChanged.
   */
  private List<ArtItemEntity> artList = new ArrayList<>();
  //view model
  private ArtMatcherSelectorViewModel mVM;

  /**
   * Cleared by the first target list, so the scroll to the newest art date happens once and later
   * reloads keep the user's scroll position.
   */
  private boolean firstChanged = true;

  public ArtMatcherSelectorView(Context context) {
    super(context);
  }

  @Override
  public int provideVLayoutRes() {
    return ResourceIds.activity_art_matcher_selector;
  }

  @Override
  public void initViews(boolean bFirstOpen, Intent intent, Bundle savedInstanceState) {
    Log.info(TAG, "initViews");
    initTitle();
    initTargetRecyclerView();
    initArtRecyclerView();
    initBottomBar();

    // The view model must exist before the gallery is set and observers attached, and
    // setArtGallery runs before loadData so loading sees the gallery.
    mVM = ViewModelProviderHelper.DEFAULT.getViewModel(this.getMViewModelStoreOwner(), ArtMatcherSelectorViewModel.class, null, null);
    if (null != intent) {
      mVM.setArtGallery((ArtGalleryData) StashHolder.takeExtra());
    }
    initObserver();

    showLoadingDialog();
    mVM.loadData(false);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume, including a return from SmartImageActivity, so the view model can
    // refresh its data.
    mVM.reloadIfChanged();
  }

  @Override
  public boolean onConsumeBackPressed() {
    StatisticsUploader.reportUmengEvent("ArtMatcherSelectorBack");
    // Only records the event; returning false leaves back handling to the default behaviour.
    return false;
  }

  private void initTitle() {
    initAppHeaderView();
    setHeaderTitle(StringIds.art_matcher_selector_title);
  }

  private void initObserver() {
    mVM.getDataLiveData().observe(getMLifecycleOwner(), this::onArtChanged);
    mVM.getItemsLiveData().observe(getMLifecycleOwner(), this::onTargetChanged);
    mVM.getSelectedLiveData().observe(getMLifecycleOwner(), this::onSelectPhotos);
  }

  private void initArtRecyclerView() {
    RecyclerView fillArt = view(IdRes.rv_art);
    mArtAdapter = new ArtGalleryAdapter(ResourceIds.item_art_gallery);
    mArtAdapter.setOnItemChildClickListener(this::onItemChildClick);
    fillArt.setLayoutManager(new LinearLayoutManager(getMContext(), LinearLayoutManager.HORIZONTAL, false));
    fillArt.setAdapter(mArtAdapter);
  }

  private void initTargetRecyclerView() {
    EmptyRecyclerView rv = view(IdRes.rv_target);
    rv.setLayoutManager(new GridLayoutManager(getMContext(), SPAN));
    rv.addItemDecoration(new RecyclerView.ItemDecoration() {
      private final int spacing = AppUtils.dpToPx(4.0F);

      @Override
      public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Each cell gets 4dp on its left and bottom, and none on the top or right.
        outRect.set(spacing, 0, 0, spacing);
      }
    });

    mTargetAdapter = new ArtGalleryMultiAdapter(artList, this);
    mTargetAdapter.setOnItemChildClickListener(this::onItemChildClick);
    mTargetAdapter.setSpanSizeLookup(new BaseQuickAdapter.SpanSizeLookup() {
      @Override
      public int getSpanSize(GridLayoutManager gridLayoutManager, int i) {
        // view type 1 spans the whole row
        return mTargetAdapter.getItemViewType(i) == 1 ? SPAN : 1;
      }
    });
    rv.setAdapter(mTargetAdapter);
    mEmptyView = view(IdRes.empty_view);
    mEmptyView.setVisibility(View.GONE);
    mTargetRecyclerView = rv;
  }

  private void initBottomBar() {
    View match = view(IdRes.btn_match);
    match.setOnClickListener(this::onMatchClick);
  }

  private void onSelectPhotos(Set<GalleryPhotoItem> selectPhotos) {
    // An empty set restores the plain title; three selected photos give the title followed by
    // "(3)".
    if (selectPhotos.size() == 0) {
      setHeaderTitle(StringIds.art_matcher_selector_title);
    } else {
      setHeaderTitle(getMContext().getString(StringIds.art_matcher_selector_title) + "(" + selectPhotos.size() + ")");
    }
  }

  private void onArtChanged(List<GalleryPhotoItem> list) {
    Log.info(TAG, "onArtChanged: " + list.size());
    TextView hint = view(IdRes.tv_art_count);
    SpannableStringBuilder sbBuilder = new SpannableStringBuilder();
    // The number comes from getGalleryCount, not list.size; with a count of 12, orgLen is 2 and
    // only "12" gets the highlight colour, while the suffix keeps the default.
    sbBuilder.append(String.valueOf(mVM.getGalleryCount()));
    int orgLen = sbBuilder.length();
    sbBuilder.append(AppUtils.getString2(StringIds.art_count_suffix));
    sbBuilder.setSpan(new ForegroundColorSpan(AppUtils.getColor(ColorIds.highlight)), 0, orgLen, 0);
    hint.setText(sbBuilder);
    mArtAdapter.setNewData(list);
    mArtAdapter.notifyDataSetChanged();
  }

  private void onTargetChanged(List<ArtItemEntity> entities) {
    Log.info(TAG, "onTargetChanged: " + entities.size());
    // The empty view is attached only when an empty or null list arrives.
    if (CollectionUtils.isEmpty(entities)) {
      mTargetRecyclerView.setEmptyView(mEmptyView);
    }
    mTargetAdapter.setNewData(entities);
    mTargetAdapter.notifyDataSetChanged();
    if (firstChanged) {
      firstChanged = false;
      // Uses whatever art photos the strip holds at this moment; if none has a readable date, the
      // target is 0.
      scrollToDate(maxDateTime());
    }

    dismissLoadingDialog();
  }

  /**
   * Returns the latest EXIF date among the strip's photos, skipping null items and items without
   * originPath, or 0 when none gives a larger value.
   */
  private long maxDateTime() {
    long maxDate = 0;
    for (GalleryPhotoItem artPhoto : mArtAdapter.getData()) {
      if (artPhoto == null) {
        continue;
      }
      if (null == artPhoto.originPath) {
        continue;
      }
      long dateTime = FileUtils.getExifDate(artPhoto.originPath);
      if (maxDate < dateTime) {
        maxDate = dateTime;
      }
    }
    return maxDate;
  }

  @Override
  public boolean isSelected(GalleryState galleryState) {
    return mVM.isExpanded(galleryState);
  }

  @Override
  public boolean isSelected(GalleryPhotoItem photo) {
    return mVM.isPhotoSelected(photo);
  }

  private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
    // Drops clicks whose position falls outside the adapter's current range.
    if (position >= adapter.getItemCount() || position < 0) {
      Log.error(TAG, "Weird, onItemChildClick out of bound.");
      return;
    }

    // Routes by adapter identity, since both lists share this click handler.
    if (adapter == mTargetAdapter) {
      onClickTargetAdapter(mTargetAdapter, view, position);
    } else if (adapter == mArtAdapter) {
      onClickArtAdapter(adapter, view, position);
    }
  }

  private void onClickArtAdapter(BaseQuickAdapter adapter, View view, int position) {
    if (view.getId() == IdRes.ivImage) {
      onArtPhotoClick(adapter, view, position);
    }
  }

  private void onClickTargetAdapter(ArtGalleryMultiAdapter multiAdapter, View view, int position) {
    Object item = multiAdapter.getItem(position);
    if (!(item instanceof ArtItemEntity)) {
      return;
    }

    ArtItemEntity entity = (ArtItemEntity) item;
    // Tapping the image or the select icon has the same effect: toggling that photo.
    if (view.getId() == IdRes.ivImage) {
      onSelectGalleryTarget(multiAdapter, view, position);
    } else if (view.getId() == IdRes.ivSelect) {
      onSelectGalleryTarget(multiAdapter, view, position);
    } else if (view.getId() == IdRes.tvSelectAll) {
      onSelectAllGallery(multiAdapter, view, entity);
    }
  }

  private void onArtPhotoClick(BaseQuickAdapter adapter, View view, int position) {
    StatisticsUploader.reportUmengEvent("ArtMatcherSelectorDetail");
    if (null != adapter && adapter.getItemCount() > 0) {
      // Every strip item is a GalleryPhotoItem, so the clicked position is also the photo's index
      // in arrFeatures.
      List<PhotoFeatureItem> arrFeatures = new ArrayList<>(adapter.getItemCount());
      for (Object data : adapter.getData()) {
        if (data instanceof GalleryPhotoItem) {
          arrFeatures.add(GroupedData.toFeatureItem((GalleryPhotoItem) data));
        }
      }
      Context context = getMContext();
      context.startActivity(SmartImageActivity.newIntent(context, position, arrFeatures, ""));
    }
  }

  private void onSelectAllGallery(BaseQuickAdapter multiAdapter, View v, ArtItemEntity artItemEntity) {
    // The group's expanded flag acts as its select-all state: after the toggle, each of the
    // group's photos takes the new value, so a first tap selects all of them and a second tap
    // clears them.
    mVM.toggleExpanded(artItemEntity.getGroup());
    List<GalleryPhotoItem> photos = mVM.getPhotosForKey(artItemEntity.getGroup());
    if (photos != null) {
      for (GalleryPhotoItem galleryPhotoItem : photos) {
        mVM.setPhotoSelected(galleryPhotoItem, mVM.isExpanded(artItemEntity.getGroup()));
      }
    }
    // Many cells may change, so the whole grid is refreshed.
    multiAdapter.notifyDataSetChanged();
  }

  private void onTargetPhotoClick(BaseQuickAdapter adapter, View view, int position) {
    // Only taps on iv_photo open the viewer; other child views are ignored.
    if (view.getId() == IdRes.iv_photo) {
      StatisticsUploader.reportUmengEvent("ArtMatcherSelectorTargetDetail");
      onPhotoClick(adapter, view, position);
    }
  }

  private void onPhotoClick(BaseQuickAdapter adapter, View view, int position) {
    if (null != adapter && adapter.getItemCount() > 0) {
      List<PhotoFeatureItem> arrFeatures = new ArrayList<>(adapter.getItemCount());
      // counts null entries and group headers up to the clicked position
      int clickPos = 0;
      // Items with no group are photos and go into arrFeatures. For a header at 0, photos at 1 to
      // 3, a header at 4 and a photo at 5, clicking 5 counts two headers, so the index passed is
      // 3, the fourth photo.
      for (int i = 0; i < adapter.getItemCount(); i++) {
        if (adapter.getItem(i) != null) {
          ArtItemEntity entity = (ArtItemEntity) adapter.getItem(i);
          if (entity.getGroup() == null) {
            arrFeatures.add(GroupedData.toFeatureItem(entity.getArt()));
            continue;
          }
          if (i > position) {
            continue;
          }
        }
        clickPos++;
      }
      Context context = getMContext();
      context.startActivity(SmartImageActivity.newIntent(context, position - clickPos, arrFeatures, ""));
    }
  }

  private void onSelectGalleryTarget(ArtGalleryMultiAdapter multiAdapter, View view, int position) {
    // Selection state lives in the view model; the adapter only redraws from it through
    // isSelected.
    mVM.togglePhotoSelected(multiAdapter.getItem(position).getArt());
    if ((view instanceof ImageView) && multiAdapter instanceof ArtGalleryMultiAdapter) {
      // The payload 1 asks for a partial rebind of this one cell rather than a full redraw.
      multiAdapter.notifyItemChanged(position, 1);
    }
  }

  private void onMatchClick(View v) {
    StatisticsUploader.reportUmengEvent("ArtMatcherSelectorMatch");
    ConfirmDialog.Builder builder = new ConfirmDialog.Builder(getMContext());
    builder.setTitle(StringIds.art_match_confirm);
    // The view model's openGallery runs only after confirmation; cancelling only closes the
    // dialog.
    builder.setPositiveButton(StringIds.confirm, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        mVM.openGallery(getMContext());
        if (dialog != null) {
          dialog.dismiss();
        }
      }
    });
    builder.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (dialog != null) {
          dialog.dismiss();
        }
      }
    });
    builder.create().show();
  }

  /**
   * Scrolls to the first header in adapter order whose timestamp is not later than date; if none
   * matches, the grid does not move.
   */
  private void scrollToDate(long date) {
    Log.info(TAG, "scrollToDate: " + DateUtils2.formatMonthDay(date));
    for (int i = 0; i < mTargetAdapter.getItemCount(); i++) {
      ArtItemEntity entity = mTargetAdapter.getItem(i);
      // Photo rows have a null group and are skipped, so only headers can match.
      if (entity.getGroup() != null && entity.getGroup().timestamp <= date) {
        Log.info(TAG, "scrollToDate, find index: " + DateUtils2.formatMonthDay(entity.getGroup().timestamp) + " index :" + i);
        mTargetRecyclerView.smoothScrollToPosition(i);
        break;
      }
    }
  }
}
