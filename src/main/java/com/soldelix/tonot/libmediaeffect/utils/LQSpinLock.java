/*
 * Busy-waiting lock: lock spins until it can compare-and-set the flag from 0 to 1, and unlock sets
 * it back to 0.
 */
package com.soldelix.tonot.libmediaeffect.utils;

import java.util.concurrent.atomic.AtomicInteger;

public final class LQSpinLock {
    private AtomicInteger mFlag = new AtomicInteger(0);

    public void lock() {
        while (!mFlag.compareAndSet(0, 1));
    }

    public void unlock() {
        mFlag.compareAndSet(1, 0);
    }
}
