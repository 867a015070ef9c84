/*
 * Routes the shared fpdk API flow in FpdkApiPlugin to the service registered for type
 * "statisticCreate".
 */
package kd.imc.rim.formplugin.message.fpdk;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FpdkDktjbbPlugin extends FpdkApiPlugin {


    private static Log LOGGER = LogFactory.getLog(FpdkDktjbbPlugin.class);

    @Override
    public String getMagType() {
        return "statisticCreate";
    }
}
