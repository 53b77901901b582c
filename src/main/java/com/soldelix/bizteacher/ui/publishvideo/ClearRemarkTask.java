package com.soldelix.bizteacher.ui.publishvideo;

final class ClearRemarkTask implements Runnable {
    final ItemEditListener listener;

    ClearRemarkTask(ItemEditListener itemEditListener) {
        listener = itemEditListener;
    }

    @Override
    public final void run() {
        listener.item.setRemark("");
        listener.adapter.notifyItemChanged(listener.holder.getAdapterPosition(), "payloads");
    }
}
