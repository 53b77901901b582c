package album.image;

import com.soldelix.tonot.libmediaeffect.LQEffectControl;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A tiny listener that counts down a latch when load completes, storing success flag.
 */
public final class LoadLatchListener implements LQEffectControl.EffectListener {
    /**
     * Only onLoad has an effect, and the other callbacks are ignored.
     */
    final AtomicBoolean loaded;
    final CountDownLatch latch;

    LoadLatchListener(AtomicBoolean loaded, CountDownLatch latch) {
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
