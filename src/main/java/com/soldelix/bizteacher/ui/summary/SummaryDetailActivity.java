/*
 * Shows the detail of one uploaded summary passed in the "item" extra: title, name line, subtitle,
 * a round cover, and its photos in a three-column grid. The cover lookup runs off the main thread
 * with RxJava: queryInfo queries the group store on an IO thread and displayCover draws the result
 * on the main thread. onDestroy disposes that subscription. Views are bound in onInitData and read
 * in onInitView, so that order is required.
 */
package com.soldelix.bizteacher.ui.summary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.upload.adapter.UploadMemoryItem;
import com.soldelix.bizteacher.ui.upload.adapter.UploadPhotoAdapter;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.network.TimelineService;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.activities.AppActivity;

import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

@Route(path = "/biz/summaryDetail")
public class SummaryDetailActivity extends AppActivity {

    private ImageView coverView;
    private TextView titleView, fileNameView, sizeView;
    private UploadMemoryItem memoryItem;
    private GroupDao infoStore;
    private TimelineService timelineService;
    private TypedItemList photoAdapter;
    private RecyclerView photoList;
    private Disposable coverDisposable;

    /**
     * Looks up the member by the item's share URL. A missing row yields an empty GroupMember, so
     * displayCover falls back to the default cover instead of getting null.
     */
    private GroupMember queryInfo() throws Exception {
        GroupMember info = infoStore.findByUserId(memoryItem.getShareUrl());
        if (info == null) {
            info = new GroupMember();
        }
        return info;
    }

    private void displayCover(GroupMember info) throws Exception {
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        // The image loader's tag is either the cover path or the default drawable id when the path
        // is empty.
        builder.setTag(TextUtils.isEmpty(info.getCoverPath()) ? Integer.valueOf(DrawableIds.default_cover) : info.getCoverPath());
        ImageDisplayOptions options = new ImageDisplayOptions();
        options.setCircle(true);
        builder.setTransformation(options);
        builder.setTarget(coverView);
        imageLoader.display(builder.build());
    }

    @SuppressLint("CheckResult")
    private void loadCover() {
        // fromCallable runs the query on the IO scheduler. The display step, which touches
        // coverView, is moved to the main thread by observeOn.
        coverDisposable = io.reactivex.Observable.fromCallable(this::queryInfo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::displayCover);
    }

    @Override
    protected void onDestroy() {
        // Disposing stops displayCover from running after the screen is gone; it is null only if
        // onInitView returned before loadCover.
        if (coverDisposable != null) {
            coverDisposable.dispose();
        }
        super.onDestroy();
    }

    public static Intent newIntent(Context context, UploadMemoryItem item) {
        Intent intent = new Intent(context, SummaryDetailActivity.class);
        intent.putExtra("item", item);
        return intent;
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        timelineService = RetrofitClient.instance().createApiService(TimelineService.class);
        infoStore = GroupDataManager.getInstance().getFeatureHelper();
        // The item is read back from the "item" extra that newIntent writes. Without it the screen
        // keeps its empty views.
        memoryItem = getIntent().getParcelableExtra("item");
        if (memoryItem == null) {
            return;
        }
        loadCover();
        titleView.setText(memoryItem.getTitle());
        // The line joins the memory name and the thumb URL with a dot.
        fileNameView.setText(memoryItem.getMemoryName() + "." + memoryItem.getThumbUrl());
        sizeView.setText(memoryItem.getSubtitle());
        List<PhotoInfo> items = memoryItem.getPhotoList();
        // With no photos the grid gets no adapter and stays empty.
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        photoList.setLayoutManager(layoutManager);
        photoAdapter = new TypedItemList();
        // TypedItemList picks a binder by item class, so each PhotoInfo here is drawn by
        // UploadPhotoAdapter.
        photoAdapter.register(PhotoInfo.class, new UploadPhotoAdapter());
        photoAdapter.appendAll(items);
        photoList.setAdapter(photoAdapter);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(ResourceIds.activity_summary_detail);
        initToolbar();
        setToolbarTitle(getString(StringIds.summary_detail_title));
        coverView = findViewById(IdRes.iv_cover);
        titleView = findViewById(IdRes.tv_title);
        fileNameView = findViewById(IdRes.tv_file_name);
        TextView view = findViewById(IdRes.tv_info);
        photoList = findViewById(IdRes.recycler_view);
        sizeView = findViewById(IdRes.tv_subtitle);
    }
}
