package com.soldelix.bizteacher.ui.group;

import static com.soldelix.bizteacher.ui.TeacherFixture.*;
import static org.junit.Assert.assertEquals;

import com.soldelix.bizteacher.ui.group.adapter.item.ClassItem;
import com.soldelix.bizteacher.ui.group.adapter.item.GroupItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.uibase.TypedItemList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen's Group tab: a class that is not the current one shows up through a stored child group.
 * (Its own class, so its own process: the home tab's presenters outlive their fragment within one JVM.)
 */
@RunWith(RobolectricTestRunner.class)
public class GroupFragmentClassSectionTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void aClassThatIsNotCurrentGetsASectionForItsNamedChildGroup() throws Exception {
        List<String> classes = teacherWithClasses("Maple", "Birch");
        String tom = addChildren(classes.get(1), "Tom").get(0);
        // Tom's face group is stored, named after him in Birch; Maple is the current class
        group(21, tom, classes.get(1));
        face(photo("gft-tom", System.currentTimeMillis()), 21, 0);

        TypedItemList adapter = (TypedItemList) GroupFragmentTest.openGroupTab().getAdapter();
        await(() -> adapter.filterInstances(ClassItem.class).size() == 2);

        // Birch's section: its title, the class placeholder, Tom's group, then the class row
        List<String> birch = new ArrayList<>();
        GroupItem tomRow = null;
        for (Object item : adapter.getItems()) {
            if (item instanceof ClassItem) {
                birch.add(((ClassItem) item).getClassId());
            } else if (item instanceof GroupItem && tom.equals(((GroupItem) item).getUserId())) {
                tomRow = (GroupItem) item;
            }
        }
        assertEquals(List.of(classes.get(0), classes.get(1)), birch);
        assertEquals(21, tomRow.getGroupId());
        assertEquals(classes.get(1), tomRow.getClassId());
    }
}
