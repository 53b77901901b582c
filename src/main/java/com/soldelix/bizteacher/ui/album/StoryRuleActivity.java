/*
 * Shows a static rules screen. newIntent builds an explicit Intent for this activity, and onCreate
 * sets its layout and title from resources, with no other state or logic.
 */
package com.soldelix.bizteacher.ui.album;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.soldelix.memory.R;

/**
 * The story album rules page, opened from the rules icon of StoryAlbumModifyActivity.
 */
public class StoryRuleActivity extends AppCompatActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, StoryRuleActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_rule);
        setTitle(R.string.story_rule_title);
    }
}
