// Stand-in for the platform's dispatch to an app's service by factory prefix, app and service name: the class
// "<factoryQualifiedPrefix>.<serviceName>" runs in this process (one instance each) and its public method of that
// name takes the arguments.
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    private DispatchServiceHelper() {
    }

    public static Object invokeService(String factoryQualifiedPrefix, String appId, String serviceName, String methodName, Object... args) {
        Object service = SERVICES.computeIfAbsent(factoryQualifiedPrefix + "." + serviceName, name -> {
            try {
                return Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no service " + serviceName + " of app " + appId + " (" + name + ")", e);
            }
        });
        return kd.bos.web.DispatchServiceHelper.invoke(service, methodName, args);
    }
}
