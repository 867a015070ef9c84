/*
 * Fills a list of failed invoices when the form is created. The list arrives as a JSON array
 * string in the custom parameter "invoiceFailedList", and each non-empty element becomes one row
 * of the "import_fail_list" entry. Most values are read under a snake_case key first and a
 * camelCase key second. Air invoices take their code and number from their own keys, and a missing
 * invoice type is worked out from the code and number.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.InvoiceConvertUtils;

/**
 * 发票失败信息
 *
 */
public class InvoiceFailListPlugin extends AbstractFormPlugin {

    public InvoiceFailListPlugin() {
        super();
    }

    /**
     * Entry key that every row created in initView goes into.
     */
    private static final String importFailList = "import_fail_list";

    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Rows are built only when new data is created, so the list reflects the parameter passed
        // when the form was opened.
        initView();
    }

    private void initView() {

        String failInvoiceStr = (String) this.getView().getFormShowParameter().getCustomParam("invoiceFailedList");
        // A null or empty parameter shows a tip and leaves the entry with no rows.
        if (StringUtils.isEmpty(failInvoiceStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("无失败发票", "InvoiceFailListPlugin_0", "imc-rim-formplugin", new Object[0]));
            return;
        }
        JSONArray failInvoice = JSONArray.parseArray(failInvoiceStr);
        for (int i = 0; i < failInvoice.size(); i++) {

            // Elements that ObjectUtils.isEmpty judges empty are skipped before any row is
            // created, so no blank rows appear.
            if (ObjectUtils.isEmpty(failInvoice.getJSONObject(i))) {
                continue;
            }
            JSONObject importFail = failInvoice.getJSONObject(i);

            // The returned index addresses the new row in every setValue call below.
            int row = this.getModel().createNewEntryRow(importFailList);

            // When invoiceType is absent, getLong returns null and the else branch reads
            // invoiceCode and invoiceNo.
            if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(importFail.getLong("invoiceType"))) {
                //机票发票代码和号码
                this.getModel().setValue("invoicecode", importFail.getString("eticket_no"), row);
                this.getModel().setValue("invoiceno", importFail.getString("print_num"), row);
            } else {
                this.getModel().setValue("invoicecode", importFail.getString("invoiceCode"), row);
                this.getModel().setValue("invoiceno", importFail.getString("invoiceNo"), row);
            }

            // Example: an element with only "invoiceDate" gets a null from "invoice_date" and
            // falls back to the camelCase key. The amount and check code below follow the same
            // order.
            Date invoice_date = importFail.getDate("invoice_date");
            if (invoice_date == null) {
                invoice_date = importFail.getDate("invoiceDate");
            }
            this.getModel().setValue("invoicedate", invoice_date, row);

            String invoice_amount = importFail.getString("invoice_amount");
            if (StringUtils.isEmpty(invoice_amount)) {
                invoice_amount = importFail.getString("invoiceAmount");
            }
            this.getModel().setValue("invoiceamount", invoice_amount, row);

            String check_code = importFail.getString("check_code");
            if (StringUtils.isEmpty(check_code)) {
                check_code = importFail.getString("checkCode");
            }
            this.getModel().setValue("checkcode", check_code, row);

            Long invoiceType = importFail.getLong("invoiceType");
            if (invoiceType == null) {
                // Only the camelCase keys feed the type check, so an element carrying just
                // eticket_no and print_num gets no derived type from here.
                String awsInvoiceType = InvoiceConvertUtils.checkInvoiceType(importFail.getString("invoiceCode"), importFail.getString("invoiceNo"));
                invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType);
            }
            // The type column is filled only when a type was found, and it stores the enum's
            // display name rather than the numeric code.
            if (!ObjectUtils.isEmpty(invoiceType)) {
                this.getModel().setValue("invoicetype", InputInvoiceTypeEnum.getInvoiceType(invoiceType).getName(), row);
            }

            this.getModel().setValue("reason", importFail.getString("reason"), row);

        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

    }
}
