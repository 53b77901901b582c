package app.album.mix;

import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.network.RetrofitClient;

import g.c0.c.a;
import g.c0.d.n_2;

/**
 * Supplies the EntityService used by SchoolCommonInfoManager, built through RetrofitClient.
 */
final class ServiceFactory extends n_2<EntityService> implements a<EntityService> {
    public static final ServiceFactory INSTANCE = new ServiceFactory();

    @Override
    public final EntityService c() {
        return RetrofitClient.instance().createApiService(EntityService.class);
    }

    ServiceFactory() {
        super(0);
    }
}
