package com.soldelix.growalbum.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.network.RetrofitClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.util.AppProperties;
import memory.backend.MemoryBackend;

/** The growth album grid of a class: a class with no album orders shows the empty view. */
@RunWith(RobolectricTestRunner.class)
public class GrowAlbumHomeActivityTest {

    @After
    public void tearDown() {
        DataCenter.getInstance().clearAccount();
    }

    @Test
    public void aClassWithoutOrdersShowsTheEmptyView() throws InterruptedException {
        MemoryBackend backend = TestBackend.get();
        Context context = RuntimeEnvironment.getApplication();
        AppProperties.init(context, "test");
        String schoolId = backend.createSchool("Oak School", "9 Oak Road", "555-0109");
        TestBackend.signInTeacher(schoolId, "Mr Lee");
        String classId = RetrofitClient.instance().createApiService(EntityService.class)
                .createClass(new EntityService.CreateClassRequest("Maple", schoolId)).blockingFirst().data.id;

        Intent intent = new Intent(context, GrowAlbumHomeActivity.class);
        intent.putExtra("classId", classId);
        GrowAlbumHomeActivity home = Robolectric.buildActivity(GrowAlbumHomeActivity.class, intent).setup().get();
        View loading = home.findViewById(R.id.ll_loading);
        for (int i = 0; i < 1000 && loading.getVisibility() == View.VISIBLE; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_no_data).getVisibility());
        assertFalse(home.isFinishing());
    }
}
