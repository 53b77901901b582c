// Stand-in for TingYun APM (com.networkbench) NBSAppInstrumentation; lifecycle probes are no-ops.
package com.networkbench.agent.impl.instrumentation;

import android.content.Context;

/**
 * All probes are empty here, whereas TingYun's agent records these lifecycle steps.
 */
public class NBSAppInstrumentation {
    public static void activityCreateEndIns() {
    }

    public static void activityStartEndIns() {
    }

    public static void activityRestartBeginIns(String name) {
    }

    public static void activityRestartEndIns() {
    }

    public static void activityResumeBeginIns(String name) {
    }

    public static void activityResumeEndIns() {
    }

    public static void attachBaseContextBeginIns(Context context) {
    }

    public static void attachBaseContextEndIns() {
    }

    public static void applicationCreateBeginIns() {
    }

    public static void applicationCreateEndIns() {
    }
}
