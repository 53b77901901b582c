// Stand-in for the SenseTime face SDK attribute result (com.sensetime.faceapi.model.FaceAttrInfo), filled by the native attribute call.
package com.sensetime.faceapi.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FaceAttrInfo implements Parcelable {
    public float quality;
    public float smileScore;
    public boolean isSmile;
    public float cover;

    public FaceAttrInfo() {
    }

    protected FaceAttrInfo(Parcel in) {
        quality = in.readFloat();
        smileScore = in.readFloat();
        isSmile = in.readByte() != 0;
        cover = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(quality);
        dest.writeFloat(smileScore);
        dest.writeByte((byte) (isSmile ? 1 : 0));
        dest.writeFloat(cover);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FaceAttrInfo> CREATOR = new Creator<FaceAttrInfo>() {
        @Override
        public FaceAttrInfo createFromParcel(Parcel in) {
            return new FaceAttrInfo(in);
        }

        @Override
        public FaceAttrInfo[] newArray(int size) {
            return new FaceAttrInfo[size];
        }
    };
}
