/*
 * A full-screen pager that shows a group's photos one at a time, with the faces found in the
 * current photo, its publish status, and menu actions for delete, error check and split. Callers
 * build the intent with newIntent, which puts the photo list in a static field; initData hands a
 * copy to the presenter and clears the field. The presenter answers with onSingleImageComplete,
 * which builds the adapter and scrolls to the requested photo. From then on currentIndex follows
 * the snapped page, and every button and menu action works on items at that index. Results from
 * the target chooser come back through onActivityResult under request codes 101 to 103.
 */
package com.soldelix.bizteacher.ui.single;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.soldelix.appcommon.res.util.ResUtils;
import com.soldelix.bizgroup.dialog.PhotoDetailDialog;
import com.soldelix.bizgroup.effect.manager.EffectManager;
import com.soldelix.bizgroup.model.EffectItem;
import com.soldelix.bizgroup.model.FaceRelationItem;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.PublishRecord;
import com.soldelix.bizgroup.util.GroupUtils;
import com.soldelix.bizgroup.widget.DrawAvatarPhotoView;
import com.soldelix.bizgroup.widget.SingleImageItem;
import com.soldelix.memory.R;
import com.soldelix.bizteacher.adapter.FaceListAdapter;
import com.soldelix.bizteacher.adapter.SingleImageAdapter;
import com.soldelix.bizteacher.dialog.ChoosePublishTargetDialog;
import com.soldelix.bizteacher.ui.effect.EffectActivity;
import com.soldelix.bizteacher.ui.person.ChoosePersonActivity;
import com.soldelix.bizteacher.ui.publish.group.GroupGroupPublishActivity;
import com.soldelix.bizteacher.ui.publishvideo.PublishVideoActivity;
import com.soldelix.grouping.manager.GroupTaskManager;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class SingleImageActivity extends MvpActivity<SingleImagePresenter> implements SingleImageView, ChoosePublishTargetDialog.OnChooseListener {
    /**
     * Carries the photo list from newIntent to initData in place of an intent extra; it is read
     * once and then set to null, so a second newIntent before the first screen starts replaces the
     * list.
     */
    private static List<PhotoFeatureItem> pendingPhotos;
    private ConstraintLayout bottomLayout;
    private ImageView publishIcon;
    private TextView statusText;
    private RecyclerView singleRecycler;
    private TextView galleryButton;
    private TextView tiledButton;
    private TextView publishButton;
    private RecyclerView faceRecycler;
    private LinearLayout publishLayout;
    private ConstraintLayout backgroundLayout;
    private LinearLayout faceLayout;
    private LinearLayoutManager layoutManager;

    private SingleImageAdapter imageAdapter;
    private FaceListAdapter faceAdapter;
    /**
     * Stays null until onSingleImageComplete supplies the list from the presenter.
     */
    private List<SingleImageItem> items;
    /**
     * Index within the photo's group that, together with publishMd5, picks the first page shown.
     */
    private int targetIndex;
    /**
     * Position of the page left fully visible after a snap; it is updated when scrolling stops and
     * reset to 0 after a successful action.
     */
    private int currentIndex;
    private String publishMd5;
    private EffectItem effectItem;
    /**
     * Toggled by tapping a page and forced back to false when the adapter reports view type 1.
     */
    private boolean fullScreen = false;
    /**
     * Drawing view of the current page only, handed over by onFaceLoaded; face selection and full
     * screen changes are applied to it.
     */
    private DrawAvatarPhotoView avatarView;
    /**
     * When this is empty and type is not 1, the effect and publish buttons open the target chooser
     * instead of going on.
     */
    private String userId;
    private int type;
    /**
     * -1 means no group: the avatar picker is refused and the bottom bar is hidden.
     */
    private int groupId = -1;
    /**
     * Most recent target chooser; onActivityResult passes picks to it and drops them when it is
     * null.
     */
    private ChoosePublishTargetDialog chooseDialog;

    /**
     * Copies the list into the static field rather than the intent, so the returned intent only
     * works if the activity is started in this process.
     */
    public static Intent newIntent(Context context, int groupId, List<PhotoFeatureItem> list, String md5, int targetIndex, String userId, int type) {
        Intent intent = new Intent(context, SingleImageActivity.class);
        pendingPhotos = new ArrayList<>(list);
        intent.putExtra("group_id", groupId);
        intent.putExtra("publish_md5", md5);
        intent.putExtra("index", targetIndex);
        intent.putExtra("user_id", userId);
        intent.putExtra("type", type);
        return intent;
    }

    /**
     * Called after a presenter action succeeds. It drops the current photo and returns to the
     * first page, or closes the screen when none remain; for example, with 3 items and
     * currentIndex 2, item 2 is removed and page 0 of the 2 left is shown.
     */
    @Override
    public void onActionSuccess(int tipId) {
        dismissLoadingDialog();
        items.remove(currentIndex);
        currentIndex = 0;
        if (items.size() < 1) {
            finish();
        } else {
            imageAdapter.notifyDataSetChanged();
            layoutManager.scrollToPosition(0);
        }
        ToastHelper.getInstance().show(this, tipId);
    }

    /**
     * Results count only with RESULT_OK and data. The codes match the launches in this class: 101
     * from the class switcher, 102 from the person chooser, 103 from the avatar picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }

        if (data != null) {
            switch (requestCode) {
                case 101:
                    if (chooseDialog != null) {
                        chooseDialog.updateClass(data.getStringExtra("classId"));
                    }
                    break;
                case 102:
                    if (chooseDialog != null) {
                        // Storing the child id lets later effect and publish clicks skip the
                        // chooser.
                        userId = data.getStringExtra("childrenId");
                        chooseDialog.updateChild(data.getStringExtra("childrenId"));
                    }
                    break;
                case 103:
                    if (chooseDialog != null) {
                        PhotoFeatureItem photoFeatureItem = data.getParcelableExtra("avatar");
                        chooseDialog.updateAvatar(photoFeatureItem);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClickChooseClass(String classId) {
        // Opens the routed class switcher in mode 3; the chosen class comes back under request
        // code 101.
        com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/biz/switchClass")
                .withInt("type", 3)
                .withString("classId", classId)
                .navigation(this, 101);
    }

    @Override
    public void onClickChooseHeadImg(int groupId) {
        // Without a group there are no avatars to pick from, so nothing opens.
        if (groupId == -1) {
            return;
        }
        com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/appcommon/avatar")
                .withInt("group_id", groupId)
                .navigation(this, 103);
    }

    @Override
    public void onClickChoosePerson(String groupId, String personId) {
        startActivityForResult(ChoosePersonActivity.newIntent(this, groupId, personId), 102);
    }

    @Override
    public void onClickFinish(String name, String photo, String face) {
        // The chooser's name, photo and face picks are sent to the presenter with the current
        // photo and its face relations.
        SingleImageItem imageInfo = items.get(currentIndex);
        PhotoFeatureItem item = imageInfo.getFeatureItem();
        presenter.finishChoose(item, currentIndex, imageInfo.getRelations(), name, photo, face);
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // migrate is handed to the base class; delete and split are refused while a grouping task
        // runs.
        if (item.getItemId() == R.id.migrate) {
            return super.onMenuItemClick(item);
        } else if (item.getItemId() == R.id.delete) {
            if (GroupTaskManager.getInstance().isRunning()) {
                ToastHelper.getInstance().show(this, R.string.group_menu_tip);
                return true;
            }
            PhotoInfo photoInfo = items.get(currentIndex).getPhotoInfo();
            // A photo in state 1 shows the edit_select_photo_deleted message and no confirm dialog
            // opens.
            if (photoInfo.getState() == 1) {
                ToastHelper.getInstance().show(this, R.string.edit_select_photo_deleted);
                return true;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.edit_delete_title);
            builder.setPositiveButton(R.string.str_confirm, (dialog, which) -> {
                // The loading dialog is dismissed by onActionSuccess when the presenter reports
                // success.
                showLoadingDialog();
                presenter.deletePhoto(photoInfo);
                dialog.dismiss();
            });
            builder.setNegativeButton(R.string.str_cancel, (dialog, which) -> dialog.dismiss());
            builder.show();
            return true;
        } else if (item.getItemId() == R.id.error_check) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.edit_error_check_title);
            builder.setMessage(R.string.edit_error_check_message);
            builder.setPositiveButton(R.string.str_confirm, (dialog, which) -> {
                showLoadingDialog();
                // The photo is read from currentIndex when the user confirms, not when the menu
                // was opened.
                presenter.checkError(groupId, items.get(currentIndex).getPhotoInfo());
                dialog.dismiss();
            });
            builder.setNegativeButton(R.string.str_cancel, (dialog, which) -> dialog.dismiss());
            builder.show();
            return true;
        } else if (item.getItemId() == R.id.split) {
            if (GroupTaskManager.getInstance().isRunning()) {
                ToastHelper.getInstance().show(this, R.string.group_menu_tip);
                return true;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.edit_split_title);
            builder.setMessage(R.string.edit_split_message);
            builder.setPositiveButton(R.string.str_confirm, (dialog, which) -> {
                // Split builds a new feature item from the current page and opens the target
                // chooser with group id -4 and this one photo.
                PhotoFeatureItem photoFeatureItem = new PhotoFeatureItem();
                items.get(currentIndex).fillFeatureItem(photoFeatureItem);
                List<PhotoFeatureItem> photos = new ArrayList<>();
                photos.add(photoFeatureItem);
                chooseDialog = new ChoosePublishTargetDialog(SingleImageActivity.this, -4, photos, this);
                chooseDialog.show();
                dialog.dismiss();
            });
            builder.setNegativeButton(R.string.str_cancel, (dialog, which) -> dialog.dismiss());
            builder.show();
            return true;
        }
        return super.onMenuItemClick(item);
    }


    /**
     * Drops the migrated photo and notifies the range after it so later pages rebind at their new
     * positions; for 5 items and position 1, 4 remain and positions 1 to 3 are rebound. A position
     * past the end is ignored.
     */
    @Override
    public void onMigrateSuccess(int position) {
        if (position < items.size()) {
            items.remove(position);
            imageAdapter.notifyItemRemoved(position);
            imageAdapter.notifyItemRangeChanged(position, items.size() - position);
        }
    }

    @Override
    public void onPhotoInfoChanged(int index) {
        // Only the page on screen is refreshed; changes to other pages appear when they are next
        // bound.
        if (index == currentIndex && index < imageAdapter.getData().size()) {
            imageAdapter.notifyItemChanged(index);
        }
    }

    @Override
    public void onPublishSuccess(PublishRecord photoInfo) {
        // Finds the first photo with the same md5, stores its new state, and changes the status
        // bar only if that photo is the current page.
        if (CollectionUtils.isEmpty(items)) {
            return;
        }

        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(photoInfo.getMd5(), items.get(i).getPhotoInfo().getMd5())) {
                items.get(i).setPublishState(photoInfo.getPublishState());
                if (currentIndex < items.size() && TextUtils.equals(photoInfo.getMd5(), items.get(currentIndex).getPhotoInfo().getMd5())) {
                    updatePublishStatus(photoInfo.getPublishState());
                }
                return;
            }
        }
    }

    @Override
    public void onSingleImageComplete(List<SingleImageItem> infoList) {
        // Replaces the list and builds a new adapter for it, so listeners attach to the new list.
        dismissLoadingDialog();
        items = infoList;
        imageAdapter = new SingleImageAdapter(items);
        imageAdapter.setOnItemListener(new SingleImageAdapter.OnItemListener() {
            @Override
            public void onFaceLoaded(List<FaceRelationItem> relationItemList, DrawAvatarPhotoView avatarView, int itemPosition, int selectPosition) {
                // Pages next to the current one may also load faces; those reports are ignored so
                // the face list stays with the visible photo.
                if (currentIndex == itemPosition) {
                    SingleImageActivity.this.avatarView = avatarView;
                    showFaceList(relationItemList, selectPosition);
                }
            }

            @Override
            public void onTypeChanged(int viewType) {
                // View type 1 hides both effect buttons and leaves full screen.
                boolean isSingle = viewType == 1;
                galleryButton.setVisibility(isSingle ? View.GONE : View.VISIBLE);
                tiledButton.setVisibility(isSingle ? View.GONE : View.VISIBLE);
                if (isSingle) {
                    fullScreen = false;
                    applyFullScreenState();
                }
            }
        });
        imageAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            fullScreen = !fullScreen;
            applyFullScreenState();
        });
        singleRecycler.setAdapter(imageAdapter);
        // The first page is the first item whose md5 matches and whose index equals targetIndex,
        // where an item without a group counts as index 0. If none matches, currentIndex and the
        // status bar are left unchanged.
        for (int i = 0; i < infoList.size(); i++) {
            if (publishMd5.equals(infoList.get(i).getPhotoInfo().getMd5())) {
                int infoIndex = infoList.get(i).getGroup() == null ? 0 : infoList.get(i).getIndex();
                if (targetIndex == infoIndex) { //要与选中的是同一张照片
                    SingleImageItem imageInfo = items.get(i);
                    updatePublishStatus(imageInfo.getPublishState());
                    imageAdapter.notifyDataSetChanged();
                    layoutManager.scrollToPosition(i);
                    currentIndex = i;
                    return;
                }
            }
        }
    }

    @Override
    protected SingleImagePresenter onCreatePresenter() {
        return new SingleImagePresenter(this);
    }

    /**
     * Maps 1, 0 and any other value to the three status strings and icons.
     */
    private void updatePublishStatus(int status) {
        if (status == 1) {
            statusText.setText(R.string.publish_status_true);
            publishIcon.setImageResource(R.mipmap.face_list_bg);
        } else if (status == 0) {
            statusText.setText(R.string.publish_status_false);
            publishIcon.setImageResource(R.mipmap.face_list_bg_red);
        } else {
            statusText.setText(R.string.publish_status_ing);
            publishIcon.setImageResource(R.mipmap.face_list_bg_yellow);
        }
    }

    /**
     * Applies fullScreen to the adapter, the face drawing and the surrounding bars. In full screen
     * the focus face is cleared; otherwise it returns to the selected face. The bottom bar is only
     * changed when groupId is above 0, so it stays hidden without a group.
     */
    private void applyFullScreenState() {
        imageAdapter.setFull(fullScreen);
        if (avatarView != null && !CollectionUtils.isEmpty(faceAdapter.getData())
                && faceAdapter != null && faceAdapter.getSelected() < faceAdapter.getData().size()) {
            avatarView.setFull(fullScreen);
            if (fullScreen) {
                avatarView.setFocusFace(null);
            } else {
                avatarView.setFocusFace(faceAdapter.getData().get(faceAdapter.getSelected()));
            }
        }
        toolbar.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
        backgroundLayout.setBackgroundColor(ResUtils.getColor(fullScreen ? R.color.black : R.color.white));
        if (groupId > 0) {
            bottomLayout.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
        }
        faceLayout.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        // Binds the views that initData later wires to listeners.
        super.initContentView(savedInstanceState);
        setContentView(R.layout.activity_single_image);
        setupToolbar();
        statusText = findViewById(R.id.tv_information);
        singleRecycler = findViewById(R.id.recycler_view_single);
        galleryButton = findViewById(R.id.gallery);
        tiledButton = findViewById(R.id.tiled_photo);
        publishButton = findViewById(R.id.publish);
        faceRecycler = findViewById(R.id.recycler_view_ok);
        publishIcon = findViewById(R.id.iv_publish);
        publishLayout = findViewById(R.id.ll_publish);
        bottomLayout = findViewById(R.id.cl_bottom);
        faceLayout = findViewById(R.id.ll_face);
        backgroundLayout = findViewById(R.id.cl_bg);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        // Read first because the menu choice and the presenter depend on it.
        groupId = getIntent().getIntExtra("group_id", -1);
        presenter.setGroupId(groupId);

        if (GroupUtils.isUngroup(groupId)) {
            setupMenu(R.menu.menu_edit_selected_ungroup);
            toolbar.getMenu().findItem(R.id.migrate).setVisible(false);
            toolbar.getMenu().findItem(R.id.split).setVisible(false);
            toolbar.getMenu().findItem(R.id.error_check).setVisible(false);
        }
        if (presenter.isSpecialGroup()) {
            setupMenu(R.menu.menu_edit_selected);
            toolbar.getMenu().findItem(R.id.migrate).setVisible(false);
            toolbar.getMenu().findItem(R.id.split).setVisible(false);
        }
        // The highlighted item is error_check for ungrouped photos and delete otherwise; both it
        // and split take the first color while a grouping task runs.
        setMenuItemColor(GroupUtils.isUngroup(groupId) ? R.id.error_check : R.id.delete, Color.parseColor(GroupTaskManager.getInstance().isRunning() ? "#9B9B9B" : "#FF6578"));
        setMenuItemColor(R.id.split, Color.parseColor(GroupTaskManager.getInstance().isRunning() ? "#9B9B9B" : "#000000"));
        publishMd5 = getIntent().getStringExtra("publish_md5");
        userId = getIntent().getStringExtra("user_id");
        targetIndex = getIntent().getIntExtra("index", 0);
        type = getIntent().getIntExtra("type", -1);
        publishLayout.setOnClickListener(this::onDetailClick);
        galleryButton.setOnClickListener(this::onEffectClick);
        tiledButton.setOnClickListener(this::onTiledEffectClick);
        publishButton.setOnClickListener(this::onPublishClick);
        bottomLayout.setOnClickListener(this::onBottomClick);

        layoutManager = new LinearLayoutManager(this);
        // Horizontal pages with a snap helper give one photo per swipe, so the first fully visible
        // position is the current page.
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        singleRecycler.setLayoutManager(layoutManager);
        ((SimpleItemAnimator) singleRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        new PagerSnapHelper().attachToRecyclerView(singleRecycler);
        singleRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Returns -1 when no item is fully visible, which the check below skips.
                    int position = layoutManager.findFirstCompletelyVisibleItemPosition();
                    if (position >= 0 && currentIndex != position) {
                        SingleImageItem imageInfo = items.get(position);
                        updatePublishStatus(imageInfo.getPublishState());
                        // The rebind lets the new page report its faces through onFaceLoaded,
                        // which only accepts the page equal to currentIndex.
                        imageAdapter.notifyItemChanged(position);
                        currentIndex = position;
                    }
                }
            }
        });

        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(this);
        linearLayoutManager2.setOrientation(RecyclerView.HORIZONTAL);
        faceRecycler.setLayoutManager(linearLayoutManager2);
        faceRecycler.setHasFixedSize(true);
        faceAdapter = new FaceListAdapter(new ArrayList<>());
        faceAdapter.setOnItemClickListener((adapter, view, position) -> {
            // Only faces of type 2 or 3 can be selected; taps on others do nothing.
            if (faceAdapter.getData().get(position).getType() == 2
                    || faceAdapter.getData().get(position).getType() == 3) {
                faceAdapter.setSelected(position);
                if (imageAdapter != null && avatarView != null) { //更新avatar脸位置
                    avatarView.setFocusFace(faceAdapter.getData().get(position));
                }
                faceAdapter.notifyDataSetChanged();
            }
        });
        faceRecycler.setAdapter(faceAdapter);

        // The presenter gets its own copy because the shared list is cleared right after; the
        // field is then set to null so a recreated screen does not load it again.
        if (!CollectionUtils.isEmpty(pendingPhotos)) {
            showLoadingDialog();
            presenter.loadSingleImages(new ArrayList<>(pendingPhotos), groupId);
            pendingPhotos.clear();
            pendingPhotos = null;
        }
        // Without a group the publish bar has no target, so it is hidden.
        if (GroupUtils.isUngroup(groupId) || groupId == -1) {
            bottomLayout.setVisibility(View.GONE);
        }
        // Keeps the latest effect for the gallery button.
        EffectManager.getInstance().getEffectData().observe(this, eff -> effectItem = eff);
    }

    private void onBottomClick(View view) {
    }

    private void onEffectClick(View view) {
        // With no target chosen and type not 1, the chooser opens first. Otherwise the current
        // photo opens in the effect screen in mode 3 with the observed effect.
        if (TextUtils.isEmpty(userId) && type != 1) {
            chooseDialog = null;
            chooseDialog = new ChoosePublishTargetDialog(SingleImageActivity.this, groupId, this);
            chooseDialog.show();
        } else {
            if (CollectionUtils.isEmpty(items)) {
                ToastHelper.getInstance().show(this, R.string.edit_select_photo_empty);
                return;
            }
            ArrayList<PhotoFeatureItem> photos = new ArrayList<>();
            if (currentIndex < items.size()) {
                photos.add(items.get(currentIndex).getFeatureItem());
                startActivity(EffectActivity.newIntent(this, 3, photos,
                        effectItem, groupId));
            }
        }
    }

    private void onDetailClick(View view) {
        // A recreated screen has no photos (pendingPhotos is read once), so there is nothing to show.
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        PhotoDetailDialog dialog = new PhotoDetailDialog(this, items.get(currentIndex), faceAdapter.getData());
        dialog.show();
    }

    private void onTiledEffectClick(View view) {
        // Same checks as the gallery button, but it opens mode 5 with the effect read from the
        // manager and the extra flag set to true.
        if (TextUtils.isEmpty(userId) && type != 1) {
            chooseDialog = null;
            chooseDialog = new ChoosePublishTargetDialog(SingleImageActivity.this, groupId, this);
            chooseDialog.show();
        } else {
            if (CollectionUtils.isEmpty(items)) {
                ToastHelper.getInstance().show(this, R.string.edit_select_photo_empty);
                return;
            }
            ArrayList<PhotoFeatureItem> photos = new ArrayList<>();
            if (currentIndex < items.size()) {
                photos.add(items.get(currentIndex).getFeatureItem());
                startActivity(EffectActivity.newIntent(this, 5, photos,
                        EffectManager.getInstance().getEffect(), groupId, true));
            }
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    private void onPublishClick(View view) {
        // With no target the user is told to choose one and the chooser opens. Otherwise a photo
        // of type 1 opens the video publisher and any other type opens the group publisher.
        if (TextUtils.isEmpty(userId) && type != 1) {
            ToastHelper.getInstance().show(this, R.string.choose_publish_target);
            chooseDialog = null;
            chooseDialog = new ChoosePublishTargetDialog(SingleImageActivity.this, groupId, this);
            chooseDialog.show();
        } else {
            SingleImageItem imageInfo = items.get(currentIndex);
            PhotoFeatureItem photoFeatureItem = imageInfo.getFeatureItem();
            ArrayList<PhotoFeatureItem> photos = new ArrayList<>();
            photos.add(photoFeatureItem);
            if (imageInfo.getPhotoInfo().getType() == 1) {
                startActivity(PublishVideoActivity.newIntent(this, groupId, photos));
            } else {
                startActivity(GroupGroupPublishActivity.newIntent(this, groupId, photos));
            }
        }
    }

    private void showFaceList(List<FaceRelationItem> faceRelationItems, int select) {
        // A selection is only set when there are several faces; setNewData then swaps the list and
        // redraws it.
        if (faceRelationItems.size() > 1) {
            faceAdapter.setSelected(select);
        }
        faceAdapter.setNewData(faceRelationItems);
    }
}
