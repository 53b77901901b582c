/*
 * Lets the user choose which photos of a group, over the selected days, are kept for publishing,
 * shown under one header per day. newIntent stashes the day times and the preselected records in
 * StashHolder and puts the nickname, group id and avatar in the extras. onInitData sets the layout
 * and finds the views; onInitView uses those views, copies the stashed data into the presenter and
 * starts loadPhotos. The selection itself lives in the presenter's set. The header and
 * single-photo callbacks keep the rows in step with it through notifyItemChanged payloads: 1
 * refreshes a header's button text and 2 is sent to photo rows. Going back saves every item
 * through the presenter. On success the saved photos are stashed and the activity finishes with
 * RESULT_OK.
 */
package com.soldelix.bizteacher.ui.publish.adjust;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.model.EditDateItem;
import com.soldelix.bizteacher.ui.editlist.EditListAddActivity;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.tools.StashHolder;

import app.core.resource.LayoutIds;
import app.resource.StringIds;
import app.core.resource.ViewIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.ImageDisplayOptions;
import app.service.image.options.DisplayOptions;

import java.util.ArrayList;
import java.util.List;

public class AdjustPhotoActivity extends MvpActivity<AdjustPhotoPresenter> implements PhotoLoadCallback, AdjustPhotoAdapter.PhotoActionListener, EditListDateAdapter.OnSelectAllListener, View.OnClickListener {

    private RecyclerView photoRecycler;
    private TypedItemList photoAdapter;
    private TextView nicknameView;
    private BaseImageView avatarView;
    private TextView backView;
    private View addView;
    private String nickname;
    private String avatar;

    /**
     * The lists go through StashHolder instead of the Intent extras, and onInitView takes them
     * back out, so the intent must be used to start this activity before anything else stashes
     * items.
     */
    public static Intent newIntent(Context context, String nickname, int groupId, String avatar, List<Long> times, List<PhotoInfo> records) {
        StashHolder.stashItems(times);
        StashHolder.stashRecords(records);
        Intent intent = new Intent(context, AdjustPhotoActivity.class);
        intent.putExtra("nickname", nickname);
        intent.putExtra("group_id", groupId);
        intent.putExtra("avatar", avatar);
        return intent;
    }

    @Override
    protected AdjustPhotoPresenter onCreatePresenter() {
        return new AdjustPhotoPresenter(this);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        if (getIntent() == null) {
            return;
        }
        // Falls back to -1 when the extra is missing, which matches the presenter's default group
        // id.
        presenter.groupId = getIntent().getIntExtra("group_id", -1);
        presenter.selectedTimes = StashHolder.takeItems();
        presenter.selectedPhotos = StashHolder.takeRecords();
        nickname = getIntent().getStringExtra("nickname");
        avatar = getIntent().getStringExtra("avatar");
        nicknameView.setText(TextUtils.isEmpty(nickname) ? "" : nickname);

        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder options = new DisplayOptions.Builder();
        options.setTag(avatar);
        ImageDisplayOptions rounded = new ImageDisplayOptions();
        rounded.setCircle(true);
        options.setTransformation(rounded);
        options.setTarget(avatarView);
        imageLoader.display(options.build());

        photoRecycler = findViewById(ViewIds.rv_photos);
        // Uses four columns: the SpanSizeLookup gives each photo one column and each date header
        // the whole row of four.
        GridLayoutManager manager = new GridLayoutManager(this, 4);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return photoAdapter.getItems().get(position) instanceof PhotoFeatureItem ? 1 : 4;
            }
        });
        photoRecycler.setLayoutManager(manager);
        photoAdapter = new TypedItemList();
        photoAdapter.register(PhotoFeatureItem.class, new AdjustPhotoAdapter(this.presenter, this));
        photoAdapter.register(EditDateItem.class, new EditListDateAdapter(this));

        // Stable ids come from the registered binders; EditListDateAdapter derives a header's id
        // from its hashCode.
        photoAdapter.setHasStableIds(true);
        photoRecycler.setAdapter(photoAdapter);
        backView.setOnClickListener(this);
        addView.setOnClickListener(this);
        // The loading dialog is dismissed in onAllPhotoReturn once the presenter delivers the
        // photos.
        showLoadingDialog();
        presenter.loadPhotos();
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(LayoutIds.activity_adjust_photo);

        nicknameView = findViewById(ViewIds.tv_nickname);
        avatarView = findViewById(ViewIds.iv_avatar);
        backView = findViewById(ViewIds.tv_back);
        addView = findViewById(ViewIds.view_add);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 is the one used in onClick to launch EditListAddActivity. This branch
        // runs for any result code: it takes the md5s stashed by that screen and reloads, and
        // loadPhotos clears and rebuilds the selection.
        if (requestCode == 100) {
            presenter.selectedMd5s = StashHolder.takeItems();
            presenter.loadPhotos();
        }
    }

    @Override
    public void onAllPhotoReturn(List<PhotoFeatureItem> items) {
        // Inserts an EditDateItem header before each photo whose day differs from the photo before
        // it, so only consecutive same-day photos share a header. For example, photos on days A,
        // A, B give header A, photo, photo, header B, photo. lastTimeStamp starts at 0, so the
        // first photo gets a header unless it falls on the same day as time 0.
        dismissLoadingDialog();
        List<Object> itemList = new ArrayList<>();
        long lastTimeStamp = 0;
        for (PhotoFeatureItem item : items) {
            long timeStamp = item.getPhotoInfo().getTime();
            if (!DateUtils2.isSameDay(lastTimeStamp, timeStamp)) {
                itemList.add(new EditDateItem(timeStamp));
                lastTimeStamp = timeStamp;
            }
            itemList.add(item);
        }
        // Defers the list swap to the RecyclerView's message queue instead of running it inside
        // the presenter callback.
        photoRecycler.post(()->{
            refreshPhotoList(itemList);
        });
    }

    /**
     * Walks the list backwards, so when it reaches a header, lastSelected covers exactly the
     * photos below it up to the next header. The header is marked selected only if every photo in
     * its section is in the selection, and a section with no photos counts as selected.
     * lastSelected is then reset to true for the section above.
     */
    private void refreshPhotoList(List<Object> itemList) {
        photoAdapter.getItems().clear();
        photoAdapter.setItems(itemList);
        photoAdapter.notifyDataSetChanged();
        boolean lastSelected = true;
        for (int i = photoAdapter.getItems().size() - 1; i >= 0; i--) {
            Object item = photoAdapter.getItems().get(i);
            if (item instanceof PhotoFeatureItem) {
                PhotoFeatureItem photoFeatureItem = (PhotoFeatureItem) item;
                if (!presenter.getSelectedItems().contains(photoFeatureItem)) {
                    lastSelected = false;
                }
            } else if (item instanceof EditDateItem) {
                EditDateItem dateItem = (EditDateItem) item;
                dateItem.setSelected(lastSelected);
                photoAdapter.notifyItemChanged(i, 1);
                lastSelected = true;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With nothing selected, the user must confirm before saving, and confirming saves with
        // every photo unselected; with a selection, the save starts at once.
        if (CollectionUtils.isEmpty(presenter.getSelectedItems())) {
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
            builder.setTitle(StringIds.adjust_photo_dialog_title);
            builder.setMessage(StringIds.adjust_photo_dialog_message);
            builder.setCloseIcon(true);
            builder.setPositiveButton(StringIds.dialog_confirm, (dialog, which) -> confirmExit(dialog, which));
            builder.setNegativeButton(StringIds.dialog_cancel, (dialog, which) -> {
                dialog.dismiss();
            });
            builder.create().show();
            return;
        }
        showLoadingDialog();
        // Passes the whole list, headers included; the presenter skips anything that is not a
        // PhotoFeatureItem.
        presenter.savePhotos(photoAdapter.getItems());
    }

    private void confirmExit(DialogInterface dialog, int which) {
        dialog.dismiss();
        showLoadingDialog();
        presenter.savePhotos(photoAdapter.getItems());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.tv_back) {
            onBackPressed();
        } else if (v.getId() == ViewIds.view_add) {
            startActivityForResult(EditListAddActivity.newIntent(this, nickname, presenter.groupId, avatar, presenter.selectedTimes), 100);
        }
    }

    /**
     * Adds every photo of the tapped header's day to the selection, where the set ignores
     * duplicates, and rebinds each such row with payload 2. The header's own flag and text are
     * updated by EditListDateAdapter after this returns.
     */
    @Override
    public void onClickAllSelect(long timeStamp) {
        Time time = new Time();
        time.set(timeStamp);
        for (int i = 0; i < photoAdapter.getItems().size(); i++) {
            if (photoAdapter.getItems().get(i) instanceof PhotoFeatureItem) {
                PhotoFeatureItem item = (PhotoFeatureItem) photoAdapter.getItems().get(i);
                if (DateUtils2.isSameDayAsTime(time, item.getPhotoInfo().getTime())) {
                    presenter.getSelectedItems().add(item);
                    photoAdapter.notifyItemChanged(i, 2);
                }
            }
        }
    }

    /**
     * Mirror of onClickAllSelect: removes every photo of that day from the selection and rebinds
     * each row with payload 2.
     */
    @Override
    public void onClickAllUnSelect(long timeStamp) {
        Time time = new Time();
        time.set(timeStamp);
        for (int i = 0; i < photoAdapter.getItems().size(); i++) {
            if (photoAdapter.getItems().get(i) instanceof PhotoFeatureItem) {
                PhotoFeatureItem item = (PhotoFeatureItem) photoAdapter.getItems().get(i);
                if (DateUtils2.isSameDayAsTime(time, item.getPhotoInfo().getTime())) {
                    presenter.getSelectedItems().remove(item);
                    photoAdapter.notifyItemChanged(i, 2);
                }
            }
        }
    }

    /**
     * Scans for photos with the same day and the same type as item, rebinding each with payload 2,
     * and finds that day's header. The header is switched to selected, with payload 1, only if
     * every matching photo is in the selection and the header is not selected yet. Photos of
     * another type on the same day do not affect the check.
     */
    @Override
    public void onClickSingleSelected(PhotoFeatureItem item) {
        Time time = new Time();
        time.set(item.getPhotoInfo().getTime());
        // dateIndex is only read when a header for the day was found, so its start value of 0 is
        // never used on its own.
        int dateIndex = 0;
        EditDateItem allSelectButton = null;
        boolean allSelected = true;
        int type = item.getPhotoInfo().getType();
        for (int i = 0; i < photoAdapter.getItems().size(); i++) {
            Object object = photoAdapter.getItems().get(i);
            if (object instanceof PhotoFeatureItem) {
                PhotoFeatureItem photoFeatureItem = (PhotoFeatureItem) object;
                PhotoInfo info = photoFeatureItem.getPhotoInfo();
                if (type == info.getType() && DateUtils2.isSameDayAsTime(time, info.getTime())) {
                    if (!presenter.getSelectedItems().contains(photoFeatureItem)) {
                        allSelected = false;
                    }
                    photoAdapter.notifyItemChanged(i, 2);
                }
            } else if (object instanceof EditDateItem) {
                EditDateItem dateItem = (EditDateItem) object;
                if (DateUtils2.isSameDayAsTime(time, dateItem.getTimeStamp())) {
                    dateIndex = i;
                    allSelectButton = dateItem;
                }
            }
        }
        if (allSelected && allSelectButton != null && !allSelectButton.isSelected()) {
            allSelectButton.setSelected(true);
            photoAdapter.notifyItemChanged(dateIndex, 1);
        }
    }

    /**
     * Same scan as onClickSingleSelected, but the header is cleared, with payload 1, once any
     * matching photo of the same day and type is outside the selection.
     */
    @Override
    public void onClickSingleUnSelected(PhotoFeatureItem item) {
        Time time = new Time();
        time.set(item.getPhotoInfo().getTime());
        int dateIndex = 0;
        EditDateItem allSelectButton = null;
        boolean allSelected = true;
        int type = item.getPhotoInfo().getType();
        for (int i = 0; i < photoAdapter.getItems().size(); i++) {
            Object object = photoAdapter.getItems().get(i);
            if (object instanceof PhotoFeatureItem) {
                PhotoFeatureItem photoFeatureItem = (PhotoFeatureItem) object;
                PhotoInfo info = photoFeatureItem.getPhotoInfo();
                if (type == info.getType() && DateUtils2.isSameDayAsTime(time, info.getTime())) {
                    if (!presenter.getSelectedItems().contains(object)) {
                        // The flag turns false as soon as one matching photo is not selected.
                        // The header is then cleared.
                        allSelected = false;
                    }
                    photoAdapter.notifyItemChanged(i, 2);
                }
            } else if (object instanceof EditDateItem) {
                EditDateItem dateItem = (EditDateItem) object;
                if (DateUtils2.isSameDayAsTime(time, dateItem.getTimeStamp())) {
                    dateIndex = i;
                    allSelectButton = dateItem;
                }
            }
        }
        if (!allSelected && allSelectButton != null && allSelectButton.isSelected()) {
            allSelectButton.setSelected(false);
            photoAdapter.notifyItemChanged(dateIndex, 1);
        }
    }

    @Override
    public void updateIgnoreError() {
        // Finishes without calling setResult, so the launching screen receives RESULT_CANCELED.
        finish();
    }

    @Override
    public void updateIgnoreSuccess(List<PhotoInfo> items) {
        // The saved photos go back through StashHolder for the launching screen to read, alongside
        // RESULT_OK.
        StashHolder.stashItems(items);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClickEditDetails(PhotoFeatureItem item) {

    }
}
