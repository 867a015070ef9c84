/*
 * Routes the shared fpdk API flow in FpdkApiPlugin to the service registered for type
 * "statisticConfirm".
 */
package kd.imc.rim.formplugin.message.fpdk;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FpdkGxConfirmPlugin extends FpdkApiPlugin {


    private static Log LOGGER = LogFactory.getLog(FpdkGxConfirmPlugin.class);

    @Override
    public String getMagType() {
        return "statisticConfirm";
    }
}
