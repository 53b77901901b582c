// Stand-in for the SenseTime face SDK detection result (com.sensetime.faceapi.model.FaceInfo), filled by the native detector.
package com.sensetime.faceapi.model;

import android.graphics.PointF;
import android.graphics.Rect;

public class FaceInfo {
    public Rect faceRect;
    public PointF[] facePoints;
    public float score;
    public float yaw;
    public float pitch;
    public float roll;
    public int id;
}
