/*
 * Declares the image-loading service contract. Most calls take a DisplayOptions describing one
 * request. initialize and attach take a Context, and preload and setup also take an ImageConfig.
 * It extends Service2, so ServiceManager can register an implementation and return one cached
 * instance per requested class.
 */
package app.service.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import app.service.Service2;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageConfig;

import java.io.File;

/**
 * 图片加载服务接口
 */
public interface ImageLoader extends Service2 {

    void load(DisplayOptions options);

    void cancel(DisplayOptions options);

    void cancelFor(View view);

    void initialize(Context context);

    void attach(Context context);

    void preload(Context context, ImageConfig config);

    Bitmap loadBitmapSync(DisplayOptions options);

    Bitmap loadBitmap(DisplayOptions options);

    File getCacheFile(DisplayOptions options);

    void display(DisplayOptions options);

    void loadGif(DisplayOptions options);

    File loadFile(DisplayOptions options);

    void setup(Context context, ImageConfig config);

    Bitmap loadBitmapFromCache(DisplayOptions options);
}
