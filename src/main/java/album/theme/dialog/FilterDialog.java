/*
 * Presents a bottom-anchored filter sheet with two pairs of mutually exclusive options (location
 * current or all, mode empty or all) plus a toggle image, and reports the choices through
 * OnFilterSelectListener when done is tapped. The constructor seeds the choice flags, and onCreate
 * inflates the layout, binds the view fields and wires every click handler. Each option handler
 * sets its flag and then calls the matching update method, which restyles both buttons of the pair
 * from that flag. The flags hold the state and the views only mirror them. The update methods read
 * view fields that stay null until onCreate binds them, so they must not run before onCreate.
 */
package album.theme.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import com.soldelix.tonot.uibase.dialog.LoadingDialog;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import com.soldelix.memory.R;
import app.util.AppUtils;

import kotlin.jvm.internal.Intrinsics;

public final class FilterDialog extends LoadingDialog {
    /**
     * Receives the three choices from the done handler, which calls it before the dialog dismisses
     * itself.
     */
    private final OnFilterSelectListener listener;

    /**
     * Formatted into the all-locations label in onCreate and read nowhere else; it is not checked,
     * so zero or a negative value is shown as given.
     */
    private final int count;
    /**
     * These view fields stay null until onCreate binds them. Every read checks for null and throws
     * an uninitialized-property exception naming the field, so a missing bind fails with a clear
     * message rather than a bare NullPointerException.
     */
    private TextView modeAllView;
    private TextView modeEmptyView;
    private TextView locationAllView;
    private TextView locationCurrentView;
    private ImageView selectImage;
    private Group filterGroup;
    /**
     * The choice flags start as current location and empty mode, because the constructor sets both
     * to true, and selected keeps its default of false. Only the click handlers change them after
     * construction.
     */
    private boolean locationCurrent;
    private boolean modeEmpty;
    private boolean selected;

    public FilterDialog(Context context, int count, OnFilterSelectListener mOnSelectListener) {
        super(context, R.style.DialogStyle);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(mOnSelectListener, "mOnSelectListener");
        this.count = count;
        this.listener = mOnSelectListener;
        this.locationCurrent = true;
        this.modeEmpty = true;
    }

    /**
     * Swaps the toggle image between the selected and unselected drawables according to selected.
     * It only mirrors the flag and never changes it.
     */
    private final void updateSelectIcon() {
        if (selected) {
            ImageView imageView = selectImage;
            if (imageView == null) {
                // The helper always throws, so the following throw null is never reached; it only
                // marks the end of the branch for Java.
                Intrinsics.throwUninitializedPropertyAccessException("mIvSelect");
                throw null;
            }
            imageView.setImageResource(R.drawable.selected_icon);
        } else {
            ImageView imageView2 = selectImage;
            if (imageView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mIvSelect");
                throw null;
            }
            imageView2.setImageResource(R.drawable.unselected_icon);
        }
    }

    /**
     * Restyles the location pair from locationCurrent, giving the chosen button the selected text
     * colour and background and the other button the unselected ones. The group is hidden for the
     * current location and shown for all locations, so tapping all makes the group's views appear.
     */
    private final void updateLocationState() {
        if (locationCurrent) {
            Group group = filterGroup;
            if (group == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mGroup");
                throw null;
            }
            group.setVisibility(View.GONE);
            TextView textView = locationCurrentView;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvLocationCurrent");
                throw null;
            }
            textView.setTextColor(AppUtils.getColor(R.color.selected_color));
            TextView textView2 = locationAllView;
            if (textView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvLocationAll");
                throw null;
            }
            textView2.setTextColor(AppUtils.getColor(R.color.unselected_color));
            TextView textView3 = locationCurrentView;
            if (textView3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvLocationCurrent");
                throw null;
            }
            textView3.setBackgroundResource(R.drawable.selected_background);
            TextView textView4 = locationAllView;
            if (textView4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvLocationAll");
                throw null;
            }
            textView4.setBackgroundResource(R.drawable.unselected_background);
        } else {
            Group group2 = filterGroup;
            if (group2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mGroup");
                throw null;
            }
            group2.setVisibility(View.VISIBLE);
            TextView textView5 = locationAllView;
            if (textView5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvLocationAll");
                throw null;
            }
            textView5.setBackgroundResource(R.drawable.selected_background);
            TextView textView6 = locationCurrentView;
            if (textView6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvLocationCurrent");
                throw null;
            }
            textView6.setBackgroundResource(R.drawable.unselected_background);
            TextView textView7 = locationCurrentView;
            if (textView7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvLocationCurrent");
                throw null;
            }
            textView7.setTextColor(AppUtils.getColor(R.color.unselected_color));
            TextView textView8 = locationAllView;
            if (textView8 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvLocationAll");
                throw null;
            }
            textView8.setTextColor(AppUtils.getColor(R.color.selected_color));
        }
    }

    /**
     * Follows the same pattern as the location pair, driven by modeEmpty, but has no group to show
     * or hide.
     */
    private final void updateModeState() {
        if (modeEmpty) {
            TextView textView = modeEmptyView;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvModeEmpty");
                throw null;
            }
            textView.setTextColor(AppUtils.getColor(R.color.selected_color));
            TextView textView2 = modeEmptyView;
            if (textView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvModeEmpty");
                throw null;
            }
            textView2.setBackgroundResource(R.drawable.selected_background);
            TextView textView3 = modeAllView;
            if (textView3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvModeAll");
                throw null;
            }
            textView3.setTextColor(AppUtils.getColor(R.color.unselected_color));
            TextView textView4 = modeAllView;
            if (textView4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvModeAll");
                throw null;
            }
            textView4.setBackgroundResource(R.drawable.unselected_background);
        } else {
            TextView textView5 = modeEmptyView;
            if (textView5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvModeEmpty");
                throw null;
            }
            textView5.setBackgroundResource(R.drawable.unselected_background);
            TextView textView6 = modeEmptyView;
            if (textView6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvModeEmpty");
                throw null;
            }
            textView6.setTextColor(AppUtils.getColor(R.color.unselected_color));
            TextView textView7 = modeAllView;
            if (textView7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvModeAll");
                throw null;
            }
            textView7.setBackgroundResource(R.drawable.selected_background);
            TextView textView8 = modeAllView;
            if (textView8 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvModeAll");
                throw null;
            }
            textView8.setTextColor(AppUtils.getColor(R.color.selected_color));
        }
    }

    @Override
    public void onBackPressed() {
        // Dismiss runs after the inherited back handling, so back closes the sheet even if that
        // handling leaves it open.
        super.onBackPressed();
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup would return null.
        setContentView(R.layout.layout_filter_dialog);
        Window window = getWindow();
        // Without a window the sheet cannot be sized, so it closes at once and skips binding, and
        // the view fields stay null.
        if (window == null) {
            dismiss();
            return;
        }
        // Full width, wrapped height, pinned to the bottom.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        // Done and close are kept only as locals because their handlers are set here and they are
        // not touched again.
        TextView textView = (TextView) findViewById(R.id.tv_done);
        ImageView imageView = (ImageView) findViewById(R.id.tv_right);
        View findViewById = findViewById(R.id.tv_mode_all);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.tv_mode_all)");
        modeAllView = (TextView) findViewById;
        View findViewById2 = findViewById(R.id.tv_mode_empty);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.tv_mode_empty)");
        modeEmptyView = (TextView) findViewById2;
        View findViewById3 = findViewById(R.id.tv_location_all);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.tv_location_all)");
        locationAllView = (TextView) findViewById3;
        View findViewById4 = findViewById(R.id.tv_location_current);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(R.id.tv_location_current)");
        locationCurrentView = (TextView) findViewById4;
        View findViewById5 = findViewById(R.id.iv_select);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(R.id.iv_select)");
        selectImage = (ImageView) findViewById5;
        View findViewById6 = findViewById(R.id.group);
        Intrinsics.checkNotNullExpressionValue(findViewById6, "findViewById(R.id.group)");
        filterGroup = (Group) findViewById6;
        // The close control dismisses without calling the listener, so the current choices are
        // discarded.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Each handler body sits between the instrumentation enter and exit calls. Keep
                // new logic between them so that every enter has its matching exit.
                NBSActionInstrumentation.onClickEventEnter(view, this);
                FilterDialog.this.dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        TextView textView2 = locationAllView;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTvLocationAll");
            throw null;
        }
        // The count fills the label's format placeholder; for example, a count of 12 shows 12 in
        // the all-locations text.
        textView2.setText(AppUtils.getFormattedString(R.string.str_location_all, Integer.valueOf(count)));
        TextView textView3 = locationAllView;
        if (textView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTvLocationAll");
            throw null;
        }
        textView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                // The flag must be set before the update runs, because the update reads the field
                // rather than taking an argument.
                locationCurrent = false;
                updateLocationState();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        TextView textView4 = locationCurrentView;
        if (textView4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTvLocationCurrent");
            throw null;
        }
        textView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                locationCurrent = true;
                updateLocationState();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        TextView textView5 = modeAllView;
        if (textView5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTvModeAll");
            throw null;
        }
        textView5.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                // The mode buttons act like radio buttons: exactly one is active, and tapping the
                // active one only reapplies the same styling.
                modeEmpty = false;
                updateModeState();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        TextView textView6 = modeEmptyView;
        if (textView6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTvModeEmpty");
            throw null;
        }
        textView6.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                modeEmpty = true;
                updateModeState();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        ImageView imageView2 = selectImage;
        if (imageView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mIvSelect");
            throw null;
        }
        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                // Unlike the pairs, the image flips on every tap, so two taps bring back the
                // previous value.
                selected = !selected;
                FilterDialog.this.updateSelectIcon();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // Album type is 3 while empty mode is chosen and 4 otherwise. For example, all locations
        // with mode all and a ticked image reports onSelect(1, 4, true). The listener runs before
        // dismiss.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                // filter type: 0 for the current location, 1 for all locations
                listener.onSelect(!locationCurrent ? 1 : 0, modeEmpty ? 3 : 4, selected);
                dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    /**
     * filterType is 0 or 1, albumType is 3 or 4, and isSelectedMode mirrors the toggle image.
     */
    public interface OnFilterSelectListener {
        void onSelect(int filterType, int albumType, boolean isSelectedMode);
    }
}
