// Stand-in for the platform's second service factory; it finds services as ServiceFactory does.
package kd.bos.service;

public final class ServiceSvcFactory {

    private ServiceSvcFactory() {
    }

    public static <T> T getService(Class<T> serviceClass) {
        return ServiceFactory.getService(serviceClass);
    }
}
