/*
 * Enumerates the ways an invoice can be collected, each pairing a numeric string code with a
 * localized display name.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 发票采集方式
 */
public enum CollectTypeEnum {

    /**
     * Each name is fetched through ResManager once, while the enum class initialises, and then
     * stored; getName does not reload it.
     */
    PC_UPLOAD("1", ResManager.loadKDString("电脑上传", "CollectTypeEnum_0", "imc-rim-common")),
    PC_SCANNER("2", ResManager.loadKDString("扫描仪", "CollectTypeEnum_1", "imc-rim-common")),
    PC_SCAN_GUN("3", ResManager.loadKDString("扫码枪", "CollectTypeEnum_2", "imc-rim-common")),
    PC_INPUT("4", ResManager.loadKDString("手工录入", "CollectTypeEnum_3", "imc-rim-common")),
    H5_UPLOAD("5", ResManager.loadKDString("移动端上传", "CollectTypeEnum_4", "imc-rim-common")),
    H5_SCAN("6", ResManager.loadKDString("移动端扫码", "CollectTypeEnum_5", "imc-rim-common")),
    H5_MAIL("7", ResManager.loadKDString("邮箱采集", "CollectTypeEnum_6", "imc-rim-common")),
    WEIXIN("8", ResManager.loadKDString("微信卡包", "CollectTypeEnum_7", "imc-rim-common")),
    MSG_SERVICE("9", ResManager.loadKDString("接口采集", "CollectTypeEnum_8", "imc-rim-common")),
    TAX_EXCEL_IMPORT("10", ResManager.loadKDString("税局Excel导入", "CollectTypeEnum_9", "imc-rim-common"));

    /**
     * Codes run from "1" to "10" with no repeats, so the scan in
     * CollectTypeConstant.getOldResouceName matches at most one constant.
     */
    private final String code;
    private final String name;

    CollectTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
