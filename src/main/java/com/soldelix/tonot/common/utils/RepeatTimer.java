/*
 * Calls a TickListener on the handler's looper thread every interval milliseconds until stopped.
 * start clears any pending tick before beginning a new chain, and each tick posts the next one
 * while repeat stays set.
 */
package com.soldelix.tonot.common.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 循环定时器
 */

public class RepeatTimer extends Handler {

    TickListener listener;
    boolean repeat = false;
    boolean idle = true;
    long intervalMillis;

    public RepeatTimer(Looper looper, TickListener listener){
        super(looper);
        this.listener = listener;
    }

    public boolean isIdle(){
        return idle;
    }

    public void start(long interval){
        // Clearing first means a second start replaces the running chain instead of adding a
        // parallel one.
        stop();
        idle = false;
        repeat = true;
        intervalMillis = interval;
        sendEmptyMessageDelayed(0, interval);
    }

    public void stop(){
        while(hasMessages(0)){
            removeMessages(0);
        }
        repeat = false;
        idle = true;
    }

    @Override
    public void handleMessage(Message msg) {
        if(listener != null){
            listener.onTick();
        }

        // If onTick calls stop(), repeat is already false here, so no further tick is posted.
        if(repeat){
            sendEmptyMessageDelayed(0, intervalMillis);
        }
    }

    public interface TickListener{

        void onTick();
    }

}
