/*
 * Drives EffectPresenter.publishEffect against the test backend and the account's publish queue,
 * and reads the outcome only through the onPublishSuccess callback that Recorder captures. setUp
 * logs in through the backend's WeChat login and puts the resulting account on DataCenter, whose
 * account storage holds the publish DAO. After each publish, await pumps the main looper until the
 * callback fires. The queue's unfinished count is compared with a count taken before any publish,
 * so tasks already queued do not matter.
 */
package com.soldelix.bizteacher.ui.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.memory.plugin.external.WxLoginApi;
import com.soldelix.memory.plugin.external.weixin.LoginRequest;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.LoginResponse;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.storage.users.publish.PublishTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;

import app.data.local.AccountInfo;
import app.util.AppProperties;

/** Publishing an effect: the chosen photos become one queued publish task, or nothing at all. */
@RunWith(RobolectricTestRunner.class)
public class EffectPresenterTest {

    /**
     * Captures only the publish outcome: published stays null until onPublishSuccess runs, so null
     * means no answer yet and is distinct from a false result. volatile makes a write from another
     * thread visible to the polling loop.
     */
    static class Recorder implements EffectPublishView {
        volatile Boolean published;
        @Override public void loadResFail() { }
        @Override public void loadResSuccess() { }
        @Override public void onPublishSuccess(boolean success) { published = success; }
        @Override public void loadEffectPackSuccess(List<com.soldelix.bizgroup.model.EffectPackItem> itemList) { }
        @Override public void loadEffectPackFail() { }
    }

    @Before
    public void setUp() {
        TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        LoginRequest request = new LoginRequest();
        request.loginCode = "wx-effect";
        // blockingFirst waits on the test thread for the first login response, so the account is
        // set before the test body runs.
        LoginResponse login = RetrofitClient.instance().createApiService(WxLoginApi.class)
                .loginByWechat(request).blockingFirst();
        DataCenter.getInstance().setAccount(AccountInfo.fromLoginResponse(login));
    }

    /**
     * Polls at most 1500 times, each pass idling the main looper and then sleeping 20 ms, which is
     * about 30 seconds of sleep in all. On timeout it returns without failing and leaves published
     * null; the later assertTrue or assertFalse then fails while unboxing the null.
     */
    private static void await(Recorder view) throws InterruptedException {
        for (int i = 0; i < 1500 && view.published == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * Wraps a path and md5 in the PhotoFeatureItem shape that publishEffect takes. The no-photos
     * case instead passes a bare PhotoFeatureItem with no PhotoInfo set.
     */
    private static PhotoFeatureItem photo(String path, String md5) {
        PhotoInfo info = new PhotoInfo();
        info.setPath(path);
        info.setMd5(md5);
        PhotoFeatureItem item = new PhotoFeatureItem();
        item.setPhotoInfo(info);
        return item;
    }

    @Test
    public void aPhotoEffectIsQueuedAsOnePublishTaskButNotAnEffectWithoutGroupOrPhotos() throws Exception {
        // Counted first because the queue lives in shared account storage and may already hold
        // tasks; every later count is checked against this base.
        int before = DataCenter.getAccountStorage().getPublishDao().queryUnfinishedAsc().size();
        Recorder view = new Recorder();
        EffectPresenter presenter = new EffectPresenter(view);

        // Group 0 with true is the photo-effect case that is expected to queue one task.
        presenter.publishEffect(Collections.singletonList(photo("/sdcard/DCIM/day.jpg", "md5-day")),
                0, null, true, null);
        await(view);

        assertTrue(view.published);
        List<PublishTask> tasks = DataCenter.getAccountStorage().getPublishDao().queryUnfinishedAsc();
        assertEquals(before + 1, tasks.size());
        // The last entry of the ascending list is taken as the task just queued.
        PublishTask task = tasks.get(tasks.size() - 1);
        assertEquals(4, task.getType());
        assertEquals("/sdcard/DCIM/day.jpg", task.getResources().get(0).getPath());

        // A video effect for an unknown group, or one without usable photos, queues nothing.
        Recorder noGroup = new Recorder();
        // Group 987 exists nowhere in this account, and false asks for a video effect, so the
        // callback is expected to report false.
        new EffectPresenter(noGroup).publishEffect(
                Collections.singletonList(photo("/sdcard/DCIM/a.jpg", "md5-a")), 987, null, false, null);
        await(noGroup);
        assertFalse(noGroup.published);

        Recorder noPhotos = new Recorder();
        // This item has no PhotoInfo, so it carries neither path nor md5.
        new EffectPresenter(noPhotos).publishEffect(
                Collections.singletonList(new PhotoFeatureItem()), 0, null, true, null);
        await(noPhotos);
        assertFalse(noPhotos.published);
        // Still before + 1: neither failed publish added a task.
        assertEquals(before + 1, DataCenter.getAccountStorage().getPublishDao().queryUnfinishedAsc().size());
    }
}
