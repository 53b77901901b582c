/*
 * Group menu screen drawn over a transparent window. It holds a five-column grid of actions, a
 * smart-album entry, a quick-publish card and a featured-photo view. onInitData builds the grid
 * and asks GroupMenuPresenter for featured photos. It also rotates the menu button by 135 degrees,
 * and closing or going back rotates it back. The presenter answers through onSuccess, which shows
 * the photos or, when none arrive, a rounded fallback image. Grid clicks are routed by position,
 * so the order of menuIcons and menuTitles must stay in step with the switch in the item click
 * listener.
 */
package com.soldelix.bizteacher.ui.menu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.soldelix.batch.task.BatchTaskManager;
import com.soldelix.bizgroup.album.notice.AlbumNoticeManager;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.widget.EditRecentViewSwitcher;
import com.soldelix.bizteacher.model.MenuListItem;
import com.soldelix.bizteacher.ui.album.SmartAlbumActivity;
import com.soldelix.bizteacher.ui.album.StoryAlbumActivity;
import com.soldelix.bizteacher.ui.batch.BatchVideoActivity;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.service.ServiceManager;
import com.soldelix.service.image.ImageLoaderService;
import com.soldelix.service.image.options.ImageOptions;
import com.soldelix.service.image.options.RoundOptions;
import com.soldelix.memory.R;
import com.soldelix.teacher.storage.GroupInfo;
import com.soldelix.teacher.storage.GroupStorageManager;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.TaskExecutor;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.utils.ToastUtils;
import com.soldelix.tonot.uibase.widget.MenuView;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 班级菜单页面
 */

public class GroupMenuActivity extends MvpActivity<GroupMenuPresenter> implements GroupMenuView {
    /**
     * Menu button: tapping it closes this screen, and it is rotated when the screen opens and when
     * it closes.
     */
    private MenuView menuView;

    /**
     * Receives the featured photos when the presenter returns a non-empty list.
     */
    private EditRecentViewSwitcher animationView;
    /**
     * Shown only when onSuccess gets no photos, and then it displays a rounded fallback image.
     */
    private BaseImageView backgroundView;
    private MenuListAdapter menuAdapter;
    /**
     * Index i of this array and of menuTitles together become grid position i.
     */
    private int[] menuIcons = {
            R.drawable.ic_home_local,
            R.drawable.ic_home_activity,
            R.drawable.ic_home_notice,
            R.drawable.ic_home_summary,
            R.drawable.ic_home_h5,
    };
    /**
     * Must have at least as many entries as menuIcons, because loadData loops over
     * menuIcons.length and reads this array at the same index.
     */
    private int[] menuTitles = {
            R.string.group_home_local_publish,
            R.string.class_activity_title,
            R.string.class_notice_title,
            R.string.class_summary_title,
            R.string.class_h5_title,
    };

    public static Intent newIntent(Context context) {
        return new Intent(context, GroupMenuActivity.class);
    }

    @Override
    protected void onInitData(Bundle bundle) {
        super.onInitData(bundle);
        setContentView(R.layout.layout_group_add);
        // A transparent window background lets the previous screen show behind the menu.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        menuView = findViewById(R.id.iv_menu);
        menuView.setOnClickListener(this::closeMenu);
        menuView.setBgColor(R.color.color_ff999999);
        animationView = findViewById(R.id.animation_view);
        backgroundView = findViewById(R.id.iv_bg);
        RecyclerView listView = findViewById(R.id.recycler_view);
        // Five columns fit all five menu entries in a single row.
        listView.setLayoutManager(new GridLayoutManager(this, 5));
        menuAdapter = new MenuListAdapter(new ArrayList<>());
        // Positions 0 to 4 each map to one handler, and any other position is ignored.
        menuAdapter.setOnItemClickListener((adapter, view, position) -> {
            switch (position) {
                case 0:
                    onClickBatchVideo(view);
                    break;
                case 1:
                    onClickActivity(view);
                    break;
                case 2:
                    onClickNotice(view);
                    break;
                case 3:
                    onClickSummary(view);
                    break;
                case 4:
                    onClickH5(view);
                    break;
                default:
                    break;
            }
        });
        listView.setAdapter(menuAdapter);
        // Must run after menuAdapter is created, because it replaces the adapter's data.
        loadData();
        findViewById(R.id.ll_smart_album).setOnClickListener(this::onClickSmartAlbum);
        findViewById(R.id.cv_quick_publish).setOnClickListener(this::onClickQuickPublish);
        animationView.setType(1);
        // 加载最近照片
        presenter.loadFeaturedPhotos();
        // 加载智能相册图标
        ImageLoaderService imageLoader = ServiceManager.getInstance().getService(ImageLoaderService.class);
        // The smart-album icon is loaded with a corner radius of 10 into the iv_smart_album view.
        ImageOptions.Builder request = new ImageOptions.Builder();
        request.source(R.drawable.ic_smart_album);
        RoundOptions roundedTransform = new RoundOptions();
        roundedTransform.setRadius(10.0F);
        request.transform(roundedTransform);
        request.target(findViewById(R.id.iv_smart_album));
        imageLoader.load(request.build());


        // Posted so that it runs after layout, when getWidth and getHeight are no longer zero. The
        // pivot is the button's center: for example, a 48 by 48 view pivots at (24, 24), and
        // integer division rounds an odd size down.
        menuView.post(() -> {
            RotateAnimation rotateAnimation = new RotateAnimation(0f, 135f,
                    Animation.ABSOLUTE, menuView.getWidth() / 2, Animation.ABSOLUTE, menuView.getHeight() / 2);
            rotateAnimation.setDuration(300);
            // fillAfter keeps the button at 135 degrees once the 300 ms animation ends, until
            // rotateMenuBack replaces it.
            rotateAnimation.setFillAfter(true);
            menuView.startAnimation(rotateAnimation);
        });
    }

    /**
     * Reverses the opening rotation, from 135 back to 0 degrees, about the same center point.
     */
    private void rotateMenuBack() {
        RotateAnimation rotateAnimation = new RotateAnimation(135f, 0f,
                Animation.ABSOLUTE, menuView.getWidth() / 2, Animation.ABSOLUTE, menuView.getHeight() / 2);
        rotateAnimation.setDuration(300);
        rotateAnimation.setFillAfter(true);
        menuView.startAnimation(rotateAnimation);
    }

    @Override
    public void onBackPressed() {
        // The reverse rotation is started before the default back handling closes the screen.
        rotateMenuBack();
        super.onBackPressed();
    }

    private void closeMenu(View view) {
        rotateMenuBack();
        // finishAfterTransition closes the screen and plays a shared-element return transition if
        // one was set up.
        finishAfterTransition();
    }

    public void onClickActivity(View view) {
        // Opens the same screen as onClickH5; the only difference is the second argument, 0 here
        // and 3 there.
        startActivity(StoryAlbumActivity.newIntent(view.getContext(), 0));
    }

    public void onClickH5(View view) {
        startActivity(StoryAlbumActivity.newIntent(view.getContext(), 3));
    }

    public void onClickNotice(View view) {
        // Navigates by route path through ARouter, with this activity as the navigation context.
        ARouter.getInstance().build("/biz/notice").navigation(this);
    }

    public void onClickSummary(View view) {
        ARouter.getInstance().build("/biz/summary").navigation(this);
    }

    private void onClickSmartAlbum(View view) {
        // Clears AlbumNoticeManager entries 1 and 2 before opening the smart album.
        AlbumNoticeManager.getInstance().clear(1);
        AlbumNoticeManager.getInstance().clear(2);
        startActivity(SmartAlbumActivity.newIntent(this));
    }

    private void onClickQuickPublish(View view) {
        // Groups are read on a background thread. The navigation is then posted back through the
        // view, so it runs on the UI thread.
        TaskExecutor.getInstance().executeInBackground(() -> {
            List<GroupInfo> groups = GroupStorageManager.getInstance().getGroupStore().getGroups();
            view.post(() -> {
                // Opens the edit list for the first stored group, or with group_id 0 when no
                // groups are stored.
                if (!CollectionUtils.isEmpty(groups)) {
                    ARouter.getInstance().build("/biz/editList").withInt("group_id", groups.get(0).getGroupId()).navigation(this);
                } else {
                    ARouter.getInstance().build("/biz/editList").withInt("group_id", 0).navigation(this);
                }
            });
        });
    }

    private void onClickBatchVideo(View view) {
        // While a batch task is running, a toast is shown and the batch video screen is not
        // opened.
        if (BatchTaskManager.getInstance().isRunning()) {
            ToastUtils.getInstance().show(this, R.string.group_menu_tip);
            return;
        }
        startActivity(BatchVideoActivity.newIntent(this, "default"));
    }

    /**
     * Builds one MenuListItem per icon, pairing it with the localized title at the same index,
     * then replaces the adapter's data. For example, index 2 gives the class notice title with
     * ic_home_notice.
     */
    private void loadData() {
        List<MenuListItem> list = new ArrayList<>();
        for (int i = 0; i < menuIcons.length; i++) {
            list.add(new MenuListItem(AppUtils.getString(menuTitles[i]), menuIcons[i]));
        }
        menuAdapter.setNewData(list);
    }

    @Override
    protected GroupMenuPresenter onCreatePresenter() {
        return new GroupMenuPresenter(this);
    }

    @Override
    public void onSuccess(List<PhotoFeatureItem> items) {
        if (!CollectionUtils.isEmpty(items)) {
            animationView.setPhotoInfos(items);
        } else {
            backgroundView.setVisibility(View.VISIBLE);
            ImageLoaderService imageLoader = ServiceManager.getInstance().getService(ImageLoaderService.class);
            ImageOptions.Builder request = new ImageOptions.Builder();
            request.source(R.drawable.ic_menu_publish);
            RoundOptions roundedTransform = new RoundOptions();
            roundedTransform.setRadius(10.0F);
            request.transform(roundedTransform);
            request.target(backgroundView);
            imageLoader.load(request.build());
        }
    }
}
