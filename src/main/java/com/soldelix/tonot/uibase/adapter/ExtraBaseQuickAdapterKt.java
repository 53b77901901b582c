/*
 * Adapter base that adds image loading. configureRequest lets a caller fill a fresh DisplayOptions
 * builder through a lambda, then hands the built options to the ImageLoader obtained from the
 * ServiceManager. Because the method is final, subclasses cannot change that path.
 */
package com.soldelix.tonot.uibase.adapter;

import com.chad.library.adapter.base.BaseViewHolder;

import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public abstract class ExtraBaseQuickAdapterKt<D, VH extends BaseViewHolder> extends ExtraBaseQuickAdapter<D, VH> {
    
    public final void configureRequest(Function1<? super DisplayOptions.Builder, Unit> reqConfigs) {
        Intrinsics.checkNotNullParameter(reqConfigs, "reqConfigs");
       
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        reqConfigs.invoke(builder);
        ServiceManager.getInstance().getService(ImageLoader.class).load(builder.build());
    }
}
