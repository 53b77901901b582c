/*
 * Shows a bottom dialog that hosts a date wheel picker inside its own frame. It reports either the
 * chosen date or a request to keep the current value to an OnDateSelectListener. The constructor's
 * type code decides which wheels appear, the title, whether the retain button shows and how far
 * the range reaches. The picker writes into selectedDate through its OnTimeSelectListener, and the
 * confirm button forces that write with returnData() before reading the field. Every button, and
 * the picker's own dismissal, closes the dialog.
 */
package album.theme.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.soldelix.memory.R;
import app.util.AppUtils;
import com.soldelix.tonot.uibase.dialog.LoadingDialog;

import java.util.Calendar;
import java.util.Date;

public final class TimePickerDialog extends LoadingDialog {
    private final OnDateSelectListener selectListener;
    /**
     * Mode code chosen by the caller; the switch in onCreate handles specific values, and anything
     * else gets the default layout.
     */
    private final int type;
    private Date selectedDate;

    public interface OnDateSelectListener {
        void onDateSelected(Date date);
        void onRetain();
    }

    public TimePickerDialog(Context context, int type, OnDateSelectListener onDateSelectListener) {
        super(context, R.style.BottomDialog);
        this.type = type;
        this.selectListener = onDateSelectListener;
    }

    @Override
    public void onBackPressed() {
        // Dialog's own back handling cancels only when the dialog is cancelable, so dismiss()
        // closes it in every case.
        super.onBackPressed();
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_time_picker);
        Window window = getWindow();
        if (window == null) {
            // Without a window nothing can be laid out, so the dialog closes at once with no
            // listeners attached.
            dismiss();
            return;
        }
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        final TextView tvOk = (TextView) findViewById(R.id.tv_confirm);
        TextView tvCancel = (TextView) findViewById(R.id.tv_cancel);
        final TextView mTvRetain = (TextView) findViewById(R.id.tv_retain);
        FrameLayout mFrame = (FrameLayout) findViewById(R.id.fl_container);
        final TextView mTvHeader = (TextView) findViewById(R.id.tv_title);
        tvCancel.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                TimePickerDialog.this.dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        mTvRetain.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                // Retain reports no date, only onRetain, and then closes.
                getSelectListener(TimePickerDialog.this).onRetain();
                TimePickerDialog.this.dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        // The picker opens at the current time; nothing here preselects another date.
        Calendar selectedDate = Calendar.getInstance();
        // Calendar months are zero-based, so 0 here is January and 11 below is December.
        startDate.set(1970, 0, 1);
        // Flags follow the picker's wheel order of year, month, day, hour, minute, second; this
        // default shows year, month and day.
        boolean[] type = {true, true, true, false, false, false};
        mTvRetain.setVisibility(View.VISIBLE);
        switch (this.type) {
            // Type 0 shows year and month, hides retain, and leaves endDate at now, so later
            // months cannot be picked.
            case 0:
                mTvRetain.setVisibility(View.GONE);
                type = new boolean[]{true, true, false, false, false, false};
                break;
            // Type 2 drops the year wheel and shows month and day only.
            case 2:
                type = new boolean[]{false, true, true, false, false, false};
                // get(1) reads Calendar.YEAR, so for current year Y the range ends on December 31
                // of Y+5.
                endDate.set(Calendar.getInstance().get(1) + 5, 11, 31);
                break;
            case 4:
                type = new boolean[]{true, true, false, false, false, false};
                endDate.set(Calendar.getInstance().get(1) + 5, 11, 31);
                break;
            case 5:
                type = new boolean[]{true, false, false, false, false, false};
                endDate.set(Calendar.getInstance().get(1) + 5, 11, 31);
                break;
            // Type 105 keeps the defaults: year, month and day, with the range ending now. Type
            // 107 is the same apart from its title.
            case 105:
                break;
            case 107:
                mTvHeader.setText(R.string.picker_title_107);
                break;
            case 110:
                mTvHeader.setText(R.string.picker_title_110);
                endDate.set(Calendar.getInstance().get(1) + 5, 11, 31);
                break;
            case 111:
                mTvHeader.setText(R.string.picker_title_111);
                endDate.set(Calendar.getInstance().get(1) + 5, 11, 31);
                break;
            // Any unlisted type shows year, month and day up to five years ahead.
            default:
                endDate.set(Calendar.getInstance().get(1) + 5, 11, 31);
                break;
        }
        TimePickerBuilder build = new TimePickerBuilder(getContext(), new OnTimeSelectListener() {
            public final void onTimeSelect(Date date, View view) {
                // Runs only when the picker reports a selection; selectedDate stays null until
                // then.
                setSelectedDate(TimePickerDialog.this, date);
            }
        });
        build.setType(type);
        build.isCyclic(false);
        build.setContentTextSize(16);
        build.setSubCalSize(16);
        build.setOutSideCancelable(false);
        // Custom picker layout with a no-op hook; confirm and cancel are wired to the dialog's own
        // buttons instead.
        build.setLayoutRes(R.layout.layout_picker_custom, EmptyClickListener.INSTANCE);
        build.setTitleBgColor(AppUtils.getColor(R.color.picker_primary));
        build.setTextColorCenter(AppUtils.getColor(R.color.picker_secondary));
        build.setTextColorOut(AppUtils.getColor(R.color.picker_tertiary));
        build.setBgColor(AppUtils.getColor(R.color.picker_primary));
        build.setOutSideColor(AppUtils.getColor(R.color.picker_primary));
        build.setRangDate(startDate, endDate);
        build.setLineSpacingMultiplier(2.0f);
        // Only the three date wheels carry labels; the time wheels get empty strings.
        build.setLabel(AppUtils.getString(R.string.year),
                AppUtils.getString(R.string.month),
                AppUtils.getString(R.string.day),
                "", "", "");
        build.isCenterLabel(false);
        // With isDialog(false) and setDecorView, the picker is embedded in fl_container rather
        // than in a window of its own.
        build.isDialog(false);
        build.setDecorView(mFrame);
        final com.bigkoo.pickerview.view.TimePickerView picker = build.build();
        picker.setDate(selectedDate);
        // If the picker closes itself, the hosting dialog closes too.
        picker.setOnDismissListener(new com.bigkoo.pickerview.listener.OnDismissListener() {
            public final void onDismiss(Object obj) {
                TimePickerDialog.this.dismiss();
            }
        });
        picker.show(false);
        tvOk.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                com.bigkoo.pickerview.view.TimePickerView timePickerView = picker;
                if (timePickerView != null) {
                    // returnData() pushes the wheel position through the OnTimeSelectListener
                    // above, so selectedDate is current before it is passed on.
                    timePickerView.returnData();
                    getSelectListener(TimePickerDialog.this).onDateSelected(getSelectedDate(TimePickerDialog.this));
                }
                TimePickerDialog.this.dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    public static final OnDateSelectListener getSelectListener(TimePickerDialog timePickerDialog) {
        return timePickerDialog.selectListener;
    }

    public static final Date getSelectedDate(TimePickerDialog timePickerDialog) {
        return timePickerDialog.selectedDate;
    }

    public static final void setSelectedDate(TimePickerDialog timePickerDialog, Date date) {
        timePickerDialog.selectedDate = date;
    }
}
