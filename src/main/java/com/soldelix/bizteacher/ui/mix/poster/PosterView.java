/*
 * Drives a screen that lists gallery photos, applies a chosen poster template to them in a batch,
 * lets the user edit single posters or delete selected items in an edit mode, and then passes the
 * result on. The delegate owns the photo list adapter and the template strip. PosterViewModel
 * holds the shared state: the batching flag, the chosen template key in getGroupKey, the edit-mode
 * flag read through getSkipExisting, the ready flag, the completed count and the poster type.
 * initViews must run first, because it wires the views, registers on EventBus, fetches the view
 * model before initLiveData observes it, and feeds in the starting items. LiveData observers push
 * list changes, per-item progress and school-info loads into the adapter and header. Both template
 * selection and school loading lead into batchMakePoster.
 */
package com.soldelix.bizteacher.ui.mix.poster;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizgroup.model.PosterFrameItem;
import com.soldelix.bizteacher.ui.gallery.item.ExtraData;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.mix.makepictures.CommonBatchMakePictureArtsAdapter;
import com.soldelix.bizteacher.ui.mix.makepictures.LoadImgOnScrollListener;
import com.soldelix.bizteacher.ui.mix.makepictures.cache.PhotoPageCache;
import com.soldelix.bizteacher.ui.mix.makepictures.save.page.activity.SavePageActivity;
import com.soldelix.bizteacher.ui.mix.makepictures.template.ArtTemplateView;
import com.soldelix.bizteacher.ui.mix.poster.editposter.SinglePosterEditActivity;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.mvx.presenter.ViewModelProviderHelper;
import com.soldelix.tonot.uibase.mvx.v.AppBaseViewDelegate;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import app.config.UrlBuilder;
import app.model2.ModelR;
import app.util.AppUtils;
import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.album.mix.SchoolCommonInfoManager;

import com.alibaba.android.arouter.launcher.ARouter;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@NBSInstrumented
public final class PosterView extends AppBaseViewDelegate implements ArtTemplateView.SettingClickListener, ArtTemplateView.ArtTemplateSelectListener {
    /**
     * Request code for the single-poster editor. An OK result is applied to the item marked hidden
     * through updateManual in onActivityResult.
     */
    public static final int REQUEST_POSTER = 1;
    /**
     * Request code for the save page, which is opened only when the poster type is 11. An OK
     * result finishes the host activity.
     */
    public static final int REQUEST_SAVE_PAGE = 2;
    public static final Companion Companion = new Companion(null);
    private CommonBatchMakePictureArtsAdapter mPosterAdapter;
    /**
     * Holds the batching, edit-mode, ready, template-key and poster-type state. It is null until
     * initViewModelData runs, so every method that reads it depends on initViews having been
     * called.
     */
    private PosterViewModel mPosterViewModel;
    private RecyclerView mRecyclerView;
    private ArtTemplateView mRvTemplate;
    private TextView mTvCancel;
    private TextView mTvConfirm;
    private TextView mTvEmpty;

    public PosterView(Context context) {
        super(context);
    }

    /**
     * Resets the completed count and starts a batch. If any item already has a poster
     * (extraData.enabled), a dialog first asks whether to remake all of them with startBatch(1) or
     * to skip them with startBatch(0). In every path the template strip reloads its selection once
     * the batch has been started.
     */
    private final void batchMakePoster() {
        // updateTitleCount compares this count against the item total, so resetting it makes the
        // progress title start again from 0 for each batch.
        this.mPosterViewModel.setCompletedCount(0);
        boolean hasMadePoster = false;
        for (GalleryPhotoItem galleryPhotoItem : this.mPosterAdapter.getData()) {
            ExtraData extraData = galleryPhotoItem.extraData;
            if (extraData != null && extraData.enabled) {
                hasMadePoster = true;
                break;
            }
        }
        if (hasMadePoster) {
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(getMContext());
            builder.setTitle(StringIds.poster_remake_title);
            builder.setCloseIcon(true);
            builder.setMessage(StringIds.poster_remake_message);
            builder.setPositiveButton(StringIds.poster_remake_all, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    mPosterViewModel.startBatch(1);
                    dialogInterface.dismiss();
                    mRvTemplate.reloadSelected();
                }
            });
            builder.setNegativeButton(StringIds.poster_remake_skip, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    mPosterViewModel.startBatch(0);
                    dialogInterface.dismiss();
                    mRvTemplate.reloadSelected();
                }
            });
            builder.create().show();
        } else {
            // No item has a poster yet, so there is nothing to ask and the batch starts at once in
            // skip mode.
            this.mPosterViewModel.startBatch(0);
            this.mRvTemplate.reloadSelected();
        }
    }

    /**
     * Refreshes the bottom bar first. Outside edit mode it clears every item's verified (selected)
     * flag, and in edit mode it keeps them. Then it rebinds all rows with payload 3, the same
     * payload that selectItem and longClick use for selection changes.
     */
    private final void clearSelect() {
        updateConfirmState();
        if (!this.mPosterViewModel.getSkipExisting()) {
            for (GalleryPhotoItem galleryPhotoItem : this.mPosterAdapter.getData()) {
                ExtraData extraData = galleryPhotoItem.extraData;
                if (extraData != null) {
                    extraData.verified = false;
                }
            }
        }
        this.mPosterAdapter.notifyItemRangeChanged(0, this.mPosterAdapter.getItemCount(), Integer.valueOf(3));
    }

    /**
     * Hands the made posters on after a confirmation. hasBatchPoster blocks this while a batch
     * runs, and the ready flag makes a second tap during an open dialog only show a toast. Items
     * whose extraData.source is null or empty are counted: if every item is like that (for example
     * 4 of 4), a toast says nothing was made. Otherwise a dialog asks for confirmation, using a
     * failure-specific title and cancel text when the view model reports failures.
     */
    private final void confirm() {
        if (hasBatchPoster() != null) {
            if (this.mPosterViewModel.getReady()) {
                toastCenter(StringIds.poster_confirming);
                return;
            }
            // The flag is set before any dialog appears and is cleared either by that dialog's
            // dismiss listener or below when nothing was made.
            this.mPosterViewModel.setReady(true);
            List<GalleryPhotoItem> data = this.mPosterAdapter.getData();
            // Number of items that have no poster made for them
            int emptySourceCount = 0;
            for (GalleryPhotoItem galleryPhotoItem : data) {
                ExtraData extraData = galleryPhotoItem.extraData;
                String source = extraData != null ? extraData.source : null;
                if (source == null || source.length() == 0) {
                    emptySourceCount++;
                }
            }
            // The dialog is reached only when at least one item has a non-empty source. With 3
            // items and 2 empty sources the count is 2, which differs from 3, so the dialog is
            // shown.
            if (emptySourceCount != this.mPosterAdapter.getItemCount()) {
                if (emptySourceCount != this.mPosterAdapter.getItemCount()) {
                    boolean hasFailures = this.mPosterViewModel.hasFailures();
                    ConfirmDialog.Builder builder = new ConfirmDialog.Builder(getMContext());
                    builder.setTitle(hasFailures ? StringIds.poster_confirm_failed_title : StringIds.poster_confirm_title);
                    builder.setCloseIcon(true);
                    builder.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            confirmPoster();
                            dialogInterface.dismiss();
                        }
                    });
                    builder.setNegativeButton(hasFailures ? StringIds.poster_confirm_failed_cancel : StringIds.cancel, DismissListener.INSTANCE);
                    ConfirmDialog create = builder.create();
                    // Any dismissal of the dialog clears the ready flag, so confirm can be tapped
                    // again later.
                    create.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public final void onDismiss(DialogInterface dialogInterface) {
                            mPosterViewModel.setReady(false);
                        }
                    });
                    create.show();
                    return;
                }
            }
            toastCenter(StringIds.poster_none_made);
            this.mPosterViewModel.setReady(false);
        }
    }

    /**
     * Collects every item not marked favorite and sets its sortKey to 3. For poster type 11 the
     * list goes to the save page for a result. For any other type, such as the 10 set in
     * initViews, the list is stored in PhotoPageCache and the activity finishes.
     */
    private final void confirmPoster() {
        ArrayList<GalleryPhotoItem> arrayList = new ArrayList<>();
        for (GalleryPhotoItem galleryPhotoItem : this.mPosterAdapter.getData()) {
            if (!galleryPhotoItem.favorite) {
                galleryPhotoItem.sortKey = 3;
                arrayList.add(galleryPhotoItem);
            }
        }
        // Without an AppCompatActivity host nothing is passed on, but the ready flag below is
        // still cleared.
        AppCompatActivity contextAsActivity = peekContextAsAppCompatActivity();
        if (contextAsActivity != null) {
            if (this.mPosterViewModel.getPosterType() == 11) {
                contextAsActivity.startActivityForResult(SavePageActivity.Companion.createIntent(getMContext(), arrayList, 3), REQUEST_SAVE_PAGE);
            } else {
                PhotoPageCache.Companion.getInstance().setEditedPhotos(arrayList);
                contextAsActivity.finish();
            }
        }
        this.mPosterViewModel.setReady(false);
    }

    // Copies the template fields of an edit result onto the item; a null result clears them
    private final void copyItem(GalleryPhotoItem galleryPhotoItem, ExtraData result) {
        // The item's extraData must be non-null here. updateManual calls this only for items whose
        // extraData it has already read.
        ExtraData extraData = galleryPhotoItem.extraData;
        String name = "";
        String source;
        if (result == null || (source = result.source) == null) {
            source = "";
        }
        extraData.source = source;
        String tag;
        if (result == null || (tag = result.tag) == null) {
            tag = "";
        }
        extraData.tag = tag;
        if (result != null) {
            String resultName = result.name;
            if (resultName != null) {
                name = resultName;
            }
        }
        extraData.name = name;
        // With a null result, order and level become 0, just as the strings above become "".
        extraData.order = result != null ? result.order : 0;
        extraData.level = result != null ? result.level : 0;
    }

    /**
     * Unless a batch is running, opens the in-app help route with the common-info page URL built
     * from the current school id and an empty title.
     */
    private final void goCommonInfoSetting() {
        if (hasBatchPoster() != null) {
            ARouter.getInstance().build("/app/help")
                    .withString("url", UrlBuilder.buildUrl("/teacher/index.html?pageType=commonInfo&sid=%s&source=app", SchoolCommonInfoManager.INSTANCE.getSchoolId()))
                    .withString("title", "").navigation(getMContext());
        }
    }

    // Returns null and shows a toast while a batch is running, otherwise a non-null value
    private final String hasBatchPoster() {
        // Callers only test the result against null, so the returned value matters only as a
        // go-ahead.
        if (this.mPosterViewModel.getBatching()) {
            toastCenter(StringIds.poster_batching);
            return null;
        }
        return "";
    }

    @SuppressLint({"ClickableViewAccessibility"})
    private final void initContentRecyclerView() {
        this.mRecyclerView = (RecyclerView) view(IdRes.rv_poster);
        this.mRecyclerView.setLayoutManager(new LinearLayoutManager(getMContext()));
        this.mPosterAdapter = new CommonBatchMakePictureArtsAdapter();
        this.mRecyclerView.setAdapter(this.mPosterAdapter);
        this.mRecyclerView.setBackgroundColor(AppUtils.getColor(ColorIds.poster_list_bg));
        this.mRecyclerView.addOnScrollListener(new LoadImgOnScrollListener());
        this.mPosterAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public final boolean onItemLongClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                return longClick();
            }
        });
        this.mPosterAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public final void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                if (hasBatchPoster() != null) {
                    if (mPosterViewModel.getSkipExisting()) {
                        selectItem(position);
                        return;
                    }
                    Activity activity = peekContextAsActivity();
                    if (activity != null) {
                        GalleryPhotoItem galleryPhotoItem = mPosterAdapter.getData().get(position);
                        // An item without extraData gets one here, so the hidden mark below can be
                        // set.
                        if (galleryPhotoItem.extraData == null) {
                            galleryPhotoItem.extraData = new ExtraData();
                        }
                        ExtraData extraData = galleryPhotoItem.extraData;
                        // hidden marks this item as the one opened in the editor. updateManual
                        // looks for the first hidden item to apply the result to, and clears the
                        // mark.
                        extraData.hidden = true;
                        // An item that already has a poster reopens with its own source. Otherwise
                        // the currently chosen template key is passed.
                        String md5 = extraData.enabled ? extraData.source : mPosterViewModel.getGroupKey();
                        String tag = galleryPhotoItem.extraData.tag;
                        String path = galleryPhotoItem.path;
                        EntityService.SchoolInfoDataItem schoolInfo = SchoolCommonInfoManager.INSTANCE.getSchoolInfo();
                        String groupSets = galleryPhotoItem.originPath;
                        // originPath, or "" when it is null, is passed as the sixth argument of
                        // the editor intent.
                        String sid = groupSets == null ? "" : groupSets;
                        activity.startActivityForResult(SinglePosterEditActivity.Companion.createIntent(activity, tag, md5, path, schoolInfo, sid, galleryPhotoItem.getGroupSets()), REQUEST_POSTER);
                    }
                }
            }
        });
    }

    /**
     * The item-list and school-loaded observers are bound to the lifecycle owner and are skipped
     * when there is none. The index and progress observers use observeForever, so they stay
     * attached regardless of any lifecycle.
     */
    private final void initLiveData() {
        LifecycleOwner mLifecycleOwner = getMLifecycleOwner();
        if (mLifecycleOwner != null) {
            this.mPosterViewModel.getPosterItems().observe(mLifecycleOwner, new Observer<List<GalleryPhotoItem>>() {
                @Override
                public final void onChanged(List<GalleryPhotoItem> list) {
                    // A new list replaces the adapter data. The title, the bottom bar and the
                    // loading dialog shown in initViews are then updated to match it.
                    mPosterAdapter.setNewData(list);
                    updateTitleCount();
                    updateConfirmState();
                    dismissLoadingDialog();
                }
            });
        }
        this.mPosterViewModel.getCurrentIndex().observeForever(new Observer<Integer>() {
            @Override
            public final void onChanged(Integer index) {
                // A negative index refreshes every item
                if (index < 0) {
                    mPosterAdapter.notifyItemRangeChanged(0, mPosterAdapter.getItemCount(), Integer.valueOf(1));
                } else {
                    // Current-index updates use payload 1. Progress updates use 2 and selection
                    // changes use 3.
                    mPosterAdapter.notifyItemChanged(index.intValue(), Integer.valueOf(1));
                }
            }
        });
        this.mPosterViewModel.getProgressEvent().observeForever(new Observer<Integer>() {
            @Override
            public final void onChanged(Integer index) {
                // A negative index updates no row, but the title count is still refreshed.
                if (index.intValue() >= 0) {
                    mPosterAdapter.notifyItemChanged(index.intValue(), Integer.valueOf(2));
                }
                updateTitleCount();
            }
        });
        LiveData<Boolean> schoolLoaded = SchoolCommonInfoManager.INSTANCE.getSchoolLoaded();
        LifecycleOwner mLifecycleOwner2 = getMLifecycleOwner();
        if (mLifecycleOwner2 != null) {
            // Every emission leads into batchMakePoster whatever its Boolean value, so each
            // school-info load or reload can start a batch.
            schoolLoaded.observe(mLifecycleOwner2, new Observer<Boolean>() {
                @Override
                public final void onChanged(Boolean loaded) {
                    batchMakePoster();
                }
            });
        }
    }

    @SuppressLint({"ClickableViewAccessibility"})
    private final void initTemplateRecyclerView() {
        this.mRvTemplate = (ArtTemplateView) view(IdRes.art_template);
        this.mRvTemplate.setTemplateType(ArtTemplateView.TemplateType.TYPE_POSTER);
        this.mRvTemplate.setSettingClickListener(this);
        this.mRvTemplate.setArtTemplateSelectListener(this);
        this.mRvTemplate.loadData(null);
    }

    private final void initView() {
        this.mTvConfirm = (TextView) view(IdRes.tv_confirm);
        this.mTvEmpty = (TextView) view(IdRes.tv_empty);
        this.mTvCancel = (TextView) view(IdRes.tv_cancel);
    }

    /**
     * Returns true in both branches, so the long press is always consumed. When edit mode is
     * already on, nothing else happens. Otherwise edit mode starts and every row is rebound with
     * the selection payload.
     */
    private final boolean longClick() {
        if (this.mPosterViewModel.getSkipExisting()) {
            return true;
        }
        setEditState(true);
        this.mPosterAdapter.notifyItemRangeChanged(0, this.mPosterAdapter.getItemCount(), Integer.valueOf(3));
        updateConfirmState();
        return true;
    }

    /**
     * Removes every item whose extraData is verified. The loop walks from the end, so a removal
     * never shifts the indices still to be visited. For example, with 5 items where 1 and 3 are
     * selected, 3 is removed first, then 1, leaving the items that were at 0, 2 and 4. After each
     * removal the rows from that index onward are rebound.
     */
    private final void remove() {
        showLoadingDialog();
        for (int size = this.mPosterAdapter.getData().size() - 1; size >= 0; size--) {
            GalleryPhotoItem galleryPhotoItem = this.mPosterAdapter.getData().get(size);
            if (!(galleryPhotoItem == null || galleryPhotoItem.extraData == null || !galleryPhotoItem.extraData.verified)) {
                this.mPosterAdapter.remove(size);
                this.mPosterAdapter.notifyItemRangeChanged(size, this.mPosterAdapter.getItemCount() - size);
            }
        }
        // Once the list is empty, edit mode is turned off so nothing selection-related stays on.
        if (this.mPosterAdapter.getItemCount() == 0) {
            setEditState(false);
        }
        updateConfirmState();
        dismissLoadingDialog();
    }

    /**
     * Toggles the item's verified flag, which marks it for deletion. An item without extraData
     * stays unselected, but its row is still rebound.
     */
    private final void selectItem(int position) {
        GalleryPhotoItem galleryPhotoItem = this.mPosterAdapter.getData().get(position);
        boolean wasVerified = true;
        if (galleryPhotoItem == null || galleryPhotoItem.extraData == null || !galleryPhotoItem.extraData.verified) {
            wasVerified = false;
        }
        if (galleryPhotoItem != null && galleryPhotoItem.extraData != null) {
            galleryPhotoItem.extraData.verified = !wasVerified;
        }
        this.mPosterAdapter.notifyItemChanged(position, Integer.valueOf(3));
    }

    /**
     * The edit flag lives in the view model as skipExisting and is copied into the adapter's
     * manual edit mode, so both always agree.
     */
    private final void setEditState(boolean editMode) {
        this.mPosterViewModel.setSkipExisting(editMode);
        this.mPosterAdapter.setManualEditMode(this.mPosterViewModel.getSkipExisting());
    }

    /**
     * There are three layouts. With an empty list, the template strip is hidden, the empty text
     * and cancel are shown, the header is blank and confirm looks disabled. In edit mode, confirm
     * reads delete and cancel is shown. Otherwise, confirm reads complete and the header shows the
     * edit action and the count.
     */
    private final void updateConfirmState() {
        // Each of the first two layouts returns early, so only the normal layout refreshes the
        // title count.
        if (this.mPosterAdapter.getItemCount() == 0) {
            this.mTvConfirm.setBackground(AppUtils.getDrawable(DrawableIds.confirm_disabled_bg));
            showHeaderRightTextView("");
            setHeaderTitle("");
            this.mRvTemplate.setVisibility(View.GONE);
            this.mTvConfirm.setVisibility(View.VISIBLE);
            this.mTvEmpty.setVisibility(View.VISIBLE);
            this.mTvCancel.setVisibility(View.VISIBLE);
            visibleHeaderGoBack(false);
            return;
        }
        this.mTvConfirm.setVisibility(View.VISIBLE);
        this.mTvEmpty.setVisibility(View.GONE);
        this.mTvConfirm.setBackground(AppUtils.getDrawable(DrawableIds.confirm_enabled_bg));
        if (this.mPosterViewModel.getSkipExisting()) {
            setHeaderTitle("");
            visibleHeaderGoBack(false);
            showHeaderRightTextView("");
            this.mTvConfirm.setText(AppUtils.getString(StringIds.delete));
            this.mRvTemplate.setVisibility(View.GONE);
            this.mTvCancel.setVisibility(View.VISIBLE);
            return;
        }
        visibleHeaderGoBack(true);
        this.mRvTemplate.setVisibility(View.VISIBLE);
        this.mTvConfirm.setText(AppUtils.getString(StringIds.poster_complete));
        this.mTvCancel.setVisibility(View.GONE);
        showHeaderRightTextView(getString(StringIds.poster_edit));
        updateTitleCount();
    }

    // Applies the edit result to the item that was opened for editing
    private final void updateManual(ExtraData extraData, String md5, boolean cancelled) {
        // Only the first item with hidden set is affected. Its mark is cleared even on cancel. On
        // success it becomes enabled and then either takes the editor's fields or has them
        // cleared.
        List<GalleryPhotoItem> data = this.mPosterAdapter.getData();
        int size = data.size();
        int i = 0;
        while (i < size) {
            GalleryPhotoItem galleryPhotoItem = this.mPosterAdapter.getData().get(i);
            ExtraData itemExtraData = galleryPhotoItem.extraData;
            if (itemExtraData == null || !itemExtraData.hidden) {
                i++;
                continue;
            }
            itemExtraData.hidden = false;
            if (!cancelled) {
                itemExtraData.enabled = true;
                // An empty md5 clears the template fields. A non-empty md5 with no stashed data
                // leaves the old fields in place but still marks the item enabled.
                if (md5.length() == 0) {
                    copyItem(galleryPhotoItem, null);
                } else if (extraData != null) {
                    copyItem(galleryPhotoItem, extraData);
                }
                // Payload 2 is the same one that progress updates use for a row.
                this.mPosterAdapter.notifyItemChanged(i, Integer.valueOf(2));
            }
            break;
        }
    }

    /**
     * While a batch runs and not every item is done, the header shows completed against total; for
     * example, 3 and 10 fill the progress format. Otherwise it shows only the total count.
     */
    private final void updateTitleCount() {
        String title;
        if (this.mPosterViewModel.getBatching() && this.mPosterViewModel.getCompletedCount() < this.mPosterAdapter.getItemCount()) {
            title = AppUtils.getFormattedString(StringIds.poster_title_progress, Integer.valueOf(this.mPosterViewModel.getCompletedCount()), Integer.valueOf(this.mPosterAdapter.getItemCount()));
        } else {
            title = AppUtils.getFormattedString(StringIds.poster_title_count, Integer.valueOf(this.mPosterAdapter.getItemCount()));
        }
        setHeaderTitle(title);
    }

    @Override
    public void finish() {
        super.finish();
        this.mRvTemplate.setArtTemplateSelectListener(null);
        this.mRvTemplate.setSettingClickListener(null);
        this.mPosterViewModel.stopBatch();
    }

    @Override
    protected void initAppHeaderViews(View view) {
        super.initAppHeaderViews(view);
        setHeaderTitle(StringIds.poster_title);
    }

    @Override
    protected void initViewModelData() {
        super.initViewModelData();
        ViewModelProviderHelper viewModelHelper = ViewModelProviderHelper.DEFAULT;
        ViewModelStoreOwner mViewModelStoreOwner = getMViewModelStoreOwner();
        this.mPosterViewModel = viewModelHelper.getViewModel(mViewModelStoreOwner, PosterViewModel.class, null, null);
    }

    @Override
    public void initViews(boolean isFirstStart, Intent intent, Bundle savedInstanceState) {
        initView();
        initAppHeaderView();
        initContentRecyclerView();
        initTemplateRecyclerView();
        EventBus.getDefault().register(this);
        initViewModelData();
        initLiveData();
        this.mTvConfirm.setOnClickListener(this);
        this.mTvCancel.setOnClickListener(this);
        // The item-list observer dismisses this loading dialog once the prepared list arrives.
        showLoadingDialog();
        SchoolCommonInfoManager.INSTANCE.loadSchoolId();
        // Stashed items take priority and set poster type 11, which sends confirmPoster to the
        // save page. Otherwise the photos in PhotoPageCache are used with poster type 10.
        ArrayList<GalleryPhotoItem> stashedItems = StashHolder.takeItems();
        if (stashedItems == null || stashedItems.isEmpty()) {
            this.mPosterViewModel.prepareItems((List) PhotoPageCache.Companion.getInstance().getPhotos().getValue());
            this.mPosterViewModel.setPosterType(10);
        } else {
            this.mPosterViewModel.setPosterType(11);
            this.mPosterViewModel.prepareItems(stashedItems);
        }
    }

    /**
     * An OK editor result takes the first stashed item as its data,
     * with the md5 extra falling back to "". An OK from the save page finishes the host. If an OK
     * editor result comes with a null intent, nothing is updated.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (Activity.RESULT_OK == resultCode) {
            if (REQUEST_POSTER == requestCode && intent != null) {
                ExtraData extraData = null;
                List takeItems = StashHolder.takeItems();
                if (!(takeItems == null || takeItems.isEmpty())) {
                    extraData = (ExtraData) takeItems.get(0);
                }
                String stringExtra = intent.getStringExtra("md5");
                if (stringExtra == null) {
                    stringExtra = "";
                }
                updateManual(extraData, stringExtra, false);
            } else if (REQUEST_SAVE_PAGE == requestCode) {
                Activity peekContextAsActivity = peekContextAsActivity();
                if (peekContextAsActivity != null) {
                    peekContextAsActivity.finish();
                }
            }
        } else if (REQUEST_SAVE_PAGE != requestCode) {
            updateManual(null, "", true);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Coming back cancelled from the save page, all rows are rebound with payload 2.
            this.mPosterAdapter.notifyItemRangeChanged(0, this.mPosterAdapter.getItemCount(), Integer.valueOf(2));
        }
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        super.onClick(view);
        if (view != null && view.getId() == IdRes.tv_confirm) {
            if (this.mPosterAdapter.getItemCount() == 0) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            if (this.mPosterViewModel.getSkipExisting()) {
                boolean hasVerified = false;
                for (GalleryPhotoItem galleryPhotoItem : this.mPosterAdapter.getData()) {
                    ExtraData extraData = galleryPhotoItem != null ? galleryPhotoItem.extraData : null;
                    if (extraData != null && extraData.verified) {
                        hasVerified = true;
                        break;
                    }
                }
                if (!hasVerified) {
                    ToastHelper.getInstance().showShortToast(getMContext(), StringIds.poster_none_selected);
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                ConfirmDialog.Builder builder = new ConfirmDialog.Builder(getMContext());
                builder.setTitle(StringIds.poster_delete_title);
                builder.setMessage(StringIds.poster_delete_message);
                builder.setCloseIcon(true);
                builder.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        remove();
                        dialogInterface.dismiss();
                    }
                });
                builder.setNegativeButton(StringIds.cancel, CancelListener.INSTANCE);
                builder.create().show();
            } else {
                confirm();
            }
        } else if (view != null && view.getId() == app.resource3.ViewIds.headerRightOpt) {
            // Entering edit mode is blocked while a batch runs, and the toast comes from
            // hasBatchPoster.
            if (hasBatchPoster() == null) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            setEditState(true);
            clearSelect();
        } else if (view != null && view.getId() == IdRes.tv_cancel) {
            if (hasBatchPoster() == null) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            } else if (this.mPosterAdapter.getItemCount() == 0) {
                reqHostFinish();
            } else {
                setEditState(false);
                clearSelect();
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public boolean onConsumeBackPressed() {
        if (this.mPosterViewModel.getSkipExisting()) {
            setEditState(false);
            clearSelect();
            return true;
        }
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(getMContext());
        builder.setTitle(StringIds.exit_confirm_title);
        builder.setPositiveButton(StringIds.exit, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                reqHostFinish();
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton(StringIds.cancel, CloseListener.INSTANCE);
        builder.setCloseIcon(true);
        builder.create().show();
        return true;
    }

    @Override
    public void onDetach() {
        // Pairs with the EventBus registration in initViews.
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onEvent(ModelR modelR) {
        SchoolCommonInfoManager.INSTANCE.loadSchoolInfo(true);
    }

    @Override
    public void onPause() {
        // The select listener is removed while paused and restored in onResume, so onSelect is not
        // called for the strip while the screen is paused.
        super.onPause();
        this.mRvTemplate.setArtTemplateSelectListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.mRvTemplate.setArtTemplateSelectListener(this);
    }

    @Override
    public void onSelect(ArtTemplateView.DownloadState downloadState, PosterFrameItem posterFrameItem) {
        if (downloadState == ArtTemplateView.DownloadState.STATE_SUCCESS) {
            dismissLoadingDialog();
            if (hasBatchPoster() != null) {
                if (TextUtils.equals(this.mPosterViewModel.getGroupKey(), posterFrameItem.getMd5())) {
                    return;
                }
                this.mPosterViewModel.setGroupKey(posterFrameItem.getMd5());
                batchMakePoster();
            }
        } else if (downloadState == ArtTemplateView.DownloadState.STATE_START) {
            if (hasBatchPoster() != null) {
                if (!posterFrameItem.isVersionSupported()) {
                    ToastHelper.getInstance().showShortToast(getMContext(), StringIds.template_version_unsupported);
                    return;
                }
                CharSequence id = posterFrameItem.getId();
                if (id == null || id.length() == 0) {
                    if (!TextUtils.equals(this.mPosterViewModel.getGroupKey(), posterFrameItem.getMd5())) {
                        // The key is cleared only when it is currently non-empty. Otherwise the
                        // scan below decides whether existing posters need remaking.
                        if (this.mPosterViewModel.getGroupKey().length() != 0) {
                            this.mPosterViewModel.setGroupKey("");
                            batchMakePoster();
                            return;
                        }
                    }
                    boolean hasMadePoster = false;
                    for (GalleryPhotoItem galleryPhotoItem : this.mPosterAdapter.getData()) {
                        ExtraData extraData = galleryPhotoItem.extraData;
                        if (extraData != null && extraData.enabled) {
                            hasMadePoster = true;
                            break;
                        }
                    }
                    if (hasMadePoster) {
                        batchMakePoster();
                    }
                    return;
                }
                if (!posterFrameItem.isSucceed()) {
                    // The loading dialog stays until a later success or failure state dismisses
                    // it.
                    showLoadingDialog();
                }
            }
        } else {
            dismissLoadingDialog();
            ToastHelper.getInstance().showShortToast(getMContext(), StringIds.download_failed);
        }
    }

    @Override
    public void onSettingClick() {
        goCommonInfoSetting();
    }

    @Override
    public int provideVLayoutRes() {
        return com.soldelix.memory.R.layout.poster_view;
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
