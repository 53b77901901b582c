/*
 * A Robolectric test covers ClassSwitchDialog in single mode, the constructor's final true.
 * Entities and relations are stored for teacher-1, the dialog is shown and the test waits for its
 * three rows. It taps every row, confirms, and checks that the listener received one list holding
 * only child-2. setUp signs in an AccountInfo with uid teacher-1 through TestBackend, so later
 * storage calls use that account's store.
 */
package app.person.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.model.QuickSwitchClassItem;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.data.local.AccountInfo;
import app.util.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class ClassSwitchDialogTest {

    /**
     * A plain Activity built in setUp hosts the dialog.
     */
    private Activity activity;

    @Before
    public void setUp() {
        TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        AccountInfo account = new AccountInfo();
        account.setUid("teacher-1");
        TestBackend.signIn(account);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Saves a named entity into the signed-in account's storage, so it needs the sign-in done in
     * setUp.
     */
    private void storeEntity(String uid, String name, int type) {
        EntityInfo info = new EntityInfo();
        info.setUid(uid);
        info.setNickname(name);
        info.setType(type);
        DataCenter.getAccountStorage().getEntityDao().save(info);
    }

    /**
     * A RecyclerView that has not been measured and laid out has no view holders, so the list is
     * laid out at 1080x1920 first. Posted work is then run before the row's item view is clicked.
     * A position outside the laid-out area would give a null holder.
     */
    private static void tapRow(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void singleModeHandsTheLastTappedStudentOfTheTeachersClassToTheListener() {
        // What the relations sync stores: the teacher's class (type 5) and its two children.
        storeEntity("class-1", "Sunflower", 5);
        storeEntity("child-1", "Amy", 1);
        storeEntity("child-2", "Ben", 1);
        DataCenter.getAccountStorage().getEntityRelationDao().insertRelation("teacher-1", 2, "class-1");
        DataCenter.getAccountStorage().getEntityRelationDao().insertRelation("class-1", 3, "child-1");
        DataCenter.getAccountStorage().getEntityRelationDao().insertRelation("class-1", 3, "child-2");

        List<List<QuickSwitchClassItem>> chosen = new ArrayList<>();
        ClassSwitchDialog dialog = new ClassSwitchDialog(activity,
                (selected, empty, all) -> chosen.add(new ArrayList<>(selected)), true);
        dialog.setPreselected(new ArrayList<>());
        dialog.show();

        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        // Polls up to 1500 times, about 15 seconds: each pass runs main-looper work and sleeps 10
        // ms so work on other threads can progress, until the header and both children are listed.
        for (int i = 0; i < 1500 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 3); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals(3, list.getAdapter().getItemCount());
        // The class header ignores taps; in single mode the second child replaces the first.
        tapRow(list, 0);
        tapRow(list, 1);
        tapRow(list, 2);
        dialog.findViewById(R.id.tv_confirm).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(dialog.isShowing());
        // Exactly one confirmation with one item: tapping child-1 and then child-2 left only
        // child-2.
        assertEquals(1, chosen.size());
        assertEquals(1, chosen.get(0).size());
        QuickSwitchClassItem child = chosen.get(0).get(0);
        assertNotNull(child);
        // For a child row, getClassId holds the child's uid.
        assertEquals("child-2", child.getClassId());
        assertEquals("Ben", child.getName());
    }
}
