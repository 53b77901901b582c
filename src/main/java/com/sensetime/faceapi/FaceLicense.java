/*
 * Passes a license path to the native library and returns its status code.
 */
package com.sensetime.faceapi;

public class FaceLicense {
    public static int initLicense(String licensePath) {
        return FaceLibrary.initLiscenceStr(licensePath);
    }
}
