/*
 * Checks that the child picker returns the uid of the child the user taps. The test logs in
 * through the test backend, waits for DataCenter's relations to load, and stores two children of a
 * class directly in account storage. It then opens ChoosePersonActivity with the class id and the
 * first child's uid, and waits for the list adapter. The list is laid out by hand so its rows
 * exist, the other child's name is tapped, and the activity must finish with RESULT_OK and that
 * uid under CHILDREN_ID.
 */
package com.soldelix.bizteacher.ui.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.adapter.EntityListAdapter;
import com.soldelix.memory.R;
import com.soldelix.memory.plugin.external.WxLoginApi;
import com.soldelix.memory.plugin.external.weixin.LoginRequest;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.LoginResponse;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.data.local.AccountInfo;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.ImageConfig;
import com.soldelix.libimage.GlideImageLoader;
import app.util.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class ChoosePersonActivityTest {

    /**
     * Saves an entity of type 1 and a relation of type 3 that links it to the class, directly in
     * the account's storage.
     */
    private static void storeChild(String classId, String uid, String nickname) {
        EntityInfo child = new EntityInfo();
        child.setUid(uid);
        child.setType(1);
        child.setNickname(nickname);
        // Fresh, so the stored record is used without asking the server.
        child.setUpdateTime(System.currentTimeMillis());
        DataCenter.getAccountStorage().getEntityDao().save(child);
        DataCenter.getAccountStorage().getEntityRelationDao().insertRelation(classId, 3, uid);
    }

    @Test
    public void choosingAnotherChildOfTheClassReturnsItsUid() {
        TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        // As MemoryApplication does at start.
        ServiceManager.getInstance().register(ImageLoader.class, GlideImageLoader.class);
        ServiceManager.getInstance().getService(ImageLoader.class).preload(context, ImageConfig.createDefault());
        LoginRequest request = new LoginRequest();
        request.loginCode = "wx-person-1";
        LoginResponse login = RetrofitClient.instance().createApiService(WxLoginApi.class)
                .loginByWechat(request).blockingFirst();
        DataCenter.getInstance().setAccount(AccountInfo.fromLoginResponse(login));
        // Let the start-up relations sync finish first, as it rewrites the stored relations.
        for (int i = 0; i < 1500 && !DataCenter.getInstance().isRelationsLoaded(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        storeChild("class-p1", "child-p1", "张三");
        storeChild("class-p1", "child-p2", "李四");

        ActivityController<ChoosePersonActivity> controller = Robolectric.buildActivity(ChoosePersonActivity.class,
                ChoosePersonActivity.newIntent(context, "class-p1", "child-p1")).setup();
        ChoosePersonActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.O3);
        // Children load on io threads and post back to the main looper.
        for (int i = 0; i < 1500 && list.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        EntityListAdapter adapter = (EntityListAdapter) list.getAdapter();
        // Exactly the two stored children are listed.
        assertEquals(2, adapter.getItemCount());
        // A fixed 480 by 800 measure and layout makes the list create view holders; without it
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The order of the rows is not assumed: if row 0 is child-p2 the tap goes to row 0,
        // otherwise to row 1.
        int other = "child-p2".equals(adapter.getEntity(0).getUid()) ? 0 : 1;
        list.findViewHolderForAdapterPosition(other).itemView.findViewById(R.id.nameText).performClick();

        // The click finishes the activity right away, with no looper idling needed.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("child-p2", shadowOf(activity).getResultIntent().getStringExtra(ChoosePersonActivity.CHILDREN_ID));
    }
}
