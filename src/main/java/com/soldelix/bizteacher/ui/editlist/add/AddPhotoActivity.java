/*
 * Lets the user pick photos from one group at a time and add them, after a confirm dialog, through
 * AddPhotoPresenter. A horizontal avatar strip chooses the group, and a four-column grid backed by
 * a TypedItemList shows date headers and photos. The selection lives in the presenter's
 * selected-photo list. Taps, long-press drag selection, date-header toggles and the toolbar
 * select-all action each change that list. Afterwards onCheckSelect, or the toggle loop,
 * recomputes the header flags, the presenter's select-all flag and the selected-count title.
 * Loading starts in onInitView and returns through loadAvatarSuccess and reLoadSuccess, and adding
 * returns through onAddPhoto.
 */
package com.soldelix.bizteacher.ui.editlist.add;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.AddPhotoAvatarItem;
import com.soldelix.bizteacher.model.GroupResultDateItem;
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem;
import com.soldelix.bizteacher.ui.single.SmartImageActivity;
import com.soldelix.tonot.common.utils.DateUtils;
import com.soldelix.tonot.uibase.BasePresenter;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.shared.common.core.event.PhotosAddedEvent;
import app.util.AppUtils;
import com.soldelix.memory.R;
import app.events.DragSelectTouchListener;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

@NBSInstrumented
public final class AddPhotoActivity extends MvpActivity<AddPhotoPresenter> implements AddPhotoView {
    /**
     * Value of the "type" extra that makes onInitView load the stashed camera data instead of
     * calling loadData; any other value, including the default 0, takes the normal path.
     */
    public static final int TYPE_CAMERA = 100;
    /**
     * Shared factory behind both newIntent overloads.
     */
    public static final IntentFactory Companion = new IntentFactory();

    public static final String TAG = "AddPhotoActivity";
    public NBSTraceUnit _nbs_trace;
    private RecyclerView avatarRecyclerView;
    private AddPhotoAvatarAdapter avatarAdapter;
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Holds date headers (GroupResultDateItem) and photos (PhotoInfo) in display order;
     * onCheckSelect treats the photos that follow a header, up to the next header, as that
     * header's group.
     */
    private TypedItemList adapter;
    private TextView tvAdd;
    private TextView tvEmpty;
    /**
     * Started by onLongClickPhoto; it reports dragged ranges back through the listener set in
     * onInitView.
     */
    private DragSelectTouchListener touchListener;

    /**
     * Labels the right toolbar action with the opposite of the presenter's select-all flag, so it
     * reads unselect_all while everything is selected.
     */
    private final void updateHeaderText() {
        setRightText(View.VISIBLE, AppUtils.getString2(presenter.isSelectAll() ? R.string.unselect_all : R.string.select_all));
    }

    /**
     * Runs after each load: with no items the empty text shows and the right action is hidden,
     * otherwise the reverse.
     */
    private final void updateEmptyState() {
        int visibility;
        TypedItemList adapter = this.adapter;
        Collection items = adapter.getItems();
        // The right action is hidden when the list is null or empty and shown otherwise. Its label
        // is reset to select_all.
        setRightText(((items == null || items.isEmpty()) ? 1 : 0) != 0 ? View.GONE : View.VISIBLE, AppUtils.getString2(R.string.select_all));
        TextView textView = this.tvEmpty;
        TypedItemList adapter2 = this.adapter;
        Collection items2 = adapter2.getItems();
        if (((items2 == null || items2.isEmpty()) ? 1 : 0) != 0) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        textView.setVisibility(visibility);
    }

    @Override
    protected AddPhotoPresenter onCreatePresenter() {
        return new AddPhotoPresenter(this);
    }

    @Override
    protected void onInitView(Bundle bundle) {
        super.onInitView(bundle);
        initToolbar();
        // Starts empty; loadAvatarSuccess fills it.
        this.avatarAdapter = new AddPhotoAvatarAdapter(new ArrayList<AddPhotoAvatarItem>());
        this.linearLayoutManager = new LinearLayoutManager(this);
        // The avatars scroll sideways.
        this.linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        this.avatarRecyclerView.setLayoutManager(this.linearLayoutManager);
        // Switching group: a tap on the already selected group does nothing. Otherwise the
        // selection, the select-all flag and the title are reset before the new group's photos
        // load, so no photo from the old group stays selected.
        this.avatarAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public final void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                AddPhotoAvatarItem addPhotoAvatarItem = AddPhotoActivity.this.avatarAdapter.getData().get(position);
                if (addPhotoAvatarItem.getGroupId() == AddPhotoActivity.this.presenter.getSelectedGroupId()) {
                    return;
                }
                AddPhotoActivity.this.avatarAdapter.setSelectedGroupId(addPhotoAvatarItem.getGroupId());
                AddPhotoActivity.this.presenter.setSelectedGroupId(addPhotoAvatarItem.getGroupId());
                List data = AddPhotoActivity.this.avatarAdapter.getData();
                int count = data.size();
                // Payload 1 asks each avatar row for a partial rebind, so both the old and the new
                // selected avatar redraw.
                for (int index = 0; index < count; index++) {
                    AddPhotoActivity.this.avatarAdapter.notifyItemChanged(index, Integer.valueOf(1));
                }
                AddPhotoActivity.this.presenter.getSelectedPhotos().clear();
                AddPhotoActivity.this.presenter.setSelectAll(false);
                AddPhotoActivity.this.updateHeaderText();
                AddPhotoActivity.this.onSelect();
                AddPhotoActivity.this.presenter.loadCurrentGroupPhotos();
            }
        });
        this.avatarRecyclerView.setAdapter(this.avatarAdapter);
        this.adapter = new TypedItemList();
        TypedItemList typedItemList = this.adapter;
        BasePresenter basePresenter = this.presenter;
        // Photos and date headers are bound by separate adapters, chosen by the item's class.
        typedItemList.register(PhotoInfo.class, new AddPhotoAdapter((AddPhotoPresenter) basePresenter));
        TypedItemList itemList = this.adapter;
        BasePresenter datePresenter = this.presenter;
        itemList.register(GroupResultDateItem.class, new GroupDateAdapter((AddPhotoPresenter) datePresenter));
        // Four columns: getSpanSize gives a photo one cell and any other item, such as a date
        // header, the full row of four.
        this.gridLayoutManager = new GridLayoutManager(this, 4);
        this.gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int pos) {
                return AddPhotoActivity.this.adapter.getItems().get(pos) instanceof PhotoInfo ? 1 : 4;
            }
        });
        this.touchListener = new DragSelectTouchListener();
        this.recyclerView.addOnItemTouchListener(this.touchListener);
        this.touchListener.setOnDragSelectListener(new DragSelectTouchListener.OnDragSelectListener() {
            @Override
            public final void onDragSelect(int start, int end, boolean selected) {
                // A range reaching outside the list is ignored whole. For start 2 and end 5, each
                // index from 2 to 5 inclusive is visited and headers are skipped. A reversed range
                // with start > end changes nothing but still rechecks.
                if (start < 0 || end >= AddPhotoActivity.this.adapter.getItemCount()) {
                    return;
                }
                if (start <= end) {
                    while (true) {
                        Object obj = AddPhotoActivity.this.adapter.getItems().get(start);
                        if (obj instanceof PhotoInfo) {
                            if (selected) {
                                // Adding checks contains first, so the selected list holds each
                                // photo at most once.
                                if (!AddPhotoActivity.this.presenter.getSelectedPhotos().contains(obj)) {
                                    ((ArrayList) AddPhotoActivity.this.presenter.getSelectedPhotos()).add(obj);
                                }
                            } else {
                                AddPhotoActivity.this.presenter.getSelectedPhotos().remove(obj);
                            }
                            // Payload 100 is the partial refresh used for selection changes
                            // throughout this class.
                            AddPhotoActivity.this.adapter.notifyItemChanged(start, Integer.valueOf(100));
                        }
                        if (start == end) {
                            break;
                        }
                        start++;
                    }
                }
                AddPhotoActivity.this.onCheckSelect();
            }
        });
        this.recyclerView.setLayoutManager(this.gridLayoutManager);
        this.recyclerView.setAdapter(this.adapter);
        addRightTextView(false, "");
        // A missing extra gives -1.
        this.presenter.setGroupId(getIntent().getIntExtra("group_id", -1));
        this.tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                Collection selectedPhotos = AddPhotoActivity.this.presenter.getSelectedPhotos();
                // With nothing selected, a toast is shown and no dialog opens.
                if (((selectedPhotos == null || selectedPhotos.isEmpty()) ? 1 : 0) != 0) {
                    ToastHelper.getInstance().showShortToast(AddPhotoActivity.this, R.string.select_photo_tip);
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                ConfirmDialog.Builder builder = new ConfirmDialog.Builder(AddPhotoActivity.this);
                builder.setTitle(AppUtils.getFormattedString(R.string.add_photo_confirm_title, AddPhotoActivity.this.presenter.getDisplayName()));
                builder.setCloseIcon(true);
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AddPhotoActivity.this.showLoadingDialog();
                        // photoCount counts every PhotoInfo in the list, selected or not, and that
                        // is what addPhotos receives; onAddPhoto dismisses the loading dialog
                        // shown here.
                        Iterable<?> items = AddPhotoActivity.this.adapter.getItems();
                        int photoCount = 0;
                        for (Object obj : items) {
                            if (obj instanceof PhotoInfo) {
                                photoCount++;
                            }
                        }
                        AddPhotoActivity.this.presenter.addPhotos(photoCount);
                    }
                });
                builder.setNegativeButton(R.string.cancel, DismissClickListener.INSTANCE);
                builder.create().show();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // The loading dialog stays up until reLoadSuccess, or until loadAvatarSuccess finds no
        // avatars.
        showLoadingDialog();
        this.presenter.setProgress(getIntent().getIntExtra("type", 0));
        // Camera mode takes the map and items that createTypedIntent stashed in StashHolder; other
        // modes load through the presenter.
        if (this.presenter.getProgress() == TYPE_CAMERA) {
            HashMap<Integer, ArrayList<Object>> takeIndexMap = StashHolder.takeIndexMap();
            ArrayList<GalleryPhotoItem> takeItems = StashHolder.takeItems();
            AddPhotoPresenter addPhotoPresenter = this.presenter;
            addPhotoPresenter.loadCameraData(takeIndexMap, takeItems);
        } else {
            this.presenter.loadData();
        }
    }

    /**
     * Photos are fetched only when at least one group avatar exists; with none, loading ends here
     * and the empty state shows.
     */
    @Override
    public void loadAvatarSuccess(ArrayList<AddPhotoAvatarItem> avatarList) {
        AddPhotoAvatarAdapter addPhotoAvatarAdapter = this.avatarAdapter;
        addPhotoAvatarAdapter.setNewData(avatarList);
        if (!avatarList.isEmpty()) {
            this.presenter.loadCurrentGroupPhotos();
            return;
        }
        dismissLoadingDialog();
        updateEmptyState();
    }

    /**
     * Replaces the whole grid with list, resyncs the avatar highlight to the presenter's group,
     * then refreshes the empty state and the title.
     */
    @Override
    public void reLoadSuccess(ArrayList<Object> list) {
        dismissLoadingDialog();
        AddPhotoAvatarAdapter addPhotoAvatarAdapter = this.avatarAdapter;
        addPhotoAvatarAdapter.setSelectedGroupId(this.presenter.getSelectedGroupId());
        TypedItemList itemList = this.adapter;
        itemList.getItems().clear();
        TypedItemList typedItemList = this.adapter;
        typedItemList.appendAll(list);
        RecyclerView.Adapter recyclerAdapter = this.adapter;
        recyclerAdapter.notifyDataSetChanged();
        updateEmptyState();
        onSelect();
    }

    @Override
    public void onAddPhoto(boolean success) {
        dismissLoadingDialog();
        // On success it returns RESULT_OK, posts PhotosAddedEvent only when someone
        // subscribes, and closes. On failure the screen and selection stay, so the user can retry.
        if (success) {
            ToastHelper.getInstance().showShortToast(this, R.string.add_photo_success);
            setResult(RESULT_OK);
            if (EventBus.getDefault().hasSubscriberForEvent(PhotosAddedEvent.class)) {
                EventBus.getDefault().post(new PhotosAddedEvent());
            }
            finish();
            return;
        }
        ToastHelper.getInstance().showShortToast(this, R.string.add_photo_failed);
    }

    /**
     * Recomputes every date header's flag and the global select-all flag from the selected list.
     * Example: [header A, p1, p2, header B, p3] with only p1 and p2 selected. p3 clears both
     * flags, so header B gets false and the group flag resets. p2 and p1 keep it true, so header A
     * gets true, and select-all ends false. An empty list, or a header with no photos after it,
     * counts as fully selected.
     */
    @Override
    public void onCheckSelect() {
        boolean allSelected = true;
        boolean groupSelected = true;
        // Walk backwards so each date header sees whether every photo below it is selected.
        for (int index = this.adapter.getItems().size() - 1; index >= 0; index--) {
            Object item = this.adapter.getItems().get(index);
            if (item != null) {
                if (item instanceof PhotoInfo) {
                    // Once a group is known to be partly unselected, its remaining photos are not
                    // checked, since both flags are already false.
                    if (groupSelected && !this.presenter.getSelectedPhotos().contains(item)) {
                        allSelected = false;
                        groupSelected = false;
                    }
                } else if (item instanceof GroupResultDateItem) {
                    ((GroupResultDateItem) item).setSelectAll(groupSelected);
                    RecyclerView.Adapter recyclerAdapter = this.adapter;
                    recyclerAdapter.notifyItemChanged(index, Integer.valueOf(100));
                    groupSelected = true;
                }
            }
        }
        this.presenter.setSelectAll(allSelected);
        updateHeaderText();
        onSelect();
    }

    /**
     * Opens the viewer over every photo in the grid, headers left out, starting at the tapped one.
     * If no photo equals the tapped one, the viewer starts at index 0; if it matches twice, the
     * last match wins.
     */
    @Override
    public void onClickPhoto(PhotoInfo photoInfo) {
        TypedItemList typedItemList = this.adapter;
        List filterInstances = typedItemList.filterInstances(PhotoInfo.class);
        int position = 0;
        ArrayList<PhotoFeatureItem> arrayList = new ArrayList<>();
        Iterator it = filterInstances.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            if (next != null && (next instanceof PhotoInfo)) {
                PhotoFeatureItem photoFeatureItem = new PhotoFeatureItem();
                photoFeatureItem.setPhotoInfo((PhotoInfo) next);
                arrayList.add(photoFeatureItem);
                if (Objects.equals(photoFeatureItem.getPhotoInfo(), photoInfo)) {
                    position = arrayList.size() - 1;
                }
            }
        }
        startActivity(SmartImageActivity.newIntent(this, position, arrayList, ""));
    }

    /**
     * Toggles every photo taken on the same day as time, as judged by DateUtils.isSameDay, then
     * recomputes header and select-all state. A false selected adds those photos and a true one
     * removes them.
     */
    @Override
    public void onItemSelect(long time, boolean selected) {
        int count = this.adapter.getItems().size();
        for (int index = 0; index < count; index++) {
            Object item = this.adapter.getItems().get(index);
            if ((item instanceof PhotoInfo) && DateUtils.isSameDay(time, ((PhotoInfo) item).getTime())) {
                if (!selected) {
                    if (!this.presenter.getSelectedPhotos().contains(item)) {
                        ((ArrayList) this.presenter.getSelectedPhotos()).add(item);
                    }
                } else {
                    this.presenter.getSelectedPhotos().remove(item);
                }
                RecyclerView.Adapter recyclerAdapter = this.adapter;
                recyclerAdapter.notifyItemChanged(index, Integer.valueOf(100));
            }
        }
        onCheckSelect();
    }

    /**
     * Hands the long-pressed position to the drag listener, whose ranges then arrive in
     * onDragSelect.
     */
    @Override
    public void onLongClickPhoto(int position) {
        DragSelectTouchListener dragSelectTouchListener = this.touchListener;
        dragSelectTouchListener.startDragSelect(position);
    }

    @Override
    public void onSelect() {
        setToolbarTitle(AppUtils.getFormattedString(R.string.selected_count, this.presenter.getSelectedPhotos().size()));
    }

    /**
     * Flips the select-all flag, then sets every photo and header to match it directly rather than
     * going through onCheckSelect; unselecting removes only photos in the current list from the
     * selection.
     */
    @Override
    protected void onRightTextAction(View view) {
        super.onRightTextAction(view);
        this.presenter.setSelectAll(!this.presenter.isSelectAll());
        updateHeaderText();
        int size = this.adapter.getItems().size();
        for (int index = 0; index < size; index++) {
            Object item = this.adapter.getItems().get(index);
            if (item != null && item instanceof PhotoInfo) {
                if (this.presenter.isSelectAll()) {
                    if (!this.presenter.getSelectedPhotos().contains(item)) {
                        ((ArrayList) this.presenter.getSelectedPhotos()).add(item);
                    }
                } else {
                    this.presenter.getSelectedPhotos().remove(item);
                }
                RecyclerView.Adapter recyclerAdapter = this.adapter;
                recyclerAdapter.notifyItemChanged(index, Integer.valueOf(100));
            } else if (item != null && item instanceof GroupResultDateItem) {
                ((GroupResultDateItem) item).setSelectAll(this.presenter.isSelectAll());
                RecyclerView.Adapter recyclerAdapter = this.adapter;
                recyclerAdapter.notifyItemChanged(index, Integer.valueOf(100));
            }
        }
        onSelect();
    }

    /**
     * Normal entry: only group_id is set, so onInitView calls loadData.
     */
    public static final Intent newIntent(Context context, int groupId) {
        return Companion.createIntent(context, groupId);
    }

    public static final Intent newIntent(Context context, int groupId, HashMap<Integer, ArrayList<Object>> hashMap,
            List<? extends GalleryPhotoItem> list) {
        return Companion.createTypedIntent(context, groupId, hashMap, list);
    }

    public static final class IntentFactory {
        private IntentFactory() {
        }

        public final Intent createIntent(Context context, int groupId) {
            Intent intent = new Intent(context, AddPhotoActivity.class);
            intent.putExtra("group_id", groupId);
            return intent;
        }

        /**
         * The map and list go to StashHolder rather than into the Intent, and onInitView takes
         * them back when it sees TYPE_CAMERA. The stash is filled as soon as the Intent is built,
         * even if it is never started.
         */
        public final Intent createTypedIntent(Context context, int groupId, HashMap<Integer, ArrayList<Object>> hashMap, List<? extends GalleryPhotoItem> all) {
            StashHolder.stashIndexMap(hashMap);
            StashHolder.stashItems(all);
            Intent intent = new Intent(context, AddPhotoActivity.class);
            intent.putExtra("group_id", groupId);
            intent.putExtra("type", AddPhotoActivity.TYPE_CAMERA);
            return intent;
        }
    }

    /**
     * onInitView dereferences recyclerView, avatarRecyclerView, tvAdd and tvEmpty, so these
     * lookups must run before it.
     */
    @Override
    protected void onInitData(Bundle bundle) {
        super.onInitData(bundle);
        setContentView(R.layout.activity_add_photo);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        this.avatarRecyclerView = (RecyclerView) findViewById(R.id.avatar_recycler_view);
        this.tvAdd = (TextView) findViewById(R.id.tv_add);
        this.tvEmpty = (TextView) findViewById(R.id.tv_empty);
        TextView dayAndMonthView = (TextView) findViewById(R.id.tv_day_and_month);
        TextView yearView = (TextView) findViewById(R.id.tv_year);
        ConstraintLayout constraintLayout = (ConstraintLayout) findViewById(R.id.cl_date);
        TextView chooseView = (TextView) findViewById(R.id.tv_choose);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, AddPhotoActivity.class.getName());
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Each lifecycle override reports to the tracing agent around the superclass call and
     * otherwise changes nothing.
     */
    @Override
    public void onCreate(Bundle bundle) {
        NBSTraceEngine.startTracing(AddPhotoActivity.class.getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(AddPhotoActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(AddPhotoActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(AddPhotoActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(AddPhotoActivity.class.getName());
        super.onStop();
    }
}
