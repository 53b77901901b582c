package com.soldelix.bizteacher.ui.effect;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.adapter.EffectPackAdapter;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.bizteacher.ui.album.StoryAlbumModifyActivity;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * An image effect over a story's photos, opened as the story album's publish opens it. Rendering is the
 * engine's (README, "The media-effect engine"): the backend's pack and logo are fetched and the scene over the
 * photos goes to the engine, which renders nothing, so the screen keeps waiting for the exported image.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectActivityTest {

    @Test
    public void theBackendsPackIsFetchedAndLoadedOverThePhotos() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TeacherFixture.teacherWithClasses("Sunflowers");
        TeacherFixture.downloadsOnWifi();
        TestBackend.get().addEffect(2, "Sports day", TeacherFixture.zip("scene.json", "{}"), 1);
        // the logo of the class's school (entity A of the current class's relation)
        String schoolId = DataCenter.getAccountStorage().getEntityStore()
                .findRelationByEntityB(DataCenter.getAccountStorage().getCurrentEntityId()).getEntityA();
        TestBackend.get().addEffectLogo(schoolId, TeacherFixture.zip("logo.png", "logo"), 1);
        PhotoInfo kite = TeacherFixture.photo("kite", 1000L);
        ArrayList<String> paths = new ArrayList<>();
        paths.add(kite.getPath());

        StoryAlbumModifyActivity story = Robolectric.buildActivity(StoryAlbumModifyActivity.class,
                StoryAlbumModifyActivity.newIntent(app, paths, StoryAlbumModifyActivity.TYPE_PHOTO)).setup().get();
        await(() -> story.presenter != null && findStoryPublish(story) != null
                && ((RecyclerView) story.findViewById(R.id.photo_recycler)).getAdapter().getItemCount() >= 3);
        story.findViewById(R.id.select_all).performClick();
        findStoryPublish(story).performClick();
        Intent next = shadowOf(story).getNextStartedActivity();
        assertEquals(EffectActivity.class.getName(), next.getComponent().getClassName());

        EffectActivity screen = Robolectric.buildActivity(EffectActivity.class, next).setup().get();
        RecyclerView packs = screen.findViewById(R.id.pack_list);
        EffectPackAdapter adapter = (EffectPackAdapter) packs.getAdapter();
        // the backend's pack is listed, fetched with its logo and chosen; the story's photo is the scene's
        await(() -> adapter.getSelectedEffectItem() != null);
        assertEquals(1, adapter.getItemCount());
        assertEquals("Sports day", adapter.getSelectedEffectItem().getName());
        assertTrue(adapter.getSelectedPackItem().getLogoItem().isSucceed());
        assertEquals(kite.getPath(), screen.presenter.getResourcePairs().get(0).first);
        assertEquals(View.GONE, screen.findViewById(R.id.add_photo).getVisibility());

        // the scene went to the engine, which renders nothing: the export is awaited, and going on is refused
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loading).getVisibility());
        TeacherFixture.toolbarButton(screen, app.getString(R.string.next_step)).performClick();
        assertEquals(app.getString(R.string.effect_not_ready), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    private static View findStoryPublish(StoryAlbumModifyActivity activity) {
        return TeacherFixture.toolbarButton(activity, activity.getString(R.string.publish_button));
    }
}
