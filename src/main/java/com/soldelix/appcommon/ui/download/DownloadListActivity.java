/*
 * Hosts the two download lists in a ViewPager. Page 0 is a DownloadFragment of type 1
 * (downloading) and page 1 one of type 2 (downloaded), with a tab strip bound to the pager.
 * onInitView relies on onInitData having set the layout and found the pager and indicator, then
 * builds the fragments, the pager adapter and the tabs. The first page shown comes from the
 * "index" extra that newIntent sets.
 */
package com.soldelix.appcommon.ui.download;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.soldelix.tonot.uibase.activities.AppActivity;
import com.soldelix.tonot.uibase.widget.ScaleTitleView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.ui.res.LayoutRes;
import app.ui.res.StringRes;
import app.ui.res.ViewIds;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

/**
 * 下载列表界面
 */
@NBSInstrumented
public class DownloadListActivity extends AppActivity {
    public NBSTraceUnit _nbs_trace;

    private ViewPager viewPager;
    private MagicIndicator magicIndicator;

    /**
     * Filled in onInitView; a fragment's position here is its pager position and tab index, so the
     * order must match the tab titles.
     */
    private List<Fragment> fragments = new ArrayList<>();

    /**
     * page is the pager position to open first: 0 for the downloading list, 1 for the downloaded
     * list.
     */
    public static Intent newIntent(Context context, int page) {
        Intent intent = new Intent(context, DownloadListActivity.class);
        intent.putExtra("index", page);
        return intent;
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);

        // Type 1 goes first so it sits under tab 0, titled downloading.
        fragments.add(DownloadFragment.newInstance(1));
        fragments.add(DownloadFragment.newInstance(2));

        DownloadPagerAdapter adapter = new DownloadPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator commonNavigator = new net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator(this);
        // The tab count is fixed at 2 rather than read from the fragment list, so adding a page
        // means changing both.
        commonNavigator.setAdapter(new net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter() {

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                return new net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator(context);
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                ScaleTitleView scaleTitleView = new ScaleTitleView(context);
                // Index 0 gets the downloading title and any other index the downloaded title,
                // matching the fragment order.
                scaleTitleView.setText(index == 0 ? StringRes.tab_downloading : StringRes.tab_downloaded);
                scaleTitleView.setOnClickListener(v -> onTabSelected(index, v));
                return scaleTitleView;
            }

            private void onTabSelected(int index, View v) {
                viewPager.setCurrentItem(index);
            }

        });
        magicIndicator.setNavigator(commonNavigator);
        // Binding moves the indicator when the user swipes the pager, while the title clicks move
        // the pager from the tabs.
        net.lucode.hackware.magicindicator.ViewPagerHelper.bind(magicIndicator, viewPager);

        // A missing extra opens page 0, the downloading list.
        int page = getIntent().getIntExtra("index", 0);
        viewPager.setCurrentItem(page);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        // The content view is set here, and the pager and indicator are looked up right after it,
        // ready for onInitView.
        setContentView(LayoutRes.activity_download_list);
        initToolbar();

        viewPager = findViewById(ViewIds.view_pager);
        magicIndicator = findViewById(ViewIds.magic_indicator);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode,getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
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

    /**
     * Serves the prebuilt fragments by position; FragmentPagerAdapter keeps attached fragments in
     * the fragment manager, so getItem is asked only for a page it does not yet hold.
     */
    private class DownloadPagerAdapter extends FragmentPagerAdapter {

        private DownloadPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
}
