package com.soldelix.tonot.uibase.mvx.v;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.soldelix.tonot.uibase.mvx.lifecycle.LifecycleComponent;

/**
 * Default behaviour of the LifecycleComponent callbacks: a component that does not override a
 * callback ignores it, and a back press is not consumed.
 */
public final class LifecycleHelper {

    private LifecycleHelper() {
    }

    public static void onStart(LifecycleComponent $this) {
    }

    public static void onResume(LifecycleComponent $this) {
    }

    public static void onPause(LifecycleComponent $this) {
    }

    public static void onStop(LifecycleComponent $this) {
    }

    public static void onDestroy(LifecycleComponent $this) {
    }

    public static void onActivityResult(LifecycleComponent $this, int requestCode, int resultCode, Intent data) {
    }

    public static void onConfigurationChanged(LifecycleComponent $this, Configuration newConfig) {
    }

    public static void onSaveInstanceState(LifecycleComponent $this, Bundle outState) {
    }

    public static boolean onBackPressed(LifecycleComponent $this) {
        return false;
    }
}
