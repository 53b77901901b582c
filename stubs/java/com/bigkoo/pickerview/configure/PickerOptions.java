// Stand-in for Android-PickerView's PickerOptions: the settings a picker builder collects for its view.
package com.bigkoo.pickerview.configure;

import android.content.Context;
import android.view.ViewGroup;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class PickerOptions {
    public Context context;
    public OnTimeSelectListener timeSelectListener;
    public OnOptionsSelectListener optionsSelectListener;

    public boolean[] type = {true, true, true, false, false, false};
    public Calendar date;
    public Calendar startDate;
    public Calendar endDate;
    public String[] labels = {"", "", "", "", "", ""};

    public int layoutRes;
    public CustomListener customListener;
    public ViewGroup decorView;

    public String textContentCancel = "Cancel";
    public String textContentConfirm = "OK";
    public boolean isDialog;
    public boolean cyclic;
    public boolean isCenterLabel = true;
    public boolean cancelable = true;

    public int textSizeContent = 18;
    public int textSizeSubmitCancel = 17;
    public float lineSpacingMultiplier = 1.6f;

    public int textColorCancel;
    public int textColorConfirm;
    public int textColorCenter;
    public int textColorOut;
    public int bgColorWheel;
    public int bgColorTitle;
    public int outSideColor;

    /**
     * The library's constructor takes the picker type and sets the matching built-in layout. This
     * one takes a context and leaves layoutRes at 0.
     */
    public PickerOptions(Context context) {
        this.context = context;
    }
}
