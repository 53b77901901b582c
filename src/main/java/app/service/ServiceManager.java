package app.service;

import android.util.SparseArray;

public class ServiceManager {
    private SparseArray<Class<Service2>> serviceClasses = new SparseArray<>();
    private SparseArray<Service2> serviceInstances = new SparseArray<>();

    private ServiceManager() {
    }

    public static ServiceManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Needs an accessible no-argument constructor. Returns null when reflection fails, and the
     * error is only printed.
     */
    private <T> T createInstance(Class<T> clazz) {
        try {
            return clazz.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public synchronized <serivce extends Service2> serivce getService(Class<serivce> clazz) {
        // Synchronized, as services are asked for from several threads. Both maps are keyed by the
        // requested class's hashCode, so an instance is created on first request and then reused.
        Service2 instance = serviceInstances.get(clazz.hashCode());
        if (instance != null) {
            return (serivce) instance;
        }
        Class<Service2> classType = serviceClasses.get(clazz.hashCode());
        if (classType != null) {
            instance = createInstance(classType);
            // A failed creation stores null here, so the next call tries to create it again.
            serviceInstances.put(clazz.hashCode(), instance);
            return (serivce) instance;
        }
        return null;
    }

    /**
     * 注册服务
     *
     * @param service      服务接口
     * @param serviceImpl  服务实现类
     * @param <service>    服务类型
     * @param <serviceImpl> 服务实现类型
     */
    @SuppressWarnings("unchecked")
    public synchronized <service extends Service2, serviceImpl extends service> void register(Class<service> service, Class<serviceImpl> serviceImpl) {
        // Registering the same interface again replaces the implementation class, but an instance
        // that is already cached keeps being returned.
        serviceClasses.put(service.hashCode(), (Class<Service2>) serviceImpl);
    }

    /**
     * The holder class delays creating the singleton until the first getInstance call.
     */
    private static class Holder {
        private static final ServiceManager INSTANCE = new ServiceManager();
    }
}
