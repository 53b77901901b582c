/*
 * Card that plays one video file or URL in an embedded ExoPlayer view, with a speed picker and a
 * preview button. The host sets the path, size and display type, then startPlayback or playVideo
 * creates a player, applies the saved speed and seeks to resumePosition. Window visibility drives
 * the lifecycle: hiding the window saves the position and releases the player, showing it again
 * rebuilds the player at that position, and detaching releases it. resumePosition also survives
 * instance-state saving through SavedState, and player state and errors go to the PlayListener.
 */
package com.soldelix.tonot.uibase.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.PlaybackParameters;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.uibase.activities.PlayListener;
import com.winom.olog.Log;
import app.config2.UserConfig;
import app.util.AppUtils;
import app.resource3.ColorIds;
import app.resource3.DrawableIds;
import app.resource3.IdRes;
import app.resource3.LayoutRes;
import app.resource3.StringRes;

public class VideoPlayerView extends CardView implements com.google.android.exoplayer2.Player.EventListener {

    private PlayerView playerView;
    private String videoPath;
    /**
     * Where the next startPlayback seeks to; set by savePositionAndRelease and state restore,
     * zeroed by restartPlayer and playVideo.
     */
    private long resumePosition = 0;
    /**
     * Null whenever no playback is active; each start creates a new instance.
     */
    private SimpleExoPlayer player;
    /**
     * Chooses styling in updateLayout, and muted looping playback for types 2 and 6.
     */
    private int displayType;
    private PlayListener playCallback;
    private TextView speedText;
    private UserConfig prefs;
    private ImageView playIcon;
    private ImageView previewButton;
    private int videoWidth;
    private int videoHeight;
    /**
     * Each label is a number followed by one character, which applySpeed strips.
     */
    private static final String[] speedOptions = new String[]{"1.0x", "1.25x","1.5x","2.0x"};

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Loads the layout into this card and wires the speed label and preview button; the label
        // shows the saved speed or 1.0x.
        prefs = DataCenter.getInstance().getUserConfig();
        inflate(getContext(), LayoutRes.video_player_view, this);
        setMaxCardElevation(0f);
        setCardElevation(0f);
        playerView = findViewById(IdRes.player_view);
        speedText = playerView.findViewById(IdRes.speed_text);
        previewButton = playerView.findViewById(IdRes.preview_button);
        playIcon = playerView.findViewById(IdRes.play_icon);
        playerView.setControllerShowTimeoutMs(2000);
        playIcon.setBackgroundResource(DrawableIds.video_play_icon);
        setRadius((float) AppUtils.dpToPx(3));
        // Preference key 3 holds the chosen speed label, shared with onSpeedSelected and
        // startPlayback.
        speedText.setText(prefs.getString(3, "1.0x"));
        speedText.setOnClickListener(this::showSpeedDialog);
        previewButton.setOnClickListener(this::openPreview);
    }

    public VideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        prefs = DataCenter.getInstance().getUserConfig();
        inflate(getContext(), LayoutRes.video_player_view, this);
        setMaxCardElevation(0f);
        setCardElevation(0f);
        playerView = findViewById(IdRes.player_view);
        speedText = playerView.findViewById(IdRes.speed_text);
        previewButton = playerView.findViewById(IdRes.preview_button);
        playIcon = playerView.findViewById(IdRes.play_icon);
        playerView.setControllerShowTimeoutMs(2000);
        playIcon.setBackgroundResource(DrawableIds.video_play_icon);
        setRadius((float) AppUtils.dpToPx(3));
        speedText.setText(prefs.getString(3, "1.0x"));
        speedText.setOnClickListener(this::showSpeedDialog);
        previewButton.setOnClickListener(this::openPreview);
    }

    private DataSource.Factory createDataSourceFactory(Context context) {
        return new DefaultDataSourceFactory(context, "exoplayer 3.9.0");
    }

    /**
     * Turns a label such as 1.25x into 1.25 by dropping its last character; an empty value means
     * normal speed. Needs a live player.
     */
    private void applySpeed(String speedVal) {
        float speed;
        if (TextUtils.isEmpty(speedVal)) {
            speed = 1f;
        } else {
            try {
                speed = Float.parseFloat(speedVal.substring(0, speedVal.length() - 1));
            } catch (IllegalArgumentException e) {
                speed = 1f;
                Log.error("VideoPlayerView", "Parse Speed Fail: " + speedVal);
            }
        }
        player.setPlaybackParameters(new PlaybackParameters(speed));
    }

    private void onSpeedSelected(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        // which indexes speedOptions because the dialog list is built from that same array.
        String selected = speedOptions[which];
        // Saved before applying, so the next playback and the label on the next inflate use the
        // same speed.
        prefs.putString(3, selected);
        speedText.setText(selected);
        applySpeed(selected);
    }

    private void updateLayout() {
        // 未设置宽度时不显示控制栏
        if (videoWidth == 0) {
            playerView.setUseController(false);
        }

        // Type 3 gets a flat background and icon, no preview button and square corners; types 2
        // and 6 hide the controller; any other type gets the round icon and a 10 px radius.
        if (displayType == 3) {
            setBackgroundColor(AppUtils.getColor(ColorIds.flat_video_background));
            playIcon.setBackgroundResource(DrawableIds.video_play_icon_flat);
            previewButton.setVisibility(View.GONE);
            setRadius(0);
        } else if (displayType == 2) {
            playerView.setUseController(false);
            setBackground(AppUtils.getDrawable(DrawableIds.video_card_background));
            playIcon.setBackgroundResource(DrawableIds.video_play_icon);
            setRadius((float) AppUtils.dpToPx(3));
        } else if (displayType == 6) {
            playerView.setUseController(false);
            setBackgroundColor(AppUtils.getColor(ColorIds.muted_video_background));
        } else {
            playIcon.setBackgroundResource(DrawableIds.video_play_icon_round);
            setRadius(10);
        }
    }

    private void showSpeedDialog(View view) {
        // The tap is ignored without a live player, or when the context is not an Activity, which
        // the dialog needs.
        if (player == null) {
            return;
        }
        if (!(getContext() instanceof Activity)) {
            return;
        }
        Activity context = ((Activity) getContext());
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setTitle("选择倍速");
        builder.setItems(speedOptions, this::onSpeedSelected);
        builder.setNegativeButton(StringRes.cancel, (dialogInterface, i) -> dialogInterface.dismiss());
        builder.show();
    }

    private void openPreview(View view) {
        Context context = view.getContext();
        // Hands videoPath to the preview route through ARouter as the video_url extra.
        com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/appcommon/previewVideo")
                .withString("video_url", videoPath).navigation(context);
    }

    public void releasePlayer() {
        // Releases without saving the position or removing the listener; used on detach.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void savePositionAndRelease() {
        if (player != null) {
            // Position is read before release, since player is nulled afterwards.
            resumePosition = player.getCurrentPosition();
            player.removeListener(this);
            player.stop();
            player.release();
            player = null;
        }
    }

    public void restartPlayer() {
        // Only restarts while the window is visible; the saved position is discarded, so playback
        // begins at 0.
        if (getWindowVisibility() == View.VISIBLE) {
            if (player != null) {
                savePositionAndRelease();
            }
            resumePosition = 0;
            startPlayback(createDataSourceFactory(getContext()), videoPath);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Every state change is forwarded, not only the ended state, so the listener must inspect
        // playbackState.
        if (playCallback != null) {
            playCallback.onPlayFinish(playbackState);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.infoFormat("VideoPlayerView", "onPlayerError", error);
        if (playCallback != null) {
            playCallback.onPlayError();
        }
    }

    public void startPlayback(DataSource.Factory factory, String videoPath) {
        // A null or empty path does nothing and leaves player as it was.
        if (TextUtils.isEmpty(videoPath)) {
            return;
        }
        com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory trackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
        // Each caller in this class releases any earlier player first, since this always builds a
        // new one.
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        player = ExoPlayerFactory.newSimpleInstance(getContext(), trackSelector);
        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        playerView.setPlayer(player);
        ExtractorMediaSource source = new ExtractorMediaSource.Factory(factory).createMediaSource(Uri.parse(videoPath));
        if (displayType == 2 || displayType == 6) {
            // Resize mode 1 (fixed width) for portrait or square clips and 2 (fixed height) for
            // landscape; these types also play muted and loop forever.
            playerView.setResizeMode((videoWidth <= videoHeight) ? 1 : 2);
            player.setVolume(0);
            LoopingMediaSource looping = new LoopingMediaSource(source);
            player.prepare(looping);
        } else {
            player.prepare(source);
        }
        player.setPlayWhenReady(true);
        // Paths starting with "http" show buffering while playing; others never do.
        if (videoPath.startsWith("http")) {
            playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        } else {
            playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
        }
        // Resumes at resumePosition, which is 0 for a fresh start.
        player.seekTo(resumePosition);
        player.addListener(this);
        // The empty default makes applySpeed fall back to 1x when no speed was ever chosen.
        String speedVal = prefs.getString(3, "");
        applySpeed(speedVal);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detach only releases, so the position is not saved here.
        releasePlayer();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        if (state instanceof SavedState) {
            // Picked up by the next startPlayback.
            resumePosition = ((SavedState) state).savedPosition;
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return new SavedState(super.onSaveInstanceState(), resumePosition);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Coming back into view rebuilds the player at the saved position; leaving saves the
        // position and frees the player.
        if (visibility == View.VISIBLE) {
            if (!TextUtils.isEmpty(videoPath)) {
                // Saves the position of any still-running player before a new one is built, so
                // that position is not lost.
                savePositionAndRelease();
                startPlayback(createDataSourceFactory(getContext()), videoPath);
            }
        } else {
            savePositionAndRelease();
        }
    }

    public void setHeight(int height) {
        this.videoHeight =  height;
    }

    public void setType(int type) {
        this.displayType = type;
        updateLayout();
    }

    public void setVideoPath(String path) {
        this.videoPath = path;
    }

    public void setWidth(int width) {
        this.videoWidth = width;
    }

    public void setmCallback(PlayListener playListener) {
        this.playCallback = playListener;
    }

    /**
     * Carries resumePosition through view state; the long is written after the superclass data and
     * read back in the same order.
     */
    static class SavedState extends View.BaseSavedState {
        long savedPosition;

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                // Built with 0 first, then the long is read right after the superclass data that
                // the constructor consumed.
                SavedState state = new SavedState(in, 0L);
                state.savedPosition = in.readLong();
                return state;
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public SavedState(Parcelable input, long savedPosition) {
            super(input);
            this.savedPosition = savedPosition;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeLong(savedPosition);
        }

        public SavedState(Parcel in, long savedPosition) {
            super(in);
            this.savedPosition = savedPosition;
        }
    }

    public void playVideo(String videoPath) {
        this.videoPath = videoPath;
        // Switching to a new path always starts from the beginning, even though the old position
        // is saved first.
        savePositionAndRelease();
        resumePosition = 0;
        startPlayback(createDataSourceFactory(getContext()), videoPath);
    }
}
