package com.soldelix.memory.teacher.core;

import static org.junit.Assert.assertNotNull;

import com.alibaba.android.arouter.facade.service.InterceptorService;
import com.alibaba.android.arouter.launcher.ARouter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchRouterTablesTest {
    @Test
    public void scratch() {
        RouterTables.register(getClass().getClassLoader());
        ARouter.init(RuntimeEnvironment.getApplication());
        assertNotNull(ARouter.getInstance().navigation(InterceptorService.class));
        ARouter.getInstance().build("/app/none").navigation();
    }
}
