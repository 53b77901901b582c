/*
 * Shows the groups of a smart album. Here the user picks a date range, chooses photos and an
 * effect for each group, dictates captions by voice, and then saves or publishes through the
 * presenter. onInitData finds the views, and onInitView wires them and starts the first load. The
 * presenter answers through the SmartAlbumView callbacks, which fill the adapter and the header.
 * Adapter callbacks open other screens with request codes 103, 104 and 105, and onActivityResult
 * writes each result back into the item recorded in pendingPosition or clickedPosition. Edits set
 * the modified flag, and that flag makes the back key ask for confirmation before leaving.
 */
package com.soldelix.bizteacher.ui.album;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.bizgroup.dialog.ImageConfirmDialog;
import com.soldelix.bizgroup.guide.effect.EffectManager;
import com.soldelix.bizgroup.model.EffectItem;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.ui.select.SelectGroupPhotoActivity;
import com.soldelix.memory.R;
import com.soldelix.bizteacher.model.SmartAlbumItem;
import com.soldelix.bizteacher.ui.effect.EffectActivity;
import com.soldelix.bizteacher.ui.preview.ImgPreviewActivity;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.libmediaeffect.LQEffectBuildInfo;
import com.soldelix.tonot.libmediaeffect.LQEffectScene;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.AudioToTextLayout;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.statistics.StatisticsUploader;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as the view for SmartAlbumDetailsPresenter and as the listener of the voice-to-text
 * layout, so load, publish and dictation events all arrive here and change this activity's state.
 */
@NBSInstrumented
public class SmartAlbumDetailsActivity extends MvpActivity<SmartAlbumDetailsPresenter> implements SmartAlbumView, AudioToTextLayout.Listener {
    /**
     * Has the same value as the request code that onActivityResult handles together with 103, so a
     * result under this code is treated as a photo selection.
     */
    public static final int CODE = 101;
    /**
     * Intent extra keys. TYPE and ISIMAGE are written by newIntent and read back in onInitView.
     */
    public static final String TYPE = "type";
    public static final String ISIMAGE = "isimage";
    public static final String PATHLIST = "path_list";
    public static final String GROUPID = "groupid";
    public NBSTraceUnit _nbs_trace;
    private RecyclerView recyclerView;
    private SmartAlbumDetailsGroupAdapter groupAdapter;
    private AudioToTextLayout audioLayout;
    private View switchClassView;
    private TextView classNameText;
    private TextView publishButton;
    private TextView saveButton;
    private TextView submitButton;
    /**
     * Class whose albums are shown. For time albums it comes from the account in onInitView, and a
     * switch-class result (request 102) replaces it.
     */
    private String classId;
    private LinearLayoutManager layoutManager;
    /**
     * Earliest date the start picker allows. It is fixed once in onInitView, and the picker's
     * upper bound is today.
     */
    private Calendar minDate;
    /**
     * Custom range. Choosing a new start clears endDate, and the end picker refuses to open until
     * startDate is set.
     */
    private Date startDate;
    private Date endDate;
    private TextView startDateText;
    private TextView endDateText;
    private TextView selectAllText;
    /**
     * Mirrors whether every item is selected and drives the select-all label. onSelectAllChanged
     * recomputes it, onSelectAllClick flips it, and it is set to true after each non-empty reload.
     */
    private boolean allSelected;
    /**
     * Tab views in the order week, day, last day, month, custom, so a tab's list index equals the
     * WEEK..CUSTOM constant kept as the presenter's date index.
     */
    private List<TextView> tabViews;
    /**
     * Effect last taken from the effect streams, possibly null. applyEffectToItems copies it onto
     * every item, and it is the fallback when an item opened for preview has no effect of its own.
     */
    private EffectItem selectedEffect;
    private ImageView effectCoverView;
    private TextView effectNameText;
    /**
     * Underline dot drawn below the active tab.
     */
    private Drawable selectedIcon;
    private LinearLayout customLayout;
    private LinearLayout optionLayout;
    /**
     * Data index, without the header, of the item that receives dictated text. onAudioStart sets
     * it and onAudioNext advances it.
     */
    private int currentIndex;
    /**
     * Text the current item held when dictation started or a segment finished. Each slice is
     * joined to this snapshot instead of to the item's current text.
     */
    private String previousContent;
    /**
     * Adapter position, header included, of the item a photo pick or preview was opened for.
     * onActivityResult subtracts the header count to reach the data index.
     */
    private int pendingPosition;
    /**
     * Album type taken from the launch intent. It selects the empty view and decides whether
     * onInitView loads data.
     */
    private int listType;
    /**
     * Set by photo deletions and by any accepted photo or effect result. While true, the back key
     * shows the exit confirmation instead of leaving.
     */
    private boolean modified;
    /**
     * Id delivered by the latest reload. It is handed to the group photo picker.
     */
    private long groupId;
    private LinearLayout actionLayout;
    private LinearLayout bottomLayout;
    /**
     * Date-range indices stored in the presenter. Their values must match the order of tabViews
     * built in createHeaderView, or updateTabs will highlight the wrong tab.
     */
    public static final int WEEK = 0;
    public static final int DAY = 1;
    public static final int LASTDAY = 2;
    public static final int MONTH = 3;
    public static final int CUSTOM = 4;
    /**
     * Adapter position of the item whose effect screen was opened for request 104.
     */
    private int clickedPosition;

    @Override
    protected SmartAlbumDetailsPresenter onCreatePresenter() {
        return new SmartAlbumDetailsPresenter(this);
    }

    /**
     * Wires the listeners and the adapter and starts the first load. It dereferences recyclerView,
     * audioLayout and the three buttons, so onInitData must already have run and found them.
     */
    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        this.listType = getIntent().getIntExtra(TYPE, SmartAlbumActivity.SMART_TIME_ALBUM);
        getIntent().getIntExtra(GROUPID, 0);
        // Bounds are set here because setCompoundDrawables, used by updateTabs, draws nothing for
        // a drawable without bounds.
        this.selectedIcon = getResources().getDrawable(R.drawable.iv_select_dot);
        Drawable drawable = this.selectedIcon;
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), this.selectedIcon.getMinimumHeight());
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // The switch-class view fills the toolbar width at a 30dp height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(30.0f));
        params.rightMargin = AppUtils.dpToPx(15.0f);
        this.switchClassView = layoutInflater.inflate(R.layout.layout_switch_class, (ViewGroup) null);
        this.toolbar.addView(this.switchClassView, params);
        this.classNameText = (TextView) this.switchClassView.findViewById(R.id.tv_class_name);
        this.audioLayout.setListener(this);
        this.switchClassView.setOnClickListener(this::onSwitchClass);
        this.saveButton.setOnClickListener(this::onSaveClick);
        this.publishButton.setOnClickListener(this::onPublishClick);
        this.submitButton.setOnClickListener(this::onShowPublishDialog);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The adapter starts empty. setHeaderAndEmpty keeps the header, with its tabs and date
        // pickers, visible next to the empty view, so the user can still change the range when
        // nothing loads.
        this.groupAdapter = new SmartAlbumDetailsGroupAdapter(new ArrayList());
        this.groupAdapter.setEmptyView(createEmptyView());
        this.groupAdapter.setHeaderView(createHeaderView());
        this.groupAdapter.setHeaderAndEmpty(true);
        this.groupAdapter.setListener(new SmartAlbumDetailsGroupAdapter.SmartAlbumActionListener() {
            @Override
            public void onSelectAllChanged() {
                if (!CollectionUtils.isEmpty(SmartAlbumDetailsActivity.this.groupAdapter.getData())) {
                    boolean isSelectAll = true;
                    Iterator<SmartAlbumItem> it = SmartAlbumDetailsActivity.this.groupAdapter.getData().iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        } else if (!it.next().isSelectAll()) {
                            SmartAlbumDetailsActivity.this.allSelected = false;
                            SmartAlbumDetailsActivity.this.selectAllText.setText(R.string.select_all);
                            isSelectAll = false;
                            break;
                        }
                    }
                    if (isSelectAll) {
                        SmartAlbumDetailsActivity.this.allSelected = true;
                        SmartAlbumDetailsActivity.this.selectAllText.setText(R.string.unselect_all);
                    }
                }
            }

            @Override
            public void onAddPhotoClick(int position) {
                SmartAlbumDetailsActivity.this.hideAudioLayout();
                SmartAlbumDetailsActivity.this.clickedPosition = position;
                if (!CollectionUtils.isEmpty(SmartAlbumDetailsActivity.this.groupAdapter.getData()) && SmartAlbumDetailsActivity.this.clickedPosition - 1 < SmartAlbumDetailsActivity.this.groupAdapter.getData().size()) {
                    SmartAlbumItem smartAlbumItem = SmartAlbumDetailsActivity.this.groupAdapter.getData().get(SmartAlbumDetailsActivity.this.clickedPosition - 1);
                    if (smartAlbumItem.getPhotoInfos().size() > 2) {
                        List<PhotoFeatureItem> list = new ArrayList<>(smartAlbumItem.getPhotoInfos());
                        list.remove(0);
                        list.remove(0);
                        EffectItem effectItem = smartAlbumItem.getEffectItem() == null ? SmartAlbumDetailsActivity.this.selectedEffect : smartAlbumItem.getEffectItem();
                        SmartAlbumDetailsActivity smartAlbumDetailsActivity = SmartAlbumDetailsActivity.this;
                        smartAlbumDetailsActivity.startActivityForResult(EffectActivity.newIntent(smartAlbumDetailsActivity, 2, list, effectItem, smartAlbumItem.getGroupid(), SmartAlbumDetailsActivity.this.presenter.isEffectIsOpen()), 104);
                        StatisticsUploader.reportUmengEvent("SmartAlbumPreview");
                        return;
                    }
                    ToastHelper.getInstance().showShortToast(SmartAlbumDetailsActivity.this, R.string.preview_photo_too_few);
                }
            }

            @Override
            public void onGoneAudio() {
                SmartAlbumDetailsActivity.this.audioLayout.releaseEngineAsync();
                SmartAlbumDetailsActivity.this.audioLayout.resetUiAsync();
            }

            @Override
            public void onPhotosDeleted() {
                SmartAlbumDetailsActivity.this.modified = true;
            }

            @Override
            public void onAudioStart(int position) {
                SmartAlbumDetailsActivity.this.audioLayout.releaseEngineAsync();
                SmartAlbumDetailsActivity.this.audioLayout.resetUiAsync();
                SmartAlbumDetailsActivity.this.audioLayout.setVisibility(View.VISIBLE);
                SmartAlbumDetailsActivity.this.currentIndex = position;
            }

            @Override
            public void onEffectClick(int currentPosition, int editPosition, List<PhotoFeatureItem> list, int index, String effectId) {
                SmartAlbumDetailsActivity.this.hideAudioLayout();
                ArrayList<PhotoFeatureItem> arrayList = new ArrayList<>(list);
                if (arrayList.size() >= 2) {
                    arrayList.remove(0);
                    arrayList.remove(0);
                }
                SmartAlbumDetailsActivity.this.pendingPosition = editPosition;
                SmartAlbumDetailsActivity smartAlbumDetailsActivity = SmartAlbumDetailsActivity.this;
                smartAlbumDetailsActivity.startActivityForResult(ImgPreviewActivity.newIntent(smartAlbumDetailsActivity, currentPosition - 2, arrayList, index, effectId), 105);
            }

            @Override
            public void onAudioEnd() {
                SmartAlbumDetailsActivity.this.hideAudioLayout();
            }

            @Override
            public void onPhotoItemClick(int position, List<PhotoFeatureItem> list, int index) {
                SmartAlbumDetailsActivity.this.hideAudioLayout();
                ArrayList<PhotoFeatureItem> arrayList = new ArrayList<>(list);
                if (arrayList.size() >= 2) {
                    arrayList.remove(0);
                    arrayList.remove(0);
                }
                SmartAlbumDetailsActivity.this.pendingPosition = position;
                SmartAlbumDetailsActivity smartAlbumDetailsActivity = SmartAlbumDetailsActivity.this;
                smartAlbumDetailsActivity.startActivityForResult(SelectGroupPhotoActivity.newIntent(smartAlbumDetailsActivity, index, arrayList, "smart_album", smartAlbumDetailsActivity.groupId, SmartAlbumDetailsActivity.this.presenter.isEffectIsOpen()), 103);
                StatisticsUploader.reportUmengEvent("SmartAlbumAddPhoto");
            }
        });
        // Forwards to onRecyclerTouch, which only hides the dictation panel and lets the touch
        // continue.
        this.recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent motionEvent) {
                return SmartAlbumDetailsActivity.this.onRecyclerTouch(view, motionEvent);
            }
        });
        this.recyclerView.setAdapter(this.groupAdapter);
        // The loading dialog is closed by onSuccess or applyReloadData.
        showLoadingDialog();
        if (this.listType == SmartAlbumActivity.SMART_TIME_ALBUM) {
            this.classId = DataCenter.getAccountStorage().getCurrentClassId();
            // SMART_TIME_ALBUM starts on the week range, matching the initial tab state, and loads
            // the signed-in account's own class.
            this.presenter.setDateIndex(WEEK);
            this.presenter.loadClass(this.classId);
            this.presenter.loadData(false, this.classId);
            this.optionLayout.setVisibility(View.VISIBLE);
            // Effect mode comes from the launch extra and defaults to off.
            this.presenter.setEffectIsOpen(getIntent().getBooleanExtra(ISIMAGE, false));
        }
        // Both streams are observed, but each handler checks the presenter's effect flag: type one
        // applies only with effects off, and type two only with effects on.
        EffectManager.getInstance().getTypeOneLiveData().observe(this, item -> onEffectSelected(item));
        EffectManager.getInstance().getTypeTwoLiveData().observe(this, item -> onEffectReceived(item));
        this.minDate = Calendar.getInstance();
        this.minDate.set(2009, 0, 1);
    }

    /**
     * Sets the layout and finds the views that onInitView wires. The header's views are found
     * later, in createHeaderView.
     */
    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(R.layout.activity_smart_album_details);
        initToolbar();
        this.recyclerView = (RecyclerView) findViewById(R.id.img_list);
        this.audioLayout = (AudioToTextLayout) findViewById(R.id.audioLayout);
        this.actionLayout = (LinearLayout) findViewById(R.id.action_layout);
        this.submitButton = (TextView) findViewById(R.id.iv_page_search);
        this.publishButton = (TextView) findViewById(R.id.btn_publish);
        this.saveButton = (TextView) findViewById(R.id.btn_save);
    }

    /**
     * A click on the tab that is already active does nothing. Otherwise the presenter's index
     * changes and updateTabs restyles the tabs and reloads; the other tab handlers follow the same
     * pattern.
     */
    private void onWeekTabClick(View view) {
        if (this.presenter.getDateIndex() != WEEK) {
            this.presenter.setDateIndex(WEEK);
            updateTabs();
        }
    }

    /**
     * Save is action 100, which the confirmation maps to publishAlbum type 2.
     */
    private void onSaveClick(View view) {
        showConfirmDialog(100);
    }

    private void onDayTabClick(View view) {
        if (this.presenter.getDateIndex() != DAY) {
            this.presenter.setDateIndex(DAY);
            updateTabs();
        }
    }

    /**
     * The picker's range runs from startDate to today, so an end before the start cannot be
     * chosen. Without a start date only a toast is shown.
     */
    private void onEndDateClick(View view) {
        Date date = this.startDate;
        if (date != null) {
            Calendar start = Calendar.getInstance();
            start.setTime(date);
            com.bigkoo.pickerview.builder.TimePickerBuilder date_picker = new com.bigkoo.pickerview.builder.TimePickerBuilder(this, (selectedDate, v) -> onEndDateSelected(selectedDate, v));
            date_picker.setType(new boolean[]{true, true, true, false, false, false});
            date_picker.setSubmitText(AppUtils.getString2(R.string.date_picker_confirm));
            date_picker.setCancelText(AppUtils.getString2(R.string.date_picker_cancel));
            date_picker.setOutSideCancelable(true);
            date_picker.isCyclic(false);
            date_picker.setContentTextSize(20);
            date_picker.setTextColorCenter(AppUtils.getColor(R.color.text_dark));
            date_picker.setTextColorOut(AppUtils.getColor(R.color.divider_light));
            date_picker.setSubmitColor(AppUtils.getColor(R.color.theme_color));
            date_picker.setCancelColor(AppUtils.getColor(R.color.theme_color));
            date_picker.setTitleBgColor(AppUtils.getColor(R.color.text_gray));
            date_picker.setBgColor(AppUtils.getColor(R.color.text_gray));
            date_picker.setRangDate(start, Calendar.getInstance());
            date_picker.setDate(Calendar.getInstance());
            date_picker.setLabel(getString(R.string.label_year), getString(R.string.label_month), getString(R.string.label_day), "", "", "");
            date_picker.isCenterLabel(true);
            date_picker.isDialog(true);
            date_picker.build().show();
            StatisticsUploader.reportUmengEvent("SmartAlbumTimeChoose");
            return;
        }
        ToastHelper.getInstance().showShortToast(this, R.string.select_start_date_first);
    }

    private void onLastDayTabClick(View view) {
        if (this.presenter.getDateIndex() != LASTDAY) {
            this.presenter.setDateIndex(LASTDAY);
            updateTabs();
        }
    }

    /**
     * Builds the launch intent. type becomes listType, and effect sets the presenter's effect mode
     * in onInitView.
     */
    public static Intent newIntent(Context from, int type, boolean effect) {
        Intent intent = new Intent(from, SmartAlbumDetailsActivity.class);
        intent.putExtra(TYPE, type);
        intent.putExtra(ISIMAGE, effect);
        return intent;
    }

    private void onMonthTabClick(View view) {
        if (this.presenter.getDateIndex() != MONTH) {
            this.presenter.setDateIndex(MONTH);
            updateTabs();
        }
    }

    private void onCustomTabClick(View view) {
        if (this.presenter.getDateIndex() != CUSTOM) {
            this.presenter.setDateIndex(CUSTOM);
            updateTabs();
        }
    }

    /**
     * Flips allSelected, relabels the control, and writes the flag onto every item. Each row is
     * refreshed with the count payload at its adapter position, data index plus header count: with
     * one header, item 0 is position 1.
     */
    private void onSelectAllClick(View view) {
        boolean showUnselect = true;
        this.allSelected = !this.allSelected;
        TextView textView = this.selectAllText;
        if (!this.allSelected) {
            showUnselect = false;
        }
        textView.setText(showUnselect ? R.string.unselect_all : R.string.select_all);
        for (int i = 0; i < this.groupAdapter.getData().size(); i++) {
            if (this.allSelected) {
                this.groupAdapter.getData().get(i).setSelectAll(true);
            } else {
                this.groupAdapter.getData().get(i).setSelectAll(false);
            }
            this.groupAdapter.notifyItemChanged(this.groupAdapter.getHeaderLayoutCount() + i, "count");
        }
    }

    /**
     * Inflates the header that holds the tabs, date pickers, select-all and effect editing, and
     * stores its views in fields. It must run before onInitView, updateTabs or applyReloadData
     * touch those fields. bottomLayout stays hidden until a non-empty reload.
     */
    private View createHeaderView() {
        View view = getLayoutInflater().inflate(R.layout.layout_smart_album_header, (ViewGroup) this.recyclerView.getParent(), false);
        this.bottomLayout = (LinearLayout) view.findViewById(R.id.bottom_layout);
        this.bottomLayout.setVisibility(View.GONE);
        this.effectNameText = (TextView) view.findViewById(R.id.tv_effect_name);
        this.effectCoverView = (ImageView) view.findViewById(R.id.iv_select_effect);
        LinearLayout effectEditLayout = (LinearLayout) view.findViewById(R.id.effect_edit_layout);
        this.customLayout = (LinearLayout) view.findViewById(R.id.option_layout);
        this.optionLayout = (LinearLayout) view.findViewById(R.id.top_option_layout);
        FrameLayout startDateLayout = (FrameLayout) view.findViewById(R.id.start_date_layout);
        FrameLayout endDateLayout = (FrameLayout) view.findViewById(R.id.end_date_layout);
        this.startDateText = (TextView) view.findViewById(R.id.tv_start_date);
        this.endDateText = (TextView) view.findViewById(R.id.tv_end_date);
        this.selectAllText = (TextView) view.findViewById(R.id.tv_select_all);
        TextView weekTab = (TextView) view.findViewById(R.id.tab_week);
        TextView monthTab = (TextView) view.findViewById(R.id.tab_month);
        TextView customTab = (TextView) view.findViewById(R.id.tab_custom);
        TextView lastDayTab = (TextView) view.findViewById(R.id.tab_lastday);
        TextView dayTab = (TextView) view.findViewById(R.id.tab_day);
        lastDayTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                SmartAlbumDetailsActivity.this.onLastDayTabClick(v);
            }
        });
        customTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                SmartAlbumDetailsActivity.this.onCustomTabClick(v);
            }
        });
        dayTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                SmartAlbumDetailsActivity.this.onDayTabClick(v);
            }
        });
        monthTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                SmartAlbumDetailsActivity.this.onMonthTabClick(v);
            }
        });
        weekTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                SmartAlbumDetailsActivity.this.onWeekTabClick(v);
            }
        });
        endDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                SmartAlbumDetailsActivity.this.onEndDateClick(v);
            }
        });
        startDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                SmartAlbumDetailsActivity.this.onStartDateClick(v);
            }
        });
        this.selectAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                SmartAlbumDetailsActivity.this.onSelectAllClick(v);
            }
        });
        effectEditLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                SmartAlbumDetailsActivity.this.onEffectEditClick(v);
            }
        });
        // This order binds each tab to its date constant; see updateTabs.
        this.tabViews = new ArrayList();
        this.tabViews.add(weekTab);
        this.tabViews.add(dayTab);
        this.tabViews.add(lastDayTab);
        this.tabViews.add(monthTab);
        this.tabViews.add(customTab);
        return view;
    }

    /**
     * Opens the effect screen in mode 1, with no result expected, for the first selected item that
     * has more than two entries. The first two entries are dropped as elsewhere. If no item
     * qualifies, a toast is shown.
     */
    private void onEffectEditClick(View view) {
        boolean isSelect = false;
        Iterator<SmartAlbumItem> it = this.groupAdapter.getData().iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            SmartAlbumItem item = it.next();
            if (item.isSelectAll() && item.getPhotoInfos().size() > 2) {
                List<PhotoFeatureItem> list = new ArrayList<>(item.getPhotoInfos());
                list.remove(0);
                list.remove(0);
                startActivity(EffectActivity.newIntent(this, 1, list, this.selectedEffect, item.getGroupid(), this.presenter.isEffectIsOpen()));
                isSelect = true;
                break;
            }
        }
        if (!isSelect) {
            ToastHelper.getInstance().showShortToast(this, R.string.no_album_selected);
        }
    }

    /**
     * The start may be any day from minDate to today.
     */
    private void onStartDateClick(View view) {
        com.bigkoo.pickerview.builder.TimePickerBuilder date_picker = new com.bigkoo.pickerview.builder.TimePickerBuilder(this, (date, v) -> onStartDateSelected(date, v));
        date_picker.setType(new boolean[]{true, true, true, false, false, false});
        date_picker.setSubmitText(AppUtils.getString2(R.string.date_picker_confirm));
        date_picker.setCancelText(AppUtils.getString2(R.string.date_picker_cancel));
        date_picker.setOutSideCancelable(true);
        date_picker.isCyclic(false);
        date_picker.setContentTextSize(20);
        date_picker.setTextColorCenter(AppUtils.getColor(R.color.text_dark));
        date_picker.setTextColorOut(AppUtils.getColor(R.color.divider_light));
        date_picker.setSubmitColor(AppUtils.getColor(R.color.theme_color));
        date_picker.setCancelColor(AppUtils.getColor(R.color.theme_color));
        date_picker.setTitleBgColor(AppUtils.getColor(R.color.text_gray));
        date_picker.setBgColor(AppUtils.getColor(R.color.text_gray));
        date_picker.setRangDate(this.minDate, Calendar.getInstance());
        date_picker.setDate(Calendar.getInstance());
        date_picker.setLabel(getString(R.string.label_year), getString(R.string.label_month), getString(R.string.label_day), "", "", "");
        date_picker.isCenterLabel(true);
        date_picker.isDialog(true);
        date_picker.build().show();
    }

    /**
     * Publish is action 101 and becomes publishAlbum type 0.
     */
    private void onPublishClick(View view) {
        showConfirmDialog(101);
    }

    /**
     * The toolbar submit button is action 102 and becomes publishAlbum type 1.
     */
    private void onShowPublishDialog(View view) {
        showConfirmDialog(102);
    }

    /**
     * Clears the end date so an end chosen for an earlier start cannot pair with the new one. No
     * reload happens until an end date is picked.
     */
    private void onStartDateSelected(Date date, View view) {
        this.startDate = date;
        this.startDateText.setText(DateUtils2.formatChineseDate(this.startDate.getTime()));
        this.endDate = null;
        this.endDateText.setText("");
    }

    /**
     * Shows the picked end date and, once a start exists, reloads the custom range with the
     * current effect.
     */
    private void onEndDateSelected(Date date, View view) {
        this.endDate = date;
        this.endDateText.setText(DateUtils2.formatChineseDate(this.endDate.getTime()));
        if (this.startDate == null) {
            ToastHelper.getInstance().showShortToast(this, R.string.select_start_date_first);
        } else if (this.endDate == null) {
            ToastHelper.getInstance().showShortToast(this, R.string.select_end_date_first);
        } else {
            this.presenter.reloadCustomData(this.startDate, this.endDate, this.selectedEffect);
        }
    }

    /**
     * Opens class switching for request 102 and passes the current class so it can be marked.
     */
    private void onSwitchClass(View view) {
        ARouter.getInstance().build("/biz/switchClass").withString("classId", this.classId).navigation(this, 102);
    }

    /**
     * Takes focus to the list and hides the dictation panel. It returns false so the list still
     * receives the touch and scrolls.
     */
    private boolean onRecyclerTouch(View view, MotionEvent motionEvent) {
        this.recyclerView.setFocusable(true);
        this.recyclerView.requestFocus();
        hideAudioLayout();
        return false;
    }

    /**
     * Handles effects when effect mode is on. If an effect was already selected, the suitable
     * image counts of the new effect are summed, and a positive sum is raised by 2 until it
     * reaches at least 3: 1 becomes 3, 2 becomes 4, 5 stays 5. A dialog then offers that count,
     * and on confirm every item is fitted to it. The first effect received skips the dialog. The
     * effect is stored and applied before the dialog is answered.
     */
    private void onEffectReceived(EffectItem effectItem) {
        if (this.presenter.isEffectIsOpen()) {
            if (this.selectedEffect != null) {
                LQEffectScene scene = new LQEffectScene(effectItem.getUnZipPath(), LQEffectScene.SceneType.Image);
                LQEffectBuildInfo buildInfo = scene.getBuildInfo();
                int suitableNum = 0;
                if (!(buildInfo == null || CollectionUtils.isEmpty(buildInfo.getSuitableImageCount()))) {
                    for (Integer num : buildInfo.getSuitableImageCount()) {
                        suitableNum += num.intValue();
                    }
                }
                if (suitableNum > 0) {
                    while (suitableNum < 3) {
                        suitableNum += 2;
                    }
                    ImageConfirmDialog dialog = new ImageConfirmDialog(this);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setCancelable(true);
                    final int imageCount = suitableNum;
                    dialog.setListener(new ImageConfirmDialog.OnImageConfirmListener() {
                        @Override
                        public void onConfirm(boolean isEffect) {
                            SmartAlbumDetailsActivity.this.showLoadingDialog();
                            SmartAlbumDetailsActivity.this.presenter.setFeatureCount(imageCount, SmartAlbumDetailsActivity.this.groupAdapter.getData(), SmartAlbumDetailsActivity.this.startDate, SmartAlbumDetailsActivity.this.endDate);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    dialog.show();
                    dialog.setTitle(AppUtils.getFormattedString(R.string.effect_image_count_title, Integer.valueOf(suitableNum)));
                    dialog.setDescription(AppUtils.getFormattedString(R.string.effect_image_count_desc, Integer.valueOf(suitableNum)));
                    dialog.setSubtitle(AppUtils.getString2(R.string.effect_image_count_subtitle));
                    dialog.setExtraText(AppUtils.getString2(R.string.effect_image_count_extra));
                }
            }
            this.selectedEffect = effectItem;
            showEffectInfo(this.selectedEffect);
            applyEffectToItems();
        }
    }

    /**
     * Handles effects when effect mode is off: the effect is stored, shown in the header and
     * copied to every item, with no image-count dialog.
     */
    private void onEffectSelected(EffectItem effectItem) {
        if (!this.presenter.isEffectIsOpen()) {
            this.selectedEffect = effectItem;
            showEffectInfo(this.selectedEffect);
            applyEffectToItems();
        }
    }

    /**
     * SMART_STORY_ALBUM uses the class empty layout. SMART_GROUP_ALBUM uses the album layout with
     * its text hidden, and every other type shows that text.
     */
    private View createEmptyView() {
        View emptyView;
        if (this.listType == SmartAlbumActivity.SMART_STORY_ALBUM) {
            emptyView = getLayoutInflater().inflate(R.layout.layout_class_empty, (ViewGroup) this.recyclerView.getParent(), false);
        } else {
            emptyView = getLayoutInflater().inflate(R.layout.layout_album_empty, (ViewGroup) this.recyclerView.getParent(), false);
            TextView emptyTextView = (TextView) emptyView.findViewById(R.id.tv_empty_text);
            emptyTextView.setVisibility(this.listType == SmartAlbumActivity.SMART_GROUP_ALBUM ? View.GONE : View.VISIBLE);
        }
        return emptyView;
    }

    /**
     * Highlights the tab whose list index equals the presenter's date index and shows the custom
     * date row only for CUSTOM. Fixed ranges reload at once with the current effect; CUSTOM waits
     * for onEndDateSelected.
     */
    private void updateTabs() {
        for (int i = 0; i < this.tabViews.size(); i++) {
            if (i == this.presenter.getDateIndex()) {
                this.tabViews.get(i).setTextColor(AppUtils.getColor(R.color.theme_color));
                this.tabViews.get(i).setCompoundDrawables(null, null, null, this.selectedIcon);
            } else {
                this.tabViews.get(i).setCompoundDrawables(null, null, null, null);
                this.tabViews.get(i).setTextColor(AppUtils.getColor(R.color.tab_text_normal));
            }
        }
        this.customLayout.setVisibility(this.presenter.getDateIndex() == CUSTOM ? View.VISIBLE : View.GONE);
        if (this.presenter.getDateIndex() != CUSTOM) {
            this.presenter.reloadData(this.selectedEffect);
        }
    }

    /**
     * Called from touches and adapter callbacks, so it checks that the layout exists. It hides the
     * panel, closes the keyboard and resets the UI only when the panel is visible.
     */
    private void hideAudioLayout() {
        FrameLayout frameLayout = this.audioLayout;
        if (frameLayout != null && frameLayout.getVisibility() == View.VISIBLE) {
            this.audioLayout.setVisibility(View.GONE);
            AppUtils.hideKeyboard(this.audioLayout);
            this.audioLayout.resetUiAsync();
        }
    }

    /**
     * Action codes: 100 save, 101 publish, 102 submit, 103 exit. Every action except 103 is
     * checked first, in this order: some item, selected or not, has more than two entries; some
     * item is selected; every selected item has an effect. The first failing check shows its toast
     * and no dialog opens.
     */
    private void showConfirmDialog(final int action) {
        if (action != 103) {
            boolean hasSelected = false;
            Iterator<SmartAlbumItem> it = this.groupAdapter.getData().iterator();
            while (it.hasNext()) {
                if (it.next().isSelectAll()) {
                    hasSelected = true;
                    break;
                }
            }
            boolean hasEnoughPhotos = false;
            Iterator<SmartAlbumItem> it2 = this.groupAdapter.getData().iterator();
            while (it2.hasNext()) {
                if (it2.next().getPhotoInfos().size() > 2) {
                    hasEnoughPhotos = true;
                    break;
                }
            }
            boolean allHaveEffect = true;
            Iterator<SmartAlbumItem> it3 = this.groupAdapter.getData().iterator();
            while (it3.hasNext()) {
                SmartAlbumItem smartAlbumItem = it3.next();
                if (smartAlbumItem.isSelectAll() && smartAlbumItem.getEffectItem() == null) {
                    allHaveEffect = false;
                    break;
                }
            }
            if (!hasEnoughPhotos) {
                ToastHelper.getInstance().showShortToast(this, R.string.album_photo_too_few);
                return;
            } else if (!hasSelected) {
                ToastHelper.getInstance().showShortToast(this, R.string.no_album_selected);
                return;
            } else if (!allHaveEffect) {
                ToastHelper.getInstance().showShortToast(this, R.string.album_effect_missing);
                return;
            }
        }
        ImageConfirmDialog dialog = new ImageConfirmDialog(this);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setListener(new ImageConfirmDialog.OnImageConfirmListener() {
            @Override
            public void onConfirm(boolean isEffect) {
                int i = action;
                // Confirm maps 101 to publish type 0 and 102 to type 1, both passing the dialog's
                // isEffect choice. It maps 100 to type 2 with isEffect false and makes 103 finish
                // the screen. onPublishSuccess reads the same type numbers.
                if (i != 100) {
                    switch (i) {
                        case 101:
                            SmartAlbumDetailsActivity.this.presenter.publishAlbum(SmartAlbumDetailsActivity.this.groupAdapter.getData(), 0, isEffect, SmartAlbumDetailsActivity.this.listType);
                            return;
                        case 102:
                            SmartAlbumDetailsActivity.this.presenter.publishAlbum(SmartAlbumDetailsActivity.this.groupAdapter.getData(), 1, isEffect, SmartAlbumDetailsActivity.this.listType);
                            return;
                        case 103:
                            SmartAlbumDetailsActivity.this.finish();
                            return;
                        default:
                            return;
                    }
                } else {
                    SmartAlbumDetailsActivity.this.presenter.publishAlbum(SmartAlbumDetailsActivity.this.groupAdapter.getData(), 2, false, SmartAlbumDetailsActivity.this.listType);
                }
            }

            @Override
            public void onCancel() {
            }
        });
        // Texts are set after show(). Save takes a title by effect mode and a fixed description.
        // Publish and submit also set the check text. Exit sets only its title and description.
        dialog.show();
        String footerTile = "";
        String hint = "";
        if (action != 100) {
            switch (action) {
                case 101:
                case 102:
                    footerTile = AppUtils.getString2(this.presenter.isEffectIsOpen() ? R.string.publish_effect_album_title : R.string.publish_album_title);
                    hint = AppUtils.getString2(this.presenter.isEffectIsOpen() ? R.string.publish_effect_album_desc : R.string.publish_album_desc);
                    dialog.setExtraText(AppUtils.getString2(this.presenter.isEffectIsOpen() ? R.string.publish_effect_album_check : R.string.publish_album_check));
                    break;
                case 103:
                    footerTile = AppUtils.getString2(R.string.exit_edit_title);
                    hint = AppUtils.getString2(R.string.exit_edit_desc);
                    break;
            }
        } else {
            footerTile = AppUtils.getString2(this.presenter.isEffectIsOpen() ? R.string.save_effect_album_title : R.string.save_album_title);
            hint = AppUtils.getString2(R.string.save_album_desc);
        }
        dialog.setTitle(footerTile);
        dialog.setDescription(hint);
    }

    /**
     * Writes selectedEffect, even when null, onto every item and refreshes each row with the
     * effect payload. It does nothing before the adapter exists or while it holds no data.
     */
    private void applyEffectToItems() {
        BaseQuickAdapter baseQuickAdapter = this.groupAdapter;
        if (baseQuickAdapter != null && !CollectionUtils.isEmpty(baseQuickAdapter.getData())) {
            for (int i = 0; i < this.groupAdapter.getData().size(); i++) {
                this.groupAdapter.getData().get(i).setEffectItem(this.selectedEffect);
                this.groupAdapter.notifyItemChanged(this.groupAdapter.getHeaderLayoutCount() + i, "effect");
            }
        }
    }

    /**
     * Replaces the whole list. User names are loaded only for fresh results, not for cached ones.
     */
    public void onSuccess(List<SmartAlbumItem> albums, boolean fromCache) {
        dismissLoadingDialog();
        if (!fromCache) {
            this.presenter.loadUserName(this.classId);
        }
        this.groupAdapter.setNewData(albums);
    }

    public void onPathSuccess(List<SmartAlbumItem> albums, boolean fromCache) {
    }

    public void onGroupSuccess(List<SmartAlbumItem> albums, boolean fromCache) {
    }

    /**
     * Moves to the UI thread before touching the adapter and text views. If already on the UI
     * thread, the work runs at once.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public void onReloadSuccess(final List<SmartAlbumItem> albums, final String start, final String end, final long groupId) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                SmartAlbumDetailsActivity.this.applyReloadData(albums, groupId, start, end);
            }
        });
    }

    /**
     * Takes the list, group id and formatted dates from the presenter. A non-empty result selects
     * all, shows the action and bottom bars and reapplies the current effect to every item. An
     * empty result hides both bars.
     */
    private void applyReloadData(List<SmartAlbumItem> albums, long id, String start, String end) {
        dismissLoadingDialog();
        this.groupAdapter.setNewData(albums);
        this.groupId = id;
        this.startDateText.setText(start);
        this.endDateText.setText(end);
        if (!CollectionUtils.isEmpty(albums)) {
            this.allSelected = true;
            this.selectAllText.setText(R.string.unselect_all);
            this.actionLayout.setVisibility(View.VISIBLE);
            this.bottomLayout.setVisibility(View.VISIBLE);
            showEffectInfo(this.selectedEffect);
            applyEffectToItems();
            return;
        }
        this.bottomLayout.setVisibility(View.GONE);
        this.actionLayout.setVisibility(View.GONE);
    }

    /**
     * The list is redrawn in full only when the presenter reports that effects changed.
     */
    @Override
    public void onModifyEffect(boolean isModify) {
        dismissLoadingDialog();
        if (isModify) {
            this.groupAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSegmentSuccess(String content) {
        BaseQuickAdapter baseQuickAdapter = this.groupAdapter;
        if (baseQuickAdapter != null && !CollectionUtils.isEmpty(baseQuickAdapter.getData()) && this.currentIndex < this.groupAdapter.getData().size() && this.groupAdapter.getData().get(this.currentIndex) != null) {
            this.previousContent = this.groupAdapter.getData().get(this.currentIndex).getContent();
        }
    }

    @Override
    public void onSliceSuccess(String text) {
        appendSliceContent(text);
    }

    @Override
    public void onStartAudio() {
        BaseQuickAdapter baseQuickAdapter = this.groupAdapter;
        if (baseQuickAdapter != null && !CollectionUtils.isEmpty(baseQuickAdapter.getData()) && this.currentIndex < this.groupAdapter.getData().size() && this.groupAdapter.getData().get(this.currentIndex) != null) {
            this.previousContent = this.groupAdapter.getData().get(this.currentIndex).getContent();
        }
    }

    /**
     * Sets the item's text to the snapshot plus the slice. With snapshot Hi and slices there, then
     * there friend, the text becomes Hi there and then Hi there friend, not Hi therethere friend.
     * Empty slices and out-of-range indices are ignored. The row refresh is posted to run after
     * the current event.
     */
    private void appendSliceContent(String newContent) {
        BaseQuickAdapter baseQuickAdapter = this.groupAdapter;
        if (baseQuickAdapter != null && !CollectionUtils.isEmpty(baseQuickAdapter.getData()) && this.currentIndex < this.groupAdapter.getData().size() && this.groupAdapter.getData().get(this.currentIndex) != null && !TextUtils.isEmpty(newContent)) {
            String snapshot = this.previousContent;
            if (!TextUtils.isEmpty(snapshot)) {
                newContent = snapshot + newContent;
            }
            this.groupAdapter.getData().get(this.currentIndex).setContent(newContent);
            this.audioLayout.post(new Runnable() {
                @Override
                public final void run() {
                    SmartAlbumDetailsActivity.this.notifyEditChanged();
                }
            });
        }
    }

    /**
     * Rebinds only the current item, using the edit payload.
     */
    private void notifyEditChanged() {
        SmartAlbumDetailsGroupAdapter smartAlbumDetailsGroupAdapter = this.groupAdapter;
        smartAlbumDetailsGroupAdapter.notifyItemChanged(smartAlbumDetailsGroupAdapter.getHeaderLayoutCount() + this.currentIndex, "edit");
    }

    @Override
    public void onAudioNext() {
        this.audioLayout.resetUiAsync();
        this.audioLayout.releaseEngineAsync();
        if (this.currentIndex + 1 < this.groupAdapter.getData().size()) {
            this.currentIndex++;
            String content = TextUtils.isEmpty(this.groupAdapter.getData().get(this.currentIndex).getContent()) ? "" : this.groupAdapter.getData().get(this.currentIndex).getContent();
            this.groupAdapter.getData().get(this.currentIndex).setContent(content);
            this.audioLayout.post(new Runnable() {
                @Override
                public final void run() {
                    SmartAlbumDetailsActivity.this.refreshCurrentItem();
                }
            });
        }
    }

    /**
     * Rebinds, marks as editing and scrolls to the current item, all at its adapter position.
     */
    private void refreshCurrentItem() {
        this.groupAdapter.notifyItemChanged(this.groupAdapter.getHeaderLayoutCount() + this.currentIndex);
        this.groupAdapter.setEditingPosition(this.groupAdapter.getHeaderLayoutCount() + this.currentIndex);
        this.layoutManager.scrollToPosition(this.groupAdapter.getHeaderLayoutCount() + this.currentIndex);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data are ignored.
        if (resultCode == RESULT_OK && data != null) {
            // Data index for requests 101, 103 and 105: with one header, pendingPosition 3 gives
            // item 2. Request 104 computes its own from clickedPosition.
            int position = this.pendingPosition - this.groupAdapter.getHeaderLayoutCount();
            switch (requestCode) {
                case 101:
                case 103:
                    if (position < this.groupAdapter.getData().size()) {
                        this.modified = true;
                        // Entries that carry photo info are removed and replaced by the returned
                        // list. Entries without photo info stay in place, ahead of the new photos.
                        Iterator<PhotoFeatureItem> iterator = this.groupAdapter.getData().get(position).getPhotoInfos().iterator();
                        while (iterator.hasNext()) {
                            if (iterator.next().getPhotoInfo() != null) {
                                iterator.remove();
                            }
                        }
                        ArrayList<PhotoFeatureItem> photos = SelectGroupPhotoActivity.obtainResult(data);
                        // With effects off, at most the first 10 returned photos are kept: 14
                        // become 10.
                        if (!this.presenter.isEffectIsOpen() && photos.size() > 10) {
                            photos = new ArrayList<>(photos.subList(0, 10));
                        }
                        this.groupAdapter.getData().get(position).getPhotoInfos().addAll(photos);
                        this.groupAdapter.notifyItemChanged(this.pendingPosition, "add");
                        return;
                    }
                    return;
                case 102:
                    // A new class reloads both the class name and the album data.
                    this.classId = data.getStringExtra("classId");
                    this.presenter.loadClass(this.classId);
                    this.presenter.loadData(false, this.classId);
                    return;
                case 104:
                    // Sets the returned effect, even null, on the item, replaces its photo entries
                    // and caps the photos at 10 in both modes. With effects on and a non-null
                    // effect, the suitable count is derived as in onEffectReceived. A positive
                    // count opens the dialog, and confirm fits only this item. Cancel, a zero
                    // count or effects off just refresh the row.
                    int position2 = this.clickedPosition - this.groupAdapter.getHeaderLayoutCount();
                    EffectItem effectItem = EffectActivity.obtainResultEffectItem(data);
                    if (position2 < this.groupAdapter.getData().size()) {
                        ArrayList<PhotoFeatureItem> photos2 = EffectActivity.obtainResultPhotoList();
                        final SmartAlbumItem item = this.groupAdapter.getData().get(position2);
                        item.setEffectItem(effectItem);
                        this.modified = true;
                        Iterator<PhotoFeatureItem> iterator2 = item.getPhotoInfos().iterator();
                        while (iterator2.hasNext()) {
                            if (iterator2.next().getPhotoInfo() != null) {
                                iterator2.remove();
                            }
                        }
                        if (photos2.size() > 10) {
                            photos2 = new ArrayList<>(photos2.subList(0, 10));
                        }
                        item.getPhotoInfos().addAll(photos2);
                        if (this.presenter.isEffectIsOpen()) {
                            final EffectItem selectEffectItem = effectItem;
                            if (effectItem == null) {
                                this.groupAdapter.notifyItemChanged(this.clickedPosition, "effect");
                                return;
                            }
                            LQEffectScene scene = new LQEffectScene(selectEffectItem.getUnZipPath(), LQEffectScene.SceneType.Image);
                            LQEffectBuildInfo buildInfo = scene.getBuildInfo();
                            int imageCount = 0;
                            if (!(buildInfo == null || CollectionUtils.isEmpty(buildInfo.getSuitableImageCount()))) {
                                for (Integer num : buildInfo.getSuitableImageCount()) {
                                    imageCount += num.intValue();
                                }
                            }
                            if (imageCount > 0) {
                                while (imageCount < 3) {
                                    imageCount += 2;
                                }
                                ImageConfirmDialog dialog = new ImageConfirmDialog(this);
                                dialog.setCanceledOnTouchOutside(true);
                                dialog.setCancelable(true);
                                final int finalImgNumber = imageCount;
                                dialog.setListener(new ImageConfirmDialog.OnImageConfirmListener() {
                                    @Override
                                    public void onConfirm(boolean isEffect) {
                                        SmartAlbumDetailsActivity.this.showLoadingDialog();
                                        List<SmartAlbumItem> items = new ArrayList<>();
                                        items.add(item);
                                        SmartAlbumDetailsActivity.this.presenter.setFeatureCount(finalImgNumber, items, SmartAlbumDetailsActivity.this.startDate, SmartAlbumDetailsActivity.this.endDate);
                                    }

                                    @Override
                                    public void onCancel() {
                                        SmartAlbumDetailsActivity.this.groupAdapter.notifyItemChanged(SmartAlbumDetailsActivity.this.clickedPosition, "effect");
                                    }
                                });
                                dialog.show();
                                dialog.setTitle(AppUtils.getFormattedString(R.string.effect_image_count_title, Integer.valueOf(imageCount)));
                                dialog.setDescription(AppUtils.getFormattedString(R.string.effect_image_count_desc, Integer.valueOf(imageCount)));
                                dialog.setSubtitle(AppUtils.getString2(R.string.effect_image_count_subtitle));
                                dialog.setExtraText(AppUtils.getString2(R.string.effect_image_count_extra));
                                return;
                            }
                            this.groupAdapter.notifyItemChanged(this.clickedPosition, "effect");
                            return;
                        }
                        this.groupAdapter.notifyItemChanged(this.clickedPosition, "effect");
                        return;
                    }
                    return;
                case 105:
                    // Same replacement and cap as the photo-pick result, but the row refreshes
                    // with the delete payload.
                    if (position < this.groupAdapter.getData().size()) {
                        this.modified = true;
                        Iterator<PhotoFeatureItem> iterator3 = this.groupAdapter.getData().get(position).getPhotoInfos().iterator();
                        while (iterator3.hasNext()) {
                            if (iterator3.next().getPhotoInfo() != null) {
                                iterator3.remove();
                            }
                        }
                        ArrayList<PhotoFeatureItem> photos3 = ImgPreviewActivity.obtainResult(data);
                        if (!this.presenter.isEffectIsOpen() && photos3.size() > 10) {
                            photos3 = new ArrayList<>(photos3.subList(0, 10));
                        }
                        this.groupAdapter.getData().get(position).getPhotoInfos().addAll(photos3);
                        this.groupAdapter.notifyItemChanged(this.pendingPosition, "delete");
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (this.modified) {
            showConfirmDialog(103);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the voice layout once the activity is destroyed.
        super.onDestroy();
        this.audioLayout.stop();
    }

    @Override
    public void onPublishSuccess(int type) {
        if (type == 0 || type == 1) {
            ToastHelper.getInstance().showShortToast(this, R.string.publish_success);
        } else if (type == 2) {
            ToastHelper.getInstance().showShortToast(this, R.string.save_success);
        }
        ARouter.getInstance().build("/app/home").navigation(this);
    }

    @Override
    public void onLoadClassSuccess(String className) {
        String className2;
        TextView textView = this.classNameText;
        if (TextUtils.isEmpty(className)) {
            className2 = AppUtils.getString2(R.string.default_class_name);
        } else {
            className2 = className;
        }
        textView.setText(className2);
    }

    /**
     * A null effect leaves the header as it was, and an empty cover or name leaves that part
     * unchanged. The cover is loaded with a placeholder and tagged with its address.
     */
    private void showEffectInfo(EffectItem effectItem) {
        if (effectItem != null) {
            if (!TextUtils.isEmpty(effectItem.getCover())) {
                ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
                DisplayOptions.Builder displayOptions = new DisplayOptions.Builder();
                displayOptions.setTag(effectItem.getCover());
                displayOptions.setPlaceholderResId(R.drawable.iv_hdr_default_pic);
                displayOptions.setTarget(this.effectCoverView);
                imageLoader.display(displayOptions.build());
            }
            if (!TextUtils.isEmpty(effectItem.getName())) {
                this.effectNameText.setText(effectItem.getName());
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(bundle);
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
