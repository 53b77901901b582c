/*
 * Copies one compressed track from a shared MediaExtractor to a shared MediaMuxer without decoding
 * it. The constructor reads the track format and sizes a direct buffer from its max input size.
 * prepare adds the track to the muxer. passThrough is then called repeatedly until isFinished
 * reports that the end-of-stream sample was written.
 */
package com.soldelix.tonot.libmediaeffect.mp4Transcoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.winom.olog.Log;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LQPassThroughTrack {
    private static final String TAG = "LQVideoTranscoder LQPassThroughTrack";

    private MediaExtractor mMediaExtractor;
    private int mTrackIndex = -1;
    private MediaMuxer mMuxer;
    private int mMuxerTrackIndex = -1;
    private MediaFormat mTrackFormat;
    private ByteBuffer mBuffer;
    private MediaCodec.BufferInfo mBufferInfo;

    private boolean mIsEnd = false;

    public boolean isFinished() {
        return mIsEnd;
    }

    /**
     * Moves at most one sample per call. If the extractor's current sample belongs to another
     * track, nothing happens and the extractor is not advanced. This track then progresses only
     * after another reader moves past that sample.
     */
    public void passThrough() {
        if (mIsEnd) {
            Log.info(TAG, "pass through end");
            return;
        }
        int trackIndex = mMediaExtractor.getSampleTrackIndex();
        if (trackIndex == mTrackIndex) {
            mBuffer.clear();
            int sampleSize = mMediaExtractor.readSampleData(mBuffer, 0);
            if (sampleSize > mBuffer.capacity()) {
                throw new LQMp4TranscoderException("sample data size too big " + sampleSize + " " + mBuffer.capacity());
            }
            // Only the key-frame bit of the extractor flags is carried over to the muxer.
            boolean isKeyFrame = 0 != (mMediaExtractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME);
            int flags = isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            mBufferInfo.set(0, sampleSize, mMediaExtractor.getSampleTime(), flags);
            mMuxer.writeSampleData(mMuxerTrackIndex, mBuffer, mBufferInfo);
            mMediaExtractor.advance();
        } else if (trackIndex < 0) {
            mBuffer.clear();
            mBufferInfo.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            mMuxer.writeSampleData(mMuxerTrackIndex, mBuffer, mBufferInfo);
            mIsEnd = true;
        }
    }

    /**
     * Must run before the muxer is started.
     */
    public boolean prepare() {
        if (null == mTrackFormat) {
            return false;
        }
        mMuxerTrackIndex = mMuxer.addTrack(mTrackFormat);
        return true;
    }

    /**
     * Nothing to free here, because LQMP4Transcoder owns and releases the extractor and muxer.
     */
    public void release() {
    }

    public LQPassThroughTrack(MediaExtractor extractor, int trackIndex, MediaMuxer muxer) {
        mMediaExtractor = extractor;
        mTrackIndex = trackIndex;
        mMuxer = muxer;
        mTrackFormat = mMediaExtractor.getTrackFormat(mTrackIndex);
        mBuffer = ByteBuffer.allocateDirect(
                mTrackFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
        ).order(ByteOrder.nativeOrder());
        mBuffer.position(0);
        mBufferInfo = new MediaCodec.BufferInfo();
    }
}
