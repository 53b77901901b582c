/*
 * Carries the settings for one image request: target view, size, placeholder and error images,
 * scale type, bitmap config, transformation, callback, and cache and animation flags. Instances
 * are made only through Builder, whose setters record values and whose build copies them into a
 * new DisplayOptions with getters but no setters. Resource ids for placeholder and error images
 * become Drawables inside the constructor, using the target view's Context, so they only take
 * effect when a target is set.
 */
package app.service.image.options;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

public class DisplayOptions {
    public static int UNSET = Integer.MIN_VALUE;
    private Drawable placeholder = null;
    private Drawable errorDrawable = null;
    private ImageView.ScaleType scaleType;
    private View target;
    private Object tag;
    private int width;
    private int height;
    private LoadCallback callback;
    /**
     * The builder has no radius setter, so every built instance reports -1 (unset) here.
     */
    private int radius = -1;
    private boolean useMemoryCache;
    private boolean centerCrop = true;
    private boolean fitted;
    private boolean crossFade;
    private DisplayOptions fallback;
    private boolean retain;
    private Bitmap.Config config;
    private ImageDisplayOptions transformation;

    private DisplayOptions(Builder builder) {
        // Example: with setTarget(view) and setPlaceholderResId(r), the placeholder is the
        // Drawable loaded for r from the view's Context, and any setPlaceholder value is ignored;
        // with no target, or with id 0, the setPlaceholder Drawable is used, which may be null.
        if (builder.target != null && builder.placeholderResId != 0) {
            placeholder = ContextCompat.getDrawable(builder.target.getContext(), builder.placeholderResId);
        } else {
            placeholder = builder.placeholder;
        }
        // The Builder's errorDrawable field has no setter, so without a target and a non-zero
        // errorResId the error image is null.
        if (builder.target != null && builder.errorResId != 0) {
            errorDrawable = ContextCompat.getDrawable(builder.target.getContext(), builder.errorResId);
        } else {
            errorDrawable = builder.errorDrawable;
        }
        scaleType = builder.defaultScaleType;
        scaleType = builder.scaleType;
        target = builder.target;
        tag = builder.tag;
        int reservedInt = builder.reservedInt;
        width = builder.width;
        height = builder.height;
        radius = builder.radius;
        float reservedFloat = builder.aspectRatio;
        // Stays false when setSkipMemoryCache is never called, since the Builder field has no
        // initializer.
        useMemoryCache = builder.useMemoryCache;
        // centerCrop starts true in the Builder and its only setter also sets true, so every built
        // instance reports true.
        centerCrop = builder.centerCrop;
        callback = builder.callback;
        // The Builder has no setter for fallback, so this is null for every built instance.
        fallback = builder.fallback;
        retain = builder.retain;
        config = builder.config;
        boolean cropped = builder.reservedFlag;
        transformation = builder.transformation;
        boolean cropped1 = builder.cropped;
        // crossFade and fitted are false unless their setters are called.
        crossFade = builder.crossFade;
        fitted = builder.fitted;
    }

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    public Bitmap.Config getConfig() {
        return config;
    }

    public int getRadius() {
        return radius;
    }

    public Drawable getErrorDrawable() {
        return errorDrawable;
    }

    public LoadCallback getCallback() {
        return callback;
    }

    public Drawable getPlaceholder() {
        return placeholder;
    }

    public ImageDisplayOptions getTransformation() {
        return transformation;
    }

    public View getTarget() {
        return target;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public DisplayOptions getFallback() {
        return fallback;
    }

    public Object getTag() {
        return tag;
    }

    public boolean isRetain() {
        return retain;
    }

    public boolean isCrossFade() {
        return crossFade;
    }

    public boolean isCenterCrop() {
        return centerCrop;
    }

    public boolean isUseMemoryCache() {
        return useMemoryCache;
    }

    public boolean isFitted() {
        return fitted;
    }

    /**
     * Each setter returns the same Builder so calls can be chained; one Builder can build several
     * instances, each copying the values current at that build.
     */
    public static class Builder {
        private Drawable placeholder;
        private int placeholderResId;
        private Drawable errorDrawable;
        private int errorResId;
        private ImageView.ScaleType defaultScaleType;
        private ImageView.ScaleType scaleType;
        private View target;
        private Object tag;
        private int width;
        private int height;
        private int radius = -1;
        private float aspectRatio;
        private int reservedInt;
        private boolean reservedFlag;
        private ImageDisplayOptions transformation;
        private boolean centerCrop = true;
        private boolean crossFade;
        private boolean fitted = false;
        private boolean useMemoryCache;
        private LoadCallback callback;
        private boolean cropped = true;
        private DisplayOptions fallback;
        private boolean retain;
        private Bitmap.Config config;

        /**
         * Drawable lookups happen here rather than in the setters, so setter order does not
         * matter, but the target must be set before build for resource ids to resolve.
         */
        public DisplayOptions build() {
            return new DisplayOptions(this);
        }

        public Builder setRetain(boolean val) {
            retain = val;
            return this;
        }

        public Builder setCenterCrop() {
            centerCrop = true;
            return this;
        }

        public Builder setErrorResId(int val) {
            errorResId = val;
            return this;
        }

        /**
         * Stores the inverse: setSkipMemoryCache(true) leaves useMemoryCache false,
         * setSkipMemoryCache(false) makes it true.
         */
        public Builder setSkipMemoryCache(boolean val) {
            useMemoryCache = !val;
            return this;
        }

        public Builder setCrossFade(boolean val) {
            crossFade = val;
            return this;
        }

        public Builder setFitted(boolean val) {
            fitted = val;
            return this;
        }

        public Builder setCallback(LoadCallback val) {
            callback = val;
            return this;
        }

        /**
         * Takes precedence over setPlaceholder only when a target is also set and the id is
         * non-zero.
         */
        public Builder setPlaceholderResId(int val) {
            placeholderResId = val;
            return this;
        }

        public Builder setPlaceholder(Drawable val) {
            placeholder = val;
            return this;
        }

        public Builder setTransformation(ImageDisplayOptions val) {
            transformation = val;
            return this;
        }

        public Builder setCropped(boolean val) {
            cropped = val;
            return this;
        }

        public Builder setTarget(View val) {
            target = val;
            return this;
        }

        public Builder setHeight(int val) {
            height = val;
            return this;
        }

        /**
         * Width and height stay 0 when not set; nothing here checks that they are positive.
         */
        public Builder setWidth(int val) {
            width = val;
            return this;
        }

        public Builder setTag(Object val) {
            tag = val;
            return this;
        }

        public Builder setScaleType(ImageView.ScaleType val) {
            scaleType = val;
            return this;
        }

        public Builder setConfig(Bitmap.Config val) {
            config = val;
            return this;
        }

    }
}
