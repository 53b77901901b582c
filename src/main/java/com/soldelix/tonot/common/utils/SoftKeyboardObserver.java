/*
 * Detects the soft keyboard being shown or hidden from changes in the height of the window's
 * visible frame, checked on every global layout of the activity's decor view. A drop of more than
 * 200 pixels counts as shown and a rise of more than 200 counts as hidden. The callback receives
 * the size of the change.
 */
package com.soldelix.tonot.common.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

/**
 * 键盘状态监听
 */

public class SoftKeyboardObserver {
    private View decorView;
    private KeyboardCallback listener;
    /**
     * Height of the last visible frame in pixels; 0 means no baseline has been taken yet.
     */
    int lastHeight;

    public SoftKeyboardObserver(Activity activity) {
        decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(()-> checkKeyboard());
    }

    private void checkKeyboard(){
        Rect rect = new Rect();
        decorView.getWindowVisibleDisplayFrame(rect);
        int height = rect.height();
        // The first layout only records the baseline and reports nothing.
        if(lastHeight == 0){
            lastHeight = height;
            return;
        }
        if(lastHeight == height){
            // For example, going from 1800 to 1000 gives 800 > 200, so keyBoardShow(800) is
            // called. Changes of 200 or less leave lastHeight untouched, so they are measured
            // against the old baseline.
            return;
        }else if(lastHeight - height > 200){
            // 键盘展示了
            if(listener != null){
                listener.keyBoardShow(lastHeight-height);
            }
            lastHeight = height;
            return;
        }else if(height - lastHeight > 200){
            // 键盘隐藏了
            if(listener != null){
                listener.keyBoardHide(height-lastHeight);
            }
            lastHeight = height;
            return;
        }
    }

    public static void observe(Activity activity, KeyboardCallback callback){
        // The layout listener keeps the instance reachable. The callback is set after
        // construction, so layouts before then only update the baseline.
        new SoftKeyboardObserver(activity).setListener(callback);
    }

    private void setListener(KeyboardCallback listener) {
        this.listener = listener;
    }

    public interface KeyboardCallback{
        void keyBoardShow(int height);
        void keyBoardHide(int height);
    }

}
