/*
 * Bottom-anchored dialog that lists theme items in a vertical RecyclerView and passes the chosen
 * theme on to the caller's listener. The constructor builds everything: the content view, a
 * full-width window, a close button and a ThemeAdapter whose callback dismisses the dialog before
 * forwarding the theme and isCommon flag. Callers fill or replace the list through updateItems at
 * any time after construction.
 */
package com.soldelix.bizalbum.ui.choosemode.theme.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.model.ThemeModeItem;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import com.soldelix.memory.R;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class ThemeChooseDialog extends Dialog {
    private final ThemeAdapter.OnThemeSelectListener listener;

    /**
     * Created in the constructor, so updateItems never sees it unset.
     */
    private ThemeAdapter adapter;

    public ThemeChooseDialog(Context context, ThemeAdapter.OnThemeSelectListener listener) {
        super(context, R.style.popup_dialog);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = listener;
        setContentView(R.layout.theme_choose_dialog);
        Window window = getWindow();
        if (window != null) {
            // -1 and -2 are the platform's MATCH_PARENT and WRAP_CONTENT, so the dialog spans the
            // full width and only as much height as its content. getWindow can return null, hence
            // the guards.
            window.setLayout(-1, -2);
        }
        Window window2 = getWindow();
        if (window2 != null) {
            window2.setGravity(Gravity.BOTTOM);
        }
        // Closing only dismisses the dialog. The caller's listener is not told, so it receives a
        // callback only when a theme is picked.
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                ThemeChooseDialog.this.dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        View findViewById = findViewById(R.id.recycler_view);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.recycler_view)");
        RecyclerView recyclerView = (RecyclerView) findViewById;
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        this.adapter = new ThemeAdapter(new ThemeAdapter.OnThemeSelectListener() {
            @Override
            public void onThemeSelected(String theme, boolean isCommon) {
                Intrinsics.checkNotNullParameter(theme, "theme");
                // The dialog is dismissed before the caller's callback runs, so the callback may
                // open other UI without this dialog still on top.
                ThemeChooseDialog.this.dismiss();
                ThemeChooseDialog.this.listener.onThemeSelected(theme, isCommon);
            }
        });
        recyclerView.setAdapter(this.adapter);
    }

    /**
     * Replaces the contents rather than appending. clear2 runs before addAll2, so an empty list
     * leaves the dialog empty, and the refresh is signalled after both steps.
     */
    public final void updateItems(List<ThemeModeItem> list) {
        Intrinsics.checkNotNullParameter(list, "list");
        this.adapter.clear2();
        this.adapter.addAll2(list);
        this.adapter.notifyDataSetChanged();
    }
}
