package com.soldelix.tonot.common;

import android.provider.MediaStore;

import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.ThreadManager;

import memory.device.DeviceMediaStore;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric creates the Application again for every test in one JVM, while Android runs it once per
 * process. Before each test the data center's state is made new, as a new process would have it, so
 * that MemoryApplication.onCreate runs whole again, with new worker pools. The process finds the device's media store
 * (stubs/device, in place of Robolectric's own, which refuses the file paths the app writes).
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        System.setProperty("robolectric.installFakeMediaProvider", "false");
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new DeviceMediaStore());
        try {
            Constructor<DataCenter> constructor = DataCenter.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            DataCenter fresh = constructor.newInstance();
            DataCenter current = DataCenter.getInstance();
            for (Field field : DataCenter.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(current, field.get(fresh));
                }
            }
            // and its own worker pools: an earlier test's camera screen can hold pool threads for good
            Field workers = ThreadManager.class.getDeclaredField("instance");
            workers.setAccessible(true);
            workers.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
