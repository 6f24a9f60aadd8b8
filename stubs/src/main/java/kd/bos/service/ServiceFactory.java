// Stand-in for the platform's service factory: a service is found by its interface's simple name (or by name) in the
// service.* settings of host.properties and runs in this process; one instance per service.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.host.HostSettings;

public final class ServiceFactory {

    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        return (T) getService(serviceClass.getSimpleName());
    }

    public static Object getService(String serviceName) {
        return INSTANCES.computeIfAbsent(serviceName, name -> {
            String impl = HostSettings.get("service." + name);
            if (impl == null) {
                throw new IllegalArgumentException("no service " + name + " is registered (service." + name + " in host.properties)");
            }
            try {
                return Class.forName(impl).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create service " + impl, e);
            }
        });
    }
}
