/*
 * Checks that two face groups stored on the device merge into one. The test signs in through the
 * WeChat login API on the test backend and stores two unnamed groups through the group DAO. It
 * then opens the combine list, checks both groups in the adapter and confirms the merge dialog.
 * waitFor drives the main looper until the DAO and the adapter both show the merge, because those
 * results arrive after the click rather than during it. Last, the toolbar's black list button is
 * checked to start the same activity again with type 3.
 */
package com.soldelix.bizteacher.ui.combine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.adapter.CombineItemAdapter;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.memory.plugin.external.WxLoginApi;
import com.soldelix.memory.plugin.external.weixin.LoginRequest;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.LoginResponse;
import com.soldelix.tonot.common.network.RetrofitClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.data.local.AccountInfo;
import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.resource.IdRes;
import app.util.AppProperties;

/** Merging face groups: the groups stored on the device are listed and two checked ones become one. */
@RunWith(RobolectricTestRunner.class)
public class CombineListActivityTest {

    /**
     * Saves one GroupMember with the given group id, type 0 and state 0, and sets no name. The
     * test expects each group stored this way to show up as one item in the combine list.
     */
    private static void storeUnnamedGroup(int groupId) {
        GroupMember member = new GroupMember();
        member.setGroupId(groupId);
        member.setType(0);
        member.setState(0);
        GroupDataManager.getInstance().getFeatureHelper().save(member);
    }

    /**
     * Polls at most 1500 times, idling the main looper and sleeping 20 ms each round, so it gives
     * up after about 30 seconds. It never fails on a timeout; the assertions after each call
     * report that. The final idle runs anything posted during the round that met the condition.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void twoCheckedGroupsAreMergedIntoTheFirst() throws Exception {
        TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        LoginRequest request = new LoginRequest();
        request.loginCode = "wx-combine-1";
        // blockingFirst waits for the login response, so the account exists before any group is
        // stored or the activity is built.
        LoginResponse login = RetrofitClient.instance().createApiService(WxLoginApi.class)
                .loginByWechat(request).blockingFirst();
        DataCenter.getInstance().setAccount(AccountInfo.fromLoginResponse(login));
        storeUnnamedGroup(5);
        storeUnnamedGroup(6);

        CombineListActivity activity = Robolectric.buildActivity(CombineListActivity.class,
                CombineListActivity.newIntent(context, 0)).setup().get();
        RecyclerView grid = activity.findViewById(IdRes.combine_list);
        CombineItemAdapter adapter = (CombineItemAdapter) grid.getAdapter();
        // Waits until the adapter lists exactly the two stored groups. If the wait ran out, the
        // assertion after it reports the real count.
        waitFor(() -> adapter.getAllItems().size() == 2);
        assertEquals(2, adapter.getAllItems().size());

        // Checks both items through the adapter instead of tapping rows. As the assertions below
        // show, the first checked item is the merge target and the second is the group that
        // disappears.
        adapter.setCheckedItems(new ArrayList<>(adapter.getAllItems()));
        int target = adapter.getCheckedItems().get(0).getGroupId();
        int merged = adapter.getCheckedItems().get(1).getGroupId();
        activity.findViewById(IdRes.merge_button).performClick();
        // The merge button only opens a confirmation. Nothing merges until its positive button is
        // pressed.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        GroupDao groups = GroupDataManager.getInstance().getFeatureHelper();
        // Both conditions must hold: the merged group is gone from the DAO and the list has
        // reloaded down to one item.
        waitFor(() -> groups.getByGroupId(merged) == null && adapter.getAllItems().size() == 1);
        assertNull(groups.getByGroupId(merged));
        assertNotNull(groups.getByGroupId(target));
        assertEquals(1, adapter.getAllItems().size());

        // the toolbar's black list button opens the black list
        TeacherFixture.toolbarButton(activity, activity.getString(R.string.black_list)).performClick();
        Intent blackList = shadowOf(activity).getNextStartedActivity();
        assertEquals(CombineListActivity.class.getName(), blackList.getComponent().getClassName());
        // The -1 default makes a missing type extra fail as a mismatch instead of passing by
        // chance.
        assertEquals(3, blackList.getIntExtra("type", -1));
    }
}
