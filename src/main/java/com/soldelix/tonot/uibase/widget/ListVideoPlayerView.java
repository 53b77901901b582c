/*
 * A rounded, flat card that plays one video path in a loop with ExoPlayer and ties the player's
 * life to window visibility. setVideoPath and setHasPlayer set it up: enabling creates a player
 * through restart, and disabling releases it. While enabled, each window visibility change
 * releases the player but keeps its position, and becoming visible builds a new player that seeks
 * back there. Detaching from the window releases the player. The position also survives state
 * saving through SavedState, and player errors and state changes go to the PlayListener.
 */
package com.soldelix.tonot.uibase.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.cardview.widget.CardView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.uibase.activities.PlayListener;
import com.winom.olog.Logger2;

import app.util.AppUtils;
import app.config2.UserConfig;
import app.resource3.IdRes;
import app.resource3.LayoutRes;

public class ListVideoPlayerView extends CardView implements Player.EventListener {

    private PlayerView playerView;

    private String videoPath;

    private SimpleExoPlayer player;

    /**
     * Playback position in milliseconds that the next play seeks to. releaseKeepPosition and state
     * restore set it, and restart resets it to 0.
     */
    private long position = 0L;

    /**
     * Gate for automatic playback on visibility changes; when it is false, the player is released
     * instead.
     */
    private boolean hasPlayer;

    private UserConfig settings = DataCenter.getAccountStorage().getUserConfig();

    private PlayListener callback;

    /**
     * The last volume applied to or read from the player, and it is used for each new player. It
     * starts at 0, so a new player is muted until setVolume(true) runs while a player exists.
     */
    private float volume;

    public ListVideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors do the same setup: they inflate the layout into this card, remove the
        // elevation shadow and round the corners by 4dp.
        inflate(getContext(), LayoutRes.list_video_player, this);
        setMaxCardElevation(0);
        setCardElevation(0);
        playerView = this.findViewById(IdRes.player_view);
        setRadius(AppUtils.dpToPx(4.0f));
    }

    public ListVideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), LayoutRes.list_video_player, this);
        setMaxCardElevation(0);
        setCardElevation(0);
        playerView = this.findViewById(IdRes.player_view);
        setRadius(AppUtils.dpToPx(4.0f));
    }

    private DataSource.Factory createDataSourceFactory(Context context) {
        return new DefaultDataSourceFactory(context, "exoplayer 3.9.0");
    }

    /**
     * The setting ends with a one-character suffix that is cut off before parsing; falls back to 1.
     */
    private void setPlaybackSpeed(String speedSetting) {
        float speed;
        if (!TextUtils.isEmpty(speedSetting)) {
            try {
                // For a value of length n, only the first n-1 characters are parsed, so a
                // four-character setting that starts with "1.5" gives a speed of 1.5. A
                // one-character value leaves an empty string, whose parse throws and is caught.
                speed = Float.parseFloat(speedSetting.substring(0, speedSetting.length() - 1));
            } catch (IllegalArgumentException e) {
                speed = 1;
                Logger2.warn("VideoPlayerView", "Parse Speed Fail: " + speedSetting);
            }
        } else {
            speed = 1;
        }
        // Needs player to be set, so play calls this only after the player is built.
        player.setPlaybackParameters(new PlaybackParameters(speed));
    }

    public float getVolume() {
        if (player != null) {
            // Reads the live value when a player exists and caches it, so the volume is still
            // known after release.
            volume = player.getVolume();
        }
        return volume;
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Logger2.exception("VideoPlayerView", "onPlayerError", error);
        if (callback != null) {
            callback.onPlayError();
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Every playback state change is forwarded as onPlayFinish with the raw state, not only
        // the ended state, so the listener has to check the value.
        if (callback != null) {
            callback.onPlayFinish(playbackState);
        }
    }

    /**
     * Builds a fresh player on every call and does not release an existing one; restart and
     * onWindowVisibilityChanged release first. An empty url returns before any player is made.
     */
    public void play(DataSource.Factory dataSourceFactory, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory trackSelectionFactory = new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        player = ExoPlayerFactory.newSimpleInstance(getContext(), trackSelector);
        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        playerView.setPlayer(player);

        ExtractorMediaSource videoSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url));
        // Looping comes from wrapping the source, which is why the repeat mode above can stay off.
        LoopingMediaSource mediaSource = new LoopingMediaSource(videoSource);
        player.prepare(mediaSource);
        player.setVolume(volume);
        player.setPlayWhenReady(true);

        // Any url starting with "http", https included, shows buffering while playing; local
        // paths never do.
        if (url.startsWith("http")) {
            playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        } else {
            playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
        }

        // Seeking after prepare resumes at the kept position; a position of 0 starts from the
        // beginning.
        player.seekTo(position);
        player.addListener(this);

        // The speed comes from the user settings with an empty default, which setPlaybackSpeed
        // maps to 1.
        setPlaybackSpeed(settings.getString(3, ""));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching frees the player without saving the position or removing this listener.
        release();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);

        // Other state types leave position at its current value.
        if (state instanceof SavedState) {
            position = ((SavedState) state).position;
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return new SavedState(super.onSaveInstanceState(), position);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // With hasPlayer set, becoming visible rebuilds the player at the kept position and any
        // other change drops it, keeping the position; without hasPlayer the player is dropped.
        if (hasPlayer) {
            if (!TextUtils.isEmpty(videoPath)) {
                releaseKeepPosition();
                if (visibility == View.VISIBLE) {
                    play(createDataSourceFactory(getContext()), videoPath);
                }
            }
        } else {
            release();
        }
    }

    /**
     * Unlike releaseKeepPosition, this does not store the position, so a later play resumes
     * wherever position was last set.
     */
    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void releaseKeepPosition() {
        if (player != null) {
            // The position is read while the player still exists, before it is stopped, released
            // and dropped.
            position = player.getCurrentPosition();
            player.removeListener(this);
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Does nothing while the window is not visible. Otherwise it stops any current player and
     * plays videoPath from the start.
     */
    public void restart() {
        if (getWindowVisibility() == View.VISIBLE) {
            if (player != null) {
                releaseKeepPosition();
            }
            position = 0L;
            play(createDataSourceFactory(getContext()), videoPath);
        }
    }

    /**
     * Turning this on starts playback from 0 only if the window is visible; otherwise
     * onWindowVisibilityChanged starts it later.
     */
    public void setHasPlayer(boolean hasPlayer) {
        this.hasPlayer = hasPlayer;
        if (hasPlayer) {
            restart();
        } else {
            release();
        }
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    /**
     * With no player, the call does nothing and does not even store the value for the next play.
     */
    public void setVolume(boolean volumeOn) {
        if (player != null) {
            volume = volumeOn ? 1f : 0f;
            player.setVolume(volume);
        }
    }

    public void setmCallback(PlayListener callback) {
        this.callback = callback;
    }

    /**
     * Parcels the playback position after the superclass state, and CREATOR reads it back in the
     * same order.
     */
    static class SavedState extends BaseSavedState {
        long position;

        public SavedState(Parcelable superState, long position) {
            super(superState);
            this.position = position;
        }

        public SavedState(Parcel in, long defaultPosition) {
            super(in);
            position = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeLong(position);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source, 0L);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
