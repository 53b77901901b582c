package com.soldelix.appcommon.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.network.RetrofitClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/**
 * Forced offline: once the server no longer knows the teacher's token, the app logs out, records the
 * kick-off reason (so the next start does not restore the login), closes its screens and relaunches.
 */
@RunWith(RobolectricTestRunner.class)
public class ForceOfflineReceiverTest {

    @Test
    public void anInvalidTokenLogsTheTeacherOutAndRelaunches() {
        TeacherFixture.teacherWithClasses("Ivy");
        String uid = DataCenter.getInstance().getCurrentUid();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // the app is in the foreground (the process lifecycle moves as it does when a screen starts;
        // its androidx.startup provider is missing from the hand-written manifest)
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_START);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // signed in on another device: the old token is dropped
        TestBackend.get().disableAccount(uid);
        int errCode = RetrofitClient.instance().createApiService(EntityService.class).getRelations().blockingFirst().errCode;

        assertEquals(10001, errCode);
        assertNull(DataCenter.getInstance().getAccount());
        assertEquals(1, DataCenter.getDbWriter().getInt(2, -1));
        assertTrue(screen.isFinishing());
        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(relaunch);
        assertEquals(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()).getComponent(),
                relaunch.getComponent());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void aLostLoginDuringTheRelationRefreshLogsOutWithoutAnException() {
        TeacherFixture.teacherWithClasses("Ivy");
        TestBackend.get().disableAccount(DataCenter.getInstance().getCurrentUid());

        // the refresh the class pickers and the web bridge run; the logout clears the account on this thread
        DataCenter.getInstance().refreshRelations();

        assertNull(DataCenter.getInstance().getAccount());
        assertEquals(1, DataCenter.getDbWriter().getInt(2, -1));
    }
}
