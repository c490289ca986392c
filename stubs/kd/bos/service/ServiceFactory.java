// Stand-in for the host platform's service lookup: the application log service, which prints the
// entries added to standard error.
package kd.bos.service;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class ServiceFactory {

    private static final ILogService LOG_SERVICE = logInfo -> System.err.println("[app log] " + logInfo);

    public static Object getService(Class<?> serviceType) {
        if (serviceType == ILogService.class) {
            return LOG_SERVICE;
        }
        throw new IllegalArgumentException("no stand-in for the service " + serviceType.getName());
    }
}
