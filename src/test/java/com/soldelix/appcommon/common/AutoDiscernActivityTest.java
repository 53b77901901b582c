/*
 * Signs in a teacher at a newly created school and registers the test on the default EventBus for
 * FlagHolder events. It opens Settings and follows the auto recognition entry to
 * AutoDiscernActivity. It then stops and starts recognition, checking GroupConfigDao's boolean
 * under key 4, the time stored under key 2, the icons shown and the flags posted. It also checks
 * that a repeated stop posts nothing.
 */
package com.soldelix.appcommon.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.soldelix.bizgroup.storage.GroupConfigDao;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.model2.FlagHolder;

/** Settings -> auto recognition (/appcommon/autoDiscern): stopping and starting is stored and announced. */
@RunWith(RobolectricTestRunner.class)
public class AutoDiscernActivityTest {
    private Application app;
    /**
     * Every FlagHolder flag received, in order, so the tests can read the latest one and count the
     * posts.
     */
    private final List<Boolean> announced = new ArrayList<>();

    /**
     * Delivered on the posting thread by default, so the flags are already recorded when
     * performClick returns.
     */
    @Subscribe
    public void onFlag(FlagHolder flag) {
        announced.add(flag.getFlag());
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestBackend.signInTeacher(TestBackend.get().createSchool("Hill School", "Road 1", "555"), "Miss Wang");
        // The default bus is shared by the whole process, so this instance is unregistered again
        // in tearDown.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void stoppingRecognitionIsStoredWithItsTimeAndAnnounced() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).create().start().resume().get();
        settings.findViewById(R.id.autoDiscernText).performClick();
        // Robolectric records the intent without starting the activity, so the intent is taken
        // here and used to build the screen.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AutoDiscernActivity.class.getName(), next.getComponent().getClassName());
        AutoDiscernActivity screen = Robolectric.buildActivity(AutoDiscernActivity.class, next).create().start().resume().get();
        // Recognition is on until the teacher stops it.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.enabledIcon).getVisibility());

        // Taken just before the click, so a stop time written by the click is no earlier than
        // this.
        long before = System.currentTimeMillis();
        screen.findViewById(R.id.stopButton).performClick();

        GroupConfigDao config = StorageManager.getInstance().getConfigDao();
        // The default is true, so only a stored false passes this check, not a missing key. The
        // start check below uses the default false for the same reason.
        assertFalse(config.getBoolean(4, true));
        assertTrue(config.getLong(2, 0L) >= before);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.disabledIcon).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.durationText).getVisibility());
        assertEquals(Boolean.FALSE, announced.get(announced.size() - 1));

        // A second stop changes nothing; starting again turns it back on.
        int count = announced.size();
        screen.findViewById(R.id.stopButton).performClick();
        // The count is unchanged, which shows that a second stop posts no event.
        assertEquals(count, announced.size());
        screen.findViewById(R.id.startButton).performClick();
        assertTrue(config.getBoolean(4, false));
        assertEquals(Boolean.TRUE, announced.get(announced.size() - 1));
    }
}
