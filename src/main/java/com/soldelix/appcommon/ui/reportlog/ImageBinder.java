/*
 * One-argument function object that configures an image display request. It points the builder at
 * the thumbnail ImageView and tags the request with the file path.
 */
package com.soldelix.appcommon.ui.reportlog;

import android.widget.ImageView;

import app.service.image.options.DisplayOptions.Builder;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ImageBinder extends Lambda<Unit> implements Function1<Builder, Unit> {
    final ImageView imageView;
    final String path;

    ImageBinder(ImageView imageView, String path) {
        // The argument 1 is the function's arity, matching Function1.
        super(1);
        this.imageView = imageView;
        this.path = path;
    }

    @Override
    public Unit invoke(Builder builder) {
        // Unit is returned only to satisfy the Function1 contract.
        configure(builder);
        return Unit.INSTANCE;
    }

    public final void configure(Builder builder) {
        Intrinsics.checkParameterIsNotNull(builder, "$receiver");
        builder.setTarget(this.imageView);
        builder.setTag(this.path);
    }
}
