package com.soldelix.bizteacher.ui.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.memory.plugin.external.WxLoginApi;
import com.soldelix.memory.plugin.external.weixin.LoginRequest;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.LoginResponse;
import com.soldelix.tonot.common.network.RetrofitClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.data.local.AccountInfo;
import app.resource.IdRes;
import app.util.AppProperties;

/** The batch video screen: handed-over media fill the grid, and "next" leads on to the batch edit screen. */
@RunWith(RobolectricTestRunner.class)
public class BatchVideoActivityTest {

    private static PhotoFeatureItem media(String path) {
        PhotoInfo info = new PhotoInfo();
        info.setPath(path);
        PhotoFeatureItem item = new PhotoFeatureItem();
        item.setPhotoInfo(info);
        return item;
    }

    @Test
    public void handedOverMediaFillTheGridAndNextOpensBatchEdit() {
        TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        LoginRequest request = new LoginRequest();
        request.loginCode = "wx-batch-screen";
        LoginResponse login = RetrofitClient.instance().createApiService(WxLoginApi.class)
                .loginByWechat(request).blockingFirst();
        DataCenter.getInstance().setAccount(AccountInfo.fromLoginResponse(login));

        List<PhotoFeatureItem> items = new ArrayList<>(Arrays.asList(
                media("/sdcard/DCIM/a.jpg"), media("/sdcard/DCIM/b.mp4")));
        List<PhotoFeatureItem> records = new ArrayList<>(Collections.singletonList(media("/sdcard/DCIM/b.mp4")));
        BatchVideoActivity activity = Robolectric.buildActivity(BatchVideoActivity.class,
                BatchVideoActivity.newIntentWithData(context, BatchVideoActivity.TYPE_WITH_DATA, items, records))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView grid = activity.findViewById(IdRes.rv_video);
        assertEquals(2, grid.getAdapter().getItemCount());
        // A video is chosen but nobody to give it to yet: joining stays off.
        TextView join = activity.findViewById(IdRes.tv_confirm);
        assertFalse(join.isEnabled());

        activity.findViewById(IdRes.tv_next).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BatchEditVideoActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
