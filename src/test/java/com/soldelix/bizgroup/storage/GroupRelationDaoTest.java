/*
 * Tests the face-to-group relation DAO on a fresh database file. Each test builds a
 * GroupDatabaseHelper, hands it to the StorageManager singleton and takes the member DAO from
 * there, so the DAO under test is the one StorageManager gives out. Rows are added as (md5, group
 * id, face index). The tests cover lookups by photo and by group, moving a face out of group 0,
 * and the largest face area for a group within one photo.
 */
package com.soldelix.bizgroup.storage;

import static org.junit.Assert.assertEquals;

import com.sensetime.faceapi.model.FaceFeature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.AppProperties;

import java.util.Arrays;
import java.util.HashSet;

/** Faces of photos linked to groups (t_group_relation) through StorageManager's member DAO. */
@RunWith(RobolectricTestRunner.class)
public class GroupRelationDaoTest {
    private GroupDatabaseHelper helper;
    private GroupRelationDao dao;

    @Before
    public void setUp() {
        AppProperties.init(RuntimeEnvironment.getApplication(), "test");
        // A test-only database file at version 1; tearDown closes this helper after each test.
        helper = new GroupDatabaseHelper(RuntimeEnvironment.getApplication(), "group_rel_test.db", null, 1);
        StorageManager.getInstance().init(helper);
        dao = StorageManager.getInstance().getMemberDao();
    }

    @After
    public void tearDown() {
        helper.close();
    }

    /**
     * Face area is left unset, so only md5, group and face index matter for these rows.
     */
    private void face(String md5, int groupId, int faceIndex) {
        GroupRelationInfo info = new GroupRelationInfo();
        info.setMd5(md5);
        info.setGroupId(groupId);
        info.setFaceIndex(faceIndex);
        dao.insert(info);
    }

    @Test
    public void facesSavedAreListedByPhotoAndByGroup() {
        face("p1", 5, 0);
        face("p2", 5, 0);
        face("p1", 6, 1);

        // Results are sets, so each md5 counts once per group; here p1 and p2 each have one face
        // in group 5.
        assertEquals(new HashSet<>(Arrays.asList("p1", "p2")), dao.getMd5sByGroup(5));
        assertEquals(new HashSet<>(Arrays.asList(5, 6)), dao.getGroupIdsByMd5("p1"));
        // p1 has two rows: face 0 in group 5 and face 1 in group 6.
        assertEquals(2, dao.listByMd5("p1").size());
    }

    @Test
    public void anUngroupedFaceIsMovedIntoTheGroupItWasAssignedTo() {
        // The face starts in group 0, the ungrouped state that assignFaceToGroup moves faces out
        // of.
        face("p1", 0, 2);
        FaceFeature feature = new FaceFeature();
        feature.setMd5("p1");
        feature.setFaceIndex(2);
        feature.setUserGroupId(9);

        // The feature names the face by md5 p1 and index 2 with target group 9; the 1 returned
        // here and the 0 on the repeat count the rows moved.
        assertEquals(1, dao.assignFaceToGroup(feature));
        assertEquals(new HashSet<>(Arrays.asList("p1")), dao.getMd5sByGroup(9));
        // Only faces still in group 0 move: a second assignment finds nothing.
        assertEquals(0, dao.assignFaceToGroup(feature));
    }

    @Test
    public void thePhotoScoreOfAGroupIsItsLargestFaceInThatPhoto() {
        GroupRelationInfo small = new GroupRelationInfo();
        small.setMd5("p1");
        small.setGroupId(5);
        small.setFaceIndex(0);
        small.setFaceArea(0.1);
        dao.insert(small);
        GroupRelationInfo large = new GroupRelationInfo();
        large.setMd5("p1");
        large.setGroupId(5);
        large.setFaceIndex(1);
        large.setFaceArea(0.5);
        dao.insert(large);

        // Two faces of p1 in group 5 have areas 0.1 and 0.5; the larger, 0.5, is returned,
        // compared as a float within 1e-6.
        assertEquals(0.5f, dao.getMaxFaceArea(5, "p1"), 1e-6f);
    }
}
