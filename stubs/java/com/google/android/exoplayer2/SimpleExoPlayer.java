// Stand-in for ExoPlayer 2 SimpleExoPlayer: the called player surface, handed on to android.media.MediaPlayer.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    /** Told the video size once the media is prepared (used by PlayerView). */
    public interface VideoSizeListener {
        void onVideoSizeChanged(int width, int height);
    }

    private final Context context;
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private VideoSizeListener videoSizeListener;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private int repeatMode = REPEAT_MODE_OFF;
    private boolean sourceLooping;
    private long pendingSeekMs;
    private float volume = 1f;
    private PlaybackParameters playbackParameters;
    private Surface surface;

    SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Opens the source's URI in a new MediaPlayer and prepares it asynchronously. */
    public void prepare(MediaSource mediaSource) {
        releaseMediaPlayer();
        sourceLooping = mediaSource.isLooping();
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(mp -> onPrepared());
        player.setOnCompletionListener(mp -> {
            if (!mp.isLooping()) {
                setState(STATE_ENDED);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            prepared = false;
            setState(STATE_IDLE);
            ExoPlaybackException error = new ExoPlaybackException("MediaPlayer error " + what + "/" + extra);
            for (EventListener listener : listeners) {
                listener.onPlayerError(error);
            }
            return true;
        });
        player.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                setState(STATE_BUFFERING);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                setState(STATE_READY);
            }
            return false;
        });
        player.setOnVideoSizeChangedListener((mp, width, height) -> {
            if (videoSizeListener != null) {
                videoSizeListener.onVideoSizeChanged(width, height);
            }
        });
        try {
            Uri uri = mediaSource.getUri();
            Map<String, String> headers = new HashMap<>();
            if (mediaSource.getDataSourceFactory() instanceof DefaultDataSourceFactory) {
                String userAgent = ((DefaultDataSourceFactory) mediaSource.getDataSourceFactory()).getUserAgent();
                if (userAgent != null) {
                    headers.put("User-Agent", userAgent);
                }
            }
            player.setDataSource(context, uri, headers);
            if (surface != null) {
                player.setSurface(surface);
            }
            player.setVolume(volume, volume);
            player.setLooping(sourceLooping || repeatMode != REPEAT_MODE_OFF);
            setState(STATE_BUFFERING);
            player.prepareAsync();
        } catch (Exception e) {
            setState(STATE_IDLE);
            ExoPlaybackException error = new ExoPlaybackException("cannot open " + mediaSource.getUri(), e);
            for (EventListener listener : listeners) {
                listener.onPlayerError(error);
            }
        }
    }

    private void onPrepared() {
        prepared = true;
        if (pendingSeekMs > 0) {
            mediaPlayer.seekTo((int) pendingSeekMs);
        }
        setState(STATE_READY);
        if (playWhenReady) {
            start();
        }
    }

    private void start() {
        applyPlaybackParameters();
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    private void applyPlaybackParameters() {
        // A speed change is dropped below API 23, and a speed the platform refuses is swallowed.
        // The library changes speed on any API level.
        if (playbackParameters != null && mediaPlayer != null && prepared && Build.VERSION.SDK_INT >= 23) {
            try {
                mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(playbackParameters.speed));
            } catch (RuntimeException ignored) {
                // the platform refused the speed; keep playing at the current one
            }
        }
    }

    private void setState(int state) {
        // Listeners hear only changes of playback state. setPlayWhenReady never calls
        // onPlayerStateChanged, unlike the library, which reports a change of either value.
        if (playbackState == state) {
            return;
        }
        playbackState = state;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    public void setVideoSurface(Surface surface) {
        this.surface = surface;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    public void setVideoSizeListener(VideoSizeListener listener) {
        this.videoSizeListener = listener;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public float getVolume() {
        return volume;
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (mediaPlayer != null && prepared) {
            if (playWhenReady) {
                start();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(sourceLooping || repeatMode != REPEAT_MODE_OFF);
        }
    }

    @Override
    public void seekTo(long positionMs) {
        pendingSeekMs = positionMs;
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo((int) positionMs);
        }
    }

    @Override
    public long getCurrentPosition() {
        if (mediaPlayer != null && prepared) {
            return mediaPlayer.getCurrentPosition();
        }
        return pendingSeekMs;
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        this.playbackParameters = playbackParameters;
        // A speed set while paused or preparing is only stored and is applied at the next start,
        // where the library applies it at once.
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            applyPlaybackParameters();
        }
    }

    @Override
    public void stop() {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.stop();
        }
        prepared = false;
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        releaseMediaPlayer();
        listeners.clear();
        playbackState = STATE_IDLE;
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }
}
