/*
 * Defines the contract for a view-layer object. It inflates its root view from an optional parent
 * and saved state, exposes that root through peekRootView, and receives initViews with a
 * first-start flag, the Intent and the saved state. It is also a LifecycleComponent. ViewHelper
 * offers static helpers that take the view as an explicit first argument: a typed findViewById
 * over the root, and lifecycle callbacks that hand the same view, and any extra arguments,
 * straight to LifecycleHelper.
 */
package com.soldelix.tonot.uibase.mvx.v;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.soldelix.tonot.uibase.mvx.lifecycle.LifecycleComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BaseView extends LifecycleComponent {

    @Nullable
    View onCreateView(@Nullable ViewGroup parent, @Nullable Bundle savedInstanceState);

    /**
     * May return null; ViewHelper.findViewById then returns null instead of searching.
     */
    @Nullable
    View peekRootView();

    void initViews(boolean isFirstStart, @Nullable Intent intent, @Nullable Bundle savedInstanceState);

    public static final class ViewHelper {
        @Nullable
        public static <V extends View> V findViewById(@NotNull BaseView $this, int viewId) {
            View rootView = $this.peekRootView();
            // The cast to V is unchecked, so a wrong V fails with ClassCastException where the
            // caller uses the result, not here. An id not found under the root also gives null.
            return (rootView != null) ? (V) rootView.findViewById(viewId) : null;
        }

        public static void onStart(@NotNull BaseView $this) {
            LifecycleHelper.onStart($this);
        }

        public static void onActivityResult(@NotNull BaseView $this, int requestCode, int resultCode, @Nullable Intent data) {
            LifecycleHelper.onActivityResult($this, requestCode, resultCode, data);
        }

        public static void onConfigurationChanged(@NotNull BaseView $this, @Nullable Configuration newConfig) {
            LifecycleHelper.onConfigurationChanged($this, newConfig);
        }

        public static boolean onBackPressed(@NotNull BaseView $this) {
            return LifecycleHelper.onBackPressed($this);
        }

        public static void onPause(@NotNull BaseView $this) {
            LifecycleHelper.onPause($this);
        }

        public static void onResume(@NotNull BaseView $this) {
            LifecycleHelper.onResume($this);
        }

        public static void onDestroy(@NotNull BaseView $this) {
            LifecycleHelper.onDestroy($this);
        }

        public static void onSaveInstanceState(@NotNull BaseView $this, @NotNull Bundle outState) {
            LifecycleHelper.onSaveInstanceState($this, outState);
        }

        public static void onStop(@NotNull BaseView $this) {
            LifecycleHelper.onStop($this);
        }
    }
}
