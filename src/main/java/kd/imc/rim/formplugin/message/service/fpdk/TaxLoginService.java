/*
 * Request handling goes to a new open-service instance on each call, and the JSON result hook
 * returns nothing.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.imc.rim.formplugin.message.service.TaxLoginOpenService;

/**
 * 税务登录，委托给 TaxLoginOpenService 处理
 */
public class TaxLoginService extends AbstractFpdkService {

    /**
     * Keeps the given type in the field inherited from AbstractFpdkService.
     */
    public TaxLoginService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult doBusiness(Object reqObject) {
        // Held only in a local variable, so no handler state carries over between calls.
        TaxLoginOpenService taxLoginOpenService = new TaxLoginOpenService();
        return taxLoginOpenService.doBusiness(reqObject);
    }

    /**
     * Returns null for any input.
     */
    @Override
    public ApiResult getResult(JSONObject reqJson) {
        return null;
    }

}
