/*
 * A plain holder of an image path, its face features and two timestamps.
 */
package app.face.model;

import com.sensetime.faceapi.model.FaceFeature;

public class FaceRecord {
    public String imagePath;
    public FaceFeature[] faces;
    public long startTime;
    public long endTime;
}
