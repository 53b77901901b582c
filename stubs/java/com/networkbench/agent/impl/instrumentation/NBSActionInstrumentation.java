// Stand-in for TingYun APM (com.networkbench) NBSActionInstrumentation; UI action probes are no-ops.
package com.networkbench.agent.impl.instrumentation;

import android.view.MenuItem;
import android.view.View;

/**
 * All probes are empty here, whereas TingYun's agent records these UI events.
 */
public class NBSActionInstrumentation {
    public static void onClickEventEnter(View view, Object owner) {
    }

    public static void onClickEventExit() {
    }

    public static void onLongClickEventEnter(View view, Object owner) {
    }

    public static void onLongClickEventExit() {
    }

    public static void onKeyDownAction(int keyCode, String name) {
    }

    public static void onMenuItemClickEnter(MenuItem item, Object owner) {
    }

    public static void onMenuItemClickExit() {
    }

    public static void onPageSelectedEnter(int position, Object owner) {
    }

    public static void onPageSelectedExit() {
    }
}
