/*
 * Chooses video encoder settings for one track. The frame rate comes from the format, or 30 if
 * absent. The bit rate is capped at 2 Mbps, or 3 Mbps above 32 fps. The output size is in display
 * orientation, with its shorter side scaled down to 720 pixels when larger. Each value is read
 * from the MediaFormat first and falls back to a MediaMetadataRetriever on the file path, which
 * getMetadata creates lazily, all lookups share, and the constructor releases at its end.
 */
package com.soldelix.tonot.libmediaeffect.mp4Transcoder;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Size;

import com.winom.olog.Log;
import java.io.IOException;

class LQVideo720Strategy {
    private static final String TAG = "LQVideo720Strategy LQMp4Transcoder";

    private LQMP4Transcoder.VideoOutputParam mParam;
    private MediaMetadataRetriever mMetadataRetriever = null;

    /**
     * Returns the source bit rate clamped to cap; a missing, unparsable, zero or negative value
     * gives cap. With cap 3000000, a source of 5000000 yields 3000000 and a source of 1500000 is
     * kept.
     */
    private int bitRate(int cap, MediaFormat format, String path) {
        int bitRate = 0;
        if (format.containsKey(MediaFormat.KEY_BIT_RATE)) {
            bitRate = format.getInteger(MediaFormat.KEY_BIT_RATE);
        } else {
            String value = getMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE, path);
            if (value.isEmpty()) {
                Log.warn(TAG, "no bit rate in metadata");
                return cap;
            }
            try {
                bitRate = Integer.parseInt(value, 10);
            } catch (NumberFormatException e) {
                Log.warn(TAG, "bit rate str not number " + value);
                return cap;
            }
        }
        if (bitRate <= 0) {
            Log.warn(TAG, "bit rate lower than 0");
            bitRate = cap;
        } else if (bitRate < cap) {
            Log.info(TAG, "bit rate lower than default 2Mbps " + bitRate);
        } else {
            bitRate = cap;
        }
        return bitRate;
    }

    /**
     * Returns the metadata string for key, or an empty string when the value is absent or the file
     * cannot be opened. A failed open leaves the retriever null, so the next lookup tries to open
     * it again.
     */
    private String getMetadata(int key, String path) {
        if (null == mMetadataRetriever) {
            mMetadataRetriever = new MediaMetadataRetriever();
            try {
                mMetadataRetriever.setDataSource(path);
            } catch (Exception e) {
                try {
                    mMetadataRetriever.release();
                } catch (Exception ignored) {
                }
                mMetadataRetriever = null;
                Log.error(TAG, "failed to open metadata retriever");
                return "";
            }
        }
        String value = mMetadataRetriever.extractMetadata(key);
        return null != value ? value : "";
    }

    /**
     * Width and height come from the format, or from metadata when either is missing or not
     * positive. If they are still not positive the result is 0x0, which means no usable video. A
     * rotation of 90 or 270 swaps the sides, so 1920x1080 with rotation 90 gives 1080x1920.
     */
    private Size rotatedSize(MediaFormat format, int rotation, String path) {
        int width = 0;
        if (format.containsKey(MediaFormat.KEY_WIDTH)) {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
        } else {
            Log.warn(TAG, "no video width info in video format");
        }
        int height = 0;
        if (format.containsKey(MediaFormat.KEY_HEIGHT)) {
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
        } else {
            Log.warn(TAG, "no video height info in video format");
        }
        if (width <= 0 || height <= 0) {
            String widthText = getMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, path);
            String heightText = getMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, path);
            if (!widthText.isEmpty() && !heightText.isEmpty()) {
                try {
                    width = Integer.parseInt(widthText, 10);
                    height = Integer.parseInt(heightText, 10);
                } catch (NumberFormatException e) {
                    Log.error(TAG, "size not number " + widthText + " " + heightText);
                }
            }
        }
        if (width <= 0 || height <= 0) {
            Log.error(TAG, "video size zero " + width + " " + height);
            return new Size(0, 0);
        } else if (90 == rotation || 270 == rotation) {
            return new Size(height, width);
        } else {
            return new Size(width, height);
        }
    }

    /**
     * The format key is used only on API 23 and later and is returned unchecked. The metadata path
     * accepts only 0, 90, 180 or 270 and maps anything else to 0.
     */
    private int rotation(MediaFormat format, String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && format.containsKey(MediaFormat.KEY_ROTATION)) {
            return format.getInteger(MediaFormat.KEY_ROTATION);
        } else {
            String value = getMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, path);
            if (value.isEmpty()) {
                Log.info(TAG, "no rotation in metadata");
                return 0;
            }
            try {
                int degrees = Integer.parseInt(value, 10);
                if (0 == degrees || 90 == degrees || 180 == degrees || 270 == degrees) {
                    return degrees;
                }
                Log.warn(TAG, "rotation invalid " + degrees);
                return 0;
            } catch (NumberFormatException e) {
                Log.warn(TAG, "rotation str not number");
                return 0;
            }
        }
    }

    public LQMP4Transcoder.VideoOutputParam getParam() {
        return mParam;
    }

    public LQVideo720Strategy(MediaFormat format, String path) throws IOException {
        mParam = new LQMP4Transcoder.VideoOutputParam();
        // Set before the bit rate because the bit rate cap depends on it.
        mParam.mFrameRate = 30;
        if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            mParam.mFrameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        } else {
            Log.warn(TAG, "no frame rate info");
        }
        mParam.mBitRate = bitRate(2000000 + (mParam.mFrameRate > 32 ? 1000000 : 0),
                format, path);
        Size size = rotatedSize(format, rotation(format, path), path);
        // Every metadata lookup for this track is done by now, so the retriever can go.
        if (null != mMetadataRetriever) {
            mMetadataRetriever.release();
            mMetadataRetriever = null;
        }
        if (0 == size.getWidth() || 0 == size.getHeight()) {
            mParam.mSize = size;
        } else {
            int width = size.getWidth();
            int height = size.getHeight();
            // The size is kept if its shorter side is 720 or less. Otherwise the shorter side
            // becomes 720 and the longer side is scaled in proportion and floored, so 1920x1080
            // becomes 1280x720 and 1080x1920 becomes 720x1280.
            if (720 >= Math.min(width, height)) {
                mParam.mSize = new Size(width, height);
            } else if (width < height) {
                mParam.mSize = new Size(720, (int) Math.floor(720.0f / width * height));
            } else {
                mParam.mSize = new Size((int) Math.floor(720.0f / height * width), 720);
            }
        }
    }
}
