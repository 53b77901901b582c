/*
 * Zero-argument function that creates a new MutableLiveData already holding true;
 * MakePicturesViewModel gives INSTANCE to LazyKt.lazy, so its ready flag starts out true on first
 * access.
 */
package com.soldelix.bizteacher.ui.mix.makepictures;

import androidx.lifecycle.MutableLiveData;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class TrueFlagSupplier extends Lambda<MutableLiveData<Boolean>> implements Function0<MutableLiveData<Boolean>> {
    public static final TrueFlagSupplier INSTANCE = new TrueFlagSupplier();

    TrueFlagSupplier() {
        super(0);
    }

    @Override // kotlin.jvm.functions.Function0
    public final MutableLiveData<Boolean> invoke() {
        return new MutableLiveData<>(true);
    }
}
