// Stand-in for the Kingdee Cosmic platform: calls a micro-service of an application. As the
// platform does, it asks the application's kd.<cloud>.<app>.servicehelper.ServiceFactory for the
// service by name and calls the method of that name that takes the arguments.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        try {
            Class<?> factory = Class.forName("kd." + cloudId + "." + appId + ".servicehelper.ServiceFactory");
            Object service = factory.getMethod("getService", String.class).invoke(null, serviceName);
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                    return (T) m.invoke(service, params);
                }
            }
            throw new KDBizException(serviceName + " has no method " + methodName + " of " + params.length + " arguments");
        } catch (ClassNotFoundException e) {
            throw new KDBizException("application " + cloudId + "." + appId + " has no service factory");
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            throw t instanceof RuntimeException ? (RuntimeException) t : new KDBizException(String.valueOf(t));
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.toString());
        }
    }
}
