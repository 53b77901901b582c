/*
 * Walks the special album flow end to end against the in-memory backend. A teacher's class gets
 * one child, face group 5 is tied to that child, and three photos on two days of June 2024 are
 * tied to group 5. The special album grid lists day headers and photos together; clicks on grid
 * positions pick a range, and the toolbar button starts the gallery, whose recorded intent is then
 * built into its own activity. In the gallery, select mode, a pick and a confirmed remove drop one
 * photo from the list.
 */
package com.soldelix.growalbum.ui.special;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.growalbum.ui.special.gallery.GalleryAlbumActivity;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.network.RetrofitClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import app.album.db.AlbumDatabaseManager;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.util.AppProperties;
import memory.backend.MemoryBackend;

/**
 * A special album: the class's photos are listed by day, a start and an end photo pick a range with
 * one photo left out, and the picked photos open in the gallery, grouped under the child, where
 * select mode removes one.
 */
@RunWith(RobolectricTestRunner.class)
public class SpecialAlbumActivityTest {

    /**
     * Stores one photo row, with a path built from the md5 and a time from the given June 2024 day
     * and hour, plus a face row tying that md5 to group 5 at face index 0, the group created in
     * the test.
     */
    private static void photo(String md5, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.JUNE, day, hour, 0, 0);
        PhotoInfo info = new PhotoInfo();
        info.setMd5(md5);
        info.setPath("/sdcard/DCIM/" + md5 + ".jpg");
        info.setTime(c.getTimeInMillis());
        info.setType(0);
        info.setState(0);
        StorageManager.getInstance().getPhotoDao().saveOrUpdate(info);
        GroupRelationInfo face = new GroupRelationInfo();
        face.setMd5(md5);
        face.setGroupId(5);
        face.setFaceIndex(0);
        StorageManager.getInstance().getMemberDao().insert(face);
    }

    @After
    public void tearDown() {
        // Clearing the account keeps this test's sign-in from carrying into later tests.
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void aPickedRangeOpensInTheGalleryWhereAPhotoIsRemoved() throws Exception {
        MemoryBackend backend = TestBackend.get();
        AppProperties.init(RuntimeEnvironment.getApplication(), "test");
        String schoolId = backend.createSchool("Elm Park", "9 Park Road", "555-0120");
        TestBackend.signInTeacher(schoolId, "Ms Rao");
        EntityService entities = RetrofitClient.instance().createApiService(EntityService.class);
        String classId = entities.createClass(new EntityService.CreateClassRequest("Wren", schoolId)).blockingFirst().data.id;
        // The child's id is the first item of the addChild response, and it is what group 5 is
        // tied to.
        String childId = entities.addChild(new EntityService.AddChildRequest(classId, new String[]{"Ivy"})).blockingFirst().data.get(0).id;
        DataCenter.getInstance().refreshRelations();
        // The album database is opened for the class; the gallery closes at once without it.
        AlbumDatabaseManager.INSTANCE.initialize(classId, false);
        GroupMember group = new GroupMember();
        group.setGroupId(5);
        group.setType(0);
        group.setUserId(childId);
        group.setClassId(classId);
        // Group 5 here matches the group id every photo() face row uses, so all three photos
        // belong to Ivy.
        GroupDataManager.getInstance().getFeatureHelper().insert(group);
        // m1 and m2 fall on June 3 and m3 on June 4, which gives the grid two day headers and
        // three photos, five items.
        photo("m1", 3, 9);
        photo("m2", 3, 10);
        photo("m3", 4, 9);

        // the gallery kind of special album
        SpecialAlbumActivity special = Robolectric.buildActivity(SpecialAlbumActivity.class,
                SpecialAlbumActivity.newIntent(RuntimeEnvironment.getApplication(), "20000000000000231")).setup().get();
        RecyclerView grid = special.findViewById(R.id.recycler_view);
        // day 3, m1, m2, day 4, m3
        await(() -> grid.getAdapter().getItemCount() == 5);
        assertEquals(5, grid.getAdapter().getItemCount());

        // With the layout noted above, position 1 is m1, 4 is m3 and 2 is m2: the first two clicks
        // set the range's start and end and the third clicks m2 inside it, leaving two picked
        // photos.
        special.onClickStartAndEnd(1);
        special.onClickStartAndEnd(4);
        special.onClickStartAndEnd(2);
        TeacherFixture.toolbarButton(special, special.getString(R.string.album_cliped_n)).performClick();
        await(() -> shadowOf(special).peekNextStartedActivity() != null);
        // getNextStartedActivity both reads and removes the intent that peekNextStartedActivity
        // saw.
        Intent next = shadowOf(special).getNextStartedActivity();
        assertEquals(GalleryAlbumActivity.class.getName(), next.getComponent().getClassName());

        // Building the gallery from the recorded intent gives it the same extras the special album
        // sent.
        GalleryAlbumActivity gallery = Robolectric.buildActivity(GalleryAlbumActivity.class, next).setup().get();
        RecyclerView list = gallery.findViewById(R.id.recycler_view);
        // Ivy's title row and her two picked photos
        await(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(3, list.getAdapter().getItemCount());
        // Measuring and laying out at 1080 by 1920 makes the list create view holders; without a
        // layout findViewHolderForAdapterPosition finds none.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Position 0 is Ivy's title row; clicking its select view turns on select mode, which the
        // visible remove button shows.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.selectView).performClick();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.tv_remove).getVisibility());
        // Position 1 is the first picked photo; clicking it selects it for the remove confirmed
        // below.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        gallery.findViewById(R.id.tv_remove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();
        ShadowLooper.idleMainLooper();

        // One photo gone takes the list from three items, title plus two photos, to two.
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
