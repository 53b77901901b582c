/*
 * Hosts two upload list pages in a ViewPager, with a tab indicator above it. onInitData inflates
 * the layout and looks up the pager and indicator. onInitView uses both, so it needs onInitData to
 * have run first. onInitView creates the two fragments, wires both adapters, binds the indicator
 * to the pager, opens the page chosen by the index extra and binds the publish bridge service. The
 * lifecycle overrides wrap the superclass calls in NBS tracing hooks.
 */
package com.soldelix.bizteacher.ui.upload;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.soldelix.bizteacher.mgr.publish.PublishBridgeManager;
import com.soldelix.tonot.uibase.activities.AppActivity;
import com.soldelix.tonot.uibase.widget.ScaleTitleView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

@Route(path = "/biz/uploadList")
@NBSInstrumented
public class UploadListActivity extends AppActivity {
    public NBSTraceUnit _nbs_trace;
    /**
     * Filled once in onInitView. Its order, argument 1 then 2, fixes which fragment sits at pager
     * position 0 and which at position 1.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private MagicIndicator indicator;
    private ViewPager viewPager;

    /**
     * Serves fragments straight from the activity's list, so the page count follows that list's
     * size.
     */
    private class FragmentAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        @Override
        public int getCount() {
            return UploadListActivity.this.fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return UploadListActivity.this.fragments.get(position);
        }

        private FragmentAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }
    }

    /**
     * index becomes the initially selected page, 0 or 1. Any other value is passed straight to
     * setCurrentItem.
     */
    public static Intent newIntent(Context context, int index) {
        Intent intent = new Intent(context, UploadListActivity.class);
        intent.putExtra("index", index);
        return intent;
    }

    @Override
    protected void onInitView(Bundle bundle) {
        super.onInitView(bundle);
        // The tab adapter below reports a fixed count of 2, so it has to match the number of
        // fragments added here.
        this.fragments.add(UploadListFragment.newInstance(1));
        this.fragments.add(UploadListFragment.newInstance(2));
        this.viewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager()));
        CommonNavigator navigator = new CommonNavigator(this);
        navigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            private void selectPage(int index, View view) {
                UploadListActivity.this.viewPager.setCurrentItem(index);
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                return new net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator(context);
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                ScaleTitleView scaleTitleView = new ScaleTitleView(context);
                // Position 0 gets the first tab title, and every other position gets the second.
                scaleTitleView.setText(index == 0 ? StringIds.tabFirstTitle : StringIds.tabSecondTitle);
                // Clicking a tab only moves the pager. The indicator follows through the
                // ViewPagerHelper binding below, and the clicked view itself is not used.
                scaleTitleView.setOnClickListener(view -> selectPage(index, view));
                return scaleTitleView;
            }
        });
        this.indicator.setNavigator(navigator);
        // Links the indicator to the pager's scroll and selection callbacks, so swiping also moves
        // the tab highlight.
        ViewPagerHelper.bind(this.indicator, this.viewPager);
        // Without an index extra, page 0 opens.
        int intExtra = getIntent().getIntExtra("index", 0);
        this.viewPager.setCurrentItem(intExtra);
        PublishBridgeManager.getInstance().bindServiceFromOutside();
    }

    @Override
    protected void onInitData(Bundle bundle) {
        super.onInitData(bundle);
        setContentView(ResourceIds.activityUploadList);
        initToolbar();
        this.viewPager = (ViewPager) findViewById(IdRes.viewPager);
        this.indicator = (MagicIndicator) findViewById(IdRes.magicIndicator);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Starts an NBS trace named after the class before super.onCreate runs, and closes the
        // create measurement after it.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
