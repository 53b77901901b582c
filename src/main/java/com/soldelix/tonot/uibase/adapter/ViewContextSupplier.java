/*
 * Zero-argument function that returns the captured item view's Context. ACommonViewHolder uses it
 * as its lazy context initializer, so the lookup waits until first use.
 */
package com.soldelix.tonot.uibase.adapter;

import android.content.Context;
import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ViewContextSupplier extends Lambda<Context> implements Function0<Context> {
    final View itemView;

    @Override
    public final Context invoke() {
        return itemView.getContext();
    }

    ViewContextSupplier(View itemView) {
        super(0);
        this.itemView = itemView;
    }
}
