// Stand-in for the SenseTime face SDK attribute result (com.sensetime.faceapi.model.FaceAttrInfo), filled by the native attribute call.
package com.sensetime.faceapi.model;

public class FaceAttrInfo {
    public float quality;
    public float smileScore;
    public boolean isSmile;
    public float cover;
}
