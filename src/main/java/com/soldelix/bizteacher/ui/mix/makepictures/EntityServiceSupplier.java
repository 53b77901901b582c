/*
 * Zero-argument Kotlin function object that builds the EntityService network API through the
 * shared RetrofitClient; MakePicturesViewModel gives INSTANCE to LazyKt.lazy, so the service is
 * created only on first access.
 */
package com.soldelix.bizteacher.ui.mix.makepictures;

import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.network.RetrofitClient;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class EntityServiceSupplier extends Lambda<EntityService> implements Function0<EntityService> {
    public static final EntityServiceSupplier INSTANCE = new EntityServiceSupplier();

    EntityServiceSupplier() {
        // The 0 is the function's arity, matching Function0.
        super(0);
    }

    @Override // kotlin.jvm.functions.Function0
    public final EntityService invoke() {
        return RetrofitClient.instance().createApiService(EntityService.class);
    }
}
