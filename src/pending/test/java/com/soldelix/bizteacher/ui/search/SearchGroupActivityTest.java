package com.soldelix.bizteacher.ui.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.adapter.CheckAlbumAdapter;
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
public class SearchGroupActivityTest {

    private static void storeNamedGroup(int groupId, String userId, String nickname) {
        EntityInfo child = new EntityInfo();
        child.setUid(userId);
        child.setType(1);
        child.setNickname(nickname);
        DataCenter.getAccountStorage().getEntityDao().save(child);
        GroupMember member = new GroupMember();
        member.setGroupId(groupId);
        member.setUserId(userId);
        member.setType(0);
        member.setState(0);
        GroupDataManager.getInstance().getFeatureHelper().save(member);
    }

    @Test
    public void searchListsTheNamedGroupsStoredOnTheDeviceAndFiltersThemByInitial() {
        TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        DataCenter.getInstance().init(context);
        // As MemoryApplication does at start.
        DataCenter.getInstance().registerListener("subcoregroup", GroupDataManager.getInstance());
        ServiceManager.getInstance().register(ImageLoader.class, GlideImageLoader.class);
        ServiceManager.getInstance().getService(ImageLoader.class).preload(context, ImageConfig.createDefault());
        LoginRequest request = new LoginRequest();
        request.loginCode = "wx-search-1";
        LoginResponse login = RetrofitClient.instance().createApiService(WxLoginApi.class)
                .loginByWechat(request).blockingFirst();
        DataCenter.getInstance().setAccount(AccountInfo.fromLoginResponse(login));
        storeNamedGroup(11, "child-s1", "王小明");
        storeNamedGroup(12, "child-s2", "李华");

        ActivityController<SearchGroupActivity> controller =
                Robolectric.buildActivity(SearchGroupActivity.class).setup();
        SearchGroupActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        CheckAlbumAdapter adapter = (CheckAlbumAdapter) list.getAdapter();
        // Groups load on a worker thread and post back to the main looper.
        for (int i = 0; i < 250 && adapter.getData().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals(2, adapter.getData().size());

        EditText search = activity.findViewById(R.id.et_search);
        // A letter key keeps the groups whose pinyin initial is that letter.
        search.setText("w");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, adapter.getData().size());
        assertEquals("王小明", adapter.getData().get(0).getName());
        // Any other key must appear in the name; no match shows the empty view.
        search.setText("张");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, adapter.getData().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
        controller.pause().stop().destroy();
    }
}
