/*
 * Drives AlbumSelectDialog over entities and relations stored in the signed-in teacher's account
 * storage. The setup and login match the batch tests: the backend, app properties and DataCenter
 * are prepared, then a login waits for the relations sync so it cannot overwrite the relations the
 * tests insert. Each test stores a school, class and children with storeEntity and links them with
 * insertRelation. It then shows the dialog on a bare activity, sets the class, waits for the first
 * tab to fill and switches to the cloud tab. The tests then check the entry order, the class label
 * and the class-change callback.
 */
package album.theme.dialog;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.adapter.CheckAlbumAdapter;
import com.soldelix.bizgroup.model.CheckAlbumItem;
import com.soldelix.memory.R;
import com.soldelix.memory.plugin.external.WxLoginApi;
import com.soldelix.memory.plugin.external.weixin.LoginRequest;
import com.soldelix.tonot.common.network.LoginResponse;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.data.local.AccountInfo;
import app.util.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class AlbumSelectDialogTest {

    @Before
    public void setUp() {
        // Called only for its effect; the returned backend is not kept.
        TestBackend.get();
        Application app = RuntimeEnvironment.getApplication();
        AppProperties.init(app, "test");
        DataCenter.getInstance().init(app);
        login("wx-albumselect");
    }

    /**
     * Blocks on the login response, stores the account, then polls every 20 ms for up to 1500
     * rounds (about 30 seconds) for the relations to load. It continues even if they never do. An
     * interrupt fails the test through an AssertionError.
     */
    private static AccountInfo login(String code) {
        LoginRequest request = new LoginRequest();
        request.loginCode = code;
        LoginResponse login = RetrofitClient.instance().createApiService(WxLoginApi.class)
                .loginByWechat(request).blockingFirst();
        AccountInfo account = AccountInfo.fromLoginResponse(login);
        DataCenter.getInstance().setAccount(account);
        // The start-up relations sync rewrites the teacher's relations, so it finishes first.
        for (int i = 0; i < 1500 && !DataCenter.getInstance().isRelationsLoaded(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return account;
    }

    @After
    public void tearDown() {
        // Clears the account so entities stored by one test do not carry over into the next.
        DataCenter.getInstance().clearAccount();
    }

    /**
     * Saves one entity with the given id, nickname and type, stamped with the current time,
     * through the account's entity dao.
     */
    private static void storeEntity(String uid, String name, int type) {
        EntityInfo info = new EntityInfo();
        info.setUid(uid);
        info.setNickname(name);
        info.setType(type);
        info.setUpdateTime(System.currentTimeMillis());
        DataCenter.getAccountStorage().getEntityDao().save(info);
    }

    @Test
    public void theCloudTabListsTheClassFirstThenItsChildrenByLetter() {
        storeEntity("school-a", "Hill School", 5);
        storeEntity("class-a", "Sunflower", 4);
        storeEntity("child-b", "Bob", 1);
        storeEntity("child-a", "Amy", 1);
        // Relations use type 3 and run parent to child: the class to each child, and the school to
        // the class. Bob's relation is inserted before Amy's, so the later order comes from
        // sorting, not from insertion.
        DataCenter.getAccountStorage().getEntityRelationDao().insertRelation("class-a", 3, "child-b");
        DataCenter.getAccountStorage().getEntityRelationDao().insertRelation("class-a", 3, "child-a");
        DataCenter.getAccountStorage().getEntityRelationDao().insertRelation("school-a", 3, "class-a");
        // A bare Activity, built and set up, is enough to host the dialog's window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> changed = new ArrayList<>();
        // Only onClassChanged records anything; the ids it receives are collected in order in
        // changed.
        AlbumSelectDialog dialog = new AlbumSelectDialog(activity, new AlbumSelectDialog.OnAlbumSelectListener() {
            @Override
            public void onItemSelected(CheckAlbumItem item, String name) {
            }

            @Override
            public void onClassChanged(String classId) {
                changed.add(classId);
            }
        });
        dialog.show();
        dialog.setClassId("class-a", false);
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        CheckAlbumAdapter adapter = (CheckAlbumAdapter) list.getAdapter();
        // The "all" tab loads first; the cloud tab is opened once it is shown.
        await(() -> !adapter.getData().isEmpty());

        dialog.findViewById(R.id.tv_cloud_album).performClick();

        // Three entries: the class itself plus its two children.
        await(() -> adapter.getData().size() == 3);
        List<String> names = new ArrayList<>();
        for (CheckAlbumItem item : adapter.getData()) {
            names.add(item.getName());
        }
        // The class comes first; the children follow by name, so Amy comes before Bob even though
        // Bob was linked first.
        assertEquals("[Sunflower, Amy, Bob]", names.toString());
        TextView className = dialog.findViewById(R.id.tv_class_name);
        await(() -> className.getText().length() > 0);
        // The label joins the class name and its school's name with " | ", and the school is found
        // through the school-a to class-a relation.
        assertEquals("Sunflower | Hill School", className.getText().toString());

        className.performClick();
        // The assertion runs right after the click, so the callback must fire during the click,
        // once, with the current class id.
        assertEquals("[class-a]", changed.toString());
    }

    @Test
    public void childrenWithoutALetterComeLastInTheOrderTheyWereListed() {
        storeEntity("class-a", "Sunflower", 4);
        storeEntity("child-1", "1 Ann", 1);
        storeEntity("child-b", "Bob", 1);
        storeEntity("child-2", "2 Ben", 1);
        storeEntity("child-3", "3 Cid", 1);
        // Insertion order is child-1, child-b, child-2, child-3: the two digit-led names come
        // before Bob, and Ann comes before Ben and Cid.
        for (String child : new String[]{"child-1", "child-b", "child-2", "child-3"}) {
            DataCenter.getAccountStorage().getEntityRelationDao().insertRelation("class-a", 3, child);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlbumSelectDialog dialog = new AlbumSelectDialog(activity, new AlbumSelectDialog.OnAlbumSelectListener() {
            @Override
            public void onItemSelected(CheckAlbumItem item, String name) {
            }

            @Override
            public void onClassChanged(String classId) {
            }
        });
        dialog.show();
        dialog.setClassId("class-a", false);
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        CheckAlbumAdapter adapter = (CheckAlbumAdapter) list.getAdapter();
        await(() -> !adapter.getData().isEmpty());

        dialog.findViewById(R.id.tv_cloud_album).performClick();

        // Five entries: the class plus its four children.
        await(() -> adapter.getData().size() == 5);
        List<String> names = new ArrayList<>();
        for (CheckAlbumItem item : adapter.getData()) {
            names.add(item.getName());
        }
        // The '#' entries are equal to one another, so the sort keeps them in their listed order.
        assertEquals("[Sunflower, Bob, 1 Ann, 2 Ben, 3 Cid]", names.toString());
    }
}
