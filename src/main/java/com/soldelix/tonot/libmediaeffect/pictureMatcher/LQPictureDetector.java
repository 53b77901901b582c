/*
 * Decodes an image file, crops it to a normalized rectangle given in the upright orientation,
 * scales and rotates the crop upright, then passes it with a feature array handle to native
 * Detect. The native handle is created in the constructor and stays usable until release() zeroes
 * it, after which detect() returns false.
 */
package com.soldelix.tonot.libmediaeffect.pictureMatcher;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.soldelix.tonot.libmediaeffect.utils.LQBitmapUtils;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class LQPictureDetector {
    /**
     * Native detector handle; 0 means creation failed or release() has run.
     */
    private long mContext = 0;
    public LQPictureDetector(){
        mContext = Create();
    }

    /** 读取图片，按图片角度裁剪、缩放并旋转 */
    private Bitmap fixedBitmap(String picturePath, int maxSide, RectF cropRect){
        Bitmap sourceBitmap = null;

        // 参数校验
        if(cropRect.isEmpty() || 0 > cropRect.left || 1 <= cropRect.left || 0 > cropRect.top || 1 <= cropRect.top || 1 < cropRect.right || 1 < cropRect.bottom){
            return null;
        }

        // Null when the file cannot be decoded, and that null is returned.
        sourceBitmap = NBSBitmapFactoryInstrumentation.decodeFile(picturePath);
        if(null != sourceBitmap){
            int degree = LQBitmapUtils.readImageDegree(picturePath);
            int fixedX;
            int fixedY;
            int fixedW;
            int fixedH;

            // cropRect describes the upright image, so for a rotated file its edges are mapped
            // onto the stored pixels. At 90 degrees top and left swap roles and Y is mirrored: a
            // 1000x800 source with rect (0.2,0.1,0.6,0.5) gives X=100, W=400, H=320,
            // Y=800-160-320=320.
            switch(degree){
                case 90:
                    fixedX = (int)(sourceBitmap.getWidth() * cropRect.top);
                    fixedY = (int)(sourceBitmap.getHeight() * cropRect.left);
                    fixedW = (int)(sourceBitmap.getWidth() * cropRect.height());
                    fixedH = (int)(sourceBitmap.getHeight() * cropRect.width());
                    fixedY = sourceBitmap.getHeight() - fixedY - fixedH;
                    break;

                // Axes stay the same; both offsets are mirrored.
                case 180:
                    fixedX = (int)(sourceBitmap.getWidth() * cropRect.left);
                    fixedY = (int)(sourceBitmap.getHeight() * cropRect.top);
                    fixedW = (int)(sourceBitmap.getWidth() * cropRect.width());
                    fixedH = (int)(sourceBitmap.getHeight() * cropRect.height());
                    fixedX = sourceBitmap.getWidth() - fixedX - fixedW;
                    fixedY = sourceBitmap.getHeight() - fixedY - fixedH;
                    break;

                // Axes swap as at 90 degrees, but X is mirrored instead of Y.
                case 270:
                    fixedX = (int)(sourceBitmap.getWidth() * cropRect.top);
                    fixedY = (int)(sourceBitmap.getHeight() * cropRect.left);
                    fixedW = (int)(sourceBitmap.getWidth() * cropRect.height());
                    fixedH = (int)(sourceBitmap.getHeight() * cropRect.width());
                    fixedX = sourceBitmap.getWidth() - fixedX - fixedW;
                    break;

                case 0:
                default:
                    fixedX = (int)(sourceBitmap.getWidth() * cropRect.left);
                    fixedY = (int)(sourceBitmap.getHeight() * cropRect.top);
                    fixedW = (int)(sourceBitmap.getWidth() * cropRect.width());
                    fixedH = (int)(sourceBitmap.getHeight() * cropRect.height());
                    break;
            }

            // 无需旋转、缩放，且裁剪框覆盖原图全部时直接使用原图。
            if(0 == degree && sourceBitmap.getHeight() <= maxSide && sourceBitmap.getWidth() <= maxSide
                    && 0.0f == cropRect.left && 0.0f == cropRect.top && 1.0f == cropRect.right && 1.0f == cropRect.bottom){

            }else{
                // The scale is set by the longer side of the whole source, not of the crop, and
                // never enlarges: 4000x3000 with maxSide 1024 gives 1024/4000 = 0.256, while
                // 600x400 keeps 1.0.
                int fixedSrcMaxSide = Math.max(sourceBitmap.getWidth(), sourceBitmap.getHeight());
                fixedSrcMaxSide = Math.min(fixedSrcMaxSide, maxSide);

                float scale = 1.0f * fixedSrcMaxSide / Math.max(sourceBitmap.getWidth(), sourceBitmap.getHeight());

                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                // createBitmap crops first, then applies this matrix with filtering, so the
                // returned crop is both scaled and upright.
                matrix.postRotate(degree);

                Bitmap finalBitmap = Bitmap.createBitmap(sourceBitmap, fixedX, fixedY, fixedW, fixedH, matrix, true);
                // The full decoded image is recycled once the cropped copy exists.
                sourceBitmap.recycle();
                sourceBitmap = finalBitmap;
            }
        }

        return sourceBitmap;
    }

    /**
     * True only when the handle is live, the picture decodes and passes the crop checks, and
     * native Detect succeeds.
     */
    public boolean detect(String picturePath, int maxSide, RectF cropRect, LQPictureFeatureArray pictureArray){
        boolean result = false;

        if(0 != mContext){
            Bitmap detectingBitmap = fixedBitmap(picturePath, maxSide, cropRect);
            if(null != detectingBitmap){
                result = Detect(mContext, detectingBitmap, pictureArray.mContext);
            }
        }

        return result;
    }

    public boolean isValid(){
        return 0 != mContext;
    }

    /**
     * The handle is zeroed, so a second call does nothing and isValid() reports false.
     */
    public void release(){
        if(0 != mContext){
            Release(mContext);

            mContext = 0;
        }
    }

    private native long Create();
    private native void Release(long detector);
    private native boolean Detect(long detector, Bitmap bitmap, long pictureArray);
}
