// Stand-in for the bill system (imc/bds), an application outside this product: it receives bills
// (billId, billNo, entityId), keeps them by bill id and reports what it received.
package kd.imc.bds.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Display;

public class BillService {

    private final Map<String, Map<String, Object>> bills = new LinkedHashMap<>();

    public Map<String, Object> receiveBill(Map<String, Object> bill) {
        bills.put(String.valueOf(bill.get("billId")), bill);
        Display.add("[imc.bds] received bill " + bill.get("billId") + " " + bill.get("billNo") + " (" + bills.size() + " held)");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("errcode", "0000");
        result.put("billId", bill.get("billId"));
        return result;
    }
}
