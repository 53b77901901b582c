/*
 * Seeds a class of three children and four face groups, stores two camera photos taken after a
 * start time, and opens GroupedGalleryActivity through the /biz/galleryGrouped route with that
 * start. The list is read through the adapter's TypedItemList: albums keeps its GalleryAlbum items
 * in order, and the first row holds a nested list of the children that have no photo. The second
 * test binds UnknownGroupBinder's GroupAdapter on its own inside a plain Activity. cameraPhoto,
 * loadGallery and the list helpers are public and static because the other gallery tests reuse
 * them to build their photos and index.
 */
package com.soldelix.bizteacher.ui.gallery;

import static com.soldelix.bizteacher.ui.TeacherFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.ui.gallery.binder.UnknownGroupBinder;
import com.soldelix.bizteacher.ui.gallery.item.GalleryAlbum;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.gallery.item.GroupedGalleryPhotoItem;
import com.soldelix.bizteacher.ui.group.select.GroupSelectActivity;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.data.local.OwnGalleryInfo;

/**
 * The camera's exit: photos taken since a time, shown in the child's group and as an unknown face
 * group; the class's children with none are named first.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupedGalleryActivityTest {

    @Test
    public void showsChildAndUnknownGroupsAndOpensTheUnknownGroup() throws Exception {
        String classId = teacherWithClasses("Sun").get(0);
        List<String> kids = addChildren(classId, "Amy", "Ben", "Cy");
        String childId = kids.get(0);
        // The start is a minute back, so photos one and two seconds after it fall inside the
        // window that the route's start value opens.
        long start = System.currentTimeMillis() - 60_000;
        PhotoInfo amy = cameraPhoto("amy", start + 1000);
        PhotoInfo stranger = cameraPhoto("stranger", start + 2000);
        group(11, childId, classId);
        face(amy, 11, 0);
        // Group 12 has neither child nor class, so the photos in it form the unknown group; group
        // 11 belongs to Amy.
        group(12, null, null);
        group(13, kids.get(1), classId); // Ben's and Cy's groups have no photo since the start
        group(14, kids.get(2), classId);
        face(stranger, 12, 0);
        // Only stranger is awaited, as it is the later of the two photos.
        loadGallery(stranger);

        GroupedGalleryActivity activity = Robolectric.buildActivity(GroupedGalleryActivity.class,
                route("/biz/galleryGrouped", p -> p.withLong("start", start))).setup().get();
        RecyclerView list = activity.findViewById(R.id.group_list);
        // The wait accepts any two or more albums, and the assert below then requires exactly two.
        // So the empty groups of Ben and Cy must not show up as albums.
        await(() -> albums(list).size() >= 2);

        List<GalleryAlbum> albums = albums(list);
        assertEquals(2, albums.size());
        GalleryAlbum child = albums.get(0);
        GalleryAlbum unknown = albums.get(1);
        // The child album is titled with the child id, not the child's name, while the unknown
        // album's title is empty.
        assertEquals(childId, child.getTitle());
        assertEquals(amy.getMd5(), child.photoEntries.get(0).galleryPhoto.photoInfo.getMd5());
        assertTrue(unknown.isTitleEmpty());
        assertEquals(stranger.getMd5(), unknown.photoEntries.get(0).galleryPhoto.photoInfo.getMd5());

        // the class's children with no photo since the start lead the list, by name
        RecyclerView missed = row(list, 0).findViewById(R.id.recycler_view);
        assertEquals(2, missed.getAdapter().getItemCount());
        assertEquals("Ben", ((TextView) row(missed, 0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Cy", ((TextView) row(missed, 1).findViewById(R.id.tv_name)).getText().toString());

        // the unknown group's summary row opens the group's photos for picking
        row(list, activityItems(list).indexOf(unknown) - 1).findViewById(R.id.i9).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(GroupSelectActivity.class.getName(), opened.getComponent().getClassName());
        // The intent carries group 12 as group_id; the default of -1 comes back only when the
        // extra is missing.
        assertEquals(12, opened.getIntExtra("group_id", -1));
    }

    @Test
    public void unknownGroupPhotoRowShowsItsSelectIcon() {
        // A bare Activity is enough as the context, because the adapter is filled directly, with
        // no route or account.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // GroupAdapter is an inner class, so it is created through an UnknownGroupBinder instance;
        // the empty braces make an anonymous subclass of it.
        UnknownGroupBinder.GroupAdapter adapter = new UnknownGroupBinder().new GroupAdapter() { };
        // An empty GalleryPhotoItem, with null as the second argument, is enough to bind a row
        // that shows the select icon.
        adapter.addData(new GroupedGalleryPhotoItem(new GalleryPhotoItem(), null));
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(adapter);

        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.iv_select).getVisibility());
    }

    /** A photo the camera took: in t_photo, and recorded as taken on this device. */
    public static PhotoInfo cameraPhoto(String name, long time) throws Exception {
        PhotoInfo info = photo(name, time);
        // The size is the length of the file at the photo's path; File.length returns 0 when no
        // file exists there.
        info.setSize(new java.io.File(info.getPath()).length());
        // The PhotoInfo is written back so that the stored row carries the size.
        StorageManager.getInstance().getPhotoDao().updateEntity(info);
        // This OwnGalleryInfo has the same path and time and is marked as taken locally by the
        // signed-in account. getAccount needs an account to be set, so teacherWithClasses must run
        // first.
        OwnGalleryInfo own = new OwnGalleryInfo();
        own.setPath(info.getPath());
        own.setTakenTime(time);
        own.setTakenFromLocal();
        own.setTakenUser(DataCenter.getAccountStorage().getAccount().getUid());
        DataCenter.getUserStore().insert(own);
        return info;
    }

    /** The gallery index the home screen loads at start. */
    public static void loadGallery(PhotoInfo last) {
        // Starts the refresh, then polls until the given md5 resolves. Callers pass the last photo
        // they stored.
        GalleryPhotoManager.getInstance().refreshGalleryAsync();
        await(() -> GalleryPhotoManager.getInstance().getPhotoByMd5(last.getMd5()) != null);
    }

    public static List activityItems(RecyclerView list) {
        return ((com.soldelix.tonot.uibase.TypedItemList) list.getAdapter()).getItems();
    }

    /**
     * Keeps the GalleryAlbum items in adapter order and skips headers and every other kind of row.
     */
    public static List<GalleryAlbum> albums(RecyclerView list) {
        List<GalleryAlbum> result = new ArrayList<>();
        for (Object item : activityItems(list)) {
            if (item instanceof GalleryAlbum) {
                result.add((GalleryAlbum) item);
            }
        }
        return result;
    }
}
