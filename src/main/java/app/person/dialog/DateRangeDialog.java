package app.person.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.uibase.tools.ToastHelper;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;

import app.resource.ColorIds;
import app.resource.FlagIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.util.AppUtils;

import java.util.Calendar;
import java.util.Date;

public class DateRangeDialog extends Dialog {
    private DateRangeListener listener;
    /**
     * Both dates stay null until their picker reports a value; confirm does nothing while either
     * is null.
     */
    private Date startDate;
    private Date endDate;

    private TextView cancelButton;
    private TextView confirmButton;
    /**
     * The shared bottom-list layout's list is hidden; this dialog only uses the two picker
     * containers.
     */
    private RecyclerView hiddenList;
    private FrameLayout startPickerContainer;
    private FrameLayout endPickerContainer;

    private TimePickerView startPicker;
    private TimePickerView endPicker;

    public DateRangeDialog(Context context, DateRangeListener listener) {
        super(context, FlagIds.dialog_theme);
        this.listener = listener;
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    private void onConfirmClick(View v) {
        // returnData pushes each picker's current wheel selection through onStartDateChanged and
        // onEndDateChanged, so the fields are current before the check.
        startPicker.returnData();
        endPicker.returnData();
        if (startDate == null || endDate == null) {
            return;
        }

        // Equal dates pass. Picking the same day for both gives that day's start and that day's
        // end as DateUtils2 computes them.
        if (startDate.getTime() > endDate.getTime()) {
            ToastHelper.getInstance().showShortToast(getContext(), StringIds.time_range_error);
        } else {
            if (listener != null) {
                // The dates are only widened when a listener is set; the dialog is dismissed
                // either way.
                startDate = new Date(DateUtils2.getStartOfDay(startDate.getTime()));
                endDate = new Date(DateUtils2.getEndOfDay(endDate.getTime()));
                listener.onRangeSelected(startDate, endDate);
            }
            dismiss();
        }
    }

    private void onStartDateChanged(Date date, View v) {
        startDate = date;
    }

    private void onEndDateChanged(Date date, View v) {
        endDate = date;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.dialog_bottom_list);
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        endPickerContainer = findViewById(IdRes.fl_end_time);
        startPickerContainer = findViewById(IdRes.fl_start_time);
        hiddenList = findViewById(IdRes.recycler_view);
        hiddenList.setVisibility(View.GONE);
        confirmButton = findViewById(IdRes.tv_confirm);
        cancelButton = findViewById(IdRes.btn_action);
        cancelButton.setOnClickListener(this::onCancelClick);
        confirmButton.setOnClickListener(this::onConfirmClick);
        // This local shadows the startDate field. It is the earliest selectable date, 1 January
        // 2009 (month 0 is January), and it bounds both pickers.
        Calendar startDate = Calendar.getInstance();
        startDate.set(2009, 0, 1);
        TimePickerBuilder start = new TimePickerBuilder(getContext(), this::onStartDateChanged);
        // Only the year, month and day wheels are shown; the last three flags hide hour, minute
        // and second.
        start.setType(new boolean[]{true, true, true, false, false, false});
        start.isCyclic(false);
        start.setContentTextSize(14);
        start.setSubCalSize(14);
        start.setOutSideCancelable(false);
        start.setLayoutRes(ResourceIds.layout_picker, v -> {

        });
        start.setTextColorCenter(AppUtils.getColor(ColorIds.picker_text_primary));
        start.setTextColorOut(AppUtils.getColor(ColorIds.picker_text_secondary));
        start.setBgColor(AppUtils.getColor(ColorIds.picker_divider));
        // The selectable range runs from 2009 up to now, and the picker opens on today.
        start.setRangDate(startDate, Calendar.getInstance());
        start.setDate(Calendar.getInstance());
        start.setLineSpacingMultiplier(2.0F);
        // Labels cover the three visible wheels; the hidden wheels get empty labels.
        start.setLabel(AppUtils.getString(StringIds.picker_label_year), AppUtils.getString(StringIds.picker_label_month), AppUtils.getString(StringIds.picker_label_day), "", "", "");
        start.isCenterLabel(false);
        // With isDialog(false) and a decor view, the picker is drawn inside the given container in
        // this dialog instead of in its own window; show() attaches it there.
        start.isDialog(false);
        start.setDecorView(startPickerContainer);
        startPicker = start.build();
        startPicker.show();

        TimePickerBuilder end = new TimePickerBuilder(getContext(), this::onEndDateChanged);
        end.setType(new boolean[]{true, true, true, false, false, false});
        end.isCyclic(false);
        end.setContentTextSize(14);
        end.setSubCalSize(14);
        end.setOutSideCancelable(false);
        end.setLayoutRes(ResourceIds.layout_picker, v -> {

        });
        end.setTextColorCenter(AppUtils.getColor(ColorIds.picker_text_primary));
        end.setTextColorOut(AppUtils.getColor(ColorIds.picker_text_secondary));
        end.setBgColor(AppUtils.getColor(ColorIds.picker_divider));
        // The end picker is not bounded by the chosen start date, so the order is only enforced at
        // confirm.
        end.setRangDate(startDate, Calendar.getInstance());
        end.setDate(Calendar.getInstance());
        end.setLineSpacingMultiplier(2.0F);
        end.setLabel(AppUtils.getString(StringIds.picker_label_year), AppUtils.getString(StringIds.picker_label_month), AppUtils.getString(StringIds.picker_label_day), "", "", "");
        end.isCenterLabel(false);
        end.isDialog(false);
        end.setDecorView(endPickerContainer);
        endPicker = end.build();
        endPicker.show();
    }

    public interface DateRangeListener {
        void onRangeSelected(Date start, Date end);
    }
}
