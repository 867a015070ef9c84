/*
 * Routes the shared fpdk API flow in FpdkApiPlugin to the service registered for type
 * "taxperiodQuery".
 */
package kd.imc.rim.formplugin.message.fpdk;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FpdkDqtjcxPlugin extends FpdkApiPlugin {


    private static Log LOGGER = LogFactory.getLog(FpdkDqtjcxPlugin.class);

    @Override
    public String getMagType() {
        return "taxperiodQuery";
    }
}
