/*
 * Tests AppActivity's login gate with a minimal Screen subclass whose onInitView only records that
 * it ran. With the account cleared, creating the screen finishes it before onInitView and starts
 * the splash activity. With an account signed in through the test backend, the screen stays open
 * and sets itself up.
 */
package com.soldelix.tonot.uibase.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.local.AccountInfo;
import app.util.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    public static class Screen extends AppActivity {
        boolean initialized;

        @Override
        protected void onInitView(Bundle savedInstanceState) {
            initialized = true;
        }
    }

    private Application app;

    @Before
    public void setUp() {
        TestBackend.get();
        app = RuntimeEnvironment.getApplication();
        AppProperties.init(app, "test");
    }

    @Test
    public void aScreenOpenedWhileLoggedOutClosesAndRelaunchesTheApp() {
        DataCenter.getInstance().clearAccount();

        Screen screen = Robolectric.buildActivity(Screen.class).create().get();

        assertTrue(screen.isFinishing());
        assertFalse(screen.initialized);
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals("com.soldelix.memory.teacher.entry.SplashActivity", relaunch.getComponent().getClassName());
    }

    @Test
    public void aScreenOpenedWhileLoggedInSetsItselfUp() {
        AccountInfo account = new AccountInfo();
        account.setUid("u200");
        // signIn gives the uid a token the backend knows and waits for the first relation sync, so
        // a real session is active when the screen is created.
        TestBackend.signIn(account);

        Screen screen = Robolectric.buildActivity(Screen.class).create().get();

        assertFalse(screen.isFinishing());
        assertTrue(screen.initialized);
        // Cleared at the end so the signed-in account does not carry over into other tests.
        DataCenter.getInstance().clearAccount();
    }
}
