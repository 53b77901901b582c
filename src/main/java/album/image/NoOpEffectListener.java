/*
 * An effect listener that ignores every callback (export start and end, load and unload), for
 * callers that must pass a listener but need no notifications.
 */
package album.image;

import com.soldelix.tonot.libmediaeffect.LQEffectControl;

public final class NoOpEffectListener implements LQEffectControl.EffectListener {
    NoOpEffectListener() {}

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
        // no-op
    }

    @Override
    public void onUnload(boolean success) {
        // no-op
    }
}
