/*
 * Maps the status codes of a deduction statistics table to localized names, and getNameByCode
 * looks a code up by a linear scan over all constants.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 税局抵扣统计表状态
 */
public enum StatisticsStatusEnum {

    /**
     * The declaration order does not follow the codes, so values() and ordinal() are not sorted by
     * code; the codes run from 01 to 05.
     */
    PRE_CREATED("02", ResManager.loadKDString("已生成预统计表", "StatisticsStatusEnum_3", "imc-rim-common")),
    CREATED_UNCONFIRM("03", ResManager.loadKDString("已生成统计表未确认", "StatisticsStatusEnum_4", "imc-rim-common")),
    UN_CREATE("01", ResManager.loadKDString("未生成统计表", "StatisticsStatusEnum_0", "imc-rim-common")),
    CREATED_CONFIRM("04", ResManager.loadKDString("已生成统计表待确认", "StatisticsStatusEnum_1", "imc-rim-common")),
    CONFIRMED("05", ResManager.loadKDString("已确认统计表", "StatisticsStatusEnum_2", "imc-rim-common"));

    private final String code;
    private final String name;

    StatisticsStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the matching name, or the code itself when none matches: "03" gives the name of
     * CREATED_UNCONFIRM, "09" gives back "09", and null gives null.
     */
    public static String getNameByCode(String code) {
        for (StatisticsStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status.name;
            }
        }
        return code;
    }
}
