/*
 * Base view holder that binds a data item of type D and gives subclasses lazy access to the item
 * view's Context, pixel dimensions, typed child views, the owning adapter and the image-loading
 * service. A holder is built from a ready item view or from a layout inflated for a parent. The
 * constructor runs the onInit hook and only then sets up the lazy context. The adapter reference
 * is captured when the base library calls setAdapter, so getAdapter returns null until then.
 */
package com.soldelix.tonot.uibase.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public abstract class ACommonViewHolder<D> extends BaseViewHolder {
    /**
     * Resolved from itemView on the first getContext call. NONE mode means no synchronization, so
     * it is meant for use on a single (UI) thread.
     */
    private final Lazy<Context> contextLazy;

    private D data;

    protected final Context getContext() {
        return this.contextLazy.getValue();
    }

    protected final int getDimen(int theId) {
        return getContext().getResources().getDimensionPixelSize(theId);
    }

    private BaseQuickAdapter<D, ? extends BaseViewHolder> adapter;
    protected final BaseQuickAdapter<D, ? extends BaseViewHolder> getAdapter() {
        return adapter;
    }
    
    protected /*open*/ void onInit() {
    }

    /**
     * Rejects a null itemView before it reaches the superclass constructor, because the call to
     * super must come first.
     */
    private static View checkItemView(View itemView) {
        Intrinsics.checkNotNullParameter(itemView, "itemView");
        return itemView;
    }
   
    /**
     * onInit runs before contextLazy is assigned, so overrides must not call getContext() or
     * getDimen() there.
     */
    public ACommonViewHolder(View itemView) {
        super(checkItemView(itemView));
        onInit();
        this.contextLazy = LazyKt.lazy(LazyThreadSafetyMode.NONE, new ViewContextSupplier(itemView));
    }

    public ACommonViewHolder(Context context, int theViewLayoutRes, ViewGroup viewParent) {
        this(inflateItemView(context, theViewLayoutRes, viewParent));
    }

    private static View inflateItemView(Context context, int theViewLayoutRes, ViewGroup viewParent) {
        Intrinsics.checkNotNullParameter(context, "context");
        // With attachToRoot false the parent only supplies layout parameters, and the RecyclerView
        // attaches the view itself later.
        View view = LayoutInflater.from(context).inflate(theViewLayoutRes, viewParent, false);
        Intrinsics.checkNotNullExpressionValue(view, "LayoutInflater.from(cont…iewLayoutRes, viewParent)");
        return view;
    }
    
    /**
     * The caller's lambda fills a fresh builder, and the built options go straight to the
     * ImageLoader service.
     */
    protected /*open*/ void configureRequest(Function1<? super DisplayOptions.Builder, Unit> reqConfigs) {
        Intrinsics.checkNotNullParameter(reqConfigs, "reqConfigs");
       
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        reqConfigs.invoke(builder);
        ServiceManager.getInstance().getService(ImageLoader.class).load(builder.build());
    }

    protected final void setData(D data) {
        this.data = data;
    }

    public final <V extends View> V getViewById(int theViewId) {
        View view = getView(theViewId);
        Intrinsics.checkNotNullExpressionValue(view, "getView(theViewId)");
        // The cast is unchecked, so asking for the wrong view type fails with ClassCastException
        // at the caller's assignment.
        return (V)view;
    }

    @Override
    protected /*open*/ BaseViewHolder setAdapter(BaseQuickAdapter<?, ?> adapter) {
        this.adapter = (BaseQuickAdapter<D, ? extends BaseViewHolder>)adapter;
        BaseViewHolder holder = super.setAdapter(adapter);
        Intrinsics.checkNotNullExpressionValue(holder, "super.setAdapter(adapter)");
        return holder;
    }
}
