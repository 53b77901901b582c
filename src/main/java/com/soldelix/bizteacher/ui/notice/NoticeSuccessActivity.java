package com.soldelix.bizteacher.ui.notice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.soldelix.memory.R;
import com.soldelix.tonot.uibase.activities.AppActivity;

/**
 * Shown after a class notice is published (NoticeActivity.onPublishSuccess): tells the teacher
 * the notice went out; back closes it.
 */
public class NoticeSuccessActivity extends AppActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, NoticeSuccessActivity.class);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setText(R.string.publish_success);
        setContentView(textView);
    }
}
