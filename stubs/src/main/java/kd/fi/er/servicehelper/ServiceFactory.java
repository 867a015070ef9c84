// Stand-in for the expense (reimbursement) system, an outside system: its micro-service
// InvoiceSignService only records what it is told (printed, and kept for the tests).
package kd.fi.er.servicehelper;

import java.util.ArrayList;
import java.util.List;

public class ServiceFactory {

    /** Calls received: "signInvoice <serialNos> <status>". */
    public static final List<String> RECEIVED = new ArrayList<>();

    public static Object getService(String name) {
        if ("InvoiceSignService".equals(name)) {
            return new InvoiceSignService();
        }
        throw new IllegalArgumentException("expense system has no service " + name);
    }

    public static class InvoiceSignService {
        public void signInvoice(List<String> serialNos, String status) {
            String call = "signInvoice " + serialNos + " " + status;
            RECEIVED.add(call);
            System.out.println("expense system: " + call);
        }
    }
}
