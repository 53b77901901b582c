// Stand-in for the Tencent cloud speech SDK's ClientConfiguration: process-wide limits the AAIClient stand-in reads.
package com.tencent.aai.config;

public class ClientConfiguration {
    private static int maxAudioRecognizeConcurrentNumber = 2;
    private static int maxRecognizeSliceConcurrentNumber = 5;

    /** How many recognitions may run at once. */
    public static void setMaxAudioRecognizeConcurrentNumber(int number) {
        maxAudioRecognizeConcurrentNumber = Math.max(1, number);
    }

    /** How many slice requests may be in flight at once. */
    public static void setMaxRecognizeSliceConcurrentNumber(int number) {
        maxRecognizeSliceConcurrentNumber = Math.max(1, number);
    }

    public static int getMaxAudioRecognizeConcurrentNumber() {
        return maxAudioRecognizeConcurrentNumber;
    }

    public static int getMaxRecognizeSliceConcurrentNumber() {
        return maxRecognizeSliceConcurrentNumber;
    }
}
