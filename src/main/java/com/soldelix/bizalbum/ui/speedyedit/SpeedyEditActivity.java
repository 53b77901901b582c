/*
 * Screen for filling album pages quickly. A RecyclerView lists title rows and EditTextItem page
 * rows, and SpeedEditPresenter's selected index decides which page the preview, photo picker and
 * edits apply to. Text, date, age and photo edits build AlbumResourceItem lists and hand them to
 * SaveElementsTask or ApplyPhotoTask through ThreadManager. Those tasks re-encode the page, save
 * elements and redraw rows with numbered payloads via runOnUiThread. Rows reach the screen through
 * StashHolder from IntentFactory.createIntent and are loaded by the presenter into loadSuccess.
 * Views are found in onInitData and wired in onInitView, and results from the preview (102) and
 * class switch (101) screens return in onActivityResult.
 */
package com.soldelix.bizalbum.ui.speedyedit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.soldelix.bizalbum.model.EditTextItem;
import com.soldelix.bizalbum.model.EditTitleItem;
import com.soldelix.bizalbum.ui.preview.LQEffectViewActivity;
import com.soldelix.bizalbum.ui.selectphoto.SelectPhotoLayout;
import com.soldelix.bizalbum.ui.smart.SmartLayout;
import com.soldelix.bizalbum.ui.speedyedit.adapter.SpeedEditAdapter;
import com.soldelix.bizalbum.ui.speedyedit.adapter.SpeedEditTitleAdapter;
import com.soldelix.bizalbum.widget.DragPreViewLayout;
import com.soldelix.bizgroup.model.CheckAlbumItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.tonot.common.core.AccountStorage;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.winom.olog.Logger;

import com.soldelix.memory.R;
import album.theme.dialog.AlbumSelectDialog;
import album.theme.dialog.AudioInputDialog;
import album.theme.dialog.ListDetailDialog;
import album.theme.dialog.OptionPickerDialog;
import album.theme.dialog.ResourceRetainDialog;
import album.theme.dialog.TimePickerDialog;
import album.image.AlbumResourceItem;
import app.album.label.Zodiac;
import album.storage.AlbumDatabaseManager;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;
import app.data.local.AccountInfo;
import app.util.AppUtils;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@NBSInstrumented
public final class SpeedyEditActivity extends MvpActivity<SpeedEditPresenter> implements SpeedEditView, SpeedEditAdapter.SpeedEditListener {
    public static final int CODE = 100;
    /**
     * Request code onPreViewPage uses for the preview screen. onActivityResult reads a page diff
     * from that result under the literal 102.
     */
    public static final int DIFF_CODE = 102;
    /**
     * Request code for the class switch route opened from the album dialog. onActivityResult gives
     * the returned classId back to that dialog.
     */
    public static final int SWITCH_CLASS = 101;
    public static final String TAG = "SpeedyEditActivity";
    /**
     * Builds launch intents; the static newIntent delegates to it.
     */
    public static final IntentFactory Companion = new IntentFactory(null);
    public NBSTraceUnit _nbs_trace;
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private TextView tvSelect;
    private TextView tvEdit;
    private SelectPhotoLayout selectPhotoView;
    private TextView tvTheme;
    private SmartLayout smartLayout;
    /**
     * Package-private so the task classes reach it through access$getMAdapter$p. It holds both
     * title rows and page rows, so positions count both kinds.
     */
    TypedItemList adapter;
    private AudioInputDialog editTextDialog;
    private DragPreViewLayout dragPreView;
    private TextView tvPreView;
    private TextView tvFill;
    /**
     * Created lazily on the first onBack from the photo picker and then reused, so it is seeded
     * from the presenter filter only once.
     */
    private AlbumSelectDialog switchClassDialog;

    /**
     * Shows ResourceRetainDialog. The chosen retain type goes to the presenter together with every
     * current row, after the loading dialog is shown without its default flag.
     */
    private void showFillDialog() {
        new ResourceRetainDialog(this, new ResourceRetainDialog.OnRetainSelectListener() {
            @Override
            public void onSelect(int type) {
                showLoadingDialog(false);
                List items = adapter.getItems();
                Intrinsics.checkNotNullExpressionValue(items, "mAdapter.items");
                presenter.saveResources(items, type);
            }
        }).show();
    }

    /**
     * Schedules SaveElementsTask. position and payload choose the row redrawn afterwards, and
     * notifyLinked adds a second redraw with payload 5. Callers pass maps keyed by child element
     * id. An empty map still re-encodes and saves the page.
     */
    private final void saveElements(EditTextItem editTextItem, HashMap<String, AlbumResourceItem> hashMap, int position, int payload, boolean notifyLinked) {
        ThreadManager.getInstance().execute(new SaveElementsTask(this, hashMap, editTextItem, position, payload, notifyLinked));
    }

    /**
     * Builds one resource per photo slot (types 0 to 2) and per type 105 element of the selected
     * page, then runs ApplyPhotoTask. For example, a page with elements of types 1, 105 and 3
     * gives two resources: the photo's md5, path and state for the first, and its time in that
     * element's format for the second. Nothing happens, and no loading dialog appears, for a null
     * photo, an out-of-range selection, a title row, or a page with neither kind of element.
     */
    private final void applyPhotoToItem(PhotoInfo photoInfo, CheckAlbumItem checkAlbumItem) {
        if (photoInfo != null && getSelectIndexBounds()) {
            TypedItemList itemList = this.adapter;
            if (itemList == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                throw null;
            }
            // The bounds check above guarantees that the presenter's selected index is a valid
            // row.
            Object selected = itemList.getItem(((SpeedEditPresenter) this.presenter).getSelectIndex());
            if (selected instanceof EditTextItem) {
                ArrayList arrayList = new ArrayList();
                for (ElementRelationInfo next : ((EditTextItem) selected).getElementRelationInfos()) {
                    int type = next.getType();
                    // Elements of any type other than 0, 1, 2 and 105 add no resource and are left
                    // as they are by ApplyPhotoTask.
                    if (type != 0 && type != 1 && type != 2) {
                        if (type == 105) {
                            arrayList.add(new AlbumResourceItem(next.getChildElementId(), next.isFullType(), DateUtils2.formatDateOrDefault(photoInfo.getTime(), next.getFormat()), null, 0, 24, null));
                        }
                    } else {
                        arrayList.add(new AlbumResourceItem(next.getChildElementId(), next.isFullType(), photoInfo.getMd5(), photoInfo.getPath(), photoInfo.getState()));
                    }
                }
                // ApplyPhotoTask closes the loading dialog shown here on both of its outcomes.
                if (!arrayList.isEmpty()) {
                    showLoadingDialog();
                    ThreadManager.getInstance().execute(new ApplyPhotoTask(selected, arrayList, photoInfo, this, checkAlbumItem, photoInfo));
                }
            }
        }
    }

    /**
     * Applies the colours and picker visibility for the given state and sends payload 3 (true) or
     * 4 (false) to every page row. It then flips the presenter's editing flag, so the flag ends
     * opposite to the argument. The title tab listeners pass the current flag. For example, with
     * editing on, a tap on tv_select shows the photo picker and leaves editing off.
     */
    private final void switchEditMode(boolean editing) {
        if (editing) {
            SelectPhotoLayout selectPhotoLayout = this.selectPhotoView;
            if (selectPhotoLayout != null) {
                // true shows the picker, gives tv_edit color_on and tv_select the bg_on
                // background; false reverses both colours and backgrounds and hides the picker.
                selectPhotoLayout.setVisibility(View.VISIBLE);
                TextView textView = this.tvEdit;
                if (textView != null) {
                    textView.setTextColor(AppUtils.getColor(R.color.color_on));
                    TextView textView2 = this.tvSelect;
                    if (textView2 != null) {
                        textView2.setTextColor(AppUtils.getColor(R.color.color_off));
                        TextView textView3 = this.tvSelect;
                        if (textView3 != null) {
                            textView3.setBackgroundResource(R.drawable.bg_on);
                            TextView textView4 = this.tvEdit;
                            if (textView4 != null) {
                                textView4.setBackgroundResource(R.drawable.bg_off);
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("mTvEdit");
                                throw null;
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("mTvSelect");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mTvSelect");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mTvEdit");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mSelectPhotoView");
                throw null;
            }
        } else {
            SelectPhotoLayout selectPhotoLayout2 = this.selectPhotoView;
            if (selectPhotoLayout2 != null) {
                selectPhotoLayout2.setVisibility(View.GONE);
                TextView textView5 = this.tvEdit;
                if (textView5 != null) {
                    textView5.setTextColor(AppUtils.getColor(R.color.color_off));
                    TextView textView6 = this.tvSelect;
                    if (textView6 != null) {
                        textView6.setTextColor(AppUtils.getColor(R.color.color_on));
                        TextView textView7 = this.tvSelect;
                        if (textView7 != null) {
                            textView7.setBackgroundResource(R.drawable.bg_off);
                            TextView textView8 = this.tvEdit;
                            if (textView8 != null) {
                                textView8.setBackgroundResource(R.drawable.bg_on);
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("mTvEdit");
                                throw null;
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("mTvSelect");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mTvSelect");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mTvEdit");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mSelectPhotoView");
                throw null;
            }
        }
        TypedItemList itemList = this.adapter;
        if (itemList == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            throw null;
        }
        List items = itemList.getItems();
        Intrinsics.checkNotNullExpressionValue(items, "mAdapter.items");
        // Title rows are skipped, so only EditTextItem rows receive the mode payload.
        Iterator<Integer> it = CollectionsKt.getIndices(items).iterator();
        while (it.hasNext()) {
            int index = ((IntIterator) it).nextInt();
            TypedItemList itemList2 = this.adapter;
            if (itemList2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                throw null;
            } else if (itemList2.getItems().get(index) instanceof EditTextItem) {
                if (editing) {
                    TypedItemList itemList3 = this.adapter;
                    if (itemList3 != null) {
                        itemList3.notifyItemChanged(index, 3);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                        throw null;
                    }
                } else {
                    TypedItemList itemList4 = this.adapter;
                    if (itemList4 != null) {
                        itemList4.notifyItemChanged(index, 4);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                        throw null;
                    }
                }
            }
        }
        // The flip is based on the presenter's flag, not on the argument, so repeated calls
        // alternate it.
        BasePresenter basePresenter = this.presenter;
        ((SpeedEditPresenter) basePresenter).setEditing(!((SpeedEditPresenter) basePresenter).getEditing());
    }

    /**
     * Lets the task classes read the adapter. It throws if onInitView has not built it yet.
     */
    public static final TypedItemList access$getMAdapter$p(SpeedyEditActivity activity) {
        TypedItemList itemList = activity.adapter;
        if (itemList == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            throw null;
        }
        return itemList;
    }

    /**
     * Gives the task classes the presenter; no null check is made here.
     */
    public static final SpeedEditPresenter access$getMPresenter$p(SpeedyEditActivity activity) {
        return activity.presenter;
    }

    @Override
    protected SpeedEditPresenter onCreatePresenter() {
        return new SpeedEditPresenter(this);
    }

    /**
     * Posts the redraw to the UI thread. A position at or beyond the presenter's item count is
     * skipped; otherwise that row gets payloads 1 and 2.
     */
    public void addInfoSuccess(final int position) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (position < presenter.getItems().size()) {
                    adapter.notifyItemChanged(position, Integer.valueOf(1));
                    adapter.notifyItemChanged(position, Integer.valueOf(2));
                }
            }
        });
    }

    /**
     * Closes the loading dialog that the smart layout result opened, then reports the failure.
     */
    @Override
    public void autoApplyError() {
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortToast(this, R.string.auto_apply_failed);
    }

    /**
     * Redraws page rows per element. Each type 0 to 2 element sends payload 1 and each type 105
     * element sends payload 2, so a row with two photo slots gets payload 1 twice. Title rows and
     * pages without such elements are not redrawn.
     */
    @Override
    public void autoApplySuccess(int count) {
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortToast(this, R.string.auto_apply_success);
        TypedItemList itemList = this.adapter;
        if (itemList != null) {
            List items = itemList.getItems();
            Intrinsics.checkNotNullExpressionValue(items, "mAdapter.items");
            Iterator<Integer> it = CollectionsKt.getIndices(items).iterator();
            while (it.hasNext()) {
                int index = ((IntIterator) it).nextInt();
                TypedItemList itemList2 = this.adapter;
                if (itemList2 != null) {
                    Object obj = itemList2.getItems().get(index);
                    if (obj instanceof EditTextItem) {
                        for (ElementRelationInfo elementRelationInfo : ((EditTextItem) obj).getElementRelationInfos()) {
                            int type = elementRelationInfo.getType();
                            if (type != 0 && type != 1 && type != 2) {
                                if (type == 105) {
                                    TypedItemList itemList3 = this.adapter;
                                    if (itemList3 != null) {
                                        itemList3.notifyItemChanged(index, 2);
                                    } else {
                                        Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                                        throw null;
                                    }
                                }
                            } else {
                                TypedItemList itemList4 = this.adapter;
                                if (itemList4 != null) {
                                    itemList4.notifyItemChanged(index, 1);
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                                    throw null;
                                }
                            }
                        }
                        continue;
                    } else {
                        continue;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                    throw null;
                }
            }
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
        throw null;
    }

    /**
     * Wires every listener, builds the adapter and reads the launch extras. It reads the views
     * found in onInitData, and any that are still null throw the uninitialized-property exception.
     * tv_edit and tv_select come from the toolbar title layout, so they are set only when
     * initToolbar leaves a toolbar, and switchEditMode at the end reads both.
     */
    @Override
    protected void onInitView(Bundle bundle) {
        String classId;
        super.onInitView(bundle);
        if (getIntent() != null) {
            initToolbar();
            if (this.toolbar != null) {
                View titleView = LayoutInflater.from(this).inflate(R.layout.layout_title_edit, null);
                // The tab group has a fixed size of 180 by 30 dp.
                Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(AppUtils.dpToPx(180.0f), AppUtils.dpToPx(30.0f));
                layoutParams.gravity = Gravity.CENTER;
                // The title layout is centred in the toolbar and holds the two mode tabs looked up
                // just below.
                this.toolbar.addView(titleView, layoutParams);
                View editTextView = titleView.findViewById(R.id.tv_edit_text);
                Intrinsics.checkNotNullExpressionValue(editTextView, "mTitleView.findViewById(R.id.tv_edit_text)");
                this.tvEdit = (TextView) editTextView;
                View selectView = titleView.findViewById(R.id.tv_select);
                Intrinsics.checkNotNullExpressionValue(selectView, "mTitleView.findViewById(R.id.tv_select)");
                TextView textView = (TextView) selectView;
                this.tvSelect = textView;
                if (textView != null) {
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            NBSActionInstrumentation.onClickEventEnter(view, this);
                            // tv_select acts only while editing is on, and passes that flag to
                            // switchEditMode.
                            if (presenter.getEditing()) {
                                switchEditMode(presenter.getEditing());
                            }
                            NBSActionInstrumentation.onClickEventExit();
                        }
                    });
                    TextView editView = this.tvEdit;
                    if (editView != null) {
                        editView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                NBSActionInstrumentation.onClickEventEnter(view, this);
                                // tv_edit acts only while editing is off.
                                if (!presenter.getEditing()) {
                                    switchEditMode(presenter.getEditing());
                                }
                                NBSActionInstrumentation.onClickEventExit();
                            }
                        });
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mTvEdit");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mTvSelect");
                    throw null;
                }
            }
            TextView textView2 = this.tvTheme;
            if (textView2 != null) {
                textView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        NBSActionInstrumentation.onClickEventEnter(view, this);
                        // The current rows are put into StashHolder before ListDetailDialog opens.
                        StashHolder.stashItems(adapter.getItems());
                        new ListDetailDialog(SpeedyEditActivity.this, false, new ListDetailDialog.OnOrderSelectListener() {
                            @Override
                            public void onSelect(String pageId, String orderId) {
                                Intrinsics.checkNotNullParameter(pageId, "pageId");
                                Intrinsics.checkNotNullParameter(orderId, "orderId");
                                Collection items = adapter.getItems();
                                Intrinsics.checkNotNullExpressionValue(items, "mAdapter.items");
                                int size = items.size();
                                for (int index = 0; index < size; index++) {
                                    Object obj = adapter.getItems().get(index);
                                    if (obj instanceof EditTextItem) {
                                        EditTextItem editTextItem = (EditTextItem) obj;
                                        // Jumps to the first page row that matches both page id
                                        // and order id, scrolls it to the top and selects it
                                        // through onClick. If nothing matches, the list stays as
                                        // it is.
                                        if (TextUtils.equals(pageId, editTextItem.getPageInfo().getPageId())
                                                && TextUtils.equals(orderId, editTextItem.getPageInfo().getOrderId())) {
                                            linearLayoutManager.scrollToPositionWithOffset(index, 0);
                                            SpeedyEditActivity.this.onClick(index);
                                            return;
                                        }
                                    }
                                }
                            }
                        }, 0).show();
                        NBSActionInstrumentation.onClickEventExit();
                    }
                });
                SmartLayout smartLayout2 = this.smartLayout;
                if (smartLayout2 != null) {
                    smartLayout2.setListener(new SmartLayout.SelectListener() {
                        @Override
                        public void onResult(List<?> list, int mode, int count, boolean current) {
                            Intrinsics.checkNotNullParameter(list, "list");
                            showLoadingDialog();
                            ArrayList photos = new ArrayList();
                            for (Object item : list) {
                                if (item instanceof PhotoInfo) {
                                    photos.add(item);
                                }
                            }
                            // imgIndex is the selected page's image index. It stays 0 when the
                            // selection is out of range or is a title row.
                            int imgIndex = 0;
                            if (getSelectIndexBounds()) {
                                Object selected = adapter.getItem(presenter.getSelectIndex());
                                if (selected != null && selected instanceof EditTextItem) {
                                    imgIndex = ((EditTextItem) selected).getImgIndex();
                                }
                            }
                            // Mode 1 with current set auto-fills with the photos and count. Every
                            // other combination goes to autoApplyPhotos, which also gets imgIndex
                            // and mode.
                            if (mode == 1 && current) {
                                presenter.autoFillPhotos(photos, count);
                            } else {
                                presenter.autoApplyPhotos(photos, count, imgIndex, mode);
                            }
                        }

                        @Override
                        public void onClick(PhotoInfo photoInfo) {
                            Intrinsics.checkNotNullParameter(photoInfo, "photoInfo");
                            // A tap on a photo in the smart layout applies it with no album item,
                            // so ApplyPhotoTask uses group id -1.
                            applyPhotoToItem(photoInfo, null);
                        }
                    });
                    SelectPhotoLayout selectPhotoLayout = this.selectPhotoView;
                    if (selectPhotoLayout != null) {
                        selectPhotoLayout.setListener(new SelectPhotoLayout.PhotoSelectionListener() {
                            @Override
                            public void onPhotoSelected(PhotoInfo info, CheckAlbumItem item) {
                                applyPhotoToItem(info, item);
                            }

                            @Override
                            public void onBack() {
                                // The dialog is built once. Later calls reuse it and do not call
                                // setClassId again.
                                if (switchClassDialog == null) {
                                    switchClassDialog = new AlbumSelectDialog(SpeedyEditActivity.this, new AlbumSelectDialog.OnAlbumSelectListener() {
                                        @Override
                                        public void onClassChanged(String classId) {
                                            Intrinsics.checkNotNullParameter(classId, "classId");
                                            // Opens the class switch screen with request code 101;
                                            // its classId returns through onActivityResult.
                                            ARouter.getInstance().build("/biz/switchClass").withString("classId", classId)
                                                    .navigation(SpeedyEditActivity.this, 101);
                                        }

                                        @Override
                                        public void onItemSelected(CheckAlbumItem item, String name) {
                                            Intrinsics.checkNotNullParameter(item, "item");
                                            Intrinsics.checkNotNullParameter(name, "name");
                                            // Switches the photo picker to the chosen album and
                                            // its name.
                                            selectPhotoView.setAlbum(item, name);
                                        }
                                    });
                                    AlbumSelectDialog createdDialog = switchClassDialog;
                                    if (createdDialog != null) {
                                        createdDialog.setClassId(presenter.getMFilter(), false);
                                    }
                                }
                                AlbumSelectDialog dialog = switchClassDialog;
                                if (dialog != null) {
                                    dialog.show();
                                }
                            }

                            @Override
                            public void onPhotoDeselected(PhotoInfo photoInfo) {
                                Intrinsics.checkNotNullParameter(photoInfo, "photoInfo");
                                // The smart layout is shown and given the photo's time only when
                                // the selected row is a page that has an image. Otherwise a toast
                                // asks for such a page.
                                if (getSelectIndexBounds()) {
                                    Object selected = adapter.getItem(presenter.getSelectIndex());
                                    if (selected != null && selected instanceof EditTextItem && ((EditTextItem) selected).getHasImg()) {
                                        smartLayout.setVisibility(View.VISIBLE);
                                        smartLayout.onPhotoTimeChanged(photoInfo);
                                    } else {
                                        ToastHelper.getInstance().showShortToast(SpeedyEditActivity.this, R.string.select_page_with_photo);
                                    }
                                } else {
                                    ToastHelper.getInstance().showShortToast(SpeedyEditActivity.this, R.string.select_page_with_photo);
                                }
                            }
                        });
                        DragPreViewLayout dragPreViewLayout = this.dragPreView;
                        if (dragPreViewLayout != null) {
                            dragPreViewLayout.setOnCloseClickListener(new DragPreViewLayout.OnCloseClickListener() {
                                @Override
                                public void onCloseClick() {
                                    // Closing the floating preview shows again the preview button
                                    // that was hidden when it opened.
                                    tvPreView.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onOutsideClick() {
                                    // A tap outside the floating preview opens the full preview
                                    // screen for the selected page.
                                    onPreViewPage();
                                }
                            });
                            TextView textView3 = this.tvPreView;
                            if (textView3 != null) {
                                textView3.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public final void onClick(View view) {
                                        NBSActionInstrumentation.onClickEventEnter(view, this);
                                        // The button and the floating preview swap visibility;
                                        // onCloseClick swaps them back only for the button.
                                        tvPreView.setVisibility(View.GONE);
                                        dragPreView.setVisibility(View.VISIBLE);
                                        NBSActionInstrumentation.onClickEventExit();
                                    }
                                });
                                TextView textView4 = this.tvFill;
                                if (textView4 != null) {
                                    textView4.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public final void onClick(View view) {
                                            NBSActionInstrumentation.onClickEventEnter(view, this);
                                            showFillDialog();
                                            NBSActionInstrumentation.onClickEventExit();
                                        }
                                    });
                                    // The adapter is built here, after the listeners above. Those
                                    // listeners read it only when they fire, so it exists by then.
                                    this.adapter = new TypedItemList();
                                    TypedItemList itemList = this.adapter;
                                    if (itemList != null) {
                                        Class<EditTextItem> cls = EditTextItem.class;
                                        BasePresenter basePresenter = this.presenter;
                                        Intrinsics.checkNotNullExpressionValue(basePresenter, "mPresenter");
                                        // Page rows use SpeedEditAdapter with this activity as its
                                        // SpeedEditListener; title rows use SpeedEditTitleAdapter.
                                        // Both share the presenter.
                                        itemList.register(cls, new SpeedEditAdapter((SpeedEditPresenter) basePresenter, this));
                                        TypedItemList itemList2 = this.adapter;
                                        if (itemList2 != null) {
                                            Class<EditTitleItem> cls2 = EditTitleItem.class;
                                            BasePresenter basePresenter2 = this.presenter;
                                            Intrinsics.checkNotNullExpressionValue(basePresenter2, "mPresenter");
                                            itemList2.register(cls2, new SpeedEditTitleAdapter((SpeedEditPresenter) basePresenter2));
                                            this.linearLayoutManager = new LinearLayoutManager(this);
                                            RecyclerView recyclerView2 = this.recyclerView;
                                            if (recyclerView2 != null) {
                                                recyclerView2.setLayoutManager(this.linearLayoutManager);
                                                RecyclerView recyclerView3 = this.recyclerView;
                                                if (recyclerView3 != null) {
                                                    TypedItemList itemList3 = this.adapter;
                                                    if (itemList3 != null) {
                                                        recyclerView3.setAdapter(itemList3);
                                                        // Rows stashed by IntentFactory.createIntent are
                                                        // taken here. If there are any, the presenter loads
                                                        // them and loadSuccess or loadError closes the
                                                        // loading dialog. With none, the list stays empty.
                                                        ArrayList takeItems = StashHolder.takeItems();
                                                        if (takeItems != null && !takeItems.isEmpty()) {
                                                            showLoadingDialog();
                                                            ((SpeedEditPresenter) this.presenter).loadItems(takeItems);
                                                        }
                                                        ((SpeedEditPresenter) this.presenter).setEditing(getIntent().getIntExtra("type", 0) == 1);
                                                        // Launch type 1 turns editing on before
                                                        // switchEditMode below flips it. The order id
                                                        // becomes the presenter title, which loadSuccess
                                                        // matches against each page's order id. Missing
                                                        // extras become empty strings.
                                                        String orderId = getIntent().getStringExtra("order_id");
                                                        if (orderId == null) {
                                                            orderId = "";
                                                        }
                                                        ((SpeedEditPresenter) this.presenter).setTitle(orderId);
                                                        // A missing classId becomes an empty filter, which
                                                        // onBack later passes to the album dialog.
                                                        String classIdExtra = getIntent().getStringExtra("classId");
                                                        if (classIdExtra == null) {
                                                            classId = "";
                                                        } else {
                                                            classId = classIdExtra;
                                                        }
                                                        ((SpeedEditPresenter) this.presenter).setFilter(classId);
                                                        switchEditMode(((SpeedEditPresenter) this.presenter).getEditing());
                                                        int color = AppUtils.getColor(R.color.color_highlight);
                                                        SpannableString spannableString = new SpannableString(AppUtils.getString(R.string.speedy_edit_none_photo));
                                                        // Colours the fill prompt from its sixth character
                                                        // to the end with color_highlight. The prompt string
                                                        // must have at least five characters or setSpan
                                                        // throws.
                                                        spannableString.setSpan(new ForegroundColorSpan(color), 5, spannableString.length(), 0);
                                                        TextView textView5 = this.tvFill;
                                                        if (textView5 != null) {
                                                            textView5.setText(spannableString);
                                                            return;
                                                        } else {
                                                            Intrinsics.throwUninitializedPropertyAccessException("mTvFill");
                                                            throw null;
                                                        }
                                                    } else {
                                                        Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                                                        throw null;
                                                    }
                                                } else {
                                                    Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
                                                    throw null;
                                                }
                                            } else {
                                                Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
                                                throw null;
                                            }
                                        } else {
                                            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                                            throw null;
                                        }
                                    } else {
                                        Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                                        throw null;
                                    }
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("mTvFill");
                                    throw null;
                                }
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("mTvPreView");
                                throw null;
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("mDragPreView");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mSelectPhotoView");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mSmartLayout");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mTvTheme");
                throw null;
            }
        }
    }

    /**
     * Sets the layout and finds the seven content views that onInitView wires. A missing id fails
     * the not-null check here.
     */
    @Override
    protected void onInitData(Bundle bundle) {
        super.onInitData(bundle);
        setContentView(R.layout.layout_speedy_edit);
        View recyclerViewView = findViewById(R.id.recycler_view);
        Intrinsics.checkNotNullExpressionValue(recyclerViewView, "findViewById(R.id.recycler_view)");
        this.recyclerView = (RecyclerView) recyclerViewView;
        View selectPhotoViewView = findViewById(R.id.select_photo);
        Intrinsics.checkNotNullExpressionValue(selectPhotoViewView, "findViewById(R.id.select_photo)");
        this.selectPhotoView = (SelectPhotoLayout) selectPhotoViewView;
        View themeView = findViewById(R.id.tv_theme);
        Intrinsics.checkNotNullExpressionValue(themeView, "findViewById(R.id.tv_theme)");
        this.tvTheme = (TextView) themeView;
        View smartView = findViewById(R.id.smart);
        Intrinsics.checkNotNullExpressionValue(smartView, "findViewById(R.id.smart)");
        this.smartLayout = (SmartLayout) smartView;
        View dragPreviewView = findViewById(R.id.drag_preview);
        Intrinsics.checkNotNullExpressionValue(dragPreviewView, "findViewById(R.id.drag_preview)");
        this.dragPreView = (DragPreViewLayout) dragPreviewView;
        View previewView = findViewById(R.id.tv_preview);
        Intrinsics.checkNotNullExpressionValue(previewView, "findViewById(R.id.tv_preview)");
        this.tvPreView = (TextView) previewView;
        View fillView = findViewById(R.id.tv_fill);
        Intrinsics.checkNotNullExpressionValue(fillView, "findViewById(R.id.tv_fill)");
        this.tvFill = (TextView) fillView;
    }

    /**
     * True only when 0 <= selected index < row count. With 3 rows, for example, index -1 and index
     * 3 both give false and index 2 gives true. It throws if the adapter is not built.
     */
    public final boolean getSelectIndexBounds() {
        if (((SpeedEditPresenter) this.presenter).getSelectIndex() >= 0) {
            int selectIndex = ((SpeedEditPresenter) this.presenter).getSelectIndex();
            TypedItemList itemList = this.adapter;
            if (itemList != null) {
                return selectIndex < itemList.getItems().size();
            }
            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            throw null;
        }
        return false;
    }

    /**
     * Closes the loading dialog and reports the failure; rows already in the list are kept.
     */
    @Override
    public void loadError() {
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortToast(this, R.string.load_failed);
    }

    /**
     * Replaces all title and page rows with the list. It then selects the first page whose order
     * id equals the presenter title and that has no image slots (imgCount <= 0) or already has an
     * image. For example, rows [title, page A with imgCount 2 and no image, page A with imgCount
     * 0] and title A select index 2. notifyDataSetChanged runs whether or not a page matched.
     */
    @Override
    public void loadSuccess(List<Object> list) {
        Intrinsics.checkNotNullParameter(list, "infos");
        dismissLoadingDialog();
        TypedItemList itemList = this.adapter;
        if (itemList != null) {
            // Both row kinds are removed before appending, so a reload does not duplicate rows.
            itemList.removeInstances(EditTitleItem.class);
            TypedItemList itemList2 = this.adapter;
            if (itemList2 != null) {
                itemList2.removeInstances(EditTextItem.class);
                TypedItemList itemList3 = this.adapter;
                if (itemList3 != null) {
                    itemList3.appendAll(list);
                    int size = list.size();
                    int index = 0;
                    while (true) {
                        if (index >= size) {
                            break;
                        }
                        Object item = list.get(index);
                        if (!(item instanceof EditTextItem)) {
                            index++;
                            continue;
                        } else {
                            EditTextItem editTextItem = (EditTextItem) item;
                            if (TextUtils.equals(editTextItem.getOrderId(), ((SpeedEditPresenter) this.presenter).getTitle())) {
                                // A page with image slots but no image is passed over and the
                                // search continues with later rows.
                                if (editTextItem.getImgCount() <= 0 || editTextItem.getHasImg()) {
                                    ((SpeedEditPresenter) this.presenter).setMode(index);
                                    LinearLayoutManager linearLayoutManager2 = this.linearLayoutManager;
                                    if (linearLayoutManager2 != null) {
                                        linearLayoutManager2.scrollToPositionWithOffset(index, 0);
                                        AccountStorage accountStorage = DataCenter.getAccountStorage();
                                        if (accountStorage != null) {
                                            AccountInfo account = accountStorage.getAccount();
                                            // For accounts of type 3, the picker is filtered to
                                            // the user id of the first type 1 element.
                                            if (account != null && account.getType() == 3) {
                                                Iterator<ElementRelationInfo> it = editTextItem.getElementRelationInfos().iterator();
                                                while (true) {
                                                    if (it.hasNext()) {
                                                        ElementRelationInfo elementRelationInfo = it.next();
                                                        if (elementRelationInfo.getType() == 1) {
                                                            SelectPhotoLayout selectPhotoLayout = this.selectPhotoView;
                                                            if (selectPhotoLayout != null) {
                                                                selectPhotoLayout.setFilter(elementRelationInfo.getUserId());
                                                                break;
                                                            } else {
                                                                Intrinsics.throwUninitializedPropertyAccessException("mSelectPhotoView");
                                                                throw null;
                                                            }
                                                        }
                                                    } else {
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        Iterator<ElementRelationInfo> it2 = editTextItem.getElementRelationInfos().iterator();
                                        while (true) {
                                            if (it2.hasNext()) {
                                                ElementRelationInfo next = it2.next();
                                                // Only the first full-type element sets the picker
                                                // item and the smart layout filter, both scaled by
                                                // the presenter's scale and the latter also given
                                                // the page's image count.
                                                if (next.isFullType()) {
                                                    SelectPhotoLayout selectPhotoLayout2 = this.selectPhotoView;
                                                    if (selectPhotoLayout2 != null) {
                                                        selectPhotoLayout2.updateItem(next, ((SpeedEditPresenter) this.presenter).getScale());
                                                        SmartLayout smartLayout2 = this.smartLayout;
                                                        if (smartLayout2 != null) {
                                                            smartLayout2.updateFilter(next, ((SpeedEditPresenter) this.presenter).getScale(), editTextItem.getImgCount());
                                                            break;
                                                        } else {
                                                            Intrinsics.throwUninitializedPropertyAccessException("mSmartLayout");
                                                            throw null;
                                                        }
                                                    } else {
                                                        Intrinsics.throwUninitializedPropertyAccessException("mSelectPhotoView");
                                                        throw null;
                                                    }
                                                }
                                            } else {
                                                break;
                                            }
                                        }
                                        // updateSuccess redraws the visible rows and the floating
                                        // preview for the newly selected page. The search then
                                        // stops at this first match.
                                        updateSuccess(editTextItem.getPageInfo());
                                        break;
                                    } else {
                                        Intrinsics.throwUninitializedPropertyAccessException("linearLayoutManager");
                                        throw null;
                                    }
                                }
                            }
                        }
                        index++;
                    }
                    TypedItemList itemList4 = this.adapter;
                    if (itemList4 != null) {
                        itemList4.notifyDataSetChanged();
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            throw null;
        }
    }

    /**
     * Results without data are ignored, whatever the result code. Code 101 hands the returned
     * classId to the album dialog if it was created. Code 102 carries a page diff back from the
     * preview screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (intent != null) {
            if (requestCode == 101) {
                String classId = intent.getStringExtra("classId");
                if (classId != null) {
                    AlbumSelectDialog albumSelectDialog = this.switchClassDialog;
                    if (albumSelectDialog != null) {
                        albumSelectDialog.setClassId(classId, true);
                    }
                }
            } else if (requestCode == 102) {
                String diff = intent.getStringExtra("diff");
                int selectIndex = ((SpeedEditPresenter) this.presenter).getSelectIndex();
                int index = 0;
                // A missing or empty diff, or a selection out of range, changes nothing.
                if (diff == null || diff.length() == 0) {
                    return;
                }
                if (selectIndex >= 0) {
                    TypedItemList itemList = this.adapter;
                    if (itemList == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                        throw null;
                    } else if (selectIndex < itemList.getItems().size()) {
                        TypedItemList itemList2 = this.adapter;
                        if (itemList2 != null) {
                            Object item = itemList2.getItem(selectIndex);
                            boolean isEditTextItem = item instanceof EditTextItem;
                            // The selected page takes the diff, is redrawn with payload 1 and has
                            // its page info saved through the presenter.
                            if (isEditTextItem) {
                                EditTextItem editTextItem = (EditTextItem) item;
                                editTextItem.getPageInfo().setDiff(diff);
                                TypedItemList itemList3 = this.adapter;
                                if (itemList3 != null) {
                                    itemList3.notifyItemChanged(selectIndex, 1);
                                    ((SpeedEditPresenter) this.presenter).savePageInfo(editTextItem.getPageInfo());
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                                    throw null;
                                }
                            }
                            TypedItemList itemList4 = this.adapter;
                            if (itemList4 != null) {
                                Iterable items = itemList4.getItems();
                                Intrinsics.checkNotNullExpressionValue(items, "mAdapter.items");
                                // Every page row that shares album, order, sheet, user and page id
                                // with the selected page is redrawn with payload 1, the selected
                                // row included again. When the selection is a title row, nothing
                                // is redrawn here.
                                for (Object next : items) {
                                    int nextIndex = index + 1;
                                    // The index can only turn negative through integer overflow,
                                    // which throwIndexOverflow reports.
                                    if (index < 0) {
                                        CollectionsKt.throwIndexOverflow();
                                        throw null;
                                    }
                                    if (isEditTextItem && (next instanceof EditTextItem)) {
                                        EditTextItem editTextItem2 = (EditTextItem) item;
                                        String albumId = editTextItem2.getAlbumId();
                                        EditTextItem editTextItem3 = (EditTextItem) next;
                                        if (Intrinsics.areEqual(albumId, editTextItem3.getAlbumId()) && Intrinsics.areEqual(editTextItem2.getOrderId(), editTextItem3.getOrderId()) && Intrinsics.areEqual(editTextItem2.getSheetId(), editTextItem3.getSheetId()) && Intrinsics.areEqual(editTextItem2.getUserId(), editTextItem3.getUserId()) && Intrinsics.areEqual(editTextItem2.getPageInfo().getPageId(), editTextItem3.getPageInfo().getPageId())) {
                                            TypedItemList itemList5 = this.adapter;
                                            if (itemList5 != null) {
                                                itemList5.notifyItemChanged(index, 1);
                                            } else {
                                                Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                                                throw null;
                                            }
                                        }
                                    }
                                    index = nextIndex;
                                }
                                return;
                            }
                            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                            throw null;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                        throw null;
                    }
                }
            }
        }
    }

    /**
     * Tapping the row that is already selected does nothing. Otherwise the presenter moves to
     * position. If that is in range and is a page, the floating preview, picker filter, smart
     * layout person and filters follow it. The old and new rows then get payload 0 so their
     * selection marks redraw.
     */
    @Override
    public void onClick(int position) {
        if (position != ((SpeedEditPresenter) this.presenter).getSelectIndex()) {
            int previousIndex = ((SpeedEditPresenter) this.presenter).getSelectIndex();
            ((SpeedEditPresenter) this.presenter).setMode(position);
            if (getSelectIndexBounds()) {
                TypedItemList itemList = this.adapter;
                if (itemList != null) {
                    Object obj = itemList.getItems().get(((SpeedEditPresenter) this.presenter).getSelectIndex());
                    if (obj instanceof EditTextItem) {
                        DragPreViewLayout dragPreViewLayout = this.dragPreView;
                        if (dragPreViewLayout != null) {
                            EditTextItem editTextItem = (EditTextItem) obj;
                            dragPreViewLayout.showPreview(editTextItem.getOrderId(), editTextItem.getAlbumId(), editTextItem.getSheetId(), editTextItem.getPageInfo(), editTextItem.getUserId());
                            Iterator<ElementRelationInfo> it = editTextItem.getElementRelationInfos().iterator();
                            while (true) {
                                if (!it.hasNext()) {
                                    break;
                                }
                                ElementRelationInfo elementRelationInfo = it.next();
                                // The picker is filtered by the user id of the first type 1
                                // element only; a page without one keeps the previous filter.
                                if (elementRelationInfo.getType() == 1) {
                                    SelectPhotoLayout selectPhotoLayout = this.selectPhotoView;
                                    if (selectPhotoLayout != null) {
                                        selectPhotoLayout.setFilter(elementRelationInfo.getUserId());
                                        break;
                                    } else {
                                        Intrinsics.throwUninitializedPropertyAccessException("mSelectPhotoView");
                                        throw null;
                                    }
                                } else {
                                    continue;
                                }
                            }
                            SmartLayout smartLayout2 = this.smartLayout;
                            if (smartLayout2 != null) {
                                smartLayout2.onPersonChosen(editTextItem.getUserId(), String.valueOf(editTextItem.getUserName()));
                                Iterator<ElementRelationInfo> it2 = editTextItem.getElementRelationInfos().iterator();
                                while (true) {
                                    if (it2.hasNext()) {
                                        ElementRelationInfo next = it2.next();
                                        // As in loadSuccess, only the first full-type element
                                        // updates the picker item and smart layout filter.
                                        if (next.isFullType()) {
                                            SelectPhotoLayout selectPhotoLayout2 = this.selectPhotoView;
                                            if (selectPhotoLayout2 != null) {
                                                selectPhotoLayout2.updateItem(next, ((SpeedEditPresenter) this.presenter).getScale());
                                                SmartLayout smartLayout3 = this.smartLayout;
                                                if (smartLayout3 != null) {
                                                    smartLayout3.updateFilter(next, ((SpeedEditPresenter) this.presenter).getScale(), editTextItem.getImgCount());
                                                    break;
                                                } else {
                                                    Intrinsics.throwUninitializedPropertyAccessException("mSmartLayout");
                                                    throw null;
                                                }
                                            } else {
                                                Intrinsics.throwUninitializedPropertyAccessException("mSelectPhotoView");
                                                throw null;
                                            }
                                        }
                                    } else {
                                        break;
                                    }
                                }
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("mSmartLayout");
                                throw null;
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("mDragPreView");
                            throw null;
                        }
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                    throw null;
                }
            }
            TypedItemList itemList2 = this.adapter;
            if (itemList2 != null) {
                // previousIndex is read before setMode, so it is the row that was selected before
                // this tap.
                itemList2.notifyItemChanged(previousIndex, 0);
                TypedItemList itemList3 = this.adapter;
                if (itemList3 != null) {
                    itemList3.notifyItemChanged(((SpeedEditPresenter) this.presenter).getSelectIndex(), 0);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                throw null;
            }
        }
    }

    /**
     * Opens a date picker for one element of the row at position, using the element type given.
     * Retain clears that element with an empty value. A chosen date is formatted with the
     * element's format. Both save with payload 2, and a birthday (type 107) date also sends
     * payload 5.
     */
    @Override
    public void onClickDate(final int position, final String childElementId, int type) {
        Intrinsics.checkNotNullParameter(childElementId, "childElementId");
        new TimePickerDialog(this, type, new TimePickerDialog.OnDateSelectListener() {
            @Override
            public void onRetain() {
                // Positions outside the rows are ignored; the row is selected before its elements
                // are read.
                if (position >= 0 && position < adapter.getItems().size()) {
                    presenter.setMode(position);
                    Object item = adapter.getItem(position);
                    if (item instanceof EditTextItem) {
                        HashMap<String, AlbumResourceItem> map = new HashMap<>();
                        EditTextItem editTextItem = (EditTextItem) item;
                        for (ElementRelationInfo info : editTextItem.getElementRelationInfos()) {
                            // Only the first element with this child id goes into the map. If none
                            // matches, the empty map still re-encodes and saves the page.
                            if (Intrinsics.areEqual(info.getChildElementId(), childElementId)) {
                                map.put(info.getChildElementId(), new AlbumResourceItem(info.getChildElementId(), info.isFullType(), "", null, 0, 24, null));
                                break;
                            }
                        }
                        saveElements(editTextItem, map, position, 2, false);
                    }
                }
            }

            @Override
            public void onDateSelected(Date date) {
                // A null date closes the picker without saving.
                if (date == null) {
                    return;
                }
                if (position >= 0 && position < adapter.getItems().size()) {
                    presenter.setMode(position);
                    Object item = adapter.getItem(position);
                    if (item instanceof EditTextItem) {
                        HashMap<String, AlbumResourceItem> map = new HashMap<>();
                        EditTextItem editTextItem = (EditTextItem) item;
                        boolean isBirthday = false;
                        for (ElementRelationInfo info : editTextItem.getElementRelationInfos()) {
                            if (Intrinsics.areEqual(info.getChildElementId(), childElementId)) {
                                // isBirthday reflects the element with childElementId only; other
                                // type 107 elements do not set it.
                                isBirthday = info.getType() == 107;
                                map.put(info.getChildElementId(), new AlbumResourceItem(info.getChildElementId(), info.isFullType(), DateUtils2.formatDateOrDefault(date.getTime(), info.getFormat()), null, 0, 24, null));
                                break;
                            }
                        }
                        if (isBirthday) {
                            // Fill the still empty labels derived from the birthday
                            for (ElementRelationInfo info : editTextItem.getElementRelationInfos()) {
                                int elementType = info.getType();
                                // Only types 106, 108 and 109 are derived: age, zodiac and Chinese
                                // zodiac from the same date.
                                if (elementType != 106 && elementType != 108 && elementType != 109) {
                                    continue;
                                }
                                String md5 = info.getMd5();
                                // Labels that already have text keep it. Only empty ones are
                                // filled, and an empty derived text is not added.
                                if (md5 == null || md5.length() == 0) {
                                    String text;
                                    if (elementType == 106) {
                                        text = Zodiac.companion.getAge(date);
                                    } else if (elementType == 108) {
                                        text = Zodiac.companion.getZodiac(date);
                                    } else {
                                        text = Zodiac.companion.getChineseZodiac(date);
                                    }
                                    if (text.length() > 0) {
                                        map.put(info.getChildElementId(), new AlbumResourceItem(info.getChildElementId(), info.isFullType(), text, null, 0, 24, null));
                                    }
                                }
                            }
                        }
                        // notifyLinked is true only for birthdays, since derived labels in the
                        // same row may have changed too.
                        saveElements(editTextItem, map, position, 2, isBirthday);
                    }
                }
            }
        }).show();
    }

    /**
     * Saves the picked option text into the element with childElementId. When that element is an
     * age (type 106), it also fills an empty birthday (type 107) derived from the age. Unlike
     * onClickDate, the range check uses the presenter's selected index after setMode, while the
     * row itself is fetched by position.
     */
    @Override
    public void onClickZodiacAge(final int position, final String childElementId, int type) {
        Intrinsics.checkNotNullParameter(childElementId, "childElementId");
        new OptionPickerDialog(this, type, new OptionPickerDialog.OnOptionSelectListener() {
            @Override
            public void onSelect(String text) {
                Intrinsics.checkNotNullParameter(text, "text");
                presenter.setMode(position);
                if (getSelectIndexBounds()) {
                    Object item = adapter.getItem(position);
                    if (item instanceof EditTextItem) {
                        HashMap<String, AlbumResourceItem> map = new HashMap<>();
                        EditTextItem editTextItem = (EditTextItem) item;
                        boolean isAge = false;
                        for (ElementRelationInfo info : editTextItem.getElementRelationInfos()) {
                            if (!Intrinsics.areEqual(info.getChildElementId(), childElementId)) {
                                continue;
                            }
                            // isAge reflects the matched element only; if no element matches, the
                            // map stays empty and no birthday is derived.
                            isAge = info.getType() == 106;
                            map.put(info.getChildElementId(), new AlbumResourceItem(info.getChildElementId(), info.isFullType(), text, null, 0, 24, null));
                            break;
                        }
                        if (isAge) {
                            // Derive an empty birthday label from the picked age
                            for (ElementRelationInfo info : editTextItem.getElementRelationInfos()) {
                                if (info.getType() != 107) {
                                    continue;
                                }
                                String md5 = info.getMd5();
                                if (md5 == null || md5.length() == 0) {
                                    String ageSuffix = AppUtils.getString(R.string.str_replace_age);
                                    Intrinsics.checkNotNullExpressionValue(ageSuffix, "AppUtils.getString(R.string.str_replace_age)");
                                    // Only text that contains the str_replace_age string is
                                    // parsed. What remains after removing it must be a whole
                                    // number; otherwise the error is logged and no birthday is
                                    // added.
                                    if (StringsKt.contains(text, ageSuffix, false)) {
                                        try {
                                            String suffix = AppUtils.getString(R.string.str_replace_age);
                                            Intrinsics.checkNotNullExpressionValue(suffix, "AppUtils.getString(R.string.str_replace_age)");
                                            int age = Integer.parseInt(StringsKt.replace(text, suffix, "", false));
                                            Calendar date = Calendar.getInstance();
                                            // The birthday is set to 1 January of the current year
                                            // minus the age. For
                                            // example, age 5 in year Y gives January 1 of Y−5.
                                            date.set(Calendar.getInstance().get(Calendar.YEAR) - age, Calendar.JANUARY, 1);
                                            Date time = date.getTime();
                                            String value = DateUtils2.formatDateOrDefault(time.getTime(), info.getFormat());
                                            map.put(info.getChildElementId(), new AlbumResourceItem(info.getChildElementId(), info.isFullType(), value, null, 0, 24, null));
                                        } catch (Exception e) {
                                            Logger.e(TAG, text + " toInt error");
                                        }
                                    }
                                }
                            }
                        }
                        // Saves with payload 2 and no linked redraw, even when a birthday was
                        // derived.
                        saveElements(editTextItem, map, position, 2, false);
                    }
                }
            }
        }).show();
    }

    /**
     * Finishes at once when AlbumDatabaseManager reports album relations not ready. The create
     * trace is closed on both paths.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        NBSTraceEngine.startTracing(SpeedyEditActivity.class.getName());
        super.onCreate(bundle);
        if (!AlbumDatabaseManager.INSTANCE.isAlbumRelationReady()) {
            finish();
            NBSAppInstrumentation.activityCreateEndIns();
            return;
        }
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Opens the text input dialog for one element. Confirmed text replaces that element's value
     * and is saved with payload 5. Each call replaces the stored dialog, and bindElementInfo runs
     * after show.
     */
    @Override
    public void onEdit(final int position, final ElementRelationInfo elementRelationInfo) {
        Intrinsics.checkNotNullParameter(elementRelationInfo, "elementRelationInfo");
        this.editTextDialog = new AudioInputDialog(this, new AudioInputDialog.OnTextConfirmListener() {
            @Override
            public void onTextConfirmed(String content) {
                Intrinsics.checkNotNullParameter(content, "content");
                // Positions outside the rows are ignored; the row is selected before the text is
                // saved.
                if (position >= 0 && position < adapter.getItems().size()) {
                    presenter.setMode(position);
                    Object item = adapter.getItem(position);
                    if (item instanceof EditTextItem) {
                        HashMap<String, AlbumResourceItem> map = new HashMap<>();
                        EditTextItem editTextItem = (EditTextItem) item;
                        for (ElementRelationInfo info : editTextItem.getElementRelationInfos()) {
                            // The child id comes from the element passed to onEdit, matched
                            // against the current row's elements, so a changed row without that id
                            // saves an empty map.
                            if (TextUtils.equals(elementRelationInfo.getChildElementId(), info.getChildElementId())) {
                                map.put(info.getChildElementId(), new AlbumResourceItem(info.getChildElementId(), info.isFullType(), content, null, 0, 24, null));
                                break;
                            }
                        }
                        saveElements(editTextItem, map, position, 5, false);
                    }
                }
            }
        });
        AudioInputDialog audioInputDialog = this.editTextDialog;
        if (audioInputDialog != null) {
            audioInputDialog.show();
            AudioInputDialog audioInputDialog2 = this.editTextDialog;
            if (audioInputDialog2 != null) {
                audioInputDialog2.bindElementInfo(elementRelationInfo);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mEditTextDialog");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mEditTextDialog");
            throw null;
        }
    }

    /**
     * Realtime is set while the screen is paused and cleared again in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ((SpeedEditPresenter) this.presenter).setRealtime(true);
    }

    /**
     * Opens the full preview for the selected page, passing its order, sheet, album, user and page
     * id and the page width and height, under request code 102. The edited diff comes back in
     * onActivityResult. An out-of-range selection or a title row does nothing.
     */
    public final void onPreViewPage() {
        if (((SpeedEditPresenter) this.presenter).getSelectIndex() >= 0) {
            int selectIndex = ((SpeedEditPresenter) this.presenter).getSelectIndex();
            TypedItemList itemList = this.adapter;
            if (itemList != null) {
                if (selectIndex < itemList.getItems().size()) {
                    TypedItemList itemList2 = this.adapter;
                    if (itemList2 != null) {
                        Object item = itemList2.getItem(((SpeedEditPresenter) this.presenter).getSelectIndex());
                        if (item instanceof EditTextItem) {
                            LQEffectViewActivity.IntentFactory intentFactory = LQEffectViewActivity.Companion;
                            EditTextItem editTextItem = (EditTextItem) item;
                            Intent buildIntent = intentFactory.buildIntent(this, editTextItem.getOrderId(), editTextItem.getSheetId(), editTextItem.getAlbumId(), editTextItem.getUserId(), editTextItem.getPageInfo().getPageId(), editTextItem.getPageInfo().getWidth(), editTextItem.getPageInfo().getHeight());
                            startActivityForResult(buildIntent, 102);
                            return;
                        }
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                throw null;
            }
        }
    }

    /**
     * Copies an element's new state into the matching row. It finds the first page with the same
     * order id and page id, then the first element there with the same element id and child
     * element id. That element takes md5, path, local size and the edited flag, and the row is
     * selected. The search stops at the first matching page even if no element in it matched.
     */
    @Override
    public void onProgressChanged(ElementRelationInfo elementRelationInfo) {
        Intrinsics.checkNotNullParameter(elementRelationInfo, "info");
        TypedItemList itemList = this.adapter;
        if (itemList != null) {
            Collection items = itemList.getItems();
            Intrinsics.checkNotNullExpressionValue(items, "mAdapter.items");
            int index = 0;
            int size = items.size();
            int position = 0;
            while (true) {
                if (position >= size) {
                    break;
                }
                TypedItemList itemList2 = this.adapter;
                if (itemList2 != null) {
                    Object obj = itemList2.getItems().get(position);
                    if (obj instanceof EditTextItem) {
                        if (TextUtils.equals(elementRelationInfo.getOrderId(), ((EditTextItem) obj).getOrderId()) && TextUtils.equals(elementRelationInfo.getPageId(), ((EditTextItem) obj).getPageInfo().getPageId())) {
                            int elementCount = ((EditTextItem) obj).getElementRelationInfos().size();
                            int elementIndex = 0;
                            while (true) {
                                if (elementIndex >= elementCount) {
                                    break;
                                }
                                // The holder keeps this element reachable from the UI runnable
                                // after the loop has moved on.
                                final Ref.ObjectRef elementRef = new Ref.ObjectRef();
                                elementRef.element = ((EditTextItem) obj).getElementRelationInfos().get(elementIndex);
                                if (TextUtils.equals(elementRelationInfo.getElementId(), ((ElementRelationInfo) elementRef.element).getElementId()) && TextUtils.equals(elementRelationInfo.getChildElementId(), ((ElementRelationInfo) elementRef.element).getChildElementId())) {
                                    ((ElementRelationInfo) elementRef.element).setMd5(elementRelationInfo.getMd5());
                                    ((ElementRelationInfo) elementRef.element).setPath(elementRelationInfo.getPath());
                                    ((ElementRelationInfo) elementRef.element).setLocalWidth(elementRelationInfo.getLocalWidth());
                                    ((ElementRelationInfo) elementRef.element).setLocalHeight(elementRelationInfo.getLocalHeight());
                                    ((ElementRelationInfo) elementRef.element).setEdited(elementRelationInfo.getEdited());
                                    ((SpeedEditPresenter) this.presenter).setMode(position);
                                    final int changedPosition = position;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // Full-type changes redraw with payload 1; others
                                            // redraw with payloads 5 and 2.
                                            if (((ElementRelationInfo) elementRef.element).isFullType()) {
                                                adapter.notifyItemChanged(changedPosition, Integer.valueOf(1));
                                            } else {
                                                adapter.notifyItemChanged(changedPosition, Integer.valueOf(5));
                                                adapter.notifyItemChanged(changedPosition, Integer.valueOf(2));
                                            }
                                        }
                                    });
                                    break;
                                } else {
                                    elementIndex++;
                                }
                            }
                            break;
                        }
                    }
                    position++;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                    throw null;
                }
            }
            TypedItemList itemList3 = this.adapter;
            if (itemList3 != null) {
                Collection allItems = itemList3.getItems();
                Intrinsics.checkNotNullExpressionValue(allItems, "mAdapter.items");
                int count = allItems.size();
                // Every row, title or page, is posted payload 0, one runnable per row, after any
                // element redraw posted above.
                while (index < count) {
                    final int changedPosition = index;
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            adapter.notifyItemChanged(changedPosition, Integer.valueOf(0));
                        }
                    });
                    index++;
                }
                return;
            }
            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
        throw null;
    }

    /**
     * Starts the resume trace, clears realtime mode set in onPause and ends the trace.
     */
    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(SpeedyEditActivity.class.getName());
        super.onResume();
        ((SpeedEditPresenter) this.presenter).setRealtime(false);
        NBSAppInstrumentation.activityResumeEndIns();
    }

    /**
     * Ends the presenter's busy state and closes the loading dialog. On failure it only shows a
     * toast and redraws nothing. On success every page row is redrawn with payloads 5 and 2, and
     * the floating preview is drawn for the selected page.
     */
    @Override
    public void setResourceSuccess(boolean success) {
        ((SpeedEditPresenter) this.presenter).setBusy(false);
        dismissLoadingDialog();
        if (!success) {
            ToastHelper.getInstance().showShortToast(this, R.string.set_resource_failed);
            return;
        }
        TypedItemList itemList = this.adapter;
        if (itemList != null) {
            Collection items = itemList.getItems();
            Intrinsics.checkNotNullExpressionValue(items, "mAdapter.items");
            int size = items.size();
            for (int index = 0; index < size; index++) {
                TypedItemList itemList2 = this.adapter;
                if (itemList2 != null) {
                    Object obj = itemList2.getItems().get(index);
                    if (obj instanceof EditTextItem) {
                        if (index == ((SpeedEditPresenter) this.presenter).getSelectIndex()) {
                            DragPreViewLayout dragPreViewLayout = this.dragPreView;
                            if (dragPreViewLayout != null) {
                                EditTextItem editTextItem = (EditTextItem) obj;
                                dragPreViewLayout.showPreview(editTextItem.getOrderId(), editTextItem.getAlbumId(), editTextItem.getSheetId(), editTextItem.getPageInfo(), editTextItem.getUserId());
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("mDragPreView");
                                throw null;
                            }
                        }
                        TypedItemList itemList3 = this.adapter;
                        if (itemList3 != null) {
                            itemList3.notifyItemChanged(index, 5);
                            TypedItemList itemList4 = this.adapter;
                            if (itemList4 != null) {
                                itemList4.notifyItemChanged(index, 2);
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                                throw null;
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                            throw null;
                        }
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                    throw null;
                }
            }
            // The success toast comes after every row has been notified.
            ToastHelper.getInstance().showShortToast(this, R.string.set_resource_success);
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
        throw null;
    }

    /**
     * A null page info does nothing. Otherwise, payload 0 goes only to rows whose index lies
     * between linearLayoutManager.findFirstVisibleItemPosition() and
     * findLastVisibleItemPosition() inclusive. The preview is redrawn for the selected
     * EditTextItem whichever page was passed in.
     */
    @Override
    public void updateSuccess(PageRelationInfo pageRelationInfo) {
        if (pageRelationInfo != null) {
            TypedItemList itemList = this.adapter;
            if (itemList != null) {
                Collection items = itemList.getItems();
                Intrinsics.checkNotNullExpressionValue(items, "mAdapter.items");
                int size = items.size();
                int index = 0;
                while (index < size) {
                    TypedItemList itemList2 = this.adapter;
                    if (itemList2 != null) {
                        Object obj = itemList2.getItems().get(index);
                        LinearLayoutManager linearLayoutManager2 = this.linearLayoutManager;
                        if (linearLayoutManager2 != null) {
                            // The visible range is read from the layout manager on each pass. When
                            // nothing is laid out, both ends are RecyclerView.NO_POSITION (-1), so
                            // no row gets payload 0.
                            if (index >= linearLayoutManager2.findFirstVisibleItemPosition()) {
                                LinearLayoutManager linearLayoutManager3 = this.linearLayoutManager;
                                if (linearLayoutManager3 == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("linearLayoutManager");
                                    throw null;
                                } else if (index <= linearLayoutManager3.findLastVisibleItemPosition()) {
                                    TypedItemList itemList3 = this.adapter;
                                    if (itemList3 != null) {
                                        itemList3.notifyItemChanged(index, 0);
                                    } else {
                                        Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                                        throw null;
                                    }
                                }
                            }
                            if ((obj instanceof EditTextItem) && index == ((SpeedEditPresenter) this.presenter).getSelectIndex()) {
                                DragPreViewLayout dragPreViewLayout = this.dragPreView;
                                if (dragPreViewLayout != null) {
                                    EditTextItem editTextItem = (EditTextItem) obj;
                                    dragPreViewLayout.showPreview(editTextItem.getOrderId(), editTextItem.getAlbumId(), editTextItem.getSheetId(), editTextItem.getPageInfo(), editTextItem.getUserId());
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("mDragPreView");
                                    throw null;
                                }
                            }
                            index++;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("linearLayoutManager");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                        throw null;
                    }
                }
                return;
            }
            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            throw null;
        }
    }

    /**
     * Static entry point for callers. Building the intent also puts the list into StashHolder.
     */
    public static final Intent newIntent(Context context, List<?> list, int type, String orderId, String classId) {
        return Companion.createIntent(context, list, type, orderId, classId);
    }

    /**
     * Reports the key to the NBS agent and keeps the default handling and its result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, SpeedyEditActivity.class.getName());
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Wraps the default restart in the agent's begin and end calls.
     */
    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(SpeedyEditActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    /**
     * Tells the agent the activity started, then ends the start trace after the default handling.
     */
    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(SpeedyEditActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    /**
     * Tells the agent the activity stopped before the default handling.
     */
    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(SpeedyEditActivity.class.getName());
        super.onStop();
    }

    public static final class IntentFactory {
        private IntentFactory() {
        }

        /**
         * The list goes into StashHolder rather than the intent, and onInitView takes it from
         * there. Type 1 starts in editing mode, order_id chooses the starting page in loadSuccess,
         * and classId seeds the picker filter. All four object arguments must be non-null.
         */
        public final Intent createIntent(Context context, List<?> list, int type, String orderId, String classId) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(list, "list");
            Intrinsics.checkNotNullParameter(orderId, "orderId");
            Intrinsics.checkNotNullParameter(classId, "classId");
            StashHolder.stashItems(list);
            Intent intent = new Intent(context, SpeedyEditActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("order_id", orderId);
            intent.putExtra("classId", classId);
            return intent;
        }

        /**
         * The Companion field passes null here.
         */
        public IntentFactory(DefaultConstructorMarker marker) {
            this();
        }
    }
}
