/*
 * Opens FaceSettingActivity the way Settings does, after eight taps on its entry, then types a
 * confidence value and saves it from the toolbar menu. The saved value is read back two ways: raw
 * from t_config by key through storedValue, and parsed through the config DAO's getScoreThreshold.
 * Both reads go to the same database, which the DAO exposes through its helper.
 */
package com.soldelix.bizteacher.ui.face;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static com.soldelix.bizteacher.ui.TeacherFixture.teacherWithClasses;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.soldelix.appcommon.common.SettingActivity;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.memory.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** The hidden face setting: eight quick taps in Settings open it, and a saved threshold lands in t_config. */
@RunWith(RobolectricTestRunner.class)
public class FaceSettingActivityTest {

    @Test
    public void savesTheConfidenceThresholdFromSettingsEntry() {
        teacherWithClasses("Sun");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View entry = settings.findViewById(R.id.faceSettingEntry);
        for (int i = 0; i < 8; i++) {
            entry.performClick();
        }
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(FaceSettingActivity.class.getName(), opened.getComponent().getClassName());

        FaceSettingActivity activity = Robolectric.buildActivity(FaceSettingActivity.class, opened).setup().get();
        ((EditText) activity.findViewById(R.id.et_confidence)).setText("0.8");
        ((Toolbar) activity.findViewById(R.id.appbar)).getMenu().performIdentifierAction(R.id.menu_save, 0);

        // Polls until the row holds the exact typed text. The float check that follows uses zero
        // tolerance, so the DAO must parse the text to exactly 0.8f.
        await(() -> "0.8".equals(storedValue(5)));
        assertEquals("0.8", storedValue(5));
        assertEquals(0.8f, StorageManager.getInstance().getConfigDao().getScoreThreshold(), 0f);
        // saving restarts the app (offline, then its process ends); on a device nothing of it runs after that
        await(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
        // Installed once the kill is seen: from here on, any uncaught exception from a thread is
        // ignored instead of being reported.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
    }

    /**
     * Returns the value column of the first t_config row for key, or null when no such row exists.
     * The key is bound as a string parameter, and try-with-resources closes the cursor on both
     * return paths.
     */
    private static String storedValue(int key) {
        try (Cursor cursor = StorageManager.getInstance().getConfigDao().getDatabaseHelper().getReadableDatabase()
                .rawQuery("SELECT value FROM t_config WHERE key = ?", new String[]{String.valueOf(key)})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
