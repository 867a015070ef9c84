/*
 * Checks that opening the licence-gated form rim_license_probe on an empty store leaves no current
 * form and prints the host's not-licensed refusal.
 */
package kd.imc.rim.common.license;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.imc.rim.HostTestSupport;

class LicenseGateTest extends HostTestSupport {

    @Test
    void gatedFormDoesNotOpenWithoutLicence() {
        run("open rim_license_probe");
        assertNull(host.current());
        assertTrue(output().contains("[rim_license_probe] not opened: 应用rim未获得许可"), output());
    }
}
