package com.soldelix.bizalbum.ui.editshareh5;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.memory.plugin.external.WxLoginApi;
import com.soldelix.memory.plugin.external.weixin.LoginRequest;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.LoginResponse;
import com.soldelix.tonot.common.network.RetrofitClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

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
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void storyPhotosAskToDownloadAMissingTemplate() throws InterruptedException {
        TestBackend.get().addAlbumTemplate("tpl-h5-story", 5, "Story", new byte[]{7, 8, 9}, 1, "");
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        LoginRequest request = new LoginRequest();
        request.loginCode = "wx-edit-share-h5";
        LoginResponse login = RetrofitClient.instance().createApiService(WxLoginApi.class)
                .loginByWechat(request).blockingFirst();
        DataCenter.getInstance().setAccount(AccountInfo.fromLoginResponse(login));

        PhotoInfo photo = new PhotoInfo();
        photo.setMd5("story-1");
        photo.setPath("/sdcard/DCIM/story-1.jpg");
        PhotoFeatureItem item = new PhotoFeatureItem();
        item.setPhotoInfo(photo);
        List<List<PhotoFeatureItem>> groups = Collections.singletonList(Collections.singletonList(item));

        Robolectric.buildActivity(EditShareH5Activity.class, EditShareH5Activity.newIntent(context, groups)).setup();
        Dialog dialog = null;
        for (int i = 0; i < 1000 && !((dialog = ShadowDialog.getLatestDialog()) instanceof DownloadProgressDialog); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(dialog instanceof DownloadProgressDialog);
    }
}
