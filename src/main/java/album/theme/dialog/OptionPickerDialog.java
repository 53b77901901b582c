/*
 * A bottom dialog that embeds a pickerview option wheel in its own container and returns the
 * chosen string to a listener. onCreate picks the options and title from type: numbers 0 to 30 for
 * 106, Zodiac.getChineseZodiacNames for 108, Zodiac.getConstellationNames for 109, and four fixed
 * labels otherwise. Those three special types also show a retain button that reports an empty
 * string. The picker's select callback stores the chosen text in selected, and the confirm button
 * calls returnData before passing selected to the listener. Cancel, retain and confirm each
 * dismiss the dialog, and the picker's own dismissal also closes it.
 */
package album.theme.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.soldelix.tonot.uibase.dialog.LoadingDialog;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import com.soldelix.memory.R;
import app.album.label.Zodiac;
import app.util.AppUtils;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;

public final class OptionPickerDialog extends LoadingDialog
{
    /**
     * selected starts as an empty string, the same value the retain button reports for no choice.
     */
    public OptionPickerDialog(Context context, int type, OnOptionSelectListener onOptionSelectListener)
    {
        super(context, R.style.BottomDialog);

        this.type = type;
        this.listener = onOptionSelectListener;
        this.selected = "";
    }

    /**
     * 106, 108 and 109 each have their own option list in onCreate; any other value falls back to
     * optionLabels.
     */
    private final int type;

    private final OnOptionSelectListener listener;

    /**
     * Resolved once, when the class is first initialised, through AppUtils.getString; the default
     * case adds the four labels in this order.
     */
    private static final String[] optionLabels = new String[] {
            AppUtils.getString(R.string.picker_option_1),
            AppUtils.getString(R.string.picker_option_2),
            AppUtils.getString(R.string.picker_option_3),
            AppUtils.getString(R.string.picker_option_4)};

    /**
     * Written by the picker's select callback and read by the confirm handler.
     */
    private String selected;

    public final String getSelected() {
        return selected;
    }

    public final void setSelected(String selected) {
        this.selected = selected;
    }

    /**
     * dismiss is called after the superclass handling, so back closes the dialog whatever
     * LoadingDialog does there.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.dialog_option_picker);
        Window window = getWindow();
        // Without a window the dialog cannot be sized or placed at the bottom, so it closes at
        // once and wires no views.
        if (window == null) {
            dismiss();
            return;
        }
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        // The casts assume these ids exist in dialog_option_picker with these view types.
        TextView confirmView = (TextView) findViewById(R.id.tv_confirm);
        TextView cancelView = (TextView) findViewById(R.id.tv_right);
        TextView retainView = (TextView) findViewById(R.id.tv_retain);
        FrameLayout pickerContainer = (FrameLayout) findViewById(R.id.fl_container);
        TextView titleView = (TextView) findViewById(R.id.tv_picker_title);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // Reports an empty string to mean no choice, then closes; made visible only in the 106,
        // 108 and 109 cases.
        retainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                listener.onSelect("");
                dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        ArrayList<String> options = new ArrayList<>();
        switch (type) {
            case 106: {
                retainView.setVisibility(View.VISIBLE);
                // Inclusive bound gives 31 entries, 0 to 30, each formatted with number_format, so
                // wheel index 5 maps to the string for 5.
                for (int i = 0; i <= 30; i++) {
                    options.add(AppUtils.getFormattedString(R.string.number_format, i));
                }
                titleView.setText(R.string.picker_title_number);
                break;
            }
            case 108: {
                retainView.setVisibility(View.VISIBLE);
                CollectionsKt.addAll(options, Zodiac.getChineseZodiacNames());
                titleView.setText(R.string.picker_title_signs);
                break;
            }
            case 109: {
                retainView.setVisibility(View.VISIBLE);
                CollectionsKt.addAll(options, Zodiac.getConstellationNames());
                titleView.setText(R.string.picker_title_constellations);
                break;
            }
            default: {
                CollectionsKt.addAll(options, optionLabels);
                titleView.setText(R.string.picker_title_default);
            }
        }
        OptionsPickerBuilder builder = new OptionsPickerBuilder(getContext(), new OnOptionsSelectListener() {
            @Override
            public final void onOptionsSelect(int options1, int options2, int options3, View view) {
                OptionPickerDialog dialog = OptionPickerDialog.this;
                // options1 indexes options, the same list later given to picker.setPicker, so the positions
                // line up.
                String option = options.get(options1);
                dialog.setSelected(option);
            }
        });
        builder.setContentTextSize(16);
        builder.setSubCalSize(16);
        builder.setOutSideCancelable(false);
        // The custom picker layout is used as inflated, because the shared callback binds nothing.
        builder.setLayoutRes(R.layout.layout_picker_options, EmptyLayoutCallback.INSTANCE);
        // text_color is reused as title, wheel and outside background colour.
        int color = R.color.text_color;
        builder.setTitleBgColor(AppUtils.getColor(color));
        builder.setTextColorCenter(AppUtils.getColor(R.color.cancel_color));
        builder.setTextColorOut(AppUtils.getColor(R.color.confirm_color));
        builder.setBgColor(AppUtils.getColor(color));
        builder.setOutSideColor(AppUtils.getColor(color));
        builder.setLineSpacingMultiplier(2.0f);
        builder.isCenterLabel(false);
        builder.isDialog(false);
        // With isDialog(false), the picker is attached to this dialog's own container instead of
        // opening on its own.
        builder.setDecorView(pickerContainer);
        OptionsPickerView picker = builder.build();
        // One list gives one wheel column, the same list whose indexes the select callback reads.
        picker.setPicker(options);
        // If the picker closes itself, the dialog goes too, so no empty shell stays on screen.
        picker.setOnDismissListener(new com.bigkoo.pickerview.listener.OnDismissListener() {
            @Override
            public final void onDismiss(Object obj) {
                dismiss();
            }
        });
        picker.show(false);
        // Confirm sends the current selection to the listener and closes.
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // picker.returnData() runs before getSelected is read, so a value the callback stores
                // during that call is included.
                if (picker != null) {
                    picker.returnData();
                    listener.onSelect(OptionPickerDialog.this.getSelected());
                }
                // Runs whether or not the listener was called.
                dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    /**
     * Receives the chosen option text, or an empty string from the retain button.
     */
    public interface OnOptionSelectListener {
        void onSelect(String selected);
    }
}
