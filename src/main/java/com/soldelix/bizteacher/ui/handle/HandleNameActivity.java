/*
 * Holds the screen's view in a HandleNameView and offers two ways to build its launch intent. One
 * carries no data. The other first puts a list of integer ids into StashHolder, so whoever reads
 * those ids must take them from there, not from the intent.
 */
package com.soldelix.bizteacher.ui.handle;

import android.content.Context;
import android.content.Intent;

import com.soldelix.tonot.uibase.activities.AppBaseViewDelegateActivity;
import com.soldelix.tonot.uibase.tools.StashHolder;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class HandleNameActivity extends AppBaseViewDelegateActivity<HandleNameView> {

    /**
     * A single shared builder; the static newIntent methods delegate to it.
     */
    public static final IntentBuilder Companion = new IntentBuilder();

    public static final class IntentBuilder {

        private IntentBuilder() {
        }

        public final Intent createIntent(Context context) {
            // The Kotlin intrinsics throw at once on a null argument, rather than letting a null
            // reach the Intent.
            Intrinsics.checkParameterIsNotNull(context, "context");
            return new Intent(context, HandleNameActivity.class);
        }

        public final Intent createIntentWithIds(Context context, List<Integer> list) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(list, "list");
            // The ids are stashed as a side effect and are not put in the intent's extras.
            StashHolder.stashItems(list);
            return new Intent(context, HandleNameActivity.class);
        }
    }

    @Override
    protected HandleNameView provideVModule() {
        return new HandleNameView(this);
    }

    public static final Intent newIntent(Context context) {
        return Companion.createIntent(context);
    }

    public static final Intent newIntent(Context context, List<Integer> list) {
        return Companion.createIntentWithIds(context, list);
    }
}
