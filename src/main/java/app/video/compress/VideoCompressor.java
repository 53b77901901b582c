/*
 * An extractor reads the source file, a transcoder writes its video track through a muxer, and a
 * pass-through track feeds audio to the same muxer; the loop drives both in turn until each
 * finishes. The finally block releases every codec, the extractor and the muxer whatever the
 * outcome.
 */
package app.video.compress;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Size;

import com.soldelix.tonot.libmediaeffect.mp4Transcoder.LQPassThroughTrack;
import com.soldelix.tonot.libmediaeffect.mp4Transcoder.LQVideoTranscoder;
import com.winom.olog.Log;

/**
 * The older video compressor: re-encodes the first video track to H.264 at the given size and bit
 * rate and copies the first audio track as it is. Returns false, leaving no usable output, when
 * any step fails.
 */
public class VideoCompressor {
    private static final String TAG = "VideoCompressor";

    public static boolean compress(String srcPath, String destPath, int width, int height, int bitRate) {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        LQVideoTranscoder video = null;
        LQPassThroughTrack audio = null;
        boolean started = false;
        try {
            extractor.setDataSource(srcPath);
            // -1 marks a track kind not yet found; the loop keeps only the first video and first
            // audio track, later ones are ignored.
            int videoIndex = -1;
            int audioIndex = -1;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime == null) {
                    continue;
                }
                if (mime.startsWith("video/") && videoIndex < 0) {
                    videoIndex = i;
                } else if (mime.startsWith("audio/") && audioIndex < 0) {
                    audioIndex = i;
                }
            }
            // Returning here happens before the MediaMuxer is created, so no destination file is
            // opened.
            if (videoIndex < 0) {
                Log.error(TAG, "no video track " + srcPath);
                return false;
            }
            MediaFormat format = extractor.getTrackFormat(videoIndex);
            // Frame rate falls back to 30 when the source track does not state one.
            int frameRate = format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
            muxer = new MediaMuxer(destPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Each track must be selected on the shared extractor before its reader is built, or
            // the extractor yields no samples for it.
            extractor.selectTrack(videoIndex);
            video = new LQVideoTranscoder(extractor, videoIndex, muxer, new Size(width, height), bitRate, frameRate);
            boolean ready = video.prepare();
            if (audioIndex >= 0) {
                extractor.selectTrack(audioIndex);
                audio = new LQPassThroughTrack(extractor, audioIndex, muxer);
                // &= does not short-circuit, so audio.prepare() runs even when the video prepare
                // failed; either failure makes ready false.
                ready &= audio.prepare();
            }
            if (!ready) {
                return false;
            }
            muxer.start();
            // Set only after start() succeeds, so the finally block stops only a muxer that was
            // started; MediaMuxer.stop() on an unstarted muxer throws.
            started = true;
            // Steps video and audio alternately, one call each per pass, until both report
            // finished; without audio only the video drives the loop.
            while (!video.isFinished() || (audio != null && !audio.isFinished())) {
                if (!video.isFinished()) {
                    video.transcode();
                }
                if (audio != null && !audio.isFinished()) {
                    audio.passThrough();
                }
            }
            return true;
        } catch (Exception e) {
            Log.error(TAG, "compress error " + e);
            return false;
        } finally {
            if (video != null) {
                video.releaseCodec();
            }
            if (audio != null) {
                audio.release();
            }
            extractor.release();
            if (muxer != null) {
                // A failure in stop or release is only logged and does not change the value the
                // method returns.
                try {
                    if (started) {
                        muxer.stop();
                    }
                    muxer.release();
                } catch (Exception e) {
                    Log.error(TAG, "release muxer error " + e);
                }
            }
        }
    }
}
