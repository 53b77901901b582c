/*
 * Decodes a bitmap from a file descriptor, downscaled by a power-of-two sample size so it is no
 * larger than the requested width and height need. One shared instance is reached through
 * getInstance.
 */
package album.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.FileDescriptor;

/**
 * 管理图片的压缩
 *
 */
@NBSInstrumented
public class BitmapDecoder {

    /**
     * Doubles the factor while the halved image still meets both requested sides. For example,
     * 4000x3000 requested at 1000x750 halves to 2000x1500; 2000 and 1500 pass, giving 2; 1000 and
     * 750 pass, giving 4; 500 fails, so the result is 4.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int req_w, int req_h) {
        if (req_h == 0 || req_w == 0) {
            return 1; // No scale
        }
        int final_w = options.outWidth;
        int final_h = options.outHeight;
        int insamplesize = 1;
        if (final_h > req_h || final_w > req_w) {
            final int halfheight = final_h / 2;
            final int halfwidth = final_w / 2;
            while ((halfheight / insamplesize) >= req_h
                    && (halfwidth / insamplesize) >= req_w) {
                insamplesize *= 2;
            }
        }
        return insamplesize;
    }

    public static BitmapDecoder getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final BitmapDecoder INSTANCE = new BitmapDecoder();
    }

    public Bitmap decodeSampledDescriptor(FileDescriptor fd, int req_w, int req_h) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (req_w != 0 && req_h != 0) {
            // The first pass reads only the dimensions into outWidth and outHeight, without
            // allocating pixels.
            options.inJustDecodeBounds = true;
            NBSBitmapFactoryInstrumentation.decodeFileDescriptor(fd, null, options);
            options.inSampleSize = calculateInSampleSize(options, req_w, req_h);
            options.inJustDecodeBounds = false;
        }
        // When either requested side is 0, the bounds pass is skipped and the image is decoded at
        // full size.
        return NBSBitmapFactoryInstrumentation.decodeFileDescriptor(fd, null, options);
    }

}
