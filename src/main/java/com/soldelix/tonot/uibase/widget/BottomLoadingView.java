/*
 * A footer view with a spinning icon and a text line, switched between a loading state and a
 * finished state. The constructor inflates the layout, sets full width and 10 dp vertical padding,
 * and prepares an endless rotation that showLoading starts and showFinished cancels.
 */
package com.soldelix.tonot.uibase.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.resource3.IdRes;
import app.resource3.LayoutRes;
import app.resource3.StringRes;

public class BottomLoadingView extends FrameLayout {

	private ImageView imageView;
	private TextView textView;
	private RotateAnimation rotateAnimation;

	public BottomLoadingView(Context context) {
		this(context, null);
	}

	public BottomLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		FrameLayout.inflate(context, LayoutRes.bottom_loading_view, this);
		setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
		));
		// Density scales the padding; e.g. density 2.0 gives 20 px above and below.
		int padding = dpToPx(context, 10);
		setPadding(0, padding, 0, padding);
		textView = findViewById(IdRes.loading_text);
		imageView = findViewById(IdRes.loading_icon);

		// Three full turns about the icon centre every 2000 ms, repeated forever at constant
		// speed, i.e. 540 degrees per second.
		rotateAnimation = new RotateAnimation(0, 360 * 3, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setDuration(2000);
		rotateAnimation.setFillAfter(true);
		imageView.setAnimation(rotateAnimation);
	}

	public int dpToPx(Context context, float dp) {
		// Rounds to the nearest pixel; e.g. 10 dp at density 1.5 gives 15.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public void showFinished() {
		setVisibility(View.VISIBLE);
		imageView.setVisibility(View.GONE);
		// Stops the spin while the icon is hidden.
		rotateAnimation.cancel();
		textView.setText(StringRes.load_finished);
	}

	public void showLoading() {
		setVisibility(View.VISIBLE);
		imageView.setVisibility(View.VISIBLE);
		// The animation is set on the icon again before starting, so it runs again after a cancel
		// in showFinished.
		imageView.setAnimation(rotateAnimation);
		rotateAnimation.start();
		textView.setText(StringRes.loading);
	}
}
