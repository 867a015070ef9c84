/*
 * Loads rim_select_log rows matching the filters, with only task, batch, tax number, organization,
 * operation type, status and description fields filled.
 */
package kd.imc.rim.common.invoice.deduction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 异步勾选日志（rim_select_log）
 */
public class AsyncDeductSelectService {

    private AsyncDeductSelectService() {
    }

    public static DynamicObject[] getSelectLogObjects(QFilter[] filters) {
        return BusinessDataServiceHelper.load("rim_select_log",
                "task_no,batch_no,tax_no,org,operate_type,handle_status,description", filters);
    }
}
