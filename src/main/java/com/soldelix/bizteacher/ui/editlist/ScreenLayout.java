/*
 * A filter panel with two two-column grids of TimeFilterModel choices, built when the view is
 * attached: a period grid of time presets and an extra grid. Type 6, a custom date range, is
 * created only through DateRangeDialog, which reports back through onRangeSelected. On confirm,
 * preset periods below type 6 get start and end timestamps computed from the current time, and
 * both selections go to the ScreenListener. enableSimpleMode and setExcludedTypes are read only in
 * onViewAttached, so they must be called before the view is attached. Reset and the initial state
 * select the first entry of each grid.
 */
package com.soldelix.bizteacher.ui.editlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.bizteacher.model.TimeFilterModel;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.uibase.BasePresenter;
import com.soldelix.tonot.uibase.MVPConstraintLayout;

import app.util.AppUtils;
import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.person.dialog.DateRangeDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ScreenLayout extends MVPConstraintLayout<BasePresenter> implements DateRangeDialog.DateRangeListener {

    public interface ScreenListener {
        void onScreenConfirm(TimeFilterModel souceType, TimeFilterModel timeModel);
        void onCancel();
    }

    private ScreenAdapter periodAdapter;
    private ScreenAdapter extraAdapter;
    private ScreenListener screenListener;
    /**
     * Read only in initViews; when true, the extra title and grid are hidden.
     */
    private boolean simpleMode = false;
    /**
     * Type numbers to leave out of both grids; null or empty leaves nothing out.
     */
    private int[] excludedTypes;

    private RecyclerView extraRecycler;
    private RecyclerView periodRecycler;
    private TextView resetButton;
    private TextView confirmButton;
    private TextView customButton;
    private View cancelView;

    public ScreenLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScreenLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected BasePresenter createPresenter() {
        // No presenter: the panel's logic lives in its click handlers.
        return null;
    }

    @Override
    protected void onViewAttached() {
        super.onViewAttached();
        // Inflation must come before initViews, or findViewById would find no children.
        inflate(getContext(), ResourceIds.screenLayout, this);

        initViews();
        List<TimeFilterModel> extraList = new ArrayList<>();
        List<TimeFilterModel> periodList = new ArrayList<>();
        // Types 0 to 10 are sorted into the grids: 0 goes into both, 1 to 5 into the period grid
        // only, 6 into neither, and 7 to 10 into the extra grid only. For example, excluding {3}
        // gives a period grid of 0, 1, 2, 4, 5.
        for (int i = 0; i <= 10; i++) {
            if (isExcluded(i)) {
                continue;
            }
            if (i == 0) {
                // Each grid gets its own type-0 instance, so timestamps set on the period entry do
                // not touch the extra entry.
                extraList.add(new TimeFilterModel(i));
                periodList.add(new TimeFilterModel(i));
            } else if (i > 0 && i < 7) {
                if (i != 6) {
                    periodList.add(new TimeFilterModel(i));
                }
            } else {
                extraList.add(new TimeFilterModel(i));
            }
        }
        extraAdapter = new ScreenAdapter(extraList);
        extraRecycler.setLayoutManager(new GridLayoutManager(getContext(), 2));
        extraRecycler.setAdapter(extraAdapter);
        extraAdapter.setOnItemClickListener((adapter, view, position) -> onExtraItemClick(adapter, view, position));
        periodAdapter = new ScreenAdapter(periodList);
        periodRecycler.setLayoutManager(new GridLayoutManager(getContext(), 2));
        periodRecycler.setAdapter(periodAdapter);
        periodAdapter.setOnItemClickListener((adapter, view, position) -> onPeriodItemClick(adapter, view, position));

        // Needs customButton from initViews, so it runs after the views are looked up.
        selectDefaults(periodList, extraList);

        // Reset reuses the lists captured here, so it restores the same first entries chosen at
        // attach time.
        resetButton.setOnClickListener(view -> onResetClick(periodList, extraList, view));
        customButton.setOnClickListener(view -> onCustomClick(view));
        cancelView.setOnClickListener(view -> onCancelClick(view));
        confirmButton.setOnClickListener(view -> onConfirmClick(view));
    }

    private void initViews() {
        extraRecycler = findViewById(IdRes.extraRecycler);
        periodRecycler = findViewById(IdRes.periodRecycler);
        resetButton = findViewById(IdRes.reset);
        confirmButton = findViewById(IdRes.confirm);
        customButton = findViewById(IdRes.custom);
        cancelView = findViewById(IdRes.cancel);

        if (simpleMode) {
            findViewById(IdRes.extraTitle).setVisibility(GONE);
            findViewById(IdRes.extraRecycler).setVisibility(GONE);
        }
    }

    public void enableSimpleMode() {
        this.simpleMode = true;
    }

    public void setExcludedTypes(int[] excludedTypes) {
        this.excludedTypes = excludedTypes;
    }

    private void onExtraItemClick(BaseQuickAdapter adapter, View view, int position) {
        TimeFilterModel model = extraAdapter.getData().get(position);
        extraAdapter.setSelectedItem(model);
        // The whole grid is rebound so that the old and new selected rows both redraw.
        extraAdapter.notifyDataSetChanged();
    }

    private void onPeriodItemClick(BaseQuickAdapter adapter, View view, int position) {
        TimeFilterModel model = periodAdapter.getData().get(position);
        periodAdapter.setSelectedItem(model);
        periodAdapter.notifyDataSetChanged();
        // Picking a preset undoes any custom range shown on the custom button, restoring its
        // normal colours and default label.
        customButton.setTextColor(AppUtils.getColor(ColorIds.textNormal));
        customButton.setBackgroundResource(DrawableIds.customNormalBackground);
        customButton.setText(AppUtils.getString2(StringIds.customTime));
    }

    private void onResetClick(List<TimeFilterModel> periodList, List<TimeFilterModel> extraList, View view) {
        selectDefaults(periodList, extraList);
    }

    private void onCustomClick(View view) {
        // The period selection is null until onRangeSelected supplies a range, so confirming
        // before then passes null as the time model.
        periodAdapter.setSelectedItem(null);
        periodAdapter.notifyDataSetChanged();
        customButton.setTextColor(AppUtils.getColor(ColorIds.textSelected));
        customButton.setBackgroundResource(DrawableIds.customSelectedBackground);
        DateRangeDialog dlg = new DateRangeDialog(getContext(), this);
        dlg.show();
    }

    private void onCancelClick(View view) {
        if (null != screenListener) {
            screenListener.onCancel();
        }
    }

    private void onConfirmClick(View view) {
        // Preset periods (type below 6) are turned into start/end timestamps here
        if (null != periodAdapter.getSelectedItem()
                && periodAdapter.getSelectedItem().getType() < 6) {
            // endTime holds the current time and only supplies the year, month and day. startTime
            // starts at epoch 0, so fields that set() leaves alone, such as milliseconds, stay
            // zero.
            GregorianCalendar endTime = new GregorianCalendar();
            endTime.setTimeInMillis(System.currentTimeMillis());
            GregorianCalendar startTime = new GregorianCalendar();
            startTime.setTimeInMillis(0);
            // Both bounds default to 0. Type 0 ends up spanning 0 to now. Type 5 matches no case,
            // so both of its bounds stay 0.
            long start = 0;
            long end = 0;
            switch (periodAdapter.getSelectedItem().getType()) {
                case 0:
                    end = System.currentTimeMillis();
                    break;
                case 1:
                    // Today: from midnight today until now. At 15:30 on the 10th, start is the
                    // 10th at 00:00:00.000.
                    startTime.set(endTime.get(GregorianCalendar.YEAR), endTime.get(GregorianCalendar.MONTH), endTime.get(GregorianCalendar.DAY_OF_MONTH), 0, 0, 0);
                    start = startTime.getTimeInMillis();
                    end = System.currentTimeMillis();
                    break;
                case 2:
                    // Yesterday: starts at midnight of the previous day. Day 0 is rolled back into
                    // the last day of the previous month by the lenient calendar, so on March 1
                    // the start is the last day of February.
                    startTime.set(endTime.get(GregorianCalendar.YEAR), endTime.get(GregorianCalendar.MONTH), endTime.get(GregorianCalendar.DAY_OF_MONTH) - 1, 0, 0, 0);
                    start = startTime.getTimeInMillis();
                    // The three-argument set changes only the date, so hour, minute and second
                    // stay 0 from the line above. The end is therefore midnight today.
                    startTime.set(endTime.get(GregorianCalendar.YEAR), endTime.get(GregorianCalendar.MONTH), endTime.get(GregorianCalendar.DAY_OF_MONTH));
                    end = startTime.getTimeInMillis();
                    break;
                case 3:
                    // Last seven days: from midnight seven days back until now, so on the 10th it
                    // starts on the 3rd at 00:00.
                    startTime.set(endTime.get(GregorianCalendar.YEAR), endTime.get(GregorianCalendar.MONTH), endTime.get(GregorianCalendar.DAY_OF_MONTH) - 7, 0, 0, 0);
                    start = startTime.getTimeInMillis();
                    end = System.currentTimeMillis();
                    break;
                case 4:
                    // Month minus one is normalised leniently: January becomes December of the
                    // previous year, and March 31 turns into February 31, which in a non-leap year
                    // rolls forward to March 3.
                    startTime.set(endTime.get(GregorianCalendar.YEAR), endTime.get(GregorianCalendar.MONTH) - 1, endTime.get(GregorianCalendar.DAY_OF_MONTH), 0, 0, 0);
                    start = startTime.getTimeInMillis();
                    end = System.currentTimeMillis();
                    break;
            }
            // The timestamps are written into the selected list entry itself, and each confirm
            // recomputes them.
            periodAdapter.getSelectedItem().setStartTime(start);
            periodAdapter.getSelectedItem().setEndTime(end);
        }
        if (null != screenListener) {
            // The extra selection is passed first and the period second, matching the parameter
            // order. Either can be null if its list was emptied by exclusions.
            screenListener.onScreenConfirm(extraAdapter.getSelectedItem(), periodAdapter.getSelectedItem());
        }
    }

    /**
     * An empty list leaves that grid's previous selection in place. The custom button is always
     * reset to its normal look and default label.
     */
    private void selectDefaults(List<TimeFilterModel> periodList, List<TimeFilterModel> extraList) {
        if (!CollectionUtils.isEmpty(periodList)) {
            periodAdapter.setSelectedItem(periodList.get(0));
        }
        if (!CollectionUtils.isEmpty(extraList)) {
            extraAdapter.setSelectedItem(extraList.get(0));
        }
        periodAdapter.notifyDataSetChanged();
        extraAdapter.notifyDataSetChanged();
        customButton.setTextColor(AppUtils.getColor(ColorIds.textNormal));
        customButton.setBackgroundResource(DrawableIds.customNormalBackground);
        customButton.setText(AppUtils.getString2(StringIds.customTime));
    }

    private boolean isExcluded(int type) {
        // A linear scan of the excluded types; the first match returns true.
        if (null != excludedTypes && excludedTypes.length > 0) {
            for (int excluded : excludedTypes) {
                if (excluded == type) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onRangeSelected(Date date_start, Date date_end) {
        // A custom range is stored as type 6, using the millisecond values of the given dates.
        // Because its type is not below 6, onConfirmClick passes these times through unchanged.
        periodAdapter.setSelectedItem(new TimeFilterModel(6, date_start.getTime(), date_end.getTime()));
        updateCustomText();
    }

    @SuppressLint("SetTextI18n")
    private void updateCustomText() {
        if (null != periodAdapter.getSelectedItem()) {
            // The label shows the start and end of the selected range joined by a hyphen.
            customButton.setText(DateUtils2.formatChineseDate(periodAdapter.getSelectedItem().getStartTime()) + "-" + DateUtils2.formatChineseDate(periodAdapter.getSelectedItem().getEndTime()));
        }
    }

    /**
     * May stay null; cancel and confirm then do nothing beyond their UI changes.
     */
    public void setOnScreenListener(ScreenListener screenListener) {
        this.screenListener = screenListener;
    }
}
