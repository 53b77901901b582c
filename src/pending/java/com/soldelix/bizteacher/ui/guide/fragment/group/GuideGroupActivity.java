/*
 * Drives the guided photo-grouping screen, which shows a horizontal avatar strip of groups, a
 * four-column photo grid split into day sections, and a panel that moves between grouping progress
 * and a finished state. User actions show a loading dialog and call the presenter, and the
 * presenter answers through the GuideGroupCallback methods here, most of which dismiss that dialog
 * and redraw part of the screen. The callbacks rely on the views found in onInitData.
 * photoAdapter's item list is the one ordered list of photos and day headers that the span lookup,
 * the scroll listener, scrollToFirstMatch and onPhotoInfoInserted all read or edit in place.
 */
package com.soldelix.bizteacher.ui.guide.fragment.group;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.GroupItem;
import com.soldelix.bizteacher.model.GroupResultDateItem;
import com.soldelix.bizteacher.ui.guide.matching.MatchingListActivity;
import com.soldelix.libphoto.PhotoPicker;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;

import app.config2.UserConfig;
import app.util.AppUtils;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.person.dialog.PhotoDetailDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class GuideGroupActivity extends MvpActivity<GuideGroupPresenter> implements GuideGroupCallback, GuideGroupPhotoAdapter.EditDetailsListener, View.OnClickListener {
    private RecyclerView avatarRecyclerView;
    /**
     * Holds PhotoFeatureItem rows mixed with GroupResultDateItem headers, with each header sitting
     * above the photos of its day.
     */
    private TypedItemList photoAdapter;
    private TextView identifyTipView;
    private View startGroupButton;
    private View bannerView;
    private TextView monthView;
    private TextView yearView;
    private TextView toggleButton;
    private TextView progressTitleView;
    private TextView remainingTimeView;
    private TextView progressCountView;
    private TextView progressTotalView;
    private GuideGroupAvatarAdapter avatarAdapter;
    private GridLayoutManager gridLayoutManager;
    private View contentView;
    private RecyclerView photoRecyclerView;
    private View progressContainer;
    private View finishedView;

    /**
     * The flag is saved to the user config as well as hiding the view, so initBanner keeps the
     * banner hidden on later visits.
     */
    private void onBannerCloseClick(View v) {
        bannerView.setVisibility(View.GONE);
        DataCenter.getAccountStorage().getUserConfig().setShowGuideTip(false);
    }

    private void initBanner() {
        bannerView = findViewById(IdRes.guideTipLayout);
        UserConfig userConfig = DataCenter.getAccountStorage().getUserConfig();
        // The banner stays hidden when there is no user config or the tip flag is off; the close
        // button and texts are only set up when it is shown.
        if (userConfig == null || !userConfig.isShowGuideTip()) {
            bannerView.setVisibility(View.GONE);
            return;
        }

        bannerView.findViewById(IdRes.guideTipClose).setOnClickListener(this::onBannerCloseClick);
        ((TextView) bannerView.findViewById(IdRes.guideTipTitle)).setText(StringIds.guideTipTitle);
        ((TextView) bannerView.findViewById(IdRes.guideTipContent)).setText(StringIds.guideTipContent);
    }

    @Override
    protected GuideGroupPresenter onCreatePresenter() {
        return new GuideGroupPresenter(this);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        // The dialog stays up until the presenter answers, and onAllGroupReturn dismisses it.
        showLoadingDialog();
        presenter.reloadGroups();
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(ResourceIds.activityGuideGroup);
        initToolbar();

        finishedView = findViewById(IdRes.groupFinishedLayout);

        progressContainer = findViewById(IdRes.groupProgressLayout);
        progressTitleView = progressContainer.findViewById(IdRes.progressTitle);
        remainingTimeView = progressContainer.findViewById(IdRes.progressRemaining);
        progressCountView = progressContainer.findViewById(IdRes.progressCount);
        progressTotalView = progressContainer.findViewById(IdRes.progressTotal);

        photoRecyclerView = findViewById(IdRes.photoList);
        gridLayoutManager = new GridLayoutManager(this, 4);
        // Photos take one of the four columns, and headers take the full row. The lookup reads
        // photoAdapter, which is assigned further down, so it only works once layout runs after
        // setup.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (photoAdapter.getItems().get(position) instanceof PhotoFeatureItem) {
                    return 1;
                }
                return 4;
            }
        });
        photoRecyclerView.setLayoutManager(gridLayoutManager);
        photoAdapter = new TypedItemList();
        photoAdapter.register(PhotoFeatureItem.class, new GuideGroupPhotoAdapter(presenter, this));
        photoAdapter.register(GroupResultDateItem.class, new GuideGroupDateAdapter());
        // Stable ids let RecyclerView keep rows matched across the frequent notifyDataSetChanged
        // calls made below.
        photoAdapter.setHasStableIds(true);
        photoRecyclerView.setAdapter(photoAdapter);

        monthView = findViewById(IdRes.monthDay);
        yearView = findViewById(IdRes.year);
        photoRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Keeps the month/day and year labels in step with the first visible row. Position
                // -1 means nothing is visible, and a row of neither type falls back to time 0.
                int position = gridLayoutManager.findFirstVisibleItemPosition();
                if (position == -1) {
                    return;
                }
                Object obj = photoAdapter.getItem(position);
                long time = 0L;
                if (obj instanceof GroupResultDateItem) {
                    time = ((GroupResultDateItem) obj).getTimeStamp();
                } else if (obj instanceof PhotoFeatureItem) {
                    time = ((PhotoFeatureItem) obj).getTime();
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(time);
                // Calendar.MONTH is zero-based, hence the +1.
                monthView.setText(AppUtils.getFormattedString(StringIds.monthDayFormat, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)));
                yearView.setText(String.valueOf(calendar.get(Calendar.YEAR)));
            }
        });

        avatarRecyclerView = findViewById(IdRes.avatarList);
        avatarAdapter = new GuideGroupAvatarAdapter(ResourceIds.itemGuideGroupAvatar);
        avatarRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        avatarRecyclerView.setAdapter(avatarAdapter);
        avatarAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // A null item, or a click on the filter the presenter already holds, is ignored.
                // Otherwise the adapter highlights the new group at once, the presenter reloads
                // for it, and the toggle button is hidden for the -1 "all" entry.
                GroupItem item = avatarAdapter.getData().get(position);
                if (item == null) {
                    return;
                }
                int groupId = item.getGroupId();
                if (groupId == presenter.getSelectedGroupId()) {
                    return;
                }
                avatarAdapter.setSelectedGroupId(groupId);
                showLoadingDialog();
                presenter.selectGroupFilter(groupId);
                toggleButton.setVisibility((groupId == -1) ? View.GONE : View.VISIBLE);
            }
        });

        identifyTipView = findViewById(IdRes.identifyTip);
        // Two clickable spans cover fixed character ranges of the tip text, 9–11 and 12–14. The
        // first opens the identify-settings route and the second opens the photo picker, both
        // drawn in the same colour with no underline.
        SpannableStringBuilder builder = new SpannableStringBuilder(AppUtils.getString(StringIds.identifyTip));
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/appcommon/identifySetting").navigation(widget.getContext());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#1FD3E0"));
                ds.setUnderlineText(false);
            }
        }, 9, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                PhotoPicker.getInstance().open(GuideGroupActivity.this);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#1FD3E0"));
                ds.setUnderlineText(false);
            }
        }, 12, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        identifyTipView.setText(builder);
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        identifyTipView.setMovementMethod(LinkMovementMethod.getInstance());

        contentView = findViewById(IdRes.contentLayout);
        startGroupButton = findViewById(IdRes.startGroup);
        startGroupButton.setOnClickListener(this);
        toggleButton = findViewById(IdRes.toggleSelect);
        toggleButton.setOnClickListener(this);

        initBanner();
    }

    @Override
    public void goBack() {
        dismissLoadingDialog();
        finish();
    }

    @Override
    public void goNextStep() {
        dismissLoadingDialog();
        startActivity(MatchingListActivity.newIntent(this, "guide", ""));
    }

    @Override
    public void onAllGroupReturn(List<GroupItem> items) {
        dismissLoadingDialog();
        avatarAdapter.setNewData(items);
        int count = items.size();
        boolean canGroup = count > 1;
        startGroupButton.setBackgroundResource(canGroup ? DrawableIds.bgStartGroupEnabled : DrawableIds.bgStartGroupDisabled);
        if (canGroup) {
            identifyTipView.setVisibility(View.GONE);
        }
        boolean visible = !items.isEmpty();
        contentView.setVisibility(visible ? View.VISIBLE : View.GONE);
        avatarRecyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAllPhotoReturn(List<PhotoFeatureItem> items, boolean first) {
        dismissLoadingDialog();
        List<Object> itemList = new ArrayList<>();
        long previousTime = 0;
        for (PhotoFeatureItem item : items) {
            long time = item.getPhotoInfo().getTime();
            if (!DateUtils2.isSameDay(previousTime, time)) {
                itemList.add(new GroupResultDateItem(time));
                previousTime = time;
            }
            itemList.add(item);
        }
        photoAdapter.getItems().clear();
        photoAdapter.addItems(itemList);
        photoAdapter.notifyDataSetChanged();
        // Auto-scroll happens only on the first load of a specific group filter, not for "all" and
        // not on reloads.
        if (presenter.getSelectedGroupId() != -1 && first) {
            scrollToFirstMatch();
        }
    }

    /**
     * Scrolls to the first photo whose md5 is in the presenter's selected set, leaving a 60dp
     * offset from the top. With no match, the grid does not move.
     */
    private void scrollToFirstMatch() {
        List<Object> items = new ArrayList<>(photoAdapter.getItems());
        for (int index = 0; index < items.size(); index++) {
            Object obj = items.get(index);
            if (!(obj instanceof PhotoFeatureItem)) {
                continue;
            }
            if (presenter.getSelectedMd5s().contains(((PhotoFeatureItem) obj).getPhotoInfo().getMd5())) {
                gridLayoutManager.scrollToPositionWithOffset(index, AppUtils.dpToPx(60.0F));
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the presenter instead of finishing here; the presenter later calls
        // goBack, which closes the screen.
        showLoadingDialog(false);
        presenter.requestBack();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == IdRes.startGroup) {
            // One item or fewer matches the disabled background set in onAllGroupReturn, so the
            // click does nothing.
            if (avatarAdapter.getItemCount() <= 1) {
                return;
            }
            resetProgressViews();
            showLoadingDialog(false);
            presenter.requestNext();
        } else if (v.getId() == IdRes.toggleSelect) {
            showLoadingDialog();
            // The label is picked from the mode before toggleSelectMode flips it.
            toggleButton.setText(presenter.isSelectMode() ? StringIds.toggleSelectOff : StringIds.toggleSelectOn);
            presenter.toggleSelectMode();
        }
    }

    @Override
    public void onClickEditDetails(PhotoFeatureItem item) {
        showLoadingDialog();
        presenter.loadFeatureItem(item);
    }

    @Override
    public void onFeatureItemReturn(PhotoFeatureItem item, int index) {
        dismissLoadingDialog();
        String archiving;
        // An index of -1 passes "ALL" to the dialog. Otherwise a photo already in the selected md5
        // set gets "NO" and any other photo gets "YES".
        if (index == -1) {
            archiving = "ALL";
        } else {
            archiving = presenter.getSelectedMd5s().contains(item.getPhotoInfo().getMd5()) ? "NO" : "YES";
        }
        new PhotoDetailDialog(this, new PhotoDetailDialog.PhotoConfirmListener() {
            @Override
            public void onPhotoConfirmed(boolean confirmed, int selectedGroupId, PhotoFeatureItem photoFeatureItem) {
                // The presenter adds the photo to the chosen group on confirm and removes it on
                // any other outcome, with loading shown until it answers.
                showLoadingDialog();
                if (confirmed) {
                    presenter.addPhotoToGroup(selectedGroupId, photoFeatureItem.getPhotoInfo().getMd5());
                } else {
                    presenter.removePhotoFromGroup(selectedGroupId, photoFeatureItem.getPhotoInfo().getMd5());
                }
            }
        }, item, index, archiving).show();
    }

    @Override
    public void onGroupFinished() {
        progressContainer.setVisibility(View.GONE);
        finishedView.setVisibility(View.VISIBLE);
        // The identify tip comes back only when the avatar strip has at most one item.
        boolean canGroup = avatarAdapter.getItemCount() > 1;
        identifyTipView.setVisibility(canGroup ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onGroupInterrupted(int avatar) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        stringBuilder.append(AppUtils.getString(StringIds.groupInterruptMessage));
        // A fixed colour highlights characters 7–15 of the interruption message.
        stringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#1FD3E0")), 7, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ConfirmDialog.Builder builderDialog = new ConfirmDialog.Builder(this);
        builderDialog.setTitle(AppUtils.getFormattedString(StringIds.groupInterruptTitle, avatar));
        builderDialog.setMessage(stringBuilder);
        builderDialog.setPositiveButton(StringIds.groupInterruptConfirm, this::onInterruptConfirmed);
        builderDialog.setNegativeButton(StringIds.groupInterruptCancel, this::onInterruptCancelled);
        Dialog dialog = builderDialog.create();
        // The dialog cannot be cancelled by back or an outside touch, so one of the two buttons
        // must pick how finishGrouping is called.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void onInterruptConfirmed(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        showLoadingDialog(false);
        // The progress views are reset before the presenter resumes grouping with true.
        resetProgressViews();
        presenter.finishGrouping(true);
    }

    private void onInterruptCancelled(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        presenter.finishGrouping(false);
    }

    @Override
    public void onGroupSkipped() {
        // Does the same panel switch as onGroupFinished but leaves the identify tip as it is.
        progressContainer.setVisibility(View.GONE);
        finishedView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onGroupStarted() {
        // Placeholder texts show until the first onProgressChanged call with real numbers.
        progressTitleView.setText(StringIds.groupPreparing);
        remainingTimeView.setText(StringIds.groupPreparing);
        progressTotalView.setText("");
        progressCountView.setText("");
        progressContainer.setVisibility(View.VISIBLE);
        finishedView.setVisibility(View.GONE);
    }

    @Override
    public void onPhotoInfoInserted(PhotoInfo photoInfo) {
        // The list is kept newest first. For [header D, A (D 18:00), B (D 09:00), header D-1, C
        // (D-1 20:00)], inserting a photo at D 12:00 finds A as the newer photo (index 1) and goes
        // to position 2 between A and B. Inserting one at D-1 22:00 stops at B (index 2), matches
        // C's day and goes to position 4, just above C.
        PhotoFeatureItem item = new PhotoFeatureItem();
        item.setPhotoInfo(photoInfo);
        int index = -1;
        int anotherIndex = -1;
        long time = photoInfo.getTime();
        List<Object> items = photoAdapter.getItems();
        // Scan from the end: stop at the first photo newer than the inserted one,
        // remembering the earliest position of an older photo on the way
        for (int i = items.size() - 1; i >= 0; i--) {
            Object obj = items.get(i);
            if (!(obj instanceof PhotoFeatureItem)) {
                continue;
            }
            PhotoFeatureItem featureItem = (PhotoFeatureItem) obj;
            if (time < featureItem.getPhotoInfo().getTime()) {
                index = i;
                break;
            } else if (time > featureItem.getPhotoInfo().getTime()) {
                anotherIndex = i;
            }
        }
        // No newer photo was found. An empty list gets a header and the photo. Otherwise the photo
        // goes to the top, under the opening header if it shares that day, else under a new header.
        if (index == -1) {
            if (items.isEmpty()) {
                items.add(new GroupResultDateItem(time));
                items.add(item);
                photoAdapter.notifyDataSetChanged();
                return;
            } else {
                if (DateUtils2.isSameDay(((PhotoFeatureItem) items.get(1)).getTime(), time)) {
                    items.add(1, item);
                } else {
                    items.add(0, new GroupResultDateItem(time));
                    items.add(1, item);
                }
                photoAdapter.notifyDataSetChanged();
                return;
            }
        }
        PhotoFeatureItem item1 = (PhotoFeatureItem) items.get(index);
        // When no older photo was passed, the last row stands in as the older neighbour.
        if (anotherIndex == -1) {
            anotherIndex = items.size() - 1;
        }
        PhotoFeatureItem item2 = (PhotoFeatureItem) items.get(anotherIndex);
        boolean b1 = DateUtils2.isSameDay(item1.getTime(), time);
        boolean b2 = DateUtils2.isSameDay(item2.getTime(), time);
        // The photo joins the newer neighbour's day first, then the older neighbour's day. Failing
        // both, it starts a new day right after the newer neighbour.
        if (b1 || b2) {
            if (b1) {
                items.add(index + 1, item);
            } else {
                items.add(anotherIndex, item);
            }
        } else {
            items.add(index + 1, new GroupResultDateItem(time));
            items.add(index + 2, item);
        }
        photoAdapter.notifyDataSetChanged();
    }

    @Override
    public void onProgressChanged(int count, int total) {
        // 0 of 0 means grouping has not started counting yet, so the preparing placeholders are
        // shown.
        if (count == 0 && total == 0) {
            progressTitleView.setText(StringIds.groupPreparing);
            remainingTimeView.setText(StringIds.groupPreparing);
            progressTotalView.setText("");
            progressCountView.setText("");
            return;
        }
        progressTitleView.setText(AppUtils.getString(StringIds.groupingTitle));
        progressTotalView.setText(String.format(Locale.ENGLISH, "/%d", total));
        progressCountView.setText(String.valueOf(count));
        if (count < total) {
            // The estimate assumes two items per second, rounded down with a minimum of one
            // second. Zero hours or minutes are left out: 10 of 7500 gives 3745 s, shown as 1
            // hour, 12 minutes and 25 seconds. When count reaches total, the remaining text is
            // left as it was.
            int seconds = (int) ((total - count) / 2.0F);
            if (seconds == 0) {
                seconds = 1;
            }
            StringBuilder builder = new StringBuilder();
            builder.append(AppUtils.getString(StringIds.remainingTimePrefix));
            if (seconds >= 3600) {
                builder.append(seconds / 3600);
                builder.append(AppUtils.getString(StringIds.unitHour));
                seconds %= 3600;
            }
            if (seconds >= 60) {
                builder.append(seconds / 60);
                builder.append(AppUtils.getString(StringIds.unitMinute));
                seconds %= 60;
            }
            builder.append(seconds).append(AppUtils.getString(StringIds.unitSecond));
            remainingTimeView.setText(builder.toString());
        }
    }

    @Override
    public void onSelectPhotoChanged() {
        dismissLoadingDialog();
        // Every row is rebound with payload 2 to reflect the new selection, then the grid jumps to
        // the first selected photo.
        photoAdapter.notifyItemRangeChanged(0, photoAdapter.getItemCount(), 2);
        scrollToFirstMatch();
    }

    private void resetProgressViews() {
        // Shown before asking the presenter to start or resume grouping, and before onGroupStarted
        // or progress updates replace it.
        progressTitleView.setText(StringIds.groupRestartTitle);
        remainingTimeView.setText(StringIds.groupRestartHint);
        progressTotalView.setText("");
        progressCountView.setText("");
    }
}
