package app.face.model;

import com.sensetime.faceapi.model.d_2;

/**
 * Bare data holder; fields are public and nothing here checks or copies them.
 */
public class FaceRecord {
    public String imagePath;
    public d_2[] faces;
    public long startTime;
    public long endTime;
}
