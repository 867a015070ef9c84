package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.utils.StringUtils;

/**
 * 发票采集页面的公共规则
 */
public class InvoiceCollectPluginService {

    private InvoiceCollectPluginService() {
    }

    /**
     * 发票能否修改：未被单据使用（报销状态为空或 1 未报销）的发票才能改
     */
    public static boolean canEdit(JSONObject invoice) {
        String expenseStatus = invoice.getString("expenseStatus");
        return StringUtils.isBlank(expenseStatus) || "1".equals(expenseStatus);
    }
}
