// Stand-in for Android-PickerView's TimePickerView: wheels for the fields its type shows, kept inside the range; reports the chosen Date.
package com.bigkoo.pickerview.view;

import android.widget.NumberPicker;

import com.bigkoo.pickerview.configure.PickerOptions;

import java.util.Calendar;

public class TimePickerView extends BasePickerView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    private final NumberPicker[] wheels = new NumberPicker[6];
    private final Calendar start;
    private final Calendar end;
    private final Calendar current = Calendar.getInstance();

    public TimePickerView(PickerOptions options) {
        super(options);
        start = options.startDate != null ? (Calendar) options.startDate.clone() : Calendar.getInstance();
        if (options.startDate == null) {
            start.set(1900, 0, 1, 0, 0, 0);
        }
        end = options.endDate != null ? (Calendar) options.endDate.clone() : Calendar.getInstance();
        if (options.endDate == null) {
            end.set(2100, 11, 31, 23, 59, 59);
        }
        for (int i = 0; i < 6; i++) {
            if (options.type != null && i < options.type.length && options.type[i]) {
                final String label = options.labels != null && i < options.labels.length && options.labels[i] != null ? options.labels[i] : "";
                final boolean month = i == 1;
                NumberPicker wheel = addWheel();
                wheel.setFormatter(value -> (month ? value + 1 : value) + label);
                wheel.setOnValueChangedListener((picker, oldVal, newVal) -> readWheels());
                wheels[i] = wheel;
            }
        }
        setDate(options.date != null ? options.date : Calendar.getInstance());
    }

    public void setDate(Calendar date) {
        current.setTimeInMillis(date.getTimeInMillis());
        applyRange();
    }

    /** Puts the wheels' values into the date, with the day kept inside its month. */
    private void readWheels() {
        int[] values = new int[6];
        for (int i = 0; i < 6; i++) {
            values[i] = wheels[i] != null ? wheels[i].getValue() : current.get(FIELDS[i]);
        }
        Calendar probe = Calendar.getInstance();
        probe.clear();
        probe.set(values[0], values[1], 1);
        values[2] = Math.min(values[2], probe.getActualMaximum(Calendar.DAY_OF_MONTH));
        current.set(values[0], values[1], values[2], values[3], values[4], values[5]);
        applyRange();
    }

    /** Keeps the date inside the range and gives each wheel the bounds its higher fields allow. */
    private void applyRange() {
        if (current.before(start)) {
            current.setTimeInMillis(start.getTimeInMillis());
        } else if (current.after(end)) {
            current.setTimeInMillis(end.getTimeInMillis());
        }
        boolean atStart = true;
        boolean atEnd = true;
        for (int i = 0; i < 6; i++) {
            int field = FIELDS[i];
            int lo = i == 0 ? start.get(field) : current.getActualMinimum(field);
            int hi = i == 0 ? end.get(field) : current.getActualMaximum(field);
            if (atStart) {
                lo = start.get(field);
            }
            if (atEnd) {
                hi = end.get(field);
            }
            int value = Math.max(lo, Math.min(hi, current.get(field)));
            if (i < 2) {
                // Year and month change with the day kept inside the new month (31 January to February gives its last day).
                int day = current.get(Calendar.DAY_OF_MONTH);
                current.set(Calendar.DAY_OF_MONTH, 1);
                current.set(field, value);
                current.set(Calendar.DAY_OF_MONTH, Math.min(day, current.getActualMaximum(Calendar.DAY_OF_MONTH)));
            } else {
                current.set(field, value);
            }
            if (wheels[i] != null) {
                wheels[i].setMinValue(Math.min(lo, wheels[i].getMaxValue()));
                wheels[i].setMaxValue(hi);
                wheels[i].setMinValue(lo);
                wheels[i].setValue(value);
                wheels[i].setWrapSelectorWheel(mPickerOptions.cyclic);
            }
            atStart = atStart && value == start.get(field);
            atEnd = atEnd && value == end.get(field);
        }
    }

    @Override
    public void returnData() {
        if (mPickerOptions.timeSelectListener != null) {
            // The library builds this Date by parsing the wheels' text, so it is in whole seconds;
            // this stub hands over the held Calendar's time, which can keep the milliseconds of
            // the given or current date.
            mPickerOptions.timeSelectListener.onTimeSelect(current.getTime(), clickView);
        }
    }
}
