/*
 * Saves still captures to the chosen picture directory and announces each saved file. Camera2
 * frames from an ImageReader and their TotalCaptureResult arrive separately and are paired in the
 * pending list by sensor timestamp. A pair goes to a ThreadManager worker, and so does an entry
 * left unmatched for over 100 ms when a flush runs 150 ms later. The worker writes the JPEG, adds
 * a MediaStore row, stores an OwnGalleryInfo and posts a FaceRecord on EventBus. Snap frames skip
 * pairing and are compressed from ARGB pixels. The constructor must pick saveDir before any file
 * name is built.
 */
package app.camera.capture;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Environment;
import android.provider.MediaStore;

import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.BitmapUtil;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.sensetime.faceapi.model.FaceAttrInfo;
import com.sensetime.faceapi.model.FaceFeature;
import com.winom.olog.Logger2;

import org.greenrobot.eventbus.EventBus;

import app.data.local.OwnGalleryInfo;
import app.exif.ExifData2;
import app.exif2.ExifHelper;
import app.face.attr.FaceWithAttri;
import app.face.capture.SnapController;
import app.face.model.FaceRecord;
import app.util.AppProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

@NBSInstrumented
public class ImageSaver {
    /**
     * Primary save location, tried first by the constructor.
     */
    private static final String cameraDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "Camera";
    /**
     * Static context used for MediaStore inserts and for the last-resort files directory.
     */
    private static Context appContext = AppProperties.getInstance().getContext();
    /**
     * SimpleDateFormat is not thread-safe, so every use below is wrapped in synchronized on this
     * instance; the pattern gives millisecond-resolution names of the form yyyyMMdd_HHmmssSSS.jpg.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
    /**
     * Set only by ensureDirectory; it stays null until the constructor either succeeds in choosing
     * a directory or forces the last one.
     */
    private String saveDir;
    /**
     * Captures still waiting for their other half; entries are matched by timestamp in
     * onImageReady and onCaptureResult and drained by the delayed flushExpired.
     */
    private LinkedList<PendingCapture> pending = new LinkedList<>();
    /**
     * Counts captures handed to a worker but not yet finished; it is incremented by the submitting
     * thread and decremented by the worker, hence atomic.
     */
    private AtomicInteger inFlightCount = new AtomicInteger(0);

    /**
     * One capture's two halves: image from onImageReady and captureResult from onCaptureResult,
     * keyed by the sensor timestamp. addedAt is wall-clock time, used for the 100 ms expiry in
     * flushExpired.
     */
    static class PendingCapture {
        public boolean naturalOrientation;
        public Image image;
        public TotalCaptureResult captureResult;
        public long timestamp;
        public long addedAt;
        public Integer orientation;
    }

    /**
     * Holder idiom: the instance, and with it the directory selection, is created on the first
     * getInstance call.
     */
    private static class SingletonHolder {
        @SuppressLint("StaticFieldLeak")
        private static final ImageSaver instance = new ImageSaver();
    }

    /**
     * Reads the taken time back from the saved file's EXIF and uses that one value for both the
     * stored record and the posted event.
     */
    private void postSavedImage(String imageFile, boolean notify, FaceFeature[] faces) {
        long ts = FileUtils.getExifDate(imageFile);
        publishRecord(imageFile, ts, notify, FaceFeature.getFirstFaceScore(faces));
        postSaveEvent(imageFile, ts, faces);
    }

    /**
     * Names the file by the current time, not by the capture time.
     */
    private java.io.File newImageFile() {
        synchronized (timeFormat) {
            String filename = timeFormat.format(new Date(System.currentTimeMillis())) + ".jpg";
            return new File(saveDir, filename);
        }
    }

    public static ImageSaver getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Same naming as newImageFile but built from the frame's timestamp, so two frames with equal
     * timestamps map to the same file.
     */
    private File fileForTimestamp(long timestamp) {
        synchronized (timeFormat) {
            String filename = timeFormat.format(new Date(timestamp)) + ".jpg";
            return new File(saveDir, filename);
        }
    }

    public static void insertIntoMediaStore(String imageFile) {
        ContentValues values = new ContentValues();
        ContentResolver ctx = appContext.getContentResolver();
        values.put(MediaStore.Images.ImageColumns.DATA, imageFile);
        // The title is the text after the last slash; with no slash, lastIndexOf gives -1 and the
        // whole path is used.
        values.put(MediaStore.Images.ImageColumns.TITLE,
                imageFile.substring(imageFile.lastIndexOf("/") + 1));
        // Uses the insert time, not the EXIF time that postSavedImage reads.
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        try {
            ctx.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (IllegalArgumentException e) {
            // Apps targeting Android 11+ may not set _data; the scanner adds the written file instead.
            android.media.MediaScannerConnection.scanFile(appContext, new String[]{imageFile}, new String[]{"image/jpeg"}, null);
        }
    }

    private void saveCapture(PendingCapture p) {
        processPendingImage(p);
    }

    private void postSaveEvent(String imageFile, long ts, FaceFeature[] faces) {
        FaceRecord record = new FaceRecord();
        record.imagePath = imageFile;
        // FaceRecord carries the taken time in endTime and the file size in startTime (GalleryPresenter reads them so).
        record.endTime = ts;
        record.startTime = FileUtils.getFileSize(imageFile);
        //将faceAttri 设置到attr
        if(faces != null && faces.length > 0) {
            for (FaceFeature f : faces) {
                if (f instanceof FaceWithAttri) {
                    FaceWithAttri used = (FaceWithAttri) f;
                    if(used.faceAttri != null) {
                        if(f.getFaceInfo() != null) {
                            // True when the face has no attribute info yet, so only such faces get
                            // a new FaceAttrInfo; existing attribute info is left as is.
                            boolean hasAttr = (f.getAttrInfo() == null);
                            if(hasAttr) {
                                // Only the smile score is filled, taken from the happy score.
                                FaceAttrInfo attr = new FaceAttrInfo();
                                attr.smileScore = used.faceAttri.getHappy_score();
                                f.setAttrInfo(attr);
                            }
                        }
                    }
                }
            }
        }
        record.faces = faces;
        EventBus.getDefault().post(record);
    }

    /**
     * Returns the input bitmap itself when neither rotation nor mirroring is needed, and
     * shouldRecycle is then not applied. Otherwise the matrix rotates first and then flips
     * horizontally, because postScale is appended after postRotate.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int angle, boolean mirror, boolean shouldRecycle) {
        if (angle == 0 && !mirror) {
            return bitmap;
        }
        Matrix m = new Matrix();
        m.postRotate(angle);
        if (mirror) {
            m.postScale(-1, 1);
        }

        Logger2.debug("ImageSaver", "source width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
        Logger2.debug("ImageSaver", "rotateBitmap: degree: " + angle);
        Bitmap result = BitmapUtil.cropBitmapWithMatrix(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
        Logger2.debug("ImageSaver", "rotate width: " + result.getWidth() + ", height: " + result.getHeight());

        // The source is recycled only after the new bitmap has been built from it.
        if (shouldRecycle) {
            bitmap.recycle();
        }

        return result;
    }

    /**
     * Plane 0 of the image is read as the whole encoded JPEG. That byte copy is either decoded,
     * rotated and re-encoded with its EXIF, or written unchanged.
     */
    private void processPendingImage(PendingCapture p) {
        Logger2.debug("ImageSaver", "Saving image: " + p.timestamp);
        Image image = p.image;
        String imageFile = null;
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bits = new byte[buffer.remaining()];
        buffer.get(bits);

        long startTime = System.currentTimeMillis();
        if (p.naturalOrientation) {
            ExifData2 exifData = ExifHelper.readExif(bits);
            int orientation = ExifHelper.getOrientation(exifData);
            Logger2.debug("ImageSaver", "NaturalOrientation: " + orientation);
            // A negative orientation is treated as no rotation; for example, -1 becomes 0, and the
            // bitmap is then only mirrored.
            if (orientation < 0) {
                orientation = 0;
            }

            Bitmap bitmap = NBSBitmapFactoryInstrumentation.decodeByteArray(bits, 0, bits.length);
            // mirror is passed as true, so every natural-orientation image is also flipped
            // horizontally, and the decoded bitmap is recycled inside rotateBitmap.
            bitmap = rotateBitmap(bitmap, orientation, true, true);
            // The pixels are now upright, so the EXIF tag is reset to 0 to stop viewers from
            // rotating them again.
            ExifHelper.setOrientation(exifData, 0);
            imageFile = saveBitmap(bitmap, exifData);
            Logger2.debug("ImageSaver", "saveBitmap time: " + (System.currentTimeMillis() - startTime));
            bitmap.recycle();
        } else {
            imageFile = saveJpegBytes(bits);
            Logger2.debug("ImageSaver", "saveBitmap time: " + (System.currentTimeMillis() - startTime));
        }
        // Closing returns the buffer to the ImageReader, which can hold only a limited number of
        // acquired images.
        image.close();
        // Decremented before the event calls, so getPendingCount drops as soon as the file is
        // written.
        inFlightCount.decrementAndGet();
        if (imageFile != null) {
            postSavedImage(imageFile, false, null);
        }
    }

    private void submitCapture(PendingCapture pending) {
        // Entries without an image, such as an expired result-only entry, are dropped here without
        // touching inFlightCount.
        if (pending.image == null) { // metadata-only capture; nothing to do
            return;
        }

        inFlightCount.incrementAndGet();
        ThreadManager.getInstance().execute(() -> saveCapture(pending));
    }

    /**
     * Builds an ARGB_8888 bitmap of stride by rotation pixels from the buffer and writes it at
     * JPEG quality 100. Any failure, including a buffer too small for copyPixelsFromBuffer, is
     * logged and null is returned.
     */
    private String saveSnapImage(SnapController.FrameBuffer frameBuffer, boolean notify) {
        try {
            ByteBuffer buffer = frameBuffer.pixelBuffer;
            int width = frameBuffer.stride;
            int height = frameBuffer.rotation;
            long timestamp = frameBuffer.timestamp;
            long start = System.currentTimeMillis();

            Bitmap argbBitmap = BitmapUtil.createBitmapSafe(width, height, Bitmap.Config.ARGB_8888);
            argbBitmap.copyPixelsFromBuffer(buffer);

            File file = fileForTimestamp(timestamp);
            FileOutputStream output = new FileOutputStream(file);
            try {
                argbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
            } finally {
                output.close();
            }
            // The MediaStore row is added only after the stream is closed.
            ImageSaver.insertIntoMediaStore(file.getAbsolutePath());
            postSavedImage(file.getAbsolutePath(), notify, frameBuffer.faces);

            Logger2.debug("ImageSaver", "saveSnapImage cost: " + (System.currentTimeMillis() - start));
            return file.getAbsolutePath();
        } catch (Exception e) {
            Logger2.errorWithException("ImageSaver", "saveSnapImage failed.", e);
        }

        return null;
    }

    /**
     * As the branches show, a true takenLocal calls setTakenFromRemote and a false one calls
     * setTakenFromLocal; the uid comes from the current account.
     */
    private void publishRecord(String imagePath, long ts, boolean takenLocal, float motionScore) {
        OwnGalleryInfo ownInfo = new OwnGalleryInfo();
        ownInfo.setPath(imagePath);
        ownInfo.setTakenTime(ts);
        if (takenLocal) {
            ownInfo.setTakenFromRemote();
        } else {
            ownInfo.setTakenFromLocal();
        }
        ownInfo.setTakenUser(DataCenter.getAccountStorage().getAccount().getUid());
        // motionScore is the first face's score computed in postSavedImage.
        ownInfo.setMotionSpeed(motionScore);
        DataCenter.getUserStore().insert(ownInfo);
    }

    /**
     * Submits each entry that has both halves or whose addedAt is more than 100 ms old. Example:
     * an image entry added at 1000 ms is checked by the flush scheduled for 1150 ms; since 1100 <
     * 1150, it is saved without a capture result.
     */
    private void flushExpired() {
        Iterator<PendingCapture> iter = pending.iterator();
        while (iter.hasNext()) {
            PendingCapture p = iter.next();
            if ((p.image != null && p.captureResult != null)
                    || p.addedAt + 100 < System.currentTimeMillis()) {
                iter.remove();
                submitCapture(p);
            }
        }
    }

    /**
     * Uses mkdir, so the parent must already exist. Success means the directory exists and a probe
     * file could be created and deleted; saveDir is then set and true returned. With force,
     * saveDir is set on failure too, yet false is still returned.
     */
    private boolean ensureDirectory(String path, boolean force) {
        try {
            File d = new File(path);
            if (!d.exists()) {
                if (!d.mkdir()) {
                    Logger2.warnFormat("ImageSaver", "Create %s failed.", path);
                    return false;
                }
            }
            if (!d.exists()) {
                return false;
            }

            // probe that the directory is writable
            File t = new File(path, String.valueOf(System.currentTimeMillis()));
            // If a file with the probe name already exists, the check is not attempted and the
            // method falls through to the failure path.
            if (!t.exists() && t.createNewFile()) {
                t.delete();
                saveDir = path;
                Logger2.info("ImageSaver", "Camera image directory: " + path);
                return true;
            }
        } catch (Exception e) {
            Logger2.warn("ImageSaver", "");
        }

        if (force) {
            saveDir = path;
            Logger2.info("ImageSaver", "Camera image directory: " + path);
        }
        return false;
    }

    /**
     * null is returned if the write failed, and in that case no MediaStore row is added.
     */
    public String saveBitmap(Bitmap bitmap, ExifData2 exifData) {
        File file = newImageFile();
        Logger2.debug("ImageSaver", "saveImage. filepath: " + file.getAbsolutePath());
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(file);
            exifData.writeBitmap(bitmap, output);
            // The MediaStore row is added only after writeBitmap returns without an IOException.
            ImageSaver.insertIntoMediaStore(file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * acquireLatestImage skips older queued images. If an entry with the same timestamp already
     * holds a capture result, the image completes it; an entry with that timestamp and no result
     * is treated as a repeat, and the new image is not queued.
     */
    public void onImageReady(ImageReader reader, boolean naturalOrientation, int orientation) {
        Image image = reader.acquireLatestImage();
        if (image == null) {
            Logger2.error("ImageSaver", "Wired, can get latest image.");
            return;
        }

        long timestamp = image.getTimestamp();
        Logger2.warn("ImageSaver", "saveCaptureImage ts: " + timestamp);
        for (PendingCapture p : pending) {
            if (p.timestamp == timestamp) {
                if (p.captureResult != null) {
                    p.image = image;
                    p.naturalOrientation = naturalOrientation;
                    // An orientation already set by onCaptureResult wins over this one.
                    if (p.orientation == null) {
                        p.orientation = orientation;
                    }
                    // Returning right after the removal keeps the for-each iterator from advancing
                    // over the changed list.
                    pending.remove(p);
                    submitCapture(p);
                } else {
                    Logger2.error("ImageSaver", "Weird, found repeat image.");
                }
                return;
            }
        }

        PendingCapture pendingCapture = new PendingCapture();
        pendingCapture.addedAt = System.currentTimeMillis();
        pendingCapture.timestamp = timestamp;
        pendingCapture.image = image;
        pendingCapture.naturalOrientation = naturalOrientation;
        pendingCapture.orientation = orientation;
        pending.addLast(pendingCapture);
        // Schedules a flush so that an image whose result never arrives is still saved.
        ThreadManager.getInstance().runOnMainThreadDelayed(this::flushExpired, 150);
    }

    public void saveSnap(SnapController.FrameBuffer frameBuffer) {
        saveSnapImage(frameBuffer, false);
    }

    /**
     * Mirrors onImageReady, keyed by SENSOR_TIMESTAMP, but here the given orientation overwrites
     * any stored one.
     */
    public void onCaptureResult(TotalCaptureResult captureResult, Integer orientation) {
        Long timestamp = captureResult.get(TotalCaptureResult.SENSOR_TIMESTAMP);
        if (timestamp == null) { // weird, ignore
            Logger2.error("ImageSaver", "Weird, can't found sensor timestamp, abort.");
            return;
        }

        Logger2.info("ImageSaver", "saveCaptureResult: " + timestamp);
        for (PendingCapture p : pending) {
            if (p.timestamp == timestamp) {
                if (p.image != null) {
                    p.captureResult = captureResult;
                    p.orientation = orientation;
                    pending.remove(p);
                    submitCapture(p);
                } else {
                    Logger2.error("ImageSaver", "Weird, found repeat capture result.");
                }
                return;
            }
        }

        PendingCapture pendingCapture = new PendingCapture();
        pendingCapture.addedAt = System.currentTimeMillis();
        pendingCapture.timestamp = timestamp;
        pendingCapture.captureResult = captureResult;
        pendingCapture.orientation = orientation;
        pending.addLast(pendingCapture);
        // A result-only entry that expires is discarded by submitCapture.
        ThreadManager.getInstance().runOnMainThreadDelayed(this::flushExpired, 150);
    }

    /**
     * Writes the bytes unchanged, so the camera's own EXIF stays in the file; returns null on
     * IOException.
     */
    public String saveJpegBytes(byte[] bytes) {
        File file = newImageFile();
        Logger2.debug("ImageSaver", "saveImage. filepath: " + file.getAbsolutePath());
        FileOutputStream  output = null;
        try {
            output = new FileOutputStream(file);
            output.write(bytes);
            output.flush();
            output.close();
            ImageSaver.insertIntoMediaStore(file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (output != null)
                    output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * notify reaches publishRecord as takenLocal.
     */
    public String saveSnapAndNotify(SnapController.FrameBuffer frameBuffer) {
        return saveSnapImage(frameBuffer, true);
    }

    /**
     * Counts queued entries, including result-only ones that will be dropped, plus captures still
     * being written.
     */
    public int getPendingCount() {
        return pending.size() + inFlightCount.get();
    }


    /**
     * Tries DCIM/Camera, then the public MemoryCamera directory, then forces a Camera folder in
     * the app's files directory without checking that last result.
     */
    private ImageSaver() {
        boolean avaiable = ensureDirectory(cameraDir, false);
        if (!avaiable) {
            Logger2.errorFormat("ImageSaver", "Weird, can't use %s", cameraDir);
            File f2 = Environment.getExternalStoragePublicDirectory("MemoryCamera");
            boolean backup = ensureDirectory(f2.getAbsolutePath(), false);
            if (!backup) {
                Logger2.errorFormat("ImageSaver", "Weird, can't use %s", f2.getAbsolutePath());
                String dir = appContext.getFilesDir().getAbsolutePath() + File.separator + "Camera";
                ensureDirectory(dir, true);
                Logger2.errorFormat("ImageSaver", "Force use path: %s", dir);
            }
        }
    }
}
