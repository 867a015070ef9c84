/*
 * Routes the shared fpdk API flow in FpdkApiPlugin to the service registered for type
 * "invoiceSelect".
 */
package kd.imc.rim.formplugin.message.fpdk;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FpdkGxInvoicesPlugin extends FpdkApiPlugin {


    private static Log LOGGER = LogFactory.getLog(FpdkGxInvoicesPlugin.class);

    @Override
    public String getMagType() {
        return "invoiceSelect";
    }
}
