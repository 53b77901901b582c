/*
 * Decodes, scales, crops, rotates and encodes Android bitmaps, and writes bytes to files. The
 * create, crop, scale and safe-decode helpers report each result, or null on failure, to
 * BitmapTracker.track. The size-limited encoders first binary-search the quality of lossy formats,
 * then binary-search the output width at a fixed low quality. Rotation goes through rotateBitmap,
 * which recycles its input, so a bitmap handed in and rotated must not be reused.
 */
package com.soldelix.tonot.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import androidx.exifinterface.media.ExifInterface;

import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.winom.olog.Log;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@NBSInstrumented
public class BitmapUtil {
    private static final String TAG = "BitmapUtil";

    public static byte[] compressToLimit(Bitmap source, Bitmap.CompressFormat format, int limitSize) {
        // Accepted overshoot for the quality search: a result up to limitSize + 5120 bytes is
        // returned as is.
        final int BYTE_GAP = 5 * 1024;
        return compressWithinRange(source, format, limitSize, BYTE_GAP);
    }

    /**
     * Returns encoded bytes near sizeLimit. The result can still exceed sizeLimit, since both
     * searches accept an overshoot and the width search can also end by convergence at any size.
     */
    public static byte[] compressWithinRange(Bitmap source, Bitmap.CompressFormat format, int sizeLimit, int range) {
        byte[] res;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Bitmaps 100 px wide or narrower are encoded once at quality 100 with no size check.
        if (source.getWidth() <= 100) {
            source.compress(format, 100, bos);
            return bos.toByteArray();
        }
        // PNG ignores the quality argument, so it goes straight to resizing.
        if (Bitmap.CompressFormat.PNG != format) {
            int max = 100;
            int min = 30;
            int length = 0;
            // Each probe that overshoots sizeLimit + range lowers max, so with no fit the
            // qualities tried are 65, 47, 38, 34, 32 and 31. The first probe within that bound
            // breaks out, even one far below the limit.
            while (max - min > 1) {
                int option = (max + min) / 2;
                bos.reset();
                source.compress(format, option, bos);
                length = bos.toByteArray().length;
                Log.debugFormat(TAG, "options: %d, length: %d", option, length / 1024);
                if (length <= sizeLimit + range) {
                    break;
                }

                if (length > sizeLimit) {
                    max = option;
                } else {
                    min = option;
                }
            }

            // When no quality fits, bos still holds the quality-31 output; the width search resets
            // it before use.
            if (length <= sizeLimit + range) {
                res = bos.toByteArray();
                IoUtils.closeQuietly(bos);
                return res;
            }
        }

        // Chosen so the first midpoint equals the source width: for 1080 px, maxWidth is 2060 and
        // (2060 + 100) / 2 = 1080, so the first probe encodes the unscaled bitmap.
        int maxWidth = (source.getWidth()) * 2 - 100;
        int minWidth = 100;
        int sourceWidth = source.getWidth();
        Bitmap original = source;
        while (maxWidth - minWidth > 1) {
            int width = (maxWidth + minWidth) / 2;
            // The ratio comes from the caller's bitmap; source holds the previous probe, so the
            // width check below uses that probe's size.
            int height = original.getHeight() * width / sourceWidth;
            //1.按尺寸缩放
            if (width != source.getWidth()) {
                // Each probe rescales the caller's bitmap. The caller's bitmap is not
                // recycled here.
                source = scaleBitmap(original, width, height, true);
            }
            bos.reset();
            // Quality is fixed at 30 here; only the dimensions change between probes.
            source.compress(format, 30, bos);

            int bytes = bos.toByteArray().length;
            Log.debugFormat(TAG, "width: %d, height: %d, size: %d", width, height, bytes);
            // Stops on a result over the limit by less than range, or once width is within 5 of
            // 100 px. A probe under the limit does not stop the loop; it raises minWidth to try a
            // larger size.
            if ((bytes > sizeLimit && bytes - sizeLimit < range)
                    || Math.abs(width - 100) < 5) {
                break;
            }
            if (bytes > sizeLimit) {
                maxWidth = width;
            } else {
                minWidth = width;
            }
            // If the unscaled bitmap at quality 30 already fits, minWidth becomes 1080, maxWidth
            // drops from 2060 to 1080, and the loop exits with that encoding.
            if (maxWidth > sourceWidth) {
                maxWidth = sourceWidth;
            }
        }

        // Returns the last probe, whichever way the loop ended.
        res = bos.toByteArray();
        IoUtils.closeQuietly(bos);
        return res;
    }

    public static byte[] compressTo100KB(Bitmap bitmap, Bitmap.CompressFormat format) {
        return compressToLimit(bitmap, format, 100 * 1024);
    }

    /**
     * The limits mix units: this one is 500 * 1000 = 500000 bytes, while compressTo100KB uses 100
     * * 1024 = 102400 bytes.
     */
    public static byte[] compressTo500KB(Bitmap bitmap, Bitmap.CompressFormat format) {
        return compressToLimit(bitmap, format, 500 * 1000);
    }

    public static byte[] compressTo30KB(Bitmap bitmap, Bitmap.CompressFormat format) {
        return compressToLimit(bitmap, format, 30 * 1000);
    }

    public static byte[] compressTo80KB(Bitmap bitmap, Bitmap.CompressFormat format) {
        return compressToLimit(bitmap, format, 80 * 1024);
    }

    public static byte[] compressToJpeg(Bitmap bitmap) {
        return compressTo500KB(bitmap, Bitmap.CompressFormat.JPEG);
    }

    @Nullable
    public static byte[] decodeFileCompressed(int ratio, String imagePath, boolean needRotate) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // With inJustDecodeBounds set no pixels are allocated and the call returns null, but
        // outMimeType is filled in.
        NBSBitmapFactoryInstrumentation.decodeFile(imagePath, options);
        String format = options.outMimeType;

        Bitmap bitmap = NBSBitmapFactoryInstrumentation.decodeFile(imagePath);
        Log.info(TAG, "image type" + format);
        if (bitmap != null && !TextUtils.isEmpty(imagePath)) {
            Bitmap.CompressFormat formatType = Bitmap.CompressFormat.JPEG;
            if (!TextUtils.isEmpty(format) && format.toLowerCase().endsWith("png")) {
                formatType = Bitmap.CompressFormat.PNG;
            }

            // rotateBitmap recycles the full-size decode after copying it, so two full-size
            // bitmaps exist for a moment.
            if (needRotate) {
                int degree = readExifRotation(imagePath);
                if (degree != 0) {
                    bitmap = rotateBitmap(degree, bitmap);
                }
            }

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            bitmap.compress(formatType, ratio, output);
            byte[] result = output.toByteArray();
            IoUtils.closeQuietly(output);
            return result;
        }
        return null;
    }

    @Nullable
    public static byte[] compressWithRotation(Bitmap bitmap, int quality, String path, boolean needRotate) {
        if (bitmap != null && !TextUtils.isEmpty(path)) {
            Bitmap.CompressFormat formatType = Bitmap.CompressFormat.JPEG;

            if (needRotate) {
                int degree = readExifRotation(path);
                if (degree != 0) {
                    bitmap = rotateBitmap(degree, bitmap);
                }
            }

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            bitmap.compress(formatType, quality, output);
            byte[] result = output.toByteArray();
            IoUtils.closeQuietly(output);
            return result;
        }
        return null;
    }

    /**
     * On OutOfMemoryError, requests a collection and finalization and tries once more; a second
     * OutOfMemoryError propagates, but finally still records the failed attempt with the requested
     * size.
     */
    public static Bitmap createBitmapSafe(int width, int height, Bitmap.Config config) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            System.gc();
            System.runFinalization();

            bitmap = Bitmap.createBitmap(width, height, config);
        } finally {
            BitmapTracker.track(bitmap, width, height);
        }

        return bitmap;
    }

    public static Bitmap cropBitmap(Bitmap source, int x, int y, int width, int height) {
        return cropBitmapWithMatrix(source, x, y, width, height, null, false);
    }

    /**
     * Any Exception, such as a region outside the source, is logged and yields null;
     * OutOfMemoryError gets one retry. The tracker records the requested size, which differs from
     * the output when the matrix rotates by 90 or 270 degrees.
     */
    public static Bitmap cropBitmapWithMatrix(Bitmap source, int x, int y, int width, int height, Matrix matrix, boolean filter) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(source, x, y, width, height, matrix, filter);
        } catch (Exception e) {
            Log.exception(TAG, "--> createBitmap() occur: ", e);
        } catch (OutOfMemoryError e) {
            System.gc();
            System.runFinalization();

            bitmap = Bitmap.createBitmap(source, x, y, width, height, matrix, filter);
        } finally {
            BitmapTracker.track(bitmap, width, height);
        }

        return bitmap;
    }

    @Nullable
    public static Bitmap decodeFileSafe(String imagePath, BitmapFactory.Options options) {
        Bitmap bitmap = null;

        try {
            bitmap = NBSBitmapFactoryInstrumentation.decodeFile(imagePath, options);
        } catch (Exception e) {
            Log.exception(TAG, "--> createBitmapFromPath() occur: ", e);
        } catch (OutOfMemoryError outOfMemoryError) {
            System.gc();
            System.runFinalization();
        } finally {
            int w = 0;
            int h = 0;
            if (bitmap != null) {
                w = bitmap.getWidth();
                h = bitmap.getHeight();
            }
            BitmapTracker.track(bitmap, w, h);
        }

        return bitmap;
    }

    @Nullable
    public static Bitmap decodeScaledFile(String path, int width, int height, final int longEdge) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inMutable = true;
        // A longEdge of 0 or less disables both sampling and the scale step below.
        if (width > longEdge || height > longEdge) {
            if (longEdge > 0) {
                if (width > height) {
                    options.inSampleSize = width / longEdge;
                } else {
                    options.inSampleSize = height / longEdge;
                }
            } else {
                options.inSampleSize = 1;
            }
        } else {
            options.inSampleSize = 1;
        }

        Bitmap bmp = NBSBitmapFactoryInstrumentation.decodeFile(path, options);
        if (bmp == null || bmp.isRecycled()) {
            Log.warn(TAG, "createScaleBitmap path: " + path + " invalid bitmap");
            return null;
        }

        // The test uses the decoded size, but the target ratio comes from the caller's width and
        // height.
        if (longEdge > 0 && (bmp.getWidth() > longEdge || bmp.getHeight() > longEdge)) {
            int targetWidth = 0;
            int targetHeight = 0;
            if (width > height) {
                targetWidth = longEdge;
                targetHeight = (int) (((float) longEdge) / width * height);
            } else {
                targetHeight = longEdge;
                targetWidth = (int) (((float) longEdge) / height * width);
            }
            if (targetHeight > 0 && targetWidth > 0) {
                bmp = scaleBitmap(bmp, targetWidth, targetHeight, true);
            }
            if (bmp == null || bmp.isRecycled()) {
                Log.warn(TAG, "createScaleBitmap path: " + path + " invalid bitmap");
                return null;
            }
        }

        // Rotation runs after scaling, so rotateBitmap copies the smaller bitmap and recycles it.
        int photoDegree = readExifRotation(path);
        if (photoDegree != 0) {
            bmp = rotateBitmap(photoDegree, bmp);
            if (bmp == null || bmp.isRecycled()) {
                Log.warn(TAG, "createScaleBitmap: rotateImageView invalid");
                return null;
            }
        }
        return bmp;
    }

    @Nullable
    public static Bitmap decodeScaledFileCrop(String path, int width, int height, final int longEdge) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inMutable = true;
        if (width > longEdge || height > longEdge) {
            if (longEdge > 0) {
                if (width > height) {
                    options.inSampleSize = (int) Math.ceil((float) width / longEdge);
                } else {
                    options.inSampleSize = (int) Math.ceil((float) height / longEdge);
                }
            } else {
                options.inSampleSize = 1;
            }
        } else {
            options.inSampleSize = 1;
        }

        Bitmap bmp = NBSBitmapFactoryInstrumentation.decodeFile(path, options);
        if (bmp == null || bmp.isRecycled()) {
            Log.warn(TAG, "createScaleBitmap path: " + path + " invalid bitmap");
            return null;
        }

        if (longEdge > 0 && (bmp.getWidth() > longEdge || bmp.getHeight() > longEdge)) {
            int targetWidth = 0;
            int targetHeight = 0;
            if (width > height) {
                targetHeight = ((int) (((float) longEdge) / width * height));
                targetWidth = longEdge;
            } else {
                targetWidth = ((int) (((float) longEdge) / height * width));
                targetHeight = longEdge;
            }
            if (targetHeight > 0 && targetWidth > 0) {
                bmp = scaleBitmap(bmp, targetWidth, targetHeight, true);
            }
            if (bmp == null || bmp.isRecycled()) {
                Log.warn(TAG, "createScaleBitmap path: " + path + " invalid bitmap");
                return null;
            }
        }

        int photoDegree = readExifRotation(path);
        if (photoDegree != 0) {
            bmp = rotateBitmap(photoDegree, bmp);
            if (bmp == null || bmp.isRecycled()) {
                Log.warn(TAG, "createScaleBitmap: rotateImageView invalid");
                return null;
            }
        }
        return bmp;
    }

    /**
     * Does not recycle bmp; the caller keeps both bitmaps. OutOfMemoryError is retried once, and
     * the attempt is recorded with the target size.
     */
    public static Bitmap scaleBitmap(Bitmap bmp, int targetWidth, int targetHeight, boolean filter) {
        Bitmap scaleBmp = null;
        try {
            scaleBmp = Bitmap.createScaledBitmap(bmp, targetWidth, targetHeight, filter);
        } catch (OutOfMemoryError e) {
            System.gc();
            System.runFinalization();

            scaleBmp = Bitmap.createScaledBitmap(bmp, targetWidth, targetHeight, filter);
        } finally {
            BitmapTracker.track(scaleBmp, targetWidth, targetHeight);
        }

        return scaleBmp;
    }

    /**
     * Fills outWidth, outHeight and outMimeType without allocating pixels.
     */
    public static BitmapFactory.Options decodeBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        NBSBitmapFactoryInstrumentation.decodeFile(path, options);
        return options;
    }

    @Nullable
    public static Bitmap decodeFileBytes(String path) {
        byte[] bytes = FileUtils.readFileBytes(path);
        if (bytes == null) {
            return null;
        }
        return NBSBitmapFactoryInstrumentation.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * 读取照片exif信息中的旋转角度
     *
     * @param path 照片路径
     * @return 旋转角度
     */
    public static int readExifRotation(String path) {
        // Orientation values 3 to 8 map to 180, 90 or 270 degrees. Any other value, including the
        // default ORIENTATION_NORMAL, gives 0. An IOException also gives 0.
        int degree = 0;
        try {
            int orientation = new ExifInterface(path)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                // Mirrored orientations share the angle of the rotation they are grouped with; no
                // flip is reported.
                case ExifInterface.ORIENTATION_TRANSPOSE:
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    degree = 0;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    // 旋转图片
    public static Bitmap rotateBitmap(int angle, Bitmap sourceImg) {
        // A zero angle returns the same object unrecycled, so only a nonzero angle transfers
        // ownership.
        if (angle == 0) {
            return sourceImg;
        }
        Matrix m = new Matrix();
        m.postRotate(angle);
        Bitmap targetImg = cropBitmapWithMatrix(sourceImg, 0, 0, sourceImg.getWidth(), sourceImg.getHeight(), m, true);
        // The source is recycled even when the copy failed and targetImg is null, so callers must
        // drop their reference either way.
        sourceImg.recycle();
        return targetImg;
    }

    public static boolean saveAsJpeg(Bitmap bmp, File file) {
        return saveBitmap(bmp, file, Bitmap.CompressFormat.JPEG);
    }

    public static boolean saveBitmap(Bitmap bmp, File file, Bitmap.CompressFormat compressFormat) {
        if (bmp == null || file == null) {
            Log.error(TAG, "bmp or file is null");
            return false;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(compressFormat, 100, stream);
        byte[] bytes = stream.toByteArray();
        return writeBytesToFile(bytes, file);
    }

    public static boolean saveToFile(byte[] data, File file) {
        return writeBytesToFile(data, file);
    }

    /**
     * Creates the file if missing and overwrites existing content; a missing parent directory
     * leads to an IOException and false. The true result is chosen before finally closes the
     * stream, so a close failure is only printed.
     */
    public static boolean writeBytesToFile(byte[] data, File file) {
        FileOutputStream fileOutputStream = null;
        try {
            if (!file.exists()) {
                boolean newFile = file.createNewFile();
                if (!newFile) {
                    return false;
                }
            }

            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(data);

            fileOutputStream.flush();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }
}
