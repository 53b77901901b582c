package com.soldelix.tonot.common;

import com.soldelix.tonot.common.core.DataCenter;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric creates the Application again for every test in one JVM, while Android runs it once per
 * process. Before each test the data center's state is made new, as a new process would have it, so
 * that MemoryApplication.onCreate runs whole again.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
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
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
