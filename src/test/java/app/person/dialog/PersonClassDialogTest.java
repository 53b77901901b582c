/*
 * Robolectric tests for the dialog that links a face group to a class, its school and a child.
 * Each test stores a GroupMember row through GroupDataManager's feature helper and opens the
 * dialog with showDialog. It then drives the dialog by clicking tv_confirm and checks what the
 * listener received and what was saved. Results arrive asynchronously, so most checks poll with
 * await. setUp rebuilds the backend, the sign-in and the host activity before every test, so each
 * test starts from the same state. The covered cases are a full save, a group with no stored row,
 * a save that fails, and group id -4.
 */
package app.person.dialog;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.libimage.GlideImageLoader;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.data.local.AccountInfo;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.util.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class PersonClassDialogTest {

    /**
     * Host for the dialogs under test, created fresh in each setUp because the dialog constructor
     * takes an Activity.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // Called only for its side effect of creating the test backend, before the properties are
        // set and the account signs in.
        TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        // Binds the ImageLoader service to the Glide implementation, so that image lookups made
        // through ServiceManager resolve to a real loader.
        ServiceManager.getInstance().register(ImageLoader.class, GlideImageLoader.class);
        AccountInfo account = new AccountInfo();
        // This uid is the one the save test links to class-p through relation type 2, so it has to
        // match that relation.
        account.setUid("teacher-p");
        TestBackend.signIn(account);
        // setup() takes the activity through create, start and resume, so the dialog is attached
        // to a resumed window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Saves a minimal EntityInfo row with the given uid, name and type into the account's entity
     * DAO. The update time is set to now, and the type value is passed through unchanged.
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
    public void savingWritesTheChosenClassSchoolAndChildToTheGroupRow() {
        storeEntity("school-p", "Hill School", 5);
        storeEntity("class-p", "Sunflower", 4);
        storeEntity("child-p", "Amy", 1);
        // The class is one the teacher may operate (2) and belongs to the school (3).
        DataCenter.getAccountStorage().getEntityRelationDao().insertRelation("teacher-p", 2, "class-p");
        DataCenter.getAccountStorage().getEntityRelationDao().insertRelation("school-p", 3, "class-p");
        // An unnamed face group found by the grouping engine.
        GroupMember group = new GroupMember();
        group.setGroupId(301);
        group.setType(0);
        group.setState(0);
        // A stored row for group 301 is what the dialog loads on show. The test for group 302
        // stores none, to show the opposite case.
        GroupDataManager.getInstance().getFeatureHelper().save(group);

        List<String[]> finished = new ArrayList<>();
        PersonClassDialog dialog = showDialog(301, finished);
        // Runs the work that show() posted to the main looper, so the initial load has finished
        // before the picker results are fed in.
        ShadowLooper.idleMainLooper();

        // What the class and child pickers hand back.
        dialog.loadClasses("class-p");
        TextView className = dialog.findViewById(R.id.tv_class);
        // The label fills in asynchronously, so the wait is for the separator. The separator only
        // appears once the school name has been joined in front of the class name.
        await(() -> className.getText().toString().contains("|"));
        assertEquals("Hill School|Sunflower", className.getText().toString());
        dialog.setPersonId("child-p");
        TextView personName = dialog.findViewById(R.id.tv_person);
        await(() -> "Amy".equals(personName.getText().toString()));

        // Confirming starts the save. The listener list stays empty until the save reports back,
        // so the next line polls it.
        dialog.findViewById(R.id.tv_confirm).performClick();
        await(() -> !finished.isEmpty());

        assertFalse(dialog.isShowing());
        // Index 0 holds the listener's parentGroupId argument, which in this flow carries the
        // school id.
        assertEquals("school-p", finished.get(0)[0]);
        // Reading the row back proves that all three ids were written to storage, and not only
        // passed to the listener.
        GroupMember saved = GroupDataManager.getInstance().getFeatureHelper().getByGroupId(301);
        assertEquals("class-p", saved.getClassId());
        assertEquals("child-p", saved.getUserId());
        assertEquals("school-p", saved.getSchoolId());
    }

    /**
     * Builds and shows the dialog for one group. The photos array becomes the list the dialog
     * receives, and it is empty when no photos are passed. The three choose callbacks do nothing,
     * so no other screen opens. onClickFinish records its arguments for the caller to inspect. The
     * dialog is shown before it is returned, so callers can look up its views at once.
     */
    private PersonClassDialog showDialog(int groupId, List<String[]> finished, PhotoFeatureItem... photos) {
        PersonClassDialog dialog = new PersonClassDialog(activity, groupId, Arrays.asList(photos), new PersonClassDialog.PersonActionListener() {
            @Override
            public void onClickChooseClass(String classId) {
            }

            @Override
            public void onClickChooseHeadImg(int groupId) {
            }

            @Override
            public void onClickChoosePerson(String classId, String personId) {
            }

            @Override
            public void onClickFinish(String parentGroupId, String classId, String personId) {
                // The array keeps the parameter order: parentGroupId, then classId, then personId.
                // Tests read index 0 to get the first of these.
                finished.add(new String[]{parentGroupId, classId, personId});
            }
        });
        dialog.show();
        return dialog;
    }

    @Test
    public void aGroupWithNoStoredRowClosesTheDialog() {
        PersonClassDialog dialog = showDialog(302, new ArrayList<>());

        await(() -> !dialog.isShowing());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aFailedSaveClosesTheLoadingDialogAndKeepsTheChooserOpen() {
        GroupMember group = new GroupMember();
        group.setGroupId(303);
        group.setType(0);
        group.setState(0);
        GroupDataManager.getInstance().getFeatureHelper().save(group);
        PersonClassDialog dialog = showDialog(303, new ArrayList<>());
        // The chooser is fully loaded before its row is deleted, so only the save step meets the
        // missing row.
        ShadowLooper.idleMainLooper();
        // The grouping engine removed the group while the dialog was open, so the save fails.
        GroupDataManager.getInstance().getFeatureHelper().deleteByGroupId(303);

        dialog.findViewById(R.id.tv_confirm).performClick();
        // The chooser was shown earlier, so the newest dialog right after the click is the loading
        // dialog that the click opened.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        await(() -> !loading.isShowing());

        assertFalse(loading.isShowing());
        // Only the loading dialog closes after the failure. The chooser itself stays showing.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void confirmingGroupMinusFourClosesTheLoadingDialogToo() {
        PhotoFeatureItem item = new PhotoFeatureItem();
        item.setPhotoInfo(new PhotoInfo());
        item.getPhotoInfo().setPath("/none.jpg");
        item.getPhotoInfo().setType(1);
        List<String[]> finished = new ArrayList<>();
        PersonClassDialog dialog = showDialog(-4, finished, item);
        ShadowLooper.idleMainLooper();

        dialog.findViewById(R.id.tv_confirm).performClick();

        // Nothing waits here, so for group -4 the finish callback runs within the click itself,
        // and exactly once.
        assertEquals(1, finished.size());
        assertFalse(dialog.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
