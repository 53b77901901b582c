/*
 * Shows an album's photos in a four-column grid with full-width date rows, and lets the user tap
 * out a contiguous range of rows, with single rows excluded inside it. The presenter loads and
 * groups the photos off the main thread and answers through loadSuccess. Taps arrive through
 * onClickStartAndEnd, which keeps the selection indices on the presenter and rebinds only the
 * affected rows. The right toolbar text asks the presenter to collect the selected photos.
 * getSelectListSuccess then uses the type code derived from the album id to offer choices, open
 * the gallery screen, or finish with a result whose photo list is handed over through StashHolder.
 */
package com.soldelix.growalbum.ui.special;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.album.db.AlbumDatabaseManager;
import app.album.render.ElementTypeHelper;
import app.util.AppUtils;

import com.soldelix.bizgroup.model.EditDateItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.memory.R;
import com.soldelix.growalbum.ui.special.adapter.EditDateAdapter;
import com.soldelix.growalbum.ui.special.adapter.SpecialPhotoAdapter;
import com.soldelix.growalbum.ui.special.gallery.GalleryAlbumActivity;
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

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public final class SpecialAlbumActivity extends MvpActivity<SpecialAlbumPresenter> implements SpecialAlbumView, SpecialPhotoAdapter.PhotoClickListener {
    public static final String TAG = "SpecialAlbumActivity";
    /**
     * Single static holder for createIntent; its private constructor means no other instance can
     * be made from outside.
     */
    public static final IntentLauncher Companion = new IntentLauncher();
    public NBSTraceUnit _nbs_trace;
    private RecyclerView recyclerView;
    private TypedItemList adapter;
    private SpecialPhotoAdapter photoBinder;
    private GridLayoutManager gridLayoutManager;

    /**
     * Builds the launch intent; the string becomes the album_id extra that onInitView reads back.
     */
    public static final Intent newIntent(Context context, String str) {
        return Companion.createIntent(context, str);
    }

    /**
     * Makes position the new start with no end, leaving startSelected true. Rebinds every item
     * with payload 1 so old highlights are cleared.
     */
    private final void resetSelection(int position) {
        this.presenter.setStartIndex(position);
        this.presenter.setRangeSelected(false);
        this.presenter.setEndIndex(-1);
        // Exclusions only have meaning inside the old range, so they are dropped together with it.
        this.presenter.getExcludedIndexes().clear();
        TypedItemList typedItemList = this.adapter;
        // The whole list is rebound rather than the old range, because the previous start, end and
        // exclusions have already been overwritten above.
        typedItemList.notifyItemRangeChanged(0, typedItemList.getItemCount(), 1);
    }

    /**
     * Returns RESULT_OK with album_type and model extras, while the photos are not put into the
     * intent but stashed through StashHolder, so the receiving screen has to read them from there.
     * setResult runs before finish so the result is attached when the screen closes.
     */
    private final void finishWithResult(int albumType, int model, ArrayList<PhotoInfo> arrayList) {
        Intent intent = new Intent();
        intent.putExtra("model", model);
        intent.putExtra("album_type", albumType);
        setResult(Activity.RESULT_OK, intent);
        StashHolder.stashItems(arrayList);
        finish();
    }

    public static final class IntentLauncher {
        private IntentLauncher() {
        }

        public final Intent createIntent(Context context, String str) {
            Intent intent = new Intent(context, SpecialAlbumActivity.class);
            intent.putExtra("album_id", str);
            return intent;
        }
    }

    @Override
    protected SpecialAlbumPresenter onCreatePresenter() {
        return new SpecialAlbumPresenter(this);
    }

    @Override
    protected void onInitData(Bundle bundle) {
        super.onInitData(bundle);
        setContentView(R.layout.activity_special_album);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    }

    @Override
    protected void onInitView(Bundle bundle) {
        super.onInitView(bundle);
        initToolbar();
        // Four columns; the span lookup below returns 4 for non-photo rows, so that value has to
        // match this count for date rows to fill a whole line.
        this.gridLayoutManager = new GridLayoutManager(this, 4);
        this.gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // 照片占一格，日期条目占满一行
                return SpecialAlbumActivity.this.adapter.getItems().get(position) instanceof PhotoInfo ? 1 : 4;
            }
        });
        this.recyclerView.setLayoutManager(this.gridLayoutManager);
        // One binder is registered per item class, which lets loadSuccess put EditDateItem and
        // PhotoInfo objects into the same list.
        this.adapter = new TypedItemList();
        this.adapter.register(EditDateItem.class, new EditDateAdapter());
        // The photo binder receives the presenter and this activity, which implements its click
        // listener, so photo taps reach onClickStartAndEnd.
        this.photoBinder = new SpecialPhotoAdapter(this.presenter, this);
        this.adapter.register(PhotoInfo.class, this.photoBinder);
        this.recyclerView.setAdapter(this.adapter);
        addRightTextView(true, AppUtils.getString2(R.string.album_cliped_n));
        SpecialAlbumPresenter specialAlbumPresenter = this.presenter;
        String stringExtra = getIntent().getStringExtra("album_id");
        // A missing extra becomes an empty string so the presenter is never given a null album id.
        if (stringExtra == null) {
            stringExtra = "";
        }
        specialAlbumPresenter.setAlbumId(stringExtra);
        // The dialog stays up until loadSuccess, which the presenter calls on success, on an empty
        // source and on error alike.
        showLoadingDialog();
        this.presenter.loadPhotos();
    }

    @Override
    public void getSelectListSuccess(ArrayList<PhotoInfo> arrayList) {
        dismissLoadingDialog();
        // A failed collection also arrives here as an empty list, so both cases end with the same
        // toast.
        if (arrayList.isEmpty()) {
            ToastHelper.getInstance().showShortToast(this, R.string.album_select_null_tip);
            return;
        }
        // The type code picks the flow: 10 offers two choices, 11 offers three, 13 opens the
        // gallery screen with request code 100, and any other code only shows a toast.
        int typeFromCode = ElementTypeHelper.instance.getTypeFromCode(this.presenter.getAlbumId());
        if (typeFromCode == 10) {
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
            builder.setTitle(R.string.album_cliped_select_tip);
            // For type 10 the positive button finishes with model 1 and the negative button with
            // model 2.
            builder.setPositiveButton(R.string.album_custom_album_new, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    SpecialAlbumActivity.this.finishWithResult(10, 1, arrayList);
                    dialogInterface.dismiss();
                }
            });
            builder.setNegativeButton(R.string.album_custom_album_addmake, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    SpecialAlbumActivity.this.finishWithResult(10, 2, arrayList);
                    dialogInterface.dismiss();
                }
            });
            builder.create().show();
        } else if (typeFromCode != 11) {
            if (typeFromCode != 13) {
                ToastHelper.getInstance().showShortToast(this, R.string.connect_net_error_tip);
            } else {
                // Here the list is passed to the gallery screen's createIntent instead of being
                // stashed, and this screen is not finished.
                startActivityForResult(GalleryAlbumActivity.Companion.createIntent(this, arrayList), 100);
            }
        } else {
            ConfirmDialog.Builder builder2 = new ConfirmDialog.Builder(this);
            builder2.setTitle(R.string.album_cliped_select_tip);
            // For type 11 the positive, negative and neutral buttons finish with models 100, 101
            // and 102.
            builder2.setPositiveButton(R.string.album_custom_album_new, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    SpecialAlbumActivity.this.finishWithResult(11, 100, arrayList);
                    dialogInterface.dismiss();
                }
            });
            builder2.setNegativeButton(R.string.album_custom_album_add, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    SpecialAlbumActivity.this.finishWithResult(11, 101, arrayList);
                    dialogInterface.dismiss();
                }
            });
            builder2.setNeutralButton(R.string.album_custom_album_addmake, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    SpecialAlbumActivity.this.finishWithResult(11, 102, arrayList);
                    dialogInterface.dismiss();
                }
            });
            builder2.create().show();
        }
    }

    @Override
    public void loadSuccess(ArrayList<Object> arrayList) {
        dismissLoadingDialog();
        // Rows of both registered types are removed before appending, so a repeated load replaces
        // the list instead of growing it.
        this.adapter.removeInstances(EditDateItem.class);
        this.adapter.removeInstances(PhotoInfo.class);
        this.adapter.appendAll(arrayList);
        this.adapter.notifyDataSetChanged();
        if (!arrayList.isEmpty()) {
            // The presenter sorts photos by ascending time, so scrolling to the last position
            // brings the newest photo into view.
            this.gridLayoutManager.scrollToPositionWithOffset(arrayList.size() - 1, 0);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        NBSTraceEngine.startTracing(SpecialAlbumActivity.class.getName());
        super.onCreate(bundle);
        // Without an initialized album database the screen closes at once; the trace end call runs
        // on this path too, so the create trace is closed either way.
        if (!AlbumDatabaseManager.INSTANCE.isInitialized()) {
            finish();
            NBSAppInstrumentation.activityCreateEndIns();
            return;
        }
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * 第一次点击选起点，第二次选终点；已选范围内再点击则排除该位置，范围外点击重新选起点
     */
    @Override
    public void onClickStartAndEnd(int position) {
        // First tap: only the start is set and only that row is rebound. endIndex stays -1, so the
        // confirm action still does nothing.
        if (!this.presenter.isStartSelected()) {
            this.presenter.setStartIndex(position);
            this.presenter.setStartSelected(true);
            this.adapter.notifyItemChanged(this.presenter.getStartIndex(), 1);
        } else if (position != this.presenter.getStartIndex() && position != this.presenter.getEndIndex()) {
            if (this.presenter.isRangeSelected()) {
                // Bounds are exclusive here. A tap strictly inside the range excludes that row,
                // and a tap outside it restarts the selection there. With start 2 and end 8, a tap
                // at 5 is excluded and a tap at 9 makes 9 the new start.
                if (position <= this.presenter.getStartIndex() || position >= this.presenter.getEndIndex()) {
                    resetSelection(position);
                    return;
                }
                this.presenter.getExcludedIndexes().add(Integer.valueOf(position));
                // Only the tapped row is rebound, with payload 1, so its look can change without
                // rebinding the whole list.
                this.adapter.notifyItemChanged(position, 1);
            } else {
                this.presenter.setRangeSelected(true);
                // The second tap closes the range and orders the indices so start ends up below
                // end. With start 5, a tap at 2 gives start 2 and end 5, and rows 2 to 5 are
                // rebound (count 5 - 2 + 1 = 4).
                if (position > this.presenter.getStartIndex()) {
                    this.presenter.setEndIndex(position);
                } else {
                    this.presenter.setEndIndex(this.presenter.getStartIndex());
                    this.presenter.setStartIndex(position);
                }
                this.adapter.notifyItemRangeChanged(this.presenter.getStartIndex(), this.presenter.getEndIndex() - this.presenter.getStartIndex() + 1, 1);
            }
        }
    }

    @Override
    protected void onRightTextAction(View view) {
        super.onRightTextAction(view);
        // endIndex becomes non-negative only when a range is closed by the second tap, and
        // resetSelection sets it back to -1, so before that this action does nothing.
        if (this.presenter.getStartIndex() >= 0 && this.presenter.getEndIndex() >= 0) {
            showLoadingDialog();
            SpecialAlbumPresenter specialAlbumPresenter = this.presenter;
            // Positions include date rows, so the whole item list is handed over and the presenter
            // drops the non-photo entries inside the range.
            List<?> items = this.adapter.getItems();
            specialAlbumPresenter.loadSelectedPhotos(items);
        }
    }

    /**
     * This override and the lifecycle overrides below only wrap the superclass calls with trace
     * hooks.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, SpecialAlbumActivity.class.getName());
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(SpecialAlbumActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(SpecialAlbumActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(SpecialAlbumActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(SpecialAlbumActivity.class.getName());
        super.onStop();
    }
}
