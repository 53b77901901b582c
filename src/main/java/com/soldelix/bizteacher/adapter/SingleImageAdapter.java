/*
 * Shows one photo or one video per row from SingleImageItems, with view type 0 binding a zoomable
 * DrawAvatarPhotoView and type 1 a sized VideoPlayerView. A bind may start an OSS URL renewal, and
 * video binds also build a face-relation list on the IO scheduler and deliver it on the main
 * thread. Both Disposables live on the holder and are disposed before a new task of the same kind
 * and when the view is recycled. Face selections from either path and each bound photo's type go
 * to the optional FaceSelectListener.
 */
package com.soldelix.bizteacher.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizgroup.model.FaceRelationItem;
import com.soldelix.bizgroup.share.PhotoOssHelper;
import com.soldelix.bizgroup.share.ResultChecker;
import com.soldelix.bizgroup.storage.GroupInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.widget.DrawAvatarPhotoView;
import com.soldelix.bizgroup.widget.SingleImageItem;
import com.soldelix.tonot.common.utils.AesUtils;
import com.soldelix.tonot.uibase.widget.VideoPlayerView;

import app.util.AppUtils;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SingleImageAdapter extends BaseMultiItemQuickAdapter<SingleImageItem, SingleImageAdapter.SingleHolder> {
    /**
     * Height for portrait and square videos: screen height minus 300dp.
     */
    private int maxImageHeight;
    /**
     * Full screen width; landscape videos use it minus 20dp.
     */
    private int screenWidth;
    /**
     * Optional; each use checks it for null.
     */
    private FaceSelectListener faceListener;
    /**
     * Read on each image bind, so a change reaches rows bound afterwards.
     */
    private boolean showFaceTags;

    public interface FaceSelectListener {
        void onFaceSelected(List<FaceRelationItem> faces, DrawAvatarPhotoView photoView, int position, int index);

        void onImageTypeChanged(int type);
    }

    public SingleImageAdapter(List<SingleImageItem> data) {
        super(data);
        addItemType(0, ResourceIds.item_single_image);
        addItemType(1, ResourceIds.item_single_video);
        this.screenWidth = AppUtils.getScreenWidth();
        this.maxImageHeight = AppUtils.getScreenHeight() - AppUtils.dp2px(300.0f);
    }

    private void disposeTask(Disposable task) {
        if (task != null) {
            task.dispose();
        }
    }

    @Override
    public void onViewRecycled(SingleHolder holder) {
        super.onViewRecycled(holder);
        disposeTask(holder.imageTask);
        disposeTask(holder.faceTask);
    }

    @Override
    protected void convert(final SingleHolder holder, SingleImageItem item) {
        final PhotoInfo picture = item.getPhotoInfo();
        // Items without photo info leave the holder as it was bound before.
        if (picture == null) {
            return;
        }
        // A renewal from an earlier bind of this holder is stopped first.
        disposeTask(holder.imageTask);
        // Uploaded photos get a fresh URL when none is set or the current one has expired.
        if (picture.getState() == 1) {
            if (!TextUtils.isEmpty(picture.getUrl())) {
                if (AesUtils.isExpired(picture.getUrlTime())) {
                    holder.imageTask = PhotoOssHelper.renewOssUrlRx(picture);
                }
            } else {
                holder.imageTask = PhotoOssHelper.renewOssUrlRx(picture);
            }
        }
        FaceSelectListener faceSelectListener = this.faceListener;
        if (faceSelectListener != null) {
            // The listener hears the type of every bound photo, image or video.
            faceSelectListener.onImageTypeChanged(picture.getType());
        }
        int itemViewType = holder.getItemViewType();
        if (itemViewType != 0) {
            if (itemViewType == 1) {
                holder.videoView.setVideoPath(String.valueOf(picture.getVideoUrl()));
                ViewGroup.LayoutParams params = holder.videoView.getLayoutParams();
                // A 1920×1080 video with 1000px available width gets 1000 × 1080/1920 = 562px
                // height; a portrait or square video takes maxImageHeight and scales its width by
                // the same ratio.
                if (picture.getWidth() > picture.getHeight()) {
                    params.width = this.screenWidth - AppUtils.dp2px(20.0f);
                    params.height = (int) (picture.getHeight() * ((float) params.width / picture.getWidth()));
                } else {
                    params.height = this.maxImageHeight;
                    params.width = (int) (picture.getWidth() * ((float) params.height / picture.getHeight()));
                }
                // The player restarts only after the new path and size are set.
                holder.videoView.restartPlayer();
                if (holder.faceTask != null) {
                    holder.faceTask.dispose();
                }
                // The face list is built off the main thread and sent with index 0; the old face
                // task is disposed just above, so only the latest bind's result arrives.
                holder.faceTask = Observable.fromCallable(() -> buildFaceItems(item)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(list -> dispatchLoadedFaces(holder, list));
            }
        } else {
            // Image rows start no face task; face picks come from the photo view's own callback
            // with its index.
            holder.photoView.bindPhoto(item, this.showFaceTags, 0);
            holder.addOnClickListener(IdRes.photo_view);
            holder.photoView.setMaximumScale(4.0f);
            holder.photoView.setOnFaceListener((list, index) -> dispatchFaceSelect(holder, list, index));
        }
    }

    private void dispatchFaceSelect(SingleHolder holder, List<FaceRelationItem> list, int position) {
        FaceSelectListener faceSelectListener = this.faceListener;
        if (faceSelectListener != null) {
            faceSelectListener.onFaceSelected(list, holder.photoView, holder.getAdapterPosition(), position);
        }
    }

    private void dispatchLoadedFaces(SingleHolder holder, List<FaceRelationItem> list) throws Exception {
        FaceSelectListener faceSelectListener = this.faceListener;
        if (faceSelectListener != null) {
            faceSelectListener.onFaceSelected(list, holder.photoView, holder.getAdapterPosition(), 0);
        }
    }

    /**
     * Runs on the IO scheduler from convert and returns a new list each time.
     */
    private List<FaceRelationItem> buildFaceItems(SingleImageItem item) throws Exception {
        List<FaceRelationItem> list = new ArrayList<>();
        collectFaceRelations(item, list);
        return list;
    }

    /**
     * Adds one entry, with 2 as first argument, the group cover and the group id, for each group
     * listed under the photo's md5 that GroupDao finds and whose id ResultChecker does not treat
     * as a success code.
     */
    private void collectFaceRelations(SingleImageItem item, List<FaceRelationItem> list) {
        GroupDao groupDao = GroupDataManager.getInstance().getFeatureHelper();
        Iterator<Integer> iterator = GroupDataManager.getInstance().getTaskHelper().getGroupIdsByMd5(item.getPhotoInfo().getMd5()).iterator();
        while (iterator.hasNext()) {
            Integer groupId = iterator.next();
            GroupInfo group = groupDao.getByGroupId(groupId);
            if (group != null && !ResultChecker.isSuccessCode(groupId)) {
                // The item's own group goes first.
                if (group.getGroupId() == item.getGroupId()) {
                    list.add(0, new FaceRelationItem(2, group.getCoverPath(), groupId.intValue()));
                } else {
                    list.add(new FaceRelationItem(2, group.getCoverPath(), groupId.intValue()));
                }
            }
        }
        // Collections.sort is stable, so the item's own group, put at index 0 above, stays ahead
        // of other entries of equal type.
        Collections.sort(list, (first, second) -> {
            if (first.getType() > second.getType()) {
                return 1;
            }
            return first.getType() < second.getType() ? -1 : 0;
        });
        // With a positive group id, an entry with third argument 1 goes first and one with third
        // argument 4 is inserted before the first type 3 entry; if none has type 3, no 4 entry is
        // added. Otherwise only the 4 entry is added at the front.
        if (item.getGroupId() > 0) {
            list.add(0, new FaceRelationItem(null, null, 1));
            int i = 0;
            while (true) {
                if (i >= list.size()) {
                    break;
                } else if (list.get(i).getType() == 3) {
                    list.add(i, new FaceRelationItem(null, null, 4));
                    break;
                } else {
                    i++;
                }
            }
        } else {
            list.add(0, new FaceRelationItem(null, null, 4));
        }
    }

    public void setShowFaceTags(boolean showFaceTags) {
        this.showFaceTags = showFaceTags;
    }

    public void setFaceListener(FaceSelectListener faceListener) {
        this.faceListener = faceListener;
    }

    /**
     * Holds the photo and video views looked up from the item layout and the two pending tasks the
     * adapter disposes on rebind and recycle.
     */
    public class SingleHolder extends BaseViewHolder {
        private Disposable faceTask;
        private Disposable imageTask;
        private DrawAvatarPhotoView photoView;
        private VideoPlayerView videoView;

        public SingleHolder(View view) {
            super(view);
            this.photoView = (DrawAvatarPhotoView) view.findViewById(IdRes.photo_view);
            this.videoView = (VideoPlayerView) view.findViewById(IdRes.video_view);
        }
    }
}
