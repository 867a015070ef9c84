/*
 * Resolves the customer extension services by reading a class name from configuration and
 * instantiating that class by reflection on every call, with no caching. Both methods follow the
 * same path. When no class name is configured, or the class cannot be used, each falls back to an
 * anonymous implementation that keeps every default method of its interface.
 */
package kd.imc.rim.common.ek;

import kd.imc.rim.common.ek.service.InvoiceQueryEkService;
import kd.imc.rim.common.ek.service.InvoiceSelectService;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 客户扩展（EK）服务：扩展类名配置在参数 rim_ek 分组（键为服务名），未配置时为产品的默认实现
 */
public class EkServiceFactory {

    private EkServiceFactory() {
    }

    public static InvoiceQueryEkService getInvoiceQueryEkService() {
        String className = ImcConfigUtil.getValue("rim_ek", "invoice_query");
        if (StringUtils.isNotEmpty(className)) {
            try {
                // The class needs a public no-argument constructor; a class that cannot be found,
                // instantiated or cast to the interface falls back to the defaults without any
                // error being reported.
                return (InvoiceQueryEkService) Class.forName(className).newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                return new InvoiceQueryEkService() {
                };
            }
        }
        return new InvoiceQueryEkService() {
        };
    }

    public static InvoiceSelectService getInvoiceSelectService() {
        String className = ImcConfigUtil.getValue("rim_ek", "invoice_select");
        if (StringUtils.isNotEmpty(className)) {
            try {
                return (InvoiceSelectService) Class.forName(className).newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                return new InvoiceSelectService() {
                };
            }
        }
        return new InvoiceSelectService() {
        };
    }
}
