/*
 * Lets the user pick photos from a grouped grid and publish them to a next screen chosen by the
 * intent's type. Image paths arrive through StashHolder, and the presenter loads them. It then
 * calls onPathSuccess with grid items (group headers plus photos), a total photo count and
 * per-group counts. Each selection change in the grid is mirrored into the presenter's feature
 * list, whose live data drives a horizontal strip of selected photos; that strip is updated by a
 * diff computed off the main thread. Deleting from the strip or dragging to reorder it writes back
 * to the presenter, and the publish button reads the presenter's list, checks a size limit per
 * type and opens the matching screen.
 */
package com.soldelix.bizteacher.ui.album;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.bizalbum.ui.editshareh5.EditShareH5Activity;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.ui.select.DeletablePhotoAdapter;
import com.soldelix.bizteacher.model.StoryAlbumModifyItem;
import com.soldelix.bizteacher.ui.effect.EffectActivity;
import com.soldelix.bizteacher.ui.publish.ActivityPublishActivity;
import com.soldelix.bizteacher.ui.publish.HomePublishActivity;
import com.soldelix.bizteacher.ui.single.SmartImageActivity;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@NBSInstrumented
public class StoryAlbumModifyActivity extends MvpActivity<StoryAlbumModifyPresenter> implements StoryAlbumModifyView, DeletablePhotoAdapter.PhotoDeleteListener {
    /**
     * Sentinel meaning no group has been seen yet while grouping selected photos for H5
     * publishing, so the first selected photo opens a list without an empty one being flushed
     * first.
     */
    public static final int NO_GROUPID = -5;

    /**
     * Values of the "type" extra read in onInitView; album, activity and H5 have their own publish
     * paths, and any other value, photo included, goes through the effect screen.
     */
    public static final int TYPE_ALBUM = 0;
    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_ACTIVITY = 2;
    public static final int TYPE_H5 = 3;

    /**
     * Column count of the photo grid; getSpanSize gives non-photo rows all of it.
     */
    private static final int SPAN_COUNT = 3;

    public NBSTraceUnit _nbs_trace;

    private RecyclerView photoRecycler;
    private TextView selectCountText;

    /**
     * Group id to photo count for that group, replaced in onPathSuccess; select-all copies these
     * into header counts, using 0 for a group missing from the map.
     */
    private HashMap<Integer, Integer> groupCounts = new HashMap<>();
    private TextView selectAllText;
    /**
     * State of the select-all toggle: flipped on each tap, and forced to true by
     * updateSelectedCount once every photo is selected.
     */
    private boolean allSelected;
    /**
     * Photo total reported by the presenter, shown as the denominator of the selected-count text.
     */
    private int totalCount;
    private FrameLayout bottomBar;
    private RecyclerView selectedRecycler;
    private StoryAlbumModifyAdapter photoAdapter;
    private DeletablePhotoAdapter selectedAdapter;
    /**
     * Pending background diff for the selected strip, kept so a newer update or onDestroy can
     * dispose it before its result lands.
     */
    private io.reactivex.disposables.Disposable disposable;
    private TextView emptyView;
    /**
     * One of the TYPE_ constants, taken from the launching intent.
     */
    private int storyType;

    private RecyclerView notMemoryRecycler;
    private TextView notMemoryHintText;
    private StoryNotMemoryAdapter notMemoryAdapter;

    /**
     * Publishes the presenter's feature list, stopping with a toast when it is empty. Activity and
     * H5 allow up to 100 photos, album and the rest up to 50, so 60 selected photos pass for H5
     * but are refused for album.
     */
    private void onPublishClick(View view) {
        if (CollectionUtils.isEmpty(presenter.getFeatureList())) {
            ToastHelper.getInstance().showShortToast(this, StringIds.no_photo_selected);
            return;
        }

        if (storyType == TYPE_ACTIVITY || storyType == TYPE_H5) {
            if (presenter.getFeatureList().size() > 100) {
                ToastHelper.getInstance().showShortMessage(this, AppUtils.getFormattedString(StringIds.photo_limit_exceeded, 100));
                return;
            } else {
                if (storyType == TYPE_ACTIVITY) {
                    startActivity(ActivityPublishActivity.newIntent(StoryAlbumModifyActivity.this, presenter.getFeatureList()));
                } else {
                    // Split the selected photos into one list per group
                    List<List<PhotoFeatureItem>> groups = new ArrayList<>();
                    List<PhotoFeatureItem> photos = new ArrayList<>();
                    int lastGroupId = NO_GROUPID;
                    // Walks the grid in adapter order, skipping headers and unselected photos, and
                    // starts a new list whenever the group id changes; selected photos a, b, c in
                    // groups 7, 7, 9 give [[a, b], [c]]. Grouping follows grid order, not the
                    // presenter's dragged order.
                    for (StoryAlbumModifyItem item : photoAdapter.getData()) {
                        if (item.getItemType() == StoryAlbumModifyItem.HEAD || !item.isSelect()) {
                            continue;
                        }

                        if (item.getGroupId() == lastGroupId) {
                            photos.add(item.getPhotoFeatureItem());
                        } else {
                            // The sentinel check stops the very first selected photo from flushing
                            // the still-empty list.
                            if (lastGroupId != NO_GROUPID) {
                                groups.add(photos);
                                photos = new ArrayList<>();
                            }
                            photos.add(item.getPhotoFeatureItem());
                            lastGroupId = item.getGroupId();
                        }
                    }
                    // Flushes the last open list, which the loop itself never adds.
                    groups.add(photos);
                    // The same limit of 100 applies here to the number of groups handed on.
                    if (groups.size() > 100) {
                        ToastHelper.getInstance().showShortMessage(this, AppUtils.getFormattedString(StringIds.photo_limit_exceeded, 100));
                        return;
                    } else {
                        startActivity(EditShareH5Activity.newIntent(StoryAlbumModifyActivity.this, groups));
                    }
                }
            }
        } else {
            if (presenter.getFeatureList().size() > 50) {
                ToastHelper.getInstance().showShortMessage(this, AppUtils.getFormattedString(StringIds.photo_limit_exceeded, 50));
                return;
            } else {
                // Album opens the home publish screen; the remaining types open the effect screen
                // with the same list.
                if (storyType == TYPE_ALBUM) {
                    startActivity(HomePublishActivity.newIntent(StoryAlbumModifyActivity.this, presenter.getFeatureList(), 1));
                } else {
                    startActivity(EffectActivity.newIntent(StoryAlbumModifyActivity.this, 4, presenter.getFeatureList(), null, -1, true));
                }
            }
        }
    }

    /**
     * Flips select-all and applies it to every grid item: photos are selected or cleared and added
     * to or removed from the presenter, while headers get the select-all flag and a count from
     * groupCounts or 0. selectCount counts only photos, so clearing shows 0 selected.
     */
    private void onSelectAllClick(View view) {
        allSelected = !allSelected;
        selectAllText.setText(allSelected ? StringIds.deselect_all : StringIds.select_all);
        int selectCount = 0;
        StoryAlbumModifyItem item;
        for (int i = 0; i < photoAdapter.getData().size(); i++) {
            item = photoAdapter.getData().get(i);
            if (item.getType() == StoryAlbumModifyItem.PHOTO) {
                if (allSelected) {
                    item.setSelect(true);
                    selectCount++;
                    presenter.addFeature(item.getPhotoFeatureItem());
                } else {
                    presenter.removeFeature(item.getPhotoFeatureItem());
                    item.setSelect(false);
                }
                // Adapter positions are offset by the header view count; the "count" payload lets
                // the adapter rebind only the selection state rather than the whole item.
                photoAdapter.notifyItemChanged(i + photoAdapter.getHeaderLayoutCount(), "count");
            } else {
                if (allSelected) {
                    item.setSelectAll(true);
                    // A group missing from groupCounts gets 0 instead of unboxing a null.
                    item.setCount(groupCounts.get(item.getGroupId()) == null ? 0 : groupCounts.get(item.getGroupId()));
                    presenter.addFeature(item.getPhotoFeatureItem());
                } else {
                    item.setCount(0);
                    presenter.removeFeature(item.getPhotoFeatureItem());
                    item.setSelectAll(false);
                }
                photoAdapter.notifyItemChanged(i + photoAdapter.getHeaderLayoutCount(), "group_count");
            }
        }
        selectCountText.setText(AppUtils.getFormattedString(StringIds.selected_count_format, selectCount, totalCount));
    }

    /**
     * Builds the grid's header holding a horizontal list of not-memory entries; onPathSuccess
     * later fills its adapter and hint text.
     */
    private View createHeaderView() {
        View headerView = getLayoutInflater().inflate(ResourceIds.story_album_modify_header, (ViewGroup)photoRecycler.getParent(), false);
        notMemoryRecycler = headerView.findViewById(IdRes.not_memory_recycler);
        notMemoryHintText = headerView.findViewById(IdRes.not_memory_hint);
        LinearLayoutManager layoutManager = new LinearLayoutManager(StoryAlbumModifyActivity.this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        notMemoryRecycler.setLayoutManager(layoutManager);
        notMemoryAdapter = new StoryNotMemoryAdapter(new ArrayList<>());
        notMemoryRecycler.setAdapter(notMemoryAdapter);
        return headerView;
    }

    /**
     * Headers and other non-photo rows span all three columns so each group starts on its own row;
     * photos take one column, giving three per row.
     */
    private int getSpanSize(GridLayoutManager layoutManager, int position) {
        if (photoAdapter.getData().get(position).getType() != StoryAlbumModifyItem.PHOTO) {
            return SPAN_COUNT;
        }
        return 1;
    }

    /**
     * Handles taps on child views inside grid items, branching on the id of the view that was
     * clicked.
     */
    private void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {

        // This branch toggles a single photo, mirrors the change into the presenter, then adjusts
        // that photo's group header count by one.
        if (view.getId() == IdRes.G) {
            StoryAlbumModifyItem item = photoAdapter.getData().get(position);
            int groupId = item.getGroupId();
            boolean select = !item.isSelect();
            item.setSelect(select);
            photoAdapter.notifyItemChanged(position + photoAdapter.getHeaderLayoutCount(), "count");
            if (select) {
                presenter.addFeature(item.getPhotoFeatureItem());
            } else {
                presenter.removeFeature(item.getPhotoFeatureItem());
            }

            int count;
            // Stops at the first header with the same group id; a header count of 2 becomes 3 on
            // select or 1 on deselect.
            for (int i = 0; i < photoAdapter.getData().size(); i++) {
                item = photoAdapter.getData().get(i);
                if (groupId == item.getGroupId() && item.getType() == StoryAlbumModifyItem.HEAD) {
                    count = item.getCount();
                    if (select) {
                        item.setCount(count + 1);
                    } else {
                        item.setCount(count - 1);
                    }
                    photoAdapter.notifyItemChanged(i + photoAdapter.getHeaderLayoutCount(), "group_count");
                    break;
                }
            }

            // Recounts from the grid itself rather than summing header counts.
            updateSelectedCount();
        } else if (view.getId() == IdRes.u8) {
            //组
            boolean select = !photoAdapter.getData().get(position).isSelectAll();
            // The header's new select-all state is applied to every photo of its group; the header
            // count becomes the number of photos selected, or 0 when clearing.
            photoAdapter.getData().get(position).setSelectAll(select);
            StoryAlbumModifyItem item;
            int groupId = photoAdapter.getData().get(position).getGroupId();
            int count = 0;
            for (int i = 0; i < photoAdapter.getData().size(); i++) {
                item = photoAdapter.getData().get(i);
                if (item.getType() != StoryAlbumModifyItem.PHOTO || groupId != item.getGroupId()) {
                    continue;
                }

                item.setSelect(select);
                photoAdapter.notifyItemChanged(i + photoAdapter.getHeaderLayoutCount(), "count");
                if (select) {
                    count++;
                    presenter.addFeature(item.getPhotoFeatureItem());
                } else {
                    presenter.removeFeature(item.getPhotoFeatureItem());
                }
            }

            photoAdapter.getData().get(position).setCount(count);
            photoAdapter.notifyItemChanged(position + photoAdapter.getHeaderLayoutCount(), "group_count");

            updateSelectedCount();
        } else if (view.getId() == IdRes.d) {
            int groupId = photoAdapter.getData().get(position).getGroupId();
            List<PhotoFeatureItem> features = new ArrayList<>();
            List<PhotoFeatureItem> all = new ArrayList<>();
            int p = 0;
            StoryAlbumModifyItem item;
            for (int i = 0; i < photoAdapter.getData().size(); i++) {
                item = photoAdapter.getData().get(i);
                if (item.getType() != StoryAlbumModifyItem.PHOTO || groupId != item.getGroupId()) {
                    continue;
                }

                if (item.isSelect()) {
                    features.add(item.getPhotoFeatureItem());
                }

                all.add(item.getPhotoFeatureItem());

                // p is the tapped photo's index within its group: if the group's photos sit at
                // data positions 4, 5 and 6 and position is 6, p is 2. It stays 0 when the tapped
                // position is not one of those photos.
                if (position == i) {
                    p = all.indexOf(item.getPhotoFeatureItem());
                }
            }

            startActivity(SmartImageActivity.newIntent(
                    StoryAlbumModifyActivity.this,
                    p,
                    all,
                    ""));

        }
    }

    /**
     * Shows either the strip or the empty hint, then diffs the new list against what the strip
     * holds. A still-running earlier diff is disposed first, so an older result cannot be applied
     * after a newer one.
     */
    private void updateData(List<PhotoFeatureItem> features) {
        selectedRecycler.setVisibility(features.size() == 0 ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(features.size() == 0 ? View.VISIBLE : View.GONE);
        if (disposable != null) {
            disposable.dispose();
        }

        // The copy keeps later changes to the incoming list from altering the list being diffed in
        // the background.
        final List<PhotoFeatureItem> newList = new ArrayList<>(features);

        // The diff runs on the io scheduler and is applied on the main thread, where the adapter
        // may be touched.
        disposable = io.reactivex.Observable.fromCallable(() -> calculateDiff(newList))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((diffResult) -> applyDiff(newList, diffResult));
    }

    /**
     * Compares the strip's current photos with the new list, treating two entries as the same item
     * when their photo md5 strings are equal.
     */
    private DiffUtil.DiffResult calculateDiff(List<PhotoFeatureItem> lastFeature) throws Exception {
        return DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return selectedAdapter.getItemCount();
            }

            @Override
            public int getNewListSize() {
                return lastFeature.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                if (selectedAdapter.getPhotos().get(oldItemPosition).getPhotoInfo()
                        .getMd5().equals(lastFeature.get(newItemPosition).getPhotoInfo().getMd5())) {
                    return true;
                }
                return false;
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                // Contents are always reported equal, so matched photos are only moved or kept,
                // never rebound.
                return true;
            }
        });
    }

    /**
     * The new list is set before dispatching so that item counts seen during the insert, remove
     * and move callbacks match the new data.
     */
    private void applyDiff(List<PhotoFeatureItem> lastFeature, DiffUtil.DiffResult diffResult) throws Exception {
        selectedAdapter.setPhotos(lastFeature);
        diffResult.dispatchUpdatesTo(selectedAdapter);
    }

    /**
     * Called through onAdd to bring the first item of the strip into view.
     */
    private void scrollToTop() {
        selectedRecycler.smoothScrollToPosition(0);
    }

    private void onRuleClick(View view) {
        startActivity(StoryRuleActivity.newIntent(StoryAlbumModifyActivity.this));
    }

    /**
     * Counts selected photo items, headers excluded, and refreshes the count text; when the count
     * equals totalCount, for example 12 of 12, the toggle switches to its deselect state. It never
     * switches it back to false.
     */
    private void updateSelectedCount() {
        int count = 0;
        StoryAlbumModifyItem item;
        for (int i = 0; i < photoAdapter.getData().size(); i++) {
            item = photoAdapter.getData().get(i);
            if (item.getType() == StoryAlbumModifyItem.PHOTO && item.isSelect()) {
                count += 1;
            }
        }

        selectCountText.setText(AppUtils.getFormattedString(StringIds.selected_count_format, count, totalCount));
        if (count == totalCount) {
            allSelected = true;
            selectAllText.setText(StringIds.deselect_all);
        }
    }

    /**
     * Adds a publish button and a rule icon at the end of the toolbar, sizing both from dp;
     * nothing is added when there is no toolbar.
     */
    private void addTopButtons() {
        if (toolbar != null) {
            TextView textView = new TextView(StoryAlbumModifyActivity.this);
            textView.setTextSize(14);
            textView.setTextColor(AppUtils.getColor(ColorIds.publish_button_text));
            textView.setText(getString(StringIds.publish_button));
            textView.setBackgroundResource(DrawableIds.publish_button_bg);
            textView.setGravity(Gravity.CENTER);
            textView.setOnClickListener(this::onPublishClick);
            Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
            layoutParams.setMarginEnd(AppUtils.dpToPx(15));
            layoutParams.width = AppUtils.dpToPx(87);
            layoutParams.height = AppUtils.dpToPx(36);
            textView.setLayoutParams(layoutParams);
            toolbar.addView(textView);

            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageResource(DrawableIds.ic_story_rule);
            int margin = AppUtils.dpToPx(56);
            ActionBar.LayoutParams toolbarParam = new Toolbar.LayoutParams(margin, margin);
            toolbarParam.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
            toolbar.addView(imageView, toolbarParam);
            imageView.setOnClickListener(this::onRuleClick);
        }
    }

    /**
     * The paths go into StashHolder rather than into the intent; onInitView takes them back, so
     * stashing has to happen before the activity starts, which building the intent here
     * guarantees.
     */
    public static Intent newIntent(Context context, ArrayList<String> selectList, int type) {
        Intent intent = new Intent(context, StoryAlbumModifyActivity.class);
        intent.putExtra("type", type);
        StashHolder.stashItems(selectList);
        return intent;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);

        // Without the extra the screen behaves as an album.
        storyType = getIntent().getIntExtra("type", TYPE_ALBUM);

        GridLayoutManager layoutManager = new GridLayoutManager(StoryAlbumModifyActivity.this, SPAN_COUNT);
        photoRecycler.setLayoutManager(layoutManager);
        photoAdapter = new StoryAlbumModifyAdapter(new ArrayList<>());
        photoAdapter.setHeaderView(createHeaderView());
        photoAdapter.setSpanSizeLookup(this::getSpanSize);
        setToolbarTitle(getString(StringIds.story_album_modify_title));
        selectAllText.setOnClickListener(this::onSelectAllClick);

        photoAdapter.setOnItemChildClickListener(this::onItemChildClick);

        photoRecycler.setAdapter(photoAdapter);

        selectedRecycler = (RecyclerView) findViewById(IdRes.selected_recycler);
        selectedRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        selectedAdapter = new DeletablePhotoAdapter(this);
        selectedAdapter.setViewMode(1);
        selectedRecycler.setAdapter(selectedAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder sViewHolder, RecyclerView.ViewHolder tViewHolder) {
                // 3.1 获取从哪个position拖到了哪个position
                final int fromPosition = sViewHolder.getAdapterPosition();
                final int toPosition = tViewHolder.getAdapterPosition();
                final List<PhotoFeatureItem> mPhotoList = selectedAdapter.getPhotos();
                // 3.2 不能超过数组的长度
                if (fromPosition >= mPhotoList.size() || toPosition >= mPhotoList.size()) {
                    return false;
                }
                // 3.3 交换元素的位置
                if (fromPosition < toPosition) {
                    // Moves the dragged item one step at a time with adjacent swaps: dragging from
                    // 1 to 4 swaps (1,2), (2,3), (3,4), so the item lands at 4 and those in
                    // between shift back by one.
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(mPhotoList, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(mPhotoList, i, i - 1);
                    }
                }
                // 3.4 刷新列表项
                selectedAdapter.notifyItemMoved(fromPosition, toPosition);

                // Writes the reordered list back to the presenter so publishing sees the dragged
                // order.
                presenter.setFeatureList(mPhotoList);

                return true;
            }


            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // Shrinks the held item while a drag is active.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    if (viewHolder != null) {
                        viewHolder.itemView.animate().scaleX(0.8F).scaleY(0.8F).setDuration(100).start();
                    }
                }
            }

            // Restores the item's full scale once the drag ends; the reset is posted to run on the
            // view's message queue rather than inline.
            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // 还原
                viewHolder.itemView.post(() -> viewHolder.itemView.animate().scaleX(1F).scaleY(1F).setDuration(100).start());
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Only left and right dragging is allowed; swipe flags are 0, so items cannot be
                // swiped away and onSwiped has nothing to do.
                return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int p) {

            }
        });
        // 绑定到RecyclerView
        itemTouchHelper.attachToRecyclerView(selectedRecycler);

        // Each change to the presenter's feature list redraws the strip through updateData.
        presenter.getFeatureLiveData().observe(this, this::updateData);

        // Takes back the paths newIntent stashed; the loading dialog opened here is dismissed in
        // onPathSuccess.
        ArrayList<String> imagePaths = StashHolder.takeItems();
        if (!CollectionUtils.isEmpty(imagePaths)) {
            showLoadingDialog();
            presenter.loadPaths(imagePaths, false);
        }

        // H5 publishing hides this panel.
        if (storyType == TYPE_H5) {
            findViewById(IdRes.h5_hidden_panel).setVisibility(View.GONE);
        }
    }

    @Override
    protected StoryAlbumModifyPresenter onCreatePresenter() {
        return new StoryAlbumModifyPresenter(this);
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(ResourceIds.activity_story_album_modify);
        initToolbar();
        photoRecycler = (RecyclerView) findViewById(IdRes.photo_recycler);
        selectCountText = (TextView) findViewById(IdRes.select_count);
        selectAllText = (TextView) findViewById(IdRes.select_all);
        bottomBar = (FrameLayout) findViewById(IdRes.bottom_bar);
        selectedRecycler = (RecyclerView) findViewById(IdRes.selected_recycler);
        emptyView = (TextView) findViewById(IdRes.selected_tip);
    }

    @Override
    public void onAdd() {
        try {
            runOnUiThread(this::scrollToTop);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDeleted(PhotoFeatureItem item) {
        presenter.removeFeature(item);
        for (int i = 0; i < photoAdapter.getData().size(); i++) {
            StoryAlbumModifyItem photoItem = photoAdapter.getData().get(i);
            if (photoItem.getType() == StoryAlbumModifyItem.PHOTO &&
                    item.getPhotoInfo().equals(photoItem.getPhotoFeatureItem().getPhotoInfo())) {
                photoItem.setSelect(false);
                photoAdapter.notifyItemChanged(i + photoAdapter.getHeaderLayoutCount(), "count");
                break;
            }
        }

        updateSelectedCount();
    }

    @Override
    public void onPathSuccess(List<StoryAlbumModifyItem> items, int count, HashMap<Integer, Integer> featureCounts, boolean fromCache) {
        dismissLoadingDialog();
        totalCount = count;
        if (CollectionUtils.isEmpty(items)) {
            return;
        }

        photoAdapter.setNewData(items);

        if (!fromCache) {
            // The face relations map's values become the header list, and their number appears in
            // the hint.
            List faceRelations = new ArrayList<>(presenter.getFaceRelations().values());
            if (!CollectionUtils.isEmpty(faceRelations)) {
                notMemoryAdapter.setNewData(faceRelations);
                notMemoryHintText.setVisibility(View.VISIBLE);
                notMemoryHintText.setText(AppUtils.getFormattedString(StringIds.not_memory_count_format, faceRelations.size()));
            } else {
                notMemoryHintText.setVisibility(View.GONE);
            }

            groupCounts = featureCounts;
            updateSelectedCount();
            bottomBar.setVisibility(View.VISIBLE);
            addTopButtons();

            // Photos already in the presenter's list at this point trigger a hint that some are
            // preselected.
            if (!CollectionUtils.isEmpty(presenter.getFeatureList())) {
                ToastHelper.getInstance().showShortToast(StoryAlbumModifyActivity.this, StringIds.preselected_photos_hint);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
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

    @Override
    protected void onDestroy() {
        // Disposes any pending diff so its result is not applied to an activity being destroyed.
        if (disposable != null) {
            disposable.dispose();
        }
        super.onDestroy();
    }
}
