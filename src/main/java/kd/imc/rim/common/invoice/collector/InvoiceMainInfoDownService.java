package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONObject;

/**
 * 从税局下载发票表头（进项发票主信息）
 */
public interface InvoiceMainInfoDownService {

    /**
     * 按页面条件（taxNo、startDate、endDate、taxPeriod、invoiceType、deductFlag 等）下载一页
     *
     * @return 成功时 data 为发票表头，continueFlag 为 true 时还有后续分页
     */
    JSONObject downInvoice(JSONObject param);
}
