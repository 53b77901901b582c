/*
 * Checks how Plugin handles a RouteTarget posted on the default EventBus. setUp initialises a
 * Plugin and tearDown unregisters it, so it gets no events from later tests. The test posts an
 * enabled target for a plain activity and expects the not-installed toast, with WeixinManager left
 * without a pending login or activity class.
 */
package com.soldelix.memory.plugin.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.soldelix.memory.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.model2.RouteTarget;
import app.util.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    private Plugin plugin;

    @Before
    public void setUp() {
        AppProperties.init(RuntimeEnvironment.getApplication(), "test");
        plugin = new Plugin();
        plugin.init();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(plugin);
    }

    @Test
    public void aWeChatLoginWithWeChatAbsentIsRefusedWithAToast() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RouteTarget target = new RouteTarget();
        target.activity = activity;
        target.targetClass = Activity.class;
        target.enabled = true;

        // The checks follow the post at once, with no looper run, so the toast and manager state
        // must be set during the post.
        EventBus.getDefault().post(target);

        assertEquals(activity.getString(R.string.weixinNotInstalled), ShadowToast.getTextOfLatestToast());
        assertFalse(WeixinManager.getInstance().isPendingLogin());
        assertNull(WeixinManager.getInstance().getActivityClass());
    }
}
