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
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;
import memory.backend.MemoryBackend;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;

@RunWith(RobolectricTestRunner.class)
public class SearchGroupActivityTest {

    private static void storeNamedGroup(int groupId, String nickname) {
        GroupMember member = new GroupMember();
        member.setGroupId(groupId);
        for (EntityInfo child : DataCenter.getAccountStorage().getEntityDao().queryEntities(null, null)) {
            if (nickname.equals(child.getNickname())) {
                member.setUserId(child.getUid());
            }
        }
        member.setType(0);
        member.setState(0);
        GroupDataManager.getInstance().getFeatureHelper().save(member);
    }

    @Test
    public void searchListsTheNamedGroupsStoredOnTheDeviceAndFiltersThemByInitial() {
        MemoryBackend backend = TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        String schoolId = backend.createSchool("Hill School", "2 Hill Road", "555-0101");
        TestBackend.signInTeacher(schoolId, "Ms Lin");
        EntityService api = RetrofitClient.instance().createApiService(EntityService.class);
        String classId = api.createClass(new EntityService.CreateClassRequest("Sunflower", schoolId)).blockingFirst().data.id;
        api.addChild(new EntityService.AddChildRequest(classId, new String[]{"王小明", "李华"})).blockingFirst();
        // The children come to the device with the account's relations.
        DataCenter.getInstance().refreshRelations();
        storeNamedGroup(11, "王小明");
        storeNamedGroup(12, "李华");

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
