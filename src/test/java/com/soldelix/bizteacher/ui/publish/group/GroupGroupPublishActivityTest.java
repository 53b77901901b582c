/*
 * Enters GroupGroupPublishActivity in two ways, each set up the way the effect screen would hand
 * over. The group's photo items are stashed through StashHolder, and a route carries group 7, an
 * EffectItem and a type. Type 2, with an exported image path, shows the child's and class names
 * and queues a task whose first resource is the effect's md5 and whose second is the photo. Type 1
 * shows the effect view instead of the image view and queues the effect plus both photos.
 */
package com.soldelix.bizteacher.ui.publish.group;

import static com.soldelix.bizteacher.ui.TeacherFixture.await;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.soldelix.bizgroup.model.EffectItem;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.mgr.publish.PublishQueueFixture;
import com.soldelix.bizteacher.ui.TeacherFixture;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;
import com.soldelix.tonot.uibase.tools.StashHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** A group's photos with the effect image made from them, published to the child's parents. */
@RunWith(RobolectricTestRunner.class)
public class GroupGroupPublishActivityTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void theEffectImageAndPhotosAreQueuedForTheChild() throws Exception {
        String classId = TeacherFixture.teacherWithClasses("Maple").get(0);
        String amy = TeacherFixture.addChildren(classId, "Amy").get(0);
        // Group 7 links Amy to Maple, which is where the screen gets the nick name and class name
        // checked below.
        TeacherFixture.group(7, amy, classId);
        PhotoInfo photo = TeacherFixture.photo("kite", 1_700_000_000_000L);
        PhotoInfo exported = TeacherFixture.photo("kite-effect", 1_700_000_000_000L);
        // The item has an empty set of group ids.
        PhotoFeatureItem item = new PhotoFeatureItem();
        item.setPhotoInfo(photo);
        item.setGroupIds(new HashSet<>());
        EffectItem effect = new EffectItem();
        // The md5 set on the effect is expected back as the md5 of the task's first resource.
        effect.setMd5("0123456789abcdef0123456789abcdef");

        // as EffectActivity goes on with an exported effect image (TYPE_EDIT_TO_IMAGE_PUBLISH)
        StashHolder.stashItems(new ArrayList<>(List.of(item)));
        GroupGroupPublishActivity activity = Robolectric.buildActivity(GroupGroupPublishActivity.class,
                TeacherFixture.route("/biz/groupPublish", p -> p.withInt("group_id", 7).withParcelable("item", effect)
                        .withInt("type", 2).withString("path", exported.getPath()))).setup().get();
        TextView nickName = activity.findViewById(R.id.tv_nick_name);
        // The nick name is filled in after setup, so it is read only once it shows Amy.
        await(() -> "Amy".contentEquals(nickName.getText()));
        assertEquals("Amy", nickName.getText().toString());
        assertEquals("Maple", ((TextView) activity.findViewById(R.id.tv_class_name)).getText().toString());
        ((EditText) activity.findViewById(R.id.et_input)).setText("Kites in the wind");
        TeacherFixture.toolbarButton(activity, activity.getString(R.string.publish)).performClick();

        PublishTask task = PublishQueueFixture.queuedTask();
        assertEquals(4, task.getType()); // an effect image
        // The task is expected to come from publish source 8.
        assertEquals(8, task.getPublishFrom());
        assertEquals("Kites in the wind", task.getContent());
        assertEquals(classId, task.getClassId());
        assertEquals(List.of(amy), task.getMemberUids()); // the child is picked by default: her parents get it
        // The effect image plus one photo gives 2 resources, the effect first.
        assertEquals(2, task.getResources().size());
        assertEquals(effect.getMd5(), task.getResources().get(0).getMd5());
        assertEquals(photo.getMd5(), task.getResources().get(1).getMd5());
    }

    @Test
    public void anEffectVideoIsPreviewedAndQueuedWithItsPhotos() throws Exception {
        String classId = TeacherFixture.teacherWithClasses("Maple").get(0);
        TeacherFixture.group(7, TeacherFixture.addChildren(classId, "Amy").get(0), classId);
        List<PhotoFeatureItem> photos = new ArrayList<>();
        for (String name : new String[]{"kite", "boat"}) {
            PhotoFeatureItem item = new PhotoFeatureItem();
            item.setPhotoInfo(TeacherFixture.photo(name, 1_700_000_000_000L));
            item.setGroupIds(new HashSet<>());
            photos.add(item);
        }
        EffectItem effect = new EffectItem();
        effect.setMd5("0123456789abcdef0123456789abcdef");

        // as EffectActivity goes on to publish the effect video (TYPE_EDIT_TO_PUBLISH)
        StashHolder.stashItems(photos);
        // This route has no "path", unlike the type 2 route above.
        GroupGroupPublishActivity activity = Robolectric.buildActivity(GroupGroupPublishActivity.class,
                TeacherFixture.route("/biz/groupPublish", p -> p.withInt("group_id", 7).withParcelable("item", effect)
                        .withInt("type", 1))).setup().get();
        // Waits until the effect view can be found before its visibility is checked.
        await(() -> activity.findViewById(R.id.effect_view) != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.effect_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.image_view).getVisibility());
        TextView nickName = activity.findViewById(R.id.tv_nick_name);
        await(() -> "Amy".contentEquals(nickName.getText()));
        TeacherFixture.toolbarButton(activity, activity.getString(R.string.publish)).performClick();

        PublishTask task = PublishQueueFixture.queuedTask();
        assertEquals(5, task.getType()); // an effect video
        // The effect plus the two stashed photos gives 3 resources.
        assertEquals(3, task.getResources().size());
        assertEquals(effect.getMd5(), task.getResources().get(0).getMd5());
    }
}
