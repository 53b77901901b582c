/*
 * Shows a person's photos grouped under day headers in a four-column grid, so the user can open a
 * photo's face details and add it to or remove it from a group. newIntent stashes the chosen day
 * stamps in StashHolder, and onInitView takes them back and hands them to EditListAddPresenter
 * with the group id. The presenter loads photos off the main thread and returns them through
 * onAllPhotoReturn, which rebuilds the list. Tapping a photo's edit control goes through
 * requestFaceInfo, onFeatureItemReturn and PhotoDetailDialog to an add or remove, and the changed
 * md5s are stashed for the caller on back.
 */
package com.soldelix.bizteacher.ui.editlist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.GroupResultDateItem;
import com.soldelix.bizteacher.ui.editlist.photoadapter.GuideDateAdapter;
import com.soldelix.bizteacher.ui.editlist.photoadapter.PhotoFeatureAdapter2;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.tools.StashHolder;

import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.person.dialog.PhotoDetailDialog;
import app.util.AppUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EditListAddActivity extends MvpActivity<EditListAddPresenter> implements PhotoFeatureCallback, PhotoFeatureAdapter2.EditDetailsListener, View.OnClickListener {
    private TextView nicknameView;
    private BaseImageView avatarView;
    private TextView dateView;
    private TextView yearView;
    private TextView selectAllView;
    private TextView backView;
    private RecyclerView recyclerView;
    private TypedItemList adapter;
    private GridLayoutManager layoutManager;
    /**
     * Adapter position of the last photo whose edit control was tapped, kept so
     * onAddOrRemoveSuccess can refresh that row.
     */
    private int clickedPosition;

    public static Intent newIntent(Context context, String nickname, int groupId, String avatar, List<Long> dateStamps) {
        // The day stamps travel through StashHolder rather than as extras, so each intent built
        // here must be paired with the takeItems call in onInitView, or the list is left behind.
        StashHolder.stashItems(dateStamps);
        Intent intent = new Intent(context, EditListAddActivity. class);
        intent.putExtra("nickname", nickname);
        intent.putExtra("group_id", groupId);
        intent.putExtra("avatar", avatar);
        return intent;
    }

    @Override
    protected EditListAddPresenter onCreatePresenter() {
        return new EditListAddPresenter(this);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        // Every view field used below is looked up in onInitData, so that method has to have run
        // before this point.
        super.onInitView(savedInstanceState);

        if (getIntent() == null) {
            return;
        }
        presenter.groupId = getIntent().getIntExtra("group_id", -1);
        // An empty or absent list makes the presenter load every photo up to now instead of whole
        // days.
        presenter.selectedDates = StashHolder.takeItems();
        String nickName = getIntent().getStringExtra("nickname");
        if (TextUtils.isEmpty(nickName)) {
            nickName = "";
        }
        nicknameView.setText(nickName);

        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(getIntent().getStringExtra("avatar"));
        ImageDisplayOptions options = new ImageDisplayOptions();
        options.setCircle(true);
        builder.setTransformation(options);
        builder.setTarget(avatarView);
        imageLoader.display(builder.build());

        layoutManager = new GridLayoutManager(this, 4);
        // The lookup reads the adapter field, which is only assigned further down, so it must be
        // set before the first layout pass.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Date headers take the whole row, photos one cell.
                if (position < adapter.getItems().size()) {
                    if (!(adapter.getItems().get(position) instanceof PhotoFeatureItem)) {
                        // A non-photo row, such as a date header, spans all four columns;
                        // positions past the end fall back to one cell.
                        return 4;
                    }
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        adapter = new TypedItemList();
        adapter.register(PhotoFeatureItem.class, new PhotoFeatureAdapter2(presenter, this));
        adapter.register(GroupResultDateItem.class, new GuideDateAdapter());
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Keeps the sticky date and year labels in step with the first visible row,
                // whether it is a header or a photo.
                int adapterPosition = layoutManager.findFirstVisibleItemPosition();
                long timeStamp = 0;
                // Before any items arrive, or while the list is emptying, there is nothing to
                // read, so the labels stay unchanged.
                if (adapterPosition == RecyclerView.NO_POSITION || adapterPosition >= adapter.getItems().size()) {
                    return;
                }
                // A row of any other type leaves timeStamp at 0, so the labels show the epoch
                // date.
                Object oo = adapter.getItem(adapterPosition);
                if (oo instanceof GroupResultDateItem) {
                    timeStamp = ((GroupResultDateItem) oo).getTimeStamp();
                } else if (oo instanceof PhotoFeatureItem) {
                    timeStamp = ((PhotoFeatureItem) oo).getTime();
                }

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timeStamp);
                // Calendar.MONTH counts from 0, hence the +1: a stamp on March 5 gives MONTH 2,
                // shown as month 3, day 5.
                dateView.setText(AppUtils.getFormattedString(StringIds.monthDayFormat, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)));
                yearView.setText(String.valueOf(calendar.get(Calendar.YEAR)));
            }
        });

        selectAllView.setOnClickListener(this);
        backView.setOnClickListener(this::onBackClick);

        showLoadingDialog();
        // The loading dialog stays up until onAllPhotoReturn dismisses it.
        presenter.reloadPhotos();
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        // The layout is inflated here and not in onInitView, so the fields below are ready when
        // onInitView uses them.
        setContentView(ResourceIds.activityEditListAdd);
        nicknameView = findViewById(IdRes.nicknameText);
        avatarView = findViewById(IdRes.headerAvatar);
        dateView = findViewById(IdRes.dateText);
        yearView = findViewById(IdRes.yearText);
        selectAllView = findViewById(IdRes.selectAllButton);
        backView = findViewById(IdRes.backButton);
        recyclerView = findViewById(IdRes.photoList);
    }

    @Override
    public void onAddOrRemoveSuccess() {
        dismissLoadingDialog();
        // Payload 2 lets the photo cell rebind only what changed instead of the whole cell.
        adapter.notifyItemChanged(clickedPosition, 2);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onAllPhotoReturn(List<PhotoFeatureItem> list) {
        List<Object> items = new ArrayList<>();
        // Starting from 0 makes the first photo always start a header unless it falls on the same
        // day as stamp 0.
        long preTime = 0;
        for (PhotoFeatureItem item : list) {
            long time = item.getPhotoInfo().getTime();
            // A header is inserted whenever a photo's day differs from the previous photo's, so
            // photos on days A, A, B give header A, photo, photo, header B, photo; this groups
            // only consecutive photos, which relies on the list being ordered by time.
            if (!DateUtils2.isSameDay(preTime, time)) {
                preTime = time;
                items.add(new GroupResultDateItem(preTime));
            }
            items.add(item);
        }

        dismissLoadingDialog();
        // Old headers and photos are dropped before the new list is appended, so a reload after
        // toggling group-only replaces the content rather than adding to it.
        adapter.removeInstances(GroupResultDateItem.class);
        adapter.removeInstances(PhotoFeatureItem.class);
        adapter.appendAll(items);

        // Scroll to the first photo that already belongs to the group.
        for (int i = 0; i < adapter.getItems().size(); i++) {
            if (adapter.getItems().get(i) instanceof PhotoFeatureItem) {
                PhotoInfo info = ((PhotoFeatureItem)adapter.getItems().get(i)).getPhotoInfo();
                if (presenter.getGroupMd5s().contains(info.getMd5())) {
                    // The 60dp offset leaves room above the photo, such as for its day header.
                    layoutManager.scrollToPositionWithOffset(i, AppUtils.dpToPx(60));
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set on every exit, whether or not anything changed.
        setResult(Activity.RESULT_OK);
        // The caller reads the changed md5s back from StashHolder; the set is copied into a list
        // first.
        StashHolder.stashItems(new ArrayList<>(presenter.getChangedMd5s()));
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == IdRes.selectAllButton) {
            // The label is picked from the mode before the toggle, so it names the mode the user
            // can switch to: leaving show-all for group-only sets showAllLabel.
            selectAllView.setText(presenter.isShowingGroupOnly() ? StringIds.groupOnlyLabel : StringIds.showAllLabel);
            presenter.toggleGroupOnly();
        }
    }

    @Override
    public void onClickEditDetails(PhotoFeatureItem item, int pos) {
        clickedPosition = pos;
        presenter.requestFaceInfo(item);
    }

    @Override
    public void onFeatureItemReturn(PhotoFeatureItem item, int personId) {
        String type;
        if (personId == -1) {
            type = "ALL";
        } else {
            // personId here is the presenter's group id: -1 means no group, so the dialog gets
            // "ALL"; otherwise "NO" marks a photo already in the group and "YES" one that is not.
            type = presenter.getGroupMd5s().contains(item.getPhotoInfo().getMd5()) ? "NO" : "YES";
        }
        // The dialog's choice comes back through applyPhotoChange, which starts the add or remove.
        PhotoDetailDialog dialog = new PhotoDetailDialog(this, (add, groupId, info) -> applyPhotoChange(add, groupId, info), item, personId, type);
        dialog.show();
    }

    private void applyPhotoChange(boolean add, int groupId, PhotoFeatureItem item) {
        // Dismissed in onAddOrRemoveSuccess when the presenter reports back.
        showLoadingDialog();
        if (add) {
            presenter.addPhoto(groupId, item.getPhotoInfo().getMd5());
        } else {
            presenter.removePhoto(groupId, item.getPhotoInfo().getMd5());
        }
    }

    private void onBackClick(View view) {
        this.onBackPressed();
    }
}
