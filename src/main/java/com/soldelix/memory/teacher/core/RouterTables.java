package com.soldelix.memory.teacher.core;

import com.alibaba.android.arouter.core.LogisticsCenter;
import com.winom.olog.Logger;

import java.io.File;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Loads the route tables that arouter-compiler generates (ARouter$$Root$$*, ARouter$$Providers$$*,
 * ARouter$$Interceptors$$* in com.alibaba.android.arouter.routes) without ARouter's Gradle plugin:
 * they are found on the class path and handed to LogisticsCenter's own register method, which is
 * where the plugin would have put its calls. Run before ARouter.init, so that init's afterInit finds
 * ARouter's own interceptor service; where a dex scan cannot run (a JVM host) this is what fills the
 * tables.
 */
final class RouterTables {
    private static final String ROUTES = "com/alibaba/android/arouter/routes";

    private RouterTables() {
    }

    static void register(ClassLoader loader) {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> dirs = loader.getResources(ROUTES);
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("file".equals(url.getProtocol())) {
                    String[] files = new File(url.toURI()).list();
                    if (files != null) {
                        for (String file : files) {
                            addTable(names, file);
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String entry = entries.nextElement().getName();
                        if (entry.startsWith(ROUTES + "/") && entry.indexOf('/', ROUTES.length() + 1) < 0) {
                            addTable(names, entry.substring(ROUTES.length() + 1));
                        }
                    }
                }
            }
            Method register = LogisticsCenter.class.getDeclaredMethod("register", String.class);
            register.setAccessible(true);
            for (String name : names) {
                register.invoke(null, name);
            }
        } catch (Exception e) {
            Logger.error("RouterTables", "route tables not registered", e);
        }
    }

    private static void addTable(TreeSet<String> names, String file) {
        if (file.endsWith(".class") && (file.startsWith("ARouter$$Root$$")
                || file.startsWith("ARouter$$Providers$$") || file.startsWith("ARouter$$Interceptors$$"))) {
            names.add(ROUTES.replace('/', '.') + "." + file.substring(0, file.length() - ".class".length()));
        }
    }
}
