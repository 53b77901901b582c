/*
 * Shows the detail screen for one published upload, picked by the publish id in the launching
 * intent. onInitData binds the views and onInitView asks the presenter to load the record. The
 * presenter then calls back through loadDataComplete, loadDataError, shareSuccess or shareError.
 * updatePublishView branches on the record's type to show one of several layouts: a photo grid, an
 * effect preview fragment, a single album page image, an album page list, a share list, or a local
 * video. It then fills the title, date, author and description, unless the video case marked the
 * record as unavailable.
 */
package com.soldelix.bizteacher.ui.upload;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.soldelix.bizalbum.model.EditShareTextItem;
import com.soldelix.bizalbum.model.ShareAlbumPageItem;
import com.soldelix.bizalbum.ui.editshareh5.adapter.EditShareTextAdapter2;
import com.soldelix.bizgroup.model.PublishAlbumItem;
import com.soldelix.bizgroup.model.PublishListAlbumItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.effect.EffectPreviewFragment;
import com.soldelix.bizteacher.ui.upload.adapter.PublishAlbumAdapter;
import com.soldelix.bizteacher.ui.upload.adapter.UploadDetailAlbumAdapter;
import com.soldelix.bizteacher.ui.upload.adapter.UploadPhotoAdapter;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.model.ShareItem;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.activities.PlayListener;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.VideoPlayerView;

import org.greenrobot.eventbus.EventBus;

import album.image.AlbumImageLoader;
import album.image.AlbumImageRequest;
import app.config.UrlBuilder;
import app.util.AppUtils;
import com.soldelix.memory.R;
import com.alibaba.android.arouter.launcher.ARouter;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class UploadDetailActivity extends MvpActivity<UploadDetailPresenter> implements PlayListener, UploadListView {
    private RecyclerView recyclerView;
    private FrameLayout videoContainer;
    private VideoPlayerView videoPlayer;
    private TypedItemList adapter;
    private TextView titleText;
    private TextView dateText;
    private TextView authorText;
    private TextView descText;
    private TextView failureText;
    /**
     * Starts true and is cleared only when a video record has no local file and its status is
     * neither 5 nor 6. Nothing in this class sets it back, so once cleared the info block stays
     * replaced by the failure text.
     */
    private boolean showInfo = true;
    private ImageView thumbImage;//大图
    private TextView shareButton;

    private LinearLayout albumListLayout;
    private UploadDetailAlbumAdapter albumAdapter;//成长册

    /**
     * The id is stored as a long under "publish_id", and onInitView reads it back with a default
     * of 0.
     */
    public static Intent newIntent(Context context, long publishId, int type) {
        Intent intent = new Intent(context, UploadDetailActivity.class);
        intent.putExtra("publish_id", publishId);
        intent.putExtra("type", type);
        return intent;
    }

    @Override
    protected UploadDetailPresenter onCreatePresenter() {
        return new UploadDetailPresenter(this);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        recyclerView.setNestedScrollingEnabled(false);
        showLoadingDialog();
        presenter.loadData(getIntent().getLongExtra("publish_id", 0));
        thumbImage.setOnClickListener(this::onPreviewClick);//去看大图
        shareButton.setOnClickListener(this::onShareClick);//微信分享
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(R.layout.activity_upload_detail);
        initToolbar();
        setToolbarTitle(getString(R.string.upload_detail_page_title));
        recyclerView = findViewById(R.id.upload_detail_recycler_layout);
        videoContainer = findViewById(R.id.upload_detail_video_layout);
        videoPlayer = findViewById(R.id.upload_detail_video);
        titleText = findViewById(R.id.upload_detail_title);
        dateText = findViewById(R.id.upload_detail_date);
        authorText = findViewById(R.id.upload_detail_author);
        descText = findViewById(R.id.upload_detail_desc);
        failureText = findViewById(R.id.upload_detail_failure);
        thumbImage = findViewById(R.id.upload_detail_thumbImage_iv);
        shareButton = findViewById(R.id.upload_detail_share);
        albumListLayout = findViewById(R.id.album_list_layout);
    }

    /**
     * Shows an EffectPreviewFragment in the video container. It passes the record as "item" and,
     * when there is a second resource with a non-empty group list, that resource's first group id
     * as "group_id". Type 4 records also get "image" = true and return early when the record or
     * its resources are missing. Any other value, such as the 5 passed for a video whose file is
     * absent, still commits a fragment, possibly with empty arguments.
     */
    public void loadDataComplete(int fromType) {
        if (fromType == 4) {
            if (presenter.getPublishRecord() == null || CollectionUtils.isEmpty(presenter.getPublishRecord()
                    .getResources())) {
                return;
            }
            EffectPreviewFragment fragment = new EffectPreviewFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("item",
                    presenter.getPublishRecord());
            // Index 1 is read only after checking size > 1, so a record with a single resource
            // never gets a "group_id" argument.
            if (presenter.getPublishRecord()
                    .getResources()
                    .size() > 1 && !CollectionUtils.isEmpty(presenter.getPublishRecord()
                    .getResources()
                    .get(1)
                    .getGroupId())) {
                bundle.putInt("group_id",
                        presenter.getPublishRecord()
                                .getResources()
                                .get(1)
                                .getGroupId()
                                .get(0));
            }
            bundle.putBoolean("image", true);
            fragment.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.upload_detail_video_layout, fragment);
            transaction.commit();
        } else {
            Fragment fragment = new EffectPreviewFragment();
            Bundle bundle = new Bundle();
            if (presenter.getPublishRecord() != null && !CollectionUtils.isEmpty(presenter.getPublishRecord()
                    .getResources())) {
                bundle.putSerializable("item", presenter.getPublishRecord());
                if (presenter.getPublishRecord()
                        .getResources()
                        .size() > 1 && !CollectionUtils.isEmpty(presenter.getPublishRecord()
                        .getResources()
                        .get(1)
                        .getGroupId())) {
                    bundle.putInt("group_id",
                            presenter.getPublishRecord()
                                    .getResources()
                                    .get(1)
                                    .getGroupId()
                                    .get(0));
                }
            }
            fragment.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.upload_detail_video_layout, fragment);
            transaction.commit();
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void loadDataComplete(List<PhotoInfo> photos, String title, String author, String teacherName, String childId, String content, String desc, List<Object> editShareH5ItemList) {
        // The presenter may call back off the main thread, so the view update is posted to the UI
        // thread.
        runOnUiThread(() -> updatePublishView(photos, editShareH5ItemList, content, childId, desc, title, author, teacherName));
    }

    @Override
    public void loadDataError() {
        dismissLoadingDialog();
        ToastHelper.getInstance()
                .showShortToast(this, R.string.load_data_failed);
    }

    /**
     * Assumes the presenter's record is already set, because getType() is called on it without a
     * null check. Each branch sets the visibility of the recycler, video player and video
     * container itself, so adding a type means hiding the views it does not use.
     */
    private void updatePublishView(List<PhotoInfo> photos, List<Object> editShareH5ItemList, String content, String childId, String desc, String title, String author, String teacherName) {
        dismissLoadingDialog();
        if (presenter.getPublishRecord()
                .getType() == 1 || presenter.getPublishRecord()
                .getType() == 3
                || presenter.getPublishRecord()
                .getType() == 6
                || presenter.getPublishRecord()
                .getType() == 7) {

            // An empty photo list leaves the recycler without a new adapter but still visible.
            if (!CollectionUtils.isEmpty(photos)) {
                // Three columns: a list of 7 photos fills rows of 3, 3 and 1.
                GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
                recyclerView.setLayoutManager(layoutManager);
                adapter = new TypedItemList();
                adapter.register(PhotoInfo.class, new UploadPhotoAdapter());
                adapter.appendAll(photos);
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
            videoContainer.setVisibility(View.GONE);
            videoPlayer.setVisibility(View.GONE);
        } else if (presenter.getPublishRecord()
                .getType() == 4) {
            recyclerView.setVisibility(View.GONE);
            videoPlayer.setVisibility(View.GONE);
            videoContainer.setVisibility(View.VISIBLE);
            // Loads the effect fragment into the container that was just made visible.
            loadDataComplete(4);
        } else if (presenter.getPublishRecord()
                .getType() == 8) {//singlePage
            setToolbarTitle(getString(R.string.album_detail_title));
            recyclerView.setVisibility(View.GONE);
            videoPlayer.setVisibility(View.GONE);
            videoContainer.setVisibility(View.GONE);
            thumbImage.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(content)) {
                try {
                    Gson gson = GsonUtils.getGson();
                    PublishAlbumItem item = gson.fromJson(content, PublishAlbumItem.class);
                    if (item != null) {
                        // Sets the thumbnail ratio to "w," followed by height divided by width, or
                        // to 1 when either dimension is zero or negative.
                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) thumbImage.getLayoutParams();
                        layoutParams.dimensionRatio = "w," + (item.getWidth() > 0 && item.getHeight() > 0 ? item.getHeight() / item.getWidth() : 1);
                        thumbImage.setLayoutParams(layoutParams);
                        // Grow albums of type "smart_id_grow_album" use the renderer in
                        // app.album.render; all other albums use album.image. Both get the same
                        // ids, child id and diff.
                        if (presenter.getPublishRecord() != null && TextUtils.equals(presenter.getPublishRecord()
                                .getAlbumType(), "smart_id_grow_album")) {
                            app.album.render.AlbumImageRequest albumImageRequest = new app.album.render.AlbumImageRequest(
                                    thumbImage,
                                    item.getOrderId(),
                                    item.getAlbumId(),
                                    item.getSheetId(),
                                    item.getPageId(),
                                    childId,
                                    "",
                                    "",
                                    null,
                                    thumbImage.getWidth(),
                                    thumbImage.getHeight(),
                                    null
                            );
                            albumImageRequest.setDiff(item.getDiff());
                            app.album.render.AlbumImageLoader.INSTANCE.loadImage(
                                    albumImageRequest,
                                    true
                            );
                        } else {
                            AlbumImageRequest albumImageRequest = new AlbumImageRequest(
                                    thumbImage,
                                    item.getOrderId(),
                                    item.getAlbumId(),
                                    item.getSheetId(),
                                    item.getPageId(),
                                    childId,
                                    "",
                                    "",
                                    null,
                                    thumbImage.getWidth(),
                                    thumbImage.getHeight(),
                                    null
                            );
                            albumImageRequest.setDiff(item.getDiff());
                            AlbumImageLoader.INSTANCE.display(
                                    albumImageRequest,
                                    true
                            );
                        }
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
        } else if (presenter.getPublishRecord()
                .getType() == 10) {//成长册列表
            setToolbarTitle(getString(R.string.album_detail_title));
            recyclerView.setVisibility(View.GONE);
            videoPlayer.setVisibility(View.GONE);
            videoContainer.setVisibility(View.GONE);
            thumbImage.setVisibility(View.GONE);
            // All content views are hidden first, and the recycler is shown again only if the
            // content parses into a list item.
            if (!TextUtils.isEmpty(content)) {
                try {
                    Gson gson = GsonUtils.getGson();
                    PublishListAlbumItem item = gson.fromJson(content, PublishListAlbumItem.class);
                    if (item != null) {
                        recyclerView.setVisibility(View.VISIBLE);
                        recyclerView.setLayoutManager(new LinearLayoutManager(this));

                        albumAdapter = new UploadDetailAlbumAdapter(item.getList(), item.getOrderId(), item.getAlbumId());
                        // Rows open the grow album preview through onAlbumItemClick, which reads
                        // the row from albumAdapter rather than from the callback's adapter.
                        albumAdapter.setOnItemClickListener((adapter, view, position) -> {
                            onAlbumItemClick(item, adapter, view, position);
                        });

                        recyclerView.setAdapter(albumAdapter);
                        albumAdapter.notifyDataSetChanged();
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
        } else if (presenter.getPublishRecord()
                .getType() == 9) {//分享相册到微信
            recyclerView.setVisibility(View.VISIBLE);
            videoPlayer.setVisibility(View.GONE);
            videoContainer.setVisibility(View.GONE);
            albumListLayout.setVisibility(View.GONE);
            // Leaves 50dp of padding under the list.
            recyclerView.setPadding(0, 0, 0, AppUtils.dpToPx(50.0F));
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            adapter = new TypedItemList();
            // One TypedItemList renders two row kinds, share text items and album pages, so
            // editShareH5ItemList may mix both classes.
            adapter.register(EditShareTextItem.class, new EditShareTextAdapter2());
            adapter.register(PublishAlbumItem.class, new PublishAlbumAdapter());
            adapter.appendAll(editShareH5ItemList);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // The share button stays hidden unless the record's state is 2. Its click path goes
            // through onShareClick.
            if (presenter.getPublishRecord()
                    .getState() == 2) {
                shareButton.setVisibility(View.VISIBLE);
            }
        } else if(!CollectionUtils.isEmpty(photos)){
            String path = photos.get(0)
                    .getPath();
            boolean fileExists = MediaUtils.fileExists(path);
            if (fileExists) {
                videoPlayer.setVisibility(View.VISIBLE);
                videoContainer.setVisibility(View.GONE);
                playVideo(path);
            } else {
                // With no local file, statuses 5 and 6 still show the effect preview. Any other
                // status clears showInfo, so the failure text replaces the info block below.
                if (presenter.getPublishRecord()
                        .getStatus() == 6 || presenter.getPublishRecord()
                        .getStatus() == 5) {
                    loadDataComplete(5);
                } else {
                    showInfo = false;
                }
                videoContainer.setVisibility(View.VISIBLE);
                videoPlayer.setVisibility(View.GONE);
            }
            recyclerView.setVisibility(View.GONE);
        }
        if (showInfo) {
            // Album types 8 and 10 format the date line the same way: the publisher nickname, four
            // spaces, then the Chinese date-time of the record's creation time. They take the
            // description from desc and hide the author line.
            if (presenter.getPublishRecord()
                    .getType() == 8) {
                descText.setText(desc);
                authorText.setVisibility(View.GONE);
                dateText.setText(AppUtils.getFormattedString(R.string.album_publisher_format, DataCenter.getAccountStorage()
                        .getAccount()
                        .getNickname()) + "    " + DateUtils2.formatChineseDateTime(presenter.getPublishRecord()
                        .getCreateTime()));
                descText.setVisibility(TextUtils.isEmpty(desc) ? View.GONE : View.VISIBLE);
            } else if (presenter.getPublishRecord()
                    .getType() == 10) {
                descText.setText(desc);
                authorText.setVisibility(View.GONE);
                dateText.setText(AppUtils.getFormattedString(R.string.album_publisher_format, DataCenter.getAccountStorage()
                        .getAccount()
                        .getNickname()) + "    " + DateUtils2.formatChineseDateTime(presenter.getPublishRecord()
                        .getCreateTime()));
                descText.setVisibility(TextUtils.isEmpty(desc) ? View.GONE : View.VISIBLE);
            } else {
                descText.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
                descText.setText(content);
                // Calendar.MONTH is zero-based, hence the +1. A record created on 5 March gives
                // MONTH 2 and is shown as month 3, day 5, followed by the weekday and the
                // publisher line.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(presenter.getPublishRecord().getCreateTime());
                dateText.setText(getString(R.string.month_day_format,
                        (calendar.get(Calendar.MONTH) + 1),
                        calendar.get(Calendar.DAY_OF_MONTH)) + " "
                        + AppUtils.getString2(DateUtils2.getWeekOfDay(calendar)) +
                        "  " + getString(R.string.upload_publisher_format, DataCenter
                        .getInstance()
                        .getAccount().getNickname()));
            }

            failureText.setVisibility(View.GONE);
            titleText.setText(title);
            // With no author, records whose source type is 2 show the no-name text and the rest
            // fall back to the teacher's name. Types 8 and 10 still set this text even though the
            // author view is hidden.
            if (TextUtils.isEmpty(author)) {
                if (presenter.getPublishRecord().getSourceType() == 2) {
                    authorText.setText(getString(R.string.author_without_name));
                } else {
                    authorText.setText(getString(R.string.author_format, teacherName));
                }
            } else {
                authorText.setText(getString(R.string.author_format, author));
            }
        } else {
            failureText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * MediaUtils.getVideoSize fills the array with the width at index 0 and the height at index 1.
     * Registering this activity as the callback routes playback errors to onPlayError.
     */
    private void playVideo(String videoPath) {
        int[] size = new int[2];
        MediaUtils.getVideoSize(videoPath, size);
        int videoWidth = size[0];
        int videoHeight = size[1];
        videoPlayer.setVideoPath(String.valueOf(videoPath));
        videoPlayer.setWidth(videoWidth);
        videoPlayer.setHeight(videoHeight);
        videoPlayer.setmCallback(this);
        videoPlayer.setType(0);
        videoPlayer.restartPlayer();
    }

    @Override
    public void onPlayFinish(int position) {

    }

    /**
     * The error may arrive off the main thread, so the toast and finish are scheduled on the main
     * thread.
     */
    @Override
    public void onPlayError() {
        AndroidSchedulers.mainThread().scheduleDirect(this::showPlayErrorAndFinish);
    }

    @Override
    public void shareSuccess(String shareId, byte[] thumbData, String shareTitle, String desc, String to) {
        dismissLoadingDialog();
        ShareItem shareItem = new ShareItem();
        // An empty or null title falls back to the default share title string.
        shareItem.title = TextUtils.isEmpty(shareTitle) ? AppUtils.getString2(R.string.share_default_title) : shareTitle;
        shareItem.desc = desc;
        shareItem.thumbData = thumbData;
        shareItem.type = "WXWebpageObject";
        shareItem.to = to;
        // The built URL already has the page query, so the id is appended with "&". A share id of
        // 42 gives the built URL followed by "&id=42".
        String linkUrl = UrlBuilder.buildUrl("/friend/index.html?page=propagate") + "&id=" + shareId;
        Gson gson = GsonUtils.getGson();
        ShareAlbumPageItem shareAlbumPageItem = new ShareAlbumPageItem(linkUrl, null, null);
        // The link is wrapped in a ShareAlbumPageItem and sent as JSON in the item's params.
        shareItem.params = gson.toJson(shareAlbumPageItem);
        EventBus.getDefault().post(shareItem);
    }

    @Override
    public void shareError() {
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortToast(this, R.string.share_failed);
    }

    /**
     * Closes the screen after a playback failure instead of leaving an empty player.
     */
    private void showPlayErrorAndFinish() {
        ToastHelper.getInstance()
                .showShortToast(this, R.string.video_play_failed);
        finish();
    }

    /**
     * Does nothing unless the record exists, has resources and has an album id. The record is
     * stashed before routing, and grow albums go to the grow album preview route.
     */
    private void onPreviewClick(View v) {
        if (presenter.getPublishRecord() != null
                && !CollectionUtils.isEmpty(presenter.getPublishRecord().getResources())
                && !TextUtils.isEmpty(presenter.getPublishRecord().getAlbumId())
        ) {
            StashHolder.stashItems(Collections.singletonList(
                    presenter.getPublishRecord()
            ));
            if (TextUtils.equals(
                    presenter.getPublishRecord()
                            .getAlbumType(), "smart_id_grow_album")) {
                ARouter.getInstance().build("/growAlbum/preview")
                        .navigation(this);
            } else {
                ARouter.getInstance().build("/album/preview")
                        .navigation(this);
            }
        }
    }

    private void onShareClick(View v) {
        // The positive button shares to the timeline and the negative button shares to a chat
        // session. Each choice shows the loading dialog before calling presenter.share.
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
        builder.setTitle(R.string.share_dialog_title);
        builder.setPositiveButton(R.string.share_to_timeline,
                this::onTimeLineShareConfirm);
        builder.setNegativeButton(R.string.share_to_session,
                this::onSessionShareConfirm);
        builder.create()
                .show();
    }

    /**
     * The result comes back through shareSuccess or shareError, and both dismiss the loading
     * dialog.
     */
    private void onTimeLineShareConfirm(DialogInterface dialog, int which) {
        showLoadingDialog();
        presenter.share("timeLine");
        dialog.dismiss();
    }

    private void onSessionShareConfirm(DialogInterface dialog, int which) {
        showLoadingDialog();
        presenter.share("session");
        dialog.dismiss();
    }

    /**
     * Stashes the clicked page before opening the grow album preview. The album and order ids come
     * from the list item, and the child id comes from the page's user id.
     */
    private void onAlbumItemClick(PublishListAlbumItem item, BaseQuickAdapter adapter, View view, int position) {
        PublishAlbumItem albumItem = albumAdapter.getData()
                .get(position);
        StashHolder.stashRecords(Collections.singletonList(albumItem));
        ARouter.getInstance()
                .build("/growAlbum/preview")
                .withString("album_id",
                        item.getAlbumId())
                .withString("order_id",
                        item.getOrderId())
                .withString("child_id",
                        albumItem.getUserId())
                .navigation(this);
    }
}
