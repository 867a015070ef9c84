/*
 * Runs the parent DktjbbService query with operateType forced to "2", overwriting any request
 * value, and returns its result unchanged.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;

/**
 * 发票统计查询接口
 */
public class StatisticQueryService extends DktjbbService {

    public StatisticQueryService(String type) {
        super(type);
    }

    @Override
    public ApiResult getResult(JSONObject reqJson) {
        reqJson.put("operateType", "2");
        return super.getResult(reqJson);
    }
}
