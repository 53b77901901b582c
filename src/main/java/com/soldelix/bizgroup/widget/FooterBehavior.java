/*
 * Slides a CoordinatorLayout child down by its own height when nested content scrolls down and
 * back up when it scrolls up, only while hideOnScroll is true. onNestedScroll adds each vertical
 * delta to scrollOffset, resets it when the direction flips, and once it passes the touch slop
 * starts a 200 ms linear translationY animation. One animator field serves both directions, so a
 * running animation blocks new ones until it ends or a direction change cancels it.
 */
package com.soldelix.bizgroup.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.util.AppProperties;

/**
 * 底部Footer滚动Behavior
 */
public class FooterBehavior extends CoordinatorLayout.Behavior<View> {
    /**
     * Stateless, so one static instance is shared by all behaviors and animations.
     */
    private static final Interpolator interpolator = new LinearInterpolator();
    //触发隐藏或显示的最小滚动距离
    private int touchSlop;
    //当前的隐藏或显示动画
    private ValueAnimator animator;
    //垂直方向上的偏移量
    private int scrollOffset;

    /**
     * Gates both nested-scroll callbacks; while false, all scrolling is ignored.
     */
    private boolean hideOnScroll;

    /**
     * Both constructors read the touch slop through the context held by AppProperties.
     */
    public FooterBehavior() {
        this.touchSlop = ViewConfiguration.get(AppProperties.getInstance().getContext()).getScaledTouchSlop();
    }

    public FooterBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.touchSlop = ViewConfiguration.get(AppProperties.getInstance().getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        if (!hideOnScroll) {
            return false;
        }
        //只响应竖直方向的滚动
        return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
    }

    //嵌套滚动时根据滚动方向隐藏或显示Footer
    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child,
                               @NonNull View target, int dxConsumed, int dyConsumed,
                               int dxUnconsumed, int dyUnconsumed, int type) {
        if (!hideOnScroll) {
            return;
        }
        /*
         * dyConsumed:属于消耗的dy
         * dyUnconsumed:属于未消耗的dy
         * 那么dyConsumed和dyUnconsumed相加就是里移动的距离offset
         */
        int y = dyConsumed + dyUnconsumed;
        //滚动方向改变时取消动画并重置偏移量
        if (y > 0 && scrollOffset < 0 || y < 0 && scrollOffset > 0) {
            if (animator != null) {
                // Cancelling still delivers onAnimationEnd, so the listener's visibility change
                // runs for a cancelled animation too.
                animator.cancel();
            }
            // From zero, the new direction must cover a full slop by itself.
            scrollOffset = 0;
        }
        //累加每次滚动的距离
        scrollOffset += y;
        //当动画在进行不做后续操作,防止错乱
        if (animator != null && animator.isRunning()) {
            // The distance was already added above, so once the animation ends the next callback
            // may act on the accumulated offset at once.
            return;
        }

        int visible = child.getVisibility();
        // Example with an 8 px slop: deltas of 5 and 5 give an offset of 10, so a visible child
        // starts hiding; after a flip, deltas of -5 and -5 give -10 and bring a hidden one back.
        if (scrollOffset > touchSlop && visible == View.VISIBLE ) {
            this.animateHide(child);
        } else if (scrollOffset < -touchSlop && visible != View.VISIBLE) {
            this.animateShow(child);
        }
    }

    //隐藏动画
    private void animateHide(View child) {
        // Moves from no offset to the child's full height, just below its resting place.
        animator = ValueAnimator.ofFloat(0f, child.getHeight());
        animator.setInterpolator(interpolator);
        animator.setDuration(200);
        animator.removeAllUpdateListeners();
        animator.removeAllListeners();
        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            child.setTranslationY(value);
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            // Visibility changes only when the slide ends; onNestedScroll checks it to choose hide
            // or show.
            @Override
            public void onAnimationEnd(Animator animation) {
                //设为不可见
                child.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationStart(Animator animation) {

            }
        });
        animator.start();
    }

    //显示的动画
    private void animateShow(View child) {
        // Starts from the current translation, which may be partial, and returns to 0.
        animator = ValueAnimator.ofFloat(child.getTranslationY(), 0f);
        animator.setInterpolator(interpolator);
        animator.setDuration(200);
        animator.removeAllUpdateListeners();
        animator.removeAllListeners();
        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            child.setTranslationY(value);
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                child.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });
        animator.start();
    }
}
