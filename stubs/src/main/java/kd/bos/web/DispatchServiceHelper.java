// Stand-in for the platform's dispatch of a service call by name: the named service's in-process implementation
// (see ServiceFactory) runs the public method of that name that takes the arguments.
package kd.bos.web;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.service.ServiceFactory;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBOSService(String serviceName, String methodName, Object... args) {
        return invoke(ServiceFactory.getService(serviceName), methodName, args);
    }

    public static Object invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... args) {
        // The appId argument is ignored in this stub, so the service is found by its name alone,
        // whereas the platform routes the call to that app's service.
        return invoke(ServiceFactory.getService(serviceName), methodName, args);
    }

    /** Runs the public method of the target that has the name and accepts the arguments. */
    public static Object invoke(Object target, String methodName, Object... args) {
        Object[] values = args == null ? new Object[0] : args;
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(methodName) && accepts(m.getParameterTypes(), values)) {
                try {
                    return m.invoke(target, values);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(target.getClass().getName() + " has no method " + methodName + " for " + values.length + " arguments");
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !wrap(types[i]).isInstance(args[i])) {
                return false;
            }
            if (args[i] == null && types[i].isPrimitive()) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        return type == char.class ? Character.class : type == short.class ? Short.class : type == byte.class ? Byte.class : Float.class;
    }
}
