/*
 * Static helpers for H5 pages: one returns the client context path of the current request, the
 * other copies a fixed set of shared parameters from one page's parameters into the next.
 */
package kd.imc.rim.common.h5;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;

/**
 * H5 页面公共服务：服务地址，打开子页面时带上的公共参数
 */
public class H5PluginService {

    /** 各 H5 页面共用的参数 */
    private static final String[] COMMON_PARAMS = {"indexPageId", "showAttach", "appType", "rim_user", "orgId", "openId", "resource"};

    private H5PluginService() {
    }

    /**
     * 页面访问本服务的地址（以 / 结尾）
     */
    public static String getBaseUrl(IFormView view) {
        // The view argument is not read; the path comes from the current RequestContext.
        return RequestContext.get().getClientFullContextPath();
    }

    /**
     * 把 source 中的公共参数带到 target（target 已有的不覆盖）
     */
    public static void setCommonParam(Map<String, Object> target, Map<String, Object> source) {
        if (target == null || source == null) {
            return;
        }
        for (String key : COMMON_PARAMS) {
            // Keys already set in target win, and null source values are never copied.
            if (target.get(key) == null && source.get(key) != null) {
                target.put(key, source.get(key));
            }
        }
    }
}
