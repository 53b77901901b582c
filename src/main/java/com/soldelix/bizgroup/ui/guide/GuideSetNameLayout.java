/*
 * Custom constraint layout for a name-setting guide step, which inflates its own content once
 * attached and forwards skip, next and confirm taps to an optional GuideActionListener. Views are
 * found in initViews only after inflation in onViewAttached, so showNamingState,
 * resizeGridContainer and setSkipMargin need the view attached first, or the fields are null.
 * Confirming swaps the title and confirm button for a pending-count line, an icon and a next
 * button. Grid heights are derived from itemSize, a third of the screen width less 12 dp.
 */
package com.soldelix.bizgroup.ui.guide;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.util.AppUtils;

import com.soldelix.bizgroup.LayoutRes;
import com.soldelix.bizgroup.StringRes;
import com.soldelix.bizgroup.ViewIdRes;
import com.soldelix.bizgroup.guide.GuideDialogManager;
import com.soldelix.tonot.uibase.MVPConstraintLayout;

public class GuideSetNameLayout extends MVPConstraintLayout<GuideSetNamePresenter> implements GuideSetNameView {
    private View headerView;
    private TextView hintView;
    private TextView skipView;
    private View gridContainer;
    private TextView titleView;
    private TextView confirmView;
    private TextView countView;
    private ImageView iconView;
    private TextView nextView;

    /**
     * Width of one grid cell in pixels, set on attach; until then it is zero, and grid heights
     * would shrink to just their dp padding.
     */
    private int itemSize;

    /**
     * Public and nullable, so each click handler checks it; with no listener, confirm still
     * applies its local view changes and the other taps do nothing.
     */
    public GuideActionListener clickListener;
    public interface GuideActionListener {
        void onSkip();

        void onNext();

        void onConfirm();
    }

    public GuideSetNameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GuideSetNameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initViews() {
        headerView = findViewById(ViewIdRes.guide_header);
        hintView = findViewById(ViewIdRes.tv_guide_hint);
        skipView = findViewById(ViewIdRes.tv_skip);
        gridContainer = findViewById(ViewIdRes.guide_grid);

        titleView = findViewById(ViewIdRes.tv_guide_title);
        confirmView = findViewById(ViewIdRes.tv_confirm);
        countView = findViewById(ViewIdRes.tv_count);
        iconView = findViewById(ViewIdRes.iv_guide_icon);
        nextView = findViewById(ViewIdRes.tv_next);

        nextView.setOnClickListener(this::onNextClick);
        skipView.setOnClickListener(this::onSkipClick);
        confirmView.setOnClickListener(this::onConfirmClick);
    }

    private void onNextClick(View v) {
        if (clickListener != null) {
            clickListener.onNext();
        }
    }

    private void onSkipClick(View v) {
        if (clickListener != null) {
            clickListener.onSkip();
        }
    }

    private void onConfirmClick(View v) {
        if (clickListener != null) {
            clickListener.onConfirm();
        }
        // These view changes run whether or not a listener is set, after the callback has been
        // notified.
        confirmView.setVisibility(GONE);
        titleView.setText("");

        countView.setVisibility(VISIBLE);
        // The count is read from the GuideDialogManager singleton at tap time, and the formatted
        // text is parsed as HTML, so markup in the string resource is shown as styling.
        countView.setText(Html.fromHtml(AppUtils.getFormattedString(StringRes.guide_set_name_count, GuideDialogManager.getInstance().getPendingCount())));

        iconView.setVisibility(VISIBLE);
        nextView.setVisibility(VISIBLE);
    }

    @Override
    protected void onViewAttached() {
        super.onViewAttached();
        // Inflation must come before initViews, because every field is filled by findViewById on
        // the inflated children.
        inflate(getContext(), LayoutRes.layout_guide_set_name, this);
        // After the lookups, itemSize is set; on a 1080 px screen where 12 dp is 36 px, it is
        // (1080 - 36) / 3 = 348, and integer division drops any remainder.
        initViews();

        // three items per row across the screen width
        itemSize = (AppUtils.getScreenWidth() - AppUtils.dpToPx(12.0f)) / 3;
    }

    @Override
    protected GuideSetNamePresenter createPresenter() {
        return new GuideSetNamePresenter(this);
    }

    /**
     * Hides skip and hint, shows confirm, and edits the existing header and grid layout params in
     * place. With itemSize 348 and 80 dp as 240 px, the grid becomes 2 * 348 + 240 = 936 px.
     */
    public void showNamingState() {
        skipView.setVisibility(GONE);
        hintView.setVisibility(GONE);

        confirmView.setVisibility(VISIBLE);
        titleView.setText(AppUtils.getString(StringRes.guide_set_name_title));

        ((ConstraintLayout.LayoutParams) headerView.getLayoutParams()).height = AppUtils.dpToPx(102.0f);
        ((ConstraintLayout.LayoutParams) gridContainer.getLayoutParams()).height = 2 * itemSize + AppUtils.dpToPx(80.0f);
    }

    /**
     * Sets the grid to two rows plus 9 dp, for example 2 * 348 + 27 = 723 px at 3 px per dp.
     * setLayoutParams then reapplies the params so the view lays out again.
     */
    public void resizeGridContainer(){
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) gridContainer.getLayoutParams();
        layoutParams.height = 2 * itemSize + AppUtils.dpToPx(9.0f);
        gridContainer.setLayoutParams(layoutParams);
    }

    /**
     * length is the left margin in pixels; top and right are set to zero and bottom to 5 dp,
     * replacing any margins from the layout.
     */
    public void setSkipMargin(int length) {
        ((ConstraintLayout.LayoutParams) skipView.getLayoutParams()).setMargins(length, 0, 0, AppUtils.dpToPx(5.0f));
    }

    /**
     * Replaces any earlier listener, and passing null turns the callbacks off.
     */
    public void setClickListener(GuideActionListener listener) {
        clickListener = listener;
    }
}
