/*
 * Full-screen dialog for a group's photos. In mode 0 it shows a confirm/close layout only. In any
 * other mode it shows a horizontally paged preview with a "current/total" counter and forwards
 * actions to a PreviewListener. For preview modes, onCreate builds the pager and calls startLoad.
 * startLoad runs onDelete on an RxJava io thread to turn the group's relation records into
 * SingleImageItems, then shows them on the main thread. If a load is still running, onStop
 * disposes it and flags it, and the next onStart restarts it with the same counter view.
 */
package app.person.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoDao;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizgroup.widget.SingleImageItem;
import com.soldelix.bizteacher.adapter.SingleImageAdapter;

import app.resource.FlagIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupRelationDao;

import java.util.ArrayList;
import java.util.List;

public class PhotoPreviewDialog extends Dialog {
    private SingleImageAdapter imageAdapter;
    private PreviewListener listener;
    private int groupId;
    /**
     * Mode 0 is the confirm layout; mode 1 is the full preview with bottom bar, edit button and
     * title; any other value is the preview without those.
     */
    private int mode;
    private GroupRelationDao relationDao;
    private io.reactivex.disposables.Disposable loadDisposable;
    /**
     * Kept so onStart can restart a cancelled load with the same counter view.
     */
    private TextView loadInfoText;
    private boolean reloadOnStart;

    public PhotoPreviewDialog(Context context, int groupId, int mode) {
        super(context, FlagIds.dialog_theme);
        relationDao = GroupDataManager.getInstance().getTaskHelper();
        this.groupId = groupId;
        this.mode = mode;
    }

    public void setListener(PreviewListener listener) {
        this.listener = listener;
    }

    private void onConfirmClick(View v) {
        if (listener != null) {
            listener.onSave();
        }
        dismiss();
    }

    /**
     * Despite its name this only reads data: each relation of the group is matched to a stored
     * photo by md5. Relations with no stored photo are skipped, and each item carries the
     * relation's publish type, face info and id.
     */
    private List onDelete() throws Exception {
        PhotoDao dao = StorageManager.getInstance().getPhotoDao();
        List<SingleImageItem> items = new ArrayList<>();
        List<GroupRelationInfo> relations = relationDao.getByGroup(groupId);
        for (GroupRelationInfo relation : relations) {
            PhotoInfo photoInfo = dao.findByMd5(relation.getMd5());
            if (photoInfo == null) {
                continue;
            }
            SingleImageItem item = new SingleImageItem();
            item.setPublishType(relation.getPublishType());
            item.setFaceInfo(relation.getFaceInfo());
            item.setPhotoInfo(photoInfo);
            item.setGroupId(groupId);
            item.setRelationId(relation.getId());
            items.add(item);
        }
        return items;
    }

    private void showPhotos(TextView infoText, List list) throws Exception {
        imageAdapter.setNewData(list);
        // The pager starts on the first photo, so five photos give "1/5"; an empty list gives
        // "1/0".
        infoText.setText("1/" + imageAdapter.getData().size());
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    private void onBackClick(View v) {
        dismiss();
    }

    private void onEditClick(View v) {
        // Opens the edit list screen through ARouter with the group id as "group_id", using the
        // dialog's context, and then closes the dialog.
        com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/biz/editList").withInt("group_id", groupId).navigation(getContext());
        dismiss();
    }

    /**
     * Each action button forwards to the listener if one is set and then dismisses, even when no
     * listener is present.
     */
    private void onDeleteClick(View v) {
        if (listener != null) {
            listener.onDelete();
        }
        dismiss();
    }

    private void onSaveClick(View v) {
        if (listener != null) {
            listener.onSave();
        }
        dismiss();
    }

    private void onMoreClick(View v) {
        if (listener != null) {
            listener.onMore();
        }
        dismiss();
    }

    @SuppressLint("CheckResult")
    private void startLoad(TextView infoText) {
        loadInfoText = infoText;
        // Errors are swallowed, leaving the pager empty and the counter unchanged.
        loadDisposable = io.reactivex.Observable.fromCallable(() -> onDelete())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(list -> showPhotos(infoText, list), throwable -> { });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restarts only a load that onStop cancelled; in mode 0 no load exists, so this never
        // fires.
        if (reloadOnStart) {
            reloadOnStart = false;
            startLoad(loadInfoText);
        }
    }

    @Override
    protected void onStop() {
        // RxJava marks a lambda subscription disposed once it terminates, so only a still-running
        // load is cancelled and flagged for restart; a finished load is not repeated.
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
            reloadOnStart = true;
        }
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be chosen before the window and views are used.
        if (mode == 0) {
            setContentView(ResourceIds.dialog_photo_confirm);
        } else {
            setContentView(ResourceIds.dialog_photo_preview);
        }
        Window window = getWindow();
        if (window == null) {
            dismiss();
            return;
        }
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (mode == 0) {
            TextView confirmButton = findViewById(IdRes.tv_ok);
            TextView closeButton = findViewById(IdRes.tv_close);
            confirmButton.setOnClickListener(this::onConfirmClick);
            closeButton.setOnClickListener(this::onCloseClick);
        } else {
            ImageView backButton = findViewById(IdRes.btn_action);
            backButton.setOnClickListener(this::onBackClick);
            LinearLayout titleContainer = findViewById(IdRes.ll_title);
            titleContainer.setVisibility(View.VISIBLE);
            TextView editButton = findViewById(IdRes.tv_edit);
            TextView infoTextView = findViewById(IdRes.tv_index);
            editButton.setOnClickListener(this::onEditClick);
            LinearLayout bottomContainer = findViewById(IdRes.ll_bottom);
            // Only mode 1 shows the bottom bar, edit button and title.
            bottomContainer.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
            editButton.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
            findViewById(IdRes.tv_title).setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
            TextView deleteButton = findViewById(IdRes.tv_delete);
            TextView saveButton = findViewById(IdRes.tv_save);
            RecyclerView gridView = findViewById(IdRes.recycler_view);
            deleteButton.setOnClickListener(this::onDeleteClick);
            saveButton.setOnClickListener(this::onSaveClick);
            TextView moreButton = findViewById(IdRes.tv_more);
            moreButton.setOnClickListener(this::onMoreClick);
            imageAdapter = new SingleImageAdapter(new ArrayList<>());
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            // Snaps the horizontal list to one photo per page.
            new PagerSnapHelper().attachToRecyclerView(gridView);
            gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // State 0 is RecyclerView's idle state, so the counter updates once a swipe
                    // settles. A position of -1 means no row is visible, and the counter is then
                    // left alone.
                    if (newState == 0) {
                        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                        if (firstVisiblePosition >= 0) {
                            infoTextView.setText((firstVisiblePosition + 1) + "/" + imageAdapter.getData().size());
                        }
                    }
                }
            });
            gridView.setLayoutManager(layoutManager);
            gridView.setAdapter(imageAdapter);
            startLoad(infoTextView);
        }
    }

    public interface PreviewListener {
        void onSave();

        void onDelete();

        void onMore();
    }
}
