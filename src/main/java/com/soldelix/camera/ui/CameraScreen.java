/*
 * Drives a camera preview screen that renders through an effect scene, runs face detection on
 * scaled-down frames and saves photos either on a shutter tap or automatically when a sharp face
 * is found. Opening runs from resumeScreen through openCamera and a permission check to
 * loadSceneAndOpenCamera on a worker thread. That method binds the scene, and the binding hands
 * the output surface to Camera2Controller and sets up the views on the main thread before the
 * camera opens; the controller's callbacks then finish the UI. A one-permit semaphore is taken
 * before opening, switching, capturing or releasing, and is given back by the opened, failed,
 * error or disconnect callbacks, so these steps do not interleave. Each preview frame becomes a
 * 270x480 BGRA buffer for the detector, and a chosen frame is rendered to RGBA and passed to
 * SnapController or ImageSaver, while EventBus events update the thumbnails, photo count and guide
 * state.
 */
package com.soldelix.camera.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Size;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.soldelix.memory.R;
import app.camera.settings.CaptureSettings;
import app.face.capture.Camera2Controller;
import app.face.capture.FaceDetectController;
import app.face.capture.FaceOverlay;
import app.face.capture.SnapController;
import app.camera.capture.ImageSaver;
import app.core.common.base.event.CameraPausedEvent;
import app.core.common.base.event.CameraResumedEvent;
import app.core.common.base.event.ConfigChangedEvent;
import app.model.KeyCount;
import app.core.common.base.message.SessionResetEvent;
import app.core.common.base.message.SnapStateEvent;
import app.model2.ToggleHolder;
import app.statistics.StatisticsUploader;
import app.config2.UserConfig;
import app.util.AppProperties;
import app.util.AppUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import app.face.model.FaceRecord;

import com.alibaba.android.arouter.launcher.ARouter;
import com.soldelix.bizgroup.guide.GuideDialogManager;
import com.soldelix.camera.ui.focus.FocusController;
import com.soldelix.camera.ui.focus.FocusView;
import com.soldelix.camera.widget.CircleView;
import com.soldelix.camera.widget.FloatingLinearLayout;
import com.soldelix.camera.widget.RotateTextView;
import com.soldelix.camera.widget.SoundPlayer;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.common.core.DataCenter;
import app.imageutil.MemoryUtils;
import com.soldelix.tonot.common.utils.StorageUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.libmediaeffect.LQEffectControl;
import com.soldelix.tonot.libmediaeffect.LQEffectView;
import com.soldelix.tonot.libmediaeffect.camera.LQCameraDevice;
import com.soldelix.tonot.libmediaeffect.camera.scene.LQCameraFrameDetector;
import com.soldelix.tonot.libmediaeffect.camera.scene.LQCameraFrameListener;
import com.soldelix.tonot.libmediaeffect.camera.scene.LQCameraFrameTransformer;
import com.soldelix.tonot.libmediaeffect.camera.scene.LQCameraScene;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.DrawableCenterTextView;
import com.sensetime.faceapi.model.FaceInfo;
import com.sensetime.faceapi.model.FaceFeature;
import com.winom.olog.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the camera, effect and snap listener callbacks itself; callbacks that touch views are
 * reposted to the main thread with runOnMainThread because they may arrive on other threads.
 */
public class CameraScreen implements CameraView, Camera2Controller.CameraListener, LQEffectControl.EffectListener, SnapController.SnapListener {
    /**
     * Working directory for the scene description, computed when the class loads from the
     * application context held by AppProperties; copySceneAsset writes into it and the
     * LQCameraScene constructor reads from it.
     */
    private static final String cameraTestDir = AppProperties.getInstance().getContext().getCacheDir().getAbsolutePath() + "/cameraTest";
    private Activity activity;
    private FaceDetectController faceDetector;
    private FaceOverlay faceOverlayHelper;
    private SoundPlayer modeSwitcher;
    private PreviewOverlay previewOverlay;
    private Camera2Controller cameraController;
    private SnapController captureManager;
    private CaptureSettings cameraConfig;
    private GridLines gridLines;
    private CaptureAnimationOverlay captureAnimationOverlay;
    private FaceView faceView;
    /**
     * Single-permit semaphore that serialises open, switch, still capture and release; lockCamera
     * and unlockCamera are its only users.
     */
    private Semaphore cameraLock;
    private FocusController focusController;
    private OrientationEventListener orientationListener;
    private View flashButton;
    private View switchCameraButton;
    private View autoCaptureButton;
    private View gridButton;
    private RotateTextView rotatingTextLeft;
    private RotateTextView rotatingTextRight;
    private View showTemplatesButton;
    private View templatePanel;
    private LinearLayout modeBar;
    private View rootView;
    private LinearLayout thumbnailContainer;
    private CircleView snapProgressView;
    private TextView snapCountText;
    private TextView snapButton;
    private TextView snapHintView;
    /**
     * Time of the last face overlay refresh; shouldDetectFace compares it with the frame time to
     * allow one overlay update per 150 ms.
     */
    private long lastFrameTime = System.currentTimeMillis();
    /**
     * True from a completed loadSceneAndOpenCamera until unbindScene; it keeps both from running
     * twice in a row.
     */
    private boolean sceneLoaded = false;
    private LQEffectView effectView;
    private LQCameraScene scene;
    private long lastDetectLogTime = 0;
    /**
     * Rotation in degrees last applied to the controls by rotateViews, always 0, 90, 180 or 270;
     * it is the mirror of deviceOrientation, so device 90 gives view rotation 270.
     */
    private int appliedOrientation = 0;
    private int deviceOrientation = 0;
    /**
     * Last outputName rendered by updateThumbnails; an equal value makes it return without
     * reloading any image.
     */
    private String lastFilterKeys;
    /**
     * Timestamps of recent frames, oldest first, kept by countFrameRate as a one-second sliding
     * window.
     */
    private LinkedList<Long> frameTimes = new LinkedList<>();
    /**
     * Remaining automatic reopen attempts after a recoverable release; handleCameraError
     * decrements it and stops retrying at 0.
     */
    private int recoverRetriesLeft = 10;
    /**
     * Set after a denied permission request; from then on requestCameraPermission no longer
     * prompts and the user must go through the settings screen.
     */
    private boolean permissionDeniedOnce = false;
    /**
     * Images saved in the current session; it is persisted to UserConfig and reset to 0 by
     * SessionResetEvent.
     */
    private int photoCount = 0;
    /**
     * Saved snaps counted by onSnapEnded2 since the last auto snap start, compared with
     * frameBudget.
     */
    private int snapCount = 0;
    // BGRA frame of 270x480 pixels handed to the face detector
    private ByteBuffer frameBuffer = ByteBuffer.allocateDirect(270 * 480 * 4);
    /**
     * Set by markCapturePending on the main thread and read and cleared by onFrameAvailable on the
     * frame thread, hence atomic.
     */
    private AtomicBoolean snapRequested = new AtomicBoolean(false);
    /**
     * Whether auto snapping may start by itself when the camera opens; resumeScreen sets it back
     * to true and setSnapEnabled updates it.
     */
    private boolean autoSnapEnabled = true;

    public CameraScreen(Activity activity, View rootView, CameraPresenter presenter) {
        this.activity = activity;
        this.faceOverlayHelper = new FaceOverlay();
        this.faceDetector = new FaceDetectController();
        this.captureManager = new SnapController();
        // One fair permit: the first lockCamera gets it and later callers wait in arrival order
        // until a callback or release path returns it.
        this.cameraLock = new Semaphore(1, true);
        this.orientationListener = new OrientationEventListener(this.activity) {
            @Override
            public void onOrientationChanged(int degrees) {
                // Rounds the sensor angle to the nearest quarter turn: 100 gives (145 / 90) * 90 =
                // 90, and 350 gives 4 * 90 = 360, which is folded to 0 below. The value -1
                // reported when the orientation is unknown gives 44 / 90 = 0.
                int v = (degrees + 45) / 90;
                CameraScreen.this.deviceOrientation = v * 90;
                if (CameraScreen.this.deviceOrientation == 360) {
                    CameraScreen.this.deviceOrientation = 0;
                }
                // The controls turn opposite to the device so they stay upright on screen: device
                // 90 gives 270, and device 0 gives 360, folded to 0.
                int angle = 360 - CameraScreen.this.deviceOrientation;
                if (angle == 360) {
                    angle = 0;
                }
                // Only a change of the rounded angle starts new animations, so the many sensor
                // callbacks within one quarter do nothing.
                if (CameraScreen.this.appliedOrientation != angle) {
                    CameraScreen.this.rotateViews(angle);
                }
            }
        };
        // Builds only the camera controller, effect view, template panel and mode bar here; the
        // other controls are created by initViews once the scene provides a surface.
        initScreen(rootView);
    }

    /**
     * Called from the scene's device callbacks with the surface the effect view renders from; the
     * controller uses it as its preview target.
     */
    public void setOutputSurface2(Surface surface) {
        this.cameraController.setPreviewSurface(surface);
    }

    /**
     * Stops the mode sound, orientation tracking and face overlay on the main thread, then
     * releases camera, scene and detector on a worker thread before posting the pause event.
     */
    public void pauseScreen() {
        Log.info("CameraScreen", "onPause");
        dismissModeSwitcher();
        this.orientationListener.disable();
        hideFaceView();
        releaseCameraAsync();
        EventBus.getDefault().post(new CameraPausedEvent());
    }

    /**
     * The lens is chosen again on every resume: value 1 while the guide runs, otherwise the saved
     * sensorMode. openCamera then checks permissions and loads the scene off the main thread.
     */
    public void resumeScreen() {
        Log.info("CameraScreen", "onResume");
        this.orientationListener.enable();
        this.autoSnapEnabled = true;
        if (GuideDialogManager.getInstance().isGuiding()) {
            this.cameraController.setLensFacing(1);
        } else {
            this.cameraController.setLensFacing(this.cameraConfig.sensorMode);
        }
        openCamera();
        EventBus.getDefault().post(new CameraResumedEvent());
        // Picks up thumbnail changes made while paused; it returns early if outputName is
        // unchanged.
        updateThumbnails();
    }

    /**
     * Unregisters only when registered, because registration happens in initViews on the first
     * camera open and not in the constructor.
     */
    public void destroyScreen() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        releaseModeSwitcher();
    }

    public void stopScreen() {
    }

    @Override
    public void onOpenFailed(long sessionId) {
        // Callbacks from an earlier session are ignored by comparing session ids. For the current
        // one, the permit taken in loadSceneAndOpenCamera is returned, since onCameraOpenedUi will
        // not run to return it.
        Log.debug("CameraScreen", "onCameraOpenFailed: " + sessionId);
        if (this.cameraController.getSessionId() == sessionId) {
            unlockCamera();
        }
    }

    @Override
    public void onSessionError(long sessionId, int error) {
        // Releases the current session off the main thread; error values up to 1 trigger an
        // immediate reopen, while other values leave the camera closed.
        if (this.cameraController.getSessionId() == sessionId) {
            releaseCameraAsync();
            if (error <= 1) {
                Log.warn("CameraScreen", "onSessionConfigureFailed, try open camera again.");
                openCamera();
            }
        }
    }

    @Override
    public void onCameraError(long sessionId, int error) {
        // unlockCamera comes before releaseCameraAsync because releaseCamera acquires the same
        // semaphore. Codes 4 and 5 reopen the camera, and any other code shows a toast and leaves
        // it closed.
        if (this.cameraController.getSessionId() == sessionId) {
            unlockCamera();
            releaseCameraAsync();
            if (error == 4 || error == 5) {
                Log.warn("CameraScreen", "onCameraError, try open camera again.");
                openCamera();
                return;
            }
            ToastHelper.getInstance().showShortToast(this.activity, R.string.camera_error);
        }
    }

    @Override
    public void onCameraOpened() {
        // Controller callbacks can arrive on a camera thread, so UI setup moves to the main
        // thread.
        ThreadManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                CameraScreen.this.onCameraOpenedUi();
            }
        });
    }

    @Override
    public void onCameraReleased(final boolean canRecover) {
        // canRecover decides in handleCameraError whether a reopen is attempted.
        ThreadManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                CameraScreen.this.handleCameraError(canRecover);
            }
        });
    }

    @Override
    public void onCameraDisconnected(long sessionId) {
        // Returns the permit and tears the session down; unlike onSessionError and onCameraError,
        // no reopen is attempted here.
        if (this.cameraController.getSessionId() == sessionId) {
            unlockCamera();
            Log.error("CameraScreen", "onCameraDisconnected, clean up.");
            releaseCameraAsync();
        }
    }

    @Override
    public void onSessionConfigured(long sessionId) {
        ThreadManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                // The snap button is enabled only once the controller reports ready, which is
                // checked again now that the session is configured.
                CameraScreen.this.updateSnapButtonEnabled();
            }
        });
    }

    private void onCameraOpenedUi() {
        // Runs on the main thread after the camera opens. The permit is returned only after the UI
        // and zoom are set up, and auto snapping is attempted last, once initCameraUi has created
        // the button and progress views it updates.
        Log.info("CameraScreen", "onCameraOpened");
        initCameraUi();
        setupZoom();
        initDetectorAsync();
        keepScreenOn();
        updateSnapButtonEnabled();
        unlockCamera();
        showFirstRunGuide();
        maybeStartSnap();
    }

    private void setupZoom() {
        Log.debug("CameraScreen", "setupZoom: " + this.cameraController.getMaxZoom());
        // The zoom range runs from 1.0 to the controller's maximum, and each gesture change is
        // passed straight to the controller.
        this.previewOverlay.setupZoom(this.cameraController.getMaxZoom(), 1.0f, new PreviewOverlay.ZoomListener() {
            @Override
            public void onZoomStart() {
            }

            @Override
            public void onZoomEnd() {
            }

            @Override
            public void onZoomChanged(float scale) {
                Log.debug("CameraScreen", "onZoomValueChanged: " + scale);
                CameraScreen.this.cameraController.setZoom(scale);
            }
        });
    }

    private void showFirstRunGuide() {
        UserConfig user = DataCenter.getAccountStorage().getUserConfig();
        // While the guide runs, the rotating texts are moved 40 dp down and the guide dialog is
        // shown. Otherwise a stored guide choice of -1 brings up the choice dialog, whose buttons
        // store 2 or 1, so it appears only until answered.
        if (GuideDialogManager.getInstance().isGuiding()) {
            ((ConstraintLayout.LayoutParams) this.rotatingTextLeft.getLayoutParams()).setMargins(0, AppUtils.dpToPx(40.0f), 0, 0);
            ((ConstraintLayout.LayoutParams) this.rotatingTextRight.getLayoutParams()).setMargins(0, AppUtils.dpToPx(40.0f), 0, 0);
            GuideDialogManager.getInstance().showGuideDialog(this.activity);
        } else if (user.getGuideChoice() == -1) {
            showStorageWarning();
        }
    }

    private void setCaptureBounds() {
        // Posted from initCaptureOverlay so the effect view is already laid out and its drawing
        // rect has a real size.
        this.captureAnimationOverlay.setPreviewRect(getPreviewRect());
    }

    private int getMediaVolume() {
        // Music stream volume; onModeClick shows a toast when it is 0 or lower.
        return ((AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private void setModeIndicator(int soundId) {
        // Reads the field once into a local. The player is null after releaseModeSwitcher, and a
        // negative id means no sound was picked.
        SoundPlayer soundPlayer = modeSwitcher;
        if (soundPlayer != null && soundId >= 0) {
            soundPlayer.play(soundId, 1.0f);
        }
    }

    private void maybeStartSnap() {
        // Auto snapping starts when the auto flag is on and the user has not turned it off since
        // resume, or whenever the guide runs; a snap run already in progress is left alone.
        if ((this.cameraConfig.autoExposure && this.autoSnapEnabled) || GuideDialogManager.getInstance().isGuiding()) {
            if (!isSnapping()) {
                startAutoSnap();
            }
        }
    }

    private void startAutoSnap() {
        // Refuses to start when free space is at or below memoryLimit, so a limit of 500 with
        // exactly 500 free still shows the disk full dialog. Counters and UI are reset only when
        // SnapController reports that it actually started.
        long diskSize = StorageUtils.getFreeSpace();
        Log.debugFormat("CameraScreen", "checkAndStartSnap, disk size: %d", diskSize);
        if (diskSize <= this.cameraConfig.memoryLimit) {
            showDiskFullDialog();
        } else if (this.captureManager.startSnap(this.activity)) {
            this.snapCount = 0;
            this.snapProgressView.startSpin();
            updateSnapButtonUi();
            updateCountText(this.photoCount);
        }
    }

    @Override
    public void onSnapEnded() {
        // SnapController ends the run itself; stopSnapAsync moves the UI reset to the main thread.
        ToastHelper.getInstance().showShortToast(this.activity, R.string.snap_ended);
        stopSnapAsync();
    }

    private void dismissModeSwitcher() {
        // Acts only on a sound that is playing, and clears the highlighted mode with it so the
        // buttons match the player.
        SoundPlayer soundPlayer = modeSwitcher;
        if (soundPlayer != null && soundPlayer.isPlaying()) {
            clearModeSelection();
            modeSwitcher.stop();
        }
    }

    private void releaseModeSwitcher() {
        // Nulls the field so later calls to setModeIndicator and dismissModeSwitcher find no
        // player.
        SoundPlayer soundPlayer = modeSwitcher;
        if (soundPlayer != null) {
            soundPlayer.release();
            modeSwitcher = null;
        }
    }

    private void onPermissionGranted(List permissions) {
        openCamera();
    }

    private void onPermissionDenied(List permissions) {
        // Re-checks all three permissions; the hint and the no-more-prompts flag apply only if one
        // is still missing.
        if (!hasPermissions()) {
            this.permissionDeniedOnce = true;
            showPermissionDeniedHint();
        }
    }

    private boolean hasPermissions() {
        // Camera plus external storage read and write; openCameraInternal opens the camera only
        // when all three are granted.
        return com.yanzhenjie.permission.AndPermission.hasPermissions(this.activity, "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
    }

    private void requestCameraPermission() {
        if (this.permissionDeniedOnce) {
            Log.warn("CameraScreen", "Permission denied once, won't ask again.");
            return;
        }
        // The result arrives through the two callbacks: a grant opens the camera, and a denial may
        // show the settings hint.
        com.yanzhenjie.permission.AndPermission.with(this.activity).runtime()
                .permission("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")
                .onGranted(permissions -> onPermissionGranted(permissions))
                .onDenied(permissions -> onPermissionDenied(permissions))
                .start();
    }

    private void showPermissionDeniedHint() {
        // The same view is hidden by hideSnapHint from initViews, so it disappears once the camera
        // opens.
        View hintView = findView(R.id.permission_hint);
        hintView.setVisibility(View.VISIBLE);
        hintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                CameraScreen.this.requestPermissionAgain(view);
            }
        });
    }

    private void requestPermissionAgain(View view) {
        // Opens the app settings page with request code 110, which onPermissionResult matches to
        // reopen the camera once the permissions are back.
        com.yanzhenjie.permission.AndPermission.with(this.activity).runtime().setting().start(110);
    }

    private void initScreen(View rootView) {
        this.rootView = rootView;
        // CaptureSettings is created here, so its start time becomes the session start stored in
        // UserConfig, together with the current photo count of 0.
        this.cameraConfig = new CaptureSettings();
        DataCenter.getAccountStorage().getUserConfig().setSnapStartTime(this.cameraConfig.startTimeMillis);
        DataCenter.getAccountStorage().getUserConfig().setPhotoCount(this.photoCount);
        createCameraController();
        initEffectView();
        initTemplateUi();
        initModeUi();
    }

    private void createCameraController() {
        this.cameraController = new Camera2Controller(this.activity, this);
        // Lens and flash are taken from the saved settings before any surface exists; the camera
        // itself opens later, from applyCameraSettings.
        this.cameraController.setLensFacing(this.cameraConfig.sensorMode);
        this.cameraController.setFlashMode(this.cameraConfig.isoLevel);
    }

    private void initEffectView() {
        this.effectView = findView(R.id.effect_view);
        // The scene file must be in cameraTestDir before LQCameraScene is built from that
        // directory. The detector buffer gets native byte order for the renderer's BGRA output.
        copySceneAsset(this.activity);
        this.scene = new LQCameraScene(cameraTestDir);
        this.frameBuffer.order(ByteOrder.nativeOrder());
    }

    private void initModeUi() {
        this.modeBar = findView(R.id.mode_bar);
        // Every child of the mode bar gets the same handler, and onModeClick tells them apart by
        // view id.
        for (int i = 0; i < this.modeBar.getChildCount(); i++) {
            this.modeBar.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    CameraScreen.this.onModeClick(view);
                }
            });
        }
        this.modeSwitcher = new SoundPlayer(this.activity);
        // Each sound is loaded by raw resource id; the same ids are later passed to play and
        // compared with getCurrentSoundId.
        this.modeSwitcher.loadSound(R.raw.sound_four);
        this.modeSwitcher.loadSound(R.raw.sound_three);
        this.modeSwitcher.loadSound(R.raw.sound_two);
        this.modeSwitcher.loadSound(R.raw.sound_one);
    }

    private void initTemplateUi() {
        this.showTemplatesButton = findView(R.id.show_templates_button);
        this.showTemplatesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                CameraScreen.this.showTemplates(view);
            }
        });
        this.templatePanel = findView(R.id.template_panel);
        View hideButton = findView(R.id.hide_templates_button);
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                CameraScreen.this.hideTemplates(view);
            }
        });
        // The show button and the panel both start hidden; after this only the click handlers and
        // their animations change them.
        this.showTemplatesButton.setVisibility(View.GONE);
        this.templatePanel.setVisibility(View.GONE);
    }

    private void clearModeSelection() {
        // Casts every child, so the mode bar must hold only DrawableCenterTextView children;
        // onModeClick makes the same cast.
        for (int i = 0; i < this.modeBar.getChildCount(); i++) {
            setModeSelected((DrawableCenterTextView) this.modeBar.getChildAt(i), false);
        }
    }

    private void onModeClick(View view) {
        int mode;
        // Maps the tapped button to its sound resource; an unknown id gives -1 and is ignored
        // below.
        if (view.getId() == R.id.sound_button_two) {
            mode = R.raw.sound_two;
        } else if (view.getId() == R.id.sound_button_four) {
            mode = R.raw.sound_four;
        } else if (view.getId() == R.id.sound_button_three) {
            mode = R.raw.sound_three;
        } else if (view.getId() == R.id.sound_button_one) {
            mode = R.raw.sound_one;
        } else {
            mode = -1;
        }
        if (mode == -1) {
            return;
        }
        // Tapping the mode whose sound is current stops it and clears all highlights instead of
        // restarting it.
        if (mode == this.modeSwitcher.getCurrentSoundId()) {
            this.modeSwitcher.stop();
            clearModeSelection();
            return;
        }
        int count = this.modeBar.getChildCount();
        // Leaves exactly one button selected, compared by identity with the tapped view.
        for (int i = 0; i < count; i++) {
            DrawableCenterTextView tv = (DrawableCenterTextView) this.modeBar.getChildAt(i);
            if (tv == view) {
                setModeSelected(tv, true);
            } else {
                setModeSelected(tv, false);
            }
        }
        setModeIndicator(mode);
        // The sound still plays; the toast only tells the user that the volume is 0 or lower.
        if (getMediaVolume() <= 0) {
            ToastHelper.getInstance().showShortToast(this.activity, R.string.volume_too_low);
        }
    }

    private void setModeSelected(DrawableCenterTextView tv, boolean isSelected) {
        // Acts only on a state change. Selected means 10 dp text with the icon; unselected means
        // 14 dp text with no icon.
        if (isSelected && !tv.isSelected()) {
            tv.setSelected(true);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10.0f);
            tv.setCompoundDrawables(null, AppUtils.getDrawable(R.drawable.mode_selected_icon), null, null);
        }
        if (!isSelected && tv.isSelected()) {
            tv.setSelected(false);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
            tv.setCompoundDrawables(null, null, null, null);
        }
    }

    private void showTemplates(View view) {
        StatisticsUploader.reportUmengEvent("CameraShowTemplates");
        // The config's noise reduction flag follows the panel: on when shown here, off in
        // hideTemplates.
        this.cameraConfig.setNoiseReduction(true);
        this.showTemplatesButton.setVisibility(View.GONE);
        // Slides from one panel height below up to its laid-out place; the panel becomes visible
        // only when the slide ends.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(300L);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {
            }

            @Override
            public void onAnimationRepeat(Animation anim) {
            }

            @Override
            public void onAnimationEnd(Animation anim) {
                CameraScreen.this.templatePanel.setVisibility(View.VISIBLE);
            }
        });
        this.templatePanel.startAnimation(animation);
    }

    private void hideTemplates(View view) {
        StatisticsUploader.reportUmengEvent("CameraHideTemplates");
        this.cameraConfig.setNoiseReduction(false);
        // Slides down by one panel height. The height is
        // read before clearAnimation, and the show button returns once the panel is invisible.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        animation.setDuration(300L);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {
            }

            @Override
            public void onAnimationRepeat(Animation anim) {
            }

            @Override
            public void onAnimationEnd(Animation anim) {
                final View panel = CameraScreen.this.templatePanel;
                int height = panel.getHeight();
                panel.clearAnimation();
                panel.setVisibility(View.INVISIBLE);
                // Move the panel to where the fill-after animation left it
                panel.post(new Runnable() {
                    @Override
                    public void run() {
                        panel.layout(panel.getLeft(), panel.getTop() + height, panel.getRight(), panel.getBottom() + height);
                    }
                });
                CameraScreen.this.showTemplatesButton.setVisibility(View.VISIBLE);
            }
        });
        this.templatePanel.startAnimation(animation);
    }

    private void initFlashUi() {
        this.flashButton = findView(R.id.flash_button);
        this.flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                CameraScreen.this.onFlashClick(view);
            }
        });
        // The flash icon shows off for isoLevel 0 and on for any other value.
        updateFlashIcon();
    }

    private void initGridUi() {
        this.gridButton = findView(R.id.grid_button);
        this.gridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                CameraScreen.this.onGridClick(view);
            }
        });
        this.gridLines = (GridLines) findView(R.id.grid_lines);
        // Grid bounds need the effect view's laid-out size, so the update is posted to run after
        // layout.
        this.effectView.post(new Runnable() {
            @Override
            public final void run() {
                CameraScreen.this.updateGridLines();
            }
        });
    }

    private void initSwitchCameraButton() {
        this.switchCameraButton = findView(R.id.switch_camera_button);
        this.switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                CameraScreen.this.onSwitchCameraClick(view);
            }
        });
    }

    private void initAutoCaptureButton() {
        this.autoCaptureButton = findView(R.id.auto_capture_button);
        this.autoCaptureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                CameraScreen.this.onAutoCaptureClick(view);
            }
        });
        // The button's selected state mirrors the config's autoExposure flag, which onShutterTouch
        // and updateSnapButtonUi treat as the auto snap mode.
        if (this.cameraConfig != null) {
            this.autoCaptureButton.setSelected(this.cameraConfig.autoExposure);
        }
    }

    private void initThumbnailUi() {
        this.thumbnailContainer = (LinearLayout) findView(R.id.thumbnail_container);
        this.thumbnailContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                CameraScreen.this.openGallery(view);
            }
        });
        // Fills the strip at once from the saved outputName.
        updateThumbnails();
    }

    private void initSnapUi() {
        this.snapProgressView = findView(R.id.snap_progress);
        // Starts idle; startAutoSnap starts the spin and stopSnap stops it.
        this.snapProgressView.stopSpin();
        FloatingLinearLayout snapLayout = findView(R.id.snap_layout);
        snapLayout.setCenterView(R.id.snap_button);
        snapLayout.setVisibility(View.VISIBLE);
        this.snapButton = (TextView) snapLayout.findViewById(R.id.snap_button);
        this.snapHintView = (TextView) snapLayout.findViewById(R.id.snap_hint);
        // The main button and the hint route differently: the button toggles auto snapping when
        // the auto flag is on, while the hint always goes to handleShutterClick.
        this.snapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                CameraScreen.this.onShutterTouch(view);
            }
        });
        this.snapHintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                CameraScreen.this.handleShutterClick(view);
            }
        });
        updateSnapButtonUi();
        this.snapCountText = (TextView) findView(R.id.snap_count);
    }

    private void initFaceView() {
        this.faceView = findView(R.id.face_view);
        // Posted so the face view receives the effect view's laid-out rect.
        this.effectView.post(new Runnable() {
            @Override
            public final void run() {
                CameraScreen.this.updateFaceBounds();
            }
        });
    }

    private void initFocusView() {
        // FocusController draws the focus marker; focusAt pairs it with the camera's focus
        // request.
        this.focusController = new FocusController((FocusView) findView(R.id.focus_view), null);
    }

    private void initCaptureOverlay() {
        this.captureAnimationOverlay = findView(R.id.capture_animation_overlay);
        this.effectView.post(new Runnable() {
            @Override
            public final void run() {
                CameraScreen.this.setCaptureBounds();
            }
        });
    }

    private void initGestureListener() {
        this.previewOverlay = findView(R.id.preview_overlay);
        this.previewOverlay.setGestureListener(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                // A single tap focuses at the tap point in preview view coordinates; returning
                // false leaves the event unconsumed.
                Point point = new Point((int) event.getX(), (int) event.getY());
                CameraScreen.this.focusAt(point.x, point.y);
                return false;
            }
        });
    }

    private void initInfoViews() {
        this.rotatingTextLeft = findView(R.id.rotate_text_left);
        this.rotatingTextRight = findView(R.id.rotate_text_right);
        // The right and left views are passed to FaceOverlay.setViews in that order.
        this.faceOverlayHelper.setViews(this.rotatingTextRight, this.rotatingTextLeft);
        this.faceOverlayHelper.setConfig(this.cameraConfig);
        this.effectView.post(new Runnable() {
            @Override
            public final void run() {
                CameraScreen.this.updateOverlayLayout();
            }
        });
    }

    private void updateOverlayLayout() {
        // Detection results are in the 270x480 detector space while the overlay draws at the
        // effect view's size, so the detector size, camera preview size and view size are all
        // given for mapping.
        this.faceOverlayHelper.setDetectSize(270, 480);
        this.faceOverlayHelper.setPreviewSize(this.cameraController.getPreviewSize(this.effectView.getWidth(), this.effectView.getHeight()));
        this.faceOverlayHelper.setFrameSize(this.effectView.getWidth(), this.effectView.getHeight());
        this.rotatingTextLeft.setParentSize(this.effectView.getWidth(), this.effectView.getHeight());
        this.rotatingTextRight.setParentSize(this.effectView.getWidth(), this.effectView.getHeight());
    }

    private void unbindScene() {
        // Does nothing unless a scene is loaded. sceneLoaded is cleared in finally, so a later
        // loadSceneAndOpenCamera is not blocked even when unbinding throws.
        final LQCameraScene scene = this.scene;
        if (this.effectView == null || scene == null || !this.sceneLoaded) {
            return;
        }
        try {
            Log.info("CameraScreen", "Start unbind and unload scene.");
            // The device object given to unbind asks the controller for its orientation, while the
            // one given to bind in loadSceneAndOpenCamera reports a fixed 90.
            scene.unbind(new LQCameraDevice() {
                @Override
                public Size getPreviewSize(int limit) {
                    return CameraScreen.this.cameraController.getPreviewSizeWithLimit(CameraScreen.this.effectView.getWidth(), CameraScreen.this.effectView.getHeight(), limit);
                }

                @Override
                public int getOrientation() {
                    return CameraScreen.this.cameraController.getOrientation();
                }

                @Override
                public boolean setOutputSurface(Surface surface) {
                    CameraScreen.this.setOutputSurface2(surface);
                    return true;
                }
            }, new androidx.core.util.Consumer<Boolean>() {
                @Override
                public void accept(Boolean sync) {
                }
            });
            this.effectView.unLoadScene(scene, this);
            this.effectView.onPause();
        } catch (Exception e) {
            Log.exception("CameraScreen", "unbindAndUnloadScene", e);
        } finally {
            this.sceneLoaded = false;
        }
    }

    private void mapRect(RectF rectF, Rect rect, float width, float height) {
        // Normalises a pixel rect to fractions of the frame, so a left edge of 54 in a 270-wide
        // frame becomes 0.2.
        rectF.left = rect.left / width;
        rectF.right = rect.right / width;
        rectF.top = rect.top / height;
        rectF.bottom = rect.bottom / height;
    }

    private boolean shouldDetectFace(long now) {
        // Throttles the overlay refresh to once every 150 ms: with lastFrameTime at 1000, a frame
        // at 1100 is skipped and one at 1150 passes.
        return this.faceView != null && this.lastFrameTime + 150 <= now;
    }

    private FaceFeature[] detectFaces(ByteBuffer buffer, int width, int height, long now) {
        // Runs on the scene's frame thread. Detection itself happens for every frame; only the
        // overlay refresh on the main thread is throttled.
        boolean shouldDetect = allowDetect(now);
        boolean isFacePreview = shouldDetectFace(now);
        FaceFeature[] detectedFaces = null;
        if (shouldDetect) {
            detectedFaces = this.faceDetector.detectFaces(buffer, width, height, this.deviceOrientation);
            // Logs the detection cost at most once every 10 seconds.
            if (now - this.lastDetectLogTime > 10000) {
                this.lastDetectLogTime = now;
                Log.verbose("CameraScreen", "Detect cost: " + (System.currentTimeMillis() - now));
            }
        }
        if (this.faceOverlayHelper != null) {
            final FaceFeature[] finalDetectedFaces = detectedFaces;
            // The results and flags are captured in final locals because processFaces runs later
            // on the main thread while this thread moves on to the next frame.
            ThreadManager.getInstance().runOnMainThread(new Runnable() {
                @Override
                public final void run() {
                    CameraScreen.this.processFaces(now, shouldDetect, isFacePreview, finalDetectedFaces);
                }
            });
        }
        // Null when detection was skipped; onFrameAvailable checks for that.
        return detectedFaces;
    }

    private boolean allowDetect(long now) {
        return true;
    }

    private void processFaces(long now, boolean shouldDetect, boolean isFacePreview, FaceFeature[] detectedFaces) {
        // The frame rate counts every posted result, even when the overlay is not refreshed, and
        // the count is passed to FaceOverlay.update.
        int fps = countFrameRate(now);
        // The overlay and face view refresh only on frames that passed the throttle, and the face
        // view is shown on the first such refresh.
        if (shouldDetect && isFacePreview) {
            this.lastFrameTime = now;
            boolean hasFaces = this.faceOverlayHelper.update(detectedFaces, fps, this.deviceOrientation);
            showFaceView();
            this.faceView.updateFaces(this.faceOverlayHelper.buildFaces(detectedFaces, this.deviceOrientation), hasFaces);
        }
    }

    // Number of frames seen within the last second
    private int countFrameRate(long now) {
        // Drops timestamps older than one second from the front; because they are appended in time
        // order, the scan stops at the first recent one. With 400, 900 and 1300 stored and now at
        // 1500, only 400 is dropped, and the result is 3 once now is added.
        Iterator<Long> iterator = this.frameTimes.iterator();
        while (iterator.hasNext() && iterator.next().longValue() + 1000 < now) {
            iterator.remove();
        }
        this.frameTimes.addLast(Long.valueOf(now));
        return this.frameTimes.size();
    }

    private void onSwitchCameraClick(View view) {
        // The face view is hidden on the main thread first; the switch itself waits on the camera
        // lock and runs on a worker thread.
        hideFaceView();
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                CameraScreen.this.switchCamera();
            }
        });
    }

    private void onAutoCaptureClick(View view) {
        if (this.autoCaptureButton != null && this.cameraConfig != null) {
            // Flips the auto flag, stores it, and passes it to setSnapEnabled as an automatic
            // change, which starts or stops snapping to match.
            boolean selected = !this.cameraConfig.autoExposure;
            Log.debug("CameraScreen", "UpdateAutoCapture: " + selected);
            this.autoCaptureButton.setSelected(selected);
            this.cameraConfig.setAutoExposure(selected);
            setSnapEnabled(true, selected);
        }
    }

    private void onGridClick(View view) {
        // The grid toggle is stored in the config's autoWhiteBalance flag, and updateGridLines
        // reads it back.
        this.cameraConfig.setAutoWhiteBalance(!this.cameraConfig.autoWhiteBalance);
        updateGridLines();
    }

    private void onFlashClick(View view) {
        int isoLevel;
        // isoLevel toggles between 0 and 1; the value is both saved and sent to the controller as
        // the flash mode.
        if (this.cameraConfig.isoLevel == 0) {
            isoLevel = 1;
            StatisticsUploader.reportUmengEvent("CameraTurnOnFlash");
        } else {
            isoLevel = 0;
            StatisticsUploader.reportUmengEvent("CameraTurnOffFlash");
        }
        Log.debug("CameraScreen", "Set flash mode: " + isoLevel);
        this.cameraConfig.setIsoLevel(isoLevel);
        this.cameraController.setFlashMode(isoLevel);
        updateFlashIcon();
    }

    private void onShutterTouch(View view) {
        // With the auto flag on, the main button toggles auto snapping as a manual action;
        // otherwise it takes a single picture through handleShutterClick.
        if (this.cameraConfig.autoExposure) {
            setSnapEnabled(false, false);
        } else {
            handleShutterClick(view);
        }
    }

    private void handleShutterClick(View view) {
        // A selected view, or a tap while not snapping, takes a picture at once. During auto
        // snapping the tap only flags the next frame, and the view is disabled for 150 ms against
        // repeats.
        if (view.isSelected()) {
            captureImage(view);
        } else if (!isSnapping()) {
            captureImage(view);
        } else {
            StatisticsUploader.reportUmengEvent("CameraSnapShoot");
            view.setEnabled(false);
            view.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    view.setEnabled(true);
                }
            }, 150L);
            markCapturePending();
        }
    }

    private void captureImage(View view) {
        // Disables the view for 50 ms so rapid taps do not stack captures.
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public final void run() {
                view.setEnabled(true);
            }
        }, 50L);
        if (this.cameraController.isCapturing()) {
            Log.warn("CameraScreen", "Capturing image, abort. ");
        } else {
            StatisticsUploader.reportUmengEvent("CameraCaptureImage");
            // Without a second camera surface the picture comes from the rendered frames: the flag
            // makes onFrameAvailable save the next one. With dual surfaces a still capture runs
            // under the camera lock so it cannot overlap a release or switch.
            if (!this.cameraController.hasDualSurfaces()) {
                markCapturePending();
            } else {
                this.captureAnimationOverlay.startCaptureAnimation(true);
                lockCamera();
                this.cameraController.captureStillPicture();
                unlockCamera();
            }
        }
    }

    private void openGallery(View view) {
        StatisticsUploader.reportUmengEvent("CameraCheckImage");
        // The gallery is filtered by the session start time.
        ARouter.getInstance().build("/biz/galleryGrouped").withLong("start", this.cameraConfig.startTimeMillis).navigation(this.activity);
    }

    private void setSnapEnabled(boolean isAuto, boolean enabled) {
        // isAuto separates automatic requests from taps. A tap toggles, starting when idle and
        // stopping otherwise, and leaves autoSnapEnabled true only after a start. An automatic
        // request starts only when enabled and idle, stops only when disabled and snapping, and
        // otherwise just refreshes the button.
        if (!isAuto) {
            this.autoSnapEnabled = !isSnapping();
        } else {
            this.autoSnapEnabled = enabled;
        }
        // Traced with isAuto true: enabled and idle passes and starts; enabled and snapping fails
        // and only updates the UI; disabled and snapping passes and stops; disabled and idle
        // fails.
        if ((!isAuto || !enabled || !isSnapping()) && (!isAuto || enabled || isSnapping())) {
            if (!isSnapping()) {
                if (!isAuto) {
                    StatisticsUploader.reportUmengEvent("CameraSnapStart");
                }
                startAutoSnap();
                return;
            }
            if (!isAuto) {
                StatisticsUploader.reportUmengEvent("CameraSnapStop");
            }
            stopSnapAsync();
            return;
        }
        updateSnapButtonUi();
    }

    private void openCamera() {
        // Camera and permission callbacks can call this on any thread; the permission check and
        // request are moved to the main thread.
        Log.debug("CameraScreen", "initOrOpenCamera");
        if (!ThreadManager.isMainThread()) {
            ThreadManager.getInstance().runOnMainThread(new Runnable() {
                @Override
                public final void run() {
                    CameraScreen.this.openCameraInternal();
                }
            });
        } else {
            openCameraInternal();
        }
    }

    private void openCameraInternal() {
        // Without permissions the camera stays closed until a grant or onPermissionResult calls
        // openCamera again. Scene loading goes to a worker because it waits on the camera lock.
        if (!hasPermissions()) {
            requestCameraPermission();
        } else {
            ThreadManager.getInstance().execute(new Runnable() {
                @Override
                public final void run() {
                    CameraScreen.this.loadSceneAndOpenCamera();
                }
            });
        }
    }

    @Override
    public void onUnload(boolean success) {
    }

    @Override
    public void onLoad(boolean success) {
    }

    public static String copySceneAsset(Context context) {
        // Copies scenes.json from the assets into cameraTestDir unless a file of the same length
        // is already there, with the length compared to the stream's available() count. Returns
        // the file path, or null after an IOException.
        try {
            File file = new File(cameraTestDir);
            if (!file.exists()) {
                // mkdir creates only the last directory; the cache directory above it comes from
                // getCacheDir, which creates it if needed.
                file.mkdir();
            }
            File scenesJson = new File(cameraTestDir, "scenes.json");
            try (InputStream sceneSource = context.getAssets().open("scenes.json")) {
                if (scenesJson.length() == sceneSource.available()) {
                    return scenesJson.getAbsolutePath();
                }
                try (OutputStream destination = new FileOutputStream(scenesJson)) {
                    byte[] buffer = new byte[1024];
                    // Copies in 1024-byte chunks until read returns no more bytes.
                    for (int length = sceneSource.read(buffer); length > 0; length = sceneSource.read(buffer)) {
                        destination.write(buffer, 0, length);
                    }
                    destination.flush();
                }
            }
            return scenesJson.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            Log.error("CameraScreen", "copySceneFileIfNeed Failed scenes.json");
            return null;
        }
    }

    @Override
    public void onExportBegin() {
    }

    @Override
    public void onExportEnd(int progress) {
    }

    private void clearSnapRequest() {
        this.snapRequested.set(false);
    }

    private boolean isSnapRequested() {
        return this.snapRequested.get();
    }

    private boolean isCapturePending() {
        // Uses SnapController.isSnapping, unlike isSnapping in this class, which asks isOpening.
        return this.captureManager.isSnapping();
    }

    private void showCaptureAnimation() {
        CaptureAnimationOverlay overlay = this.captureAnimationOverlay;
        if (overlay != null) {
            overlay.startCaptureAnimation(true);
        }
    }

    private void markCapturePending() {
        // The flag is set before the flash animation, so the next frame handled by
        // onFrameAvailable is taken for this tap.
        this.snapRequested.set(true);
        CaptureAnimationOverlay overlay = this.captureAnimationOverlay;
        if (overlay != null) {
            overlay.startCaptureAnimation(true);
        }
    }

    private void showFaceView() {
        FaceView faceView = this.faceView;
        // Resumes and shows the face view only when it is not visible, so the per-frame calls from
        // processFaces do this once per hide.
        if (faceView != null && faceView.getVisibility() != View.VISIBLE) {
            this.faceView.resume();
            this.faceView.setVisibility(View.VISIBLE);
        }
    }

    private void hideFaceView() {
        FaceView faceView = this.faceView;
        if (faceView != null && faceView.getVisibility() == View.VISIBLE) {
            this.faceView.pause();
            this.faceView.setVisibility(View.INVISIBLE);
        }
    }

    private void hideSnapHint() {
        // Hides the permission hint once the views are set up after a successful open.
        View tips = findView(R.id.permission_hint);
        if (tips.getVisibility() == View.VISIBLE) {
            tips.setVisibility(View.GONE);
        }
    }

    private boolean isSnapping() {
        // isOpening is the running state of auto snapping, used for buttons, counters and start or
        // stop decisions.
        return this.captureManager.isOpening();
    }

    private void fillFrameOrientation(SnapController.FrameBuffer frame) {
        // Fills the frame's size fields for the current orientation: width and height from the
        // detect size, stride and rotation from the preview size, both pairs swapped at 90 and
        // 270, and faceId takes the orientation. onFrameAvailable and captureSnapshot pass stride,
        // rotation and faceId to toRGBA; a 1080x1920 preview at 90 gives stride 1920 and rotation
        // 1080.
        Log.debug("CameraScreen", "DeviceOrientation: " + this.deviceOrientation);
        int deviceOrientation = this.deviceOrientation;
        Size previewSize = this.captureManager.getPreviewSize();
        Size detectSize = this.captureManager.getDetectSize();
        if (deviceOrientation != 90 && deviceOrientation != 270) {
            frame.width = detectSize.getWidth();
            frame.height = detectSize.getHeight();
            frame.stride = previewSize.getWidth();
            frame.rotation = previewSize.getHeight();
        } else {
            frame.width = detectSize.getHeight();
            frame.height = detectSize.getWidth();
            frame.stride = previewSize.getHeight();
            frame.rotation = previewSize.getWidth();
        }
        frame.faceId = deviceOrientation;
    }

    @Override
    public void onFrameCaptured(long now) {
        // Called from SnapController when a frame is taken; the flash animation has to run on the
        // main thread.
        ThreadManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                CameraScreen.this.showCaptureAnimation();
            }
        });
    }

    private void rotateViews(int angle) {
        // Skips until every control exists, which is after initViews and initSnapUi.
        // appliedOrientation stays unchanged meanwhile, so the next sensor change still triggers a
        // rotation.
        if (this.flashButton != null && this.gridButton != null && this.switchCameraButton != null && this.thumbnailContainer != null && this.rotatingTextLeft != null && this.rotatingTextRight != null && this.snapButton != null && this.snapHintView != null && this.autoCaptureButton != null) {
            DataCenter.getAccountStorage().getUserConfig();
            // While the guide runs, the controls keep their current rotation.
            if (GuideDialogManager.getInstance().isGuiding()) {
                return;
            }
            // Each control animates for 700 ms from the last applied angle to the new one; going
            // from 0 to 270 turns through 270 degrees rather than -90.
            int startAngle = this.appliedOrientation;
            ObjectAnimator.ofFloat(this.flashButton, "Rotation", startAngle, angle).setDuration(700L).start();
            ObjectAnimator.ofFloat(this.gridButton, "Rotation", startAngle, angle).setDuration(700L).start();
            ObjectAnimator.ofFloat(this.switchCameraButton, "Rotation", startAngle, angle).setDuration(700L).start();
            ObjectAnimator.ofFloat(this.snapButton, "Rotation", startAngle, angle).setDuration(700L).start();
            ObjectAnimator.ofFloat(this.snapHintView, "Rotation", startAngle, angle).setDuration(700L).start();
            ObjectAnimator.ofFloat(this.autoCaptureButton, "Rotation", startAngle, angle).setDuration(700L).start();
            // Hidden thumbnail slots are skipped and keep their old rotation.
            for (int i = 0; i < this.thumbnailContainer.getChildCount(); i++) {
                View view = this.thumbnailContainer.getChildAt(i);
                if (view.getVisibility() == View.VISIBLE) {
                    ObjectAnimator.ofFloat(view, "Rotation", startAngle, angle).setDuration(700L).start();
                }
            }
            this.rotatingTextRight.setViewOrientation(angle);
            this.rotatingTextLeft.setViewOrientation(angle);
            this.appliedOrientation = angle;
        }
    }

    private boolean isInitialized() {
        return this.gridButton != null;
    }

    private void focusAt(int x, int y) {
        this.focusController.showFocus(x, y);
        // Passes the view size along with the tap point so the controller can place it within the
        // preview area.
        this.cameraController.focusAt(x, y, this.effectView.getWidth(), this.effectView.getHeight());
    }

    private void switchCamera() {
        int sensorMode;
        // Runs on a worker thread. It holds the lock while stopping snaps, unbinding the scene and
        // closing the camera, flips sensorMode between 1 and 0, and returns the lock before
        // openCamera, because loadSceneAndOpenCamera acquires the same single permit.
        lockCamera();
        hideFaceView();
        stopSnapAsync();
        unbindScene();
        stopPreview();
        if (this.cameraConfig.sensorMode == 1) {
            sensorMode = 0;
            StatisticsUploader.reportUmengEvent("CameraFacingFront");
        } else {
            sensorMode = 1;
            StatisticsUploader.reportUmengEvent("CameraFacingBack");
        }
        Log.debug("CameraScreen", "Set camera facing: " + sensorMode);
        this.cameraConfig.setSensorMode(sensorMode);
        this.cameraController.toggleLensFacing();
        unlockCamera();
        openCamera();
    }

    private void stopPreview() {
        Camera2Controller camera2Controller = this.cameraController;
        if (camera2Controller != null) {
            camera2Controller.releaseCamera();
        }
    }

    private void onFrameAvailable(LQCameraFrameTransformer renderer, LQCameraFrameDetector detector) {
        // Runs on the scene's frame thread for each preview frame. At 90 or 270 degrees the
        // detection frame is 480x270 instead of 270x480, the same 518,400 bytes of BGRA either
        // way.
        long now = System.currentTimeMillis();
        int previewWidth = 270;
        int previewHeight = 480;
        if (this.deviceOrientation == 90 || this.deviceOrientation == 270) {
            previewWidth = 480;
            previewHeight = 270;
        }
        // Rewinds the buffer so the renderer writes from the start on every frame.
        this.frameBuffer.position(0);
        renderer.toBGRA(previewWidth, previewHeight, this.deviceOrientation, this.frameBuffer);
        FaceFeature[] faces = detectFaces(this.frameBuffer, previewWidth, previewHeight, now);
        FaceInfo targetFace = null;
        // SnapController picks a face only when faces exist and its shouldCapture allows a capture
        // at this time.
        if (faces != null && faces.length > 0 && this.captureManager.shouldCapture(now)) {
            targetFace = this.captureManager.selectFace(faces, previewWidth, previewHeight, this.deviceOrientation);
        }
        float score = 0.0f;
        int faceId = -1;
        if (targetFace != null) {
            RectF faceRect = new RectF();
            mapRect(faceRect, targetFace.faceRect, previewWidth, previewHeight);
            // The face region's sharpness is compared in percent: a score of 0.42 becomes 42 and
            // passes a threshold of 40.
            score = detector.sharpnessScore(this.deviceOrientation, faceRect);
            float sharpThreshold = this.cameraConfig.saturation;
            float faceScore = FaceFeature.getFirstFaceScore(faces);
            // When the face score factor (previewScale) is positive and FaceFeature.getFirstFaceScore(faces) exceeds 0.65, the face threshold (sharpness)
            // replaces the sharp threshold (saturation).
            if (this.cameraConfig.previewScale > 0.0f && ((double) faceScore) > 0.65d) {
                sharpThreshold = this.cameraConfig.sharpness;
            }
            // Only a sharp enough face may trigger a snap
            if (score * 100.0f >= sharpThreshold) {
                faceId = targetFace.id;
            }
        }
        // A frame is taken when a sharp face passes shouldReplaceCache, or when a tap flagged a
        // capture while auto snapping is active.
        if ((faceId >= 0 && this.captureManager.shouldReplaceCache(faces, now, faceId, this.deviceOrientation)) || (isCapturePending() && isSnapRequested())) {
            SnapController.FrameBuffer frame = this.captureManager.pollFrame();
            // A null frame, or one without a pixel buffer, skips this frame.
            if (frame == null || frame.pixelBuffer == null) {
                Log.debug("CameraScreen", "No avail frame buffer, skip.");
            } else {
                frame.timestamp = now;
                frame.faces = faces;
                frame.sensorId = faceId;
                frame.score = score;
                fillFrameOrientation(frame);
                frame.pixelBuffer.position(0);
                renderer.toRGBA(frame.stride, frame.rotation, frame.faceId, frame.pixelBuffer);
                // A tap-requested frame clears the flag and is handed to releaseFrame; otherwise
                // SnapController.onFrameAvailable receives it on the face-triggered path.
                if (isSnapRequested()) {
                    clearSnapRequest();
                    this.captureManager.releaseFrame(frame);
                } else {
                    this.captureManager.onFrameAvailable(frame);
                }
                Log.debug("CameraScreen", "onFrameAvailable cost: " + (System.currentTimeMillis() - now));
            }
        }
        // Outside auto snapping and without a second camera surface, a tap request is met with a
        // one-off snapshot of this frame.
        if (!isCapturePending() && isSnapRequested() && !this.cameraController.hasDualSurfaces()) {
            clearSnapRequest();
            captureSnapshot(renderer, now);
        }
    }

    private void captureSnapshot(LQCameraFrameTransformer renderer, long now) {
        // Builds a standalone frame with no faces and id -1, allocates a direct RGBA buffer of
        // stride x rotation x 4 bytes (1080x1920 gives 8,294,400), renders into it on the frame
        // thread and saves it on a worker.
        final SnapController.FrameBuffer buffer = new SnapController.FrameBuffer();
        buffer.timestamp = now;
        buffer.faces = null;
        buffer.sensorId = -1;
        buffer.score = 0.0f;
        fillFrameOrientation(buffer);
        buffer.pixelBuffer = ByteBuffer.allocateDirect(buffer.stride * buffer.rotation * 4);
        buffer.pixelBuffer.position(0);
        renderer.toRGBA(buffer.stride, buffer.rotation, buffer.faceId, buffer.pixelBuffer);
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                ImageSaver.getInstance().saveSnap(buffer);
            }
        });
    }

    private void stopFaceDetector() {
        this.faceDetector.release();
    }

    private void releaseCameraAsync() {
        // Keeps the release, which waits on the camera lock, off the main thread; callers already
        // on a worker run it directly.
        if (ThreadManager.isMainThread()) {
            ThreadManager.getInstance().execute(new Runnable() {
                @Override
                public final void run() {
                    CameraScreen.this.releaseCamera();
                }
            });
        } else {
            releaseCamera();
        }
    }

    private void stopSnapAsync() {
        // stopSnap touches views, so it is moved to the main thread; from releaseCamera on a
        // worker it is posted rather than run inline.
        if (!ThreadManager.isMainThread()) {
            ThreadManager.getInstance().runOnMainThread(new Runnable() {
                @Override
                public final void run() {
                    CameraScreen.this.stopSnap();
                }
            });
        } else {
            stopSnap();
        }
    }

    private void releaseCamera() {
        // Closes the camera, unbinds and unloads the scene, stops snapping and frees the detector,
        // all under the lock so the release cannot interleave with an open or switch.
        lockCamera();
        Log.info("CameraScreen", "Release camera and detector.");
        stopPreview();
        unbindScene();
        stopSnapAsync();
        stopFaceDetector();
        unlockCamera();
        Log.info("CameraScreen", "After release camera: " + MemoryUtils.getMemoryInfo());
    }

    private void applyCameraSettings() {
        // Still capture is enabled according to the auto flag, and the camera opens at the effect
        // view's size; its callbacks continue at onCameraOpened or the error handlers.
        this.cameraController.setStillCaptureEnabled(this.cameraConfig.autoExposure);
        this.cameraController.openCamera(this.effectView.getWidth(), this.effectView.getHeight());
    }

    private void initViews() {
        // The one-time setup is keyed on gridButton, which initGridUi sets first; later opens only
        // hide the hint and open the camera. EventBus registration sits in this block so it
        // happens once.
        if (!isInitialized()) {
            initGridUi();
            initSwitchCameraButton();
            initAutoCaptureButton();
            initThumbnailUi();
            initFlashUi();
            initFocusView();
            initGestureListener();
            initCaptureOverlay();
            initFaceView();
            initInfoViews();
            EventBus.getDefault().register(this);
        }
        hideSnapHint();
        applyCameraSettings();
    }

    private void postInitViews() {
        // Called from setOutputSurface on the scene's thread, so the view work moves to the main
        // thread.
        if (!ThreadManager.isMainThread()) {
            ThreadManager.getInstance().runOnMainThread(new Runnable() {
                @Override
                public final void run() {
                    CameraScreen.this.initViews();
                }
            });
        } else {
            initViews();
        }
    }

    private void configureDetector() {
        // Sets the detector up for the fixed 270x480 frame used by onFrameAvailable; this runs
        // after each open because releaseCamera frees the detector.
        this.faceDetector.initDetector();
        this.faceDetector.onSizeChanged(270, 480);
    }

    private void initDetectorAsync() {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                CameraScreen.this.configureDetector();
            }
        });
    }

    private void loadSceneAndOpenCamera() {
        // Runs on a worker and takes the camera lock. After a successful start the lock stays held
        // until onCameraOpenedUi, onOpenFailed, onCameraError or onCameraDisconnected returns it;
        // if a scene is already loaded it is returned at once.
        Log.info("CameraScreen", "Begin loadSceneAndOpenCamera: " + MemoryUtils.getMemoryInfo());
        lockCamera();
        Log.info("CameraScreen", "loadSceneAndOpenCamera get lock.");
        final LQCameraScene scene = this.scene;
        if (this.sceneLoaded) {
            Log.warn("CameraScreen", "Weird, scene has been loaded and bound.");
            unlockCamera();
            return;
        }
        this.effectView.onResume();
        this.effectView.loadScene(scene, this);
        // The camera opens only through this binding: setOutputSurface hands the surface to the
        // controller and then runs initViews, which calls applyCameraSettings.
        scene.bind(new LQCameraDevice() {
            @Override
            public int getOrientation() {
                return 90;
            }

            @Override
            public boolean setOutputSurface(Surface surface) {
                CameraScreen.this.setOutputSurface2(surface);
                CameraScreen.this.postInitViews();
                return true;
            }

            @Override
            public Size getPreviewSize(int limit) {
                return CameraScreen.this.cameraController.getPreviewSizeWithLimit(CameraScreen.this.effectView.getWidth(), CameraScreen.this.effectView.getHeight(), limit);
            }
        }, new androidx.core.util.Consumer<Boolean>() {
            @Override
            public void accept(Boolean sync) {
            }
        });
        // Each rendered frame reaches onFrameAvailable with the transformer and detector for that
        // frame.
        scene.setFrameListener(new LQCameraFrameListener() {
            @Override
            public void onFrameAvailable(LQCameraFrameTransformer transformer, LQCameraFrameDetector frameDetector) {
                CameraScreen.this.onFrameAvailable(transformer, frameDetector);
            }
        }, new androidx.core.util.Consumer<Boolean>() {
            @Override
            public void accept(Boolean sync) {
            }
        });
        this.sceneLoaded = true;
    }

    private void stopSnap() {
        // The enabled state is refreshed even when nothing is snapping; the rest runs only while
        // snapping.
        updateSnapButtonEnabled();
        if (isSnapping()) {
            Log.info("CameraScreen", "stopSnap");
            this.snapProgressView.stopSpin();
            this.captureManager.stopSnap();
            updateCountText(this.photoCount);
            updateSnapButtonUi();
        }
    }

    private void updateSnapButtonUi() {
        if (this.snapButton != null && this.snapHintView != null) {
            // Three states: snapping, auto mode idle, and manual; the hint is visible in the first
            // two.
            if (this.captureManager.isOpening()) {
                this.snapHintView.setVisibility(View.VISIBLE);
                this.snapButton.setText(R.string.snap_button_snapping);
                this.snapButton.setBackground(AppUtils.getDrawable(R.drawable.snap_button_snapping_bg));
            } else if (this.cameraConfig.autoExposure) {
                this.snapHintView.setVisibility(View.VISIBLE);
                this.snapButton.setText(R.string.snap_button_auto);
                this.snapButton.setBackground(AppUtils.getDrawable(R.drawable.snap_button_bg));
            } else {
                this.snapHintView.setVisibility(View.INVISIBLE);
                this.snapButton.setText(R.string.snap_button_manual);
                this.snapButton.setBackground(AppUtils.getDrawable(R.drawable.snap_button_bg));
            }
        }
    }

    private void updateSnapButtonEnabled() {
        TextView textView = this.snapButton;
        if (textView != null) {
            // Enabled only while the controller reports ready.
            if (!this.cameraController.isReady()) {
                this.snapButton.setEnabled(false);
            } else {
                this.snapButton.setEnabled(true);
            }
            Log.debug("CameraScreen", "SnapView enabled: " + this.snapButton.isEnabled());
        }
    }

    private <T extends View> T findView(int id) {
        // Unchecked cast to whatever type the caller assigns the result to, so a mismatched view
        // type fails at that assignment.
        return (T) this.rootView.findViewById(id);
    }

    private void unlockCamera() {
        // Each call adds a permit; callers pair it with lockCamera or with the permit held since
        // loadSceneAndOpenCamera.
        this.cameraLock.release();
    }

    private void lockCamera() {
        try {
            // Blocks until a permit is free; apart from captureImage on the main thread, every
            // caller runs on a worker thread.
            this.cameraLock.acquire(1);
        } catch (InterruptedException e) {
            Log.exception("CameraScreen", "lockScreen failed", e);
        }
    }

    private void handleCameraError(boolean canRecover) {
        clearKeepScreenOn();
        // A reopen is attempted only for recoverable releases and at most 10 times in total; after
        // that the camera stays closed.
        if (canRecover && this.recoverRetriesLeft > 0) {
            Log.warn("CameraScreen", "Trying to recover from error: " + this.recoverRetriesLeft);
            this.recoverRetriesLeft--;
            openCamera();
        }
    }

    private void updateFlashIcon() {
        if (this.cameraConfig.isoLevel == 0) {
            this.flashButton.setSelected(false);
        } else {
            this.flashButton.setSelected(true);
        }
    }

    private void updateGridLines() {
        if (this.gridLines != null && this.cameraConfig != null) {
            // The grid follows the stored flag and is fitted to the preview rect when shown.
            boolean selected = this.cameraConfig.autoWhiteBalance;
            Log.debug("CameraScreen", "UpdateGridLines: " + selected);
            this.gridButton.setSelected(selected);
            if (selected) {
                this.gridLines.setDrawBounds(getPreviewRect());
                this.gridLines.setVisibility(View.VISIBLE);
                StatisticsUploader.reportUmengEvent("CameraTurnOnGrid");
            } else {
                this.gridLines.setVisibility(View.INVISIBLE);
                StatisticsUploader.reportUmengEvent("CameraTurnOffGrid");
            }
        }
    }

    private RectF getPreviewRect() {
        // Null before the effect view exists; callers run from posted tasks, so the rect reflects
        // the laid-out view.
        if (this.effectView == null) {
            return null;
        }
        Rect rect = new Rect();
        // The drawing rect is in the view's own coordinates rather than screen coordinates.
        this.effectView.getDrawingRect(rect);
        return new RectF(rect.left, rect.top, rect.right, rect.bottom);
    }

    private void updateFaceBounds() {
        this.faceView.setPreviewRect(getPreviewRect());
    }

    private void updateCountText(int count) {
        DataCenter.getAccountStorage().getUserConfig();
        if (this.snapCountText != null) {
            // While snapping, the running format is shown even for 0; otherwise a count above 0
            // shows the finished format and 0 hides the text.
            if (isSnapping()) {
                this.snapCountText.setText(AppUtils.getFormattedString(R.string.snapping_count_format, Integer.valueOf(count)));
                this.snapCountText.setVisibility(View.VISIBLE);
            } else if (count > 0) {
                this.snapCountText.setText(AppUtils.getFormattedString(R.string.snapped_count_format, Integer.valueOf(count)));
                this.snapCountText.setVisibility(View.VISIBLE);
            } else {
                this.snapCountText.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void clearKeepScreenOn() {
        // FLAG_KEEP_SCREEN_ON is set when the camera opens and cleared when it is released.
        this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void keepScreenOn() {
        this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void showDiskFullDialog() {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this.activity);
        builder.setCloseIcon(false);
        builder.setFullscreen(true);
        builder.setTitle(R.string.disk_full_title);
        // The dialog's single button only closes it.
        builder.setPositiveButton(R.string.disk_full_confirm, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    private void showStorageWarning() {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this.activity);
        builder.setCloseIcon(false);
        builder.setTitle(R.string.guide_choice_title);
        builder.setMessage(R.string.guide_choice_message);
        builder.setFullscreen(true);
        builder.setPositiveButton(R.string.guide_choice_positive, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                CameraScreen.this.onStorageWarningConfirm(dialogInterface, which);
            }
        });
        builder.setNegativeButton(R.string.guide_choice_negative, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                CameraScreen.this.onStorageWarningCancel(dialogInterface, which);
            }
        });
        builder.create().show();
    }

    private void setGuideChoice(int choice) {
        DataCenter.getAccountStorage().getUserConfig().setGuideChoice(choice);
    }

    public void onPermissionResult(int requestCode, int resultCode, Intent data) {
        // Code 110 matches the settings request from requestPermissionAgain; the camera reopens
        // only if all three permissions are now granted.
        if (requestCode == 110 && com.yanzhenjie.permission.AndPermission.hasPermissions(this.activity, "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")) {
            openCamera();
        }
    }

    private void hideThumbnails() {
        LinearLayout linearLayout = this.thumbnailContainer;
        if (linearLayout != null) {
            // Starts at 1 because child 0 of the container is not a thumbnail slot and stays
            // visible.
            for (int i = 1; i < linearLayout.getChildCount(); i++) {
                this.thumbnailContainer.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    private void updateThumbnails() {
        if (this.thumbnailContainer == null) {
            return;
        }
        // outputName holds comma-separated image keys, newest first, as built by mergeFilterKeys.
        String imageKeys = this.cameraConfig.outputName;
        if (TextUtils.equals(imageKeys, this.lastFilterKeys)) {
            return;
        }
        this.lastFilterKeys = imageKeys;
        if (TextUtils.isEmpty(imageKeys)) {
            hideThumbnails();
            return;
        }
        String[] fileKeys = imageKeys.split(",");
        if (fileKeys.length <= 0) {
            return;
        }
        int cellSize = AppUtils.dpToPx(32.0f);
        int topMargin = AppUtils.dpToPx(5.0f);
        ImageLoader loader = ServiceManager.getInstance().getService(ImageLoader.class);
        int i;
        // Thumbnails start at child index 1; missing image views are created on demand
        for (i = 0; i < 5 && i < fileKeys.length; i++) {
            ImageView imageView;
            // Slot i lives at child i + 1, so it already exists when the container has at least i
            // + 2 children; the third key (i = 2) needs four.
            if (this.thumbnailContainer.getChildCount() >= i + 2) {
                imageView = (BaseImageView) this.thumbnailContainer.getChildAt(i + 1);
                if (imageView.getVisibility() != View.VISIBLE) {
                    imageView.setVisibility(View.VISIBLE);
                }
            } else {
                imageView = new BaseImageView(this.activity);
                // New slots are 32 dp squares with a 5 dp gap above.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cellSize, cellSize);
                params.setMargins(0, topMargin, 0, 0);
                this.thumbnailContainer.addView(imageView, params);
            }
            DisplayOptions.Builder request = new DisplayOptions.Builder();
            // The image key is the load tag, and the transformation gives the image a corner
            // radius of 5.
            request.setTag(fileKeys[i]);
            request.setTarget(imageView);
            ImageDisplayOptions options = new ImageDisplayOptions();
            options.setCornerRadius(5.0f);
            request.setTransformation(options);
            loader.load(request.build());
        }
        // Hide the thumbnails left over from a longer list
        while (true) {
            // After the loop i equals the last used child index, so the increment moves to the
            // first unused one: three keys fill children 1 to 3, and hiding starts at 4.
            i++;
            if (i >= this.thumbnailContainer.getChildCount()) {
                return;
            }
            this.thumbnailContainer.getChildAt(i).setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FaceRecord event) {
        // Arrives after an image is saved: its path goes to the front of the thumbnail list, the
        // session count rises and is persisted, and the guide is given the new count.
        this.cameraConfig.setOutputName(mergeFilterKeys(event.imagePath));
        updateThumbnails();
        this.photoCount++;
        updateCountText(this.photoCount);
        DataCenter.getAccountStorage().getUserConfig().setPhotoCount(this.photoCount);
        GuideDialogManager.getInstance().setGuideMode(this.photoCount);
        Log.info("CameraScreen", "After image taken: " + MemoryUtils.getMemoryInfo());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(KeyCount event) {
        // Replaces the thumbnail list and the count wholesale with the values carried by the
        // event.
        this.cameraConfig.setOutputName(event.name);
        updateThumbnails();
        this.photoCount = event.count;
        updateCountText(this.photoCount);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SessionResetEvent event) {
        // Starts a new session with a fresh start time, an empty list and a count of 0, all
        // persisted, then posts a guide mode change with false.
        this.cameraConfig.startTimeMillis = System.currentTimeMillis();
        DataCenter.getAccountStorage().getUserConfig().setSnapStartTime(this.cameraConfig.startTimeMillis);
        this.cameraConfig.setOutputName("");
        hideThumbnails();
        this.photoCount = 0;
        updateCountText(0);
        DataCenter.getAccountStorage().getUserConfig().setPhotoCount(this.photoCount);
        GuideDialogManager.getInstance().postModeChange(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SnapStateEvent event) {
        // Applies only in auto mode, as an automatic request with the event's checked value.
        if (this.cameraConfig.autoExposure) {
            setSnapEnabled(true, event.checked);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConfigChangedEvent event) {
        if (this.cameraConfig != null) {
            Log.debug("CameraScreen", "Reload camera config.");
            this.cameraConfig.reloadFromSettings();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ToggleHolder event) {
        // Once the guide dialog is dismissed, the rotating texts move up to 20 dp from the 40 dp
        // set while guiding.
        if (GuideDialogManager.getInstance().dismissGuideDialog()) {
            ((ConstraintLayout.LayoutParams) this.rotatingTextLeft.getLayoutParams()).setMargins(0, AppUtils.dpToPx(20.0f), 0, 0);
            ((ConstraintLayout.LayoutParams) this.rotatingTextRight.getLayoutParams()).setMargins(0, AppUtils.dpToPx(20.0f), 0, 0);
        }
    }

    private void initCameraUi() {
        // The preview size is passed to SnapController on every open; the rest runs once, keyed on
        // snapProgressView, which initSnapUi sets.
        Size previewSize = this.cameraController.getPreviewSize(this.effectView.getWidth(), this.effectView.getHeight());
        this.captureManager.setPreviewSize(previewSize);
        if (this.snapProgressView != null) {
            return;
        }
        this.captureManager.setFrameSize(270, 480);
        this.captureManager.setConfig(this.cameraConfig);
        this.captureManager.setListener(this);
        initSnapUi();
    }

    // Puts the new key first and keeps at most four of the previous keys
    private String mergeFilterKeys(String imageKey) {
        String filterKeys = this.cameraConfig.outputName;
        // Substring match: if the key already occurs anywhere in the string, the list is returned
        // unchanged. Otherwise a,b,c,d,e with new key f gives f,a,b,c,d, five keys, matching the
        // five slots in updateThumbnails.
        if (!TextUtils.isEmpty(filterKeys) && filterKeys.contains(imageKey)) {
            return filterKeys;
        }
        StringBuilder builder = new StringBuilder(imageKey);
        if (!TextUtils.isEmpty(filterKeys)) {
            String[] segments = filterKeys.split(",");
            int appended = 0;
            for (int i = 0; i < segments.length && appended < 4; i++) {
                builder.append(",");
                builder.append(segments[i]);
                appended++;
            }
        }
        return builder.toString();
    }

    private void onStorageWarningConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
        setGuideChoice(2);
    }

    private void onStorageWarningCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
        setGuideChoice(1);
    }

    @Override
    public void onAttributeReady(long sessionId) {
        // Each callback counts one saved snap, handled on the main thread.
        ThreadManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                CameraScreen.this.onSnapEnded2();
            }
        });
    }

    private void onSnapEnded2() {
        // Stops once the count reaches frameBudget, so with a budget of 3 the third call stops.
        // Below that, it stops and shows the disk full dialog when free space is at or below
        // memoryLimit.
        this.snapCount++;
        if (this.snapCount >= this.cameraConfig.frameBudget) {
            Log.warn("CameraScreen", "Reach snap image limited, stop now.");
            stopSnapAsync();
            return;
        }
        long diskSize = StorageUtils.getFreeSpace();
        Log.debugFormat("CameraScreen", "onSnapEnd, disk size: %d", diskSize);
        if (diskSize <= this.cameraConfig.memoryLimit) {
            stopSnapAsync();
            showDiskFullDialog();
        }
    }
}
