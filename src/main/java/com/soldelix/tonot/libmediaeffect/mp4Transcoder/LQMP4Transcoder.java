/*
 * Converts an MP4 file into a new MP4 by re-encoding its first video track with settings chosen by
 * LQVideo720Strategy and copying its first audio track sample by sample. One MediaExtractor reads
 * the input and one MediaMuxer writes the output. Both are shared with the LQVideoTranscoder and
 * LQPassThroughTrack created in open, which add their tracks to the muxer before it is started.
 * Callers call open and, only if it returns true, transcode. transcode runs the tracks to the end
 * and then releases the extractor, muxer and track handlers, so another file needs a new open.
 */
package com.soldelix.tonot.libmediaeffect.mp4Transcoder;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Size;

import com.winom.olog.Log;
import java.io.IOException;

public final class LQMP4Transcoder {
    private static final String TAG = "LQMP4Transcoder LQMp4Transcoder";

    public static class AudioOutputParam {

    }

    /**
     * Output settings for the video encoder. The size is already in display orientation, and a
     * zero width or height makes open leave the video track out.
     */
    public static class VideoOutputParam {
        public Size mSize;
        public int mBitRate;
        public int mFrameRate;
    }

    private MediaExtractor mExtractor;
    private MediaMuxer mMuxer;
    /**
     * Index of the first video or audio track in the extractor, or -1 when the input has none.
     * Later tracks of the same kind are ignored with a warning.
     */
    private int mVideoTrackIndex = -1;
    private int mAudioTrackIndex = -1;
    private LQVideoTranscoder mVideoTranscoder = null;
    private LQPassThroughTrack mAudioPassThrough = null;

    /**
     * Records the first video and first audio track by MIME prefix, lowercased, and leaves tracks
     * of any other kind unused. Throws LQMp4TranscoderException when the file cannot be read or
     * has no tracks, and open catches it.
     */
    private void openExtractor(String inputPath) {
        mExtractor = new MediaExtractor();
        try {
            mExtractor.setDataSource(inputPath);
        } catch (IOException e) {
            Log.error(TAG, "extractor data source error " + e.toString());
            throw new LQMp4TranscoderException("extractor data source error " + e.toString());
        }
        int n = mExtractor.getTrackCount();
        if (n <= 0) {
            Log.error(TAG, "extractor track count zero");
            throw new LQMp4TranscoderException("extractor track count zero");
        }
        for (int i = 0; i < n; ++i) {
            MediaFormat format = mExtractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME).toLowerCase();
            if (mime.startsWith("video/")) {
                if (-1 == mVideoTrackIndex) {
                    mVideoTrackIndex = i;
                } else {
                    Log.warn(TAG, "file " + inputPath + " has one more video track");
                }
            } else if (mime.startsWith("audio/")) {
                if (-1 == mAudioTrackIndex) {
                    mAudioTrackIndex = i;
                } else {
                    Log.warn(TAG, "file " + inputPath + " has one more audio track");
                }
            }
        }
    }

    /**
     * Tears down the video codec, the audio pass-through, the extractor, then the muxer with stop
     * and release. Each step has its own try, so one failure still lets the rest run, and the
     * result is false if any step threw. Fields are nulled and track indices reset to -1 so a
     * later open starts from scratch.
     */
    private boolean stopAndRelease() {
        boolean success = true;
        if (null != mVideoTranscoder) {
            try {
                mVideoTranscoder.releaseCodec();
            } catch (Exception e) {
                Log.error(TAG, "release video codec error " + e.toString());
                success = false;
            } finally {
                mVideoTranscoder = null;
            }
        }
        if (null != mAudioPassThrough) {
            try {
                mAudioPassThrough.release();
            } catch (Exception e) {
                Log.error(TAG, "release audio pass through error " + e.toString());
                success = false;
            } finally {
                mAudioPassThrough = null;
            }
        }
        if (null != mExtractor) {
            mExtractor.release();
            mExtractor = null;
        }
        if (null != mMuxer) {
            try {
                mMuxer.stop();
            } catch (Exception e) {
                Log.error(TAG, "stop release muxer error " + e.toString());
                success = false;
            }
            try {
                mMuxer.release();
            } catch (Exception e) {
                Log.error(TAG, "stop release muxer error " + e.toString());
                success = false;
            } finally {
                mMuxer = null;
            }
        }
        mVideoTrackIndex = -1;
        mAudioTrackIndex = -1;
        return success;
    }

    /**
     * Returns true only if every prepared track succeeded. Each track is selected on the extractor
     * and its handler's prepare adds it to the muxer; MediaMuxer accepts addTrack only before
     * start, so start comes last. On failure or exception everything is released and false is
     * returned.
     */
    public boolean open(String inputPath, String outputPath) {
        boolean success = false;
        try {
            openExtractor(inputPath);
            mMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            success = true;
            if (-1 != mVideoTrackIndex) {
                MediaFormat format = mExtractor.getTrackFormat(mVideoTrackIndex);
                LQVideo720Strategy videoStrategy = new LQVideo720Strategy(format, inputPath);
                LQMP4Transcoder.VideoOutputParam param = videoStrategy.getParam();
                // A zero size leaves the video track out without failing open, so the output then
                // holds only audio, if any.
                if (0 == param.mSize.getWidth() || 0 == param.mSize.getHeight()) {
                    Log.error(TAG, "video size zero " + param.mSize);
                } else {
                    mExtractor.selectTrack(mVideoTrackIndex);
                    mVideoTranscoder = new LQVideoTranscoder(mExtractor, mVideoTrackIndex, mMuxer, param.mSize, param.mBitRate, param.mFrameRate);
                    success = success && mVideoTranscoder.prepare();
                }
            } else {
                Log.info(TAG, "no video track " + inputPath);
            }
            if (-1 != mAudioTrackIndex) {
                mExtractor.selectTrack(mAudioTrackIndex);
                mAudioPassThrough = new LQPassThroughTrack(mExtractor, mAudioTrackIndex, mMuxer);
                success &= mAudioPassThrough.prepare();
            } else {
                Log.info(TAG, "no audio track " + inputPath);
            }
            if (success) {
                mMuxer.start();
            }
        } catch (Exception e) {
            success = false;
            Log.error(TAG, "open transcoder error " + e.toString());
            stopAndRelease();
            return false;
        }
        if (!success) {
            Log.error(TAG, "open failed " + inputPath);
            stopAndRelease();
        }
        return success;
    }

    public boolean transcode() {
        boolean success = false;
        try {
            do {
                // With both tracks present, each round gives one step to every unfinished handler.
                // Video and audio samples therefore reach the muxer interleaved rather than one
                // whole track after the other.
                if (null != mVideoTranscoder && null != mAudioPassThrough) {
                    boolean moreOperation = true;
                    while (moreOperation) {
                        moreOperation = false;
                        if (!mVideoTranscoder.isFinished()) {
                            mVideoTranscoder.transcode();
                            moreOperation = true;
                        }
                        if (!mAudioPassThrough.isFinished()) {
                            mAudioPassThrough.passThrough();
                            moreOperation = true;
                        }
                    }
                    while (!mVideoTranscoder.isFinished() || !mAudioPassThrough.isFinished()) {
                        mVideoTranscoder.transcode();
                        mAudioPassThrough.passThrough();
                    }
                } else if (null != mVideoTranscoder) {
                    while (!mVideoTranscoder.isFinished()) {
                        mVideoTranscoder.transcode();
                    }
                } else if (null != mAudioPassThrough) {
                    while (!mAudioPassThrough.isFinished()) {
                        mAudioPassThrough.passThrough();
                    }
                } else {
                    Log.error(TAG, "no video or audio");
                    return false;
                }
                success = true;
            } while (false);
        } catch (Exception e) {
            Log.error(TAG, "transcode error " + e.toString());
            success = false;
        }
        // stopAndRelease is evaluated first, so resources are freed even after a failed transcode.
        // The result is true only if both the transcode and the release succeeded.
        return stopAndRelease() && success;
    }
}
