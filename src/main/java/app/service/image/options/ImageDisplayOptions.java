package app.service.image.options;

import android.widget.ImageView;

/**
 * Shape and crop of a displayed image: corner radii or an oval (circle) shape, a border, and crop flags.
 * It can also describe a whole request (source, size, target) and {@link #build()} it into DisplayOptions.
 */
public class ImageDisplayOptions {
    private float topLeftRadius;
    private float topRightRadius;
    private float bottomRightRadius;
    private float bottomLeftRadius;
    private boolean oval;
    private boolean circleCrop;
    private boolean cropped;
    private boolean centerCrop;
    private int borderColor;
    private float borderWidth;
    private int mediaType;
    /** Whether the loaded image is kept for the view. */
    public boolean retain;

    private Object source;
    private int width;
    private int height;
    private ImageView imageView;

    public static ImageDisplayOptions create() {
        return new ImageDisplayOptions();
    }

    public static ImageDisplayOptions defaultOptions() {
        return new ImageDisplayOptions();
    }

    public static ImageDisplayOptions transformation() {
        return new ImageDisplayOptions();
    }

    /** Options with all four corners rounded by {@code radius}. */
    public static ImageDisplayOptions withRadius(float radius) {
        return new ImageDisplayOptions().setRadius(radius);
    }

    /** Rounds all four corners by {@code radius}. */
    public ImageDisplayOptions setRadius(float radius) {
        topLeftRadius = radius;
        topRightRadius = radius;
        bottomRightRadius = radius;
        bottomLeftRadius = radius;
        return this;
    }

    public ImageDisplayOptions setCornerRadius(float radius) {
        return setRadius(radius);
    }

    /** Shows the image as an oval (a circle in a square view). */
    public ImageDisplayOptions setCircle(boolean circle) {
        oval = circle;
        return this;
    }

    /** Crops the image to a circle. */
    public ImageDisplayOptions setCircleCrop(boolean circleCrop) {
        this.circleCrop = circleCrop;
        return this;
    }

    public ImageDisplayOptions setCropped(boolean cropped) {
        this.cropped = cropped;
        return this;
    }

    public ImageDisplayOptions setCenterCrop(boolean centerCrop) {
        this.centerCrop = centerCrop;
        return this;
    }

    public ImageDisplayOptions setBorder(int color, float width) {
        borderColor = color;
        borderWidth = width;
        return this;
    }

    public ImageDisplayOptions setMediaType(int mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    public boolean isOval() {
        return oval || circleCrop;
    }

    public boolean isCropped() {
        return cropped;
    }

    public boolean isCenterCrop() {
        return centerCrop;
    }

    public int getMediaType() {
        return mediaType;
    }

    public float getTopLeftRadius() {
        return topLeftRadius;
    }

    public float getTopRightRadius() {
        return topRightRadius;
    }

    public float getBottomRightRadius() {
        return bottomRightRadius;
    }

    public float getBottomLeftRadius() {
        return bottomLeftRadius;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    // ---- request ----

    /** What to load: a path, url, uri, resource id or bitmap. */
    public ImageDisplayOptions setSource(Object source) {
        this.source = source;
        return this;
    }

    public ImageDisplayOptions setWidth(int width) {
        this.width = width;
        return this;
    }

    public ImageDisplayOptions setHeight(int height) {
        this.height = height;
        return this;
    }

    /** Square size: width and height. */
    public ImageDisplayOptions setSize(int size) {
        width = size;
        height = size;
        return this;
    }

    public ImageDisplayOptions setImageView(ImageView imageView) {
        this.imageView = imageView;
        return this;
    }

    /** Display options for the source, size and view set here, shaped by these options. */
    public DisplayOptions build() {
        return new DisplayOptions.Builder()
                .setTag(source)
                .setWidth(width)
                .setHeight(height)
                .setTarget(imageView)
                .setRetain(retain)
                .setTransformation(this)
                .build();
    }
}
