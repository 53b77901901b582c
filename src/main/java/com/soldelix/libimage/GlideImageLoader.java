/*
 * Implements the app's ImageLoader interface on top of Glide. setup (or preload) must run first,
 * because it stores the context and default ImageConfig that the blocking loaders and
 * applyRequestOptions read. Each load builds a Glide request for the options' tag, and
 * applyRequestOptions merges the per-call DisplayOptions with the config defaults. display and
 * loadGif load into the target ImageView, using that view's own context. loadBitmap, loadFile and
 * loadBitmapFromCache block the caller until Glide finishes. initialize resumes and attach pauses
 * the requests of a context.
 */
package com.soldelix.libimage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageConfig;
import app.service.image.options.ImageDisplayOptions;
import app.service.image.options.LoadCallback;

import java.io.File;
import java.util.concurrent.ExecutionException;

@NBSInstrumented
public class GlideImageLoader implements ImageLoader {
    /**
     * Set only by setup; the blocking loaders pass it to Glide.with, so it is null until setup or
     * preload has run.
     */
    private Context context;
    private ImageConfig config;

    @SuppressLint("CheckResult")
    private void applyRequestOptions(final RequestBuilder requestBuilder, DisplayOptions options, ImageConfig config) {
        // With isUseMemoryCache set, the placeholder and error are cleared, and the scale type and
        // error fallback below are skipped.
        if (options.isUseMemoryCache()) {
            requestBuilder.error(0);
            requestBuilder.placeholder(null);
        } else {
            requestBuilder.placeholder(options.getPlaceholder() != null ? options.getPlaceholder() : config.getPlaceholder());
            ImageView.ScaleType scaleType = options.getScaleType() != null ? options.getScaleType() : config.getScaleType();
            // Only CENTER_CROP and FIT_CENTER map to a Glide transformation; every other scale
            // type leaves the request unchanged.
            if (scaleType != null) {
                switch (scaleType) {
                    case CENTER_CROP:
                        requestBuilder.centerCrop();
                        break;
                    case FIT_CENTER:
                        requestBuilder.fitCenter();
                        break;
                    case CENTER_INSIDE:
                    case FIT_END:
                    case FIT_START:
                    case CENTER:
                    case MATRIX:
                    case FIT_XY:
                        break;
                }
            }
            // setting error Drawable
            Drawable errorDrawable = options.getErrorDrawable();
            // The error image is chosen in this order: the options' error drawable, then the
            // options' placeholder, then the config's error drawable.
            if (errorDrawable == null) {
                errorDrawable = options.getPlaceholder();
            }
            requestBuilder.error(errorDrawable == null ? config.getErrorDrawable() : errorDrawable);
        }

        // setting size
        int width = options.getWidth();
        int height = options.getHeight();
        // An override is applied only when both dimensions are positive; otherwise Glide sizes the
        // image from the target.
        if (width > 0 && height > 0) {
            width = width == DisplayOptions.UNSET ? Target.SIZE_ORIGINAL : width;
            height = height == DisplayOptions.UNSET ? Target.SIZE_ORIGINAL : height;
            requestBuilder.override(width, height);
        }

        // transformation
        if (!options.isCenterCrop()) {
            requestBuilder.dontTransform();
        } else {
            int radius = options.getRadius() != -1 ? options.getRadius() : config.getRadius();
            if (radius != -1) {
                requestBuilder.transform(new RoundedCorners(radius));
            }
        }

        // ALL caches both the source data and the transformed result, while fitted requests keep
        // only the source data on disk.
        DiskCacheStrategy diskCacheStrategy = DiskCacheStrategy.ALL;
        diskCacheStrategy = options.isFitted() ? DiskCacheStrategy.DATA : diskCacheStrategy;
        requestBuilder.diskCacheStrategy(diskCacheStrategy);

        if (options.isCrossFade()) {
            requestBuilder.skipMemoryCache(true);
        }

        if (options.getCallback() != null) {
            final LoadCallback callback = options.getCallback();
            // Both callbacks return false, so Glide still delivers the result or the error
            // drawable to the target. A success reports a Bitmap taken directly, from a
            // BitmapDrawable, or from a GIF's first frame; any other resource type reports null.
            requestBuilder.listener(new RequestListener<Object>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Object> target, boolean isFirstResource) {
                    callback.onFailure();
                    return false;
                }

                @Override
                public boolean onResourceReady(Object resource, Object model, Target<Object> target, DataSource dataSource, boolean isFirstResource) {
                    if (callback != null) {
                        Bitmap bitmap = null;
                        if (resource instanceof Bitmap) {
                            bitmap = (Bitmap) resource;
                        } else if (resource instanceof BitmapDrawable) {
                            bitmap = ((BitmapDrawable) resource).getBitmap();
                        } else if (resource instanceof GifDrawable) {
                            bitmap = ((GifDrawable) resource).getFirstFrame();
                        }
                        callback.onSuccess(bitmap);
                    }
                    return false;
                }
            });
        }

        // Any config other than ARGB_8888 or RGB_565 throws IllegalArgumentException, before the
        // request is started.
        android.graphics.Bitmap.Config bitmapConfig = options.getConfig() != null ? options.getConfig() : config.getConfig();
        if (bitmapConfig != null) {
            DecodeFormat decodeFormat;
            switch (bitmapConfig) {
                case ARGB_8888:
                    decodeFormat = DecodeFormat.PREFER_ARGB_8888;
                    break;
                case RGB_565:
                    decodeFormat = DecodeFormat.PREFER_RGB_565;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid Bitmap Config");
            }
            requestBuilder.format(decodeFormat);// set decode format
        }
    }

    /**
     * Blocks until Glide decodes the tag, and returns null on a load failure or an interruption.
     */
    @Override
    public Bitmap loadBitmap(DisplayOptions options) {
        RequestBuilder requestBuilder = Glide.with(context).asBitmap();
        requestBuilder.load(options.getTag());
        applyRequestOptions(requestBuilder, options, this.config);
        try {
            return (Bitmap) requestBuilder.submit().get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void initialize(Context context) {
        // A finishing Activity is skipped, so that no requests get resumed for a screen that is
        // going away.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        Glide.with(context).resumeRequests();
    }

    @Override
    public void loadGif(DisplayOptions options) {
        View target = options.getTarget();
        if (target == null) {
            return;
        } else if (!(target instanceof ImageView)) {
            return;
        }
        ImageView imageTarget = (ImageView) target;
        Context context = imageTarget.getContext();
        if (context == null) {
            return;
        }
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        RequestBuilder gifRequest = Glide.with(context).asGif();
        gifRequest.load(options.getTag());
        gifRequest.into(imageTarget);
    }

    @Override
    public void attach(Context context) {
        // Pauses the requests of the context's request manager; initialize resumes them.
        Glide.with(context).pauseRequests();
    }

    @Override
    public void cancelFor(View view) {
        // Clearing the view cancels its pending load and releases the resource Glide had put into
        // it.
        if (view != null && view.getContext() != null) {
            Glide.with(view).clear(view);
        }
    }

    @Override
    public File loadFile(DisplayOptions options) {
        // Only the tag is used; none of the other DisplayOptions are applied to this request.
        RequestBuilder requestBuilder = Glide.with(this.context).asFile();
        requestBuilder.load(options.getTag());
        try {
            return (File) requestBuilder.submit().get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void setup(Context context, ImageConfig config) {
        this.context = context;
        this.config = config;
    }

    @Override
    public Bitmap loadBitmapFromCache(DisplayOptions options) {
        RequestBuilder requestBuilder = Glide.with(this.context).asBitmap();
        requestBuilder.load(options.getTag());
        applyRequestOptions(requestBuilder, options, this.config);
        // With onlyRetrieveFromCache, a miss fails instead of fetching, which surfaces as an
        // ExecutionException and a null return.
        requestBuilder = (RequestBuilder) requestBuilder.onlyRetrieveFromCache(true);
        try {
            return (Bitmap) requestBuilder.submit().get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void display(DisplayOptions options) {
        View view = options.getTarget();
        if (view == null) {
            return;
        } else if (!(view instanceof ImageView)) {
            return;
        }
        ImageView imageView = (ImageView) view;
        Context context = imageView.getContext();
        if (context == null) {
            return;
        }
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }

        // With isRetain, the application context makes the request follow the app's lifetime
        // instead of the Activity's.
        if (options.isRetain()) {
            context = context.getApplicationContext();
        }

        RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(options.getTag());
        applyRequestOptions(requestBuilder, options, this.config);// apply options first

        // The fallback options build a second request for the same tag, which Glide shows as a
        // thumbnail until the main request completes.
        if (options.getFallback() != null) {
            RequestBuilder<Drawable> errorRequestBuilder = Glide.with(context).load(options.getTag());
            applyRequestOptions(errorRequestBuilder, options.getFallback(), this.config);
            requestBuilder.thumbnail(errorRequestBuilder);
        }
        // Styling is reset to no corners, no oval and no border when no transformation is given,
        // so a reused view does not keep an earlier shape.
        if (imageView instanceof BaseImageView) {
            BaseImageView baseImageView = (BaseImageView) imageView;
            ImageDisplayOptions imageDisplayOptions = options.getTransformation();
            if (imageDisplayOptions != null) {
                // When oval is set, the corner radii are not applied.
                if (imageDisplayOptions.isOval()) {
                    baseImageView.setOval(imageDisplayOptions.isOval());
                } else {
                    baseImageView.setOval(false);
                    baseImageView.setCornerRadius(imageDisplayOptions.getTopLeftRadius(), imageDisplayOptions.getTopRightRadius(),
                            imageDisplayOptions.getBottomLeftRadius(), imageDisplayOptions.getBottomRightRadius());
                }
                baseImageView.setBorderColor(imageDisplayOptions.getBorderColor());
                baseImageView.setBorderWidth(imageDisplayOptions.getBorderWidth());
            } else {
                baseImageView.setCornerRadius(0.0F);
                baseImageView.setOval(false);
                baseImageView.setBorderColor(0);
                baseImageView.setBorderWidth(0.0F);
            }
        }
        requestBuilder.into(imageView);
    }

    /**
     * The remaining methods are aliases: preload calls setup, load calls display, cancel clears
     * the options' target, and loadBitmapSync and getCacheFile use the blocking loaders.
     */
    @Override
    public void preload(Context context, ImageConfig config) {
        setup(context, config);
    }

    @Override
    public void load(DisplayOptions options) {
        display(options);
    }

    @Override
    public void cancel(DisplayOptions options) {
        cancelFor(options.getTarget());
    }

    @Override
    public Bitmap loadBitmapSync(DisplayOptions options) {
        return loadBitmap(options);
    }

    @Override
    public File getCacheFile(DisplayOptions options) {
        return loadFile(options);
    }
}
