// Stand-in for the Kingdee Cosmic platform: a scheduled task; the host runs execute(context, params).
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    private volatile boolean stopped;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public boolean isStop() {
        return stopped;
    }

    public void stop() throws KDException {
        stopped = true;
    }
}
