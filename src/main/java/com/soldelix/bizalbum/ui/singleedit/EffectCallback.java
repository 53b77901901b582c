/*
 * Receives load and export events from the effect view for the scene that onRenderSceneReturn
 * loads. Only onLoad acts: it dismisses the loading dialog opened by initScene, whatever its
 * status flag says. Unload and export events are ignored.
 */
package com.soldelix.bizalbum.ui.singleedit;

import com.soldelix.tonot.libmediaeffect.LQEffectControl;

public final class EffectCallback implements LQEffectControl.EffectListener {
    final SingleEditActivity activity;

    EffectCallback(SingleEditActivity activity) {
        this.activity = activity;
    }

    @Override // com.soldelix.tonot.libmediaeffect.LQEffectControl.EffectListener
    public void onLoad(boolean status) {
        this.activity.dismissLoadingDialog();
    }

    @Override // com.soldelix.tonot.libmediaeffect.LQEffectControl.EffectListener
    public void onUnload(boolean status) {
    }

    @Override // com.soldelix.tonot.libmediaeffect.LQEffectControl.EffectListener
    public void onExportBegin() {
    }

    @Override // com.soldelix.tonot.libmediaeffect.LQEffectControl.EffectListener
    public void onExportEnd(int progress) {
    }
}
