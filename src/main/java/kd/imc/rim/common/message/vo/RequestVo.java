/*
 * Plain mutable bean for an incoming open-API request. interfaceCode can be resolved with
 * OpenApiInterfaceCodeEnum.getInterfaceByCode, businessSystemCode tells whose encoding applies to
 * data, and requestId is only carried as a value here.
 */
package kd.imc.rim.common.message.vo;

/**
 * 开放接口请求：接口编码、业务系统编码、业务数据（按业务系统约定加密的字符串）
 */
public class RequestVo {

    private String requestId;
    private String interfaceCode;
    private String businessSystemCode;
    private String data;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getInterfaceCode() {
        return interfaceCode;
    }

    public void setInterfaceCode(String interfaceCode) {
        this.interfaceCode = interfaceCode;
    }

    public String getBusinessSystemCode() {
        return businessSystemCode;
    }

    public void setBusinessSystemCode(String businessSystemCode) {
        this.businessSystemCode = businessSystemCode;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
