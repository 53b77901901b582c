package com.soldelix.bizteacher.ui.guide.unmatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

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
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.util.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class UnMatchActivityTest {

    @Test
    public void listsTheNamedGroupsOfTheClassStoredOnTheDevice() {
        TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        DataCenter.getInstance().init(context);
        // As MemoryApplication does at start.
        DataCenter.getInstance().registerListener("subcoregroup", GroupDataManager.getInstance());
        ServiceManager.getInstance().register(ImageLoader.class, GlideImageLoader.class);
        ServiceManager.getInstance().getService(ImageLoader.class).preload(context, ImageConfig.createDefault());
        LoginRequest request = new LoginRequest();
        request.loginCode = "wx-unmatch-1";
        LoginResponse login = RetrofitClient.instance().createApiService(WxLoginApi.class)
                .loginByWechat(request).blockingFirst();
        DataCenter.getInstance().setAccount(AccountInfo.fromLoginResponse(login));
        EntityInfo child = new EntityInfo();
        child.setUid("child-u1");
        child.setType(1);
        child.setNickname("小红");
        DataCenter.getAccountStorage().getEntityDao().save(child);
        GroupMember member = new GroupMember();
        member.setGroupId(21);
        member.setUserId("child-u1");
        member.setClassId("class-u1");
        member.setType(0);
        member.setState(0);
        GroupDataManager.getInstance().getFeatureHelper().save(member);

        ActivityController<UnMatchActivity> controller = Robolectric.buildActivity(UnMatchActivity.class,
                UnMatchActivity.newIntent(context, "class-u1")).setup();
        UnMatchActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        UnMatchAdapter adapter = (UnMatchAdapter) list.getAdapter();
        // Items load on an io thread and post back to the main looper.
        for (int i = 0; i < 250 && adapter.getItems().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }

        assertEquals(1, adapter.getItems().size());
        assertEquals(21, adapter.getItems().get(0).getGroupId());
        assertEquals("小红", adapter.getItems().get(0).getNickName());
        assertEquals(View.VISIBLE, list.getVisibility());
        controller.pause().stop().destroy();
    }
}
