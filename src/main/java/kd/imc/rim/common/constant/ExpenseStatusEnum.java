/*
 * Lists the reimbursement statuses with their stored codes and localized names. Codes 30, 60 and
 * 65 are the ones ExpenseConstant.isUsed treats as used; code 1 is not.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 发票的报销状态（rim_invoice.expense_status）
 */
public enum ExpenseStatusEnum {

    /**
     * Each name is fetched once, while the enum initialises, and then stored.
     */
    NOT_REIMBURSED("1", ResManager.loadKDString("未报销", "ExpenseStatusEnum_0", "imc-rim-common")),
    UNDER_REVIEW("30", ResManager.loadKDString("报销中", "ExpenseStatusEnum_1", "imc-rim-common")),
    REIMBURSED("60", ResManager.loadKDString("已报销", "ExpenseStatusEnum_2", "imc-rim-common")),
    RECORDED("65", ResManager.loadKDString("已入账", "ExpenseStatusEnum_3", "imc-rim-common"));

    private final String code;
    private final String name;

    ExpenseStatusEnum(String code, String name) {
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
