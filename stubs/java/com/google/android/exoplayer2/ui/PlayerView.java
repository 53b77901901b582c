// Stand-in for ExoPlayer 2 PlayerView: a frame showing a SimpleExoPlayer's video on a TextureView, with a buffering spinner and its other (controller) children shown on touch.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

public class PlayerView extends FrameLayout {
    public static final int RESIZE_MODE_FIT = 0;
    public static final int RESIZE_MODE_FIXED_WIDTH = 1;
    public static final int RESIZE_MODE_FIXED_HEIGHT = 2;
    public static final int RESIZE_MODE_FILL = 3;
    public static final int RESIZE_MODE_ZOOM = 4;

    public static final int SHOW_BUFFERING_NEVER = 0;
    public static final int SHOW_BUFFERING_WHEN_PLAYING = 1;
    public static final int SHOW_BUFFERING_ALWAYS = 2;

    private final TextureView textureView;
    private final ProgressBar bufferingView;
    private Surface surface;
    private SimpleExoPlayer player;
    private int resizeMode = RESIZE_MODE_FIT;
    private int showBuffering = SHOW_BUFFERING_NEVER;
    private boolean useController = true;
    private int controllerShowTimeoutMs = 5000;
    private int videoWidth;
    private int videoHeight;
    private final Runnable hideControllerAction = () -> setControllerVisible(false);

    private final Player.EventListener stateListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            updateBuffering();
            if (playbackState == Player.STATE_READY && playWhenReady) {
                scheduleHideController();
            } else if (playbackState == Player.STATE_ENDED || playbackState == Player.STATE_IDLE) {
                setControllerVisible(useController);
            }
        }
    };

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attrs go only to the superclass, so XML settings such as resize mode are not read,
     * unlike ExoPlayer, which reads them.
     */
    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Video always goes to a TextureView, whereas ExoPlayer's PlayerView uses a SurfaceView
        // unless configured otherwise.
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                surface = new Surface(texture);
                if (player != null) {
                    player.setVideoSurface(surface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                if (player != null) {
                    player.setVideoSurface(null);
                }
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        addView(textureView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        bufferingView = new ProgressBar(context);
        bufferingView.setIndeterminate(true);
        bufferingView.setVisibility(View.GONE);
        addView(bufferingView, 1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setPlayer(Player newPlayer) {
        if (player == newPlayer) {
            return;
        }
        if (player != null) {
            player.removeListener(stateListener);
            player.setVideoSurface(null);
            player.setVideoSizeListener(null);
        }
        // A Player that is not a SimpleExoPlayer is dropped as if null, whereas ExoPlayer's
        // PlayerView accepts any Player.
        player = newPlayer instanceof SimpleExoPlayer ? (SimpleExoPlayer) newPlayer : null;
        videoWidth = 0;
        videoHeight = 0;
        if (player != null) {
            player.addListener(stateListener);
            player.setVideoSizeListener((width, height) -> {
                videoWidth = width;
                videoHeight = height;
                requestLayout();
            });
            if (surface != null) {
                player.setVideoSurface(surface);
            }
        }
        updateBuffering();
    }

    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
        requestLayout();
    }

    public void setShowBuffering(int showBuffering) {
        this.showBuffering = showBuffering;
        updateBuffering();
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
        setControllerVisible(useController);
    }

    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
        this.controllerShowTimeoutMs = controllerShowTimeoutMs;
    }

    private void updateBuffering() {
        boolean buffering = player != null && player.getPlaybackState() == Player.STATE_BUFFERING
                && (showBuffering == SHOW_BUFFERING_ALWAYS
                || showBuffering == SHOW_BUFFERING_WHEN_PLAYING && player.getPlayWhenReady());
        bufferingView.setVisibility(buffering ? View.VISIBLE : View.GONE);
    }

    /**
     * No control view is built, so only children added besides the video and spinner are shown or
     * hidden; ExoPlayer inflates its own PlayerControlView instead.
     */
    private void setControllerVisible(boolean visible) {
        removeCallbacks(hideControllerAction);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != textureView && child != bufferingView) {
                child.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void scheduleHideController() {
        removeCallbacks(hideControllerAction);
        if (useController && controllerShowTimeoutMs > 0) {
            postDelayed(hideControllerAction, controllerShowTimeoutMs);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!useController) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            setControllerVisible(true);
            scheduleHideController();
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        if (videoWidth <= 0 || videoHeight <= 0 || width <= 0 || height <= 0) {
            return;
        }
        float videoAspect = videoWidth / (float) videoHeight;
        float viewAspect = width / (float) height;
        int w = width;
        int h = height;
        switch (resizeMode) {
            case RESIZE_MODE_FIXED_WIDTH:
                h = Math.round(width / videoAspect);
                break;
            case RESIZE_MODE_FIXED_HEIGHT:
                w = Math.round(height * videoAspect);
                break;
            case RESIZE_MODE_FILL:
                break;
            case RESIZE_MODE_ZOOM:
                if (videoAspect > viewAspect) {
                    w = Math.round(height * videoAspect);
                } else {
                    h = Math.round(width / videoAspect);
                }
                break;
            default:
                if (videoAspect > viewAspect) {
                    h = Math.round(width / videoAspect);
                } else {
                    w = Math.round(height * videoAspect);
                }
                break;
        }
        int l = (width - w) / 2;
        int t = (height - h) / 2;
        textureView.layout(l, t, l + w, t + h);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(hideControllerAction);
    }
}
