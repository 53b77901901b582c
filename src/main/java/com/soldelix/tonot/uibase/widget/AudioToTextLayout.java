/*
 * Provides a tap-to-record speech input panel that sends microphone audio to a speech recognition
 * client and forwards recognised text to a Listener. A tap on the record area checks the
 * record-audio permission; toggleRecording then flips the recording flag and switches the visible
 * views. On start, a worker thread builds a recognition request and engine config, and recognition
 * begins on the pool executor. Recogniser callbacks are posted to the UI thread before reaching
 * the listener. Stopping, a GONE window or the public stop methods cancel the current request by
 * its unique id on a worker thread, and resetUiAsync restores the idle layout.
 */
package com.soldelix.tonot.uibase.widget;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.tools.AAIClientManager;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.yanzhenjie.permission.AndPermission;

import app.util.AppProperties;
import app.util.AppUtils;
import app.resource3.IdRes;
import app.resource3.LayoutRes;
import app.resource3.StringRes;

import app.voice.sdk.audio.source.AudioRecorder;
import app.net.model.HttpRequest;
import app.net.model.ServerError;

import java.util.List;

public class AudioToTextLayout extends FrameLayout {
    private LinearLayout recordPanel;
    private SoundWaveView waveLeft;
    private SoundWaveView waveRight;
    private ImageView toggleButton;
    private TextView statusText;
    private TextView actionText;
    /**
     * Volatile because it is written on the UI thread and read on the pool thread in
     * runRecognizer.
     */
    private volatile boolean recording = false;
    /**
     * Only the first start schedules an extra wave update 100 ms after the immediate one.
     */
    private boolean firstRun = true;
    /**
     * Cleared by hideIcon, after which resetUi leaves the keyboard toggle hidden.
     */
    private boolean showIcon = true;
    /**
     * Last request built by startRecognition, read from other threads. releaseEngine cancels by
     * its unique id, and the field is never set back to null.
     */
    private volatile HttpRequest engineConfig;

    private Listener listener;

    public AudioToTextLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context, attributeSet);
    }

    public AudioToTextLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initViews(context, attributeSet);
    }

    public void setSize(int size) {
    }

    /**
     * Runs on a ThreadManager worker through scheduleStart. With no client it shows a toast and
     * posts resetUi, which also clears recording.
     */
    private void startRecognition() {
        if (AAIClientManager.getInstance().getClient() == null) {
            ToastHelper.getInstance().showShortToast(AppProperties.getInstance().getContext(),
                    StringRes.recognizer_unavailable);
            resetUiAsync();
            return;
        }
        HttpRequest.HttpRequestBuilder httpRequestBuilder = new HttpRequest.HttpRequestBuilder();
        httpRequestBuilder.setPayload(new AudioRecorder());
        httpRequestBuilder.setEngine(new app.net.engine.EngineInfo(app.net.engine.EngineModelType.EngineModelType16K, 0, 0));
        engineConfig = httpRequestBuilder.build();
        app.net.engine.EngineConfig.EngineConfigBuilder engineConfigBuilder = new app.net.engine.EngineConfig.EngineConfigBuilder();
        engineConfigBuilder.setVerbose(false);
        engineConfigBuilder.setCompressed(false);
        engineConfigBuilder.setEnabled(false);
        engineConfigBuilder.setConnectTimeout(1500);
        engineConfigBuilder.setBufferSize(80);
        engineConfigBuilder.setBackoffFactor(2.3f);
        app.net.engine.EngineConfig config = engineConfigBuilder.build();
        if (listener != null) {
            // Posted through statusText so onStartAudio runs on the UI thread.
            statusText.post(() -> notifyStart());
        }
        // Only the config is passed to the pool task; the request is read there from the
        // engineConfig field.
        ThreadManager.getInstance().getPoolExecutor().execute(() -> runRecognizer(config));
    }

    /**
     * All callbacks run on the UI thread through post. onSliceSuccess and onSegmentSuccess get the
     * reason string of the ServerError from onResponse and onRetry respectively, and onAudioNext
     * fires on a tap on the next text.
     */
    public interface Listener {
        void onStartAudio();

        void onSliceSuccess(String string);

        void onSegmentSuccess(String string);

        void onAudioNext();
    }

    /**
     * Starting hides the toggle, status and next text, shows the wave panel and hides the soft
     * keyboard. Stopping shows the status, hides the panel and toggle, and cancels the request.
     */
    private void toggleRecording() {
        recording = !recording;
        if (recording) {
            toggleButton.setVisibility(GONE);
            statusText.setVisibility(GONE);
            recordPanel.setVisibility(VISIBLE);
            actionText.setVisibility(GONE);
            AppUtils.hideKeyboard(recordPanel);
            if (firstRun) {
                firstRun = false;
                recordPanel.postDelayed(this::setWaveVolume, 100);
            }
            setWaveVolume();
            scheduleStart();
        } else {
            statusText.setVisibility(VISIBLE);
            recordPanel.setVisibility(GONE);
            toggleButton.setVisibility(GONE);
            releaseEngineAsync();
        }
    }

    /**
     * stop, stopAudio and stopRecording all only cancel the current request and change neither the
     * recording flag nor the views.
     */
    public void stop() {
        releaseEngineAsync();
    }

    private void setWaveVolume() {
        // Both wave views get the fixed volume 4; no live audio level is fed in here.
        waveRight.setSoundVolume(4);
        waveLeft.setSoundVolume(4);
    }

    private void scheduleStart() {
        ThreadManager.getInstance().execute(this::startRecognition);
    }

    private void onRecordClick(View view) {
        // Without RECORD_AUDIO a runtime request starts, and recording toggles only in the granted
        // callback.
        if (!AndPermission.hasPermissions(getContext(), Manifest.permission.RECORD_AUDIO)) {
            AndPermission.with(getContext()).runtime().permission(Manifest.permission.RECORD_AUDIO)
                    .onGranted((requestCode) -> onPermissionGranted(requestCode))
                    .onDenied((requestCode) -> onPermissionDenied(requestCode)).start();
        } else {
            toggleRecording();
        }
    }

    private void onIconClick(View view) {
        AppUtils.toggleKeyboard(getContext(), view);
    }

    private void onActionClick(View view) {
        if (listener != null) {
            view.post(() -> notifyNext());
        }
    }

    private void initViews(Context context, AttributeSet attributeSet) {
        LayoutInflater.from(context).inflate(LayoutRes.layout_audio_to_text, this);
        toggleButton = findViewById(IdRes.iv_keyboard);
        statusText = findViewById(IdRes.tv_status);
        FrameLayout frameLayout = findViewById(IdRes.fl_record);
        recordPanel = findViewById(IdRes.ll_recording);
        actionText = findViewById(IdRes.tv_next);
        waveLeft = findViewById(IdRes.wave_left);
        waveRight = findViewById(IdRes.wave_right);
        toggleButton.setOnClickListener(this::onIconClick);
        frameLayout.setOnClickListener(this::onRecordClick);
        actionText.setOnClickListener(this::onActionClick);
        waveLeft.reset();
        waveRight.reset();
        // These static SDK limits are set again each time a layout is created, for all users of
        // the client configuration.
        com.tencent.aai.config.ClientConfiguration.setMaxAudioRecognizeConcurrentNumber(2);
        com.tencent.aai.config.ClientConfiguration.setMaxRecognizeSliceConcurrentNumber(10);
    }

    private void releaseEngine() {
        // Nothing to cancel when there is no client or no request has been built yet.
        if (AAIClientManager.getInstance().getClient() == null || engineConfig == null) {
            return;
        }
        AAIClientManager.getInstance().getClient().cancelAudioRecognize(engineConfig.getUniqueId());
    }


    private void onPermissionGranted(List<String> list) {
        toggleRecording();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Only GONE cancels; INVISIBLE leaves recognition running.
        if (visibility == View.GONE) {
            releaseEngineAsync();
        }
    }

    private void onPermissionDenied(List<String> list) {
        // The settings dialog appears only for a permanently denied permission; an ordinary denial
        // shows nothing.
        if (AndPermission.hasAlwaysDeniedPermission(getContext(), list)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(StringRes.permission_record_audio_denied);
            builder.setNegativeButton(StringRes.cancel, (dialog, which) -> dialog.dismiss());
            builder.setPositiveButton(StringRes.go_to_settings, (dialog, which) -> openSettings(dialog, which));
            builder.show();
        }
    }

    private void notifyNext() {
        listener.onAudioNext();
    }

    private void resetUi() {
        recording = false;
        statusText.setVisibility(VISIBLE);
        recordPanel.setVisibility(GONE);
        if (showIcon) {
            toggleButton.setVisibility(VISIBLE);
        }
    }

    private void openSettings(DialogInterface dialogInterface, int which) {
        // Opens the app's permission settings page with request code 100.
        AndPermission.with(getContext()).runtime().setting().start(100);
        dialogInterface.dismiss();
    }

    private void notifyStart() {
        listener.onStartAudio();
    }

    private void runRecognizer(app.net.engine.EngineConfig engineConfig) {
        // Checked on the pool thread, so a stop tapped before this task runs prevents recognition
        // from starting.
        if (!recording) {
            return;
        }
        AAIClientManager.getInstance().getClient()
                .startAudioRecognize(this.engineConfig, new app.net.listener.NetworkListener() {

                    @Override
                    public void onMessage(HttpRequest httpRequest, String string) {

                    }

                    @Override
                    public void onResponse(HttpRequest httpRequest, ServerError serverError, int couter) {
                        if (listener != null) {
                            // Each response's reason string reaches the listener as
                            // onSliceSuccess.
                            statusText.post(() -> notifySlice(serverError));
                        }
                    }

                    @Override
                    public void onError(HttpRequest httpRequest, app.error.RecognizeException recognizeException, app.error.RecognizeResult recognizeResult) {
                        // Posts the UI reset, which clears recording, and shows a failure toast.
                        // Exception details are only logged.
                        resetUiAsync();
                        ToastHelper.getInstance().showShortToast(getContext(), StringRes.recognize_failed);
                        if (recognizeException != null) {
                            com.winom.olog.Log.info("AudioToTextLayout", "ClientException ---->" + recognizeException.toString());
                        }
                        if (recognizeResult != null) {
                            com.winom.olog.Log.info("AudioToTextLayout", "ServerException ---->" + recognizeResult.toString());
                        }
                    }

                    @Override
                    public void onRetry(HttpRequest httpRequest, ServerError serverError, int counter) {
                        if (listener != null) {
                            // Retries reach the listener as onSegmentSuccess with the reason
                            // string, like onResponse does.
                            statusText.post(() -> notifySegment(serverError));
                        }
                    }

                    private void notifySlice(ServerError serverError) {
                        listener.onSliceSuccess(serverError.getReason());
                    }

                    private void notifySegment(ServerError serverError) {
                        listener.onSegmentSuccess(serverError.getReason());
                    }
                }, engineConfig);

    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void resetUiAsync() {
        // Posting through toggleButton lets callers on any thread reset the views on the UI
        // thread.
        toggleButton.post(this::resetUi);
    }

    /**
     * Hides the toggle now if it is shown, and showIcon keeps later resets from showing it again.
     */
    public void hideIcon() {
        showIcon = false;
        if (toggleButton.getVisibility() == View.VISIBLE) {
            toggleButton.setVisibility(View.GONE);
        }
    }

    public void releaseEngineAsync() {
        // Cancellation runs on a ThreadManager worker rather than the calling thread.
        ThreadManager.getInstance().execute(this::releaseEngine);
    }

    public void reset() {
        resetUiAsync();
    }

    public void stopAudio() {
        releaseEngineAsync();
    }

    public void stopRecording() {
        releaseEngineAsync();
    }
}
