// Stand-in for the bill system (imc/bds), an application outside this product: the platform's
// micro-service dispatch asks it for its services by name; it holds only BillService.
package kd.imc.bds.servicehelper;

public class ServiceFactory {

    private static final BillService BILL_SERVICE = new BillService();

    public static Object getService(String serviceName) {
        return "BillService".equals(serviceName) ? BILL_SERVICE : null;
    }
}
