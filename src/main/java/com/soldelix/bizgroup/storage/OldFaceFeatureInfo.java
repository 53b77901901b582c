/*
 * Holds one face's feature bytes, index, feature score, and attribute and face info from the face
 * library, and builds it either from an Android Parcel or from a JSON blob. The parcel writer and
 * the parcel constructor must handle the fields in the same order, because Parcel data is read
 * back only by position. The blob path is separate and decodes through Gson instead.
 */
package com.soldelix.bizgroup.storage;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.sensetime.faceapi.model.FaceAttrInfo;
import com.sensetime.faceapi.model.FaceInfo;

@NBSInstrumented
@Keep
public class OldFaceFeatureInfo implements Parcelable {
    /**
     * Android finds this public static field by the name CREATOR when it rebuilds instances from a
     * Parcel.
     */
    public static final Parcelable.Creator<OldFaceFeatureInfo> CREATOR = new Parcelable.Creator<OldFaceFeatureInfo>() {

        @Override // android.os.Parcelable.Creator
        public OldFaceFeatureInfo createFromParcel(Parcel parcel) {
            return new OldFaceFeatureInfo(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public OldFaceFeatureInfo[] newArray(int size) {
            return new OldFaceFeatureInfo[size];
        }
    };
    private FaceAttrInfo attrInfo;
    private int faceIndex;
    private FaceInfo faceInfo;
    private byte[] feature;
    private float featureScore;

    /**
     * Gives Gson a no-arg constructor to use when it decodes a blob.
     */
    public OldFaceFeatureInfo() {
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public static OldFaceFeatureInfo convertFromBlob(byte[] blob) {
        // A null or zero-length blob returns null without parsing, so callers must handle a null
        // result.
        if (blob == null || blob.length == 0) {
            return null;
        }
        Gson gson = GsonUtils.getGson();
        // Decodes the bytes with the platform default charset, which is UTF-8 on Android.
        String json = new String(blob);
        return (OldFaceFeatureInfo) (!(gson instanceof Gson) ? gson.fromJson(json, OldFaceFeatureInfo.class) : NBSGsonInstrumentation.fromJson(gson, json, OldFaceFeatureInfo.class));
    }

    public FaceAttrInfo getAttrInfo() {
        return this.attrInfo;
    }

    public int getFaceIndex() {
        return this.faceIndex;
    }

    public FaceInfo getFaceInfo() {
        return this.faceInfo;
    }

    public byte[] getFeature() {
        return this.feature;
    }

    public float getFeatureScore() {
        return this.featureScore;
    }

    public void setAttrInfo(FaceAttrInfo faceAttrInfo) {
        this.attrInfo = faceAttrInfo;
    }

    public void setFaceIndex(int faceIndex) {
        this.faceIndex = faceIndex;
    }

    public void setFaceInfo(FaceInfo faceInfo) {
        this.faceInfo = faceInfo;
    }

    public void setFeature(byte[] feature) {
        this.feature = feature;
    }

    public void setFeatureScore(float featureScore) {
        this.featureScore = featureScore;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        // Write order is feature, index, score, attrInfo, then faceInfo; a null feature array is
        // written as length -1 and read back as null by createByteArray.
        parcel.writeByteArray(this.feature);
        parcel.writeInt(this.faceIndex);
        parcel.writeFloat(this.featureScore);
        parcel.writeParcelable(this.attrInfo, flags);
        parcel.writeParcelable(this.faceInfo, flags);
    }

    protected OldFaceFeatureInfo(Parcel parcel) {
        this.feature = parcel.createByteArray();
        this.faceIndex = parcel.readInt();
        this.featureScore = parcel.readFloat();
        // Each nested Parcelable is read with its own class's loader, so the face library types
        // can be resolved.
        this.attrInfo = (FaceAttrInfo) parcel.readParcelable(FaceAttrInfo.class.getClassLoader());
        this.faceInfo = (FaceInfo) parcel.readParcelable(FaceInfo.class.getClassLoader());
    }
}
