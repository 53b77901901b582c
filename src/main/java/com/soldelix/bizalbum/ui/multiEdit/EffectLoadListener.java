/*
 * Scene callback that MultiEditActivity passes to every scene load and unload on its effect view.
 * Any finished load, successful or not, closes the loading dialog; unload and export events are
 * ignored.
 */
package com.soldelix.bizalbum.ui.multiEdit;

import com.soldelix.tonot.libmediaeffect.LQEffectControl;

public final class EffectLoadListener implements LQEffectControl.EffectListener {

    final MultiEditActivity activity;

    EffectLoadListener(MultiEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoad(boolean success) {
        activity.dismissLoadingDialog();
    }

    @Override
    public void onUnload(boolean success) {
    }

    @Override
    public void onExportBegin() {
    }

    @Override
    public void onExportEnd(int groupId) {
    }
}
