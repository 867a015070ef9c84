/*
 * Classifies expense records. isUsed reads a status, and isEnterExpense spots manually entered
 * reimbursement info. The two getExpense methods split an expense id of the form form#id into its
 * form key and its inner id.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 报销单据常量：手工录入的报销信息（rim_add_expense）以 "rim_invoice" 为单据类型，其单据 id 即报销单 id
 */
public class ExpenseConstant {

    /** 手工维护报销信息的单据类型与来源 */
    public static final String ENTER_EXPENSE_TYPE = "rim_invoice";
    public static final String ENTER_EXPENSE_RESOURCE = "1";

    private ExpenseConstant() {
    }

    /**
     * 是否手工录入的报销信息
     */
    /** 报销状态为报销中、已报销或已入账（30、60、65）时发票已被单据使用 */
    public static boolean isUsed(String expenseStatus) {
        return "30".equals(expenseStatus) || "60".equals(expenseStatus) || "65".equals(expenseStatus);
    }

    public static boolean isEnterExpense(String expenseType, String resource) {
        // A record counts as manual either by its type or, when the type is empty, by resource
        // "1". A record with a non-empty other type and resource "1" does not count.
        return ENTER_EXPENSE_TYPE.equals(expenseType) || (StringUtils.isEmpty(expenseType) && ENTER_EXPENSE_RESOURCE.equals(resource));
    }

    /**
     * 单据的表单标识：报销单 id 可带表单（"表单#id"），否则为关联记录的 entityid
     */
    public static String getExpenseEntityId(String expenseId, String entityid) {
        if (StringUtils.isNotEmpty(expenseId) && expenseId.contains("#")) {
            // Splits at the first #: "formA#123" gives "formA" here and "123" from
            // getExpenseReimbursingid. Without a #, this method returns entityid and the other
            // returns expenseId unchanged.
            return expenseId.substring(0, expenseId.indexOf('#'));
        }
        return entityid;
    }

    /**
     * 单据的内码（去掉表单前缀）
     */
    public static String getExpenseReimbursingid(String expenseId, String entityid) {
        if (StringUtils.isNotEmpty(expenseId) && expenseId.contains("#")) {
            return expenseId.substring(expenseId.indexOf('#') + 1);
        }
        return expenseId;
    }
}
