package com.soldelix.appcommon.core;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.soldelix.appcommon.ui.path.IdentifySettingActivity;
import com.soldelix.bizgroup.storage.GroupConfigDao;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Going to the background: a setting changed in memory only (the face-size threshold) is written to
 * t_config when the app leaves the foreground and its stores are closed.
 */
@RunWith(RobolectricTestRunner.class)
public class ReleaseDataTaskTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    /** Reads t_config from the database file itself, apart from the app's open connections. */
    private static String stored(GroupConfigDao config, String path, int key) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.query(config.getTableName(), new String[]{"value"}, "key=?",
                     new String[]{String.valueOf(key)}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void aThresholdSetInMemoryIsWrittenWhenTheAppGoesToTheBackground() {
        TeacherFixture.teacherWithClasses("Fern");
        // the process lifecycle moves as it does when the app's screens start and stop (its
        // androidx.startup provider is missing from the hand-written manifest)
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        ActivityController<IdentifySettingActivity> controller = Robolectric.buildActivity(IdentifySettingActivity.class,
                TeacherFixture.route("/appcommon/identifySetting", null)).setup();

        controller.get().findViewById(R.id.tv_threshold_set).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input)).setText("0.3");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("0.3", ((TextView) controller.get().findViewById(R.id.tv_threshold)).getText().toString());
        GroupConfigDao config = StorageManager.getInstance().getConfigDao();
        SQLiteDatabase open = config.getDatabaseHelper().getReadableDatabase();
        String file = open.getPath();
        assertEquals(null, stored(config, file, 11));

        controller.pause().stop();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        // the release task closes the config database last: the test signs out once it is done
        await(() -> "0.3".equals(stored(config, file, 11)) && !open.isOpen());
        assertEquals("0.3", stored(config, file, 11));
    }
}
