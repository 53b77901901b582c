/*
 * Full-screen dialog that tracks how many students can still be added while new faces are
 * captured, and the back key and outside touches do not dismiss it. The constructor builds the
 * views and starts loadData. loadData counts related entities on a worker thread, stores the
 * result in selectedCount and posts refreshHints to the main thread. Callers push newCount,
 * excludedCount and photoCount through the setters, and each setter redraws the title and the
 * remaining-count hint. Cancel, submit and any item click report getAvailableCount() to the
 * listener.
 */
package com.soldelix.bizgroup.dialog;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.memory.R;
import com.soldelix.bizgroup.adapter.NewAddGroupAdapter;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.dialog.LoadingDialog;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class AddStudentDialog extends LoadingDialog {
    /**
     * These counts feed getAvailableCount and refreshHints. loadSelectedCount writes selectedCount
     * on a worker thread, and the public setters write the others.
     */
    private int selectedCount = 0;
    private int excludedCount = 0;
    private int newCount = 0;
    private int photoCount = 0;
    /**
     * Number of delayed reloads loadSelectedCount has already scheduled.
     */
    private int retryCount = 0;
    private TextView titleView;
    private RecyclerView studentList;
    private TextView submitView;
    private TextView hintView;
    private TextView cancelView;
    private NewAddGroupAdapter adapter;
    /**
     * Receives the available count on submit, item click or cancel. It can be set directly or
     * through setListener, and when it is null the clicks do nothing.
     */
    public GroupCountListener listener;

    public AddStudentDialog(Context context) {
        super(context, R.style.DialogFullscreen);
        // Without a window, the constructor returns before the layout is set, the views are found
        // or loadData starts.
        if (getWindow() == null) {
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.layout_add_student_dialog);
        // The window fills the screen in both directions.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        titleView = findViewById(R.id.text_title);
        submitView = findViewById(R.id.text_confirm);
        hintView = findViewById(R.id.text_bottom_hint);
        cancelView = findViewById(R.id.text_cancel);
        studentList = findViewById(R.id.rv_student_list);
        setCancelable(false);
        studentList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // The adapter starts empty and setNewStudents fills it. The list scrolls horizontally.
        adapter = new NewAddGroupAdapter(new ArrayList<>());
        adapter.setOnItemClickListener((adapter, view, position) -> onItemClick(adapter, view, position));
        cancelView.setOnClickListener(v -> onCancelClick(v));
        submitView.setOnClickListener(v -> onSubmitClick(v));
        studentList.setAdapter(adapter);
        loadData();
    }

    /**
     * Remaining capacity. For example, selectedCount 10, newCount 3 and excludedCount 2 give 5.
     * The result can drop below zero, and refreshHints shows any value of zero or less as the
     * empty message.
     */
    private int getAvailableCount() {
        return selectedCount - newCount - excludedCount;
    }

    /**
     * An item click reports the same count as the submit button.
     */
    private void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (listener != null) {
          listener.onSubmit(getAvailableCount());
        }
    }

    private void onCancelClick(View view) {
        if (listener != null) {
          listener.onCancel(getAvailableCount());
        }
    }

    private void onSubmitClick(View view) {
        if (listener != null) {
          listener.onSubmit(getAvailableCount());
        }
    }

    private void refreshHints() {
        String hintText = "";
        // With no new students, the title shows the capture hint including photoCount, and the
        // submit button and list are hidden. INVISIBLE keeps their space in the layout.
        if (newCount == 0) {
            hintText = "请对准学生脸部即可<font color='#1fd3e0'>自动抓拍</font><br/>请至少拍摄同一学生<font color='#1fd3e0'>4张以上</font>照片(" + photoCount + ")";
            submitView.setVisibility(View.INVISIBLE);
            studentList.setVisibility(View.INVISIBLE);
        } else {
            // Once at least one student is new, the title shows newCount and both views become
            // visible.
            hintText = "新增<font color='#1fd3e0'>" + newCount + "个</font>学生，可以继续抓拍更多学生<br/>或去命名";
            submitView.setVisibility(View.VISIBLE);
            studentList.setVisibility(View.VISIBLE);
        }
        // Html.fromHtml turns the font and br tags into styled text.
        titleView.setText(Html.fromHtml(hintText));
        int count = getAvailableCount();
        // A count of zero or less shows the fixed empty string. Otherwise the count is formatted
        // into a resource string that is also parsed as HTML.
        if (count <= 0) {
            hintView.setText(AppUtils.getString2(R.string.remaining_count_empty));
        } else {
            String val = AppUtils.getFormattedString(R.string.remaining_count_format, count);
            hintView.setText(Html.fromHtml(val));
        }
    }

    public void loadData() {
        // Runs on a ThreadManager worker so the DAO lookups stay off the main thread.
        ThreadManager.getInstance().execute(this::loadSelectedCount);
    }

    public void loadSelectedCount() {
        // Prefers the current entity id. When that is empty, it falls back to the uid of the first
        // result of findRelatedOfType for the current uid and 4.
        String uid = DataCenter.getAccountStorage().getCurrentEntityId();
        if (TextUtils.isEmpty(uid)) {
            List<EntityInfo> list = DataCenter.getAccountStorage().getEntityDao()
                    .findRelatedOfType(DataCenter.getInstance().getCurrentUid(), 4);
            if (!CollectionUtils.isEmpty(list)) {
                uid = list.get(0).getUid();
            }
        }
        // selectedCount is the size of findRelatedType3 for the chosen uid, or 0 when no uid was
        // found.
        if (TextUtils.isEmpty(uid)) {
            selectedCount = 0;
        } else {
            selectedCount = DataCenter.getAccountStorage().getEntityDao().findRelatedType3(uid).size();
        }
        // View updates are posted to the main thread because this method runs on a worker thread.
        ThreadManager.getInstance().runOnMainThread(() -> refreshHints());
        // Nothing loaded yet: try again a few times with a growing delay
        if (selectedCount <= 0 && TextUtils.isEmpty(uid)) {
            // Retries happen only while no uid is found. retryCount values 0 through 3 pass the
            // check, so up to four reloads are scheduled with delays of 1000, 2000, 3000 and 4000.
            if (retryCount <= 3) {
                retryCount++;
                ThreadManager.getInstance().schedule(() -> loadSelectedCount(), retryCount * 1000);
            }
        }
    }

    /**
     * newCount is the list size, or 0 for a null or empty list. The hints are refreshed before the
     * adapter receives the list.
     */
    public void setNewStudents(List<Object> list) {
        if (!CollectionUtils.isEmpty(list)) {
            newCount = list.size();
        } else {
            newCount = 0;
        }
        refreshHints();
        adapter.setNewData(list);
    }

    public void setListener(GroupCountListener listener) {
        this.listener = listener;
    }

    /**
     * Each setter stores its count and redraws the hints immediately. Because that touches views,
     * the setter must be called on the main thread.
     */
    public void setExcludedCount(int excludedCount) {
        this.excludedCount = excludedCount;
        refreshHints();
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
        refreshHints();
    }

    /**
     * Both callbacks carry the value of getAvailableCount() at the moment of the click.
     */
    public interface GroupCountListener {
        void onSubmit(int count);
        void onCancel(int count);
    }
}
