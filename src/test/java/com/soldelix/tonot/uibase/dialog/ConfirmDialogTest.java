/*
 * Exercises ConfirmDialog, built through its Builder inside a bare activity. The first test sets
 * only a title and a positive button. It checks that the message, negative button and close icon
 * stay hidden, that a positive press reaches the listener with BUTTON_POSITIVE and sets isClicked,
 * and that back leaves a non-cancelable dialog showing. The second test ticks the toggleable box
 * before the positive press and expects the listener to receive 5.
 */
package com.soldelix.tonot.uibase.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.soldelix.memory.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.util.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {
    private Activity activity;

    @Before
    public void setUp() {
        AppProperties.init(RuntimeEnvironment.getApplication(), "test");
        // setup() brings the activity up to resumed, which gives the dialog a live window to
        // attach to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void showsOnlyTheGivenPartsAndReportsTheButtonPressed() {
        List<Integer> pressed = new ArrayList<>();
        ConfirmDialog dialog = new ConfirmDialog.Builder(activity)
                .setTitle("Delete the photo?")
                .setPositiveButton(R.string.app_name, (d, which) -> pressed.add(which))
                .setCancelable(false)
                .create();
        dialog.show();

        assertEquals("Delete the photo?", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.tvMessage).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.tvNegative).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.ivClose).getVisibility());
        assertFalse(dialog.isClicked());

        dialog.findViewById(R.id.tvPositive).performClick();
        assertEquals(1, pressed.size());
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) pressed.get(0));
        assertTrue(dialog.isClicked());
        // Buttons leave closing to the listener; a non-cancelable dialog ignores back.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void aPositivePressWithTheBoxTickedReportsFive() {
        List<Integer> pressed = new ArrayList<>();
        ConfirmDialog dialog = new ConfirmDialog.Builder(activity)
                .setMessage("Also delete the copies?")
                .setIconToggleable(true)
                .setPositiveButton(R.string.app_name, (d, which) -> pressed.add(which))
                .create();
        dialog.show();

        // Tapping tvCheck ticks the box, so the positive press then reports 5 instead of
        // BUTTON_POSITIVE, which is -1.
        dialog.findViewById(R.id.tvCheck).performClick();
        dialog.findViewById(R.id.tvPositive).performClick();
        assertEquals(5, (int) pressed.get(0));
    }
}
