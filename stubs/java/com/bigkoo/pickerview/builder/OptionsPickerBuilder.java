// Stand-in for Android-PickerView's OptionsPickerBuilder: collects the settings of an OptionsPickerView and builds it.
package com.bigkoo.pickerview.builder;

import android.content.Context;
import android.view.ViewGroup;

import com.bigkoo.pickerview.configure.PickerOptions;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

public class OptionsPickerBuilder {
    private final PickerOptions options;

    public OptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
        // The library builds its options here from the picker type and so starts with its own
        // options layout. This stub leaves layoutRes at 0 unless setLayoutRes is called, and every
        // color starts at 0 (transparent) rather than the library's defaults.
        options = new PickerOptions(context);
        options.optionsSelectListener = listener;
    }

    public <T> OptionsPickerView<T> build() {
        return new OptionsPickerView<>(options);
    }

    public OptionsPickerBuilder isCenterLabel(boolean isCenterLabel) {
        options.isCenterLabel = isCenterLabel;
        return this;
    }

    public OptionsPickerBuilder isDialog(boolean isDialog) {
        options.isDialog = isDialog;
        return this;
    }

    public OptionsPickerBuilder setBgColor(int color) {
        options.bgColorWheel = color;
        return this;
    }

    public OptionsPickerBuilder setContentTextSize(int size) {
        options.textSizeContent = size;
        return this;
    }

    public OptionsPickerBuilder setDecorView(ViewGroup decorView) {
        options.decorView = decorView;
        return this;
    }

    public OptionsPickerBuilder setLayoutRes(int res, CustomListener listener) {
        options.layoutRes = res;
        options.customListener = listener;
        return this;
    }

    public OptionsPickerBuilder setLineSpacingMultiplier(float multiplier) {
        options.lineSpacingMultiplier = multiplier;
        return this;
    }

    public OptionsPickerBuilder setOutSideCancelable(boolean cancelable) {
        options.cancelable = cancelable;
        return this;
    }

    public OptionsPickerBuilder setOutSideColor(int color) {
        options.outSideColor = color;
        return this;
    }

    public OptionsPickerBuilder setSubCalSize(int size) {
        options.textSizeSubmitCancel = size;
        return this;
    }

    public OptionsPickerBuilder setTextColorCenter(int color) {
        options.textColorCenter = color;
        return this;
    }

    public OptionsPickerBuilder setTextColorOut(int color) {
        options.textColorOut = color;
        return this;
    }

    public OptionsPickerBuilder setTitleBgColor(int color) {
        options.bgColorTitle = color;
        return this;
    }
}
