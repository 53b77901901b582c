/*
 * Holds the state behind a picture-making screen: three lists of gallery items keyed by type 1, 2
 * and 3, plus getters that pass through live data owned by the PictureMaker.MakePicturesController
 * and ImgFrameBizRepo singletons. loadItemsForType builds or refreshes the list for a type. Once
 * the type 1 list exists, types 2 and 3 derive their items from it, so loading type 1 first
 * changes what the other types show. Type 2 items that have no size are measured on a worker
 * thread before the list is published. hasSelectedItems scans all three lists,
 * startBatchProcessing sends the type 1 list to matting, and onCleared empties and drops all
 * three.
 */
package com.soldelix.bizteacher.ui.mix.makepictures;

import android.util.Size;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.album.mix.PosterRenderManager;

import com.soldelix.bizteacher.ui.gallery.item.ExtraData;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.utils.CoroutineFunExtendsKt;
import com.soldelix.tonot.uibase.mvx.data.RequestResult;
import com.soldelix.tonot.uibase.mvx.presenter.BasePresenter2;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;

import kotlinx.coroutines.Job;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class MakePicturesViewModel extends BasePresenter2 {
    /**
     * Items for type 1, and also the source that loadItems copies for types 2 and 3; null until
     * loadItemsForType(1) runs and again after clearLiveData.
     */
    private MutableLiveData<List<GalleryPhotoItem>> mainItems;
    /**
     * Items for type 2; created empty and filled either at once or after sizes are measured in the
     * background.
     */
    private MutableLiveData<List<GalleryPhotoItem>> secondaryItems;
    /**
     * Items for type 3; created with the loaded items as its initial value.
     */
    private MutableLiveData<List<GalleryPhotoItem>> tertiaryItems;
    /**
     * notifyMattingChanged and onCleared write here only when this is non-null.
     */
    private MutableLiveData<GalleryPhotoItem> changedItem;
    /**
     * Read by isProcessing and reset to false by cancelMakingTask.
     */
    private boolean processing;
    /**
     * Cancelled by cancelMakingTask when present.
     */
    private Job job;
    private final Lazy<EntityService> entityService = LazyKt.lazy(EntityServiceSupplier.INSTANCE);
    /**
     * Created on first getReadyFlag call already holding true; startBatchProcessing and
     * startImageMatting set it to true again.
     */
    private final Lazy<MutableLiveData<Boolean>> readyFlag = LazyKt.lazy(TrueFlagSupplier.INSTANCE);

    public MakePicturesViewModel() {
        // Live data instances that no field keeps
        new MutableLiveData<>();
        new MutableLiveData<>();
        new MutableLiveData<>(Boolean.FALSE);
    }

    /**
     * Each of these getters returns live data held by a singleton, so values outlive this view
     * model and are shared with anything else observing the same object.
     */
    public final MutableLiveData<RequestResult<Integer , GalleryPhotoItem>> getGalleryPagedItems() {
        return ImgFrameBizRepo.Companion.getInstance().getSingleLiveData();
    }

    public final MutableLiveData<RequestResult<Integer , GalleryPhotoItem>> getPagedItems() {
        return PictureMaker.MakePicturesController.getInstance().getMatteLiveData();
    }

    public final MutableLiveData<Boolean> getGalleryBooleanState() {
        return ImgFrameBizRepo.Companion.getInstance().getLoadingLiveData();
    }

    public final MutableLiveData<Boolean> getReadyFlag() {
        return this.readyFlag.getValue();
    }

    public final MutableLiveData<RequestResult<Integer , List<GalleryPhotoItem>>> getGroupedPagedItems() {
        return PictureMaker.MakePicturesController.getInstance().getResultLiveData();
    }

    /**
     * Type 1 returns the controller's will-make list unchanged. Types 2 and 3 return the
     * controller's result items while the type 1 live data does not exist; once it exists they
     * return fresh copies of its items, or null if it holds no list. Any other type gives null.
     */
    private final List<GalleryPhotoItem> loadItems(int type) {
        ArrayList result = null;
        if (type != 1) {
            if (type == 2 || type == 3) {
                LiveData liveData = this.mainItems;
                if (liveData == null) {
                    return PictureMaker.MakePicturesController.getInstance().getResultItems();
                }
                if (liveData != null) {
                    Iterable iterable = (List) liveData.getValue();
                    if (iterable != null) {
                        // Copies of the main items, carrying their extra data and the tab type
                        Collection copies = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
                        for (Object obj : iterable) {
                            GalleryPhotoItem orgPhotoItem = (GalleryPhotoItem) obj;
                            GalleryPhotoItem item = orgPhotoItem.copyBasicInfo();
                            ExtraData extraData = orgPhotoItem.extraData;
                            // When the original has extra data and no custom name, the copy takes
                            // its path from extraData.name and its width and height from
                            // extraData.order and extraData.level; otherwise the values from
                            // copyBasicInfo stay.
                            if ((extraData == null || orgPhotoItem.hasCustomName()) ? false : true) {
                                item.path = extraData.name;
                                item.width = extraData.order;
                                item.height = extraData.level;
                            }
                            // Marks the copy with the type it was loaded for (2 or 3).
                            item.sortKey = type;
                            copies.add(item);
                        }
                        result = (ArrayList) copies;
                    }
                }
            }
            return result;
        }
        return PictureMaker.MakePicturesController.getInstance().getWillMakeItems();
    }

    /**
     * Returns the live data for the type: it is created on the first call and updated on later
     * calls, and an unknown type returns null. Type 2 may publish later than it returns.
     */
    public final MutableLiveData<List<GalleryPhotoItem>> loadItemsForType(int type) {
        List<GalleryPhotoItem> items = loadItems(type);
        if (type != 1) {
            if (type != 2) {
                if (type == 3) {
                    if (this.tertiaryItems == null) {
                        this.tertiaryItems = new MutableLiveData<>(items);
                    } else {
                        MutableLiveData<List<GalleryPhotoItem>> tertiaryItems = this.tertiaryItems;
                        if (tertiaryItems != null) {
                            tertiaryItems.setValue(items);
                        }
                    }
                    return this.tertiaryItems;
                }
                return null;
            } else {
                if (this.secondaryItems == null) {
                    this.secondaryItems = new MutableLiveData<>();
                }
                Iterable candidates = items;
                List<GalleryPhotoItem> pureImgItems = null;
                if (candidates != null) {
                    Collection destination = new ArrayList();
                    for (Object element : candidates) {
                        GalleryPhotoItem it = (GalleryPhotoItem) element;
                        // An item counts as unsized only when both width and height are below 1;
                        // for example 0x0 is measured, while 0x300 is not.
                        if (!(it.width >= 1 || it.height >= 1)) {
                            destination.add(element);
                        }
                    }
                    pureImgItems = (List<GalleryPhotoItem>) destination;
                }
                // With nothing to measure the list is published at once. Otherwise the returned
                // live data keeps its previous value (none on the first call) until the worker
                // finishes.
                if (pureImgItems != null && !pureImgItems.isEmpty()) {
                    final List<GalleryPhotoItem> unsizedItems = pureImgItems;
                    // Measure the items without a size off the main thread, then publish on the UI thread
                    CoroutineFunExtendsKt.executeBlockOnWorkThread(0L, () -> {
                        for (GalleryPhotoItem it : unsizedItems) {
                            // Measuring writes into the same objects held by items, so the whole
                            // list published below already carries the new sizes.
                            Size size = PictureMaker.MakePicturesController.getInstance().checkOutImgRightWH(it.path);
                            it.width = size.getWidth();
                            it.height = size.getHeight();
                        }
                        // LiveData.setValue must run on the main thread, so publishing hops back
                        // there after the background work.
                        CoroutineFunExtendsKt.executeBlockOnUiThreadAlways(() -> {
                            MutableLiveData<List<GalleryPhotoItem>> secondaryItems = this.secondaryItems;
                            if (secondaryItems != null) {
                                secondaryItems.setValue(items);
                            }
                            return Unit.INSTANCE;
                        });
                        return Unit.INSTANCE;
                    });
                } else {
                    MutableLiveData<List<GalleryPhotoItem>> secondaryItems = this.secondaryItems;
                    if (secondaryItems != null) {
                        secondaryItems.setValue(items);
                    }
                }
                return this.secondaryItems;
            }
        } else if (this.mainItems == null) {
            this.mainItems = new MutableLiveData<>(items);
        } else {
            MutableLiveData<List<GalleryPhotoItem>> mainItems = this.mainItems;
            if (mainItems != null) {
                mainItems.setValue(items);
            }
        }
        return this.mainItems;
    }

    /**
     * Returns true at the first item with favorite set, checking the type 1, then 2, then 3 lists;
     * lists never loaded or holding null are skipped.
     */
    public final boolean hasSelectedItems() {
        MutableLiveData<List<GalleryPhotoItem>> mainItems = this.mainItems;
        if (mainItems != null) {
            List<GalleryPhotoItem> list = mainItems.getValue();
            if (list != null) {
                for (GalleryPhotoItem next : list) {
                    if (next.favorite) {
                        return true;
                    }
                }
            }
        }
        MutableLiveData<List<GalleryPhotoItem>> secondaryItems = this.secondaryItems;
        if (secondaryItems != null) {
            List<GalleryPhotoItem> list = secondaryItems.getValue();
            if (list != null) {
                for (GalleryPhotoItem next : list) {
                    if (next.favorite) {
                        return true;
                    }
                }
            }
        }
        MutableLiveData<List<GalleryPhotoItem>> tertiaryItems = this.tertiaryItems;
        if (tertiaryItems != null) {
            List<GalleryPhotoItem> list = tertiaryItems.getValue();
            if (list != null) {
                for (GalleryPhotoItem next : list) {
                    if (next.favorite) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Does nothing until the type 1 live data holds a list; otherwise raises the ready flag, then
     * hands that list to batch matting.
     */
    public final void startBatchProcessing() {
        List list;
        LiveData liveData = this.mainItems;
        if (liveData != null && (list = (List) liveData.getValue()) != null) {
            getReadyFlag().setValue(true);
            PictureMaker.MakePicturesController.getInstance().batchMattingPics(list);
        }
    }

    public final boolean applyFrameToItems(String theFrameFilePath, List<? extends GalleryPhotoItem> imgItemDatas) {
        return ImgFrameBizRepo.Companion.getInstance().mountImgFrames(theFrameFilePath, imgItemDatas);
    }

    /**
     * Only records the item as the controller's current item.
     */
    public final void startManualAdjust(GalleryPhotoItem willManulAdjItem) {
        PictureMaker.MakePicturesController.getInstance().setCurrentItem(willManulAdjItem);
    }

    /**
     * Cancels ImgFrameBizRepo work; the singleton is shared, so this affects other users of it.
     */
    public final void releaseResources() {
        ImgFrameBizRepo.Companion.getInstance().cancel();
    }

    /**
     * Raises the ready flag as batch processing does, then mats this one item.
     */
    public final void startImageMatting(GalleryPhotoItem willImgMattingItem) {
        getReadyFlag().setValue(true);
        PictureMaker.MakePicturesController.getInstance().mattingImgJustGalleryItem(willImgMattingItem);
    }

    /**
     * Dropped silently while changedItem is null.
     */
    public final void notifyMattingChanged(GalleryPhotoItem theImgMattingChangedItem) {
        MutableLiveData<GalleryPhotoItem> mutableLiveData = this.changedItem;
        if (mutableLiveData != null) {
            mutableLiveData.setValue(theImgMattingChangedItem);
        }
    }

    /**
     * The result comes straight from the controller's batchBrightnessAndSaturation with the same
     * list and limits.
     */
    public final boolean checkItemsBounds(List<? extends GalleryPhotoItem> list, Double minWidth, Double minHeight) {
        return PictureMaker.MakePicturesController.getInstance().batchBrightnessAndSaturation(list, minWidth, minHeight);
    }

    public final MutableLiveData<RequestResult<Integer , GalleryPhotoItem>> getGalleryPagedList() {
        return ImgFrameBizRepo.Companion.getInstance().getBatchLiveData();
    }

    public final MutableLiveData<RequestResult<Integer , GalleryPhotoItem>> getPagedList() {
        return PictureMaker.MakePicturesController.getInstance().getMatteResultLive();
    }

    public final boolean isProcessing() {
        return this.processing;
    }

    /**
     * Clears processing, cancels the job if one is set, releases the poster renderer, then resets
     * the controller, passing clearTask through unchanged.
     */
    public final void cancelMakingTask(boolean clearTask) {
        this.processing = false;
        Job job = this.job;
        if (job != null) {
            job.cancel(null);
        }
        PosterRenderManager.INSTANCE.releasePoster();
        PictureMaker.MakePicturesController.getInstance().reset(clearTask);
    }

    /**
     * Pauses ImgFrameBizRepo; stopProcessing resumes it.
     */
    public final void cancelPendingTasks() {
        ImgFrameBizRepo.Companion.getInstance().pause();
    }

    /**
     * Resumes ImgFrameBizRepo after cancelPendingTasks paused it.
     */
    public final void stopProcessing() {
        ImgFrameBizRepo.Companion.getInstance().resume();
    }

    /**
     * The controller's matte live data is reached through getInstance and is not released with
     * this view model, so it is set to null to stop later observers receiving the last result.
     */
    @Override // com.soldelix.tonot.uibase.mvx.presenter.BasePresenter2
    protected void onCleared() {
        super.onCleared();
        PictureMaker.MakePicturesController.getInstance().getMatteResultLive().setValue(null);
        MutableLiveData<GalleryPhotoItem> mutableLiveData = this.changedItem;
        if (mutableLiveData != null) {
            mutableLiveData.setValue(null);
        }
        clearLiveData();
    }

    /**
     * Each list is set to null before its field is dropped, so current observers see it empty out;
     * a later loadItemsForType call then creates new live data.
     */
    private final void clearLiveData() {
        MutableLiveData<List<GalleryPhotoItem>> main = this.mainItems;
        if (main != null) {
            main.setValue(null);
        }
        this.mainItems = null;
        MutableLiveData<List<GalleryPhotoItem>> secondary = this.secondaryItems;
        if (secondary != null) {
            secondary.setValue(null);
        }
        this.secondaryItems = null;
        MutableLiveData<List<GalleryPhotoItem>> tertiary = this.tertiaryItems;
        if (tertiary != null) {
            tertiary.setValue(null);
        }
        this.tertiaryItems = null;
    }
}
