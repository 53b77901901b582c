/*
 * Shows photos in a grid, with date strings spanning a full row, and lets the user mark a range of
 * photos by tapping a start item and an end item. Once the range is marked, a confirm or filter
 * dialog is shown before the presenter is asked to load photos in that range. The presenter sends
 * lists back through onPhotoUpdated, onListChanged and onSelectionChanged; each one replaces the
 * adapter's items and redraws them. The photo binder holds the start position, the end position
 * and the range mode that every tap and refresh reads. onViewAttached must run first, because it
 * builds the views, the adapter and the binder that every other method uses.
 */
package com.soldelix.bizalbum.ui.smart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.ui.selectphoto.adapter.DateAdapter;
import com.soldelix.bizgroup.dialog.ImageConfirmDialog;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.soldelix.tonot.uibase.MVPConstraintLayout;
import com.soldelix.tonot.uibase.TypedItemList;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import app.resources.ids.LayoutRes;
import app.resources.ids.ResourceIdsPrimary;
import app.resources.ids.ResourceIdsSecondary;
import album.theme.dialog.FilterDialog;
import album.theme.dialog.OptionPickerDialog;
import album.storage.ElementRelationInfo;
import app.util.AppUtils;
import me.drakeet.multitype.MultiTypeAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class SmartLayout extends MVPConstraintLayout<SmartPresenter> implements SmartDataListener, SmartPhotoAdapter.SmartPhotoListener {

    /**
     * Outward callbacks. It must be set through setListener before a tap arrives in range mode 1
     * or a selection result comes in, because both are passed on without a null check.
     */
    public interface SelectListener {
        void onClick(PhotoInfo photoInfo);

        /**
         * Called from onSelectionChanged with the list, the bounds and the flag exactly as the
         * presenter sent them.
         */
        void onResult(List<?> list, int from, int to, boolean otherSelected);
    }

    private GridLayoutManager gridLayoutManager;
    private TextView mTvEmpty;
    private TextView mTvSelectDate;

    private RecyclerView mRecyclerView;
    private TextView mTvDesc;
    private TextView mTvDone;
    private TextView mTvCancel;


    /**
     * A single adapter shared by all lists. Each callback removes the old PhotoInfo and String
     * items and clears what is left before appending, so only one list is shown at a time.
     */
    private TypedItemList mAdapter;

    /**
     * True once both ends of a range are set and the done button is showing. A further tap then
     * starts a new range instead of extending this one.
     */
    private boolean doneVisible;

    /**
     * Binds PhotoInfo items and holds the selection state: start and end positions, where -1 means
     * unset, and the range mode.
     */
    private SmartPhotoAdapter smartSelectItemBinder;

    /**
     * Built on first use and kept, so a chosen date stays in the picker. The cancel handler drops
     * it so that the next open starts fresh.
     */
    private OptionPickerDialog dateDialog;


    public SmartLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SmartLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    private SelectListener listener;
    /**
     * Set by the first tap of a range. Only the cancel handler sets it back to false, so list
     * reloads keep it.
     */
    private boolean selectMode;

    private TextView mTvBottom;

    @Override
    protected void onViewAttached(){
        super.onViewAttached();
        // Inflation has to happen before initViews, or every findViewById lookup would return
        // null.
        inflate(getContext(), LayoutRes.layout_smart, this);
        initViews();
        // -1 is the ARGB int 0xFFFFFFFF, which is opaque white.
        setBackgroundColor(-1);
        this.mTvCancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public final void onClick(View view) {
                                            NBSActionInstrumentation.onClickEventEnter(view, this);
                                            // Cancel returns the view to its starting state: no
                                            // selection, range mode 0, no presenter display items,
                                            // and no done or tip bar. It then hides the whole
                                            // layout.
                                            SmartLayout.this.smartSelectItemBinder.setStartPosition(-1);
                                            SmartLayout.this.smartSelectItemBinder.setEndPosition(-1);
                                            SmartLayout.this.mTvDesc.setText(ResourceIdsSecondary.smart_desc_default);
                                            SmartLayout.this.smartSelectItemBinder.setRangeMode(0);
                                            // Clearing the display items means the next
                                            // onPhotoTimeChanged reloads from the presenter
                                            // instead of scrolling in the old list.
                                            mPresenter.getDisplayItems().clear();
                                            SmartLayout.this.mTvDone.setVisibility(View.GONE);
                                            SmartLayout.this.mTvBottom.setVisibility(View.GONE);
                                            SmartLayout.this.selectMode = false;
                                            SmartLayout.this.doneVisible = false;
                                            SmartLayout.this.setVisibility(View.GONE);
                                            dateDialog = null;
                                            SmartLayout.this.mTvSelectDate.setText(AppUtils.getFormattedString(ResourceIdsSecondary.smart_select_date_format, AppUtils.getString(ResourceIdsSecondary.smart_date_default)));
                                            NBSActionInstrumentation.onClickEventExit();
                                        }
                                    });
        this.mTvDone.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public final void onClick(View view) {
                                            NBSActionInstrumentation.onClickEventEnter(view, this);
                                            showSelectDialog();
                                            NBSActionInstrumentation.onClickEventExit();
                                        }
                                    });
        Context context = getContext();
        // This first manager is replaced. The one built next carries the span lookup and is the
        // one attached at the adapter setup below.
        this.gridLayoutManager = new GridLayoutManager(context, 2);
        this.mRecyclerView.setLayoutManager(gridLayoutManager);
        Context context2 = getContext();
        this.gridLayoutManager = new GridLayoutManager(context2, 2);
        GridLayoutManager gridLayoutManager = this.gridLayoutManager;
        // String items take the whole row, photos take one column
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position){
                // mAdapter is only assigned further down, but RecyclerView asks for span sizes
                // only after an adapter is attached, so it is set by then.
                Object obj = mAdapter.getItems().get(position);
                return obj instanceof String ? 2 : 1;
            }
        });
        this.mTvSelectDate.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public final void onClick(View view) {
                                            NBSActionInstrumentation.onClickEventEnter(view, this);
                                            showDatePicker();
                                            NBSActionInstrumentation.onClickEventExit();
                                        }
                                    });
        mAdapter = new TypedItemList();
        BasePresenter basePresenter = this.mPresenter;
        // The binder gets this layout as its listener, which is how onItemClick and onLookClick
        // reach it, and gets the presenter for its own use.
        this.smartSelectItemBinder = new SmartPhotoAdapter(this, (SmartPresenter) basePresenter);

        // Both types must be registered before setAdapter. An item whose class is not registered
        // cannot be bound.
        this.mAdapter.register(String.class, new DateAdapter());
        TypedItemList typedItemList2 = this.mAdapter;

        SmartPhotoAdapter smartSelectItemBinder = this.smartSelectItemBinder;
        typedItemList2.register(PhotoInfo.class, smartSelectItemBinder);
        RecyclerView recyclerView2 = this.mRecyclerView;
        GridLayoutManager gridLayoutManager2 = this.gridLayoutManager;
        recyclerView2.setLayoutManager(gridLayoutManager2);
        RecyclerView recyclerView3 = this.mRecyclerView;

        TypedItemList typedItemList3 = this.mAdapter;
        recyclerView3.setAdapter(typedItemList3);
        this.mTvSelectDate.setText(AppUtils.getFormattedString(ResourceIdsSecondary.smart_select_date_format, AppUtils.getString(ResourceIdsSecondary.smart_date_default)));
        // Starts the first load with a fresh PhotoInfo as the anchor. The result arrives through
        // onPhotoUpdated, which only scrolls when the anchor has an md5.
        this.mPresenter.loadPhotosFrom(new PhotoInfo());
    }

    @Override
    public void onLookClick(PhotoInfo photoInfo){
        if (photoInfo != null) {
            // Opens the preview route with the tapped photo passed as the "photo" parcelable. Null
            // taps are ignored.
            com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/album/preview").withParcelable("photo", photoInfo).navigation(getContext());
        }
    }

    @Override
    public void onPhotoUpdated(List<? extends Object> list, PhotoInfo photoInfo){
        TypedItemList typedItemList = this.mAdapter;
        // Both item types are removed and then whatever remains is cleared. Together these empty
        // the adapter before the new list is appended.
        typedItemList.removeInstances(PhotoInfo.class);

        this.mAdapter.removeInstances(String.class);
        MultiTypeAdapter itemAdapter = this.mAdapter;
        Collection items = itemAdapter.getItems();
        boolean notEmpty = true;
        if (items == null || items.isEmpty()) {
            notEmpty = false;
        }
        if (notEmpty) {
            MultiTypeAdapter itemAdapter2 = this.mAdapter;
            itemAdapter2.getItems().clear();
        }

        this.mAdapter.appendAll(list);
        // photoInfo must not be null here, since getMd5 is called on it with no check.
        CharSequence md5 = photoInfo.getMd5();
        // The whole list is redrawn. With an md5, scrollToPhoto also refreshes the photo items
        // and moves to the match.
        if (md5 == null || md5.length() == 0) {
            RecyclerView.Adapter adapter = this.mAdapter;
            adapter.notifyDataSetChanged();
        } else {
            this.mAdapter.notifyDataSetChanged();
            scrollToPhoto(list, photoInfo);
        }
        // The empty label is driven by the incoming list and not by the adapter, so a null or
        // empty list shows it.
        if (CollectionUtils.isEmpty(list)) {
            this.mTvEmpty.setVisibility(View.VISIBLE);
            return;
        }
        this.mTvEmpty.setVisibility(View.GONE);
    }


    @Override
    protected SmartPresenter createPresenter(){
        return new SmartPresenter(this);
    }

    @Override
    public void onItemClick(int i){
        SmartPhotoAdapter smartSelectItemBinder = this.smartSelectItemBinder;
        // In range mode 1 a tap only reports the photo to the listener. Taps on date strings are
        // ignored, and the range logic below does not run.
        if (smartSelectItemBinder.getRangeMode() == 1) {
            TypedItemList typedItemList = this.mAdapter;
            Object item = typedItemList.getItem(i);
            if (item instanceof PhotoInfo) {
                this.listener.onClick((PhotoInfo) item);
            }
        } else if (!this.selectMode) {
            // First tap of a range. It marks the start, shows the tip, and redraws only that one
            // item with payload 3.
            this.selectMode = true;
            this.smartSelectItemBinder.setStartPosition(i);
            this.mTvBottom.setVisibility(View.VISIBLE);
            TextView textView2 = this.mTvDone;

            textView2.setVisibility(View.GONE);
            this.mTvBottom.setText(ResourceIdsSecondary.smart_bottom_tip);
            RecyclerView.Adapter adapter = this.mAdapter;
            SmartPhotoAdapter smartSelectItemBinder3 = this.smartSelectItemBinder;
            adapter.notifyItemChanged(smartSelectItemBinder3.getStartPosition(), (Object) 3);
        } else {
            SmartPhotoAdapter smartSelectItemBinder4 = this.smartSelectItemBinder;
            // These two checks together return only when i equals the start, so tapping the start
            // item again does nothing.
            if (i <= smartSelectItemBinder4.getStartPosition()) {
                SmartPhotoAdapter smartSelectItemBinder5 = this.smartSelectItemBinder;
                if (i >= smartSelectItemBinder5.getStartPosition()) {
                    return;
                }
            }
            SmartPhotoAdapter smartSelectItemBinder6 = this.smartSelectItemBinder;
            // Tapping the current end item also does nothing. Any other tap either completes the
            // range or, if one is already complete, starts a new range.
            if (i != smartSelectItemBinder6.getEndPosition()) {
                if (this.doneVisible) {
                    switchSelection(i);
                } else {
                    this.mTvBottom.setVisibility(View.GONE);
                    this.mTvDone.setVisibility(View.VISIBLE);
                    this.doneVisible = true;
                    SmartPhotoAdapter smartSelectItemBinder7 = this.smartSelectItemBinder;
                    // The range is kept ordered. For example, with start 5, a tap on 2 moves the
                    // old start to end=5 and sets start=2, giving positions 2 to 5.
                    if (i > smartSelectItemBinder7.getStartPosition()) {
                        this.smartSelectItemBinder.setEndPosition(i);
                    } else {
                        SmartPhotoAdapter smartSelectItemBinder9 = this.smartSelectItemBinder;
                        SmartPhotoAdapter smartSelectItemBinder10 = this.smartSelectItemBinder;
                        smartSelectItemBinder9.setEndPosition(smartSelectItemBinder10.getStartPosition());
                        this.doneVisible = true;
                        this.smartSelectItemBinder.setStartPosition(i);
                    }
                    RecyclerView.Adapter adapter2 = this.mAdapter;
                    SmartPhotoAdapter smartSelectItemBinder12 = this.smartSelectItemBinder;
                    int startPosition = smartSelectItemBinder12.getStartPosition();
                    SmartPhotoAdapter smartSelectItemBinder13 = this.smartSelectItemBinder;
                    // The count is end minus start plus one. For start 2 and end 5 that is 4
                    // items, 2 through 5, each redrawn with payload 3.
                    adapter2.notifyItemRangeChanged(startPosition, smartSelectItemBinder13.getEndPosition() - startPosition + 1, (Object) 3);
                }
            }
        }
    }

    private void showDatePicker() {
        // The null check makes the dialog built once per cancel cycle. Its select listener updates
        // the label and asks the presenter to filter by the chosen text.
        if (this.dateDialog == null) {
            Context context = getContext();
            this.dateDialog = new OptionPickerDialog(context, 0, new OptionPickerDialog.OnOptionSelectListener() {
                @Override
                public void onSelect(String text){
                    SmartLayout.this.mTvSelectDate.setText(AppUtils.getFormattedString(ResourceIdsSecondary.smart_select_date_format, text));
                    SmartLayout.this.mPresenter.filterPhotos(text);
                }
            });
        }
        OptionPickerDialog optionPickerDialog = this.dateDialog;
        if (optionPickerDialog != null) {
            optionPickerDialog.show();
        }
    }

    public final void onPersonChosen(String id, String name){
        SmartPhotoAdapter smartSelectItemBinder = this.smartSelectItemBinder;
        // Acts only in range mode 1; otherwise the call is ignored. The loading dialog is shown
        // before the load starts, and the description takes the given name.
        if (smartSelectItemBinder.getRangeMode() == 1) {
            showDialog();
            this.mPresenter.loadChildPhotos(id);
            this.mTvDesc.setText(AppUtils.getFormattedString(ResourceIdsSecondary.smart_desc_name_format, name));
        }
    }

    public final void updateFilter(ElementRelationInfo etcElement, float scale, int columnCount){
        // Scale and column count always reach the presenter. The column count later decides which
        // dialog showSelectDialog opens.
        this.mPresenter.setScale(scale);
        this.mPresenter.setColumnCount(columnCount);
        // The element's width becomes the start scale and its height the minimum scale. Items are
        // redrawn with payload 2 only when an element is given.
        if (etcElement != null) {
            this.mPresenter.setStartScale(etcElement.getWidth());
            this.mPresenter.setMinScale(etcElement.getHeight());
            TypedItemList typedItemList = this.mAdapter;
            TypedItemList typedItemList2 = this.mAdapter;
            typedItemList.notifyItemRangeChanged(0, typedItemList2.getItemCount(), (Object) 2);
        }
    }

    public final void onPhotoTimeChanged(PhotoInfo photoInfo){
        // The start time is stored first in both branches, so a reload from loadPhotosFrom sees
        // it.
        this.mPresenter.setStartTime(photoInfo.getTime());
        Collection displayItems = ((SmartPresenter) this.mPresenter).getDisplayItems();
        // If the presenter already holds display items, the view just scrolls within the current
        // list. Otherwise it shows the loading dialog and loads starting from this photo.
        if (!(displayItems == null || displayItems.isEmpty())) {
            scrollToPhoto(((SmartPresenter) this.mPresenter).getDisplayItems(), photoInfo);
        } else {
            showDialog();
            this.mPresenter.loadPhotosFrom(photoInfo);
        }
    }

    @Override
    public void onListChanged(List<? extends Object> list){
        // Dismisses the loading dialog started by onPersonChosen or onPhotoTimeChanged, then
        // switches to range mode 1 so that taps become plain clicks.
        dismissDialog();
        this.mTvDone.setVisibility(View.GONE);

        SmartPhotoAdapter smartSelectItemBinder = this.smartSelectItemBinder;
        smartSelectItemBinder.setRangeMode(1);
        this.mAdapter.removeInstances(PhotoInfo.class);
        this.mAdapter.removeInstances(String.class);
        MultiTypeAdapter itemAdapter = this.mAdapter;
        Collection items = itemAdapter.getItems();
        boolean notEmpty = true;
        if (items == null || items.isEmpty()) {
            notEmpty = false;
        }
        if (notEmpty) {
            MultiTypeAdapter itemAdapter2 = this.mAdapter;
            itemAdapter2.getItems().clear();
        }
        this.mAdapter.appendAll(list);
        RecyclerView.Adapter adapter = this.mAdapter;
        adapter.notifyDataSetChanged();
        if (CollectionUtils.isEmpty(list)) {
            this.mTvEmpty.setVisibility(View.VISIBLE);
            return;
        }
        this.mTvEmpty.setVisibility(View.GONE);
    }

    public final void setListener(SelectListener selectListener){
        this.listener = selectListener;
    }

    @Override
    public void onSelectionChanged(List<?> list, int from, int to, boolean otherSelected){
        // The result goes out first. The view then shows result texts and switches to range mode
        // 1, so later taps report single photos. Unlike the other callbacks, it leaves the empty
        // label as it is.
        this.listener.onResult(list, from, to, otherSelected);
        this.mTvDesc.setText(AppUtils.getString(ResourceIdsSecondary.smart_desc_result));
        this.mTvDone.setVisibility(View.GONE);
        this.mTvCancel.setText(AppUtils.getString(ResourceIdsSecondary.smart_cancel_result));
        this.smartSelectItemBinder.setRangeMode(1);
        this.mAdapter.removeInstances(PhotoInfo.class);
        this.mAdapter.removeInstances(String.class);
        MultiTypeAdapter itemAdapter = this.mAdapter;
        Collection items = itemAdapter.getItems();
        boolean notEmpty = true;
        if (items == null || items.isEmpty()) {
            notEmpty = false;
        }
        if (notEmpty) {
            MultiTypeAdapter itemAdapter2 = this.mAdapter;
            itemAdapter2.getItems().clear();
        }
        this.mAdapter.appendAll(list);
        RecyclerView.Adapter adapter = this.mAdapter;
        adapter.notifyDataSetChanged();
    }

    // Scrolls to the given photo and refreshes every photo item
    private void scrollToPhoto(List<?> list, final PhotoInfo photoInfo){
        // The adapter's items are copied because the loop runs on a background thread while the
        // main thread may replace them. The list argument is not read; positions come from this
        // copy.
        final List<?> snapshot = new ArrayList<Object>(this.mAdapter.getItems());
        // Only the scan runs off the main thread. Every adapter or scroll change is posted back
        // through mRecyclerView.post, which runs on the main thread.
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public final void run(){
                TypedItemList typedItemList = SmartLayout.this.mAdapter;
                Collection items = snapshot;
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    TypedItemList typedItemList2 = SmartLayout.this.mAdapter;
                    Object obj = snapshot.get(i);
                    if (obj instanceof PhotoInfo) {
                        final int position = i;
                        final Object item = obj;
                        // Matching uses equals. For snapshot [date, P1, P2] with P2 equal to the
                        // target, refreshes are posted for 1 and 2, and a scroll puts 2 at the top
                        // with offset 0.
                        if (obj.equals(photoInfo)) {
                            SmartLayout.this.mRecyclerView.post(new Runnable() {
                                @Override
                                public final void run(){
                                    // Each posted step checks the position again, because the list
                                    // may have been replaced before the runnable runs.
                                    if (isStillAt(position, item)) {
                                        SmartLayout.this.gridLayoutManager.scrollToPositionWithOffset(position, 0);
                                    }
                                }
                            });
                        }
                        SmartLayout.this.mRecyclerView.post(new Runnable() {
                            @Override
                            public final void run(){
                                if (isStillAt(position, item)) {
                                    SmartLayout.this.mAdapter.notifyItemChanged(position, (Object) 3);
                                }
                            }
                        });
                    }
                }
            }
        });
        // Runs right after the work is queued, not after it finishes, so the dialog closes before
        // the scroll happens.
        dismissDialog();
    }

    private boolean isStillAt(int position, Object item){
        List<?> items = this.mAdapter.getItems();
        // Compares identity, not equals, so a new list holding equal but different objects does
        // not count as unchanged. The size check keeps get in bounds.
        return position < items.size() && items.get(position) == item;
    }

    private void showSelectDialog(){
        // With one column, a confirm dialog chooses between two fixed calls. Confirm passes 1 and
        // 3, and cancel passes 1 and 4, both with false; the checked flag is not read. With more
        // columns, FilterDialog supplies the values instead.
        if (this.mPresenter.getColumnCount() == 1) {
            Context context = getContext();
            final ImageConfirmDialog imageConfirmDialog = new ImageConfirmDialog(context);
            imageConfirmDialog.setCanceledOnTouchOutside(true);
            imageConfirmDialog.setCancelable(true);
            imageConfirmDialog.setListener(new ImageConfirmDialog.OnImageConfirmListener() {
                @Override
                public void onConfirm(boolean checked){
                    imageConfirmDialog.dismiss();
                    SmartLayout.this.mTvSelectDate.setVisibility(View.GONE);
                    SmartPresenter presenter = SmartLayout.this.mPresenter;
                    TypedItemList typedItemList = SmartLayout.this.mAdapter;
                    // The range passed is the binder's current start and end over the adapter's
                    // whole item list, strings included, so positions match adapter positions.
                    presenter.loadPhotosInRange(typedItemList.getItems(), SmartLayout.this.smartSelectItemBinder.getStartPosition(), SmartLayout.this.smartSelectItemBinder.getEndPosition(), 1, 3, false);
                }

                @Override
                public void onCancel(){
                    SmartLayout.this.mTvSelectDate.setVisibility(View.GONE);
                    imageConfirmDialog.dismiss();
                    SmartPresenter presenter = SmartLayout.this.mPresenter;
                    TypedItemList typedItemList = SmartLayout.this.mAdapter;
                    presenter.loadPhotosInRange(typedItemList.getItems(), SmartLayout.this.smartSelectItemBinder.getStartPosition(), SmartLayout.this.smartSelectItemBinder.getEndPosition(), 1, 4, false);
                }
            });
            imageConfirmDialog.show();
            imageConfirmDialog.setFooterText(AppUtils.getString(ResourceIdsSecondary.smart_confirm_footer));
            imageConfirmDialog.setTitle(AppUtils.getString(ResourceIdsSecondary.smart_confirm_title));
            imageConfirmDialog.setSubtitle(AppUtils.getString(ResourceIdsSecondary.smart_confirm_subtitle));
            return;
        }
        Context context2 = getContext();
        // The column count is passed in, and the user's from, to and flag go on to the presenter
        // unchanged together with the marked range.
        new FilterDialog(context2, this.mPresenter.getColumnCount(), new FilterDialog.OnFilterSelectListener() {
            @Override
            public void onSelect(int from, int to, boolean otherSelected){
                SmartLayout.this.mTvSelectDate.setVisibility(View.GONE);
                SmartPresenter presenter = SmartLayout.this.mPresenter;
                TypedItemList typedItemList = SmartLayout.this.mAdapter;
                presenter.loadPhotosInRange(typedItemList.getItems(), SmartLayout.this.smartSelectItemBinder.getStartPosition(), SmartLayout.this.smartSelectItemBinder.getEndPosition(), from, to, otherSelected);
            }
        }).show();
    }

    private void switchSelection(int i){
        // Starts a new range at i with no end and keeps selectMode true, so the next tap completes
        // it through the path in onItemClick.
        this.smartSelectItemBinder.setStartPosition(i);
        this.smartSelectItemBinder.setEndPosition(-1);
        this.doneVisible = false;
        this.mTvDone.setVisibility(View.GONE);
        this.mTvBottom.setVisibility(View.VISIBLE);
        this.mTvBottom.setText(ResourceIdsSecondary.smart_bottom_tip);
        TypedItemList adapter = this.mAdapter;
        // All items are redrawn, not just the old range, because the old start and end are gone
        // once they are replaced here.
        adapter.notifyItemRangeChanged(0, adapter.getItems().size(), (Object) 3);
    }

    private void initViews(){
        // Must run after inflation. Each cast assumes the view with that id has that type.
        View findViewById = findViewById(ResourceIdsPrimary.tv_cancel);
        this.mTvCancel = (TextView) findViewById;
        View findViewById2 = findViewById(ResourceIdsPrimary.tv_bottom);
        this.mTvBottom = (TextView) findViewById2;
        View findViewById3 = findViewById(ResourceIdsPrimary.recycler_view);
        this.mRecyclerView = (RecyclerView) findViewById3;
        View findViewById4 = findViewById(ResourceIdsPrimary.tv_done);
        this.mTvDone = (TextView) findViewById4;
        View findViewById5 = findViewById(ResourceIdsPrimary.tv_desc);
        this.mTvDesc = (TextView) findViewById5;
        View findViewById6 = findViewById(ResourceIdsPrimary.tv_empty);
        this.mTvEmpty = (TextView) findViewById6;
        View findViewById7 = findViewById(ResourceIdsPrimary.tv_select_date);
        this.mTvSelectDate = (TextView) findViewById7;
    }

}
