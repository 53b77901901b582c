/*
 * Handles a SelectionHolder event delivered by EventBus by tearing down the signed-in session and
 * restarting the app. The work always runs on the main thread: when called there it runs directly,
 * and when called elsewhere it is posted to the main thread while the calling thread waits on a
 * latch. releaseUserData first closes account and storage state. restartApp then finishes the
 * activities, relaunches the launcher activity if the app was in the foreground, and kills the
 * process.
 */
package com.soldelix.appcommon.core;

import android.content.Context;
import android.content.Intent;

import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.ThreadManager;

import app.util.ActivityStack;
import app.util.AppProperties;
import app.model2.SelectionHolder;
import app.data.local.AccountInfo;

import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.Subscribe;

public class ForceOfflineReceiver {
    private void releaseUserData(final SelectionHolder holder) {
        try {
            AccountInfo bizUser = DataCenter.getInstance().getAccount();
            // Releases all storage only when no item is selected (index -1) and the account's type
            // is 1.
            if (holder.selectedIndex == -1 && bizUser != null && bizUser.getType() == 1) {
                StorageManager.getInstance().releaseAll();
            }

            DataCenter.getInstance().suspend();
            DataCenter.getInstance().clearAccount();
            DataCenter.getDbWriter().putInt(2, holder.selectedIndex);
            DataCenter.getDbWriter().close();

            if (StorageManager.getInstance().getConfigDao() != null) {
                StorageManager.getInstance().getConfigDao().close();
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so restartApp still runs after a partial release.
            com.winom.olog.Log.exception("ForceOfflineReceiver", "Release Data Error", e);
        }
    }

    private void restartApp() {
        ActivityStack.getInstance().finishAll();
        if (DataCenter.getInstance().isInForeground()) {
            Context ctx = AppProperties.getInstance().getContext();
            // start default activity
            Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            if (intent != null) {
                // Every activity was just finished, so the launch needs NEW_TASK to start in a
                // fresh task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Subscribe
    public void onReceive(final SelectionHolder holder) {
        com.winom.olog.Log.error("ForceOfflineReceiver", "receive force offline event. " + Thread.currentThread().getName());
        if (ThreadManager.isMainThread()) {
            releaseUserData(holder);
            restartApp();
            return;
        }

        final CountDownLatch latch = new CountDownLatch(1);
        ThreadManager.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                releaseUserData(holder);
                restartApp();
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
