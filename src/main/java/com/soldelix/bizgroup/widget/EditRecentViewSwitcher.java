/*
 * Cycles a list of PhotoFeatureItems through the two EditRecentMemoryView children of a
 * ViewSwitcher, cross-fading for 1.5 s at each swap, under a translucent dark mask on a
 * 10dp-rounded card. Each child calls onFinish when its pan ends, which loads the next item into
 * the hidden child and shows it. Attaching to a window and setPhotoInfos each advance one step as
 * well, and the index wraps to the first item after the last.
 */
package com.soldelix.bizgroup.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import androidx.cardview.widget.CardView;

import com.soldelix.bizgroup.BizColors;
import com.soldelix.bizgroup.model.PhotoFeatureItem;

import app.util.AppUtils;

import java.util.List;

public class EditRecentViewSwitcher extends CardView implements EditRecentMemoryView.FinishListener {
    private int cornerRadius = AppUtils.dpToPx(10);

    private int groupId;

    private List<PhotoFeatureItem> photoInfos;

    /**
     * Index of the next item to show; it can equal the list size after the last item and is reset
     * to 0 before use.
     */
    private int currentIndex;

    private ViewSwitcher switcher;

    private View maskView;

    public EditRecentViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxCardElevation(0);
        setCardElevation(0);
        setRadius(cornerRadius);

        switcher = new ViewSwitcher(getContext());
        addView(switcher);
        // The switcher asks this factory for its two children, so both are memory views and the
        // casts in showNextPhoto hold.
        switcher.setFactory(this::createMemoryView);

        Animation inAnimation = new AlphaAnimation(0.0f, 1.0f);
        inAnimation.setDuration(1500);
        switcher.setInAnimation(inAnimation);

        Animation outAnimation = new AlphaAnimation(1.0f, 0.0f);
        outAnimation.setDuration(1500);
        switcher.setOutAnimation(outAnimation);

        // Added after the switcher so it draws on top of the photos.
        maskView = new View(getContext());
        maskView.setBackgroundColor(Color.parseColor("#66000000"));
        addView(maskView);
    }

    private View createMemoryView() {
        View view = new EditRecentMemoryView(getContext());
        view.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * Ends the outgoing view's pan and drops its listener, starts the next item in the hidden
     * view, then swaps. Example with three items: indexes 0, 1 and 2 are shown, currentIndex
     * reaches 3, and the next call resets it to 0.
     */
    private void showNextPhoto() {
        if (photoInfos == null || photoInfos.isEmpty()) {
            return;
        }
        if (currentIndex == photoInfos.size()) {
            currentIndex = 0;
        }
        ((EditRecentMemoryView) (switcher.getCurrentView())).release();

        ((EditRecentMemoryView) (switcher.getNextView())).
                showPhoto(photoInfos.get(currentIndex), this);
        switcher.showNext();
        currentIndex++;
    }

    public int getGroupid() {
        return groupId;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        showNextPhoto();
    }

    @Override
    public void onFinish() {
        showNextPhoto();
    }

    public void setGroupid(int groupid) {
        this.groupId = groupid;
    }

    public void setPhotoInfos(List<PhotoFeatureItem> photoInfos) {
        this.photoInfos = photoInfos;
        showNextPhoto();
    }

    /**
     * Switches to a flat look: card background color, square corners and no mask.
     */
    public void setType(int type) {
        setBackgroundColor(AppUtils.getColor(BizColors.cardBackground));
        setRadius(0);
        if (maskView != null) {
            maskView.setVisibility(GONE);
        }
    }
}
