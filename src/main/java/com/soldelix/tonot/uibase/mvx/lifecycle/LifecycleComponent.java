package com.soldelix.tonot.uibase.mvx.lifecycle;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStoreOwner;

/**
 * A part of a screen that follows its host's (activity or fragment) lifecycle. The host binds its
 * owners first, then forwards each callback.
 */
public interface LifecycleComponent {

    void attachLifecycleOwner(LifecycleOwner owner);

    void attachViewModelStoreOwner(ViewModelStoreOwner owner);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onDetach();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onConfigurationChanged(Configuration newConfig);

    void onSaveInstanceState(Bundle outState);

    /**
     * @return true when the component consumed the back press
     */
    boolean onBackPressed();
}
