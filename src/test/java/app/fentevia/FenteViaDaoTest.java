/*
 * Writes rows straight into the t_cloud_feature table of a FenteViaDatabase opened for uid1, then
 * reads them back through FenteViaDao. loadFeatures picks the rows of one user id and turns each
 * into a FaceFeature, and deleteUsers removes the rows of the ids it is given. setUp opens the
 * database and tearDown closes it.
 */
package app.fentevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.sensetime.faceapi.model.FaceFeature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/** Cloud face features of a user, stored per uid and loaded as face features for matching. */
@RunWith(RobolectricTestRunner.class)
public class FenteViaDaoTest {
    private FenteViaDatabase database;
    private FenteViaDao dao;

    @Before
    public void setUp() {
        database = new FenteViaDatabase(RuntimeEnvironment.getApplication(), "uid1");
        dao = new FenteViaDao(database);
    }

    @After
    public void tearDown() {
        database.close();
    }

    /**
     * Inserts one row with fixed yaw and pitch, bypassing the DAO so the test controls exactly
     * what is stored.
     */
    private void insert(String user, byte[] feature, float quality) {
        ContentValues values = new ContentValues();
        values.put("feature", feature);
        values.put("user_id", user);
        values.put("face_quality", quality);
        values.put("yaw", 1.5f);
        values.put("pitch", -2f);
        database.getWritableDatabase().insert("t_cloud_feature", null, values);
    }

    @Test
    public void featuresOfOneUserLoadAsSelectedFaceFeatures() {
        insert("s1", new byte[]{1, 2, 3}, 0.8f);
        // A second user's row shows that loadFeatures returns only the rows of s1.
        insert("s2", new byte[]{9}, 0.3f);

        List<FaceFeature> features = dao.loadFeatures("s1");
        assertEquals(1, features.size());
        FaceFeature feature = features.get(0);
        assertArrayEquals(new byte[]{1, 2, 3}, feature.getFeature());
        // The feature blob comes back byte for byte, and quality and yaw come back from their
        // columns into the feature and its face info.
        assertEquals(0.8f, feature.getQuality(), 0.0001f);
        assertEquals(1.5f, feature.getFaceInfo().yaw, 0.0001f);
        // Features loaded this way come back marked as selected.
        assertTrue(feature.isSelected());
    }

    @Test
    public void deletingAUserLeavesTheOthers() {
        insert("s1", new byte[]{1}, 0.5f);
        insert("s2", new byte[]{2}, 0.5f);
        dao.deleteUsers(Collections.singletonList("s1"));
        // listUserIds gives the distinct users still stored, here only s2.
        assertEquals(Collections.singleton("s2"), dao.listUserIds());
    }
}
