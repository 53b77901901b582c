/*
 * Encodes raw YUV frames to H.264 with MediaCodec in buffer mode and hands each encoded output to
 * native code through FrameEncoded. Calls must follow this order: init; then, for each frame,
 * getInputBuffer, fill the buffer, queueInputBuffer, and encodeFrame to drain output; and finally
 * release. getInputBuffer and queueInputBuffer share mInputBufferIndex, so each dequeued input
 * buffer must be queued before the next one is fetched.
 */
package com.soldelix.tonot.libmediaeffect;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import com.winom.olog.Logger;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class LQVideoEncoder {
    /**
     * Frame type codes passed to FrameEncoded; encodeFrame sends FRAME_SPSPPS, FRAME_I and
     * FRAME_P.
     */
    private static final int FRAME_B = 4;
    private static final int FRAME_DEFAULT = 1;
    private static final int FRAME_ERROR = 0;
    private static final int FRAME_I = 2;
    private static final int FRAME_IDRFRAME = 6;
    private static final int FRAME_P = 3;
    private static final int FRAME_SPSPPS = 5;
    private static final String MIME_TYPE = "video/avc";
    private static final String TAG = "LQVideoEncoder";
    /**
     * Wait per output dequeue in microseconds, as MediaCodec expects, so 40 ms.
     */
    private static final long TIMEOUT = 40000;
    private MediaCodec mEncoder = null;
    private MediaCodec.BufferInfo mEncodeBufferInfo = new MediaCodec.BufferInfo();
    /**
     * Index of the input buffer taken by getInputBuffer and not yet queued; -1 when there is none.
     */
    private int mInputBufferIndex = -1;

    private static native void FrameEncoded(long context, ByteBuffer buffer, int size, long presentationTimeUs, int frameType);

    /**
     * Returns the first encoder in the platform codec list that lists the MIME type, ignoring
     * case, or null.
     */
    private static MediaCodecInfo selectCodec(String mimeType) {
        int codecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < codecCount; i++) {
            MediaCodecInfo codecInfoAt = MediaCodecList.getCodecInfoAt(i);
            if (codecInfoAt.isEncoder()) {
                String[] supportedTypes = codecInfoAt.getSupportedTypes();
                for (String type : supportedTypes) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        return codecInfoAt;
                    }
                }
            }
        }
        return null;
    }

    public void encodeFrame(long context) {
        // The output buffer array is read once before draining. The loop stops at the first
        // negative dequeue result, which covers a timeout and the codec's info codes alike, so
        // later output waits for the next call.
        ByteBuffer[] outputBuffers = this.mEncoder.getOutputBuffers();
        int outputIndex = this.mEncoder.dequeueOutputBuffer(this.mEncodeBufferInfo, TIMEOUT);
        while (outputIndex >= 0) {
            // Config data is tested first so it is reported as FRAME_SPSPPS and not as FRAME_I.
            // All other frames go out as FRAME_P.
            boolean keyFrame = (this.mEncodeBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            long presentationTimeUs = this.mEncodeBufferInfo.presentationTimeUs;
            // codec config data (SPS/PPS)
            if ((this.mEncodeBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                FrameEncoded(context, outputBuffers[outputIndex], this.mEncodeBufferInfo.size, presentationTimeUs, FRAME_SPSPPS);
            } else if (keyFrame) {
                FrameEncoded(context, outputBuffers[outputIndex], this.mEncodeBufferInfo.size, presentationTimeUs, FRAME_I);
            } else {
                FrameEncoded(context, outputBuffers[outputIndex], this.mEncodeBufferInfo.size, presentationTimeUs, FRAME_P);
            }
            // Each buffer goes back to the codec after the native callback returns, so the
            // callback must copy whatever it keeps.
            this.mEncoder.releaseOutputBuffer(outputIndex, false);
            outputIndex = this.mEncoder.dequeueOutputBuffer(this.mEncodeBufferInfo, TIMEOUT);
        }
    }

    public ByteBuffer getInputBuffer() {
        // Waits with no timeout until the codec frees an input buffer. The buffer is cleared so
        // the caller writes from the start with the full capacity.
        this.mInputBufferIndex = this.mEncoder.dequeueInputBuffer(-1);
        if (this.mInputBufferIndex >= 0) {
            ByteBuffer byteBuffer = this.mEncoder.getInputBuffers()[this.mInputBufferIndex];
            ((Buffer) byteBuffer).position(0);
            ((Buffer) byteBuffer).clear();
            return byteBuffer;
        }
        this.mInputBufferIndex = -1;
        return null;
    }

    public boolean init(int width, int height, int frameRate, int bitRate, int iFrameInterval) {
        MediaCodecInfo codecInfo = selectCodec(MIME_TYPE);
        if (codecInfo == null) {
            Logger.error(TAG, "get codec info null");
            return false;
        }
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MIME_TYPE);
        // Scans the codec's color formats for semi-planar YUV420 and creates the encoder at the
        // first hit. If there is none, mEncoder stays null, the configure call below throws, and
        // the catch turns that into false.
        int i = 0;
        while (i < capabilities.colorFormats.length) {
            if (capabilities.colorFormats[i] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                try {
                    this.mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
                    break;
                } catch (IOException e) {
                    Logger.error(TAG, "create encoder error " + e.toString());
                    this.mEncoder = null;
                    return false;
                }
            }
            i++;
        }
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            // getEncoderCapabilities needs API 21. Constant quality is preferred, then constant
            // bitrate, and otherwise the codec default is kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MediaCodecInfo.EncoderCapabilities encoderCapabilities = capabilities.getEncoderCapabilities();
                if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ)) {
                    Logger.info(TAG, "bitrate mode: constant quality");
                    format.setInteger("bitrate-mode", MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ);
                } else if (encoderCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)) {
                    Logger.info(TAG, "bitrate mode: variable bitrate");
                    format.setInteger("bitrate-mode", MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                } else {
                    Logger.info(TAG, "bitrate mode: default");
                }
            }
            // Input frames must be semi-planar YUV420 of width by height, the format the scan
            // required; bitrate, frame rate and key frame interval come from the caller.
            format.setInteger("bitrate", bitRate);
            format.setInteger("frame-rate", frameRate);
            format.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger("i-frame-interval", iFrameInterval);
            this.mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            Logger.error(TAG, "configure encoder error " + e.toString());
            // On failure, an encoder that was already created is released, so no codec instance is
            // left held.
            if (this.mEncoder != null) {
                this.mEncoder.release();
            }
            this.mEncoder = null;
            return false;
        }
        try {
            this.mEncoder.start();
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "start encoder error " + e.toString());
            this.mEncoder.release();
            this.mEncoder = null;
            return false;
        }
    }

    public void queueInputBuffer(int size, long presentationTimeUs) {
        // Without a prior getInputBuffer, only an error is logged and the frame is dropped.
        if (this.mInputBufferIndex >= 0) {
            this.mEncoder.queueInputBuffer(this.mInputBufferIndex, 0, size, presentationTimeUs, 0);
            this.mInputBufferIndex = -1;
            return;
        }
        Logger.error(TAG, "input buffer index error");
    }

    public void release() {
        if (this.mEncoder != null) {
            try {
                // A failed stop is only logged, so release still frees the codec.
                this.mEncoder.stop();
            } catch (Exception e) {
                Logger.error(TAG, "stop encoder error " + e.toString());
            }
            this.mEncoder.release();
        }
    }
}
