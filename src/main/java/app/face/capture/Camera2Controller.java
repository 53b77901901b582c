/*
 * Drives one Camera2 camera for live preview and JPEG stills. It picks a camera by lens facing,
 * sizes a JPEG ImageReader and the preview stream, opens the device on a private HandlerThread,
 * and keeps a repeating preview request running on a capture session. Callers set the preview
 * surface before openCamera, which computes sizes if needed. The device callback then builds the
 * preview request and session, and session configuration applies defaults, starts preview and
 * reports to CameraListener. Zoom and tap-to-focus edit the shared previewRequestBuilder and
 * restart the repeating request, and still captures copy its crop and metering regions. Session
 * errors, preview capture failures or a missing first frame switch to a "soft service" mode with a
 * single output surface.
 */
package app.face.capture;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Size;
import android.view.OrientationEventListener;
import android.view.Surface;

import app.imageutil.MemoryUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.winom.olog.Log;
import app.camera.capture.ImageSaver;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Camera2Controller {
    /**
     * Compares Build.MODEL lowercased with spaces removed; when true, checkOpticalStabilization
     * never enables optical stabilization.
     */
    private static boolean isNexus5 = Build.MODEL.toLowerCase(Locale.US).replace(" ", "").equals("nexus5");
    /**
     * When true, applyCaptureDefaults skips the chromatic aberration key on still captures.
     */
    private static boolean isSonyDevice = Build.MANUFACTURER.toLowerCase().replace(" ", "").contains("sony");
    /**
     * AE and AF regions saved from the preview builder before the first tap-to-focus overwrote
     * them; resetFocusRegions puts them back, and releaseCamera clears them.
     */
    private MeteringRectangle[] aeRegions;
    private MeteringRectangle[] afRegions;
    private CameraCaptureSession captureSession;
    private CameraCharacteristics cameraCharacteristics;
    private CameraDevice cameraDevice;
    private CameraManager cameraManager;
    private CaptureRequest.Builder previewRequestBuilder;
    private CaptureRequest previewRequest;
    private Activity activity;
    private Handler backgroundHandler;
    private HandlerThread backgroundThread;
    private ImageReader imageReader;
    private CameraListener listener;
    private OrientationEventListener orientationListener;
    private Surface previewSurface;
    private List<Surface> outputSurfaces;
    private Size previewSize;
    /**
     * Set by enterSoftService and handleSessionError, and no shown code sets it back to false, so
     * it survives releaseCamera. While true, sessions get only the preview surface, session
     * creation waits 100 ms, and preview size is chosen by closeness to the view width.
     */
    private boolean mUseSoftService = false;
    /**
     * Read only by buildOutputSurfaces: while true, which is the default, the session is created
     * with the preview surface alone. A change takes effect at the next session creation.
     */
    private boolean mStillCaptureEnabled = true;
    /**
     * Set once in the constructor; like soft mode, it makes selectSuitableSize pick the preview
     * size nearest the view width instead of the largest match.
     */
    private boolean mLowMemory = false;
    /**
     * Counts session errors since the last successful configuration. onConfigured resets it to 0,
     * and each onSessionError report carries the new count.
     */
    private int errorCount = 0;
    /**
     * Whether preview request is started?
     */

    private boolean mPreviewStarted = false;
    /**
     * Default flash mode
     */
    private int mFlashMode = 0;
    /**
     * toggleLensFacing flips this with XOR 1, which swaps between LENS_FACING_FRONT (0) and
     * LENS_FACING_BACK (1). Only those two values can be toggled that way.
     */
    private int mLensFacing = CameraCharacteristics.LENS_FACING_BACK;
    /**
     * The id of current camera
     */
    private String cameraId = "";
    /**
     * Cached result of computeSensorRotation (0, 90, 180 or 270). focusAt reads it to decide
     * whether to swap preview axes, so it is only meaningful after sizes have been computed.
     */
    private int sensorOrientation = 0;
    /**
     * Raw degrees (0 to 359) from the orientation listener, or ORIENTATION_UNKNOWN while the angle
     * cannot be found. It is only updated while the listener is enabled between openCamera and
     * release.
     */
    private int deviceOrientation = 0;
    /**
     * The last applied digital zoom. openCamera resets it to 1, and setZoom ignores a request
     * equal to it.
     */
    private float zoomRatio = 1.0f;
    /**
     * Guards captureStillPicture against overlapping requests. It is cleared by capture
     * completion, capture failure, a submit exception or release.
     */
    private boolean capturing = false;
    private boolean hasOpticalStabilization = false;
    /**
     * Time of the last tap-to-focus in milliseconds, or -1 when no tapped regions are active. The
     * preview callback waits 8000 ms after it before restoring the default regions.
     */
    private long regionsSetTime = -1;
    /**
     * Incremented at the start of every openCamera, so the first open runs as session 2. Listener
     * callbacks pass the value current when they fire.
     */
    private long sessionId = 1;
    /**
     * Registered with backgroundHandler in openCamera, so all three callbacks run on the
     * background thread.
     */
    private CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onDisconnected(CameraDevice camera) {
            Log.error("Camera2Controller", "onDisconnected");
            listener.onCameraDisconnected(sessionId);
            // Closes a device that is not the one this controller holds. The current device is
            // left open here and is closed by releaseCamera.
            if (camera != cameraDevice) {
                Log.error("Camera2Controller", "Weird, camera can't match.");
                camera.close();
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.error("Camera2Controller", "Camera callback failed, error: " + error);
            listener.onCameraError(sessionId, error);
        }

        @Override
        public void onOpened(CameraDevice cameraDevice) {
            Log.info("Camera2Controller", "onOpened");
            // The device must be stored before the next calls, because createPreviewRequest and
            // createCaptureSession read the field rather than the parameter.
            Camera2Controller.this.cameraDevice = cameraDevice;
            createPreviewRequest();
            // In soft mode, session creation and onCameraOpened run 100 ms later on the background
            // thread. If releaseCamera quits that thread first, the pending post is dropped. In
            // both branches onCameraOpened fires once the session is requested, not once it is
            // configured.
            if (isSoftService()) {
                Log.info("Camera2Controller", "Delay create capture session.");
                backgroundHandler.postDelayed(() -> {
                    createCaptureSession();
                    listener.onCameraOpened();
                }, 100);
            } else {
                createCaptureSession();
                listener.onCameraOpened();
            }
        }
    };
    /**
     * Registered by captureStillPicture. It hands the reader to ImageSaver together with the
     * facing flag and a JPEG orientation computed from the device angle at the moment the image
     * arrives.
     */
    private ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            ImageSaver.getInstance().onImageReady(reader, isFrontCamera(), computeJpegOrientation(deviceOrientation));
        }
    };

    /**
     * Only gathers services and flags; no camera is touched until openCamera. The orientation
     * listener is created here but stays disabled until openCamera enables it.
     */
    @TargetApi(23)
    public Camera2Controller(Activity activity, CameraListener listener) {
        // Callback that restores normal preview once focus settles; it is never registered.
        new CameraCaptureSession.CaptureCallback() {
            private void process(CaptureResult result) {
                Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                if (afState == null) {
                    return;
                }
                Log.debug("Camera2Controller", "process: CONTROL_AF_STATE: " + afState);
                if (afState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN
                        || afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                        || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                    Log.debug("Camera2Controller", "process: start normal preview");
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                            CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                            CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    previewRequest = previewRequestBuilder.build();
                    startPreview();
                }
            }

            @Override
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                           TotalCaptureResult result) {
                process(result);
            }

            @Override
            public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
                                            CaptureResult partialResult) {
                process(partialResult);
            }
        };
        this.activity = activity;
        this.listener = listener;
        cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        // Only records the angle; consumers round it when they use it.
        orientationListener = new OrientationEventListener(this.activity) {
            @Override
            public void onOrientationChanged(int orientation) {
                deviceOrientation = orientation;
            }
        };
        final long maxMemory = MemoryUtils.getMaxMemory();
        // Compares against 512 * 1024 * 1024 = 536,870,912; any smaller value returned by
        // getMaxMemory turns on low-memory size selection.
        mLowMemory = maxMemory < 512 * 1024 * 1024;
        Log.infoFormat("Camera2Controller", "Max memory size: %d:%b", maxMemory, mLowMemory);
    }

    /**
     * Posted 3000 ms after each non-soft startPreview. It acts only if the session is ready and no
     * preview frame has completed or failed in that time, and it does not act if soft mode is
     * already on.
     */
    private void fallbackToSoftService() {
        if (isReady() && !mPreviewStarted && !isSoftService()) {
            Log.warn("Camera2Controller", "Entering soft service mode.");
            enterSoftService();
        }
    }

    /**
     * Sorts sizes by descending area. The products are computed in long so large sizes cannot
     * overflow int, and signum reduces the difference to -1, 0 or 1. For example, 4000x3000
     * (12,000,000) sorts before 1920x1080 (2,073,600).
     */
    static class SizeAreaComparator implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum((long) rhs.getWidth() * rhs.getHeight() - (long) lhs.getWidth() * lhs.getHeight());
        }
    }

    /**
     * When the sensor is rotated 90 or 270 degrees from the display, the view's width and height
     * are swapped before matching. For example, a 1080x2160 portrait view is matched as 2160 wide
     * and 1080 high. As a side effect, computeSensorRotation caches sensorOrientation for focusAt.
     */
    private Size chooseBestPreviewSize(Size[] choices, int viewWidth, int viewHeight, Size pictureSize, int widthLimit) {
        final int sensorRotate = computeSensorRotation();
        boolean isRotated = (sensorRotate == 90 || sensorRotate == 270);
        return selectSuitableSize(choices, isRotated ? viewHeight : viewWidth, isRotated ? viewWidth : viewHeight,
                pictureSize, widthLimit);
    }

    private boolean isSoftService() {
        return mUseSoftService;
    }

    /**
     * Requires cameraDevice and the preview surface, plus imageReader when two outputs are used.
     * outputSurfaces keeps the chosen list for hasDualSurfaces. A CameraAccessException is only
     * logged and the listener hears nothing, while an IllegalArgumentException counts as a session
     * error.
     */
    private void createCaptureSession() {
        try {
            outputSurfaces = buildOutputSurfaces();
            Log.infoFormat("Camera2Controller", "Create capture session, soft: %b, snap: %b", isSoftService(), mStillCaptureEnabled);
            cameraDevice.createCaptureSession(outputSurfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // On success the order matters: the session must be stored before
                    // applyPreviewDefaults builds previewRequest, and that request must exist
                    // before startPreview sends it.
                    errorCount = 0;
                    captureSession = session;
                    applyPreviewDefaults();
                    startPreview();
                    listener.onSessionConfigured(sessionId);
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.error("Camera2Controller", "ConfigureFailed.");
                    handleSessionError();
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.exception("Camera2Controller", "createCaptureSession", e);
        } catch (IllegalArgumentException e) {
            Log.exception("Camera2Controller", "createCaptureSession", e);
            handleSessionError();
        }
    }

    /**
     * Switches modes and reports error code 5 through onCameraError. The session is not rebuilt
     * here.
     */
    private void enterSoftService() {
        mUseSoftService = true;
        listener.onCameraError(sessionId, 5);
    }

    /**
     * Returns the largest 16:9 size if its width is at least 1280, and otherwise the largest size
     * of any shape. For example, {4000x3000, 3840x2160} gives 3840x2160, and {4000x3000, 1024x576}
     * gives 4000x3000. A null or empty array gives 1920x1080. Arrays.asList wraps the caller's
     * array, so the sort reorders it in place.
     */
    private Size chooseOutputSize(Size[] choices) {
        if (choices == null || choices.length == 0) {
            Log.error("Camera2Controller", "Weird, can't get output size.");
            return new Size(1920, 1080);
        }
        List<Size> sizes = Arrays.asList(choices);
        Collections.sort(sizes, new SizeAreaComparator());
        Size best = null;
        for (Size size : sizes) {
            if (isSixteenByNine(size)) {
                best = size;
                break;
            }
        }
        if (best == null || best.getWidth() < 1280) {
            best = sizes.get(0);
        }
        return best;
    }

    /**
     * Must run before anything that reads cameraCharacteristics or imageReader. It creates the
     * JPEG reader with room for 3 images at the chosen picture size and matches the preview size
     * to that size's aspect ratio. On CameraAccessException, previewSize stays null and
     * getPreviewSizeWithLimit substitutes 1920x1080.
     */
    private void computePictureAndPreviewSize(int viewWidth, int viewHeight, int width) {
        try {
            selectCamera();
            cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap configurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size pictureSize = chooseOutputSize(configurationMap.getOutputSizes(ImageFormat.JPEG));
            Log.info("Camera2Controller", "Picture size: " + pictureSize.getWidth() + "*" + pictureSize.getHeight());
            imageReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(),
                    ImageFormat.JPEG, 3);
            previewSize = chooseBestPreviewSize(configurationMap.getOutputSizes(SurfaceTexture.class), viewWidth, viewHeight,
                    pictureSize, width);
            Log.info("Camera2Controller", "Preview size: " + previewSize.getWidth() + "*" + previewSize.getHeight());
        } catch (CameraAccessException e) {
            Log.exception("Camera2Controller", "getBestPreviewSize", e);
        }
    }

    /**
     * The parameter holds the device angle, not a JPEG value. The angle is rounded to the nearest
     * multiple of 90, negated for front cameras, then added to the sensor orientation modulo 360.
     * For example, a back sensor at 90 with the device at 100 degrees gives (100+45)/90*90 = 90,
     * then (90+90+360)%360 = 180. A front sensor at 270 with the device at 90 gives
     * (270-90+360)%360 = 180. The local sensorOrientation shadows the field and does not update
     * it.
     */
    private int computeJpegOrientation(int jpegOrientation) {
        if (jpegOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return 0;
        }
        int sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // Round device orientation to a multiple of 90
        jpegOrientation = (jpegOrientation + 45) / 90 * 90;
        // Reverse device orientation for front-facing cameras
        boolean facingFront = (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_FRONT);
        if (facingFront) {
            jpegOrientation = -jpegOrientation;
        }
        // Calculate desired JPEG orientation relative to camera orientation to make
        // the image upright relative to the device orientation
        jpegOrientation = (sensorOrientation + jpegOrientation + 360) % 360;
        Log.debug("Camera2Controller", "jpegOrientation: " + jpegOrientation);
        return jpegOrientation;
    }

    /**
     * The two-surface list is used only when neither soft mode nor the still-capture flag is set;
     * only that case makes hasDualSurfaces true.
     */
    private List<Surface> buildOutputSurfaces() {
        if (isSoftService() || mStillCaptureEnabled) {
            return Collections.singletonList(previewSurface);
        } else {
            return Arrays.asList(previewSurface, imageReader.getSurface());
        }
    }

    /**
     * The table plus 270 works out to (sensor orientation - display rotation in degrees) mod 360.
     * For example, a sensor at 90 gives 90 at ROTATION_0 ((90+90+270)%360), 0 at ROTATION_90, 270
     * at ROTATION_180 and 180 at ROTATION_270. The result is also stored in the sensorOrientation
     * field.
     */
    private int computeSensorRotation() {
        final int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (displayRotation) {
            case Surface.ROTATION_0: degrees = 90; break;
            case Surface.ROTATION_90: degrees = 0; break;
            case Surface.ROTATION_180: degrees = 270; break;
            case Surface.ROTATION_270: degrees = 180; break;
        }
        final int sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        Log.info("Camera2Controller", "sensorOrientation: " + sensorOrientation);
        return this.sensorOrientation = (degrees + sensorOrientation + 270) % 360;
    }

    /**
     * A candidate must have both sides below the width limit and height exactly equal to width
     * times the picture's height/width ratio in float. For example, a 3840x2160 picture gives
     * 0.5625, and 1920 * 0.5625 = 1080 matches 1920x1080. The input array is sorted in place,
     * largest first.
     */
    private Size selectSuitableSize(Size[] sources, int viewWidth, int viewHeight, Size pictureSize, int width) {
        float aspectRatio = pictureSize.getHeight() * 1.0f / pictureSize.getWidth();
        Log.info("Camera2Controller", "getSuitableSize. aspectRatio: " + aspectRatio);
        Size[] sizes = sources;
        Arrays.sort(sizes, new Comparator<Size>() {
            @Override
            public int compare(Size lhs, Size rhs) {
                return Long.compare(rhs.getWidth() * rhs.getHeight(), lhs.getWidth() * lhs.getHeight());
            }
        });
        Log.infoFormat("Camera2Controller", "Device info: %s:%s:%s ", Build.MODEL, Build.BRAND, Build.MANUFACTURER);
        // This model bypasses matching and always gets 1920x1080.
        if ("PDBM00".equalsIgnoreCase(Build.MODEL)) {
            return new Size(1920, 1080);
        }
        int index = 0;
        int minDelta = Integer.MAX_VALUE;
        for (int i = 0; i < sizes.length; i++) {
            Size size = sizes[i];
            if (size.getWidth() < width && size.getHeight() < width
                    && size.getWidth() * aspectRatio == size.getHeight()) {
                // In soft or low-memory mode, an exact width match returns at once; otherwise the
                // candidate with the smallest width gap is kept. In normal mode, the first and
                // largest candidate wins. If nothing qualifies, index stays 0 and the largest size
                // overall is returned.
                if (isSoftService() || mLowMemory) {
                    int delta = Math.abs(viewWidth - size.getWidth());
                    if (0 == delta) {
                        return size;
                    }
                    if (minDelta > delta) {
                        minDelta = delta;
                        index = i;
                    }
                } else {
                    return size;
                }
            }
        }
        return sizes[index];
    }

    /**
     * Divides the array size by the zoom, rounds each side down to a multiple of 4 (the +128 and
     * -128 cancel because 128 is a multiple of 4), and centres the result. For example, 4000x3000
     * at zoom 3 gives 1333 and 1000; 1333+128 = 1461 drops its low bits to 1460, so rw = 1332, and
     * the result is Rect(1334, 1000, 2666, 2000).
     */
    public static Rect computeZoomCropRegion(float zoom, int width, int height) {
        int rw = (int) (width / zoom) + 128;
        int rh = (int) (height / zoom) + 128;
        rw = rw - (rw & 0x3) - 128;
        rh = rh - (rh & 0x3) - 128;
        int rtop = (height - rh) / 2;
        int rleft = (width - rw) / 2;
        return new Rect(rleft, rtop,
                rleft + rw, rtop + rh);
    }

    /**
     * Requires cameraCharacteristics and previewRequestBuilder, which setZoom checks. The crop
     * stays in the builder, so later preview restarts and still captures reuse it.
     */
    private void applyZoom() {
        Rect rect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Rect zoomRect = computeZoomCropRegion(zoomRatio,rect.width(),rect.height());
        Log.debugFormat("Camera2Controller", "handleZoom: %f, rect: %s", zoomRatio,zoomRect.toString());
        previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
        previewRequest = previewRequestBuilder.build();
        startPreview();
    }

    /**
     * True only after saveDefaultRegions ran with non-null defaults. If the builder had no default
     * regions, the saved fields stay null and automatic restoring never starts.
     */
    private boolean hasMeteringRegions() {
        return afRegions != null && aeRegions != null && regionsSetTime > 0;
    }

    /**
     * The flag is cleared first so a camera switch cannot inherit the previous camera's value. It
     * becomes true only if LENS_OPTICAL_STABILIZATION_MODE_ON is listed and the device is not a
     * Nexus 5.
     */
    private void checkOpticalStabilization() {
        hasOpticalStabilization = false;
        int[] oss = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
        if (oss == null || isNexus5) {
            return;
        }
        for (int i : oss) {
            if (i == CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_ON) {
                hasOpticalStabilization = true;
                break;
            }
        }
    }

    /**
     * Requires setPreviewSurface beforehand. With a null surface it returns before building, so
     * previewRequestBuilder keeps whatever value it had.
     */
    private void createPreviewRequest() {
        if (previewSurface == null) {
            Log.error("Camera2Controller", "Weird, surface is null, abort.");
            return;
        }
        try {
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            // Add preview output
            previewRequestBuilder.addTarget(previewSurface);
        } catch (CameraAccessException e) {
            Log.exception("Camera2Controller", "initPreviewRequest", e);
        }
    }

    /**
     * Checks against the camera's advertised capture request keys, so cameraCharacteristics must
     * already be loaded.
     */
    private boolean isRequestKeySupported(CaptureRequest.Key<?> key) {
        return cameraCharacteristics.getAvailableCaptureRequestKeys().contains(key);
    }

    /**
     * Cross-multiplies so no division is needed: 1920*9 = 17280 = 1080*16 passes, while 1440x1080
     * (12960 versus 17280) fails.
     */
    private boolean isSixteenByNine(Size size) {
        return size.getWidth() * 9 == size.getHeight() * 16;
    }

    /**
     * Logs the stream configuration, enables soft mode for the next session, and reports the
     * running error count. The session is not recreated here.
     */
    private void handleSessionError() {
        logStreamConfig();
        mUseSoftService = true;
        errorCount++;
        listener.onSessionError(sessionId, errorCount);
    }

    private void logStreamConfig() {
        if (cameraCharacteristics == null) {
            Log.error("Camera2Controller", "Weird, camera characteristics is null, abort.");
            return;
        }
        StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            Log.error("Camera2Controller", "Weird, camera StreamConfigurationMap is null, abort.");
            return;
        }
        Log.warn("Camera2Controller", "Supported for jpeg: " + map.isOutputSupportedFor(ImageFormat.JPEG));
        // previewSurface may be null here if no surface was set.
        Log.warn("Camera2Controller", "Supported for surface: " + map.isOutputSupportedFor(previewSurface));
        Size[] jpegSizes = map.getOutputSizes(ImageFormat.JPEG);
        if (jpegSizes != null && jpegSizes.length > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("JPEG output size: ");
            for (int i = 0; i < jpegSizes.length; i++) {
                sb.append(jpegSizes[i].getWidth());
                sb.append(" * ");
                sb.append(jpegSizes[i].getHeight());
                sb.append(", ");
            }
            Log.warn("Camera2Controller", sb.toString());
        } else {
            Log.error("Camera2Controller", "Can't find jpeg output sizes.");
        }
        Size[] previewSizes = map.getOutputSizes(SurfaceTexture.class);
        if (previewSizes != null && previewSizes.length > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("Preview output size: ");
            for (int i = 0; i < previewSizes.length; i++) {
                sb.append(previewSizes[i].getWidth());
                sb.append(" * ");
                sb.append(previewSizes[i].getHeight());
                sb.append(", ");
            }
            Log.warn("Camera2Controller", sb.toString());
        } else {
            Log.error("Camera2Controller", "Can't find preview output sizes.");
        }
    }

    /**
     * The orientation comes from the capture request when the request carried it. It is null when
     * JPEG_ORIENTATION was not set because the key is unsupported, and then the current device
     * angle is used. The result is posted to the main thread.
     */
    private void notifyPictureResult(TotalCaptureResult result, Integer orientation) {
        if (orientation == null) {
            orientation = computeJpegOrientation(deviceOrientation);
        }
        // Copies the value into a final local so the lambda can capture it.
        final int jpegOrientation = orientation;
        ThreadManager.getInstance().runOnMainThread(() -> ImageSaver.getInstance().onCaptureResult(result, jpegOrientation));
    }

    /**
     * The null checks keep the first saved defaults, so repeated taps do not replace them with
     * earlier tapped regions. The timestamp is refreshed on every tap, which restarts the 8000 ms
     * wait in the preview callback.
     */
    private void saveDefaultRegions() {
        if (afRegions == null) {
            afRegions = previewRequestBuilder.get(CaptureRequest.CONTROL_AF_REGIONS);
        }
        if (aeRegions == null) {
            aeRegions = previewRequestBuilder.get(CaptureRequest.CONTROL_AE_REGIONS);
        }
        regionsSetTime = System.currentTimeMillis();
    }

    /**
     * Keeps an already chosen id until releaseCamera clears it, so a facing change only applies
     * after a release. It picks the first camera whose facing matches; with no match, cameraId
     * stays empty.
     */
    private void selectCamera() {
        if (!TextUtils.isEmpty(cameraId)) {
            return;
        }
        try {
            final String[] cameraIds = cameraManager.getCameraIdList();
            if (cameraIds.length <= 0) {
                Log.error("Camera2Controller", "Weird, no camera found.");
                return;
            }
            Log.debugFormat("Camera2Controller", "Found %d cameras.", cameraIds.length);
            for (String id : cameraIds) {
                final CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == mLensFacing) {
                    Log.infoFormat("Camera2Controller", "Select camera: %s, deviceLevel: %d", id, characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL));
                    cameraId = id;
                    return;
                }
            }
        } catch (Exception e) {
            Log.exception("Camera2Controller", "selectCamera", e);
        }
    }

    /**
     * Sets the key only if the camera advertises it, so unsupported keys are skipped with a
     * warning instead of sent.
     */
    private void applyIntRequestKey(CaptureRequest.Builder builder, CaptureRequest.Key<Integer> requestKey, int value) {
        if (isRequestKeySupported(requestKey)) {
            builder.set(requestKey, value);
        } else {
            Log.warnFormat("Camera2Controller", "Capture request key %s not available.", requestKey.getName());
        }
    }

    private void applyRegionsRequestKey(CaptureRequest.Builder builder, CaptureRequest.Key<MeteringRectangle[]> requestKey, MeteringRectangle[] value) {
        if (isRequestKeySupported(requestKey)) {
            builder.set(requestKey, value);
        } else {
            Log.warnFormat("Camera2Controller", "Capture request key %s not available.", requestKey.getName());
        }
    }

    private void setCapturing(boolean capturing) {
        this.capturing = capturing;
    }

    /**
     * Runs from the preview callback on the background thread. It restores the saved defaults,
     * restarts preview, then clears the saved state so the next tap saves fresh defaults.
     */
    private void resetFocusRegions() {
        if (hasMeteringRegions()) {
            Log.debug("Camera2Controller", "Reset default focus regions.");
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, afRegions);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, aeRegions);
            previewRequest = previewRequestBuilder.build();
            startPreview();
            afRegions = null;
            aeRegions = null;
            regionsSetTime = -1;
        }
    }

    /**
     * Same support check as applyIntRequestKey, but always writes to previewRequestBuilder;
     * callers still have to build and send previewRequest.
     */
    private void setPreviewIntKey(CaptureRequest.Key<Integer> requestKey, int value) {
        CaptureRequest.Builder builder = previewRequestBuilder;
        if (isRequestKeySupported(requestKey)) {
            builder.set(requestKey, value);
        } else {
            Log.warnFormat("Camera2Controller", "Preview request key %s not available.", requestKey.getName());
        }
    }

    private void setPreviewBoolKey(CaptureRequest.Key<Boolean> requestKey, boolean value) {
        CaptureRequest.Builder builder = previewRequestBuilder;
        if (isRequestKeySupported(requestKey)) {
            builder.set(requestKey, value);
        } else {
            Log.warnFormat("Camera2Controller", "Preview request key %s not available.", requestKey.getName());
        }
    }

    /**
     * Every callback except onCameraReleased and onOpenFailed is called on the background
     * HandlerThread. Those two are called on the thread that calls releaseCameraAndNotify or
     * openCamera.
     */
    public interface CameraListener {

        void onSessionConfigured(long sessionId);

        void onSessionError(long sessionId, int err);

        void onCameraOpened();

        void onCameraDisconnected(long sessionId);

        void onCameraError(long sessionId, int error);

        void onCameraReleased(boolean restart);

        void onOpenFailed(long sessionId);
    }


    /**
     * Creates the thread and handler only when either is missing, so repeated opens reuse a
     * running thread.
     */
    private void startBackgroundThread() {
        if (backgroundThread == null || backgroundHandler == null) {
            Log.verbose("Camera2Controller", "startBackgroundThread");
            backgroundThread = new HandlerThread("CameraBackground");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    /**
     * Every key is set only if supported, and the built request is stored but not sent;
     * onConfigured calls startPreview right after. Flash is always off for preview, because the
     * torch applies only to still captures.
     */
    private void applyPreviewDefaults() {
        CaptureRequest.Builder builder = previewRequestBuilder;
        if (hasOpticalStabilization) {
            setPreviewIntKey(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                    CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
        }
        setPreviewIntKey(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        setPreviewIntKey(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE,
                CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO);
        setPreviewBoolKey(CaptureRequest.CONTROL_AE_LOCK, false);
        setPreviewBoolKey(CaptureRequest.CONTROL_AWB_LOCK, false);
        setPreviewIntKey(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        setPreviewIntKey(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        setPreviewIntKey(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
        setPreviewIntKey(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        previewRequest = builder.build();
    }

    /**
     * Besides the quality settings, the still request copies the preview builder's crop region and
     * metering regions, so the photo matches the current zoom and tap-to-focus. JPEG orientation
     * uses the device angle at request time. A flash mode of 1 selects the torch; any other value
     * turns flash off.
     */
    private void applyCaptureDefaults(CaptureRequest.Builder builder) {
        applyIntRequestKey(builder, CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_HIGH_QUALITY);
        applyIntRequestKey(builder, CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY);
        if (!isSonyDevice) {
            applyIntRequestKey(builder, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE,
                    CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY);
        }
        if (hasOpticalStabilization) {
            applyIntRequestKey(builder, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                    CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
        }
        applyIntRequestKey(builder, CaptureRequest.TONEMAP_MODE, CaptureRequest.TONEMAP_MODE_HIGH_QUALITY);
        applyIntRequestKey(builder, CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        applyIntRequestKey(builder, CaptureRequest.JPEG_ORIENTATION, computeJpegOrientation(deviceOrientation));
        // Apply crop area in preview builder.
        Rect cropRegion = previewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
        if (cropRegion != null) {
            builder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
        }
        // Apply regions in preview builder if exists.
        MeteringRectangle[] afRegions = previewRequestBuilder.get(CaptureRequest.CONTROL_AF_REGIONS);
        MeteringRectangle[] aeRegions = previewRequestBuilder.get(CaptureRequest.CONTROL_AE_REGIONS);
        if (afRegions != null) {
            applyRegionsRequestKey(builder, CaptureRequest.CONTROL_AF_REGIONS, afRegions);
        }
        if (aeRegions != null) {
            applyRegionsRequestKey(builder, CaptureRequest.CONTROL_AE_REGIONS, aeRegions);
        }
        if (mFlashMode == 1) {
            applyIntRequestKey(builder, CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            applyIntRequestKey(builder, CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            applyIntRequestKey(builder, CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        } else {
            applyIntRequestKey(builder, CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            applyIntRequestKey(builder, CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        }
    }

    /**
     * HandlerThread.quit drops pending messages, so a delayed session creation or soft-mode check
     * still queued is discarded. The fields are nulled even if quit throws. The flag is only
     * logged.
     */
    private void stopBackgroundThread(boolean using) {
        if (backgroundThread == null) {
            return;
        }
        Log.verbose("Camera2Controller", "stopBackgroundThread, using: " + using);
        try {
            backgroundThread.quit();
        } catch (Exception e) {
            Log.exception("Camera2Controller", "stopBackgroundThread", e);
        } finally {
            backgroundThread = null;
            backgroundHandler = null;
        }
    }

    /**
     * Returns without capturing while a capture is in flight, while ImageSaver holds 3 or more
     * pending images, or before the session, device and reader all exist. The capturing flag is
     * set before the request is built, and every completion, failure or exception path clears it.
     */
    public void captureStillPicture() {
        if (isCapturing() || ImageSaver.getInstance().getPendingCount() >= 3 || !isReady()) {
            return;
        }
        setCapturing(true);
        setImageListener(imageAvailableListener);
        try {
            // This is the CaptureRequest.Builder that we use to take a picture.
            final CaptureRequest.Builder captureBuilder =
                    cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(imageReader.getSurface());
            // Use the same AE and AF modes as the preview.
            applyCaptureDefaults(captureBuilder);
            final long startTime = System.currentTimeMillis();
            CameraCaptureSession.CaptureCallback CaptureCallback
                    = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request, Surface target, long frameNumber) {
                    super.onCaptureBufferLost(session, request, target, frameNumber);
                    Log.warnFormat("Camera2Controller", "onCaptureBufferLost, cost: %d, frames: %d", System.currentTimeMillis() - startTime, frameNumber);
                }

                @Override
                public void onCaptureCompleted(CameraCaptureSession session,
                                               CaptureRequest request,
                                               TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    Log.warnFormat("Camera2Controller", "onCaptureCompleted, cost: %d", System.currentTimeMillis() - startTime);
                    // The JPEG_ORIENTATION value is read back from the request, so the saved
                    // result uses the same angle the capture carried.
                    notifyPictureResult(result, request.get(CaptureRequest.JPEG_ORIENTATION));
                    setCapturing(false);
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session,
                                            CaptureRequest request,
                                            CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                    Log.warnFormat("Camera2Controller", "onCaptureFailed, cost: %d, failure: %s", System.currentTimeMillis() - startTime, failure.toString());
                    setCapturing(false);
                }

            };

            captureSession.capture(captureBuilder.build(), CaptureCallback, backgroundHandler);

        } catch (CameraAccessException | IllegalStateException e) {
            Log.exception("Camera2Controller", "captureStillPicture", e);
            setCapturing(false);
        }
    }

    /**
     * Changes only the requested facing; the open camera is unchanged until release and reopen,
     * because selectCamera keeps a non-empty cameraId.
     */
    public void toggleLensFacing() {
        mLensFacing ^= 1;
    }

    public boolean hasDualSurfaces() {
        return outputSurfaces != null && outputSurfaces.size() > 1;
    }

    /**
     * Does nothing before the device, characteristics and preview builder exist. The zoom is
     * clamped to [1, max]; with a max of 4, 6 becomes 4 and 0.5 becomes 1. Preview restarts only
     * when the clamped value differs from the current zoom.
     */
    public void setZoom(float zoom) {
        if (cameraDevice == null || cameraCharacteristics == null ||
                previewRequestBuilder == null) {
            return;
        }
        Float max = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        if (max == null) {
            Log.error("Camera2Controller", "Can't get max zoom, abort.");
            return;
        }
        zoom = zoom < 1.0f ? 1.0f : zoom;
        zoom = zoom > max ? max : zoom;
        if (zoom == zoomRatio) {
            return;
        }
        zoomRatio = zoom;
        applyZoom();
    }

    /**
     * Maps a tap in view pixels to sensor coordinates and meters a box around it. previewSize must
     * be set. The view is treated as a centre-cropped fill of the preview, the point is rotated
     * into sensor orientation, then it is placed inside the crop region.
     */
    public void focusAt(double centerX, double centerY, int viewWidth, int viewHeight) {
        if (null == cameraDevice || null == previewRequestBuilder) {
            return;
        }
        int width = previewSize.getWidth();
        int height = previewSize.getHeight();
        //判断偏移纠正
        if (sensorOrientation == 90 || sensorOrientation == 270) {
            width = previewSize.getHeight();
            height = previewSize.getWidth();
        }
        double scale = 1.0D;
        double offsetX = 0.0D;
        double offsetY = 0.0D;
        // Picks the axis that fills the view. For example, a 1080x1920 rotated preview in a
        // 1080x2160 view gives 2,073,600 versus 2,332,800, so scale = 2160/1920 = 1.125 and
        // offsetX = (1080 - 960)/2 = 60. A tap at (540, 1080) maps to (540, 960).
        if (height * viewWidth > width * viewHeight) {
            scale = viewWidth * 1.0 / width;
            offsetY = (height - viewHeight / scale) / 2.0d;
        } else {
            scale = viewHeight * 1.0 / height;
            offsetX = (width - viewWidth / scale) / 2.0d;
        }
        centerX = centerX / scale + offsetX;
        centerY = centerY / scale + offsetY;
        // Rotates the point back into unrotated preview axes. Continuing the example with
        // sensorOrientation 90, (540, 960) becomes (960, 1080 - 540) = (960, 540), the centre of a
        // 1920x1080 preview.
        if (90 == sensorOrientation) {
            double tmp = centerX;
            centerX = centerY;
            centerY = previewSize.getHeight() - tmp;
        } else if (270 == sensorOrientation) {
            double tmp = centerX;
            centerX = previewSize.getWidth() - centerY;
            centerY = tmp;
        }
        // Uses the current zoom crop when one is set, and otherwise the full active array.
        Rect rect = previewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
        if (rect == null) {
            Log.warn("Camera2Controller", "can't get crop region");
            rect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        }
        int x = rect.width();
        int y = rect.height();
        double offsetx = 0.0;
        double offsety = 0.0;
        // Fits the preview inside the crop rect and centres it. For example, with 1920x1080 in
        // 4000x3000, scale = 4000/1920 ≈ 2.083 and offsety = (3000 - 2250)/2 = 375, so (960, 540)
        // becomes sensor (2000, 1500). The box is then about (1800, 1350) to (2200, 1650).
        if (previewSize.getHeight() * x > previewSize.getWidth() * y) {
            scale = y * 1.0 / previewSize.getHeight();
            offsetx = (x - previewSize.getWidth() * scale) / 2.0f;
        } else {
            scale = x * 1.0 / previewSize.getWidth();
            offsety = (y - previewSize.getHeight() * scale) / 2.0f;
        }
        double sensorX = centerX * scale + offsetx + rect.left;
        double sensorY = centerY * scale + offsety + rect.top;
        //找到obj的范围
        Rect afRegion = new Rect();
        // The region extends 5% of the crop size on each side of the point. It is clamped to the
        // left, right, top and bottom edges of the crop rect.
        afRegion.left = clamp((int) (sensorX - rect.width() * 0.05d), rect.left, rect.right);
        afRegion.right = clamp((int) (sensorX + rect.width() * 0.05d), rect.left, rect.right);
        afRegion.top = clamp((int) (sensorY - rect.height() * 0.05d), rect.top, rect.bottom);
        afRegion.bottom = clamp((int) (sensorY + rect.height() * 0.05d), rect.top, rect.bottom);
        // The defaults must be saved before the builder's regions are overwritten. Both AF and AE
        // use the same box at weight 1000.
        saveDefaultRegions();
        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{new MeteringRectangle(afRegion, 1000)});
        previewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{new MeteringRectangle(afRegion, 1000)});
        previewRequest = previewRequestBuilder.build();
        startPreview();
    }

    /**
     * Checks the upper bound first, then the lower one.
     */
    private int clamp(int current, int min, int max) {
        if (current > max) {
            return max;
        } else if (current < min) {
            return min;
        } else {
            return current;
        }
    }

    /**
     * Raw device degrees, which may be ORIENTATION_UNKNOWN; it is not rounded or combined with
     * sensor orientation.
     */
    public int getOrientation() {
        return deviceOrientation;
    }

    /**
     * Needs cameraCharacteristics, so it is only valid after sizes are computed. It returns 1.0
     * when the camera reports no maximum.
     */
    public float getMaxZoom() {
        Float max = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        return max == null ? 1.0f : max;
    }

    /**
     * Get preview size with default width limit.
     */
    public Size getPreviewSize(int viewWidth, int viewHeight) {
        // With a limit of 4096, only sizes with both sides under 4096 can match the picture aspect
        // ratio.
        return getPreviewSizeWithLimit(viewWidth, viewHeight, 4096);
    }

    /**
     * Computes once per open cycle. Later calls return the cached size and ignore new arguments
     * until releaseCamera clears previewSize. The 1920x1080 fallback covers a failed computation.
     */
    public Size getPreviewSizeWithLimit(int viewWidth, int viewHeight, int width) {
        if (previewSize == null) {
            computePictureAndPreviewSize(viewWidth, viewHeight, width);
        }
        if (previewSize == null) {
            previewSize = new Size(1920, 1080);
        }
        return previewSize;
    }

    public long getSessionId() {
        return sessionId;
    }

    /**
     * All three objects are needed before a still capture can be sent. Release nulls all three, so
     * it is false after releaseCamera.
     */
    public boolean isReady() {
        return captureSession != null && cameraDevice != null && imageReader != null;
    }

    public boolean isCapturing() {
        return capturing;
    }

    public boolean isFrontCamera() {
        return mLensFacing == CameraCharacteristics.LENS_FACING_FRONT;
    }

    /**
     * Starts an asynchronous open. sessionId is bumped first so every later callback carries the
     * new value, and the background thread must exist before its handler is passed to openCamera.
     * Sizes, camera choice and the stabilization flag are settled before the open, because
     * onOpened builds requests from them. Any failure reports onOpenFailed with the new sessionId.
     */
    @SuppressLint("MissingPermission")
    public void openCamera(int viewWidth, int viewHeight) {
        Log.infoFormat("Camera2Controller", "openCamera size: %d * %d, useSoft: %b", viewWidth, viewHeight, isSoftService());
        sessionId++;
        zoomRatio = 1.0f;
        startBackgroundThread();
        orientationListener.enable();
        try {
            // After a release previewSize is null, so this path reselects the camera and recreates
            // the ImageReader.
            if (previewSize == null || cameraCharacteristics == null) {
                getPreviewSize(viewWidth, viewHeight);
            }
            checkOpticalStabilization();
            cameraManager.openCamera(cameraId, deviceStateCallback, backgroundHandler);
        } catch (CameraAccessException | RuntimeException e) {
            Log.exception("Camera2Controller", "openCamera", e);
            listener.onOpenFailed(sessionId);
        }
    }

    public void releaseCamera() {
        releaseCameraAndNotify(false);
    }

    /**
     * Closes the session, then the device, then the reader, each guarded so one failure does not
     * stop the rest. It resets per-open state, but soft mode, lens facing, flash mode and
     * cameraCharacteristics are kept. onCameraReleased fires only if a device was actually closed.
     */
    public void releaseCameraAndNotify(boolean restart) {
        Log.info("Camera2Controller", "releaseCamera");
        boolean cameraClosed = false;
        if (captureSession != null) {
            try {
                captureSession.close();
            } catch (Exception e) {
                Log.exception("Camera2Controller", "CaptureSession close failed.", e);
            }
            captureSession = null;
        }
        if (cameraDevice != null) {
            try {
                cameraDevice.close();
            } catch (Exception e) {
                Log.exception("Camera2Controller", "CameraDevice close failed.", e);
            }
            cameraClosed = true;
            cameraDevice = null;
        }
        if (imageReader != null) {
            try {
                imageReader.close();
            } catch (Exception e) {
                Log.exception("Camera2Controller", "ImageReader close failed.", e);
            }
            imageReader = null;
        }
        if (orientationListener != null) {
            orientationListener.disable();
        }
        // Quitting the thread also drops any delayed session creation or soft-mode check still
        // queued.
        stopBackgroundThread(isCapturing());
        setCapturing(false);
        cameraId = "";
        previewSize = null;
        mPreviewStarted = false;
        regionsSetTime = -1;
        aeRegions = null;
        afRegions = null;
        if (cameraClosed && listener != null) {
            listener.onCameraReleased(restart);
        }
    }

    /**
     * Expects a CameraCharacteristics LENS_FACING constant. Like toggleLensFacing, it applies only
     * at the next open after a release.
     */
    public void setLensFacing(int lensFacing) {
        mLensFacing = lensFacing;
    }

    /**
     * Read only by applyCaptureDefaults: 1 turns on the torch for still captures, and any other
     * value keeps flash off.
     */
    public void setFlashMode(int flashMode) {
        mFlashMode = flashMode;
    }

    /**
     * Passing a null handler makes ImageReader deliver images on the looper of the thread that
     * calls this method.
     */
    public void setImageListener(ImageReader.OnImageAvailableListener onImageAvailableListener) {
        if (imageReader == null) {
            Log.warn("Camera2Controller", "setImageAvailableListener: mImageReader is null");
            return;
        }
        imageReader.setOnImageAvailableListener(onImageAvailableListener, null);
    }

    /**
     * Must be set before the device opens, because onOpened builds the preview request and session
     * from it.
     */
    public void setPreviewSurface(Surface surface) {
        previewSurface = surface;
    }

    public void setStillCaptureEnabled(boolean enabled) {
        mStillCaptureEnabled = enabled;
    }

    /**
     * Sends the current previewRequest as the repeating request, so callers must rebuild it after
     * editing the builder. Each call registers a new callback, so its frame and focus counters
     * start from zero after every zoom or focus change. Outside soft mode, each call also
     * schedules another 3000 ms first-frame check.
     */
    public void startPreview() {
        Log.info("Camera2Controller", "startPreview");
        if (captureSession == null || previewRequestBuilder == null) {
            Log.warn("Camera2Controller", "startPreview: mCaptureSession or mPreviewRequestBuilder is null");
            return;
        }
        try {
            captureSession.setRepeatingRequest(previewRequest, new CameraCaptureSession.CaptureCallback() {
                private boolean firstFrame = false;
                private int lastAfState = 0;
                private int afStableCount;
                private int failureCount = 0;

                @Override
                public void onCaptureCompleted(CameraCaptureSession session,
                                               CaptureRequest request,
                                               TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    // Any completed frame marks preview as started, which stops the delayed check
                    // in fallbackToSoftService from switching modes.
                    mPreviewStarted = true;
                    if (!firstFrame) {
                        Log.info("Camera2Controller", "onCaptureCompleted first trigger.");
                        firstFrame = true;
                    }
                    if (!hasMeteringRegions()) {
                        return;
                    }
                    // Tapped regions stay in place for at least 8000 ms after the last tap before
                    // automatic restoring is considered.
                    if (System.currentTimeMillis() - regionsSetTime <= 8000) {
                        return;
                    }
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (afState == null) {
                        return;
                    }
                    //1、前面处于对焦中　２、回来的状态是对焦ok 　其他状态什么都不做
                    if (lastAfState == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN
                            && afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
                        // Counts passive scans that ended in focus; three such transitions count
                        // as settled, and then the default regions are restored.
                        ++afStableCount;
                    }
                    if (afStableCount >= 3) {
                        // resetFocusRegions restarts preview with a new callback, so these counter
                        // resets only matter if that restart fails to replace this callback.
                        resetFocusRegions();
                        lastAfState = 0;
                        afStableCount = 0;
                    } else {
                        lastAfState = afState;
                    }
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session,
                                            CaptureRequest request, CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                    failureCount++;
                    // A failure also counts as a started preview, so the delayed check does not
                    // report soft mode a second time.
                    mPreviewStarted = true;
                    Log.warn("Camera2Controller", "onCaptureFailed： " + failure.getReason());
                    // failureCount is at least 1 after the increment, so the first failed preview
                    // frame enters soft mode and reports error 5.
                    if (failureCount >= 1) {
                        enterSoftService();
                    }
                }
            }, backgroundHandler);
            if (!isSoftService()) {
                backgroundHandler.postDelayed(() -> fallbackToSoftService(), 3000);
            }
        } catch (CameraAccessException | IllegalStateException e) {
            Log.exception("Camera2Controller", "startPreview", e);
        }
    }
}
