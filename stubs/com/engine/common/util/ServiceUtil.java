// Stand-in for the host platform's service factory; not deployed with the add-on.
package com.engine.common.util;

public class ServiceUtil {

    public static <T> T getService(Class<T> serviceClass) {
        try {
            return serviceClass.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + serviceClass.getName(), e);
        }
    }
}
