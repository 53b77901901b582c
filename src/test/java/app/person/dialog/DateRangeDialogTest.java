/*
 * Robolectric tests host a ScreenLayout in an AppCompatActivity, open its custom date range
 * dialog, turn a year wheel and read the TimeFilterModel the panel reports on confirm. openFilter
 * attaches a listener that appends each reported time model, null included, to periods. So a test
 * confirms the panel after closing the dialog and inspects the first entry. One test checks that a
 * valid range arrives widened to whole days; the other checks that an end before the start is
 * refused.
 */
package app.person.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;

import com.soldelix.bizteacher.model.TimeFilterModel;
import com.soldelix.bizteacher.ui.editlist.ScreenLayout;
import com.soldelix.memory.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The custom date range of the photo filter panel (ScreenLayout), as the edit list and the grouped gallery open it. */
@RunWith(RobolectricTestRunner.class)
public class DateRangeDialogTest {

    /**
     * A new list per test instance, as JUnit builds a new instance for each test.
     */
    private final List<TimeFilterModel> periods = new ArrayList<>();

    private ScreenLayout openFilter() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ScreenLayout screen = new ScreenLayout(host, null);
        host.setContentView(screen);
        // Lets the set-up work posted by the activity and layout run before the listener is
        // attached.
        ShadowLooper.idleMainLooper();
        screen.setOnScreenListener(new ScreenLayout.ScreenListener() {
            @Override
            public void onScreenConfirm(TimeFilterModel souceType, TimeFilterModel timeModel) {
                periods.add(timeModel);
            }

            @Override
            public void onCancel() {
            }
        });
        return screen;
    }

    /** Turns the year wheel of one of the dialog's pickers, as a finger would. */
    private static void pickYear(Dialog dialog, int container, int year) {
        // The first NumberPicker found inside the container is taken as its year wheel.
        NumberPicker wheel = firstWheel(dialog.findViewById(container));
        int old = wheel.getValue();
        wheel.setValue(year);
        // NumberPicker.setValue does not notify the change listener, so the listener is called
        // through the shadow with the old and new value, as a scroll would.
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, year);
    }

    /**
     * Depth-first search of the view tree for a NumberPicker; returns null when there is none.
     */
    private static NumberPicker firstWheel(View view) {
        if (view instanceof NumberPicker) {
            return (NumberPicker) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                NumberPicker found = firstWheel(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Sets the time-of-day fields on the given calendar, which it modifies, and returns its
     * millis. For example, today at 23:59:59.999 gives the last millisecond of today.
     */
    private static long dayBound(Calendar day, int hour, int minute, int second, int millis) {
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, minute);
        day.set(Calendar.SECOND, second);
        day.set(Calendar.MILLISECOND, millis);
        return day.getTimeInMillis();
    }

    @Test
    public void aCustomRangeReachesTheFilterAsWholeDays() {
        ScreenLayout screen = openFilter();
        screen.findViewById(R.id.custom).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DateRangeDialog);
        pickYear(dialog, R.id.fl_start_time, 2020);
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertFalse(dialog.isShowing());

        screen.findViewById(R.id.confirm).performClick();
        assertEquals(1, periods.size());
        TimeFilterModel period = periods.get(0);
        assertEquals(TimeFilterModel.CUSTOM, period.getType());
        Calendar start = Calendar.getInstance();
        start.set(Calendar.YEAR, 2020);
        // Only the year wheel moved, so the expected start keeps today's month and day in 2020, at
        // midnight.
        assertEquals(dayBound(start, 0, 0, 0, 0), period.getStartTime());
        // The end was left untouched, so it is expected at the last millisecond of today.
        assertEquals(dayBound(Calendar.getInstance(), 23, 59, 59, 999), period.getEndTime());
    }

    @Test
    public void anEndBeforeTheStartIsRefusedAndTheDialogStaysOpen() {
        ScreenLayout screen = openFilter();
        screen.findViewById(R.id.custom).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The end year moves to 2019 while the start keeps its default, so the end falls before
        // the start.
        pickYear(dialog, R.id.fl_end_time, 2019);
        dialog.findViewById(R.id.tv_confirm).performClick();

        assertTrue(dialog.isShowing());
        assertEquals("Time range error", ShadowToast.getTextOfLatestToast());
        // the filter keeps no custom range: the panel reports no period at all
        screen.findViewById(R.id.confirm).performClick();
        // The listener received null instead of a custom period.
        assertNull(periods.get(0));
    }
}
