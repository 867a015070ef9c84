/*
 * Resolves a short service name to an implementation class name and returns a shared instance from
 * the platform type container. The class overload uses the class's simple name as the key, and
 * unknown names raise a RuntimeException.
 */
package kd.imc.rim.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;

/**
 * @Description 扩展服务的创建
 **/
public class ServiceFactory {
    /**
     * Keys are simple class names and values are fully qualified class names. The map is filled
     * once, when the class loads.
     */
    private static Map<String, String> serviceMap = new HashMap<>();
    static {
        serviceMap.put("FpzsService", "kd.imc.rim.common.invoice.fpzs.FpzsService");
        serviceMap.put("FpzsAwsService", "kd.imc.rim.common.invoice.fpzs.FpzsAwsService");
        serviceMap.put("InputService", "kd.imc.rim.formplugin.message.InputService");
        serviceMap.put("RecognitionService", "kd.imc.rim.servicehelper.service.RecognitionService");
        serviceMap.put("ImageFileService", "kd.imc.rim.servicehelper.service.ImageFileService");
        serviceMap.put("InvoiceUpgradeService", "kd.imc.rim.upgrade.InvoiceUpgradeService");
        serviceMap.put("BlackSenseUpgradeService", "kd.imc.rim.upgrade.BlackSenseUpgradeService");
        serviceMap.put("DownConfigUpgradeService", "kd.imc.rim.upgrade.DownConfigUpgradeService");
        serviceMap.put("BillConfigUpgradeService", "kd.imc.rim.upgrade.BillConfigUpgradeService");
    }

    public static <T> T getService(Class<T> clazz) {
        // For example, FpzsService.class becomes the key "FpzsService". The cast is unchecked, so
        // a mismatched mapping fails only where the result is used.
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        if (className == null) {
            throw new RuntimeException(serviceName +"对应的服务实现未找到");
        }
        // The container keeps one instance per class name, so repeated lookups for a name share
        // that object.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }

    public ServiceFactory() {
    }

}
