/*
 * A one-argument Kotlin function object that configures a display request for a poster cell image.
 * invoke casts its argument to DisplayOptions.Builder, applies the placeholder, target, tag,
 * retain and fitted settings, and returns Unit.
 */
package com.soldelix.bizteacher.ui.mix.makepictures;

import app.service.image.options.DisplayOptions;
import app.resource.ColorIds;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class PosterImageConfigurer extends Lambda implements Function1 {
    final ItemImgPosterViewHolder holder;
    final String tag;

    PosterImageConfigurer(String str, ItemImgPosterViewHolder itemImgPosterViewHolder) {
        // Arity 1, matching Function1.
        super(1);
        this.tag = str;
        this.holder = itemImgPosterViewHolder;
    }

    @Override
    public Object invoke(Object obj) {
        configure((DisplayOptions.Builder) obj);
        return Unit.INSTANCE;
    }

    public final void configure(DisplayOptions.Builder builder) {
        Intrinsics.checkNotNullParameter(builder, "$receiver");
        builder.setPlaceholderResId(ColorIds.image_placeholder);
        // Throws if the holder's views have not been initialized yet.
        builder.setTarget(ItemImgPosterViewHolder.getArtImage(this.holder));
        builder.setTag(this.tag);
        builder.setRetain(true);
        builder.setFitted(true);
    }
}
