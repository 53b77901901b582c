package com.soldelix.tonot.uibase.mvx.activity;

import android.content.Context;

import com.soldelix.tonot.uibase.activities.AppBaseViewDelegateActivity;
import com.soldelix.tonot.uibase.mvx.StarterIntent;
import com.soldelix.tonot.uibase.mvx.v.BaseViewDelegate;

/**
 * One activity for view delegates that need no activity of their own: the intent names the
 * delegate class, which is built with its (Context) constructor.
 */
public class CommonViewDelegateActivity extends AppBaseViewDelegateActivity<BaseViewDelegate> {

    private static final String KEY_VIEW_CLASS = "view_delegate_class";

    /**
     * @return an intent that opens viewClass in this activity; extras added to it reach the view
     * through initViews
     */
    public static StarterIntent buildStartIntent(Context context, Class<? extends BaseViewDelegate> viewClass) {
        return new StarterIntent(context, CommonViewDelegateActivity.class)
                .withString(KEY_VIEW_CLASS, viewClass.getName());
    }

    @Override
    protected BaseViewDelegate provideVModule() {
        String className = getIntent().getStringExtra(KEY_VIEW_CLASS);
        try {
            return (BaseViewDelegate) Class.forName(className)
                    .getConstructor(Context.class)
                    .newInstance(this);
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot create view " + className, e);
        }
    }
}
