/*
 * Connects one row's remark editor to its adapter, and every callback works on the item and view
 * holder captured when the row was bound. Typing writes straight into the item's remark, while the
 * audio callbacks are forwarded to the adapter's AudioListener when one is set. Cancelling copies
 * the current remark to all rows and marks this row as selected. Clearing ends audio first and
 * empties the remark 200 ms later through ClearRemarkTask.
 */
package com.soldelix.bizteacher.ui.publishvideo;

import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.model.PublishVideoInfo;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.EditLayout;

import com.soldelix.memory.R;
import kotlin.jvm.internal.Intrinsics;

public final class ItemEditListener implements EditLayout.OnEditListener {
    final PublishVideoAdapter adapter;
    final EditLayout layout;
    final PublishVideoInfo item;
    final BaseViewHolder holder;

    ItemEditListener(PublishVideoAdapter publishVideoAdapter, EditLayout editLayout, PublishVideoInfo publishVideoInfo, BaseViewHolder baseViewHolder) {
        this.adapter = publishVideoAdapter;
        this.layout = editLayout;
        this.item = publishVideoInfo;
        this.holder = baseViewHolder;
    }

    @Override
    public void onTextAreaClick() {
        if (adapter.getAudioListener() != null) {
            PublishVideoAdapter.AudioListener audioListener = adapter.getAudioListener();
            if (audioListener != null) {
                // The position is -1 when the holder is no longer laid out in the list, and it is
                // passed on unchanged.
                audioListener.onAudioStart(holder.getAdapterPosition());
            }
        }
    }

    @Override
    public void onTextChanged2(String content) {
        Intrinsics.checkNotNullParameter(content, "content");
        item.setRemark(content);
    }

    @Override
    public void onCancel() {
        // Copy this item's remark to every item in the list.
        int length = PublishVideoAdapter.getItems(adapter).size();
        for (int i = 0; i < length; i++) {
            ((PublishVideoInfo) (PublishVideoAdapter.getItems(adapter).get(i))).setRemark(item.getRemark());
            // Passing a payload sends the bind to convertPayloads with a non-empty list, which
            // rewrites only the remark text instead of rebinding the whole row.
            this.adapter.notifyItemChanged(i, "payloads");
        }

        // convert reads the stored position on the next full bind and passes it to
        // EditLayout.bindData.
        PublishVideoAdapter.setSelectedPosition(adapter, holder.getAdapterPosition());
        ToastHelper.getInstance().showShortToast(PublishVideoAdapter.getAdapterContext(adapter), R.string.remark_applied_to_all);
    }

    @Override
    public void onClear() {
        if (adapter.getAudioListener() != null) {
            PublishVideoAdapter.AudioListener audioListener = adapter.getAudioListener();
            if (audioListener != null) {
                audioListener.onAudioEnd();
            }
        }
        // The task is posted to the layout's message queue, so it runs after onAudioEnd has
        // returned. It holds this listener to reach the item, holder and adapter.
        layout.postDelayed(new ClearRemarkTask(this), 200);
    }

    @Override
    public void onGoneAudio() {
        if (adapter.getAudioListener() != null) {
            PublishVideoAdapter.AudioListener audioListener = adapter.getAudioListener();
            if (audioListener != null) {
                audioListener.onGoneAudio();
            }
        }
    }

}
