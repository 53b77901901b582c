/*
 * Checks the upload quality screen as reached from settings: tapping a quality row stores a
 * numeric publish mode in the group config and moves the selection mark. openFromSettings clicks
 * the settings row, asserts which activity the click starts and builds the quality screen from
 * that intent, so each visit reads the stored mode afresh. The mark helper reads the visibility of
 * a row's selectedMark child.
 */
package com.soldelix.appcommon.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings -> upload quality: the row chosen is stored as the publish mode and marked on the next visit. */
@RunWith(RobolectricTestRunner.class)
public class SetUploadQualityActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestBackend.signInTeacher(TestBackend.get().createSchool("Hill School", "Road 1", "555"), "Miss Wang");
    }

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    private SetUploadQualityActivity openFromSettings() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).create().start().resume().get();
        settings.findViewById(R.id.uploadQualityText).performClick();
        // getNextStartedActivity removes the intent from Robolectric's queue, so the second visit
        // sees only the intent from its own click.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SetUploadQualityActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SetUploadQualityActivity.class, next).create().start().resume().get();
    }

    private static int mark(SetUploadQualityActivity screen, int row) {
        return screen.findViewById(row).findViewById(R.id.selectedMark).getVisibility();
    }

    @Test
    public void theChosenQualityIsStoredAndMarkedOnTheNextVisit() {
        SetUploadQualityActivity screen = openFromSettings();

        screen.findViewById(R.id.originalQualityItem).performClick();

        // The original row is stored as mode 2, and the standard row as mode 0 further down.
        assertEquals(2, StorageManager.getInstance().getConfigDao().getPublishMode());
        // A second screen is built from scratch, so the marks checked below come from the stored
        // mode and not from the first screen's state.
        SetUploadQualityActivity again = openFromSettings();
        assertEquals(View.VISIBLE, mark(again, R.id.originalQualityItem));
        assertEquals(View.GONE, mark(again, R.id.hdQualityItem));
        assertEquals(View.GONE, mark(again, R.id.standardQualityItem));

        // Clicking on the same screen updates both the stored mode and the marks without reopening
        // it.
        again.findViewById(R.id.standardQualityItem).performClick();
        assertEquals(0, StorageManager.getInstance().getConfigDao().getPublishMode());
        assertEquals(View.VISIBLE, mark(again, R.id.standardQualityItem));
        assertEquals(View.GONE, mark(again, R.id.originalQualityItem));
    }
}
