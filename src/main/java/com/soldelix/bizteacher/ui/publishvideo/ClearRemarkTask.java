/*
 * Deferred action that empties one item's remark and, while its row still has an adapter position,
 * asks the adapter to redraw only the remark.
 */
package com.soldelix.bizteacher.ui.publishvideo;

final class ClearRemarkTask implements Runnable {
    final ItemEditListener listener;

    ClearRemarkTask(ItemEditListener itemEditListener) {
        listener = itemEditListener;
    }

    @Override
    public final void run() {
        listener.item.setRemark("");
        int position = listener.holder.getAdapterPosition();
        if (position >= 0) {
            listener.adapter.notifyItemChanged(position, "payloads");
        }
    }
}
