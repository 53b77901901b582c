package app.service.image.options;

import android.graphics.Bitmap;

/**
 * Subclasses must implement both hooks. No failure notification is defined here.
 */
public abstract class LoadCallback {
    public abstract void onStart();

    public abstract void onSuccess(Bitmap bitmap);
}
