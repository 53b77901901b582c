package album.image;

import com.soldelix.tonot.libmediaeffect.LQEffectControl;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stores the load result and counts down a latch so a caller can await the load callback.
 */
public final class LoadAwaitListener implements LQEffectControl.EffectListener {
    /**
     * Only onLoad has an effect, and the other callbacks are ignored.
     */
    final AtomicBoolean loaded;
    final CountDownLatch latch;

    LoadAwaitListener(AtomicBoolean loaded, CountDownLatch latch) {
        this.loaded = loaded;
        this.latch = latch;
    }

    @Override
    public void onExportBegin() {
        // no-op
    }

    @Override
    public void onExportEnd(int number) {
        // no-op
    }

    @Override
    public void onLoad(boolean success) {
        // The flag is set before countDown, so a thread returning from await sees the result.
        loaded.set(success);
        latch.countDown();
    }

    @Override
    public void onUnload(boolean success) {
        // no-op
    }
}
