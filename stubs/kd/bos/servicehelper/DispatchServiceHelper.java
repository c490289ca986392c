// Stand-in for the host platform's call into another application's service. No other
// application runs beside this module, so every call finds no service and returns null.
package kd.bos.servicehelper;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        return null;
    }
}
