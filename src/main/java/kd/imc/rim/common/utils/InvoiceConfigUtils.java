/*
 * Reads two interface switches: one from the general receipt cloud parameters, and one from the
 * language of the current request.
 */
package kd.imc.rim.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;

/**
 * 收票云界面配置
 */
public class InvoiceConfigUtils {

    private InvoiceConfigUtils() {
    }

    /**
     * 发票列表是否显示发票信息：配置 rim_invoice_info_show 为 0 时不显示
     */
    public static boolean showInvoiceInfo() {
        // Any value other than "0" keeps the invoice info shown, and so does a missing parameter.
        return !"0".equals(RimConfigUtils.getConfig("rim_invoice_info_show"));
    }

    /**
     * 当前会话是否为简体中文
     */
    public static boolean isZhCn() {
        return Lang.zh_CN == RequestContext.get().getLang();
    }
}
