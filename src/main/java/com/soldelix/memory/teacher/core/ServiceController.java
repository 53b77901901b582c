package com.soldelix.memory.teacher.core;

import com.soldelix.bizteacher.mgr.publish.PublishBridgeManager;
import com.soldelix.memory.plugin.external.Plugin;
import com.soldelix.tonot.common.core.AccountListener;
import com.soldelix.tonot.common.utils.ProcessUtils;

import app.download.DownloadManager2;

/**
 * The app's sub-core ("subcoreapp"): registered with DataCenter at start, it starts the external
 * plugin (WeChat login and sharing, which must listen before anyone signs in), and once an account
 * is set it starts the publish queue client of the main process (PublishBridgeManager.init, which
 * needs the account's storage) and the downloads manager on that account's task list.
 */
public class ServiceController implements AccountListener {

    private ServiceController() {
        new Plugin().init();
    }

    public static ServiceController getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public void onAccountChanged() {
        if (ProcessUtils.isMainProcess()) {
            PublishBridgeManager.getInstance().init();
            DownloadManager2.getInstance().start();
        }
    }

    @Override
    public void onSuspend() {
    }

    private static class InstanceHolder {
        private static final ServiceController INSTANCE = new ServiceController();
    }
}
