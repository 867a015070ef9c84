/*
 * Finds the mini-program home page for a view by walking up the parent view chain. It returns the
 * page id of the first view whose form id is the home form.
 */
package kd.imc.rim.common.utils;

import kd.bos.form.IFormView;

/**
 * 小程序首页（rim_mobile_index_min）
 */
public class MobileIndexMinUtils {

    /** 小程序首页的表单 */
    private static final String MOBILE_INDEX_MIN = "rim_mobile_index_min";

    private MobileIndexMinUtils() {
    }

    /**
     * 页面是小程序首页或由其打开时，小程序首页的页面 id，否则为 null
     */
    public static String mobileIndex(IFormView view) {
        // The view itself is checked first. A null view, or a chain without the home form, gives
        // null.
        for (IFormView v = view; v != null; v = v.getParentView()) {
            if (MOBILE_INDEX_MIN.equals(v.getFormShowParameter().getFormId())) {
                return v.getPageId();
            }
        }
        return null;
    }
}
