package com.soldelix.tonot.common.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;

/**
 * Registered by TeacherActivity for connectivity changes; passes each change on as a NetworkStatusEvent.
 */
public class NetworkChangeRecever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new NetworkStatusEvent(NetworkUtils.isNetWorkAvailable()));
    }
}
