package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.data.local.AccountInfo;
import app.util.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {

    private Activity activity;

    @Before
    public void setUp() {
        TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        AccountInfo account = new AccountInfo();
        account.setUid("u-update");
        TestBackend.signIn(account);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private EntityService.UpdateResponse release(String version, int updateType) {
        EntityService.UpdateResponse response = new EntityService.UpdateResponse();
        response.n = version;
        response.ut = updateType;
        response.d = "Faster albums";
        response.s = 12.5;
        response.u = "http://127.0.0.1:1/app.apk";
        response.m = "00";
        return response;
    }

    @Test
    public void laterSkipsThatVersionSoTheStartCheckStopsAsking() {
        UpdateDialog dialog = new UpdateDialog(activity, R.style.MyDialogStyle, release("57.2", 0));
        dialog.show();
        ShadowLooper.idleMainLooper();
        assertEquals("Faster albums", ((TextView) dialog.findViewById(R.id.descTextId)).getText().toString());
        View later = dialog.findViewById(R.id.bt_close);
        assertEquals(View.VISIBLE, later.getVisibility());

        later.performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(dialog.isShowing());
        // The version is rounded up, as TeacherActivity compares it with the next release number.
        assertEquals(58L, DataCenter.getAccountStorage().getUserConfig().getSkippedVersion());
    }

    @Test
    public void aForcedUpdateOffersNoLater() {
        UpdateDialog dialog = new UpdateDialog(activity, R.style.MyDialogStyle, release("60", 1));
        dialog.show();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, dialog.findViewById(R.id.bt_close).getVisibility());
        assertTrue(dialog.isShowing());
    }
}
