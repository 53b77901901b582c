package app.service.image.options;

import android.graphics.Bitmap;

/**
 * Subclasses must implement both hooks; onFailure is optional.
 */
public abstract class LoadCallback {
    public abstract void onStart();

    public abstract void onSuccess(Bitmap bitmap);

    // Called when the image fails to load; subclasses that fall back to another source override it.
    public void onFailure() {
    }
}
