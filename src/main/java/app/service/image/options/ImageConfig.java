/*
 * Holds default image settings (scale type, corner radius, bitmap config, placeholder and error
 * images) built through its Builder, with createDefault giving a ready-made set. Unlike
 * DisplayOptions it carries no target, size or callback. Its Builder has no placeholder or error
 * setters, so those two getters return null for every instance.
 */
package app.service.image.options;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageConfig {
    private Drawable placeholder = null;
    private Drawable errorDrawable = null;
    private ImageView.ScaleType scaleType;
    private int radius = -1;
    private Bitmap.Config config;
    private ImageConfig(Builder builder) {
        placeholder = builder.placeholder;
        errorDrawable = builder.errorDrawable;
        scaleType = builder.scaleType;
        // A non-null centerScaleType overrides scaleType: setScaleType(FIT_XY) with
        // setCenterScaleType(CENTER_CROP) yields CENTER_CROP, while a null centerScaleType keeps
        // FIT_XY.
        if (builder.centerScaleType != null) {
            scaleType = builder.centerScaleType;
        }
        // Replaces the field's -1 initializer; the Builder's radius defaults to 0, so a config
        // built without setRadius reports 0, not -1.
        radius = builder.radius;
        config = builder.config;
        boolean defaultCrossFade =  builder.defaultCrossFade;
    }

    /**
     * Returns CENTER_CROP scaling, radius -1 and RGB_565 bitmaps; each call builds a new instance.
     */
    public static ImageConfig createDefault(){
        Builder builder  =  new Builder();
        builder.setScaleType(ImageView.ScaleType.CENTER_CROP);
        builder.setCenterScaleType(ImageView.ScaleType.CENTER_CROP);
        builder.setRadius(-1);
        builder.setConfig(Bitmap.Config.RGB_565);
        builder.setDefaultCrossFade(true);
        return builder.build();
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

    public Drawable getPlaceholder() {
        return placeholder;
    }

    public static final class Builder {
        private  Drawable placeholder;
        private  Drawable errorDrawable;
        private ImageView.ScaleType scaleType;
        private ImageView.ScaleType centerScaleType;
        private int radius;
        private boolean defaultCrossFade;
        private Bitmap.Config config;

        public Builder setCenterScaleType(ImageView.ScaleType val) {
            centerScaleType = val;
            return this;
        }

        public Builder setDefaultCrossFade(boolean val) {
            defaultCrossFade = val;
            return this;
        }

        public Builder setConfig(Bitmap.Config val) {
            config = val;
            return this;
        }

        public ImageConfig build() {
            return new ImageConfig(this);
        }

        public Builder setRadius(int val) {
            radius = val;
            return this;
        }

        public Builder setScaleType(ImageView.ScaleType val) {
            scaleType = val;
            return this;
        }

    }
}
