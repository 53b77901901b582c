/*
 * Drives the poster screen as the gallery opens it: openFromGallery loads two camera photos, asks
 * the launcher for a poster intent from a plain activity, and builds PosterActivity from that
 * intent. One test adds a poster template to the test backend, taps it in the template strip, and
 * waits on the screen's PosterViewModel until both photos complete. It then checks the download
 * and that confirming reports no poster made. The other test uses the header's edit mode to delete
 * the second photo and checks that the first one stays.
 */
package com.soldelix.bizteacher.ui.mix.poster;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.bizteacher.ui.gallery.GalleryPhotoManager;
import com.soldelix.bizteacher.ui.gallery.GroupedGalleryActivityTest;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.mix.makepictures.CommonBatchMakePictureArtsAdapter;
import com.soldelix.bizteacher.ui.mix.makepictures.PictureActionLauncher;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import app.resource3.ViewIds;

/**
 * Posters from gallery photos, opened as the gallery's poster action opens it. Rendering a poster is the
 * engine's (README, "The media-effect engine"): the batch runs up to the stand-in and marks each photo failed.
 */
@RunWith(RobolectricTestRunner.class)
public class PosterActivityTest {

    @Test
    public void pickedTemplateIsDownloadedAndBatchedOverThePhotos() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TeacherFixture.teacherWithClasses("Sunflowers");
        TeacherFixture.downloadsOnWifi();
        // The returned template object carries its md5 under "m", which later names the download
        // folder and the model's group key.
        JsonObject template = TestBackend.get().addArtFrame(7, "Sports day", TeacherFixture.zip("poster.json",
                "{\"id\":\"p1\",\"layout\":\"layout.json\",\"res\":\"res\",\"elements\":[],\"fonts\":[],"
                        + "\"sceneVersion\":1,\"sdk\":1,\"version\":1}"), 1, null);
        PosterActivity screen = openFromGallery();
        // Asked through the screen's own ViewModelProvider, so this returns the same model
        // instance the screen uses.
        PosterViewModel model = new ViewModelProvider(screen).get(PosterViewModel.class);
        RecyclerView photos = screen.findViewById(R.id.rv_poster);
        RecyclerView templates = screen.findViewById(R.id.art_template).findViewById(R.id.recycler);
        // Waits until both lists are filled and no batch is running, so the template tap starts a
        // fresh batch.
        await(() -> photos.getAdapter().getItemCount() == 2 && templates.getAdapter().getItemCount() == 2 && !model.getBatching());
        assertEquals(2, photos.getAdapter().getItemCount());
        // a blank entry, then the backend's poster template
        assertEquals(2, templates.getAdapter().getItemCount());

        // the strip as the window laid it out: its rows listen to their template's download
        await(() -> templates.findViewHolderForAdapterPosition(1) != null);
        // Position 1 is the backend's template; position 0 is the blank entry.
        templates.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Both photos must be processed before the download and the model are checked.
        await(() -> model.getCompletedCount() == 2 && !model.getBatching());

        String md5 = template.get("m").getAsString();
        // The template is unpacked into a folder named by its md5 under the files directory, and
        // poster.json must be inside it.
        assertTrue(new File(FileUtils.getFilesDirPath(app) + md5, "poster.json").exists());
        assertEquals(md5, model.getGroupKey());
        assertEquals(2, model.getCompletedCount());
        // nothing rendered: each photo is marked failed, so completing has no poster to save
        assertTrue(model.getPosterItems().getValue().stream().allMatch(item -> item.favorite));
        screen.findViewById(R.id.tv_confirm).performClick();
        // Confirming with no poster made shows the poster_none_made toast.
        assertEquals(app.getString(R.string.poster_none_made), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editModeDeletesTheSelectedPhotos() throws Exception {
        TeacherFixture.teacherWithClasses("Sunflowers");
        PosterActivity screen = openFromGallery();
        RecyclerView photos = screen.findViewById(R.id.rv_poster);
        await(() -> photos.getAdapter().getItemCount() == 2 && photos.findViewHolderForAdapterPosition(1) != null);
        // The first photo's path is kept, so the test can check later that this photo survived the
        // delete.
        String kept = ((GalleryPhotoItem) ((CommonBatchMakePictureArtsAdapter) photos.getAdapter()).getData().get(0)).path;

        // the header's Edit, then tap the second photo and delete it after confirming
        screen.findViewById(ViewIds.headerRightOpt).performClick();
        // In edit mode a tap on a row selects that photo; confirming then asks for a second
        // confirmation in a dialog.
        photos.findViewHolderForAdapterPosition(1).itemView.performClick();
        screen.findViewById(R.id.tv_confirm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvPositive).performClick();

        assertEquals(1, photos.getAdapter().getItemCount());
        // Only the second photo was selected, so the photo left is the first one.
        assertEquals(kept, ((CommonBatchMakePictureArtsAdapter) photos.getAdapter()).getData().get(0).path);
    }

    /** Two camera photos in the loaded gallery, handed to the poster screen as GalleryFragment.openPoster does. */
    private static PosterActivity openFromGallery() throws Exception {
        // Two camera photos with different timestamps, 1000 and 2000.
        PhotoInfo kite = GroupedGalleryActivityTest.cameraPhoto("kite", 1000L);
        PhotoInfo swing = GroupedGalleryActivityTest.cameraPhoto("swing", 2000L);
        GroupedGalleryActivityTest.loadGallery(swing);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // The items are looked up by md5 in the loaded gallery manager, so the launcher gets the
        // gallery's own items.
        assertTrue(PictureActionLauncher.launchPosterFromItems(home, Arrays.asList(
                GalleryPhotoManager.getInstance().getPhotoByMd5(kite.getMd5()),
                GalleryPhotoManager.getInstance().getPhotoByMd5(swing.getMd5()))));
        // The launcher started from home, so the intent is read from that activity's shadow.
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(PosterActivity.class, intent).setup().get();
    }
}
