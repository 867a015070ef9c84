// Stand-in for the micro-services of the invoice base-data app (imc/bdm), which is outside this product:
// DispatchServiceHelper asks this factory for a service by name.
package kd.imc.bdm.servicehelper;

public class ServiceFactory {

    public static Object getService(String serviceName) {
        return "InvoiceCollectionService".equals(serviceName) ? new InvoiceCollectionService() : null;
    }
}
