// Stand-in for the SenseTime face SDK detection result (com.sensetime.faceapi.model.FaceInfo), filled by the native detector.
package com.sensetime.faceapi.model;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

public class FaceInfo implements Parcelable {
    public Rect faceRect;
    public PointF[] facePoints;
    public float score;
    public float yaw;
    public float pitch;
    public float roll;
    public int id;

    public FaceInfo() {
    }

    protected FaceInfo(Parcel in) {
        faceRect = in.readParcelable(Rect.class.getClassLoader());
        facePoints = in.createTypedArray(PointF.CREATOR);
        score = in.readFloat();
        yaw = in.readFloat();
        pitch = in.readFloat();
        roll = in.readFloat();
        id = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(faceRect, flags);
        dest.writeTypedArray(facePoints, flags);
        dest.writeFloat(score);
        dest.writeFloat(yaw);
        dest.writeFloat(pitch);
        dest.writeFloat(roll);
        dest.writeInt(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FaceInfo> CREATOR = new Creator<FaceInfo>() {
        @Override
        public FaceInfo createFromParcel(Parcel in) {
            return new FaceInfo(in);
        }

        @Override
        public FaceInfo[] newArray(int size) {
            return new FaceInfo[size];
        }
    };
}
