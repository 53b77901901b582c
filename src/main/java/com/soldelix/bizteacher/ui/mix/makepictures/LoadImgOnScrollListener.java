package com.soldelix.bizteacher.ui.mix.makepictures;

import androidx.recyclerview.widget.RecyclerView;

import com.winom.olog.Logger2;

import app.service.ServiceManager;
import app.service.image.ImageLoader;

/**
 * Logs RecyclerView scroll state changes and calls the ImageLoader service when scrolling stops or
 * settles.
 */
public final class LoadImgOnScrollListener extends RecyclerView.OnScrollListener {
    public LoadImgOnScrollListener() {

    }

    private final String tag = "AHandleLoadImgOnScrollListener";

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int i) {
        super.onScrollStateChanged(recyclerView, i);

        String tips = "";
        // RecyclerView scroll states: 0 idle, 1 dragging, 2 settling. Dragging makes no loader
        // call, and other values are only logged.
        switch (i) {
            case 0:
                tips = "无/静止";
                ServiceManager.getInstance().getService(ImageLoader.class).initialize(recyclerView.getContext());
                break;
            case 1:
                tips = "拖拽中...";
                break;
            case 2:
                tips = "滑动中...";
                ServiceManager.getInstance().getService(ImageLoader.class).attach(recyclerView.getContext());
                break;
            default:
                tips = "none";
                break;
        }

        Logger2.log(tag, "--> onScrollStateChanged() newState = " + i + ", stateDesc = " + tips);
    }



    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
    }
}
