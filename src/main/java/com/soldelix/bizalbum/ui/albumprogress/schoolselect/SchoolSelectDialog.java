/*
 * Bottom dialog that lists schools from local account storage for single selection, with a letter
 * side bar that jumps to the first school of each letter. Loading reads the stored entities on an
 * io thread; the results are then sorted, handed to the adapter and turned into side bar letters
 * on the main thread. The refresh view fetches schools from the server on a background thread,
 * records relations and entity info, then reloads from local storage. Confirm passes the first
 * selected school to the listener and stores its id.
 */
package com.soldelix.bizalbum.ui.albumprogress.schoolselect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.model.NamePYItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.storage.users.entity.EntityRelationDao;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.dialog.LoadingDialog;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.SideBar;

import app.data.local.AccountInfo;
import app.config2.UserConfig;
import app.download.EntityBiz;
import app.resources.ids.LayoutRes;
import app.resources.ids.ResourceIdsPrimary;
import app.resources.ids.ResourceIdsSecondary;
import app.resources.ids.ResourceIdsTertiary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SchoolSelectDialog extends LoadingDialog implements SchoolListAdapter.ItemClickListener {

    private List<NamePYItem> schoolItems = new ArrayList<>();
    private SchoolListAdapter adapter;
    private OnSchoolSelectListener listener;
    /**
     * Storage handles are taken from the current account storage when the dialog is constructed.
     */
    private EntityDao entityRepository = DataCenter.getAccountStorage().getEntityDao();
    private UserConfig schoolRepository = DataCenter.getAccountStorage().getUserConfig();
    private EntityRelationDao userRepository = DataCenter.getAccountStorage().getEntityRelationDao();
    private List<NamePYItem> initialItems;
    private SideBar sideBar;
    private TextView confirmView;

    public interface OnSchoolSelectListener {
        public void onSelectSchool(NamePYItem item);
    }

    public SchoolSelectDialog(Context context, OnSchoolSelectListener confirmListener, List<NamePYItem> initialItems) {
        super(context, ResourceIdsTertiary.dialog_bottom);
        this.listener = confirmListener;
        // Copied so that the adapter's selection, which starts as this list, can change without
        // touching the caller's list.
        this.initialItems = new ArrayList<>(initialItems);
    }

    /**
     * 加载学校列表
     *
     * @return List<NamePYItem>
     * @throws Exception 异常
     */
    private List loadSchoolItems() throws Exception {
        List<NamePYItem> items = new ArrayList<>();
        // Reads stored entities of one type and maps each one to an item of uid and nickname; this
        // runs off the main thread through loadSchools.
        List<EntityInfo> entityInfos = entityRepository.findByType(String.valueOf(5));
        for (EntityInfo entityInfo : entityInfos) {
            NamePYItem nameItem = new NamePYItem(entityInfo.getUid(), entityInfo.getNickname());
            items.add(nameItem);
        }
        return items;
    }

    /**
     * 加载数据成功
     *
     * @param list 学校列表
     * @throws Exception 异常
     */
    private void onSchoolsLoaded(List list) throws Exception {
        dismissLoading();
        // Sorts in place by the items' natural order. schoolItems and the adapter then share this
        // one list, so a row position also indexes schoolItems.
        Collections.sort(list);
        schoolItems = list;
        adapter.setData(list, this.initialItems);
        adapter.notifyDataSetChanged();
        // Collects first letters in order of first appearance, skipping empty and repeated ones;
        // sorted letters A, A, "", B give the side bar A and B.
        List<String> groupChars = new ArrayList<>();
        Iterator it2 = list.iterator();
        while (it2.hasNext()) {
            NamePYItem item = (NamePYItem) it2.next();
            if (!TextUtils.isEmpty(item.getFirstLetter())) {
                if (!groupChars.contains(item.getFirstLetter())) {
                    groupChars.add(item.getFirstLetter());
                }
            }
        }
        this.sideBar.setPyData((String[]) groupChars.toArray(new String[0]));
    }

    /**
     * 获取所有的学校 从服务端
     */
    private void fetchSchoolsFromServer() {
        // blockingFirst holds the calling thread until the response arrives, so this runs from the
        // background task started in onRefreshClick.
        EntityService.GetSchoolAllResponse resp = (EntityService.GetSchoolAllResponse) RetrofitClient.instance()
                .createApiService(EntityService.class)
                .getSchoolAll().blockingFirst();
        boolean isEmpty;
        if (resp == null || CollectionUtils.isEmpty(resp.data)) {
            isEmpty = true;
        } else {
            isEmpty = false;
        }
        // Relations and entity info are written only for a non-empty response and an account with
        // a uid. Relations are still refreshed and the list reloaded whenever nothing throws.
        if (!isEmpty) {
            AccountInfo info = DataCenter.getAccountStorage().getAccountInfo();
            if (info.getUid() != null) {
                List<String> allSchoolId = new ArrayList<>();
                for (EntityService.AllSchoolItem entityItem : resp.data) {
                    allSchoolId.add(entityItem.id);
                    userRepository.insertRelation(info.getUid(), 2, entityItem.id);
                }
                EntityBiz.refreshEntityInfo(allSchoolId);
            }
        }
        DataCenter.getInstance().refreshRelations();
        loadSchools();
    }

    /**
     * 读取错误
     *
     * @param throwable Exception
     */
    private void onLoadError(Exception throwable) {
        // Posting to a view puts dismissLoading on the main thread, because this is also reached
        // from the background refresh task; the error itself is not shown.
        confirmView.post(() -> {
            dismissLoading();
        });
    }

    /**
     * 取消点击
     *
     * @param view 取消textview
     */
    private void onCancelClick(View view) {
        dismiss();
    }

    /**
     * 点击完成
     *
     * @param view
     */
    private void onConfirmClick(View view) {
        // An empty selection shows a toast and leaves the dialog open.
        if (CollectionUtils.isEmpty(adapter.getSelectedItems())) {
            ToastHelper.getInstance().showShortToast(getContext(), ResourceIdsSecondary.select_school_empty);
            return;
        }
        if (listener != null) {
            // Any click leaves at most one selected item. Before the first click, the selection is
            // whatever initialItems held, so the first entry is taken. The id is stored only when
            // a listener is set.
            NamePYItem item = (NamePYItem) adapter.getSelectedItems().get(0);
            this.listener.onSelectSchool(item);
            schoolRepository.setStringSetting46(item.getId());
        }
        dismiss();
    }


    private void onRefreshClick(View view) {
        // The loading shown here is dismissed either by onSchoolsLoaded after the reload or by
        // onLoadError.
        showLoadingCancelable(false);
        ThreadManager.getInstance().execute(() -> fetchSchoolsFromServer(), throwable -> {
            onLoadError(throwable);
        });
    }

    /**
     * 滚动的位置项
     *
     * @param lm 线性layout管理器
     * @param s  letter
     */
    private void scrollToLetter(LinearLayoutManager lm, String s) {
        boolean exist;
        // Scrolls so that the first school whose first letter matches sits at the top; with no
        // schools or no match, nothing moves.
        if (CollectionUtils.isEmpty(schoolItems)) {
            exist = false;
        } else {
            exist = true;
        }
        if (exist) {
            for (int i = 0; i < schoolItems.size(); i++) {
                if (s.equals(((NamePYItem) schoolItems.get(i)).getFirstLetter())) {
                    lm.scrollToPositionWithOffset(i, 0);
                    return;
                }
            }
        }
    }

    @SuppressLint({"CheckResult"})
    private void loadSchools() {
        // The returned subscription is not stored, hence the CheckResult suppression. Errors that
        // are not Exceptions are wrapped so that onLoadError can take them.
        io.reactivex.Observable.fromCallable(() -> {
            return loadSchoolItems();
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(list -> {
            onSchoolsLoaded(list);
        }, throwable -> {
            onLoadError(throwable instanceof Exception ? (Exception) throwable : new Exception(throwable));
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.dialog_school_select);
        Window window = getWindow();
        // Full-width window anchored to the bottom of the screen.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        RecyclerView rv = (RecyclerView) findViewById(ResourceIdsPrimary.recycler_view);
        TextView confirmTv = (TextView) findViewById(ResourceIdsPrimary.tv_confirm);
        TextView cancelTv = (TextView) findViewById(ResourceIdsPrimary.tv_cancel);
        this.sideBar = (SideBar) findViewById(ResourceIdsPrimary.side_bar);
        this.sideBar.setTextView((TextView) findViewById(ResourceIdsPrimary.tv_letter));
        // confirmView holds the refresh view, not the confirm button; it triggers onRefreshClick
        // and is also used by onLoadError to post to the main thread.
        this.confirmView = (TextView) findViewById(ResourceIdsPrimary.tv_refresh);
        cancelTv.setOnClickListener(v -> onCancelClick(v));
        confirmTv.setOnClickListener(v -> onConfirmClick(v));
        confirmView.setOnClickListener(v -> onRefreshClick(v));
        this.adapter = new SchoolListAdapter();
        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        rv.setLayoutManager(lm);
        rv.setAdapter(this.adapter);
        // The click listener is set before loadSchools fills the list, because SchoolListAdapter
        // calls it without a null check.
        this.adapter.setItemClickListener(this);
        this.sideBar.setOnTouchingLetterChangedListener(s -> scrollToLetter(lm, s));
        loadSchools();
    }

    @Override
    public void onItemClick(int pos) {
        // Clicking the selected school clears the selection; clicking another one replaces it, so
        // at most one stays selected.
        NamePYItem item = (NamePYItem) schoolItems.get(pos);
        if (this.adapter.getSelectedItems().contains(item)) {
            this.adapter.getSelectedItems().remove(item);
        } else {
            this.adapter.getSelectedItems().clear();
            this.adapter.getSelectedItems().add(item);
        }
        // Passing a payload makes every row go through SchoolListAdapter's payload bind, which
        // only updates check marks.
        this.adapter.notifyItemRangeChanged(0, adapter.getItemCount(), 1);
    }
}
