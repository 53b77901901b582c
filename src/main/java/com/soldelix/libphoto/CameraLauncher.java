/*
 * Starts the system still-image camera through a single lazily created instance, but only if some
 * app handles that intent.
 */
package com.soldelix.libphoto;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * Opens the device's camera app in still-image mode.
 */
public class CameraLauncher {

    public static CameraLauncher getInstance() {
        return Holder.INSTANCE;
    }

    public void launch(Context context) {
        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        if (!(context instanceof android.app.Activity)) {
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // resolveActivity returns null when no app handles the intent. The launch is then skipped
        // silently instead of throwing ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Holder idiom: the JVM initialises INSTANCE once, on the first getInstance call, under its
     * class-initialisation locking.
     */
    private static class Holder {
        private static final CameraLauncher INSTANCE = new CameraLauncher();
    }
}
