/*
 * Runs two upgrade services through the host after loading home-verify.json, then queries the
 * tables they write to.
 */
package kd.imc.rim.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.HostTestSupport;

class UpgradeJobsTest extends HostTestSupport {

    /**
     * The leading space lets CALL be appended straight after the service name.
     */
    private static final String CALL = " afterExecuteSqlWithResult [\"5.0.8\", \"1\", \"taxc\", \"rim.sql\"]";

    @Test
    void oldExpenseTypesBecomeCollectionConfigsOnce() {
        // The upgrade runs twice, and the query below still finds exactly two bill numbers.
        run("load examples/home-verify.json", "service imc.rim BillConfigUpgradeService" + CALL, "service imc.rim BillConfigUpgradeService" + CALL);
        // The rows are ordered by id, which puts bx02 before bx01.
        assertEquals("[bx02, bx01]", QueryServiceHelper.query("rim_fpzs_config", "rim_fpzs_config_entry.bill_number n", null, "id")
                .stream().map(r -> r.getString("n")).collect(java.util.stream.Collectors.toList()).toString());
        assertEquals("2", QueryServiceHelper.queryOne("rim_fpzs_config", "qrcode_type", new QFilter("schema_number", "=", "bx01").toArray()).getString("qrcode_type"));
    }

    @Test
    void downloadConfigsWithoutFrequencyGetTheDefault() {
        run("load examples/home-verify.json", "service imc.rim DownConfigUpgradeService" + CALL);
        // Record 9001 ends up with the default "5;10;15;20;26", while 9002 ends up with "1;15".
        assertEquals("5;10;15;20;26", QueryServiceHelper.queryOne("rim_down_init", "down_frequency", new QFilter("id", "=", 9001L).toArray()).getString("down_frequency"));
        assertEquals("1;15", QueryServiceHelper.queryOne("rim_down_init", "down_frequency", new QFilter("id", "=", 9002L).toArray()).getString("down_frequency"));
    }
}
