package com.soldelix.camera.ui.animation;

import android.os.SystemClock;

/**
 * Abstraction that enables testing classes which use the system clock.
 */
public abstract class Clock {

    /**
     * Return the current time in milliseconds.
     * @return the current time in ms
     */
    public abstract long now();

    /**
     * SDK Clock.
     */
    public static class UptimeClock extends Clock {
        @Override
        public long now() {
            // Uptime stops while the device is in deep sleep, so gaps between frames never include
            // sleep time.
            return SystemClock.uptimeMillis();
        }
    }

}
