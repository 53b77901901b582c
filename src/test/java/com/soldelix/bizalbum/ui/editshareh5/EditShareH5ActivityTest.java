/*
 * Tests of making story photos into an H5 album. The first test stores an H5 template on the
 * backend and signs in through the WeChat login API. It then opens EditShareH5Activity on one
 * group holding one photo, and expects the download progress dialog. The second test opens the
 * detail screen on a list like the one the editor hands on. It checks the rows shown, including a
 * caption the screen adds, and then the publish task that Next queues.
 */
package com.soldelix.bizalbum.ui.editshareh5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.model.EditShareAlbumPage;
import com.soldelix.bizalbum.model.EditShareTextItem;
import com.soldelix.bizalbum.model.TextItem;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.mgr.publish.PublishQueueFixture;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.memory.R;
import com.soldelix.memory.plugin.external.WxLoginApi;
import com.soldelix.memory.plugin.external.weixin.LoginRequest;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.LoginResponse;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.storage.users.publish.PublishResource;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.uibase.TypedItemList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import album.theme.dialog.DownloadProgressDialog;
import app.data.local.AccountInfo;
import app.util.AppProperties;

/** Story photos made into an H5 album: the H5 templates are fetched first, and downloaded when missing. */
@RunWith(RobolectricTestRunner.class)
public class EditShareH5ActivityTest {

    @After
    public void tearDown() {
        // Clears the account after each test, so neither test's sign-in carries into the next.
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void storyPhotosAskToDownloadAMissingTemplate() throws InterruptedException {
        // The template's bytes are never opened here. The test needs only a template the backend
        // serves and the device does not yet hold.
        TestBackend.get().addAlbumTemplate("tpl-h5-story", 5, "Story", new byte[]{7, 8, 9}, 1, "");
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        LoginRequest request = new LoginRequest();
        request.loginCode = "wx-edit-share-h5";
        LoginResponse login = RetrofitClient.instance().createApiService(WxLoginApi.class)
                .loginByWechat(request).blockingFirst();
        // The login response becomes the current account, so the screen's requests run signed in.
        DataCenter.getInstance().setAccount(AccountInfo.fromLoginResponse(login));

        PhotoInfo photo = new PhotoInfo();
        photo.setMd5("story-1");
        photo.setPath("/sdcard/DCIM/story-1.jpg");
        PhotoFeatureItem item = new PhotoFeatureItem();
        item.setPhotoInfo(photo);
        // One group of one photo, the smallest input the screen is given.
        List<List<PhotoFeatureItem>> groups = Collections.singletonList(Collections.singletonList(item));

        Robolectric.buildActivity(EditShareH5Activity.class, EditShareH5Activity.newIntent(context, groups)).setup();
        Dialog dialog = null;
        // Polls up to 1000 times at 20 ms. The condition assigns dialog, so after the loop it
        // holds the last dialog seen, which the assertion then checks.
        for (int i = 0; i < 1000 && !((dialog = ShadowDialog.getLatestDialog()) instanceof DownloadProgressDialog); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(dialog instanceof DownloadProgressDialog);
    }

    @Test
    public void theDetailShowsThePagesUnderADatedCaptionAndPublishesThem() {
        TeacherFixture.teacherWithClasses("Maple");
        // Five items: a TextItem first, then text items of types 1 and 3, each followed by a page
        // of album-h5.
        List<Object> edited = new ArrayList<>();
        edited.add(new TextItem());
        edited.add(new EditShareTextItem("Spring trip", 1));
        edited.add(new EditShareAlbumPage("album-h5", "sheet-1", "page-1", "{\"d\":1}"));
        edited.add(new EditShareTextItem("Kites", 3));
        edited.add(new EditShareAlbumPage("album-h5", "sheet-1", "page-2", "{\"d\":2}"));

        // as the H5 editor's Next hands on its list
        EditShareH5DetailActivity detail = Robolectric.buildActivity(EditShareH5DetailActivity.class,
                EditShareH5DetailActivity.newIntent(TeacherFixture.context(), edited)).setup().get();
        RecyclerView list = detail.findViewById(R.id.recycler_view);
        // Rows are the TextItem at 0, "Spring trip" at 1, the added caption at 2, page-1 at 3,
        // "Kites" at 4 and page-2 at 5.
        assertEquals(6, list.getAdapter().getItemCount()); // the caption goes in after the title
        assertEquals("Spring trip", text(list, 1));
        // The caption's text is produced by the screen, so it is read from the adapter's own items
        // and compared with its row, not with a fixed string.
        EditShareTextItem caption = (EditShareTextItem) ((TypedItemList) list.getAdapter()).getItems().get(2);
        assertEquals(2, caption.getType());
        assertEquals(caption.getText(), text(list, 2));
        assertTrue(TeacherFixture.row(list, 3).findViewById(R.id.avatar) instanceof BaseImageView);
        assertEquals("Kites", text(list, 4));
        assertTrue(TeacherFixture.row(list, 5).findViewById(R.id.avatar) instanceof BaseImageView);

        detail.findViewById(R.id.tv_next).performClick();
        // The task that the Next click put in the publish queue.
        PublishTask task = PublishQueueFixture.queuedTask();
        assertEquals(9, task.getType());
        List<PublishResource> resources = task.getResources();
        // Only the two texts and the two pages are published, in list order. Texts go by their
        // content as resource id, and pages by an md5 that contains the page id.
        assertEquals(4, resources.size()); // the caption is not published
        assertEquals("Spring trip", resources.get(0).getResourceId());
        assertTrue(resources.get(1).isEffect() && resources.get(1).getMd5().contains("page-1"));
        assertEquals("Kites", resources.get(2).getResourceId());
        assertTrue(resources.get(3).getMd5().contains("page-2"));
    }

    /**
     * Reads the tv_content text of the row at this position.
     */
    private static String text(RecyclerView list, int position) {
        return ((TextView) TeacherFixture.row(list, position).findViewById(R.id.tv_content)).getText().toString();
    }
}
