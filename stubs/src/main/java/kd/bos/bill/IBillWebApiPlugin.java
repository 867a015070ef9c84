// Stand-in for the Kingdee Cosmic platform: a custom web API; the host calls doCustomService.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {

    default ApiResult doCustomService(Map<String, Object> params) {
        return null;
    }
}
