/*
 * Maps each open-API interface code received in a request to a localized description and the fully
 * qualified name of the class that handles it. Callers look a code up with getInterfaceByCode and
 * then read getImpl to find the handler class; the enum holds no mutable state.
 */
package kd.imc.rim.common.message.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 开放接口（OpenApiPlugin）的接口编码与实现类
 */
public enum OpenApiInterfaceCodeEnum {

    TAX_LOGIN("taxLogin", ResManager.loadKDString("税局登录", "OpenApiInterfaceCodeEnum_0", "imc-rim-common"),
            "kd.imc.rim.formplugin.message.service.impl.TaxLoginServiceImpl"),
    TAXPERIOD_QUERY("taxperiodQuery", ResManager.loadKDString("税款所属期查询", "OpenApiInterfaceCodeEnum_1", "imc-rim-common"),
            "kd.imc.rim.formplugin.message.service.impl.TaxperiodQueryServiceImpl"),
    DOWN_INVOICE("downInvoice", ResManager.loadKDString("发票下载", "OpenApiInterfaceCodeEnum_2", "imc-rim-common"),
            "kd.imc.rim.formplugin.message.service.impl.DownInvoiceServiceImpl"),
    DOWN_SELECTED_INVOICE("downSelectedInvoice", ResManager.loadKDString("已确认发票下载", "OpenApiInterfaceCodeEnum_3", "imc-rim-common"),
            "kd.imc.rim.formplugin.message.service.impl.DownSelectedInvoiceServiceImpl");

    private final String code;
    private final String desc;
    private final String impl;

    OpenApiInterfaceCodeEnum(String code, String desc, String impl) {
        this.code = code;
        this.desc = desc;
        this.impl = impl;
    }

    /**
     * Scans the four constants in order and compares the stored code case-sensitively; an unknown
     * or null code returns null, so callers must check before calling getImpl.
     */
    public static OpenApiInterfaceCodeEnum getInterfaceByCode(String code) {
        for (OpenApiInterfaceCodeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public String getImpl() {
        return impl;
    }
}
