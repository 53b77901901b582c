/*
 * Shows a bottom-anchored list of six labelled options, of which four can be picked, and reports
 * the chosen type number through OnRetainSelectListener. onCreate binds the views, builds the
 * adapter, wires the handlers and fills the list last, so populateItems depends on the adapter
 * created earlier in the same method. Tapping a row only records its type in the adapter. The done
 * button reads that type back and either reports it at once or, for two of the types, first asks
 * for confirmation in a separate ConfirmDialog. On both paths this dialog closes after the
 * listener is notified.
 */
package album.theme.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizalbum.adapter.ResourceOrRetainAdapter;
import com.soldelix.bizalbum.model.ResourceOrRetainItem;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.dialog.LoadingDialog;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import com.soldelix.memory.R;
import app.util.AppUtils;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class ResourceRetainDialog extends LoadingDialog {
    /**
     * Receives only types 1, 2, 4 or 5, because the done handler routes every other value to a
     * hint toast.
     */
    private final OnRetainSelectListener listener;

    /**
     * These fields are null until onCreate assigns them, and each read throws an
     * uninitialized-property exception naming the field.
     */
    private TextView titleView;
    private TextView rightView;
    private TextView doneView;
    private RecyclerView recyclerView;
    private ResourceOrRetainAdapter adapter;

    public ResourceRetainDialog(Context context, OnRetainSelectListener listener) {
        super(context, R.style.DialogStyle);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = listener;
    }

    /**
     * Opens a second dialog on top of this sheet. Confirm notifies the listener with type, then
     * closes the confirmation and this sheet. Cancel uses the shared dismiss listener, which
     * closes only the confirmation and leaves the sheet open with its selection intact.
     */
    private final void showConfirmDialog(String title, String message, final int type) {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                getListener().onSelect(type);
                dialogInterface.dismiss();
                dismiss();
            }
        });
        builder.setNegativeButton(R.string.str_cancel, DismissClickListener.INSTANCE);
        builder.create().show();
    }

    /**
     * Must run after setContentView, because it looks up views in the inflated layout; a cast
     * fails if a view has a different type.
     */
    private void bindViews() {
        View findViewById = findViewById(R.id.tv_title);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.tv_title)");
        this.titleView = (TextView) findViewById;
        View findViewById2 = findViewById(R.id.tv_right);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.tv_right)");
        this.rightView = (TextView) findViewById2;
        View findViewById3 = findViewById(R.id.tv_done);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.tv_done)");
        this.doneView = (TextView) findViewById3;
        View findViewById4 = findViewById(R.id.recycler_view);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(R.id.recycler_view)");
        this.recyclerView = (RecyclerView) findViewById4;
    }

    /**
     * Builds one item per labelled type, pairing the label text with its loop index, so the items
     * carry types 0 to 5 in order. It then replaces the adapter's data with them, which means it
     * must follow the adapter setup in onCreate.
     */
    private final void populateItems() {
        ArrayList<ResourceOrRetainItem> arrayList = new ArrayList<>();
        // types 0..5 get a label; type 6 has none and is skipped
        for (int i = 0; i <= 6; i++) {
            int id;
            switch (i) {
                case 0:
                    id = R.string.str_resource_header;
                    break;
                case 1:
                    id = R.string.str_resource_part;
                    break;
                case 2:
                    id = R.string.str_resource_all;
                    break;
                case 3:
                    id = R.string.str_retain_header;
                    break;
                case 4:
                    id = R.string.str_retain_part;
                    break;
                case 5:
                    id = R.string.str_retain_all;
                    break;
                default:
                    id = 0;
                    break;
            }
            // The id check decides which types appear, not the loop bound, so giving a type a
            // label in the switch is enough to add its row.
            if (id > 0) {
                String string = AppUtils.getString(id);
                Intrinsics.checkNotNullExpressionValue(string, "AppUtils.getString(id)");
                arrayList.add(new ResourceOrRetainItem(string, i));
            }
        }
        ResourceOrRetainAdapter resourceOrRetainAdapter = adapter;
        if (resourceOrRetainAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
            throw null;
        }
        resourceOrRetainAdapter.setNewData(arrayList);
    }

    public final OnRetainSelectListener getListener() {
        return listener;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.layout_resource_retain_dialog);
        Window window = getWindow();
        // Without a window nothing below runs, so the views stay unbound and no handlers are set.
        if (window != null) {
            Intrinsics.checkNotNullExpressionValue(window, "window ?: return");
            // Full width, wrapped height, pinned to the bottom.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            bindViews();
            TextView textView = titleView;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvTitle");
                throw null;
            }
            textView.setText(AppUtils.getString(R.string.str_resource_retain_title));
            RecyclerView recyclerView = this.recyclerView;
            if (recyclerView != null) {
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                // The adapter starts empty, and populateItems fills it at the end of onCreate.
                adapter = new ResourceOrRetainAdapter(new ArrayList());
                RecyclerView recyclerView2 = this.recyclerView;
                if (recyclerView2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
                    throw null;
                }
                ResourceOrRetainAdapter resourceOrRetainAdapter = adapter;
                if (resourceOrRetainAdapter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                    throw null;
                }
                recyclerView2.setAdapter(resourceOrRetainAdapter);
                ResourceOrRetainAdapter resourceOrRetainAdapter2 = adapter;
                if (resourceOrRetainAdapter2 != null) {
                    resourceOrRetainAdapter2.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                        @Override
                        public final void onItemClick(final BaseQuickAdapter baseQuickAdapter, View view, int i) {
                            // The row is looked up by position in the adapter's data, so positions
                            // must match that list.
                            ResourceOrRetainItem item = adapter.getData().get(i);
                            ResourceOrRetainItem resourceOrRetainItem = item;
                            // Only types 1, 2, 4 and 5 can be selected. Taps on types 0 and 3
                            // change nothing, so the recorded selection can never become either of
                            // those.
                            if (resourceOrRetainItem.getType() == 5 || resourceOrRetainItem.getType() == 4 || resourceOrRetainItem.getType() == 2 || resourceOrRetainItem.getType() == 1) {
                                adapter.setSelectedType(resourceOrRetainItem.getType());
                                // Every row is rebound so that rows showing the old selected type
                                // can redraw as well.
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                    TextView textView2 = rightView;
                    if (textView2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mTvRight");
                        throw null;
                    }
                    textView2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            NBSActionInstrumentation.onClickEventEnter(view, this);
                            // The right view closes the sheet without notifying the listener.
                            dismiss();
                            NBSActionInstrumentation.onClickEventExit();
                        }
                    });
                    TextView textView3 = doneView;
                    if (textView3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mTvDone");
                        throw null;
                    }
                    textView3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            NBSActionInstrumentation.onClickEventEnter(view, this);
                            // Types 1 and 4 are reported and the sheet closes at once. Types 2 and
                            // 5 first need confirmation, each with its own title and message. Any
                            // other value only shows a hint toast and keeps the sheet open. For
                            // example, tapping the type 2 row and then done opens the
                            // confirmation, and confirming calls onSelect(2).
                            switch (adapter.getSelectedType()) {
                                case 1:
                                case 4:
                                    getListener().onSelect(adapter.getSelectedType());
                                    dismiss();
                                    break;
                                case 2:
                                    String allTitle = AppUtils.getString(R.string.str_resource_all_title);
                                    Intrinsics.checkNotNullExpressionValue(allTitle, "AppUtils.getString(R.str…g.str_resource_all_title)");
                                    String allDesc = AppUtils.getString(R.string.str_resource_all_desc);
                                    Intrinsics.checkNotNullExpressionValue(allDesc, "AppUtils.getString(R.string.str_resource_all_desc)");
                                    showConfirmDialog(allTitle, allDesc, adapter.getSelectedType());
                                    break;
                                case 5:
                                    String retainTitle = AppUtils.getString(R.string.str_reatain_all_title);
                                    Intrinsics.checkNotNullExpressionValue(retainTitle, "AppUtils.getString(R.string.str_reatain_all_title)");
                                    String retainDesc = AppUtils.getString(R.string.str_reatain_all_desc);
                                    Intrinsics.checkNotNullExpressionValue(retainDesc, "AppUtils.getString(R.string.str_reatain_all_desc)");
                                    showConfirmDialog(retainTitle, retainDesc, adapter.getSelectedType());
                                    break;
                                default:
                                    ToastHelper.getInstance().showShortToast(getContext(), R.string.str_select_option_hint);
                                    break;
                            }
                            NBSActionInstrumentation.onClickEventExit();
                        }
                    });
                    TextView textView4 = doneView;
                    if (textView4 != null) {
                        // The list is filled last, so the item-click and done handlers are already
                        // attached when the rows appear.
                        textView4.setVisibility(View.VISIBLE);
                        populateItems();
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mTvDone");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("mAdapter");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
                throw null;
            }
        }
    }

    /**
     * Receives 1 or 4 directly from done, and 2 or 5 only after the user confirms.
     */
    public interface OnRetainSelectListener {
        void onSelect(int type);
    }
}
