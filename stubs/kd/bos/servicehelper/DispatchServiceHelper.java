// Stand-in for the host platform's call into another application's service. A service is the class
// kd.<cloudId>.<appId>.service.<serviceName> (a stand-in of that application's service); the call
// runs its public method of that name on the params. With no such class it returns null.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        Class<?> service;
        try {
            service = Class.forName("kd." + cloudId + "." + appId + ".service." + serviceName);
        } catch (ClassNotFoundException e) {
            return null;
        }
        for (Method method : service.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(service.getDeclaredConstructor().newInstance(), params);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }
}
