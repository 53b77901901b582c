/*
 * One-argument Kotlin function object that configures an image request for a menu item. Given a
 * DisplayOptions builder, it targets the captured ImageView and tags the request with the item's
 * icon URL.
 */
package com.soldelix.tonot.uibase.adapter;

import android.widget.ImageView;

import app.service.image.options.DisplayOptions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class IconLoadConfigurer extends Lambda implements Function1 {
    final MenusAdapter.MenuItem2 item;
    final ImageView icon;

    public final void configure(DisplayOptions.Builder builder) {
        Intrinsics.checkNotNullParameter(builder, "$receiver");
        builder.setTarget(icon);
        builder.setTag(item.getIconUrl());
    }

    @Override
    public Object invoke(Object p0) {
        configure((DisplayOptions.Builder)p0);
        return Unit.INSTANCE;
    }

    IconLoadConfigurer(MenusAdapter.MenuItem2 item, ImageView icon) {
        // Arity 1 matches the single builder argument.
        super(1);
        this.item = item;
        this.icon = icon;
    }
}
