package app.face.group;

import static org.junit.Assert.assertFalse;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class FaceLicenseManagerTest {

    @Test
    public void faceSdkStaysUnlicensedWithoutTheNativeLibrary() {
        AppProperties.init(RuntimeEnvironment.getApplication(), "test");
        // No face_license.lic asset ships and the native licence call refuses, so the SDK is not licensed
        // and grouping (FaceGroupManager.startGroup) must refuse to start.
        assertFalse(FaceLicenseManager.getInstance().isLicensed());
    }
}
