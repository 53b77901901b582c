package com.soldelix.bizteacher.ui.gallery;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.soldelix.memory.R;

/**
 * The grouped gallery's two pages, the children's groups and the photos of no child, for the
 * "start" and "end" range the caller gives. Only the shown page is resumed, as the pages expect.
 */
@Route(path = "/biz/newGalleryGrouped")
public class NewGroupedGalleryActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPager pager = new ViewPager(this);
        pager.setId(R.id.view_pager);
        setContentView(pager);
        long start = getIntent().getLongExtra("start", 0L);
        long end = getIntent().getLongExtra("end", Long.MAX_VALUE);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                return position == 0 ? GroupedChildrenFragment.newInstance(start, end) : new GroupedUnknownFragment();
            }
        });
    }
}
