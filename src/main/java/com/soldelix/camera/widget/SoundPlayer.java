package com.soldelix.camera.widget;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

public class SoundPlayer {

    private final Context context;
    private final SoundPool soundPool;
    private final SparseIntArray soundIds = new SparseIntArray();

    private int activeStreamId = 0;
    private int currentSoundId = 0;

    public SoundPlayer(Context context) {
        this.context = context;
        // With a single stream, starting one sound cuts off any other.
        soundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setLegacyStreamType(AudioManager.STREAM_MUSIC).build())
                .build();
    }

    public int getCurrentSoundId(){
        return this.currentSoundId;
    }
    public boolean isPlaying() {
        // A stream id of 0 means nothing is playing, including when SoundPool.play failed.
        return activeStreamId != 0;
    }

    /**
     * Asynchronously load the sound id with the given resource id.
     *
     * @param rawResId the resource id to be loaded
     */
    public void loadSound(int rawResId) {
        // Loading is asynchronous, so playing before loading completes may produce no sound.
        final int soundId = soundPool.load(context, rawResId, 1);
        soundIds.put(rawResId, soundId);
    }

    /**
     * Play the sound with the given resource id and volume gain (0.0 to 1.0 inclusive).
     * The sound must be loaded by calling {@link SoundPlayer#loadSound(int)} first.
     *
     * @param rawResId the resource id of the sound to be played
     * @param gain     the volume gain to be applied to the output (0.0 to 1.0 inc)
     */
    public void play(int rawResId, float gain) {
        if (isPlaying()) {
            stop();
        }
        final Integer id = soundIds.get(rawResId);
        if (id == null) {
            throw new IllegalStateException("Sound not loaded. Must call #loadSound first.");
        }
        // Loop -1 repeats until stop(). Priority is 0 and rate 1.0.
        activeStreamId = soundPool.play(id, gain, gain, 0, -1, 1.0f);
        currentSoundId = rawResId;
    }

    /**
     * Release any resources held by this instance.
     */
    public void release() {
        // The SoundPool cannot be used after this call.
        soundPool.release();
    }

    /**
     * Stop any currently playing sound.
     */
    public void stop() {
        if (activeStreamId != 0) {
            soundPool.stop(activeStreamId);
            activeStreamId = 0;
            // currentSoundId is -1 after a stop but 0 before the first play.
            currentSoundId = -1;
        }
    }

}
