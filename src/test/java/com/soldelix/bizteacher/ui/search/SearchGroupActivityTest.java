package com.soldelix.bizteacher.ui.search;

import static com.soldelix.bizteacher.ui.TeacherFixture.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.adapter.CheckAlbumAdapter;
import com.soldelix.memory.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchGroupActivityTest {

    @Test
    public void searchListsTheNamedGroupsStoredOnTheDeviceAndFiltersThemByInitial() {
        // the sign-in waits for its own relation sync, which could otherwise land after the children
        String classId = teacherWithClasses("Sunflower").get(0);
        List<String> children = addChildren(classId, "王小明", "李华");
        group(11, children.get(0), classId);
        group(12, children.get(1), classId);

        ActivityController<SearchGroupActivity> controller =
                Robolectric.buildActivity(SearchGroupActivity.class).setup();
        SearchGroupActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        CheckAlbumAdapter adapter = (CheckAlbumAdapter) list.getAdapter();
        // Groups load on a worker thread and post back to the main looper.
        await(() -> adapter.getData().size() == 2);
        assertEquals(2, adapter.getData().size());

        EditText search = activity.findViewById(R.id.et_search);
        // A letter key keeps the groups whose pinyin initial is that letter.
        search.setText("w");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, adapter.getData().size());
        assertEquals("王小明", adapter.getData().get(0).getName());
        // Any other key must appear in the name; no match shows the empty view.
        search.setText("张");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, adapter.getData().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
        controller.pause().stop().destroy();
    }
}
