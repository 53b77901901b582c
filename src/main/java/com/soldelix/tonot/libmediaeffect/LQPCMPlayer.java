/*
 * Plays raw PCM audio through a streaming AudioTrack: start opens the track and begins playback,
 * write pushes whole buffers, and stop ends playback and frees the track. mAudioTrack is the only
 * state and is null when stopped.
 */
package com.soldelix.tonot.libmediaeffect;

import android.media.AudioTrack;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class LQPCMPlayer {
    private AudioTrack mAudioTrack = null;

    public boolean start() {
        if (this.mAudioTrack != null) {
            return false;
        }
        // The same sample rate and format values go to getMinBufferSize and to the constructor, so
        // the buffer size fits the track; a non-positive result is an error.
        int minBufferSize = AudioTrack.getMinBufferSize(44100, 12, 2);
        if (minBufferSize <= 0) {
            return false;
        }
        try {
            this.mAudioTrack = new AudioTrack(3, 44100, 12, 2, minBufferSize, 1);
            this.mAudioTrack.play();
            return true;
        } catch (IllegalArgumentException | IllegalStateException e) {
            if (this.mAudioTrack != null) {
                this.mAudioTrack.release();
            }
            this.mAudioTrack = null;
            return false;
        }
    }

    public boolean stop() {
        if (this.mAudioTrack == null) {
            return false;
        }
        try {
            this.mAudioTrack.stop();
        } catch (IllegalStateException e) {
            return false;
        }
        this.mAudioTrack.release();
        this.mAudioTrack = null;
        return true;
    }

    public boolean write(ByteBuffer byteBuffer) {
        boolean written = false;
        // The whole capacity is copied from position 0, ignoring position and limit. The position
        // is then reset so the caller's buffer reads from the start again; the result is true only
        // when the track accepted some bytes.
        if (this.mAudioTrack != null) {
            ((Buffer) byteBuffer).position(0);
            byte[] bytes = new byte[byteBuffer.capacity()];
            byteBuffer.get(bytes);
            ((Buffer) byteBuffer).position(0);
            if (this.mAudioTrack.write(bytes, 0, bytes.length) > 0) {
                written = true;
            }
        }
        return written;
    }
}
