/*
 * Builds a fragment whose view is a HandleNameView and carries an integer type in its arguments.
 */
package com.soldelix.bizteacher.ui.handle;

import android.content.Context;
import android.os.Bundle;

import com.soldelix.tonot.uibase.mvx.fragment.MvxFragment;
import com.soldelix.tonot.uibase.mvx.v.BaseView;

import kotlin.jvm.internal.Intrinsics;

public final class HandleNameFragment extends MvxFragment<BaseView> {

    public static final Factory FACTORY = new Factory();

    public static final class Factory {

        private Factory() {
        }

        /**
         * The type is stored under the "type" key so that it survives the fragment being
         * recreated.
         */
        public final HandleNameFragment create(int type) {
            HandleNameFragment fragment = new HandleNameFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("type", type);
            fragment.setArguments(bundle);
            return fragment;
        }
    }

    @Override
    protected BaseView createMvxView() {
        // Relies on the base class having set its context field, and fails fast if it is null.
        Context context = this.context;
        Intrinsics.checkExpressionValueIsNotNull(context, "context");
        return new HandleNameView(context);
    }

    public static final HandleNameFragment newInstance(int type) {
        return FACTORY.create(type);
    }

}
