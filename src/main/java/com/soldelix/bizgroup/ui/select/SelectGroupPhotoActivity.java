/*
 * Lets the user pick photos of one group from a grid of day headers, each followed by three-column
 * photo rows, and shows the current picks in a horizontal strip that can be reordered by dragging.
 * The presenter owns the selection as LiveData. Each change reaches updateSelectedList, which
 * updates the counters and diffs the strip on a background thread, while the select-all and
 * single-photo callbacks keep the headers' toggles in step with the selection. Photos pass in and
 * out through the static resultPhotos: newIntent fills it, onInitView drains it into the
 * presenter, onConfirmClick refills it and obtainResult drains it for the caller. In a smart
 * album, select-all is capped at 50 images, or 10 otherwise.
 */
package com.soldelix.bizgroup.ui.select;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.memory.R;
import app.util.AppUtils;

import com.soldelix.bizgroup.model.EditDateItem;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@NBSInstrumented
public class SelectGroupPhotoActivity extends MvpActivity<SelectGroupPhotoPresenter> implements LoadPhotoCallback,
        DeletablePhotoAdapter.PhotoDeleteListener, EditDateAdapter.SelectAllListener ,
        SelectPhotoAdapter.PhotoSelectListener{
    /**
     * Value of the "type" extra that turns on the tip text, the select-all caps and the refreshing
     * of every photo row.
     */
    public static final String SMART_ALBUM = "smart_album";
    public NBSTraceUnit _nbs_trace;
    private TypedItemList photoAdapter;
    private DeletablePhotoAdapter selectedAdapter;
    private RecyclerView selectedRecycler;
    private GridLayoutManager gridLayoutManager;
    /**
     * Read from the "single" extra, which defaults to false. When true, the header toggles are
     * hidden and the screen confirms as soon as one photo is picked.
     */
    private boolean single;

    /**
     * In a smart album this picks the 50-item cap for select-all instead of 10. It is also handed
     * to SelectPhotoAdapter.
     */
    private boolean image;
    private String groupType;
    /**
     * From the "time" extra. When above 0, the grid scrolls to that day's header after loading,
     * and the incoming picks are sorted by time.
     */
    private long time;

    // Carries the selected photos in and out of this screen
    private static List<PhotoFeatureItem> resultPhotos = null;

    private TextView countText;
    private TextView tipText;

    /**
     * Holds the pending strip diff so that a newer selection can cancel it before it is applied.
     */
    private io.reactivex.disposables.Disposable loadDisposable;

    /**
     * Observer of the presenter's selection LiveData, so it runs on the main thread after every
     * add, remove or reorder.
     */
    private void updateSelectedList(List<PhotoFeatureItem> list) {
        // In single mode the first pick confirms at once and the strip is never refreshed.
        if (single && list.size() == 1) {
            onConfirmClick(null);
            return;
        }
        if(TextUtils.equals(groupType, SMART_ALBUM)) {
            selectedRecycler.setVisibility(list.size() == 0 ? View.GONE : View.VISIBLE);
            tipText.setText(AppUtils.getString2(list.size() == 0 ? R.string.select_photo_tip_empty : R.string.select_photo_tip));
            tipText.setVisibility(View.VISIBLE);
        } else {
            tipText.setVisibility(View.GONE);
        }
        countText.setText(AppUtils.getFormattedString(R.string.selected_photo_count, list.size()));
        // Cancels a diff still being computed for an older list, so an outdated result cannot be
        // applied after a newer one.
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
        // The presenter edits and republishes the same list instance, so the background diff gets
        // a copy frozen at this moment.
        List<PhotoFeatureItem> photoItems = new ArrayList<>(list);
        loadDisposable = io.reactivex.Observable
                .fromCallable(() -> createPhotoDiff(photoItems))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(diffResult -> applySelectedDiff(photoItems, diffResult));
    }

    /**
     * Photos are matched by MD5 and are never reported as changed, so the strip only sees inserts,
     * removes and moves.
     */
    private DiffUtil.DiffResult createPhotoDiff(List<PhotoFeatureItem> list) throws Exception {
        return DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return selectedAdapter.getItemCount();
            }

            @Override
            public int getNewListSize() {
                return list.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                return selectedAdapter.getPhotos().get(oldItemPosition).getPhotoInfo().getMd5().equals(list.get(newItemPosition).getPhotoInfo().getMd5());
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return true;
            }
        });
    }

    private void applySelectedDiff(List<PhotoFeatureItem> list, DiffUtil.DiffResult diffResults) throws Exception {
        // The new list goes in before the updates are dispatched, so the adapter's count already
        // matches the new size when RecyclerView asks for it.
        selectedAdapter.setPhotos(list);
        diffResults.dispatchUpdatesTo(selectedAdapter);
    }

    /**
     * Header rows match by timestamp and photo rows by MD5, and a header never matches a photo.
     */
    private DiffUtil.DiffResult createDateDiff(List<?> oldList, List<?> list) throws Exception {
        return DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldList.size();
            }

            @Override
            public int getNewListSize() {
                return list.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                Object oldObject = oldList.get(oldItemPosition);
                Object newObject = list.get(newItemPosition);
                if (oldObject instanceof EditDateItem && newObject instanceof EditDateItem) {
                    return ((EditDateItem) oldObject).getTimeStamp() == ((EditDateItem) newObject).getTimeStamp();
                }
                if (oldObject instanceof PhotoFeatureItem && newObject instanceof PhotoFeatureItem) {
                    return ((PhotoFeatureItem) oldObject).getPhotoInfo().getMd5().equals(
                            ((PhotoFeatureItem) newObject).getPhotoInfo().getMd5());
                }
                return false;
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return true;
            }
        });
    }

    private void applyLoadedDiff(List<?> list, DiffUtil.DiffResult diffResults) throws Exception {
        // The contents are replaced before dispatch so that the positions in the notifications
        // refer to the new rows.
        photoAdapter.getItems().clear();
        photoAdapter.appendAll(list);
        diffResults.dispatchUpdatesTo(photoAdapter);
        // Scrolls to the first header on the same day as the requested time. For example, a time
        // in the afternoon of a day lands on that day's header.
        if (time > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) instanceof EditDateItem) {
                    if (DateUtils2.isSameDay(time, ((EditDateItem) list.get(i)).getTimeStamp())) {
                        gridLayoutManager.scrollToPosition(i);
                        break;
                    }
                }
            }
        }
    }

    private void onConfirmClick(View view) {
        // An empty selection shows a toast and keeps the screen open.
        if (presenter.getSelectedPhotos().isEmpty()) {
            ToastHelper.getInstance().showShortToast(this, R.string.select_photo_none);
            return;
        }
        Intent intent = new Intent();
        // The picks travel through the static field and the result intent carries no extras, but
        // obtainResult still needs that intent to be non-null.
        resultPhotos = new ArrayList<>(presenter.getSelectedPhotos());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Without type, time or image extras, the screen runs as a plain group, with no smart-album
     * caps and no scroll target.
     */
    public static Intent newIntent(Context context, int groupId, ArrayList<PhotoFeatureItem> list) {
        Intent intent = new Intent(context, SelectGroupPhotoActivity.class);
        intent.putExtra("groupId", groupId);
        // Copied so that later edits to the caller's list do not reach this screen.
        resultPhotos = new ArrayList<>(list);
        return intent;
    }

    public static Intent newIntent(Context context, int groupId, ArrayList<PhotoFeatureItem> list, String type, long time, boolean image) {
        Intent intent = new Intent(context, SelectGroupPhotoActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("type", type);
        intent.putExtra("time", time);
        intent.putExtra("image", image);
        resultPhotos = new ArrayList<>(list);
        return intent;
    }

    /**
     * Hands the picks out once: the static list is cleared afterwards, so a second call returns an
     * empty list. A null intent, as from a cancelled screen, also returns an empty list.
     */
    public static ArrayList<PhotoFeatureItem> obtainResult(Intent data) {
        if (data == null) {
            return new ArrayList<>();
        }
        if (null != resultPhotos) {
            ArrayList<PhotoFeatureItem> items = new ArrayList<>(resultPhotos);
            resultPhotos.clear();
            resultPhotos = null;
            return items;
        }
        return new ArrayList<>();
    }

    @Override
    protected SelectGroupPhotoPresenter onCreatePresenter() {
        return new SelectGroupPhotoPresenter(this);
    }

    @Override
    protected void onInitView(Bundle args) {
        super.onInitView(args);
        // -1 marks a missing groupId, and the screen closes without loading anything.
        int groupId = getIntent().getIntExtra("groupId", -1);
        if (groupId == -1) {
            finish();
            return;
        }
        // Registered before the incoming picks are added, so the strip and counter are built from
        // them once the screen is active.
        presenter.getSelectedLiveData().observe(this, this::updateSelectedList);
        // The static list is drained here so its contents cannot later come back from obtainResult
        // as if they had been confirmed.
        List<PhotoFeatureItem> selectedList = resultPhotos != null ? new ArrayList<>(resultPhotos) : new ArrayList<>();
        if (null != resultPhotos) {
            resultPhotos.clear();
            resultPhotos = null;
        }
        // time and groupType are set in onInitData from the intent extras. Sorting in ascending
        // order matches the time order that addSelected keeps when it inserts.
        if(time > 0) {
            Collections.sort(selectedList, (o1, o2) -> Long.compare(o1.getTime(), o2.getTime()));
        }
        // Must come before loadPhotos, which snapshots the selection to decide which day headers
        // start checked.
        presenter.addAllSelected(selectedList);
        presenter.loadPhotos(groupId, groupType);
    }

    @Override
    protected void onInitData(Bundle args) {
        super.onInitData(args);
        setContentView(R.layout.activity_select_group_photo);
        initToolbar();
        countText = findViewById(R.id.tv_count);
        tipText = findViewById(R.id.tv_tip);
        findViewById(R.id.btn_confirm).setOnClickListener(this::onConfirmClick);
        RecyclerView recyclerView = findViewById(R.id.rv_photos);
        // Three columns: the span lookup below gives each photo one cell and each header the full
        // width.
        gridLayoutManager = new GridLayoutManager(this, 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return photoAdapter.getItems().get(position) instanceof PhotoFeatureItem ? 1 : 3;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);

        if(getIntent() == null) {
            finish();
            return;
        }
        single = getIntent().getBooleanExtra("single", false);
        image = getIntent().getBooleanExtra("image", false);
        groupType = getIntent().getStringExtra("type");
        time  = getIntent().getLongExtra("time", 0);
        photoAdapter = new TypedItemList();
        // single also serves as the header binder's hide flag, so single mode has no select-all
        // toggle.
        photoAdapter.register(EditDateItem.class, new EditDateAdapter(this, single));
        photoAdapter.register(PhotoFeatureItem.class, new SelectPhotoAdapter(presenter, this, groupType, image));
        recyclerView.setAdapter(photoAdapter);
        selectedRecycler = findViewById(R.id.rv_selected);
        selectedRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        selectedAdapter = new DeletablePhotoAdapter(this);
        selectedRecycler.setAdapter(selectedAdapter);
        // Drag-only helper for the strip: items move left or right, and no swipe direction is
        // enabled.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(
                new ItemTouchHelper.Callback() {
                    @Override
                    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

                    }

                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                        int fromPosition = source.getAdapterPosition();
                        int toPosition = target.getAdapterPosition();
                        List<PhotoFeatureItem> photos = selectedAdapter.getPhotos();
                        // A position outside the photo list refuses the move, and the dragged item
                        // stays where it is.
                        if (fromPosition < photos.size() && toPosition < photos.size()) {
                            // Adjacent swaps shift the items in between, so the dragged item is
                            // moved rather than exchanged. Moving from 0 to 2 turns [a, b, c] into
                            // [b, a, c] and then [b, c, a].
                            if (fromPosition < toPosition) {
                                for (int i = fromPosition; i < toPosition; i++) {
                                    Collections.swap(photos, i, i + 1);
                                }
                            } else {
                                for (int i = fromPosition; i > toPosition; i--) {
                                    Collections.swap(photos, i, i - 1);
                                }
                            }
                            // The presenter gets the reordered list, so the confirmed result keeps
                            // the strip's order.
                            selectedAdapter.notifyItemMoved(fromPosition, toPosition);
                            presenter.setSelectedPhotos(photos); // 更新数据
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        super.clearView(recyclerView, viewHolder);
                        // 恢复 Item 的样式，取消拖动状态的高亮效果
                        viewHolder.itemView.post(() -> viewHolder.itemView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start());
                    }

                    @Override
                    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                        super.onSelectedChanged(viewHolder, actionState);
                        // 拖动状态的 Item 高亮处理
                        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                            viewHolder.itemView.animate().scaleX(0.8f).scaleY(0.8f).setDuration(100).start();
                        }
                    }
                });
        itemTouchHelper.attachToRecyclerView(selectedRecycler);
    }

    @Override
    @SuppressLint("CheckResult")
    public void onLoadPhotoSuccess(List<?> list) {
        // The old rows are taken on the main thread, which is the only one that edits the grid.
        final List<?> oldList = photoAdapter.filterAnyInstances(EditDateItem.class, PhotoFeatureItem.class);
        // The diff is computed on an io thread and applied back on the main thread, which also
        // swaps in the new rows.
        io.reactivex.Observable
                .fromCallable(() -> createDateDiff(oldList, list))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(diffResult -> applyLoadedDiff(list, diffResult));
    }

    @Override
    public void onLoadPhotoFail() {

    }

    @Override
    public void onDeleted(PhotoFeatureItem item) {
        // Removing a photo from the strip deselects it, then its day's header is rechecked as for
        // a single unselect.
        presenter.removeSelected(item);
        onClickSingleUnSelected(item.getPhotoInfo().getTime());
    }

    @Override
    public void onClickAllSelect(long timeStamp) {
        // The cap is checked before any add: with 50 or more images, or 10 or more other photos,
        // already picked, nothing is added and a toast is shown.
        if(TextUtils.equals(groupType, SMART_ALBUM)){
            if(image) {
                if (presenter.getSelectedPhotos().size() > 49) {
                    ToastHelper.getInstance().showShortToast(this, R.string.select_image_limit);
                    return;
                }
            } else {
                if (presenter.getSelectedPhotos().size() > 9) {
                    ToastHelper.getInstance().showShortToast(this, R.string.select_photo_limit);
                    return;
                }
            }
        }
        // Set once from the header timestamp and then compared with each photo's time.
        Time mTime = new Time();
        mTime.set(timeStamp);
        for (int i = 0; i < photoAdapter.getItems().size(); i++) {
            if (photoAdapter.getItems().get(i) instanceof PhotoFeatureItem) {
                PhotoFeatureItem item = (PhotoFeatureItem) photoAdapter.getItems().get(i);
                if (DateUtils2.isSameDayAsTime(mTime, item.getPhotoInfo().getTime())) {
                    if(TextUtils.equals(groupType, SMART_ALBUM)){
                        if(image) {
                            // The cap is checked again for each photo, so near the limit a day is
                            // only partly added: with 48 picked and 5 photos on that day, 2 are
                            // added.
                            if (presenter.getSelectedPhotos().size() < 50) {
                                presenter.addSelected(item);
                            }
                        } else {
                            if (presenter.getSelectedPhotos().size() < 10) {
                                presenter.addSelected(item);
                            }
                        }
                    } else {
                        presenter.addSelected(item);
                    }
                    // Payload 2 marks a photo-row refresh, distinct from payload 1, which is used
                    // for headers.
                    photoAdapter.notifyItemChanged(i, 2);
                } else if(TextUtils.equals(groupType, SMART_ALBUM)) {
                    photoAdapter.notifyItemChanged(i, 2);
                }
            }
        }
    }

    @Override
    public void onClickAllUnSelect(long timeStamp) {
        Time mTime = new Time();
        mTime.set(timeStamp);
        for (int i = 0; i < photoAdapter.getItems().size(); i++) {
            if (photoAdapter.getItems().get(i) instanceof PhotoFeatureItem) {
                PhotoFeatureItem item = (PhotoFeatureItem) photoAdapter.getItems().get(i);
                if (DateUtils2.isSameDayAsTime(mTime, item.getPhotoInfo().getTime())) {
                    presenter.removeSelected(item);
                    photoAdapter.notifyItemChanged(i, 2);
                } else if(TextUtils.equals(groupType, SMART_ALBUM)) {
                    photoAdapter.notifyItemChanged(i, 2);
                }
            }
        }
    }

    /**
     * Runs after a single photo is picked. The day's header becomes checked only if every photo on
     * that day is now selected.
     */
    @Override
    public void onClickSingleSelected(long time) {
        Time mTime = new Time();
        mTime.set(time);
        boolean flag = true;
        EditDateItem editDateItem = null;
        int position = 0;
        for (int i = 0; i < photoAdapter.getItems().size(); i++) {
            if (photoAdapter.getItems().get(i) instanceof PhotoFeatureItem) {
                PhotoFeatureItem item = (PhotoFeatureItem) photoAdapter.getItems().get(i);
                if (DateUtils2.isSameDayAsTime(mTime, item.getPhotoInfo().getTime())) {
                    // For example, a day with 3 photos of which 2 are picked leaves flag false,
                    // and the header is not touched.
                    if(!presenter.getSelectedPhotos().contains(item)) {
                        flag = false;
                    }
                    photoAdapter.notifyItemChanged(i, 2);
                } else if(TextUtils.equals(groupType, SMART_ALBUM)) {
                    photoAdapter.notifyItemChanged(i, 2);
                }
            } else if (photoAdapter.getItems().get(i) instanceof EditDateItem) {
                if (DateUtils2.isSameDayAsTime(mTime, ((EditDateItem) photoAdapter.getItems().get(i)).getTimeStamp())) {
                    editDateItem = (EditDateItem) photoAdapter.getItems().get(i);
                    position = i;
                }
            }
        }
        if (flag && editDateItem != null) {
            if (!editDateItem.isSelected()) {
                editDateItem.setSelected(true);
                // Payload 1 makes EditDateAdapter refresh only the toggle text.
                photoAdapter.notifyItemChanged(position, 1);
            }
        }
    }

    /**
     * Mirror of onClickSingleSelected: the header is cleared only when no photo on that day
     * remains selected. This matches the rule the presenter uses to check headers on load.
     */
    @Override
    public void onClickSingleUnSelected(long time) {
        Time mTime = new Time();
        mTime.set(time);
        boolean flag = true;
        EditDateItem editDateItem = null;
        int position = 0;
        for (int i = 0; i < photoAdapter.getItems().size(); i++) {
            if (photoAdapter.getItems().get(i) instanceof PhotoFeatureItem) {
                PhotoFeatureItem item = (PhotoFeatureItem) photoAdapter.getItems().get(i);
                if (DateUtils2.isSameDayAsTime(mTime, item.getPhotoInfo().getTime())) {
                    if(presenter.getSelectedPhotos().contains(item)) {
                        flag = false;
                    }
                    photoAdapter.notifyItemChanged(i, 2);
                } else if(TextUtils.equals(groupType, SMART_ALBUM)) {
                    photoAdapter.notifyItemChanged(i, 2);
                }
            } else if (photoAdapter.getItems().get(i) instanceof EditDateItem) {
                if (DateUtils2.isSameDayAsTime(mTime, ((EditDateItem) photoAdapter.getItems().get(i)).getTimeStamp())) {
                    editDateItem = (EditDateItem) photoAdapter.getItems().get(i);
                    position = i;
                }
            }
        }
        if(flag && editDateItem != null){
            if(editDateItem.isSelected()){
                editDateItem.setSelected(false);
                photoAdapter.notifyItemChanged(position, 1);
            }
        }
    }

    /**
     * These lifecycle overrides only wrap each super call with tracing hooks and add no screen
     * logic.
     */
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
}
