/*
 * Reacts to RecyclerView scroll-state changes by calling the shared ImageLoader service with the
 * list's context. An idle state calls initialize, and settling (a fling still moving after the
 * finger lifts) calls attach. Every state change is then logged with a readable description, and
 * onScrolled only defers to the superclass.
 */
package com.soldelix.bizteacher.ui.mix.makepictures;

import androidx.recyclerview.widget.RecyclerView;

import com.winom.olog.Logger2;

import app.service.ServiceManager;
import app.service.image.ImageLoader;

public final class LoadImgOnScrollListener extends RecyclerView.OnScrollListener {
    public LoadImgOnScrollListener() {

    }

    private final String tag = "AHandleLoadImgOnScrollListener";

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);

        // Each branch below overwrites this value, so the empty default never reaches the log.
        String tips = "";
        // Dragging makes no loader call, and other values are only logged.
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                tips = "无/静止";
                // The service is looked up from ServiceManager on every call rather than cached in
                // a field.
                ServiceManager.getInstance().getService(ImageLoader.class).initialize(recyclerView.getContext());
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
                tips = "拖拽中...";
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                tips = "滑动中...";
                ServiceManager.getInstance().getService(ImageLoader.class).attach(recyclerView.getContext());
                break;
            default:
                tips = "none";
                break;
        }

        Logger2.log(tag, "--> onScrollStateChanged() newState = " + newState + ", stateDesc = " + tips);
    }



    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
    }
}
