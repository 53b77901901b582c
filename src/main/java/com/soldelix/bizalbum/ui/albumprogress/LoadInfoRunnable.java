/*
 * Hands a resolved entity's nickname to the progress view. The view is looked up through the
 * callable's presenter when the runnable runs, so a detached view is skipped.
 */
package com.soldelix.bizalbum.ui.albumprogress;

import com.soldelix.tonot.common.storage.users.entity.EntityInfo;

final class LoadInfoRunnable implements Runnable {

    final EntityInfo info;

    final ProgressLoadCallable<?> callable;

    @Override
    public final void run() {
        final AlbumProgressView v = this.callable.presenter.getView();
        if (v != null) {
            String nickName = this.info.getNickname();
            // A null nickname is passed on as an empty string.
            if (nickName == null) {
                nickName = "";
            }
            v.loadInfoSuccess(nickName);
        }
    }

    LoadInfoRunnable(EntityInfo info, ProgressLoadCallable<?> callable) {
        this.info = info;
        this.callable = callable;
    }

}
