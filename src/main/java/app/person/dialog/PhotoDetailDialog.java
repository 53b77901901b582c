/*
 * Shows one scanned photo or video fullscreen, together with either a matched-group confirmation
 * panel or a horizontal list of detected faces, as chosen by mode. onCreate binds the views and
 * calls bindPhoto. bindPhoto sends type 0 items to the avatar view and others to a sized video
 * player, then sets up the panel or face list. For YES and NO with a positive position,
 * loadGroupInfo reads the group on an RxJava io thread and binds cover and highlighted name on the
 * main thread. Faces come from collectFaces for videos or onItemsLoaded for images, and applyFaces
 * shows them only in ALL mode.
 */
package app.person.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.FaceRelationItem;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.share.PhotoThumbnails;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.widget.DrawAvatarPhotoView;
import com.soldelix.bizgroup.widget.SingleImageItem;
import com.soldelix.bizteacher.adapter.GuidePhotoDetailAdapter;
import com.soldelix.bizteacher.model.GroupItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.widget.VideoPlayerView;

import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.FlagIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fullscreen dialog for previewing a guide-mode grouping result.
 */
public class PhotoDetailDialog extends Dialog implements DrawAvatarPhotoView.FaceListener {

    /**
     * Confirmation callback for generated grouping results.
     */
    public interface PhotoConfirmListener {
        /**
         * Confirmation callback.
         *
         * @param accepted Whether the dialog was opened in YES mode.
         * @param position Matched group id.
         * @param item Related scanned photo result.
         */
        void onConfirm(boolean accepted, int position, PhotoFeatureItem item);
    }

    /** Full-screen photo container. */
    private FrameLayout photoContainer;

    /** Avatar preview view for image items. */
    private DrawAvatarPhotoView avatarView;

    /** Video preview player for video items. */
    private VideoPlayerView videoPlayer;

    /** Face preview list shown outside YES and NO modes. */
    private RecyclerView faceList;

    /** Grouping confirmation panel. */
    private ConstraintLayout infoLayout;

    /** Matched-group cover image. */
    private ImageView coverImage;

    /** Confirm button for group mode. */
    private TextView confirmButton;

    /** Name text for matched group mode. */
    private TextView nameText;

    /** More button that reveals the confirm button. */
    private TextView moreButton;

    /** Confirmation callback. */
    private PhotoConfirmListener listener;

    /** Current photo feature item. */
    private PhotoFeatureItem photoFeature;

    /** Matched group id; zero or less hides the confirmation panel. */
    private int position;

    /** Guide mode: ALL, YES, or NO. */
    private String mode;

    /** Face list adapter used outside YES and NO modes. */
    private GuidePhotoDetailAdapter faceAdapter;

    /** Group repository reader. */
    private GroupDao photoRepository = GroupDataManager.getInstance().getFeatureHelper();

    /** Whether the matched-group confirm panel has been expanded. */
    private boolean expanded;

    /** Preview boundary width. */
    private int thumbWidth = AppUtils.getScreenWidth();

    /** Preview boundary height. */
    private int thumbHeight = AppUtils.getScreenHeight() - AppUtils.dpToPx(250.0F);

    /**
     * Creates one detail dialog.
     */
    public PhotoDetailDialog(Context context, PhotoConfirmListener listener, PhotoFeatureItem item, int position, String mode) {
        // Only stores the arguments; onCreate reads them when binding the views, and position is
        // used as the group id for the lookup.
        super(context, FlagIds.full_screen_dialog);
        this.listener = listener;
        photoFeature = item;
        this.position = position;
        this.mode = mode;
    }

    /**
     * A null member leaves the item empty, so bindCoverAndName falls back to the default name.
     * Nickname and class name are each set only when the lookup returns non-empty text.
     */
    private void fillGroupItem(GroupItem item, GroupMember friendInfo) {
        if (friendInfo == null) {
            return;
        }
        item.setGroupId(friendInfo.getGroupId());
        item.setCoverPath(friendInfo.getCoverPath());

        if (!TextUtils.isEmpty(friendInfo.getUserId())) {
            item.setUserId(friendInfo.getUserId());
            String nick = DataCenter.getAccountStorage().getEntityDao().getNicknameByUid(friendInfo.getUserId());
            if (!TextUtils.isEmpty(nick)) {
                item.setNickName(nick);
            } else {
                nick = DataCenter.getAccountStorage().getEntityDao().getNicknameByUid(friendInfo.getUserId());
                if (!TextUtils.isEmpty(nick)) {
                    item.setNickName(nick);
                }
            }
        }
        if (!TextUtils.isEmpty(friendInfo.getClassId())) {
            String className = DataCenter.getAccountStorage().getEntityDao().getNicknameByUid(friendInfo.getClassId());
            if (!TextUtils.isEmpty(className)) {
                item.setClassName(className);
            } else {
                className = DataCenter.getAccountStorage().getEntityDao().getNicknameByUid(friendInfo.getClassId());
                if (!TextUtils.isEmpty(className)) {
                    item.setClassName(className);
                }
            }
        }
    }

    /**
     * Marks only the tapped face with status 1 and every other with 0. Each row is notified with a
     * "status" payload so it can rebind just that part, and the avatar view is pointed at the same
     * face.
     */
    private void onFaceSelected(int pos) {
        faceAdapter.setSelectedPosition(pos);
        if (avatarView != null) {
            avatarView.selectItem(faceAdapter.getData().get(pos));
        }
        for (int i = 0; i < faceAdapter.getData().size(); i++) {
            faceAdapter.getData().get(i).setStatus(i == pos ? 1 : 0);
            faceAdapter.notifyItemChanged(i, "status");
        }
    }

    /**
     * Runs on the io scheduler from loadGroupInfo and reads the group whose id is position.
     */
    private GroupItem buildGroupItem() throws Exception {
        GroupItem item = new GroupItem();
        fillGroupItem(item, photoRepository.getByGroupId(position));
        return item;
    }

    /**
     * Runs on the main thread with the loaded item: loads the cover as a circle into coverImage,
     * then colors the nickname inside the mode's format string.
     */
    private void bindCoverAndName(GroupItem item) throws Exception {
        ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(item.getCoverPath());
        ImageDisplayOptions transformation = new ImageDisplayOptions();
        transformation.setCircle(true);
        builder.setTransformation(transformation);
        builder.setTarget(coverImage);
        loader.display(builder.build());

        String nickName = item.getNickName();
        if (TextUtils.isEmpty(nickName)) {
            nickName = AppUtils.getString(StringIds.guide_default_name);
        }
        // The highlight covers nickName.length() characters from offset 7 in YES mode and 6
        // otherwise, so a four-character name in YES mode is colored from 7 to 11.
        int startPos = 6;
        int ids = StringIds.guide_no_format;
        if ("YES".equals(mode)) {
            ids = StringIds.guide_yes_format;
            startPos = 7;
        }
        String content = AppUtils.getFormattedString(ids, nickName);
        SpannableString spannableString = new SpannableString(content);
        int color = AppUtils.getColor(ColorIds.name_highlight);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
        spannableString.setSpan(colorSpan, startPos, startPos + nickName.length(), 0);
        nameText.setText(spannableString);
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    private void onMoreClick(View v) {
        // One-way reveal: the expanded flag ignores repeat taps, and no other method in this class
        // hides the confirm button again.
        if (!expanded) {
            expanded = true;
            moreButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
        }
    }

    private void onConfirmClick(View v) {
        if (listener != null) {
            // accepted is true only in YES mode; NO, ALL and any other mode report false.
            listener.onConfirm("YES".equals(mode), position, photoFeature);
        }
        dismiss();
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    /**
     * Runs on the io scheduler for video items and returns one face entry per stored relation of
     * the photo.
     */
    private List loadFaces(SingleImageItem item) throws Exception {
        List<FaceRelationItem> list = new ArrayList<>();
        collectFaces(item, list);
        return list;
    }

    private void showFaces(List list) throws Exception {
        applyFaces(list);
    }

    private void setupFaceList() {
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // Starts with an empty list; faces arrive later through applyFaces, and taps go to
        // onFaceSelected.
        faceAdapter = new GuidePhotoDetailAdapter(new ArrayList<>());
        faceAdapter.setPositionClickListener(this::onFaceSelected);
        faceList.setLayoutManager(manager);
        faceList.setAdapter(faceAdapter);
    }

    private void applyFaces(List<FaceRelationItem> list) {
        // Acts only in ALL mode on a non-empty list, which is also the only mode where
        // setupFaceList has created faceAdapter. Faces without a thumbnail are dropped, index 0 is
        // selected before the list is handed over, and the avatar view follows the first remaining
        // face.
        if (!CollectionUtils.isEmpty(list) && "ALL".equals(mode)) {
            Iterator<FaceRelationItem> iterator = list.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getBitmap() == null) {
                    iterator.remove();
                }
            }
            faceAdapter.setSelectedPosition(0);
            faceAdapter.setNewData(list);
            if (avatarView != null && !faceAdapter.getData().isEmpty()) {
                avatarView.selectItem(faceAdapter.getData().get(0));
            }
        }
    }

    @SuppressLint("CheckResult")
    private void loadGroupInfo() {
        // Group lookup runs on the io scheduler and binding on the main thread. An error is only
        // printed, leaving the cover and name as the layout set them.
        io.reactivex.Observable.fromCallable(this::buildGroupItem)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::bindCoverAndName, Throwable::printStackTrace);
    }

    private void collectFaces(SingleImageItem item, List<FaceRelationItem> result) {
        // Relations are matched by the photo's md5, and each one gets a thumbnail built from its
        // face rectangle and face index; that thumbnail may be null.
        for (GroupRelationInfo relationInfo : GroupDataManager.getInstance().getTaskHelper().listByMd5(item.getPhotoInfo().getMd5())) {
            Bitmap bitmap = PhotoThumbnails.createThumbnail(item.getPhotoInfo(), relationInfo.getFaceInfo().faceRect, relationInfo.getFaceIndex());
            result.add(new FaceRelationItem(relationInfo, bitmap, relationInfo.getGroupId()));
        }
    }

    @SuppressLint("CheckResult")
    private void bindPhoto() {
        SingleImageItem data = new SingleImageItem();
        data.bindFeature(photoFeature);
        PhotoInfo pInfo = data.getPhotoInfo();
        // Type 0 goes to the avatar view, whose faces come back through onItemsLoaded; any other
        // type goes to the video player, which loads its faces here.
        if (pInfo.getType() == 0) {
            avatarView.setFromGuide(true);
            avatarView.setOnFaceListener(this);
            avatarView.setImageResource(ColorIds.light_background);
            avatarView.bindPhoto(data, false, 0);
            avatarView.setMaximumScale(4.0f);
            avatarView.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
        } else {
            videoPlayer.setVideoPath(pInfo.getVideoUrl() + "");
            ViewGroup.LayoutParams params = videoPlayer.getLayoutParams();
            // Fits the player inside thumbWidth by thumbHeight while keeping the aspect ratio.
            // Landscape fills the width; portrait and square fill the height unless that would
            // overflow the width, in which case they fill the width. A 1920x1080 video on
            // a 1080-px-wide screen gets 1080x607.
            if (pInfo.getWidth() > pInfo.getHeight()) {
                params.width = thumbWidth;
                params.height = (int) (pInfo.getHeight() * (params.width / (float) pInfo.getWidth()));
            } else {
                params.height = thumbHeight;
                params.width = (int) (pInfo.getWidth() * (params.height / (float) pInfo.getHeight()));
                if (params.width > thumbWidth) {
                    params.width = thumbWidth;
                    params.height = (int) (pInfo.getHeight() * (params.width / (float) pInfo.getWidth()));
                }
            }
            // The result is delivered through the main-thread scheduler, so it arrives after
            // bindPhoto returns and setupFaceList below has created faceAdapter in ALL mode.
            io.reactivex.Observable.fromCallable(() -> loadFaces(data))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(this::showFaces, Throwable::printStackTrace);
            videoPlayer.restartPlayer();
            avatarView.setVisibility(View.GONE);
            videoPlayer.setVisibility(View.VISIBLE);
        }

        // YES and NO differ only in the confirm button's text, background and color. Both hide the
        // panel when position is 0 or less, and both hide the face list.
        if ("YES".equals(mode)) {
            if (position <= 0) {
                infoLayout.setVisibility(View.GONE);
            } else {
                infoLayout.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.VISIBLE);
                confirmButton.setBackgroundResource(DrawableIds.bg_yes_confirm);
                confirmButton.setText(StringIds.guide_yes_confirm);
                confirmButton.setTextColor(AppUtils.getColor(ColorIds.light_background));
                loadGroupInfo();
            }
            faceList.setVisibility(View.GONE);
        } else if ("NO".equals(mode)) {
            if (position <= 0) {
                infoLayout.setVisibility(View.GONE);
            } else {
                confirmButton.setText(StringIds.guide_no_confirm);
                confirmButton.setBackgroundResource(DrawableIds.bg_no_confirm);
                confirmButton.setTextColor(AppUtils.getColor(ColorIds.dark_text));
                moreButton.setVisibility(View.VISIBLE);
                infoLayout.setVisibility(View.VISIBLE);
                loadGroupInfo();
            }
            faceList.setVisibility(View.GONE);
        } else {
            // Any other mode, ALL included, shows the face list and never the panel.
            infoLayout.setVisibility(View.GONE);
            faceList.setVisibility(View.VISIBLE);
            setupFaceList();
        }
    }

    @Override
    public void onItemsLoaded(List<FaceRelationItem> list, int selectedPosition) {
        // Called by the avatar view for image items; the selectedPosition it passes is not used,
        // since applyFaces always selects index 0.
        applyFaces(list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.dialog_photo_detail);
        Window window = getWindow();
        // Without a window the method returns before any view is bound or photo shown.
        if (window == null) {
            return;
        }
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        photoContainer = findViewById(IdRes.fl_photo_container);
        avatarView = findViewById(IdRes.iv_avatar_photo);
        videoPlayer = findViewById(IdRes.video_player);
        faceList = findViewById(IdRes.rv_faces);
        infoLayout = findViewById(IdRes.cl_group_info);
        coverImage = findViewById(IdRes.iv_cover);
        confirmButton = findViewById(IdRes.tv_confirm);
        nameText = findViewById(IdRes.tv_desc);
        moreButton = findViewById(IdRes.tv_more);
        // bindPhoto uses every view looked up above, so those lookups must come first.
        bindPhoto();
        // Taps on the container or on the photo itself close the dialog without calling the
        // listener.
        photoContainer.setOnClickListener(this::onCloseClick);
        moreButton.setOnClickListener(this::onMoreClick);
        confirmButton.setOnClickListener(this::onConfirmClick);
        avatarView.setOnClickListener(this::onCancelClick);
    }
}
