// Stand-in for ByteDance labcv effect SDK BefFaceInfo: detected faces (106-point landmarks) and their attributes.
package com.bytedance.labcv.effectsdk;

import android.graphics.Rect;

public class BefFaceInfo {
    private final Face106[] face106s;
    private final FaceAttri[] attris;

    public BefFaceInfo(Face106[] face106s, FaceAttri[] attris) {
        this.face106s = face106s;
        this.attris = attris;
    }

    public Face106[] getFace106s() {
        return face106s;
    }

    public FaceAttri[] getAttris() {
        return attris;
    }

    public static class FaceRect {
        public int left;
        public int top;
        public int right;
        public int bottom;

        public Rect toRect() {
            return new Rect(left, top, right, bottom);
        }
    }

    public static class FacePoint {
        public float x;
        public float y;

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }
    }

    public static class Face106 {
        public FaceRect rect = new FaceRect();
        public float pitch;
        public float yaw;
        public float roll;
        public int id;
        public FacePoint[] points_array;

        public FaceRect getRect() {
            return rect;
        }

        public float getPitch() {
            return pitch;
        }

        public float getYaw() {
            return yaw;
        }

        public float getRoll() {
            return roll;
        }

        public int getID() {
            return id;
        }

        public FacePoint[] getPoints_array() {
            return points_array;
        }
    }

    public static class FaceAttri {
        public float happy_score;

        public float getHappy_score() {
            return happy_score;
        }
    }
}
