/*
 * Defines the mobile collect button keys and builds a map from each button or entry key to one of
 * two permission items.
 */
package kd.imc.rim.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * 发票助手常量：移动端采集按钮（采集方案 mobile_config_tag 的键）与其权限项
 */
public class FpzsConstant {

    /** 移动端采集发票的按钮 */
    public static final String[] default_mob_invoice_operate = {"mob_invoice_scan", "mob_invoice_handwork", "mob_invoice_mail",
        "mob_invoice_msg", "mob_invoice_list"};

    /** 移动端采集附件的按钮 */
    public static final String[] default_mob_attach_operate = {"mob_attach_list"};

    /** 采集发票的权限项 */
    private static final String INVOICE_PERM = "2V02RZGF97HS";

    /** 采集附件的权限项 */
    private static final String ATTACH_PERM = "2V031VW2NS9Q";

    private FpzsConstant() {
    }

    /**
     * 采集按钮 -> 权限项
     */
    public static Map<String, String> createPermMap() {
        // Builds a new map on each call. It holds four fixed entries plus every button from both
        // arrays, ten keys in total with no overlap.
        Map<String, String> map = new HashMap<>(16);
        map.put("mobile_invoice", INVOICE_PERM);
        map.put("mobile_attach", ATTACH_PERM);
        map.put("operate_upload", INVOICE_PERM);
        map.put("pc_oversea_file_upload", INVOICE_PERM);
        for (String key : default_mob_invoice_operate) {
            map.put(key, INVOICE_PERM);
        }
        for (String key : default_mob_attach_operate) {
            map.put(key, ATTACH_PERM);
        }
        return map;
    }
}
