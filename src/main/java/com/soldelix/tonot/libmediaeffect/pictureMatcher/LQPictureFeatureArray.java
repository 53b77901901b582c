/*
 * Owns a native handle to a list of picture features that the detector fills and the matcher reads
 * through the package-private mContext field. append, size and subRange act only while the handle
 * is non-zero; release() frees it once and zeroes it.
 */
package com.soldelix.tonot.libmediaeffect.pictureMatcher;

public final class LQPictureFeatureArray {
    long mContext = 0;
    public LQPictureFeatureArray(){
        mContext = Create();
    }

    public boolean append(LQPictureFeatureArray pictureArray){
        boolean result = false;

        if(0 != mContext && 0 != pictureArray.mContext){
            Append(mContext, pictureArray.mContext);

            result = true;
        }

        return result;
    }

    public boolean isValid(){
        return 0 != mContext;
    }

    public void release(){
        if(0 != mContext){
            Release(mContext);

            mContext = 0;
        }
    }

    int size() {
        if(0 != mContext){
            return Size(mContext);
        }

        return 0;
    }

    /**
     * Returns a new array of num features from startIndex, or null if either handle is invalid;
     * the caller must release the returned array.
     */
    LQPictureFeatureArray subRange(int startIndex, int num) {
        if(0 != mContext){
            LQPictureFeatureArray array = new LQPictureFeatureArray();
            if(array.isValid()){
                SubRange(mContext, array.mContext, startIndex, num);

                return array;
            }
        }

        return null;
    }

    private native long Create();
    private native void Release(long pictureFeatures);
    private native void Append(long destPictures, long srcPictures);
    private native int Size(long pictureFeatures);
    private native void SubRange(long pictureFeatures, long outPictureFeatures, int offset, int num);
}
