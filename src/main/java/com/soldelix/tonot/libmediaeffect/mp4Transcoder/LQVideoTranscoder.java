/*
 * Re-encodes one video track from a MediaExtractor into H.264 and writes the result to a
 * MediaMuxer. The data path is extractor samples into the decoder, then decoded frames into
 * LQVideoDecodeSurface. From there they are drawn onto LQVideoEncodeSurface, the encoder's input
 * surface, and encoded buffers go to the muxer. The constructor builds both codecs, and prepare
 * pumps the pipeline until the encoder's output format is known and its muxer track is added.
 * transcode is then called repeatedly until isFinished, and releaseCodec frees codecs and
 * surfaces. End of stream travels stage by stage through the three end flags.
 */
package com.soldelix.tonot.libmediaeffect.mp4Transcoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Size;

import com.winom.olog.Log;
import java.nio.ByteBuffer;

public class LQVideoTranscoder {
    private static final String TAG = "LQVideoTranscoder LQMp4Transcoder";
    private MediaCodec mEncoder;
    private boolean mEncoderStarted = false;
    private MediaCodec mDecoder;
    private boolean mDecoderStarted = false;
    private LQVideoDecodeSurface mDecoderSurface;
    private LQVideoEncodeSurface mEncoderSurface;
    private ByteBuffer[] mEncoderOutputBuffer;
    private ByteBuffer[] mDecoderInputBuffer;
    private MediaMuxer mMuxer;
    private MediaExtractor mMediaExtractor;
    private int mMuxerTrackIndex;
    private int mVideoTrackIndex;
    private MediaCodec.BufferInfo mEncodeBufferInfo = new MediaCodec.BufferInfo();
    /**
     * Null until the encoder reports its output format; once set it means the muxer track exists,
     * which is what makes prepare return true.
     */
    private MediaFormat mVideoOutputFormat = null;
    /**
     * The end flags are set in pipeline order (extract, then decode, then encode), and each one
     * switches off its step in prepare and transcode.
     */
    private boolean mEncodeEnd = false;
    private MediaCodec.BufferInfo mDecodeBufferInfo = new MediaCodec.BufferInfo();
    private boolean mDecodeEnd = false;
    private boolean mExtractEnd = false;

    /**
     * Step results: END only from writeToDecoder when input runs out; BUSY when nothing is ready
     * yet; IDLE after one buffer was handled; RETRY after a format or buffer-set change, meaning
     * call again at once.
     */
    private static final int STATUS_END = 0;
    private static final int STATUS_BUSY = 1;
    private static final int STATUS_IDLE = 2;
    private static final int STATUS_RETRY = 3;

    public LQVideoTranscoder(
            MediaExtractor extractor, int trackIndex,
            MediaMuxer muxer,
            Size outSize, int bitrate, int framerate) {
        mMediaExtractor = extractor;
        mVideoTrackIndex = trackIndex;
        mMuxer = muxer;
        initCodec(outSize, bitrate, framerate);
    }

    /**
     * Builds the encoder first so its input surface exists, then the decoder that renders into its
     * own surface; a failure in either half releases what was already built and rethrows as
     * LQMp4TranscoderException.
     */
    private void initCodec(Size outSize, int bitrate, int framerate){
        final String mimeType = "video/avc";
        try {
            MediaFormat outputVideoFormat = MediaFormat.createVideoFormat(mimeType, outSize.getWidth(), outSize.getHeight());
            outputVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            outputVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
            outputVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            outputVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);

            // MediaCodec requires createInputSurface after configure and before start, so this
            // order cannot be rearranged.
            mEncoder = MediaCodec.createEncoderByType(mimeType);
            mEncoder.configure(outputVideoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mEncoderSurface = new LQVideoEncodeSurface(mEncoder.createInputSurface());
            mEncoderSurface.makeCurrent();
            mEncoder.start();
            mEncoderOutputBuffer = mEncoder.getOutputBuffers();
        } catch (Exception e) {
            Log.error(TAG, "failed to create encoder " + e.toString() + " " + mimeType);
            releaseCodec();
            throw new LQMp4TranscoderException("failed to create encoder " + e.toString() + " " + mimeType);
        }

        // Starts empty so the decoder error message still prints something if the failure happens
        // before the track format is read.
        String mime = "";
        try {
            mDecoderSurface = new LQVideoDecodeSurface();
            MediaFormat inputMediaFormat = mMediaExtractor.getTrackFormat(mVideoTrackIndex);
            mime = inputMediaFormat.getString(MediaFormat.KEY_MIME);
            mDecoder = MediaCodec.createDecoderByType(mime);
            mDecoder.configure(inputMediaFormat, mDecoderSurface.getSurface(), null, 0);
            mDecoder.start();
            mDecoderInputBuffer = mDecoder.getInputBuffers();
        } catch (Exception e) {
            Log.error(TAG, "failed to create decoder " + e.toString() + " " + mime);
            releaseCodec();
            throw new LQMp4TranscoderException("failed to create decoder " + e.toString() + " " + mime);
        }
    }

    public boolean isFinished() {
        return mEncodeEnd;
    }

    private int swapDecodedFrame() {
        // The 20 here is a timeout in microseconds, so this call only briefly waits for a decoded
        // frame.
        int index = mDecoder.dequeueOutputBuffer(mDecodeBufferInfo, 20);
        switch (index) {
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                Log.info(TAG, "decode output format changed");
                return STATUS_RETRY;
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                return STATUS_BUSY;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                Log.warn(TAG, "decode output buffer changed");
                return STATUS_RETRY;
            default:
                break;
        }

        if (index < 0) {
            Log.error(TAG, "decode unknown output buffer index " + index);
            throw new LQMp4TranscoderException("decode unknown output buffer index " + index);
        }

        // 是否需要渲染这一帧
        boolean doRender = (mDecodeBufferInfo.size > 0);
        // On decoder end of stream the encoder is told its input has ended, and the empty end
        // buffer is released without being drawn.
        if ((mDecodeBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            Log.info(TAG, "decode end of stream");
            mEncoder.signalEndOfInputStream();
            doRender = false;
            mDecodeEnd = true;
        }
        // Releasing with render true sends the frame to the decoder surface; waitAndDrawFrame then
        // copies it onto the encoder surface, and swapBuffer submits it for encoding.
        mDecoder.releaseOutputBuffer(index, doRender);
        if (doRender) {
            mDecoderSurface.waitAndDrawFrame();
            // The decoder time is in microseconds and is multiplied to nanoseconds, e.g. 40000 µs
            // becomes 40000000 ns.
            mEncoderSurface.setPresentationTime(mDecodeBufferInfo.presentationTimeUs * 1000);
            mEncoderSurface.swapBuffer();
        }
        return STATUS_IDLE;
    }

    private int writeEncodedFrame() {
        int index = mEncoder.dequeueOutputBuffer(mEncodeBufferInfo, 20);
        switch (index) {
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                // The muxer track is added from this first format, so a second change is treated
                // as an error.
                if (mVideoOutputFormat != null) {
                    Log.error(TAG, "encoder output format changed again");
                    throw new LQMp4TranscoderException("encoder output format changed again");
                }
                mVideoOutputFormat = mEncoder.getOutputFormat();
                String mime = mVideoOutputFormat.getString(MediaFormat.KEY_MIME);
                if (!("video/avc".equalsIgnoreCase(mime))) {
                    Log.error(TAG, "encode output format unsupported format " + mime);
                    throw new LQMp4TranscoderException("encode output format unsupported format " + mime);
                }
                mMuxerTrackIndex = mMuxer.addTrack(mVideoOutputFormat);
                return STATUS_RETRY;
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                return STATUS_BUSY;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                mEncoderOutputBuffer = mEncoder.getOutputBuffers();
                Log.warn(TAG, "encode output buffer changed");
                return STATUS_RETRY;
            default:
                break;
        }

        if (index < 0) {
            Log.error(TAG, "encode output buffer unknown buffer index " + index);
            throw new LQMp4TranscoderException("encode output buffer unknown buffer index " + index);
        }
        // A data buffer arriving before the format would have no muxer track to go to.
        if (mVideoOutputFormat == null) {
            Log.error(TAG, "encode output format null " + index);
            throw new LQMp4TranscoderException("encode output format null " + index);
        }

        if ((mEncodeBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            Log.info(TAG, "encode end of stream");
            mEncodeEnd = true;
            // Keeps only the flags and zeroes offset, size and time, so the final write hands the
            // muxer an empty sample with the end flag.
            mEncodeBufferInfo.set(0, 0, 0, mEncodeBufferInfo.flags);
        }
        if ((mEncodeBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // 配置帧已经设置过
            mEncoder.releaseOutputBuffer(index, false);
            return STATUS_IDLE;
        }

        // Uses the buffer array refreshed on INFO_OUTPUT_BUFFERS_CHANGED, since indexes refer to
        // the current array.
        ByteBuffer buffer = mEncoderOutputBuffer[index];
        mMuxer.writeSampleData(mMuxerTrackIndex, buffer, mEncodeBufferInfo);
        mEncoder.releaseOutputBuffer(index, false);
        return STATUS_IDLE;
    }

    private int writeToDecoder() {
        int trackIndex = mMediaExtractor.getSampleTrackIndex();
        // A sample of another track is not read or skipped here; the extractor stays on it and
        // BUSY is returned.
        if (trackIndex >= 0 && trackIndex != mVideoTrackIndex) {
            return STATUS_BUSY;
        }

        int index = mDecoder.dequeueInputBuffer(20);
        if (index < 0) {
            return STATUS_BUSY;
        }

        // A negative track index from the extractor means no samples remain, so an empty buffer
        // carrying end of stream is queued.
        if (trackIndex < 0) {
            // 这里信号传递和写数据是在一次获取index中，所以可以用一个变量，否则先把index记住，在信号通知
            Log.info(TAG, "extract end of stream 1");
            mExtractEnd = true;
            mDecoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return STATUS_END;
        }

        int length = mMediaExtractor.readSampleData(mDecoderInputBuffer[index], 0);
        if (length < 0) {
            Log.info(TAG, "extract end of stream 2");
            mExtractEnd = true;
            mDecoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return STATUS_END;
        }

        // The extractor is advanced only after the sample is queued, so a BUSY return never loses
        // a sample.
        mDecoder.queueInputBuffer(index, 0, length, mMediaExtractor.getSampleTime(), 0);
        mMediaExtractor.advance();
        return STATUS_IDLE;
    }

    // true，可以开始转换，否则出错
    public boolean prepare() {
        // Caps the pump loop at 100000 rounds so a pipeline that never produces output cannot hang
        // prepare.
        int retry = 100000;
        while (!isFinished() && retry > 0) {
            --retry;
            // 每次先把编码数据写到muxer中
            if (!mEncodeEnd) {
                do {
                    int result = writeEncodedFrame();
                    // Stops as soon as the format exists, before any frame data is written,
                    // leaving the rest to transcode.
                    if (null != mVideoOutputFormat) {
                        return true;
                    }
                    if(STATUS_IDLE != result && STATUS_RETRY != result) {
                        break;
                    }
                }while(true);
            }

            if(!mDecodeEnd) {
                while (STATUS_RETRY == swapDecodedFrame()){
                }
            }

            if (!mExtractEnd) {
                while (STATUS_IDLE == writeToDecoder()) {
                }
            }
        }

        return null != mVideoOutputFormat;
    }

    /**
     * Surface fields are nulled after release so a second call skips them; a codec release failure
     * is logged and rethrown.
     */
    public void releaseCodec() {
        if (null != mEncoder) {
            try {
                if (mEncoderStarted) {
                    mEncoder.stop();
                    mEncoderStarted = false;
                }
                mEncoder.release();
            }catch(Exception e){
                Log.error(TAG, "failed to release encoder " + e.toString());
                throw new LQMp4TranscoderException("failed to release encoder " + e.toString());
            }
        }

        if (null != mDecoder) {
            try {
                if (mDecoderStarted) {
                    mDecoder.stop();
                    mDecoderStarted = false;
                }
                mDecoder.release();
            } catch(Exception e){
                Log.error(TAG, "failed to release decoder " + e.toString());
                throw new LQMp4TranscoderException("failed to release decoder " + e.toString());
            }
        }

        if (null != mDecoderSurface) {
            mDecoderSurface.release();
            mDecoderSurface = null;
        }
        if (null != mEncoderSurface) {
            mEncoderSurface.release();
            mEncoderSurface = null;
        }

        mEncoderOutputBuffer = null;
        mDecoderInputBuffer = null;
    }

    public void transcode() {
        // Runs one pass of the same three steps as prepare: drain the encoder until BUSY, drain
        // decoder output while it asks for RETRY, then feed the decoder while it accepts samples.
        if(!mEncodeEnd) {
            while (true) {
                int result = writeEncodedFrame();
                if (STATUS_IDLE != result && STATUS_RETRY != result) {
                    break;
                }
            }
        }

        if(!mDecodeEnd) {
            while (STATUS_RETRY == swapDecodedFrame()){
            }
        }

        if (!mExtractEnd) {
            while (STATUS_IDLE == writeToDecoder()) {
            }
        }
    }
}
