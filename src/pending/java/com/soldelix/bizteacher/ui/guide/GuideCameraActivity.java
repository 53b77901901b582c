/*
 * Guide step that asks the user to turn on the camera. It shows a title with part of its text
 * colored, a button that launches the camera and a next button that opens the group guide step.
 * The views are looked up in onInitData, and onInitView then sets text and listeners on them, so
 * onInitView relies on onInitData having run first.
 */
package com.soldelix.bizteacher.ui.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.soldelix.memory.R;
import app.util.AppUtils;

import com.soldelix.bizteacher.ui.guide.fragment.group.GuideGroupActivity;
import com.soldelix.libphoto.CameraLauncher;
import com.soldelix.tonot.uibase.activities.AppActivity;

/**
 * 引导启用相机页面
 */
public class GuideCameraActivity extends AppActivity {

    //启用相机
    private TextView goCameraView;
    //下一步
    private TextView nextButton;
    //标题
    private TextView titleView;

    public static Intent newIntent(Context context) {
        return new Intent(context, GuideCameraActivity.class);
    }

    @Override
    protected void onInitData(Bundle bundle) {
        super.onInitData(bundle);
        setContentView(R.layout.activity_guide_camera);
        goCameraView = findViewById(R.id.tv_go_camera);
        nextButton = findViewById(R.id.tv_next);
        titleView = findViewById(R.id.tv_title);
        initToolbar();
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        SpannableString string = new SpannableString(AppUtils.getString(R.string.str_guide_camera_title));
        // Characters 5 to 15 of the localized title are colored, since the span end is exclusive.
        // The indices are fixed, so the title must be at least 16 characters long or setSpan
        // throws.
        int start = 5;
        int end = 16;
        string.setSpan(new ForegroundColorSpan(AppUtils.getColor(R.color.color_ff1fd3e0)), start, end, 0);
        titleView.setText(string);
        setTitle(R.string.str_guide_two);

        // Next opens GuideGroupActivity without finishing this screen, so pressing back from there
        // returns here.
        nextButton.setOnClickListener(v -> startActivity(new Intent(GuideCameraActivity.this, GuideGroupActivity.class)));
        //启用相机
        goCameraView.setOnClickListener(v -> CameraLauncher.getInstance().launch((Context) GuideCameraActivity.this));
    }
}
