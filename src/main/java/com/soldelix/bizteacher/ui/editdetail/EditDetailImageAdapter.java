/*
 * Shows photo and video items on the edit-detail screen, with view type 0 for photos and 1 for
 * videos. A plain bind draws only a placeholder. The full bind in bindPhoto runs either once after
 * setPendingBind(true) or when a payload other than 1 arrives. It renews an expired media URL,
 * reports the media type, and sets up either the zoomable face-drawing photo view or the video
 * player. For videos, related face groups are gathered off the main thread by fillFaceItems and
 * passed to the FaceSelectListener, while subscriptions kept on each SingleHolder are disposed on
 * rebind and on recycling.
 */
package com.soldelix.bizteacher.ui.editdetail;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizgroup.model.FaceRelationItem;
import com.soldelix.bizgroup.share.PhotoOssHelper;
import com.soldelix.bizgroup.storage.GroupInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.widget.DrawAvatarPhotoView;
import com.soldelix.bizgroup.widget.SingleImageItem;
import com.soldelix.tonot.common.utils.AesUtils;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.widget.VideoPlayerView;

import app.util.AppUtils;
import app.resource.ColorIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EditDetailImageAdapter extends BaseMultiItemQuickAdapter<SingleImageItem, EditDetailImageAdapter.SingleHolder> {
    private FaceSelectListener listener;
    /**
     * One-shot flag: the next convert call does a full bind and then clears it.
     */
    private boolean pendingBind = false;
    private int screenWidth;
    private boolean selectable;
    /**
     * Largest height for portrait video: screen height minus status bar minus 206dp, e.g. 2000 -
     * 60 - 618 = 1322 px at a density of 3.
     */
    private int maxHeight;

    /**
     * Keeps the subscriptions for each row, so a rebind or recycle can cancel the previous URL
     * renewal or face lookup.
     */
    public class SingleHolder extends BaseViewHolder {
        private DrawAvatarPhotoView avatarView;
        private Disposable imageDisposable;
        private Disposable videoDisposable;
        private VideoPlayerView videoView;

        public SingleHolder(View view) {
            super(view);
            this.avatarView = (DrawAvatarPhotoView) view.findViewById(IdRes.photo_view);
            this.videoView = (VideoPlayerView) view.findViewById(IdRes.video_view);
        }
    }

    /**
     * onFaceSelected receives the related items, the photo view, the row position and the selected
     * index; onMediaTypeChanged receives the PhotoInfo type on every full bind.
     */
    public interface FaceSelectListener {
        void onFaceSelected(List<FaceRelationItem> list, DrawAvatarPhotoView drawAvatarPhotoView, int position, int selected);

        void onMediaTypeChanged(int type);
    }

    public EditDetailImageAdapter(List<SingleImageItem> list) {
        super(list);
        addItemType(0, ResourceIds.item_edit_detail_photo);
        addItemType(1, ResourceIds.item_edit_detail_video);
        int statusBarHeight = AppUtils.getStatusBarHeight();
        this.screenWidth = AppUtils.getScreenWidth();
        this.maxHeight = AppUtils.getScreenHeight() - statusBarHeight;
        this.maxHeight -= AppUtils.dpToPx(206.0f);
    }

    private void dispatchFaceSelected(SingleHolder singleHolder, List<FaceRelationItem> list, int selected) {
        FaceSelectListener faceSelectListener = this.listener;
        if (faceSelectListener != null) {
            // The position is read when the event is dispatched, so it reflects the row's current
            // place in the adapter.
            faceSelectListener.onFaceSelected(list, singleHolder.avatarView, singleHolder.getAdapterPosition(), selected);
        }
    }

    /**
     * Replaces the computed height; only later resizes use the new value.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    @Override
    protected void convertPayloads(SingleHolder singleHolder, SingleImageItem singleImageItem, List<Object> list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        // The first payload must be an Integer: 1 only resizes a video row, and any other value
        // rebinds the whole item.
        int intValue = ((Integer) list.get(0)).intValue();
        PhotoInfo photoInfo = singleImageItem.getPhotoInfo();
        // Items without a PhotoInfo are left unchanged by payload updates.
        if (photoInfo == null) {
            return;
        }
        if (intValue != 1) {
            bindPhoto(singleHolder, singleImageItem);
        } else if (photoInfo.getType() == 1) {
            adjustMediaSize(singleHolder, photoInfo);
        }
    }

    /**
     * Fits the video view to the screen width for landscape media, otherwise to the
     * maximum height, keeping the aspect ratio.
     */
    private void adjustMediaSize(SingleHolder singleHolder, PhotoInfo photoInfo) {
        // With a 1080 px wide screen and 20dp as 60 px, a 1920x1080 video gets width 1020 and
        // height 1080 * 1020 / 1920 = 573; a 1080x1920 video with maxHeight 1322 gets width 1080 *
        // 1322 / 1920 = 743; equal sides take the max-height branch.
        ViewGroup.LayoutParams layoutParams = singleHolder.videoView.getLayoutParams();
        if (photoInfo.getWidth() > photoInfo.getHeight()) {
            layoutParams.width = this.screenWidth - AppUtils.dpToPx(20.0f);
            layoutParams.height = (int) (photoInfo.getHeight() * ((float) layoutParams.width / photoInfo.getWidth()));
        } else {
            layoutParams.height = this.maxHeight;
            layoutParams.width = (int) (photoInfo.getWidth() * ((float) layoutParams.height / photoInfo.getHeight()));
        }
        singleHolder.videoView.setLayoutParams(layoutParams);
    }

    @Override
    protected void convert(SingleHolder singleHolder, SingleImageItem singleImageItem) {
        // A normal bind draws only the placeholder and clears any face selection on photo rows;
        // video rows get nothing until a full bind.
        if (this.pendingBind) {
            bindPhoto(singleHolder, singleImageItem);
            this.pendingBind = false;
        } else if (singleHolder.getItemViewType() == 0) {
            singleHolder.avatarView.selectItem(null);
            singleHolder.avatarView.setImageResource(this.selectable ? ColorIds.photo_bg_selectable : ColorIds.photo_bg_normal);
        }
    }

    private void bindPhoto(SingleHolder singleHolder, SingleImageItem singleImageItem) {
        PhotoInfo photoInfo = singleImageItem.getPhotoInfo();
        if (photoInfo == null) {
            return;
        }
        // Cancels a renewal still pending for whatever this holder showed before.
        dispose(singleHolder.imageDisposable);
        // Uploaded media needs a fresh URL when none is set or the current one has expired.
        if (photoInfo.getState() == 1) {
            if (!TextUtils.isEmpty(photoInfo.getUrl())) {
                if (AesUtils.isExpired(photoInfo.getUrlTime())) {
                    singleHolder.imageDisposable = PhotoOssHelper.renewOssUrlRx(photoInfo);
                }
            } else {
                singleHolder.imageDisposable = PhotoOssHelper.renewOssUrlRx(photoInfo);
            }
        }
        // The listener learns the media type before the setup specific to each view type runs.
        FaceSelectListener faceSelectListener = this.listener;
        if (faceSelectListener != null) {
            faceSelectListener.onMediaTypeChanged(photoInfo.getType());
        }
        // A view type other than 0 or 1 stops here, after the URL and media type handling.
        int itemViewType = singleHolder.getItemViewType();
        if (itemViewType != 0) {
            if (itemViewType != 1) {
                return;
            }
            singleHolder.videoView.setVideoPath(String.valueOf(photoInfo.getVideoUrl()));
            adjustMediaSize(singleHolder, photoInfo);
            // The previous face lookup is cancelled before a new one starts; its result comes back
            // on the main thread and is reported with selected index 0.
            dispose(singleHolder.videoDisposable);
            singleHolder.videoDisposable = Observable.fromCallable(() -> loadFaceItems(singleImageItem)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(list -> onFaceItemsLoaded(singleHolder, list));
            singleHolder.videoView.restartPlayer();
            return;
        }
        // Photo rows get the placeholder background under the bound image, a 4x zoom limit, and a
        // face callback forwarded with the current row position.
        singleHolder.avatarView.setImageResource(this.selectable ? ColorIds.photo_bg_selectable : ColorIds.photo_bg_normal);
        singleHolder.avatarView.bindPhoto(singleImageItem, this.selectable, 1);
        singleHolder.addOnClickListener(IdRes.photo_view);
        singleHolder.avatarView.setMaximumScale(4.0f);
        singleHolder.avatarView.setOnFaceListener((list, selected) -> dispatchFaceSelected(singleHolder, list, selected));
    }

    private List<FaceRelationItem> loadFaceItems(SingleImageItem singleImageItem) throws Exception {
        ArrayList<FaceRelationItem> arrayList = new ArrayList<>();
        fillFaceItems(singleImageItem, arrayList);
        return arrayList;
    }

    private void onFaceItemsLoaded(SingleHolder singleHolder, List<FaceRelationItem> list) throws Exception {
        FaceSelectListener faceSelectListener = this.listener;
        if (faceSelectListener != null) {
            faceSelectListener.onFaceSelected(list, singleHolder.avatarView, singleHolder.getAdapterPosition(), 0);
        }
    }

    /**
     * Collects the groups related to the photo, the item's own group first, sorted by type,
     * and inserts the placeholder entries.
     */
    private void fillFaceItems(SingleImageItem singleImageItem, List<FaceRelationItem> list) {
        GroupDao featureHelper = GroupDataManager.getInstance().getFeatureHelper();
        // Each group id linked to the photo's md5 becomes an entry with that group's cover path;
        // ids with no stored group are skipped.
        for (Integer num : GroupDataManager.getInstance().getTaskHelper().getGroupIdsByMd5(singleImageItem.getPhotoInfo().getMd5())) {
            GroupInfo byGroupId = featureHelper.getByGroupId(num);
            if (byGroupId != null) {
                if (byGroupId.getGroupId() == singleImageItem.getGroupId()) {
                    // The item's own group goes to the front, so it stays first among entries of
                    // equal type after the stable sort below.
                    list.add(0, new FaceRelationItem(2, byGroupId.getCoverPath(), num.intValue()));
                } else {
                    list.add(new FaceRelationItem(2, byGroupId.getCoverPath(), num.intValue()));
                }
            }
        }
        // Sorts by ascending getType; Collections.sort is stable, so equal types keep their
        // insertion order.
        Collections.sort(list, new Comparator<FaceRelationItem>() {
            @Override
            public int compare(FaceRelationItem faceRelationItem, FaceRelationItem faceRelationItem2) {
                if (faceRelationItem.getType() > faceRelationItem2.getType()) {
                    return 1;
                }
                if (faceRelationItem.getType() < faceRelationItem2.getType()) {
                    return -1;
                }
                return 0;
            }
        });
        // With a positive group id, a (null, null, 1) entry goes first and a (null, null, 4) entry
        // goes just before the first item of type 3, or nowhere if there is none; otherwise only
        // the 4 entry is added at the front. Example: sorted types [2, 3, 3] become [1-entry, 2,
        // 4-entry, 3, 3].
        if (singleImageItem.getGroupId() > 0) {
            list.add(0, new FaceRelationItem(null, null, 1));
            int i = 0;
            while (true) {
                if (i >= list.size()) {
                    break;
                }
                if (list.get(i).getType() == 3) {
                    list.add(i, new FaceRelationItem(null, null, 4));
                    break;
                }
                i++;
            }
        } else {
            list.add(0, new FaceRelationItem(null, null, 4));
        }
    }

    private void dispose(Disposable disposable) {
        if (disposable != null) {
            disposable.dispose();
        }
    }

    @Override
    public void onViewRecycled(SingleHolder singleHolder) {
        // Both subscriptions are disposed when the row is recycled, stopping work started for the
        // item it showed.
        super.onViewRecycled(singleHolder);
        dispose(singleHolder.imageDisposable);
        dispose(singleHolder.videoDisposable);
    }

    /**
     * Read and cleared by the next convert call only.
     */
    public void setPendingBind(boolean pendingBind) {
        this.pendingBind = pendingBind;
    }

    /**
     * Chooses the placeholder background and is passed to the photo view on full binds; rows
     * already bound change only when bound again.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setListener(FaceSelectListener faceSelectListener) {
        this.listener = faceSelectListener;
    }
}
