/*
 * Checks the quick-publish settings dialog, which saves its choices only when applied. open shows
 * a dialog on a bare activity and counts each confirm through an AtomicInteger. The test picks the
 * third quality option, turns grouping on and applies. It expects one confirm, a closed dialog,
 * publish mode 2 and the grouping setting on. A reopened dialog shows grouping still on. A second
 * choice dismissed with close neither fires the listener nor changes the stored mode.
 */
package com.soldelix.bizgroup.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ToggleButton;

import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

/** The quick-publish settings dialog: the upload quality and grouping flag are saved only on apply. */
@RunWith(RobolectricTestRunner.class)
public class GroupConfigDialogTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    /**
     * Each confirm increments the shared counter, so the test can tell apply from close by
     * counting.
     */
    private static GroupConfigDialog open(Activity host, AtomicInteger applied) {
        GroupConfigDialog dialog = new GroupConfigDialog(host);
        dialog.setConfirmListener(applied::incrementAndGet);
        dialog.show();
        return dialog;
    }

    @Test
    public void theChosenQualityIsSavedOnApplyAndForgottenOnClose() {
        TeacherFixture.teacherWithClasses("Clover");
        // A bare activity is enough to host the dialog.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger applied = new AtomicInteger();

        GroupConfigDialog dialog = open(host, applied);
        dialog.findViewById(R.id.text_option3).performClick();
        ((ToggleButton) dialog.findViewById(R.id.btn_group)).setChecked(true);
        dialog.findViewById(R.id.text_apply).performClick();

        assertEquals(1, applied.get());
        assertTrue(!dialog.isShowing());
        // The third quality option is stored as publish mode 2.
        assertEquals(2, StorageManager.getInstance().getConfigDao().getPublishMode());
        assertTrue(DataCenter.getAccountStorage().getUserConfig().isSetting26());

        // reopened, it shows the saved flag; a choice closed without applying is not kept
        GroupConfigDialog again = open(host, applied);
        assertTrue(((ToggleButton) again.findViewById(R.id.btn_group)).isChecked());
        again.findViewById(R.id.text_option2).performClick();
        again.findViewById(R.id.image_close).performClick();
        // Closing without applying leaves the counter at 1 and the stored mode at 2, although
        // option 2 was chosen.
        assertEquals(1, applied.get());
        assertEquals(2, StorageManager.getInstance().getConfigDao().getPublishMode());
    }
}
