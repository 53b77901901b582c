// Stand-in for KOOM KConfig: monitor thresholds (kept, but nothing reads them).
package com.kwai.koom.javaoom.common;

public class KConfig {
    private final int heapOverTimes;
    private final float heapRatio;

    private KConfig(int heapOverTimes, float heapRatio) {
        this.heapOverTimes = heapOverTimes;
        this.heapRatio = heapRatio;
    }

    public static class KConfigBuilder {
        private int heapOverTimes = 3;
        private float heapRatio = 80.0f;

        public KConfigBuilder heapOverTimes(int times) {
            this.heapOverTimes = times;
            return this;
        }

        public KConfigBuilder heapRatio(float ratio) {
            this.heapRatio = ratio;
            return this;
        }

        public KConfig build() {
            return new KConfig(heapOverTimes, heapRatio);
        }
    }
}
