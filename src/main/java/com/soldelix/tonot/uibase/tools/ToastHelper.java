/*
 * Shows centered toasts from any thread through a lazily created singleton. Every show method
 * funnels into showOnMainThread, and resource ids are first turned into text by
 * AppUtils.getString2. That method drops empty messages, shows the toast at once on the main
 * thread, and otherwise posts it to a Handler bound to the main looper. A null context falls back
 * to the application context.
 */
package com.soldelix.tonot.uibase.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;

import com.soldelix.memory.R;
import app.util.AppProperties;
import app.util.AppUtils;

import android.widget.Toast;

/**
 * Toast
 */
public class ToastHelper {
    /**
     * Bound to the main looper in the constructor, so posts from any thread run on the UI thread.
     */
    private Handler mainHandler;
    private static volatile ToastHelper instance = null;
    private ToastHelper(){
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static ToastHelper getInstance(){
        if (instance ==null){
            synchronized (ToastHelper.class){
                if (instance ==null){
                    instance = new ToastHelper();
                }
            }
        }
        return instance;
    }

    private void dispatchToast(Context context, String message,int duration) {
        makeToast(context,message,duration);
    }

    private void makeToast(Context context, String message, int duration) {
        Toast toast = Toast.makeText(context ==null? AppProperties.getInstance().getContext():context, message, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void showOnMainThread(Context context,String message,int duration){
        // Empty or null messages show nothing, including a resource whose string comes back empty.
        if (TextUtils.isEmpty(message)){
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()){
            // The context and message are captured now and used only when the posted task runs on
            // the main thread.
            mainHandler.post(()->dispatchToast(context,message,duration));
        }else {
            makeToast(context,message,duration);
        }
    }

    public void showLongToast(Context context,int res){
        // Long toasts pass Toast.LENGTH_LONG and short ones 2000 as the duration.
        showOnMainThread(context, AppUtils.getString2(res),Toast.LENGTH_LONG);
    }

    public void showShortToast(Context context,int res){
        showOnMainThread(context,AppUtils.getString2(res),2000);
    }

    public void showShortMessage(Context context,String message){
        showOnMainThread(context,message,2000);
    }

    /**
     * show and showToast are aliases of showShortToast, while showText and showToastText are
     * aliases of showShortMessage.
     */
    public void show(Context context,int res){
        showShortToast(context,res);
    }

    public void showToast(Context context,int res){
        showShortToast(context,res);
    }

    public void showText(Context context,String message){
        showShortMessage(context,message);
    }

    public void showToastText(Context context,String message){
        showShortMessage(context,message);
    }
}
