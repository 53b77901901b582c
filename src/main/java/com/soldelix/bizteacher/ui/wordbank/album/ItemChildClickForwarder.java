/*
 * Adapts a Kotlin three-argument function to the BaseQuickAdapter child-click listener, so a
 * lambda taking adapter, view and position can be registered where the Java listener type is
 * needed.
 */
package com.soldelix.bizteacher.ui.wordbank.album;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

import kotlin.jvm.functions.Function3;

final class ItemChildClickForwarder implements BaseQuickAdapter.OnItemChildClickListener {
    private final Function3 callback;

    ItemChildClickForwarder(Function3 callback) {
        this.callback = callback;
    }

    @Override
    public final void onItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
        // The position is boxed because Function3.invoke takes Object arguments.
        this.callback.invoke(baseQuickAdapter, view, Integer.valueOf(position));
    }
}
