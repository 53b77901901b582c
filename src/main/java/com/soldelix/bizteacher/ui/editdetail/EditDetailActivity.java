/*
 * Shows a swipeable pager of photos and videos with a bottom sheet of details, and lets the user
 * switch to a full-screen mode, delete or share the current item, and move it into, out of or
 * between groups. Callers build the Intent with newIntent, which stashes the item list in
 * StashHolder; onInitView takes the list back and hands it to the presenter, whose results come
 * back through the EditDetailView callbacks such as onSingleImageComplete, onPutInGroupComplete
 * and onDeleteSuccess. The presenter's getSelectMode value acts as the index of the current page
 * and is read by nearly every handler. The pager's height follows the bottom sheet so the image
 * fills whatever space the sheet leaves.
 */
package com.soldelix.bizteacher.ui.editdetail;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.soldelix.bizgroup.dialog.ImageConfirmDialog;
import com.soldelix.bizgroup.share.ShareManager;
import com.soldelix.bizgroup.model.CheckAlbumItem;
import com.soldelix.bizgroup.model.FaceRelationItem;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.widget.DrawAvatarPhotoView;
import com.soldelix.bizgroup.widget.SingleImageItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.util.AppUtils;
import com.soldelix.memory.R;
import app.person.dialog.ChooseClassOrStudentDialog;
import app.person.dialog.GroupPickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Activity that pairs an EditDetailPresenter with three horizontal lists of FaceRelationItem
 * groups (A, B, C); at most one item across the three lists is selected at a time, and that choice
 * drives the action button. It also acts as the GroupSelectListener for the GroupPickerDialog
 * opened from the more-actions container.
 */
@NBSInstrumented
public class EditDetailActivity extends MvpActivity<EditDetailPresenter> implements EditDetailView, GroupPickerDialog.GroupSelectListener {

    /**
     * Bottom sheet peek height in dp for portrait or square photos; onSlide uses it as the fully
     * collapsed end of the sheet.
     */
    private static final int COLLAPSED_SHEET_HEIGHT = 176;
    /**
     * Sheet height in dp for landscape photos; onSlide uses it as the fully expanded end of the
     * sheet.
     */
    private static final int EXPANDED_SHEET_HEIGHT = 456;

    /**
     * Public field kept for the NBS tracing calls made in the lifecycle overrides below.
     */
    public NBSTraceUnit _nbs_trace;
    private View bottomSheetPanel;
    private View contentDivider;
    private TextView stateText;
    private TextView stateLabelText;
    private TextView dateText;
    private TextView sizeText;
    private TextView tabFaceLabel;
    private TextView tabGroupLabel;
    private BottomSheetBehavior bottomSheet;
    private ConstraintLayout headerLayout;
    private ViewPager2 imagePager;
    private TextView faceCountText;
    private TextView groupStatusText;
    private EditDetailImageAdapter imageAdapter;
    private LinearLayout tabTwoContainer;
    private TextView groupATitle;
    private RecyclerView groupARecycler;
    private TextView groupBTitle;
    private RecyclerView groupBRecycler;
    private TextView groupCTitle;
    private RecyclerView groupCRecycler;
    private TextView actionHintText;
    private TextView actionButton;
    private EditCanPutAdapter groupCAdapter;
    private EditCanPutAdapter groupAAdapter;
    private EditCanPutAdapter groupBAdapter;
    private View groupADivider;
    private View groupBDivider;
    private View groupCDivider;
    /**
     * Sheet height in dp chosen for the current photo, either COLLAPSED_SHEET_HEIGHT or
     * EXPANDED_SHEET_HEIGHT.
     */
    private int sheetPeekHeight;
    /**
     * Pager height in pixels outside full-screen mode; onSlide, the face callback and
     * refreshPageState all read or rewrite it, so it must be recomputed whenever the sheet height
     * changes.
     */
    private int imageAreaHeight;
    /**
     * Group id from the "group_id" extra, -1 when absent; onPutInGroupComplete uses it to
     * preselect the matching group item, and bindPhotoInfo shows group status only when it is
     * above 0.
     */
    private int currentGroupId;
    private TextView emptyHintView;
    private ConstraintLayout moreActionContainer;
    /**
     * Photo view of the page that last reported a face selection; it stays null until the
     * adapter's first onFaceSelected call, so every use checks for null.
     */
    private DrawAvatarPhotoView photoView;
    private TextView extraTextOne;
    private TextView extraTextTwo;
    /**
     * 0 when nothing in lists A or B is selected, 1 for a selection in list A, 2 for one in list
     * B; a selection in list C also leaves it at 0.
     */
    private int selectedGroupIndex;

    @Override
    protected EditDetailPresenter onCreatePresenter() {
        return new EditDetailPresenter(this);
    }

    /**
     * Wires up the listeners and adapters, then loads the stashed items. It uses imagePager,
     * bottomSheet and the other views, so it depends on onInitData having already assigned them.
     */
    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        showRightImage(true, R.drawable.ic_delete);
        sheetPeekHeight = COLLAPSED_SHEET_HEIGHT;
        // Screen height minus status bar minus the collapsed sheet; for example, a 2340 px screen
        // with a 72 px status bar, where dpToPx(176) gives 528, leaves 1740 px for the pager.
        imageAreaHeight = AppUtils.getScreenHeight() - AppUtils.getStatusBarHeight() - AppUtils
                .dpToPx(sheetPeekHeight);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) imagePager.getLayoutParams();
        params.height = imageAreaHeight;
        imagePager.setLayoutParams(params);

        // The sheet's slide offset drives the pager height, so the image shrinks as the sheet
        // rises.
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) imagePager
                        .getLayoutParams();
                // The sheet height is interpolated between the two constants by the slide offset:
                // at 0.5 it is 176 + (int)(0.5 * 280) = 316 dp, and at 1.0 it is 456 dp. The pager
                // gets whatever height is left.
                imageAreaHeight = AppUtils.getScreenHeight() - AppUtils.getStatusBarHeight() - AppUtils
                        .dpToPx(COLLAPSED_SHEET_HEIGHT + (int) (slideOffset * (EXPANDED_SHEET_HEIGHT
                                - COLLAPSED_SHEET_HEIGHT)));
                params.height = imageAreaHeight;
                imagePager.setLayoutParams(params);
                // Only type 1 items (the type onMediaTypeChanged treats as video) get a new max
                // height on each slide, and only when the current index is within the data.
                // Payload 1 rebinds just that page.
                if (presenter.getSelectMode() < imageAdapter.getData().size()
                        && imageAdapter.getData().get(presenter.getSelectMode()).getPhotoInfo().getType() == 1) {
                    imageAdapter.setMaxHeight(imageAreaHeight);
                    imageAdapter.notifyItemChanged(presenter.getSelectMode(), 1);
                }
            }
        });

        tabFaceLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFaceTabClick(v);
            }
        });
        tabGroupLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGroupTabClick(v);
            }
        });

        imageAdapter = new EditDetailImageAdapter(new ArrayList<>());
        // The adapter reports face selections and media type changes back here. Sheet sizing and
        // classification run only when the page is not in full-screen edit mode.
        imageAdapter.setListener(new EditDetailImageAdapter.FaceSelectListener() {
            @Override
            public void onFaceSelected(List<FaceRelationItem> faceRelationItems,
                    DrawAvatarPhotoView photoView, int position, int key) {
                // The reported view is kept so the group-list clicks and refreshPageState can
                // later drive its selection.
                EditDetailActivity.this.photoView = photoView;
                // A copy of the list is handed over, so later changes to the adapter's list do not
                // reach the presenter's copy.
                presenter.setFaceItems(new ArrayList<>(faceRelationItems));
                if (!CollectionUtils.isEmpty(imageAdapter.getData()) && !presenter.isEditable()) {
                    PhotoInfo photoInfo = imageAdapter.getData().get(position).getPhotoInfo();
                    if (photoInfo != null) {
                        // Landscape photos leave more room for the sheet
                        if (photoInfo.getWidth() == 0 && photoInfo.getHeight() == 0) {
                            // When PhotoInfo has no stored dimensions, the file itself is measured
                            // into sizeArray as {width, height}. A square image is not wider than
                            // it is tall, so it falls to the collapsed height.
                            int[] sizeArray = new int[2];
                            MediaUtils.getImageSize(photoInfo.getPath(), sizeArray);
                            if (sizeArray[0] > sizeArray[1]) {
                                sheetPeekHeight = EXPANDED_SHEET_HEIGHT;
                            } else {
                                sheetPeekHeight = COLLAPSED_SHEET_HEIGHT;
                            }
                        } else {
                            if (photoInfo.getWidth() > photoInfo.getHeight()) {
                                sheetPeekHeight = EXPANDED_SHEET_HEIGHT;
                            } else {
                                sheetPeekHeight = COLLAPSED_SHEET_HEIGHT;
                            }
                        }
                        // The sheet state is set to match the chosen height, and the pager height
                        // is then recomputed from the same value, so the two stay in step.
                        if (sheetPeekHeight == COLLAPSED_SHEET_HEIGHT) {
                            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        } else {
                            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                        imageAreaHeight = AppUtils.getScreenHeight() - AppUtils.getStatusBarHeight() - AppUtils
                                .dpToPx(sheetPeekHeight);
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) imagePager
                                .getLayoutParams();
                        params.height = imageAreaHeight;
                        imagePager.setLayoutParams(params);
                    }
                    // When the photo has no md5, the photo view's photoKey is stored as its md5
                    // first, so classifyPhotoAsync always receives the key the view is drawing.
                    if (position >= 0 && photoInfo != null) {
                        if (TextUtils.isEmpty(photoInfo.getMd5()) && photoView != null) {
                            photoInfo.setMd5(photoView.photoKey);
                        }
                        presenter.classifyPhotoAsync(photoInfo.getMd5());
                    }
                }
            }

            // A switch to video forces edit mode off and refreshes the layout, so videos are never
            // shown in full-screen edit mode.
            @Override
            public void onMediaTypeChanged(int type) {
                boolean isVideo = type == 1;
                if (isVideo) {
                    presenter.setEditable(false);
                    refreshPageState();
                }
            }
        });
        // Any child click on a page toggles full-screen edit mode.
        imageAdapter.setOnItemChildClickListener(
                (BaseQuickAdapter adapter, View view, int position)
                        -> onImageChildClick(adapter, view, position));
        imagePager.setAdapter(imageAdapter);
        imagePager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                NBSActionInstrumentation.onPageSelectedEnter(position, this);
                super.onPageSelected(position);
                // Selection work waits 200 ms after a page change, then binds the details and
                // rebinds the page with payload 2; a quick swipe therefore queues one call per
                // page passed.
                imagePager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        selectPhoto(position);
                        imageAdapter.notifyItemChanged(position, 2);
                    }
                }, 200);
                NBSActionInstrumentation.onPageSelectedExit();
            }
        });

        // Lists A, B and C each use a horizontal layout and their own click handler; the handlers
        // keep the single-selection rule across the three lists.
        groupCRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,
                false));
        groupCAdapter = new EditCanPutAdapter(new ArrayList<>());
        groupCAdapter.setOnItemChildClickListener(
                (BaseQuickAdapter adapter, View view, int position)
                        -> onGroupCItemClick(adapter, view, position));
        groupCRecycler.setAdapter(groupCAdapter);

        groupARecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,
                false));
        groupAAdapter = new EditCanPutAdapter(new ArrayList<>());
        groupAAdapter.setOnItemChildClickListener(
                (BaseQuickAdapter adapter, View view, int position)
                        -> onGroupAItemClick(adapter, view, position));
        groupARecycler.setAdapter(groupAAdapter);

        groupBRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,
                false));
        groupBAdapter = new EditCanPutAdapter(new ArrayList<>());
        groupBAdapter.setOnItemChildClickListener(
                (BaseQuickAdapter adapter, View view, int position)
                        -> onGroupBItemClick(adapter, view, position));
        groupBRecycler.setAdapter(groupBAdapter);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionButtonClick(v);
            }
        });
        moreActionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMoreClick(v);
            }
        });

        // Items come from the stash filled by newIntent. If the stash is empty, nothing is loaded
        // and the pager stays empty.
        List<PhotoFeatureItem> photoFeatureItems = StashHolder.takeItems();
        if (!CollectionUtils.isEmpty(photoFeatureItems)) {
            showLoadingDialog();
            // The share shortcut is bound to the item at the start index only, so it keeps sharing
            // that item after the user pages away.
            addPhotoShortcut(photoFeatureItems.get(getIntent().getIntExtra("index", 0)));
            presenter.reloadGroups();
            presenter.setSelectMode(getIntent().getIntExtra("index", 0));
            // Stored before convertFeatures runs, because onPutInGroupComplete and bindPhotoInfo
            // read it when the results arrive.
            currentGroupId = getIntent().getIntExtra("group_id", -1);
            // The title shows a one-based position: index 2 of 5 items gives the values 3 and 5.
            setToolbarTitle(AppUtils.getFormattedString(R.string.photo_p_s_s, presenter.getSelectMode() + 1,
                    photoFeatureItems.size()));
            presenter.convertFeatures(photoFeatureItems);
        }
    }

    /**
     * Inflates the layout and finds every view. bottomSheet comes from the panel found just before
     * it, so the panel must be looked up first.
     */
    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(R.layout.activity_edit_detail);
        initToolbar();
        bottomSheetPanel = findViewById(R.id.group_tab_panel);
        contentDivider = findViewById(R.id.divider_1);
        tabFaceLabel = findViewById(R.id.tab_one_text);
        tabGroupLabel = findViewById(R.id.tab_two_text);
        stateText = findViewById(R.id.tab_three_text);
        stateLabelText = findViewById(R.id.state_text);
        dateText = findViewById(R.id.tab_four_text);
        sizeText = findViewById(R.id.size_text);
        bottomSheet = BottomSheetBehavior.from(bottomSheetPanel);
        headerLayout = findViewById(R.id.badge_container);
        imagePager = findViewById(R.id.vp_pager);
        faceCountText = findViewById(R.id.bubble_text_view);
        groupStatusText = findViewById(R.id.header_dot);
        tabTwoContainer = findViewById(R.id.tab_double_container);
        groupATitle = findViewById(R.id.group_a_title);
        groupARecycler = findViewById(R.id.group_a_recycler);
        groupBTitle = findViewById(R.id.group_b_title);
        groupBRecycler = findViewById(R.id.group_b_recycler);
        groupCTitle = findViewById(R.id.group_c_title);
        groupCRecycler = findViewById(R.id.group_c_recycler);
        actionHintText = findViewById(R.id.move_post);
        actionButton = findViewById(R.id.go_put_a_child);
        groupADivider = findViewById(R.id.divider_2);
        groupBDivider = findViewById(R.id.divider_3);
        groupCDivider = findViewById(R.id.divider_4);
        moreActionContainer = findViewById(R.id.bottom_navigation);
        emptyHintView = findViewById(R.id.bubble_tip_text_view);
        extraTextOne = findViewById(R.id.placeholder_tip_0);
        extraTextTwo = findViewById(R.id.placeholder_tip_1);
    }

    /**
     * Applies the presenter's edit flag. Edit mode hides the toolbar and sheet, turns the header
     * black and makes the pager fill the screen; leaving it restores imageAreaHeight.
     */
    private void refreshPageState() {
        imageAdapter.setSelectable(presenter.isEditable());
        if (photoView != null) {
            photoView.setFull(presenter.isEditable());
            if (presenter.isEditable()) {
                // Entering edit mode clears any highlighted face item on the photo view.
                photoView.selectItem(null);
            }
        }
        toolbar.setVisibility(presenter.isEditable() ? View.GONE : View.VISIBLE);
        bottomSheetPanel.setVisibility(presenter.isEditable() ? View.GONE : View.VISIBLE);
        // The action button and hint are hidden in both modes; they reappear only when
        // refreshGroupTabs finds a selection in list A or B.
        actionButton.setVisibility(View.GONE);
        actionHintText.setVisibility(View.GONE);
        headerLayout.setBackgroundColor(AppUtils.getColor(
                presenter.isEditable() ? R.color.black : R.color.white));
        ViewGroup.MarginLayoutParams pagerParams = (ViewGroup.MarginLayoutParams) imagePager
                .getLayoutParams();
        pagerParams.height = presenter.isEditable() ? AppUtils.getScreenHeight() : imageAreaHeight;
        imagePager.setLayoutParams(pagerParams);
    }

    /**
     * true shows the tab-one container and hides the divider. The group status line stays visible
     * in both tabs whenever a group id of 0 or more was passed, and otherwise shows only on tab
     * two.
     */
    private void switchTab(boolean isTab1) {
        if (currentGroupId >= 0) {
            groupStatusText.setVisibility(View.VISIBLE);
        } else {
            groupStatusText.setVisibility(isTab1 ? View.GONE : View.VISIBLE);
        }
        contentDivider.setVisibility(isTab1 ? View.GONE : View.VISIBLE);
        tabTwoContainer.setVisibility(isTab1 ? View.VISIBLE : View.GONE);
        tabFaceLabel.setTextColor(AppUtils.getColor(isTab1 ? R.color.black : R.color.text_meta));
        tabGroupLabel.setTextColor(AppUtils.getColor(isTab1 ? R.color.text_meta : R.color.black));
    }

    private void onFaceTabClick(View view) {
        switchTab(true);
    }

    private void onGroupTabClick(View view) {
        switchTab(false);
    }

    /**
     * Each tap on a page flips between full-screen edit mode and the normal layout.
     */
    private void onImageChildClick(BaseQuickAdapter adapter, View view, int position) {
        presenter.setEditable(!presenter.isEditable());
        refreshPageState();
    }

    private void applySelectedAvatarItem(FaceRelationItem item) {
        if (photoView != null) {
            photoView.selectItem(item);
        }
    }

    /**
     * The index is stored in the presenter before the range check, so an index past the end still
     * becomes the current one while nothing is bound.
     */
    private void selectPhoto(int position) {
        presenter.setSelectMode(position);
        if (position >= imageAdapter.getData().size()) {
            return;
        }
        bindPhotoInfo(imageAdapter.getData().get(position));
        // The page's max height follows the mode: full screen in edit mode, otherwise the space
        // above the sheet.
        imageAdapter.setMaxHeight(presenter.isEditable() ? AppUtils.getScreenHeight() : imageAreaHeight);
        setToolbarTitle(AppUtils.getFormattedString(R.string.photo_p_s_s, position + 1, imageAdapter
                .getData().size()));
    }

    /**
     * Fills the detail texts for one item and returns early when it has no PhotoInfo. States 0, 1
     * and 2 map to their string labels, and any other value leaves the label empty.
     */
    private void bindPhotoInfo(SingleImageItem item) {
        PhotoInfo photoInfo = item.getPhotoInfo();
        if (photoInfo == null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(photoInfo.getTime());
        String stateLabel = "";
        switch (photoInfo.getState()) {
            case 0:
                stateLabel = getString(R.string.photo_delete);
                break;
            case 1:
                stateLabel = getString(R.string.photo_to_be_classified);
                break;
            case 2:
                stateLabel = getString(R.string.photo_classified);
                break;
            default:
                break;
        }
        stateText.setText(stateLabel);
        // With no group passed (id -1 or 0), every group and publish line is hidden. Otherwise
        // publish type 1, type 0 and any other value each select their own icon, text color and
        // label.
        if (currentGroupId <= 0) {
            groupStatusText.setVisibility(View.GONE);
            extraTextTwo.setVisibility(View.GONE);
            extraTextOne.setVisibility(View.GONE);
            faceCountText.setVisibility(View.GONE);
            stateLabelText.setVisibility(View.GONE);
        } else {
            faceCountText.setText(presenter.getGroupName(currentGroupId));
            Drawable drawable;
            String publishLabel;
            if (item.getPublishType() == 1) {
                drawable = AppUtils.getDrawable(R.drawable.ic_state_hidden);
                publishLabel = AppUtils.getString(R.string.share_manage_hidden);
                stateLabelText.setTextColor(AppUtils.getColor(R.color.state_green));
            } else if (item.getPublishType() == 0) {
                drawable = AppUtils.getDrawable(R.drawable.ic_state_shared);
                publishLabel = AppUtils.getString(R.string.share_teacher_view_shared);
                stateLabelText.setTextColor(AppUtils.getColor(R.color.text_inverse));
            } else {
                drawable = AppUtils.getDrawable(R.drawable.ic_state_unpublished);
                stateLabelText.setTextColor(AppUtils.getColor(R.color.state_red));
                publishLabel = AppUtils.getString(R.string.un_publish);
            }
            // A drawable needs bounds before setCompoundDrawables will draw it, so the icon's
            // minimum size is used.
            if (drawable != null) {
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable
                        .getMinimumHeight());
                groupStatusText.setCompoundDrawables(drawable, null, null, null);
            }
            stateLabelText.setText(publishLabel);
            groupStatusText.setText(
                    AppUtils.getFormattedString(R.string.classified_being,
                            presenter.getGroupName(currentGroupId), publishLabel));
        }
        // Calendar months are zero-based, so 1 is added; a time in March gives month 3.
        dateText.setText(getString(R.string.photo_year_month_day, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)));
        // Produces text such as "1080*1920" followed by the size from Formatter.formatFileSize;
        // Locale.ENGLISH keeps the digits ASCII in every locale.
        sizeText.setText(String.format(Locale.ENGLISH, "%d*%d %s", photoInfo.getWidth(), photoInfo
                        .getHeight(),
                Formatter.formatFileSize(this, photoInfo.getSize())));
    }

    /**
     * Selects the tapped item in list C, shows it on the photo and clears lists A and B, so only
     * one item is selected across the three lists. The A and B handlers below follow the same
     * pattern.
     */
    private void onGroupCItemClick(BaseQuickAdapter adapter, View view, int position) {
        groupCAdapter.setSelectedPosition(position);
        applySelectedAvatarItem(groupCAdapter.getItem(position));
        groupAAdapter.setSelectedPosition(-1);
        groupBAdapter.setSelectedPosition(-1);
        refreshGroupTabs();
    }

    private void onGroupAItemClick(BaseQuickAdapter adapter, View view, int position) {
        groupAAdapter.setSelectedPosition(position);
        applySelectedAvatarItem(groupAAdapter.getItem(position));
        groupCAdapter.setSelectedPosition(-1);
        groupBAdapter.setSelectedPosition(-1);
        refreshGroupTabs();
    }

    private void onGroupBItemClick(BaseQuickAdapter adapter, View view, int position) {
        groupBAdapter.setSelectedPosition(position);
        applySelectedAvatarItem(groupBAdapter.getItem(position));
        groupAAdapter.setSelectedPosition(-1);
        groupCAdapter.setSelectedPosition(-1);
        refreshGroupTabs();
    }

    /**
     * Works out which list holds the selection and rebinds every item in all three lists with the
     * "status" payload, so old highlights clear as well. Then it shows the remove or move action
     * for list A or B, or hides both for list C or no selection.
     */
    private void refreshGroupTabs() {
        // If both A and B held a selection, B would win because it is checked last; the click
        // handlers keep that from happening.
        selectedGroupIndex = 0;
        if (groupAAdapter.getSelectedPosition() >= 0) {
            selectedGroupIndex = 1;
        }
        if (groupBAdapter.getSelectedPosition() >= 0) {
            selectedGroupIndex = 2;
        }
        for (int i = 0; i < groupAAdapter.getData().size(); i++) {
            groupAAdapter.notifyItemChanged(i, "status");
        }
        for (int i = 0; i < groupBAdapter.getData().size(); i++) {
            groupBAdapter.notifyItemChanged(i, "status");
        }
        for (int i = 0; i < groupCAdapter.getData().size(); i++) {
            groupCAdapter.notifyItemChanged(i, "status");
        }
        int visibility = View.GONE;
        String hintText = "";
        String buttonText = "";
        switch (selectedGroupIndex) {
            case 1:
                hintText = AppUtils.getString(R.string.move_from_tips);
                buttonText = AppUtils.getString(R.string.remove_from);
                visibility = View.VISIBLE;
                break;
            case 2:
                hintText = AppUtils.getString(R.string.move_to_tips);
                buttonText = AppUtils.getString(R.string.move_to);
                visibility = View.VISIBLE;
                break;
            default:
                break;
        }
        actionHintText.setVisibility(visibility);
        actionButton.setVisibility(visibility);
        actionHintText.setText(hintText);
        actionButton.setText(buttonText);
    }

    /**
     * Opens the class-or-student picker for the group of the selected list B item. Nothing opens
     * when the selection is missing or the item is null.
     */
    private void showGroupPicker() {
        int selectedPosition = groupBAdapter.getSelectedPosition();
        if (selectedPosition < 0) {
            return;
        }
        if (selectedPosition < groupBAdapter.getData().size()
                && groupBAdapter.getData().get(selectedPosition) != null) {
            ChooseClassOrStudentDialog dialog = ChooseClassOrStudentDialog.newInstance(
                    groupBAdapter.getData().get(selectedPosition).getGroupId());
            // A successful move toasts and rebinds the current page through onMoveSuccess.
            dialog.setCallback(() -> onMoveSuccess());
            dialog.showIn(getSupportFragmentManager(), "");
        }
    }

    /**
     * Routes the single action button by selectedGroupIndex: 1 confirms removal from the selected
     * list A group, 2 opens the picker for list B.
     */
    private void onActionButtonClick(View view) {
        if (selectedGroupIndex == 1) {
            int selectedPosition = groupAAdapter.getSelectedPosition();
            if (selectedPosition >= 0) {
                showMoveToGroupDialog(selectedPosition);
            }
        } else if (selectedGroupIndex == 2) {
            showGroupPicker();
        }
    }

    /**
     * Asks for confirmation before removing the current photo from the group item at index in list
     * A. A null item opens no dialog.
     */
    private void showMoveToGroupDialog(int index) {
        FaceRelationItem item = groupAAdapter.getData().get(index);
        if (item == null) {
            return;
        }
        ImageConfirmDialog dialog = new ImageConfirmDialog(this);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setListener(new ImageConfirmDialog.OnImageConfirmListener() {
            @Override
            public void onConfirm(boolean dontShowAgain) {
                // The current index is rechecked when the user confirms, since the pager data may
                // have changed while the dialog was open; when it is out of range, no loading
                // dialog is shown and nothing is removed.
                if (presenter.getSelectMode() < imageAdapter.getData().size()) {
                    showLoadingDialog();
                    SingleImageItem photo = imageAdapter.getData().get(presenter.getSelectMode());
                    if (photo != null) {
                        presenter.removePhotoFromGroupAsync(photo.getPhotoInfo(), item);
                    }
                }
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show();
        dialog.setFooterText(AppUtils.getFormattedString(R.string.move_to_warn, item.getName()));
        // The item's bitmap is shown when it has one; otherwise its path is passed instead.
        dialog.showImage(item.getBitmap() == null ? item.getPath() : item.getBitmap());
    }

    /**
     * Builds the launch Intent. The list goes through StashHolder instead of the Intent extras, so
     * it must be read back by onInitView in the started activity; only the index and group id
     * travel as extras.
     */
    public static Intent newIntent(Context context, List<PhotoFeatureItem> items, int index, int groupId) {
        StashHolder.stashItems(items);
        Intent intent = new Intent(context, EditDetailActivity.class);
        intent.putExtra("index", index);
        intent.putExtra("group_id", groupId);
        return intent;
    }

    /**
     * The picker receives the presenter's groupIds and reports back through onSelectGroup.
     */
    private void onMoreClick(View view) {
        new GroupPickerDialog(this, this, presenter.groupIds).show();
    }

    private void openPhotoPreview(PhotoFeatureItem item, View view) {
        List<PhotoFeatureItem> items = new ArrayList<>();
        items.add(item);
        if (items.size() > 1) {
            PhotoInfo photoInfo = items.get(0).getPhotoInfo();
            PhotoInfo photoInfo2 = items.get(1).getPhotoInfo();
            if (photoInfo.getType() == 1 && photoInfo2.getType() == 1) {
                ToastHelper.getInstance().showShortToast(this, R.string.can_share_one_video);
                return;
            }
            for (PhotoFeatureItem photoFeatureItem : items) {
                if (photoInfo.getType() != photoFeatureItem.getPhotoInfo().getType()) {
                    ToastHelper.getInstance().showShortToast(this, R.string.can_not_share_video);
                    return;
                }
            }
        }
        // Type 0 items go to the image share flow, and every other type goes to the video share
        // flow.
        if (items.get(0).getPhotoInfo().getType() == 0) {
            ShareManager.getInstance().shareImages(this, items);
        } else {
            ShareManager.getInstance().shareVideos(this, items);
        }
    }

    /**
     * The loading dialog shown here is left up when refreshCurrentImage rebinds the page, and it
     * is dismissed only if the index is out of range.
     */
    private void onMoveSuccess() {
        showLoadingDialog();
        ToastHelper.getInstance().showShortToast(this, R.string.move_success);
        refreshCurrentImage(true);
    }

    /**
     * Adds a share icon at the end of the toolbar, 15 dp from the edge, only when the toolbar
     * exists; tapping it shares the given item.
     */
    private void addPhotoShortcut(PhotoFeatureItem item) {
        if (toolbar != null) {
            ImageView addButton = new ImageView(this);
            addButton.setBackgroundResource(R.drawable.ic_share);
            Toolbar.LayoutParams toolbarParams = new Toolbar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            toolbarParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
            toolbarParams.setMarginEnd(AppUtils.dpToPx(15.0F));
            addButton.setPadding(5, 5, 5, 5);
            toolbar.addView(addButton, toolbarParams);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPhotoPreview(item, v);
                }
            });
        }
    }

    /**
     * Delete action from the toolbar's right icon. Accounts of type 1 get a tip toast and cannot
     * delete; otherwise the current item goes through the confirm dialog.
     */
    @Override
    protected void onRightImageAction(View view) {
        super.onRightImageAction(view);
        if (DataCenter.getInstance().getAccount().getType() == 1) {
            ToastHelper.getInstance().showShortToast(this, R.string.parent_delete_photo_tips);
            return;
        }
        int position = presenter.getSelectMode();
        if (position < imageAdapter.getData().size()) {
            SingleImageItem singleImageItem = imageAdapter.getData().get(position);
            if (singleImageItem != null) {
                if (singleImageItem.getPhotoInfo().getState() == 1) {
                    ToastHelper.getInstance().showShortToast(this, R.string.delete_photo_success);
                } else {
                    showConfirmDialog(singleImageItem.getPhotoInfo());
                }
            }
        }
    }

    /**
     * On confirm, the photo's current state is passed along with the delete request, and
     * onDeleteSuccess later branches on a state value.
     */
    private void showConfirmDialog(PhotoInfo photoInfo) {
        ImageConfirmDialog dialog = new ImageConfirmDialog(this);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setListener(new ImageConfirmDialog.OnImageConfirmListener() {
            @Override
            public void onConfirm(boolean dontShowAgain) {
                showLoadingDialog();
                presenter.deletePhoto(photoInfo, EditDetailActivity.this, photoInfo.getState());
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show();
        dialog.setFooterText(AppUtils.getString(R.string.delete_image_warn));
        dialog.setDescription(AppUtils.getString(R.string.remove_photo_tip));
    }

    /**
     * Closes the activity directly with finish, without the base back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Called by GroupPickerDialog with the chosen albums. The loading dialog is shown before the
     * range check, so an index past the data leaves it showing with no request sent.
     */
    @Override
    public void onSelectGroup(List<CheckAlbumItem> items) {
        showLoadingDialog();
        if (presenter.getSelectMode() < imageAdapter.getData().size()) {
            SingleImageItem singleImageItem = imageAdapter.getData().get(presenter.getSelectMode());
            if (singleImageItem != null) {
                presenter.submitPutInGroup(items, singleImageItem.getPhotoInfo());
            } else {
                onActionSuccess(false);
            }
        }
    }

    /**
     * Rebuilds the three group lists from the presenter's results. Each empty or null list hides
     * its title, recycler and divider, and the empty hint shows only when all three are empty.
     */
    @Override
    public void onPutInGroupComplete(List<FaceRelationItem> groupA, List<FaceRelationItem> groupB,
            List<FaceRelationItem> groupC) {
        if (CollectionUtils.isEmpty(groupA)) {
            groupARecycler.setVisibility(View.GONE);
            groupATitle.setVisibility(View.GONE);
            groupADivider.setVisibility(View.GONE);
        } else {
            groupADivider.setVisibility(View.VISIBLE);
            groupARecycler.setVisibility(View.VISIBLE);
            groupATitle.setVisibility(View.VISIBLE);
        }
        if (CollectionUtils.isEmpty(groupB)) {
            groupBRecycler.setVisibility(View.GONE);
            groupBTitle.setVisibility(View.GONE);
            groupBDivider.setVisibility(View.GONE);
        } else {
            groupBDivider.setVisibility(View.VISIBLE);
            groupBRecycler.setVisibility(View.VISIBLE);
            groupBTitle.setVisibility(View.VISIBLE);
        }
        if (CollectionUtils.isEmpty(groupC)) {
            groupCRecycler.setVisibility(View.GONE);
            groupCTitle.setVisibility(View.GONE);
            groupCDivider.setVisibility(View.GONE);
        } else {
            groupCDivider.setVisibility(View.VISIBLE);
            groupCRecycler.setVisibility(View.VISIBLE);
            groupCTitle.setVisibility(View.VISIBLE);
        }
        if (CollectionUtils.isEmpty(groupB) && CollectionUtils.isEmpty(groupC)
                && CollectionUtils.isEmpty(groupA)) {
            emptyHintView.setVisibility(View.VISIBLE);
        } else {
            emptyHintView.setVisibility(View.GONE);
        }
        // Selections are cleared before the new data goes in, so no old position points into the
        // new lists.
        groupAAdapter.setSelectedPosition(-1);
        groupBAdapter.setSelectedPosition(-1);
        groupCAdapter.setSelectedPosition(-1);
        groupBAdapter.setNewData(groupB);
        groupCAdapter.setNewData(groupC);
        groupAAdapter.setNewData(groupA);
        // The search stops at the first match. Only a match in list A also selects that item in
        // its adapter; a match in B or C only highlights it on the photo. With no match at all,
        // the photo's current highlight is left unchanged.
        if (currentGroupId != -1) {
            // Highlight the current group, searching the lists in order
            boolean matched = false;
            for (int i = 0; i < groupA.size(); i++) {
                FaceRelationItem item = groupA.get(i);
                if (item.getGroupId() == currentGroupId) {
                    groupAAdapter.setSelectedPosition(i);
                    applyAvatarItem(item);
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                for (FaceRelationItem item : groupB) {
                    if (item.getGroupId() == currentGroupId) {
                        applyAvatarItem(item);
                        matched = true;
                        break;
                    }
                }
            }
            if (!matched) {
                for (FaceRelationItem item : groupC) {
                    if (item.getGroupId() == currentGroupId) {
                        applyAvatarItem(item);
                        break;
                    }
                }
            }
        } else {
            // With no group id, any highlight on the photo is cleared.
            applyAvatarItem(null);
        }
        // Shows or hides the action button to match the selections set above, and then closes the
        // loading dialog opened by the request.
        refreshGroupTabs();
        dismissLoadingDialog();
    }

    /**
     * Same effect as applySelectedAvatarItem: forwards the item, or null, to the current photo
     * view when there is one.
     */
    private void applyAvatarItem(FaceRelationItem item) {
        if (photoView != null) {
            photoView.selectItem(item);
        }
    }

    /**
     * Loads the converted items and rebinds the details for the current index. The adapter data is
     * replaced only when that index lies within the new list; for 5 items and index 2 it binds
     * item 2 and jumps there without animation.
     */
    @Override
    public void onSingleImageComplete(List<SingleImageItem> items) {
        // The group lists are reloaded on every call, even when the index is out of range and the
        // pager data is left as it was.
        presenter.reloadGroups();
        for (int i = 0; i < items.size(); i++) {
            if (i == presenter.getSelectMode()) {
                imageAdapter.setNewData(items);
                bindPhotoInfo(items.get(i));
                imagePager.setCurrentItem(i, false);
                break;
            }
        }
    }

    /**
     * On failure or an out-of-range index, only the loading dialog is dismissed. Otherwise the
     * current page is rebound with payload 2 and the dialog is left for later work to close.
     */
    private void refreshCurrentImage(boolean isSuccess) {
        if (!isSuccess || presenter.getSelectMode() >= imageAdapter.getData().size()) {
            dismissLoadingDialog();
        } else {
            imageAdapter.notifyItemChanged(presenter.getSelectMode(), 2);
        }
    }

    /**
     * Result of adding the photo to groups: a success or failure toast, then the same page refresh
     * as a move.
     */
    @Override
    public void onActionSuccess(boolean isSuccess) {
        ToastHelper.getInstance().showShortToast(this,
                isSuccess ? R.string.add_success_post : R.string.put_failed);
        refreshCurrentImage(isSuccess);
    }

    /**
     * Finds the first page whose PhotoInfo equals the changed one, makes it current and rebinds
     * it; when nothing matches, nothing changes.
     */
    @Override
    public void onPhotoChange(PhotoInfo photoInfo) {
        for (int i = 0; i < imageAdapter.getData().size(); i++) {
            if (photoInfo.equals(imageAdapter.getData().get(i).getPhotoInfo())) {
                selectPhoto(i);
                imageAdapter.notifyItemChanged(i, 2);
                break;
            }
        }
    }

    @Override
    public void onRemoveSuccess(boolean isSuccess) {
        ToastHelper.getInstance().showShortToast(this,
                isSuccess ? R.string.remove_groups_post : R.string.remove_groups_failed);
        refreshCurrentImage(isSuccess);
    }

    /**
     * Result of a delete. State 2 keeps the item in place and only rebinds it; any other state
     * removes it from the list.
     */
    @Override
    public void onDeleteSuccess(boolean isSuccess, int state) {
        dismissLoadingDialog();
        if (isSuccess) {
            if (state == 2) {
                ToastHelper.getInstance().showShortToast(this, R.string.delete_photo_success);
                // The pending-bind flag is set before the range change so the adapter rebinds the
                // affected pages fully.
                imageAdapter.setPendingBind(true);
                imageAdapter.notifyItemRangeChanged(presenter.getSelectMode(), 1);
                selectPhoto(presenter.getSelectMode());
            } else {
                ToastHelper.getInstance().showShortToast(this, R.string.delete_success);
                // The item is removed from the adapter's own list, so notifyItemRemoved below must
                // use the same index, which is still the presenter's current one.
                imageAdapter.getData().remove(presenter.getSelectMode());
                int count = imageAdapter.getData().size();
                // Removing the last remaining item closes the screen, since there is nothing left
                // to show.
                if (count == 0) {
                    finish();
                    return;
                }
                // Stays on the same index unless the removed item was the last one. With 3 items
                // and index 2 removed, count is 2 and the new position is 1; with index 1 removed,
                // position stays 1.
                int position = presenter.getSelectMode() < count ? presenter.getSelectMode()
                        : presenter.getSelectMode() - 1;
                imageAdapter.notifyItemRemoved(presenter.getSelectMode());
                imageAdapter.setPendingBind(true);
                // Rebinds every page from the removed index to the end; when the last item was
                // removed, that range is empty.
                imageAdapter.notifyItemRangeChanged(presenter.getSelectMode(), count - presenter.getSelectMode());
                selectPhoto(position);
            }
        } else {
            ToastHelper.getInstance().showShortToast(this,
                    state == 1 ? R.string.delete_photo_success : R.string.delete_fail);
        }
    }

    /**
     * NBS tracing starts before super.onCreate so the whole creation is timed; the onKeyDown,
     * onRestart, onResume, onStart and onStop overrides below wrap their super calls the same way.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
