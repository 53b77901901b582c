/*
 * A full-screen loading dialog that shows recognition progress: a done count, a "/total" suffix,
 * an estimated remaining time and a size line. onCreate binds the views, so every later view write
 * is null-guarded and skipped before the dialog is created. updateProgress derives a finished flag
 * from count versus all, and switches the total and time texts between their in-progress and
 * finished forms. The close icon dismisses the dialog, and the discern button routes to the
 * auto-discern page.
 */
package com.soldelix.bizteacher.ui.gallery.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.uibase.dialog.LoadingDialog;

import com.soldelix.memory.R;
import app.util.AppUtils;

import java.util.Locale;

public class DiscernDialog extends LoadingDialog {

    private TextView countText; //  计数, 总数
    private TextView totalText;
    private TextView timeText; //  剩余时间

    private boolean finished = false;
    private TextView sizeText;

    public DiscernDialog(Context context) {
        super(context, R.style.DialogTheme);
    }

    /**
     * 获取识别时间
     *
     * @param done 已完成的数量
     * @param total 总数
     * @return 返回格式化好的时间字符串
     */
    public static String formatDuration(int done, int total) {
        // The estimate assumes two items per second, and the cast truncates any fraction. For
        // example, done 3 of total 10 gives 3.5, which becomes 3 seconds.
        long seconds = (long) (((total - done) / 2.0f));
        // A zero estimate is raised to 1 second so the text never shows 0. For example, done 9 of
        // total 10 gives 0.5, which truncates to 0.
        if (0 == seconds) {
            seconds = 1;
        }
        StringBuilder sb = new StringBuilder();
        // Hours and minutes are emitted only when reached, each followed by its unit string, and
        // seconds are always appended. For example, 3725 seconds becomes 1 hour, 2 minutes and 5
        // seconds.
        if (seconds >= 60 * 60) {
            long hour = seconds / (60 * 60);
            sb.append(hour);
            sb.append(AppUtils.getString2(R.string.unit_hour));
            seconds = seconds % (60 * 60);
        }
        if (seconds >= 60) {
            long minute = seconds / 60;
            sb.append(minute);
            sb.append(AppUtils.getString2(R.string.unit_minute));
            seconds = seconds % 60;
        }
        sb.append(seconds);
        sb.append(AppUtils.getString2(R.string.unit_second));
        return sb.toString();
    }

    private void navigateToAutoDiscern(View view) {
        ARouter.getInstance().build("/appcommon/autoDiscern")
                .navigation(view.getContext());
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    public void setSize(long time) {
        if (sizeText == null) {
            return;
        }

        // A zero value shows the empty-size string. Any other value goes through
        // DateUtils2.formatChineseDate and is inserted into the size format string.
        if (time == 0) {
            sizeText.setText(R.string.size_empty);
        } else {
            sizeText.setText(AppUtils.getFormattedString(R.string.size_format, DateUtils2.formatChineseDate(time)));
        }
    }

    public void updateProgress(int count, int all) {
        // The flag is set when count reaches or passes all, so a total of 0 counts as finished at
        // once.
        if (count >= all) {
            finished = true;
        } else {
            finished = false;
        }
        if (null != countText) { //  计数, 总数
            countText.setText(String.valueOf(count));
        }
        if (null != totalText) {
            // When finished, the "/total" suffix is hidden. Otherwise it is rewritten and made
            // visible again, because an earlier finished call may have hidden it.
            if (finished) {
                totalText.setVisibility(View.GONE);
            } else {
                // Locale.ENGLISH keeps the number formatting independent of the device locale.
                totalText.setText(String.format(Locale.ENGLISH, "/%d", all));
                if (totalText.getVisibility() == View.GONE) {
                    totalText.setVisibility(View.VISIBLE);
                }
            }
        }

        if (null != timeText) { //  剩余时间
            if (finished) {
                timeText.setText(getContext().getString(R.string.discern_finished));
            } else {
                timeText.setText(
                        TextUtils.concat(getContext().getString(R.string.discern_remaining), formatDuration(count, all)));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_discern);

        // The window is stretched to fill the screen only after setContentView has installed the
        // layout.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        countText = findViewById(R.id.tv_count);
        totalText = findViewById(R.id.tv_total);
        timeText = findViewById(R.id.tv_time);
        findViewById(R.id.iv_close).setOnClickListener(this::onCloseClicked);
        sizeText = findViewById(R.id.tv_size);
        findViewById(R.id.tv_discern).setOnClickListener(this::navigateToAutoDiscern);
        setCanceledOnTouchOutside(true);
    }
}
