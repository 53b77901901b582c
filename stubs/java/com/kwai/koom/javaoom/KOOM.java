// Stand-in for KOOM (Kwai OOM monitor, java-oom): no monitoring and no heap reports.
package com.kwai.koom.javaoom;

import android.app.Application;

import com.kwai.koom.javaoom.common.KConfig;

public class KOOM {
    private static final KOOM INSTANCE = new KOOM();

    private KOOM() {
    }

    public static void init(Application application) {
    }

    public static KOOM getInstance() {
        return INSTANCE;
    }

    public void setKConfig(KConfig config) {
    }

    /** null: no heap report directory, nothing is ever dumped. */
    public String getReportDir() {
        return null;
    }
}
