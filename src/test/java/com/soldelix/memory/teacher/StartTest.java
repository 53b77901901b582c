package com.soldelix.memory.teacher;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static com.soldelix.bizteacher.ui.TeacherFixture.awaitWorkers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.adapter.MyClassAdapter;
import com.soldelix.memory.R;
import com.soldelix.memory.teacher.entry.SplashActivity;
import com.soldelix.tonot.common.FreshProcess;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.network.RetrofitClient;

import app.ui.res.dialog.UserProtocolDialog;

import memory.backend.MemoryBackend;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * The program's start: the manifest's Application, then the launcher (the user protocol at the first start), walked screen by screen as the
 * app starts them, with the sign-in through the invite code against the backend replacement (the
 * WeChat app is absent here, so /app/update sends a signed-out user to /app/invite).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final String UPDATE = "com.soldelix.memory.teacher.ui.update.UpdateStorageActivity";
    private static final String INVITE = "com.soldelix.memory.teacher.entry.InviteActivity";
    private static final String GUIDE = "com.soldelix.bizteacher.ui.guide.NoviceguideActivity";
    private static final String HOME = "com.soldelix.memory.teacher.ui.TeacherActivity";

    private static MemoryBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new MemoryBackend();
        backend.start();
        System.setProperty("memory.api.baseUrl", backend.baseUrl());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void startSignsInWithInviteCodeAndReachesHomeWithFiveTabs() throws Exception {
        String code = backend.issueTeacherInvite(backend.createSchool("阳光幼儿园", "路1号", "100"), "101");

        Activity invite = walkFromSplash(true);
        assertEquals(INVITE, invite.getClass().getName());
        signIn(invite, "王老师", code);

        Activity guide = follow(follow(invite));
        assertEquals(GUIDE, guide.getClass().getName());
        // the teacher makes two classes in the guide, starts with the first, and goes home
        guide.findViewById(R.id.tv_add_class).performClick();
        MyClassAdapter classes = (MyClassAdapter) ((RecyclerView) guide.findViewById(R.id.rv_class)).getAdapter();
        await(() -> classes.getEmptyView() != null); // the school's class list has loaded
        for (String name : new String[] {"大一班", "大二班"}) {
            int before = classes.getData().size();
            ((EditText) guide.findViewById(R.id.et_class_name)).setText(name);
            guide.findViewById(R.id.tv_create_class).performClick();
            await(() -> classes.getData().size() > before);
        }
        assertEquals(2, classes.getData().size());
        guide.findViewById(R.id.tv_confirm).performClick();
        guide.findViewById(R.id.tv_go_home).performClick();
        Activity next = follow(guide);
        assertEquals(HOME, next.getClass().getName());
        assertFiveTabs((FragmentActivity) next);

        // a second start with the saved account goes straight home, without the user protocol
        assertEquals(HOME, pastGuide(walkFromSplash(false)).getClass().getName());
    }

    @Test
    public void aSignInAfterAForcedLogoutIsRestoredAtTheNextColdStart() throws Exception {
        String school = backend.createSchool("阳光幼儿园", "路1号", "100");
        Activity invite = walkFromSplash(true);
        signIn(invite, "王老师", backend.issueTeacherInvite(school, "101"));
        assertEquals(HOME, pastGuide(follow(follow(invite))).getClass().getName());

        // signed in on another device: the server drops the token, the next answer logs the app out
        backend.disableAccount(DataCenter.getInstance().getCurrentUid());
        RetrofitClient.instance().createApiService(EntityService.class).getRelations().blockingFirst();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        newProcess();
        invite = walkFromSplash(false);
        assertEquals(INVITE, invite.getClass().getName());
        signIn(invite, "王老师", backend.issueTeacherInvite(school, "101"));
        assertEquals(HOME, pastGuide(follow(follow(invite))).getClass().getName());
        String uid = DataCenter.getInstance().getCurrentUid();

        // a cold start restores the new login and goes home
        newProcess();
        assertEquals(HOME, pastGuide(walkFromSplash(false)).getClass().getName());
        assertEquals(uid, DataCenter.getInstance().getCurrentUid());
    }

    @Test
    public void wrongInviteCodeIsRefusedWithItsMessage() throws Exception {
        Activity invite = walkFromSplash(true);
        assertEquals(INVITE, invite.getClass().getName());
        signIn(invite, "王老师", "000000");
        long end = System.currentTimeMillis() + 20000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.invite_code_error),
                ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(invite).getNextStartedActivity() == null);
    }

    /** Launcher (the user protocol at the first start, which the user agrees to) -> /app/update -> whatever it picks. */
    private Activity walkFromSplash(boolean firstStart) throws Exception {
        // The user grants the storage and camera permissions the screens ask for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Dialog protocol = ShadowDialog.getLatestDialog();
        assertEquals(firstStart, protocol instanceof UserProtocolDialog && protocol.isShowing());
        if (firstStart) {
            protocol.findViewById(R.id.bt_agree).performClick();
        }
        Activity update = follow(splash);
        assertEquals(UPDATE, update.getClass().getName());
        return follow(update);
    }

    /** The first-run guide, when it shows, is left for home. */
    private Activity pastGuide(Activity next) throws Exception {
        if (next.getClass().getName().equals(GUIDE)) {
            next.findViewById(R.id.tv_go_home).performClick();
            return follow(next);
        }
        return next;
    }

    /** The test's process ends: its last calls end before the next test's process starts (they could sign its account out). */
    @After
    public void endProcess() {
        awaitWorkers();
    }

    /** The process ends (the forced logout kills it) and the app starts in a new one, with its Application. */
    private void newProcess() throws Exception {
        // a killed process runs nothing more: its last calls and config writes (on the operator thread) end before the new one
        // starts, or an old write lands over the new process's sign-in, or holds the database it opens (SQLITE_BUSY);
        // an operator thread that has quit, or died of an exception, writes nothing more
        awaitWorkers();
        Field operator = DataCenter.class.getDeclaredField("operatorThread");
        operator.setAccessible(true);
        HandlerThread old = (HandlerThread) operator.get(DataCenter.getInstance());
        CountDownLatch written = new CountDownLatch(1);
        if (old.isAlive() && new Handler(old.getLooper()).post(written::countDown)) {
            assertTrue(written.await(20, TimeUnit.SECONDS));
        }
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        new FreshProcess().onSetupApplicationState();
        RuntimeEnvironment.getApplication().onCreate();
    }

    private void signIn(Activity invite, String name, String code) {
        ((EditText) invite.findViewById(R.id.et_invite_nickname)).setText(name);
        ((EditText) invite.findViewById(R.id.et_invite_code)).setText(code);
        invite.findViewById(R.id.btn_invite_confirm).performClick();
    }

    private void assertFiveTabs(FragmentActivity home) throws Exception {
        int[] tabs = {R.id.tv_album, R.id.tv_memory, R.id.tv_camera, R.id.tv_tool, R.id.tv_me};
        for (int i = 0; i < tabs.length; i++) {
            home.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("tab " + i, home.getSupportFragmentManager().findFragmentByTag(String.valueOf(i)) != null);
        }
    }

    /** Waits (main looper and worker threads) for the screen that from starts, and starts it. */
    @SuppressWarnings("unchecked")
    private Activity follow(Activity from) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) == null) {
            if (System.currentTimeMillis() > end) {
                fail("no screen after " + from.getClass().getName());
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
