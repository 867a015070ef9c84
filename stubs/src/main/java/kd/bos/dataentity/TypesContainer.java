// Stand-in for the Kingdee Cosmic platform: one instance per class name, made on first use.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {

    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getOrRegisterSingletonInstance(String className) {
        return (T) SINGLETONS.computeIfAbsent(className, n -> {
            try {
                return Class.forName(n).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no service class " + n, e);
            }
        });
    }
}
