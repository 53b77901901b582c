/*
 * Shows a dialog whose body is inflated from a layout and which closes when its OK text view is
 * tapped.
 */
package app.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.soldelix.memory.R;
public class ExplainDialog extends androidx.appcompat.app.AlertDialog {

    private TextView okView;
    private Context context;

    public ExplainDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    private void setListeners() {
        okView.setOnClickListener(this::onOkClicked);
    }

    private void initView() {
        // Inflated with a null parent, so no container layout parameters are applied;
        // setContentView then makes it the dialog body.
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_publish_explian, null);
        setContentView(contentView);
        okView = (TextView) contentView.findViewById(R.id.tv_ok);
    }

    private void onOkClicked(View view) {
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setListeners, which uses okView; reversing the calls would dereference a
        // null okView.
        initView();
        setListeners();
    }

}
