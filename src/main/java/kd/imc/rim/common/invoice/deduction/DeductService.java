package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

/**
 * 税局抵扣服务（按收票通道实现），结果为 {errcode, description, data}
 */
public interface DeductService {

    /**
     * 登录税局
     */
    JSONObject login(String taxNo);
}
