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
     * 当前会话是否为简体中文
     */
    public static boolean isZhCn() {
        return Lang.zh_CN == RequestContext.get().getLang();
    }
}
