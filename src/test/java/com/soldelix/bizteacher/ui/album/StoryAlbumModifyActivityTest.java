/*
 * Gives two children empty face groups, writes two small PNG files and opens the story album
 * modify screen on their paths in album mode. The test checks the grid (header, unsorted group
 * row, the two photos) and the header's list of children who have no photo among the chosen ones.
 * It then checks that publishing an empty selection is refused, that "select all" followed by
 * unticking one photo leaves one selected, and that publishing starts the home publish screen. The
 * presenter's feature list is read directly, both to count the selection and to see that the
 * remaining photo was stored with its path.
 */
package com.soldelix.bizteacher.ui.album;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.bizteacher.ui.publish.HomePublishActivity;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.resource.IdRes;

/**
 * Arranging the photos chosen for a story album: new photos are stored and listed, the children missing
 * from them are named, the selection is made by "select all" or per photo, and publishing hands the
 * selection to the home publish screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryAlbumModifyActivityTest {

    /**
     * Writes a solid 8 by 8 PNG in the given colour; the two calls use different colours, so the
     * two files differ in content.
     */
    private static String image(Application app, String name, int color) throws Exception {
        File f = new File(app.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getAbsolutePath();
    }

    /**
     * Finds the toolbar child whose text equals the publish string and fails the test when there
     * is none, where the fixture's toolbarButton returns null instead.
     */
    private static View publishButton(StoryAlbumModifyActivity activity) {
        ViewGroup toolbar = activity.findViewById(R.id.appbar);
        // Requires the screen to have an R.id.appbar view group, because the loop reads its
        // children without a null check.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView && activity.getString(R.string.publish_button).contentEquals(((TextView) child).getText())) {
                return child;
            }
        }
        throw new AssertionError("no publish button");
    }

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void chosenPhotosAreListedSelectedAndPublished() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String classId = TeacherFixture.teacherWithClasses("Fir").get(0);
        List<String> kids = TeacherFixture.addChildren(classId, "Lily", "Tom");
        // Groups 31 and 32 get no faces, so neither child appears in the chosen photos and both
        // should be listed as missing.
        TeacherFixture.group(31, kids.get(0), classId);
        TeacherFixture.group(32, kids.get(1), classId);
        ArrayList<String> paths = new ArrayList<>();
        paths.add(image(app, "story-a.png", 0xff0000ff));
        paths.add(image(app, "story-b.png", 0xff00ff00));

        StoryAlbumModifyActivity activity = Robolectric.buildActivity(StoryAlbumModifyActivity.class,
                StoryAlbumModifyActivity.newIntent(app, paths, StoryAlbumModifyActivity.TYPE_ALBUM)).setup().get();
        RecyclerView grid = activity.findViewById(R.id.photo_recycler);
        // the header view, the group row of unsorted photos and the two photos
        await(() -> grid.getAdapter().getItemCount() == 4);
        assertEquals(4, grid.getAdapter().getItemCount());
        // the children with no photo among the chosen ones are listed by name
        RecyclerView missing = TeacherFixture.row(grid, 0).findViewById(R.id.not_memory_recycler);
        await(() -> missing.getAdapter().getItemCount() == 2);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // The order of the names is not fixed, so they are compared as a set below.
            names.add(((TextView) TeacherFixture.row(missing, i).findViewById(R.id.t7)).getText().toString());
        }
        assertEquals(Set.of("Lily", "Tom"), new HashSet<>(names));

        // Nothing chosen yet: publishing says so and opens nothing.
        publishButton(activity).performClick();
        // With nothing selected, publishing shows the no-photo toast and starts no activity.
        assertEquals(activity.getString(R.string.no_photo_selected), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.select_all).performClick();
        // "Select all" puts both photos into the presenter's feature list.
        assertEquals(2, activity.presenter.getFeatureList().size());
        // Tapping a photo's tick takes it out of the selection again.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        // The grid is laid out by hand so that the holder at position 2 exists before it is looked
        // up.
        grid.layout(0, 0, 1080, 1920);
        // Position 2 is the first photo (story-a), after the header and the group row.
        RecyclerView.ViewHolder photo = grid.findViewHolderForAdapterPosition(2);
        photo.itemView.findViewById(IdRes.G).performClick();
        // The selection falls from 2 to 1, leaving only story-b.
        assertEquals(1, activity.presenter.getFeatureList().size());

        publishButton(activity).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The remaining feature's photo has story-b's path, which shows the new file was stored as
        // a photo on the way to publishing.
        assertEquals(HomePublishActivity.class.getName(), next.getComponent().getClassName());
        // the new photos were stored on the way
        assertEquals(paths.get(1), activity.presenter.getFeatureList().get(0).getPhotoInfo().getPath());
    }
}
