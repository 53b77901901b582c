/*
 * Shows each batch group as a row with a description, a name, a three-column grid of its media and
 * an EditLayout for its content. It reports actions to the activity through OnItemActionListener.
 * Typed text is written straight into the item, so the activity reads edited content from the
 * adapter's data. Updates to content alone use the "payloads" payload, so convertPayloads
 * refreshes only the EditLayout text. Deleting a group, or its last media item, removes the group
 * from mData and rebinds the whole list.
 */
package com.soldelix.bizteacher.ui.batch;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.model.BatchEditVideoItem;
import com.soldelix.bizteacher.model.BatchVideoItem;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.EditLayout;

import com.soldelix.memory.R;
import app.util.AppUtils;

import java.util.List;

public class BatchEditVideoGroupAdapter extends BaseQuickAdapter<BatchEditVideoItem, BaseViewHolder> {

    public OnItemActionListener listener;
    /**
     * Row where content was last copied to all groups; bindData receives it for every row.
     */
    private int lastEditedPosition;


    public BatchEditVideoGroupAdapter(List<BatchEditVideoItem> data) {
        super(R.layout.item_batch_edit_video_detail, data);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void convert(BaseViewHolder helper, BatchEditVideoItem item) {
        helper.setText(R.id.desc, TextUtils.isEmpty(item.getDesc()) ? "" : item.getDesc());
        // Class groups show a fixed label instead of their title.
        if (item.isClass()) {
            helper.setText(R.id.name, AppUtils.getString2(R.string.class_name));
        } else {
            helper.setText(R.id.name, TextUtils.isEmpty(item.getTitle()) ? "" : item.getTitle());
        }

        RecyclerView recyclerView = helper.getView(R.id.recyclerView);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setFocusableInTouchMode(false);

        // A new layout manager and child adapter are built on every full bind. The child adapter
        // is given the group's list, so deletions in the grid change the data that submitItems
        // checks.
        BatchEditVideoChildAdapter itemAdapter = new BatchEditVideoChildAdapter(item.getList());
        recyclerView.setAdapter(itemAdapter);

        EditLayout editLayout = helper.getView(R.id.edit);
        editLayout.setOnEditListener(new EditLayout.OnEditListener() {
            @Override
            public void onTextChanged2(String content) {
                item.setContent(content);
            }

            @Override
            public void onTextAreaClick() {
                if (null != listener) {
                    listener.onAudioStart(helper.getAdapterPosition());
                }
            }

            @Override
            public void onCancel() {
                //将当前描述应用到所有分组
                for (int i = 0; i < mData.size(); i++) {
                    // Copies this group's content into every group. For example, contents "x", ""
                    // and "y", with the action on the first row, all become "x".
                    mData.get(i).setContent(item.getContent());
                    notifyItemChanged(i, "payloads");
                }
                lastEditedPosition = helper.getAdapterPosition();
                ToastHelper.getInstance().showShortToast(mContext, R.string.more_desc_tip);
            }

            @Override
            public void onGoneAudio() {
                if (null != listener) {
                    listener.onGoneAudio();
                }
            }

            @Override
            public void onClear() {
                //清除
                if (null != listener) {
                    listener.onAudioEnd();
                }
                // Hides the voice panel first; the clear and the text-only rebind run 200 ms
                // later.
                editLayout.postDelayed(() -> clearContent(item, helper), 200);
            }
        });
        editLayout.bindData(helper.getAdapterPosition(), lastEditedPosition, item.getContent());
        // position is the child's index at tap time and is held by the dialog's OK action.
        itemAdapter.setOnItemChildClickListener((childAdapter, childView, position) -> {
            //显示删除提示框
            showChildDeleteDialog(itemAdapter, item, childAdapter, childView, position);
        });

        itemAdapter.notifyDataSetChanged();

        TextView delete = helper.getView(R.id.delete);
        TextView modify = helper.getView(R.id.modify);
        modify.setOnClickListener(view -> onItemModifyClick(item, helper, view));
        delete.setOnClickListener(v -> showDeleteDialog(item, v));
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, BatchEditVideoItem item, List<Object> payloads) {
        // A payload means only content changed, so only the text is reset; with no payloads
        // nothing is updated here.
        if (!CollectionUtils.isEmpty(payloads)) {
            EditLayout editLayout = helper.getView(R.id.edit);
            editLayout.setContent(item.getContent());
        }
    }


    private void clearContent(BatchEditVideoItem item, BaseViewHolder helper) {
        item.setContent("");
        notifyItemChanged(helper.getAdapterPosition(), "payloads");
    }

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    private void onItemModifyClick(BatchEditVideoItem item, BaseViewHolder helper, View view) {
        if (null != listener) {
            listener.onModify(item, helper.getAdapterPosition());
        }
    }

    private void showDeleteDialog(BatchEditVideoItem item, View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.batch_insert_delete);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> deleteGroup(item, dialog, which));
        builder.setNegativeButton(R.string.cancel, (dialog, which1) -> {
        });
        builder.show();
    }

    private void showChildDeleteDialog(BatchEditVideoChildAdapter itemAdapter, BatchEditVideoItem item, BaseQuickAdapter childAdapter, View childView, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        BatchVideoItem batchVideoItem = itemAdapter.getData().get(position);
        // The title depends on whether the file path looks like an image, giving a photo or a
        // video prompt.
        boolean isImageType = MediaUtils.isImageFile(batchVideoItem.getPhotoInfo().getPath());
        int titleRes = isImageType ? R.string.batch_insert_delete_photo : R.string.batch_insert_delete_video;
        builder.setTitle(titleRes);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> deleteChildImage(itemAdapter, position, item, dialog, which));
        builder.setNegativeButton(R.string.cancel, ((dialog, which) -> {
        }));
        builder.show();
    }

    private void deleteChildImage(BatchEditVideoChildAdapter itemAdapter, int position, BatchEditVideoItem item, DialogInterface dialog, int which) {
        //移除当前位置
        try {
            if (!CollectionUtils.isEmpty(itemAdapter.getData())) {
                // Removes the first element equal to the one at position. If that empties the
                // group, the group itself is removed and the whole list is rebound. An exception
                // is only printed.
                itemAdapter.getData().remove(itemAdapter.getData().get(position));
                if (CollectionUtils.isEmpty(itemAdapter.getData())) {
                    mData.remove(item);
                    notifyDataSetChanged();
                } else {
                    itemAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reported after every confirmed child delete, even when the group was also removed or the
        // removal failed; onGroupDeleted is not called in that case.
        if (null != listener) {
            listener.onChildDeleted();
        }
    }

    private void deleteGroup(BatchEditVideoItem item, DialogInterface dialog, int which) {
        // List.remove(Object) drops the first element equal to item.
        mData.remove(item);
        notifyDataSetChanged();
        if (null != listener) {
            listener.onGroupDeleted();
        }
    }


    /**
     * The activity implements this to keep its counters, track the target position and drive the
     * voice panel.
     */
    public interface OnItemActionListener {

        void onGroupDeleted();

        /**
         * 修改分组
         */
        void onModify(BatchEditVideoItem item, int position);

        void onChildDeleted();

        void onAudioEnd();

        /**
         * Receives the row's adapter position, which the activity uses as the voice-input target.
         */
        void onAudioStart(int position);

        void onGoneAudio();
    }
}
