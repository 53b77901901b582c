/*
 * Binds PhotoGroupItem rows into the itemCancelGroup layout. Each row gets an avatar loaded
 * through the ImageLoader service, a nickname from the item's batch name item, and a duration
 * label shown only for videos. Each binder tolerates a null anywhere along the item's chain of
 * getters by falling back to a null tag, null text or the non-video state. convert runs the three
 * binders in turn and then registers the action button and the avatar for child clicks.
 */
package com.soldelix.bizteacher.ui.unrecognized.PhotoTransferNew;

import android.annotation.SuppressLint;
import android.text.format.DateUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.BatchNameItem;

import app.resource.IdRes;
import app.resource.ResourceIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;

public final class CancelGroupAdapter extends BaseQuickAdapter<PhotoGroupItem, BaseViewHolder> {
    public CancelGroupAdapter() {
        super(ResourceIds.itemCancelGroup );
    }

    /**
     * The load request is issued even when the URL is null. The target view is then still handed
     * to the loader rather than left holding a previous row's image.
     */
    @SuppressLint("CheckResult")
    private final void bindAvatar(BaseViewHolder holder, PhotoGroupItem groupItem) {
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        Object avatarUrl;
        if (groupItem!=null){
            PhotoFeatureItem featureItem=groupItem.getPhotoFeatureItem();
            if (featureItem!=null){
                PhotoInfo photoInfo=featureItem.getPhotoInfo();
                if (photoInfo!=null) {
                    avatarUrl = photoInfo.getAvatarUrl();
                }else {
                    avatarUrl = null;
                }
            }else {
                avatarUrl = null;
            }
        }else {
            avatarUrl = null;
        }
        builder.setTag(avatarUrl);
        builder.setTarget(holder.getView(IdRes.ivAvatar));
        imageLoader.load(builder.build());
    }

    /**
     * Text is set on every path, including null, so a recycled row never keeps the name of the
     * item it showed before.
     */
    private final void bindNickname(BaseViewHolder holder, PhotoGroupItem groupItem) {
        int nicknameId = IdRes.tvNickname;
        String nickName;
        if(groupItem != null) {
            BatchNameItem nameItem = groupItem.getBatchNameItem();
            if(nameItem != null) {
                nickName = nameItem.getNickName();
                holder.setText(nicknameId, nickName);
            }else{
                nickName = null;
                holder.setText(nicknameId, nickName);
            }
        }else{
            nickName = null;
            holder.setText(nicknameId, nickName);
        }
    }

    private final void bindDuration(BaseViewHolder holder,PhotoGroupItem groupItem){
        if (groupItem!=null){
            PhotoFeatureItem photoFeatureItem=groupItem.getPhotoFeatureItem();
            if (photoFeatureItem!=null){
                PhotoInfo photoInfo=photoFeatureItem.getPhotoInfo();
                // In this library's holder, passing true to setGone shows the view. Duration is in
                // milliseconds, so dividing by 1000 gives seconds; for example 75000 becomes 75
                // and is shown as "01:15".
                if (photoInfo!=null&&photoInfo.isVideo()){
                    holder.setGone(IdRes.ivVideoIcon, true);
                    holder.setGone(IdRes.tvVideoTime, true);
                    PhotoInfo innerinfo=groupItem.getPhotoFeatureItem().getPhotoInfo();
                    holder.setText(IdRes.tvVideoTime,
                            DateUtils.formatElapsedTime(innerinfo.getDuration() / 1000));
                    return;
                }
                
            }
        }
        // Reached for non-videos and whenever any link in the chain is null; both video views are
        // hidden.
        holder.setGone(IdRes.tvVideoTime, false);
        holder.setGone(IdRes.ivVideoIcon, false);
    }

    @Override
    protected void convert( BaseViewHolder helper, PhotoGroupItem item) {
        this.bindAvatar(helper, item);
        this.bindNickname(helper, item);
        this.bindDuration(helper, item);
        // Clicks on these two child views go to the adapter's child-click listener rather than the
        // row click.
        helper.addOnClickListener(new int[]{IdRes.btnAction, IdRes.ivAvatar});
    }


}
