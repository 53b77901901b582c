/*
 * Kotlin zero-argument function that builds the EntityService from the shared Retrofit client.
 * SchoolCommonInfoManager wraps it in lazy, so invoke runs when the service is first needed.
 */
package app.album.mix;

import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.network.RetrofitClient;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ServiceFactory extends Lambda<EntityService> implements Function0<EntityService> {
    public static final ServiceFactory INSTANCE = new ServiceFactory();

    @Override
    public final EntityService invoke() {
        return RetrofitClient.instance().createApiService(EntityService.class);
    }

    ServiceFactory() {
        // The 0 passed to Lambda is the function's arity, matching Function0.
        super(0);
    }
}
