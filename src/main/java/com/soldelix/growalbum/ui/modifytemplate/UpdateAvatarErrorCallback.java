package com.soldelix.growalbum.ui.modifytemplate;

import com.soldelix.tonot.common.utils.ThreadManager;
import com.winom.olog.Logger2;

/**
 * Only logs the failure; updateAvatar then reports it through notifyAvatarError, which clears
 * avatarUpdating.
 */
final class UpdateAvatarErrorCallback implements ThreadManager.ExceptionCallback {
    public static final UpdateAvatarErrorCallback INSTANCE = new UpdateAvatarErrorCallback();

    UpdateAvatarErrorCallback() {
    }

    @Override
    public final void onError(Exception exc) {
        Logger2.error("ModifyTemplatePresenter", "updateAvatar error " + exc);
    }
}
