/*
 * Robolectric tests that open ArtGalleryActivity in two ways: with an explicit list of photo
 * items, and with a time range that the screen resolves against the loaded gallery. The first test
 * signs an account in directly and compares the view model's photos with the list it handed in.
 * The second uses TeacherFixture and GroupedGalleryActivityTest helpers to place camera photos on
 * either side of the range start. Both tests read the grid through R.id.recycler_view, and
 * tearDown clears the DataCenter account between tests.
 */
package com.soldelix.bizteacher.ui.art;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static com.soldelix.bizteacher.ui.TeacherFixture.teacherWithClasses;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.art.adapter.ArtGalleryAdapter;
import com.soldelix.bizteacher.ui.gallery.GroupedGalleryActivityTest;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.memory.R;

import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.data.local.AccountInfo;
import app.util.AppProperties;

/** The make-pictures entry: the chosen gallery photos open in ArtGalleryActivity's grid. */
@RunWith(RobolectricTestRunner.class)
public class ArtGalleryActivityTest {

    @After
    public void tearDown() {
        // The signed-in account lives in the DataCenter singleton, which outlives a single test,
        // so it is cleared here to keep the next test from starting signed in.
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void chosenPhotosShowInTheArtGallery() {
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        TestBackend.get();
        AccountInfo account = new AccountInfo();
        account.setUid("t-art");
        TestBackend.signIn(account);
        List<GalleryPhotoItem> photos = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            GalleryPhotoItem item = new GalleryPhotoItem();
            // The paths point under the cache directory, but no file is written there; this test
            // checks only that the items are passed through, not that images load.
            item.path = context.getCacheDir() + "/art" + i + ".jpg";
            item.timeMillis = 1000L * i;
            photos.add(item);
        }

        ArtGalleryActivity activity = Robolectric.buildActivity(ArtGalleryActivity.class,
                ArtGalleryActivity.newIntent(context, photos)).setup().get();
        // Idling the main looper runs the posted work, so the view model and adapter are filled
        // before the assertions read them.
        shadowOf(Looper.getMainLooper()).idle();

        // A provider with the activity as owner returns the same view model instance the activity
        // uses, so its live data can be compared with the list that was handed in.
        ArtGalleryViewModel model = new ViewModelProvider(activity).get(ArtGalleryViewModel.class);
        assertEquals(photos, model.getPhotosLiveData().getValue());
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void aTimeRangeShowsTheGalleryPhotosTakenInIt() throws Exception {
        teacherWithClasses("Sun");
        // The range runs from one minute ago to now. "before" sits 1 s ahead of the start and
        // "inside" 1 s after it, so only "inside" falls within the range.
        long start = System.currentTimeMillis() - 60_000;
        GroupedGalleryActivityTest.cameraPhoto("before", start - 1000);
        PhotoInfo inside = GroupedGalleryActivityTest.cameraPhoto("inside", start + 1000);
        GroupedGalleryActivityTest.loadGallery(inside);

        ArtGalleryActivity activity = Robolectric.buildActivity(ArtGalleryActivity.class, ArtGalleryActivity.newIntent(
                RuntimeEnvironment.getApplication(), start, System.currentTimeMillis(), -1)).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // The grid fills asynchronously, so the test polls until it holds anything and then checks
        // that it holds exactly one item.
        await(() -> grid.getAdapter().getItemCount() > 0);

        assertEquals(1, grid.getAdapter().getItemCount());
        // The adapter is cast to ArtGalleryAdapter to read the path of its first item.
        assertEquals(inside.getPath(), ((ArtGalleryAdapter) grid.getAdapter()).getItem(0).path);
    }
}
