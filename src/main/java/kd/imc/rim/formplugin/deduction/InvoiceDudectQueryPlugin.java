/*
 * When the form is created, it embeds an invoice list in the "data_flex" container and builds the
 * list's filters from the caller's custom parameters. The list's bill form is "mainformid" when
 * that is given, and "rim_invoice" otherwise. The filters limit rows by invoice type, tenant
 * number and the delete field equal to "1". When the "show_uncheck" config is blank or "0", they
 * also limit rows by check status. The close callback is registered under "bos_list", and when the
 * embedded list returns "close", the host form closes as well.
 */
package kd.imc.rim.formplugin.deduction;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

public class InvoiceDudectQueryPlugin extends LicenseFormPlugin {

    private static final String KEY_DATA_FLEX = "data_flex";

    @Override
    public void afterCreateNewData(EventObject e) {
        ListShowParameter showParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        showParameter.setFormId("bos_list");
        Map<String, Object> customParams = new HashMap<>();
        Map<String, Object> parameter = this.getView().getFormShowParameter().getCustomParams();
        // All caller parameters are forwarded to the list first, and then "querytype" and
        // "invoicetype" are overwritten with the values worked out below.
        customParams.putAll(parameter);
        String formId = "rim_invoice";
        Object mainFormId = parameter.get("mainformid");
        if (StringUtils.isNotBlank(mainFormId)) {
            formId = mainFormId.toString();
        }
        showParameter.setBillFormId(formId);

        Object queryType = parameter.get("querytype");
        Object invoiceType = parameter.get("invoicetype");

        customParams.put("querytype", queryType);
        // The invoice type defaults to the ALL_INVOICE code. A non-blank value goes through
        // Long.parseLong, so a non-numeric value throws NumberFormatException.
        Long invoiceTypeLong = InputInvoiceTypeEnum.ALL_INVOICE.getCode();
        if (StringUtils.isNotBlank(invoiceType)) {
            invoiceTypeLong = Long.parseLong(String.valueOf(invoiceType));
        }
        customParams.put("invoicetype", invoiceTypeLong);
        List<QFilter> filters = new ArrayList<>(4);
        // 增值税发票综合查询,待抵扣等不同状态进来所展示发票的范围
        // 综合查询,默认
        QFilter invoiceTypeFilter = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getVatDeductionTypes());
        // There are three cases: ALL_INVOICE with querytype "drawback" uses the drawback type set;
        // ALL_INVOICE with any other query type keeps the VAT deduction set; any other code
        // matches exactly, so invoicetype "4" gives invoice_type = 4.
        if (InputInvoiceTypeEnum.ALL_INVOICE.getCode().equals(invoiceTypeLong)) {
            // 待退税
            if ("drawback".equals(queryType)) {
                invoiceTypeFilter = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getVatDrawbackTypes());
            }
            // 待抵扣的情况
        } else {
            // 具体发票类型情况
            invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceTypeLong);
        }
        filters.add(invoiceTypeFilter);
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        QFilter delFilter = new QFilter("delete", "=", "1");
        String showUncheckConfig = RimConfigUtils.getConfig("show_uncheck");
        Boolean needShow = true;
        // 展示未查验配置项为空或0,待抵扣页面不展示未查验的发票
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            needShow = false;
        }
        if (!needShow) {
            // With display of unchecked invoices off, only check_status "1" or "4" passes.
            QFilter checkFilter = new QFilter("check_status", "in", new String[]{"1", "4"});
            filters.add(checkFilter);
        }
        filters.add(tenantFilter);
        filters.add(delFilter);

        listFilterParameter.setQFilters(filters);
        showParameter.setShowTitle(false);
        showParameter.setCustomParams(customParams);
        String caption = this.getView().getFormShowParameter().getCaption();
        showParameter.setCaption(caption);
        showParameter.setListFilterParameter(listFilterParameter);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(KEY_DATA_FLEX);
        // The action id "bos_list" routes the embedded list's return data to closedCallBack below.
        CloseCallBack closeCallBack = new CloseCallBack(this, "bos_list");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The cast expects the list to return a String, and any other value only closes the form
        // when it equals "close".
        String returnData = (String) closedCallBackEvent.getReturnData();
        if ("close".equals(returnData)) {
            this.getView().close();
        }
    }
}
