/*
 * Runs face snapshot capture on camera preview frames. A pool of direct pixel buffers
 * (frameBuffers) circulates: pollFrame hands out a free buffer, the caller fills it, and
 * onFrameAvailable or releaseFrame returns it. Returned frames pass through compareWithCache while
 * snapping. One cached frame keeps the best-scoring face in a time window; compareFrames decides
 * whether a new frame replaces it, is output, or pushes the cached one out, and notifyCapture
 * rate-limits saves and listener callbacks. startSnap and stopSnap take controllerLock and hand
 * opening or closing to a worker thread, which releases it.
 */
package app.face.capture;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Size;
import android.util.SizeF;

import com.bytedance.labcv.effectsdk.BefFaceInfo;
import app.imageutil.MemoryUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.sensetime.faceapi.model.FaceAttrInfo;
import com.sensetime.faceapi.model.FaceInfo;
import com.sensetime.faceapi.model.FaceFeature;
import com.winom.olog.Log;
import app.camera.capture.ImageSaver;
import app.camera.settings.CaptureSettings;
import app.face.attr.FaceWithAttri;
import app.face.group.FaceLicenseManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class SnapController {
    private boolean useExtraBuffer = false;
    private CaptureSettings config;
    private FrameBuffer cacheFrame;
    private SizeF frameSize;

    private AtomicBoolean active;
    private AtomicBoolean opening;
    private Size previewSize;
    private SnapListener listener;
    private int bufferCount = 2;
    /**
     * A semaphore is used because openSnap and closeSnap release the permit on a different thread
     * from the one that acquired it in startSnap or stopSnap; it also guards the cache during
     * comparisons.
     */
    private Semaphore controllerLock = new Semaphore(1, true);
    private boolean cacheEnabled = true;
    private int previewArea;
    private float threshold = 0.5F;
    /**
     * Guards every access to frameBuffers except the unlocked size check in isFrameQueueEmpty.
     */
    private Semaphore frameLock;
    private List<FrameBuffer> frameBuffers;
    private SnapThreadManager frameGate;
    /**
     * Timestamp of the last frame that notifyCapture saved, used to space saves by
     * config.frameRate.
     */
    private AtomicLong lastSnapTime = new AtomicLong(0);
    private Size detectSize;
    private long lastFaceTime = 0;
    private AccelerationMonitor accelerationMonitor;

    public interface SnapListener {
        void onFrameCaptured(long timestamp);
        void onSnapEnded();
        void onAttributeReady(long timestamp);
    }

    /**
     * A pooled frame. pixelBuffer is a direct, native-order buffer of width*height*4 bytes. On the
     * cache frame, a timestamp of -1 means it holds nothing. swapFrames exchanges every field
     * except timestamp and frameData.
     */
    public static class FrameBuffer {
        public ByteBuffer frameData;
        public ByteBuffer pixelBuffer;
        public long timestamp;
        public int width;
        public int height;
        public int stride;
        public int rotation;
        public int faceId;
        public FaceFeature[] faces;
        public int sensorId;
        public float score;
    }

    static {
        com.sensetime.faceapi.model.ImageFormat format = com.sensetime.faceapi.model.ImageFormat.BGRA8888;
    }

    public SnapController() {
        this.active = new AtomicBoolean(false);
        this.opening = new AtomicBoolean(false);
        this.frameLock = new Semaphore(1, true);
        this.frameBuffers = new LinkedList<>();
        this.frameGate = new SnapThreadManager();
        this.lastSnapTime = new AtomicLong(0);
        this.lastFaceTime = 0;
        this.accelerationMonitor = new AccelerationMonitor();
    }

    private void handleFrame(FrameBuffer fb) {
        processFrame(fb);
    }

    private void onSnapFinished() {
        listener.onSnapEnded();
    }

    /**
     * Runs on a worker thread after startSnap took controllerLock. A full allocation also gets the
     * compare cache. A partial one activates snapping without allocating the cache, so every frame
     * goes straight to notifyCapture. No buffers at all leaves snapping off, releases the gate and
     * reports onSnapEnded on the main thread.
     */
    private void openSnap(Context context) {
        frameGate.start(threshold, bufferCount, false);
        if (allocSnapBuffers()) {
            allocCache();
            active.set(true);
        } else if (frameBuffers.size() <= 0) {
            active.set(false);
            frameGate.release();
        } else {
            active.set(true);
        }
        if (active.get()) {
            accelerationMonitor.start(context);
        }
        // Releases the permit startSnap acquired, whatever the outcome.
        unlockController();
        Log.info("SnapController", "After snap open: " + MemoryUtils.getMemoryInfo());
        if (!active.get()) {
            ThreadManager.getInstance().runOnMainThread(() -> onSnapFinished());
        }
    }

    /**
     * Flags are cleared first so that concurrent frame callbacks see isSnapping false and stop
     * comparing before the cache and pool are dropped; the permit taken in stopSnap is released on
     * both paths.
     */
    private void closeSnap() {
        if (!isSnapping()) {
            unlockController();
        } else {
            opening.set(false);
            active.set(false);
            accelerationMonitor.stop();
            frameGate.release();
            releaseCache();
            clearFrames();
            unlockController();
            System.gc();
            Log.info("SnapController", "SnapController released: " + MemoryUtils.getMemoryInfo());
        }
    }

    private void lockController() {
        // If interrupted, it falls back to an uninterruptible acquire, so on return the caller
        // always holds the permit and must release it.
        try {
            controllerLock.acquire(1);
        } catch (InterruptedException e) {
            Log.exception("SnapController", "lockController failed", e);
            controllerLock.acquireUninterruptibly(1);
        }
    }

    private void lockFrameBuffers() {
        try {
            frameLock.acquire(1);
        } catch (InterruptedException e) {
            Log.exception("SnapController", "lockFrameBuffers failed", e);
            frameLock.acquireUninterruptibly(1);
        }
    }

    /**
     * Called with null faces when the gate rejects a frame: isQualified then finds no face and
     * returns false, so the frame only goes back to the pool.
     */
    private void handleFaces(FrameBuffer frame, FaceFeature[] faces) {
        if (isQualified(faces)) {
            compareWithCache(frame);
        }
        enqueueFrame(frame);
    }

    /**
     * Every frame returns to the pool after comparison, whatever the comparison decided.
     */
    private void processFrame(FrameBuffer fb) {
        if (isSnapping()) {
            compareWithCache(fb);
        }
        enqueueFrame(fb);
    }

    private void enqueueFrame(FrameBuffer frame) {
        lockFrameBuffers();
        frameBuffers.add(frame);
        unlockFrameBuffers();
    }

    private void notifyCapture(FrameBuffer target) {
        // Saves are spaced by config.frameRate: with 500 and the last save at 1000, a frame
        // stamped 1400 is dropped and one stamped 1600 is saved.
        if (isSnapping() && target.timestamp - lastSnapTime.get() > config.frameRate) {
            lastSnapTime.set(target.timestamp);
            if (listener != null) {
                listener.onFrameCaptured(target.timestamp);
            }
            String path = ImageSaver.getInstance().saveSnapAndNotify(target);
            // onAttributeReady follows only when the saver returned a non-empty path.
            if (!TextUtils.isEmpty(path) && listener != null) {
                listener.onAttributeReady(target.timestamp);
            }
        }
    }

    /**
     * Overwrites each face's score with the current acceleration magnitude. The scoring formulas
     * penalise that value above 0.6, and isQualified limits it by config.previewScale.
     */
    private void applyAcceleration(FaceFeature[] features) {
        float accel = accelerationMonitor.getAcceleration();
        for (FaceFeature feature : features) {
            feature.setFaceScore(accel);
        }
    }

    /**
     * Only the largest face is checked. A face without attribute info never qualifies, and each
     * config limit below is skipped when it is 0 or less.
     */
    private boolean isQualified(FaceFeature[] features) {
        if (!isSnapping() || config == null) {
            return false;
        }
        FaceFeature target = selectLargestFace(features);
        if (target == null || target.getAttrInfo() == null) {
            return false;
        }
        if (config.previewScale > 0 && target.getFaceScore() > config.previewScale) {
            return false;
        }
        FaceAttrInfo attrInfo = target.getAttrInfo();
        if (config.bitrateLimit > 0 && attrInfo.cover < config.bitrateLimit) {
            return false;
        }
        return config.exposureMode <= 0 || attrInfo.quality > config.exposureMode;
    }

    /**
     * Exchanging the pixel buffers moves the better image into the cache without copying pixels,
     * and the displaced buffer travels on with the other frame back to the pool. Timestamps are
     * left to the caller.
     */
    private void swapFrames(FrameBuffer x, FrameBuffer y) {
        int temp;
        temp = x.width;
        x.width = y.width;
        y.width = temp;
        temp = x.height;
        x.height = y.height;
        y.height = temp;
        temp = x.stride;
        x.stride = y.stride;
        y.stride = temp;
        temp = x.rotation;
        x.rotation = y.rotation;
        y.rotation = temp;
        temp = x.faceId;
        x.faceId = y.faceId;
        y.faceId = temp;
        temp = x.sensorId;
        x.sensorId = y.sensorId;
        y.sensorId = temp;
        FaceFeature[] tempFaces = x.faces;
        x.faces = y.faces;
        y.faces = tempFaces;
        float tempScore = x.score;
        x.score = y.score;
        y.score = tempScore;
        ByteBuffer tempPixels = x.pixelBuffer;
        x.pixelBuffer = y.pixelBuffer;
        y.pixelBuffer = tempPixels;
    }

    private void unlockController() {
        controllerLock.release();
    }

    private void unlockFrameBuffers() {
        frameLock.release();
    }

    private void allocCache() {
        FrameBuffer fb = new FrameBuffer();
        try {
            // At 4 bytes per pixel, a 1080x1920 preview needs 8,294,400 bytes. If allocation
            // fails, cacheFrame stays null and compareWithCache falls back to direct output.
            fb.pixelBuffer = ByteBuffer.allocateDirect(previewSize.getWidth() * previewSize.getHeight() * 4);
            fb.pixelBuffer.order(ByteOrder.nativeOrder());
            fb.timestamp = -1L;
            cacheFrame = fb;
        } catch (OutOfMemoryError | Exception e) {
            Log.exception("SnapController", "Alloc cache buffer failed.", e);
        }
    }

    /**
     * Allocates up to getSnapBufferCount buffers, stopping at the first failure but keeping those
     * already made; returns true only when the pool reaches the full count.
     */
    private boolean allocSnapBuffers() {
        int count = getSnapBufferCount();
        System.gc();
        boolean success = false;
        lockFrameBuffers();
        for (int i = 0; i < count; i++) {
            try {
                FrameBuffer fb = new FrameBuffer();
                fb.pixelBuffer = ByteBuffer.allocateDirect(previewSize.getWidth() * previewSize.getHeight() * 4);
                fb.pixelBuffer.order(ByteOrder.nativeOrder());
                frameBuffers.add(fb);
            } catch (OutOfMemoryError | Exception e) {
                Log.exception("SnapController", "Alloc snap frame buffers failed.", e);
                break;
            }
        }
        Log.infoFormat("SnapController", "PreviewSize: %d:%d, detectSize: %d:%d, alloc: %d",
                previewSize.getWidth(), previewSize.getHeight(),
                detectSize.getWidth(), detectSize.getHeight(),
                previewSize.getWidth() * previewSize.getHeight() * 4 * frameBuffers.size());
        if (frameBuffers.size() == count) {
            success = true;
        }
        unlockFrameBuffers();
        return success;
    }

    private void compareWithCache(FrameBuffer fb) {
        // Without a usable cache frame, every frame is output directly.
        if (cacheEnabled && cacheFrame != null && cacheFrame.pixelBuffer != null) {
            lockController();
            // do/while(false) lets the null check break out to the single unlock below.
            do {
                if (fb == null || cacheFrame == null) {
                    break;
                }
                // A cache older than three output intervals is discarded: with frameRate 500, a
                // gap over 1500 resets it, so compareFrames takes the new frame.
                if (fb.timestamp - cacheFrame.timestamp > config.frameRate * 3) {
                    cacheFrame.timestamp = -1L;
                }
                int result = compareFrames(cacheFrame, fb);
                boolean notify = false;
                // Result 1: the new frame becomes the cache. The cache keeps its original start
                // time, so the window runs from the first cached frame.
                if (result == 1) {
                    swapFrames(cacheFrame, fb);
                    if (cacheFrame.timestamp == -1L) {
                        cacheFrame.timestamp = fb.timestamp;
                    }
                } else if (result == 0) {
                    swapFrames(cacheFrame, fb);
                    fb.timestamp = cacheFrame.timestamp;
                    cacheFrame.timestamp = -1L;
                    notify = true;
                } else if (result == 2) {
                    long newTime = fb.timestamp;
                    swapFrames(cacheFrame, fb);
                    fb.timestamp = cacheFrame.timestamp;
                    cacheFrame.timestamp = newTime;
                    notify = true;
                } else if (result == 3) {
                    fb.timestamp = cacheFrame.timestamp;
                    cacheFrame.timestamp = -1L;
                    notify = true;
                }
                // The permit is dropped before notifyCapture, which saves the image.
                unlockController();
                if (notify) {
                    notifyCapture(fb);
                }
                return;
            } while (false);
            unlockController();
        } else {
            notifyCapture(fb);
        }
    }

    // 返回值: 1 新帧放入缓存, 0 输出缓存帧, 2 人脸不一致, 3 输出新帧, -1 保留缓存不输出
    private int compareFrames(FrameBuffer x, FrameBuffer y) {
        // An empty cache (timestamp below 0) always takes the new frame.
        if (x.timestamp < 0) {
            return 1;
        }
        // A different tracked id, a different width, or no faces on either side make the scores
        // incomparable.
        if (x.sensorId != y.sensorId || x.width != y.width || x.faces == null || x.faces.length <= 0 || y.faces == null || y.faces.length <= 0) {
            return 2;
        }
        double sx = scoreFrame(x);
        double sy = scoreFrame(y);
        // With frameRate 500 and the cache at 1000 scoring 80: a frame at 1300 scoring 90 gives 1,
        // at 1600 scoring 90 gives 3, at 1600 scoring 70 gives 0, and at 1300 scoring 70 gives -1.
        if (sy > sx) {
            if (y.timestamp - x.timestamp >= config.frameRate) {
                Log.debug("SnapController", "Saving image, Score: " + sy);
                return 3;
            }
            return 1;
        } else if (y.timestamp - x.timestamp >= config.frameRate) {
            Log.debug("SnapController", "Saving image, Score: " + sx);
            return 0;
        } else {
            return -1;
        }
    }

    private void releaseCache() {
        if (cacheFrame != null) {
            cacheFrame.pixelBuffer = null;
            cacheFrame = null;
        }
    }

    private void clearFrames() {
        // Pixel and frame data are detached from each buffer before clearing, so any FrameBuffer
        // still referenced elsewhere no longer holds that memory.
        lockFrameBuffers();
        Iterator<FrameBuffer> it = frameBuffers.iterator();
        while (it.hasNext()) {
            FrameBuffer fb = it.next();
            fb.pixelBuffer = null;
            fb.frameData = null;
        }
        frameBuffers.clear();
        unlockFrameBuffers();
    }

    /**
     * A single element is returned as is. Otherwise the face with the largest rectangle area wins,
     * the first one on ties. Faces with no FaceInfo or zero area are never chosen, so the result
     * can be null.
     */
    public static FaceFeature selectLargestFace(FaceFeature[] features) {
        if (features == null || features.length <= 0) {
            return null;
        } else if (features.length == 1) {
            return features[0];
        }
        FaceFeature selected = null;
        long largest = 0;
        for (FaceFeature feature : features) {
            if (feature.getFaceInfo() != null) {
                long area = feature.getFaceInfo().faceRect.width() * feature.getFaceInfo().faceRect.height();
                if (area > largest) {
                    selected = feature;
                    largest = area;
                }
            }
        }
        return selected;
    }

    private int getSnapBufferCount() {
        if (useExtraBuffer) {
            // One spare buffer on top of the default, so 3 instead of 2.
            return bufferCount + 1;
        }
        return bufferCount;
    }

    /**
     * 关键点72、73的纵向距离与52、55的横向距离之比
     * @param info 脸部106个点数据
     * @return 比例值
     */
    public static float getRatioA(FaceInfo info) {
        // Float division: equal x at points 52 and 55 gives Infinity, or NaN when the y distance
        // is also 0.
        PointF[] points = info.facePoints;
        float hor = Math.abs(points[55].x - points[52].x);
        float ver = Math.abs(points[73].y - points[72].y);
        return ver / hor;
    }

    private float getQualityScore(FaceInfo info, int orientation) {
        return FaceOverlay.centerOffset(info, frameSize, orientation);
    }

    /**
     * 人脸占帧面积，用于判断人脸大小是否合适
     * @param info 脸部信息
     * @return 比例值
     */
    private float getFaceArea(FaceInfo info) {
        // Face area as a fraction of the frame: a 200x300 face in a 720x1280 frame gives 60000 /
        // 921600 ≈ 0.065. It is 0 until setFrameSize is called.
        if (previewArea > 0 && info.faceRect != null) {
            return (float) info.faceRect.width()
                    * info.faceRect.height()
                    / previewArea;
        }
        return 0;
    }

    /**
     * 关键点75、76的纵向距离与58、61的横向距离之比
     * @param info 脸部106个点数据
     * @return 比例值
     */
    public static float getRatioB(FaceInfo info) {
        PointF[] points = info.facePoints;
        float hor = Math.abs(points[61].x - points[58].x);
        float ver = Math.abs(points[76].y - points[75].y);
        return ver / hor;
    }

    private double scoreFrame(FrameBuffer fb) {
        double max_score = 0;
        // Only the face whose id equals the frame's sensorId counts, and the frame's faceId goes
        // to scoreDetectedFace as its orientation. Returns 0 if no such face has attributes;
        // callers ensure faces is not null.
        for (FaceFeature feature : fb.faces) {
            if (!(feature instanceof FaceWithAttri)) {
                continue;
            }
            FaceWithAttri face = (FaceWithAttri) feature;
            FaceInfo info = face.getFaceInfo();
            BefFaceInfo.FaceAttri attri = face.faceAttri;
            if (info != null && info.id == fb.sensorId && attri != null) {
                max_score = scoreDetectedFace(face, fb.faceId);
                break;
            }
        }
        return max_score;
    }

    private boolean hasLargeRatio(FaceInfo info, CaptureSettings config) {
        if (info == null || info.facePoints == null || info.facePoints.length != 106) {
            return false;
        }
        float a = getRatioA(info);
        float b = getRatioB(info);
        // Either ratio above config.focusDistance is enough.
        return a > config.focusDistance || b > config.focusDistance;
    }

    /**
     * 是否正在抓拍
     * @return 是否正在抓拍
     */
    public boolean isSnapping() {
        return active.get();
    }

    /**
     * 开启抓拍
     * @return 是否已开启
     */
    public boolean startSnap(Context context) {
        // true only means opening was queued; a failed open is reported through onSnapEnded. The
        // permit taken here is released by openSnap.
        if (previewSize != null && previewSize.getWidth() > 0) {
            Log.info("SnapController", "Before snap open: " + MemoryUtils.getMemoryInfo());
            lockController();
            opening.set(true);
            ThreadManager.getInstance().execute(() -> openSnap(context));
            return true;
        }
        Log.debug("SnapController", "Weird, preview size not set, abort.");
        return false;
    }

    public void stopSnap() {
        // Acts only after startSnap set opening; the permit taken here is released by closeSnap.
        if (!isOpening()) {
            return;
        }
        lockController();
        opening.set(false);
        ThreadManager.getInstance().execute(this::closeSnap);
    }

    public void setListener(SnapListener listener) {
        this.listener = listener;
    }

    /**
     * 判断当前是否需要抓拍
     * @param time 时间
     * @return 是否需要抓拍
     */
    public boolean shouldCapture(long time) {
        // Both gaps must be exceeded: time since the last saved snap beyond config.frameRate, and
        // time since lastFaceTime beyond config.jpegQuality.
        return isSnapping() && config != null && previewSize != null &&
                time - lastSnapTime.get() > config.frameRate &&
                time - lastFaceTime > config.jpegQuality;
    }

    public void setConfig(CaptureSettings config) {
        this.config = config;
    }

    /**
     * 设置预览分辨率
     * @param size 分辨率
     */
    public void setPreviewSize(Size size) {
        // Stored with width and height swapped. The detect size halves both sides together until
        // neither exceeds FaceLicenseManager.trackIntervalMs; if that bound were 640, a stored
        // 1080x1920 would become 540x960, then 270x480.
        previewSize = new Size(size.getHeight(), size.getWidth());
        int bound = FaceLicenseManager.trackIntervalMs;
        int width = previewSize.getWidth();
        int height = previewSize.getHeight();
        while (width > bound || height > bound) {
            width /= 2;
            height /= 2;
        }
        detectSize = new Size(width, height);
    }

    /**
     * 设置图像大小
     * @param width 宽度
     * @param height 高度
     */
    public void setFrameSize(int width, int height) {
        this.frameSize = new SizeF(width, height);
        // Denominator for getFaceArea's fractions.
        this.previewArea = width * height;
    }

    /**
     * 预览帧数据
     * @param frame 帧数据
     */
    public void onFrameAvailable(FrameBuffer frame) {
        if (frame == null || frame.pixelBuffer == null) {
            return;
        }
        // If the gate does not accept the task, the frame is returned to the pool right here
        // without comparison.
        if (!frameGate.submit(() -> handleFrame(frame))) {
            handleFaces(frame, null);
        }
    }

    /**
     * 释放内存帧
     * @param buffer 帧数据
     */
    public void releaseFrame(FrameBuffer buffer) {
        if (buffer == null || buffer.pixelBuffer == null) {
            return;
        }
        // Saves the buffer before returning it to the pool for reuse.
        ImageSaver.getInstance().saveSnap(buffer);
        enqueueFrame(buffer);
    }

    /**
     * 筛选用于抓拍的人脸
     * @param features 原始人脸
     * @return 筛选过的人脸，如果人脸不满足要求，返回null
     */
    public FaceInfo selectFace(FaceFeature[] features, int width, int height, int orientation) {
        if (features == null || features.length <= 0) {
            return null;
        }
        if (config == null || previewArea <= 0) {
            return null;
        }
        FaceInfo info = null;
        float max = 0;
        // With several faces the one covering the largest fraction of the frame is chosen; max
        // keeps that fraction for the size checks below.
        if (features.length > 1) {
            for (FaceFeature feature : features) {
                if (feature.getFaceInfo() != null) {
                    float area = getFaceArea(feature.getFaceInfo());
                    if (area > max) {
                        info = feature.getFaceInfo();
                        max = area;
                    }
                }
            }
        } else {
            info = features[0].getFaceInfo();
            if (info != null) {
                max = getFaceArea(info);
            }
        }
        if (info == null) {
            return null;
        }
        // Runs before the checks below, so every face carries the current acceleration as its
        // score even when none is selected.
        applyAcceleration(features);

        CaptureSettings config = this.config;

        Rect rect = info.faceRect;
        // Tolerates a face partly outside the frame: up to 15% of its width past the left or right
        // edge, 5% of its height above the top and 10% below the bottom. A 200-wide face may start
        // at x = -30.
        if (rect.left < -1 * rect.width() * 0.15f ||
                rect.top < -1 * rect.height() * 0.05F ||
                rect.right > width + rect.width() * 0.15f ||
                rect.bottom > height + rect.height() * 0.1F) {
            return null;
        }
        // The area fraction must lie between config.brightness and config.contrast. After that,
        // |pitch| is capped by saturation, |yaw| by sharpness and the centre offset by
        // gainOverride. Each limit is off when it is 0 or below.
        if (config.brightness > 0 && max < config.brightness ||
                config.contrast > 0 && max > config.contrast) {
            return null;
        } else if (config.saturation > 0 && Math.abs(info.pitch) > config.saturation) {
            return null;
        } else if (config.sharpness > 0 && Math.abs(info.yaw) > config.sharpness) {
            return null;
        } else if (config.gainOverride > 0 && getQualityScore(info, orientation) > config.gainOverride) {
            return null;
        } else if (info.pitch > -10 && info.pitch <= 45) {
            if (!hasLargeRatio(info, config)) {
                return null;
            }
        }
        return info;
    }

    /**
     * 从帧队列取出一个帧缓冲
     * @return 帧缓冲，队列为空时返回null
     */
    public FrameBuffer pollFrame() {
        FrameBuffer frame = null;
        // A cheap unlocked check comes first. The size is checked again under the lock because
        // another thread may take the last buffer in between.
        if (isFrameQueueEmpty()) {
            return null;
        }
        lockFrameBuffers();
        if (frameBuffers.size() > 0) {
            frame = frameBuffers.remove(0);
        }
        unlockFrameBuffers();
        return frame;
    }

    public Size getDetectSize() {
        return detectSize;
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    public double scoreDetectedFace(FaceWithAttri face, int orientation) {
        FaceInfo info = face.getFaceInfo();
        float happyScore = face.faceAttri.getHappy_score();
        float pitch = Math.abs(info.pitch);
        float yaw = Math.abs(info.yaw);
        float faceScore = face.getFaceScore();
        float qualityScore = getQualityScore(info, orientation);
        // Happy faces (60 or more) are multiplied by 100, so they outrank neutral ones: happiness
        // 80 with zero pose, score and quality gives (64 + 15 + 5) * 100 = 8400, while happiness
        // 50 scores 20 + 40 + 20 = 80.
        if (happyScore >= 60f) {
            return computeHappyScore(happyScore, pitch, yaw, faceScore, qualityScore) * 100.0;
        }
        return computeNeutralScore(happyScore, pitch, yaw, faceScore, qualityScore);
    }

    /**
     * 与缓存帧比较人脸评分
     * @param features 待评估人脸
     * @param timestamp 时间戳
     * @return 新帧人脸评分高于缓存帧时返回false
     */
    public boolean shouldReplaceCache(FaceFeature[] features, long timestamp, int sensorId, int faceId) {
        // Stays true whenever there is no comparable cache: a missing or empty cache, a different
        // faceId or sensorId, an elapsed frameRate window, or a different face count.
        boolean shouldReplace = true;
        lockController();
        do {
            if (cacheFrame == null || cacheFrame.pixelBuffer == null || cacheFrame.timestamp == -1L) {
                break;
            }
            if (cacheFrame.faceId != faceId || cacheFrame.sensorId != sensorId) {
                break;
            } else if (timestamp - cacheFrame.timestamp >= config.frameRate) {
                break;
            } else if (cacheFrame.faces == null || features.length != cacheFrame.faces.length) {
                break;
            }
            double cache_score = scoreFrame(cacheFrame);
            // Only the first face with a matching id is compared, and the loop stops there even if
            // that face has no attributes.
            for (FaceFeature feature : features) {
                if (!(feature.getFaceInfo() == null || feature.getFaceInfo().id != sensorId) &&
                        feature instanceof FaceWithAttri) {
                    FaceWithAttri face = (FaceWithAttri) feature;
                    if (face.faceAttri != null) {
                        double score = scoreDetectedFace(face, faceId);
                        if (score > cache_score) {
                            shouldReplace = false;
                        }
                    }
                    break;
                }
            }
        } while (false);
        unlockController();
        return shouldReplace;
    }

    /**
     * 帧队列是否为空
     * @return 帧队列是否为空
     */
    public boolean isFrameQueueEmpty() {
        // Reads the size without frameLock, so the answer may already be stale when the caller
        // acts on it.
        return frameBuffers.size() <= 0;
    }

    /**
     * 是否已请求开启抓拍
     * @return 是否已请求开启抓拍
     */
    public boolean isOpening() {
        return opening.get();
    }

    /**
     * Weights happiness 0.8, pitch 0.15 and yaw 0.05, each on a 0-100 scale; a pitch beyond 45 or
     * a yaw beyond 65 turns its term negative. A score above 0.6 costs 100 per unit and quality
     * above 0.35 costs 1000 per unit, so quality 0.45 subtracts 100.
     */
    public static double computeHappyScore(float happiness, float pitch, float yaw, float score, float quality) {
        return happiness * 0.8D +
                (45 - pitch) / 45F * 100F * 0.15D +
                (65 - yaw) / 65F * 100F * 0.05D -
                (score >= 0.6D ? score - 0.6D : 0D) * 100D -
                (quality >= 0.35D ? quality - 0.35D : 0D) * 1000D;
    }

    /**
     * Same penalties as computeHappyScore, but with weights 0.4, 0.4 and 0.2, so pose counts for
     * more than expression.
     */
    public static double computeNeutralScore(float happiness, float pitch, float yaw, float score, float quality) {
        return happiness * 0.4D +
                (45 - pitch) / 45F * 100F * 0.4D +
                (65 - yaw) / 65F * 100F * 0.2D -
                (score >= 0.6D ? score - 0.6D : 0D) * 100D -
                (quality >= 0.35D ? quality - 0.35D : 0D) * 1000D;
    }
}
