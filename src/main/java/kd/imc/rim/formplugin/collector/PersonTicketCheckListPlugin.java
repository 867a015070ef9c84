/*
 * Shows the invoices passed in the "personTicketInvoices" custom parameter as rows of the
 * check_list grid, with each invoice's type, numbers, amount and check result, and lets the user
 * correct an invoice in the rim_inv_collect_edit modal form. On open, afterCreateNewData parses
 * the JSON array and fills one row per invoice through setEntityRowInfo. Both the "edit" operation
 * and a hyperlink click build the same modal through newEditPage, passing the row's stored
 * invoice_json and its row index. When that form closes, closedCallBack takes the returned invoice
 * and row index and rewrites that same row with setEntityRowInfo.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

public class PersonTicketCheckListPlugin  extends AbstractFormPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        // Hyperlink cells in the check_list grid are routed to hyperLinkClick below.
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("check_list");
        entryGrid.addHyperClickListener(this);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("edit".equals(operateKey)) {
            // The "edit" operation works on whichever row is current in the grid, the same row a
            // hyperlink click would give.
            int index = this.getModel().getEntryCurrentRowIndex("check_list");
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("check_list", index);
            String invoice = dynamicObject.getString("invoice_json");
            FormShowParameter showParameter = newEditPage(invoice, index);
            getView().showForm(showParameter);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object personTicketInvoices = customParams.get("personTicketInvoices");
        // With no parameter the grid stays empty.
        if (personTicketInvoices == null) {
            return;
        }
        // The parameter is parsed from its toString form. For example, a two-element array yields
        // two rows, each filled at the index createNewEntryRow returns.
        JSONArray invoiceArray = JSONObject.parseArray(personTicketInvoices.toString());
        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject invoice = invoiceArray.getJSONObject(i);
            int row = this.getModel().createNewEntryRow("check_list");
            setEntityRowInfo(invoice, row);
        }

    }


    private void setEntityRowInfo(JSONObject invoice, int row) {
        // The "invoiceType" text is mapped to a type id and then to the enum; an unknown code
        // gives null and the column is left blank.
        Long typeLong = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
        InputInvoiceTypeEnum invoiceType = InputInvoiceTypeEnum.getInvoiceType(typeLong);
        String type = invoiceType == null ? "" : invoiceType.getName();
        this.getModel().setValue("invoicetype", type, row);

        String invoiceCode = invoice.getString("invoiceCode");
        this.getModel().setValue("invoicecode", StringUtils.isEmpty(invoiceCode) ? "" : invoiceCode, row);
        this.getModel().setValue("invoiceno", invoice.getString("invoiceNo"), row);
        this.getModel().setValue("invoicedate", invoice.getDate("invoiceDate"), row);
        this.getModel().setValue("invoiceamount", invoice.getString("invoiceAmount"), row);
        this.getModel().setValue("checkcode", invoice.getString("checkCode"), row);

        String checkStatus = invoice.getString("checkStatus");
        // Only the string "1" counts as success; a missing or any other status is shown as
        // failure.
        if ("1".equals(checkStatus)) {
            this.getModel().setValue("check_status", ResManager.loadKDString("成功", "InvoiceEditOpenService_3", "imc-rim-formplugin", new Object[0]), row);
            this.getModel().setValue("checkdesc", "", row);
        } else {
            this.getModel().setValue("check_status", ResManager.loadKDString("失败", "SelectInvoiceExcelService_52", "imc-rim-formplugin", new Object[0]), row);
            // The mapped text for "errcode" is preferred, and the raw "description" is used only
            // when that mapping is empty.
            String desc = CheckContant.getCheckResultDesc(invoice.getString("errcode"));
            if (StringUtils.isEmpty(desc)) {
                desc = invoice.getString("description");
            }
            this.getModel().setValue("checkdesc", desc, row);
        }
        // The whole invoice JSON is kept on the row so that the edit form gets every field, not
        // just the displayed ones.
        this.getModel().setValue("invoice_json", invoice, row);
        // This runs after the status branch, so a missing serialNo replaces the check description
        // with the "required fields missing, please edit" message whether the check succeeded or
        // failed.
        if (StringUtils.isEmpty(invoice.getString("serialNo"))) {
            this.getModel().setValue("checkdesc", ResManager.loadKDString("发票必要字段缺失，请编辑补全", "InvoiceCollectCheckFailPlugin_5", "imc-rim-formplugin", new Object[0]), row);
        }
    }

    /**
     * The row index travels to the edit form and is expected back in its return data, which is how
     * closedCallBack knows which row to rewrite.
     */
    private FormShowParameter newEditPage(String invoice, int row) {
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> customParams = new HashMap(1);
        customParams.put("invoice", invoice);
        customParams.put("row", row);
        showParameter.setShowTitle(true);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId("rim_inv_collect_edit");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id "editCallback" must match the id checked in closedCallBack, or the result
        // is ignored.
        CloseCallBack closeCallBack = new CloseCallBack(this, "editCallback");
        showParameter.setCloseCallBack(closeCallBack);
        return showParameter;

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        DynamicObject dynamicObject = this.getView().getModel().getEntryEntity("check_list").get(hyperLinkClickEvent.getRowIndex());
        String invoice = dynamicObject.getString("invoice_json");
        FormShowParameter showParameter = newEditPage(invoice, hyperLinkClickEvent.getRowIndex());
        getView().showForm(showParameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A close without return data, such as cancelling the modal, leaves the row unchanged.
        if (returnData != null && "editCallback".equals(actionId)) {
            // The return data must be a HashMap holding an Integer "row" and a JSONObject
            // "invoice"; other shapes fail these casts.
            HashMap<String, Object> result = (HashMap) returnData;
            int row = (Integer) result.get("row");
            JSONObject invoice = (JSONObject) result.get("invoice");
            setEntityRowInfo(invoice, row);
        }
    }
}
