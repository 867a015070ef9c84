/*
 * Drives a mobile expense-claim form. On creation it reads an expense number from the show
 * parameters, loads the matching rim_expense_manage record, fills the header fields and two card
 * entries (invoices and attachments), and caches shared custom parameters for invoice collection.
 * The page-cache keys invoice_cache and attach_cache hold JSON arrays of selected ids, and saving
 * reads those arrays rather than the entry rows. Users add items through the rim_mobile_index
 * child form, whose close callback merges new ids, and can remove an invoice from its
 * rim_h5_inv_update detail form. Save and submit rebuild an ExpenseDTO from the cached ids,
 * persist it, update the header totals and reload the whole form through loadData. Custom events
 * from an embedded card control save pushed invoices and add them to a selection list.
 */
package kd.imc.rim.formplugin.mobile.home;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.expense.domain.ExpenseAttachDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;
import kd.imc.rim.formplugin.mobile.home.operate.WXCardOperateService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 移动端费用报销插件
 */
public class MobileExpensePlugin extends LicenseFormPlugin implements CellClickListener {

    /**
     * Shared logger for request parameters, received custom events and invoice save failures.
     */
    private static Log logger = LogFactory.getLog(MobileExpensePlugin.class);

    /**
     * 成员字段展开折叠
     */
    private static final String SHOW = "1";
    /**
     * HIDE pairs with SHOW above as the two states of the show_invoice and show_attach model
     * fields that click flips between.
     */
    private static final String HIDE = "0";

    /**
     * 报销单成员字段
     */
    private static final String INVOICE_ENTRY = "invoice_entity";
    /**
     * Keys of the two card entries; they serve as entry keys for the model and as the control keys
     * that cellClick uses to tell which list was tapped.
     */
    private static final String ATTACH_ENTRY = "attach_entity";

    /**
     * 页面缓存字段
     */
    private static final String CACHED_INVOICE_KEY = "invoice_cache";
    /**
     * Together with invoice_cache above, this holds a JSON array of selected ids; saveFpyExpense
     * reads these arrays, not the entry rows, to decide what to save and in which order.
     */
    private static final String CACHED_ATTACH_KEY = "attach_cache";
    /**
     * Model field that shows the status label derived from billstatus in loadData.
     */
    private static final String EXPENSE_STATUS = "expense_status";
    /**
     * Localized status labels are built once, when the class is initialized, for billstatus codes
     * A to D; loadData shows the raw code for any other value.
     */
    private static final String EXPENSE_STATUS_A = getExpenseName("A");
    private static final String EXPENSE_STATUS_B = getExpenseName("B");
    private static final String EXPENSE_STATUS_C = getExpenseName("C");
    private static final String EXPENSE_STATUS_D = getExpenseName("D");


    /**
     * Maps a billstatus code to its localized label: A pending collection, B pending review, C
     * rejected, D approved. Any other code, including null, yields an empty string.
     */
    private static final String getExpenseName(String type){
        if("A".equals(type)){
            return ResManager.loadKDString("待采集","MobileExpensePlugin_39", "imc-rim-formplugin");
        }else if("B".equals(type)){
            return ResManager.loadKDString("待审核","MobileExpensePlugin_40", "imc-rim-formplugin");
        }else if("C".equals(type)){
            return ResManager.loadKDString("已驳回","MobileExpensePlugin_41", "imc-rim-formplugin");
        }else if("D".equals(type)){
            return ResManager.loadKDString("审核通过","MobileExpensePlugin_42", "imc-rim-formplugin");
        }
        return "";

    }

    /**
     * Registers click handling for the two toggle panels and the action and clear buttons, and
     * makes this plugin the cell-click listener of both card entries so that cellClick can open
     * row details.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("invoice_flex", "attach_flex",
                "add", "submit", "save", "clear_invoice",
                "clear_attach", "invoice_detail_flex");

        // Both entries share this plugin as listener, so cellClick tells them apart by the key of
        // the source control.
        CardEntry invoiceCardEntry = this.getControl(INVOICE_ENTRY);
        invoiceCardEntry.addCellClickListener(this);
        CardEntry attachCardEntry = this.getControl(ATTACH_ENTRY);
        attachCardEntry.addCellClickListener(this);
    }

    /**
     * All initial data comes from loadData once the new model exists; nothing is read from a
     * previously saved form record.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        loadData();
    }

    /**
     * Dispatches by control key. The flex panels toggle their show flag and swap the open and
     * close icons, add opens the collection form, the clear buttons empty one entry together with
     * its cached id list, and save and submit share saveFpyExpense, differing only in whether
     * billstatus is advanced.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        if ("invoice_flex".equals(key)) {
            // When the flag is SHOW it flips to HIDE and the open icon appears; any other value,
            // including null on the first click, flips it to SHOW.
            String showInvoice = (String) this.getModel().getValue("show_invoice");
            if (SHOW.equals(showInvoice)) {
                this.getModel().setValue("show_invoice", HIDE);
                this.getView().setVisible(true, "invoice_vectorap_open");
                this.getView().setVisible(false, "invoice_vectorap_close");
            } else {
                this.getModel().setValue("show_invoice", SHOW);
                this.getView().setVisible(false, "invoice_vectorap_open");
                this.getView().setVisible(true, "invoice_vectorap_close");
            }
        } else if ("attach_flex".equals(key)) {
            String showAttach = (String) this.getModel().getValue("show_attach");
            if (SHOW.equals(showAttach)) {
                this.getModel().setValue("show_attach", HIDE);
                this.getView().setVisible(true, "attach_vectorap_open");
                this.getView().setVisible(false, "attach_vectorap_close");
            } else {
                this.getModel().setValue("show_attach", SHOW);
                this.getView().setVisible(false, "attach_vectorap_open");
                this.getView().setVisible(true, "attach_vectorap_close");
            }
        } else if ("add".equals(key)) {
            addNewInvoice();
        } else if ("clear_invoice".equals(key)) {
            // The cache must be removed along with the rows; otherwise saveFpyExpense would still
            // save the cleared invoices, and the duplicate check in closedCallBack would reject
            // adding them again.
            this.getModel().deleteEntryData(INVOICE_ENTRY);
            this.getPageCache().remove(CACHED_INVOICE_KEY);
            // choose_org becomes 1 again only if the attachment entry is also empty.
            updateOrgChoose();
        } else if ("clear_attach".equals(key)) {
            this.getModel().deleteEntryData(ATTACH_ENTRY);
            this.getPageCache().remove(CACHED_ATTACH_KEY);
            // Also calls cacheFpzsAttach with the bill id, entity id and resource from the shared
            // custom parameters and null as the last argument; Objects.toString turns a missing
            // billId into null rather than the text "null".
            Map<String, Object> customParam = FpzsMainService.getCustomParam(this);
            AttachQueryService attachQueryService = new AttachQueryService();
            attachQueryService.cacheFpzsAttach(java.util.Objects.toString(customParam.get("billId"), null), (String) customParam.get("entityId"), (String) customParam.get("resource"), null);
            updateOrgChoose();
        } else if ("submit".equals(key)) {
            // Submit and save run the same path; true makes saveFpyExpense also set billstatus to
            // B before the header update.
            saveFpyExpense(true);
        } else if ("save".equals(key)) {
            saveFpyExpense(false);
        }

    }

    /**
     * Opens a floating read-only detail form for the tapped row: invoice rows open
     * rim_h5_inv_update keyed by invoice_id, and attachment rows open rim_h5_attach_detail keyed
     * by attach_id. The row is read from the entry whose key matches the source card; if the row
     * is missing, an error naming the key and row index is shown and no form opens.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        int row = cellClickEvent.getRow();

        CardEntry cardEntry = (CardEntry) cellClickEvent.getSource();
        IDataModel model = cardEntry.getModel();

        String key = cardEntry.getKey();
        DynamicObject entryRowEntity = model.getEntryRowEntity(key, row);
        if (ObjectUtils.isEmpty(entryRowEntity)) {
            this.getView().showErrMessage(String.format(ResManager.loadKDString("找不到数据key:%1$s，行数：%2$s","MobileExpensePlugin_36", "imc-rim-formplugin"), key, row), "");
            return;
        }

        if (INVOICE_ENTRY.equals(key)) {
            // The field value is cast to String and parsed, so a null or non-numeric value throws
            // here before any form opens.
            Long invoiceId = Long.parseLong((String) model.getValue("invoice_id", row));
            Map<String, Object> param = new HashMap<>(3);
            param.put("mainIds", invoiceId);
            param.put("allowEdit", false);

            // showAttach receives the character '1', not the String SHOW.
            param.put("showAttach", SHOW.charAt(0));

            param.put("addAttach", false);
            param.put("allowDel", false);
            // The row index travels to the detail form and comes back in its return data, which is
            // how closedCallBack knows which invoice row to delete.
            param.put("row", row);
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setFormId("rim_h5_inv_update");

            showParameter.setCustomParams(param);

            // The action id equals the form id so that closedCallBack can route the return data.
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_h5_inv_update");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else if (ATTACH_ENTRY.equals(key)) {
            Long attachId = Long.parseLong((String) model.getValue("attach_id", row));
            Map<String, Object> attachParam = new HashMap<>(2);
            attachParam.put("id", attachId);
            attachParam.put("allowDel", false);
            attachParam.put("allowEdit", false);
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("rim_h5_attach_detail");
            // Only rim_mobile_index and rim_h5_inv_update are routed in closedCallBack, so closing
            // the attachment detail leaves the form unchanged.
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_h5_attach_detail");
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            showParameter.setCustomParams(attachParam);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Double-clicks on either card entry are ignored.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * Only a change of cost_org has an effect: it refreshes the company name and tax number and
     * rewrites the cached custom parameters. Other properties are ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyNme = e.getProperty().getName();
        if ("cost_org".equals(propertyNme)) {
            updateCompanyName();
        }
    }

    /**
     * Handles two child forms. For rim_mobile_index, any returned value other than the string
     * cancel is merged: its attachData and invoiceData arrays become new entry rows, and ids
     * already in the page cache are skipped. For rim_h5_inv_update, the returned row index is
     * removed from the invoice entry and its id is dropped from the invoice cache. A null return
     * or any other action id does nothing beyond the base call.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        Object returnDataObj = closedCallBackEvent.getReturnData();

        if (returnDataObj != null && "rim_mobile_index".equals(actionId)) {
            if ("cancel".equals(returnDataObj)) {
                return;
            }

            // Serializing and then parsing turns whatever object the child returned into a
            // JSONObject, so its keys can be read uniformly.
            JSONObject returnData = JSONObject.parseObject(JSONObject.toJSONString(returnDataObj));

            JSONArray attachArray = returnData.getJSONArray("attachData");
            if (attachArray != null && attachArray.size() > 0) {
                String cachedAttachStr = this.getPageCache().get(CACHED_ATTACH_KEY);
                JSONArray cachedAttach = new JSONArray();
                // With no cached string the merge starts from an empty array, so the first batch
                // is never treated as duplicates.
                if (!StringUtils.isEmpty(cachedAttachStr)) {
                    cachedAttach = JSONArray.parseArray(cachedAttachStr);
                }
                for (int i = 0; i < attachArray.size(); i++) {
                    JSONObject attach = attachArray.getJSONObject(i);
                    Long attachId = attach.getLong("attachId");
                    // Duplicates are detected against the cached id list, which also grows inside
                    // this loop. For example, batch [7, 7] with an empty cache adds one row for 7,
                    // and the second 7 only shows the tip.
                    if (cachedAttach.contains(attachId)) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前附件已存在列表中","MobileExpensePlugin_43", "imc-rim-formplugin"));
                        continue;
                    }
                    int attachIndex = this.getModel().createNewEntryRow(ATTACH_ENTRY);
                    String attachName = attach.getString("originalName");
                    this.getModel().setValue("attach_name", attachName, attachIndex);
                    this.getModel().setValue("attach_id", attachId, attachIndex);
                    cachedAttach.add(attachId);
                }

                // The array is written back whenever it holds any id, including ids that were
                // cached before this batch.
                if (cachedAttach.size() > 0) {
                    this.getPageCache().put(CACHED_ATTACH_KEY, cachedAttach.toJSONString());
                }
            }

            JSONArray invoiceArray = returnData.getJSONArray("invoiceData");
            if (invoiceArray != null && invoiceArray.size() > 0) {
                String cachedInvoiceStr = this.getPageCache().get(CACHED_INVOICE_KEY);
                JSONArray cachedInvoice = new JSONArray();
                if (!StringUtils.isEmpty(cachedInvoiceStr)) {
                    cachedInvoice = JSONArray.parseArray(cachedInvoiceStr);
                }
                // New invoice ids are collected first and loaded in one rim_invoice query, whereas
                // attachment names come straight from the return data.
                List<Long> newInvoiceIds = new ArrayList<>(invoiceArray.size());
                for (int i = 0; i < invoiceArray.size(); i++) {
                    JSONObject invoice = invoiceArray.getJSONObject(i);
                    Long invoiceId = invoice.getLong("id");
                    if (cachedInvoice.contains(invoiceId)) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前发票已存在列表中","MobileExpensePlugin_44", "imc-rim-formplugin"));
                        continue;
                    }
                    newInvoiceIds.add(invoiceId);
                    cachedInvoice.add(invoiceId);
                }

                if (cachedInvoice.size() > 0) {
                    this.getPageCache().put(CACHED_INVOICE_KEY, cachedInvoice.toJSONString());
                }

                if (newInvoiceIds.size() > 0) {
                    QFilter invoiceFilter = new QFilter("id", "in", newInvoiceIds);
                    // Rows are created in query result order, which need not match the cached
                    // order; saveFpyExpense restores the cache order through orderObj.
                    DynamicObjectCollection invoiceObjs = QueryServiceHelper.query("rim_invoice",
                            "invoice_no, total_amount, id", invoiceFilter.toArray());
                    if (invoiceObjs != null && invoiceObjs.size() > 0) {
                        for (DynamicObject invoiceObj : invoiceObjs) {
                            int invoiceIndex = this.getModel().createNewEntryRow(INVOICE_ENTRY);
                            String invoiceNo = invoiceObj.getString("invoice_no");
                            BigDecimal totalAmount = invoiceObj.getBigDecimal("total_amount");
                            this.getModel().setValue("invoice_no", invoiceNo, invoiceIndex);
                            this.getModel().setValue("total_amount", totalAmount, invoiceIndex);
                            this.getModel().setValue("invoice_id", invoiceObj.getLong("id"), invoiceIndex);
                        }
                    }
                }
            }
            // Recomputed after the merge so that choose_org reflects whether any row now exists.
            updateOrgChoose();
        }else if (returnDataObj != null && "rim_h5_inv_update".equals(actionId)) {
            JSONObject returnData = JSONObject.parseObject(JSONObject.toJSONString(returnDataObj));
            int row =  returnData.getInteger("row");
            // The id is read before deleteEntryRow, because after the deletion the same index
            // refers to the next row or to none.
            String removedInvoiceId = String.valueOf(this.getModel().getValue("invoice_id", row));
            this.getModel().deleteEntryRow(INVOICE_ENTRY,row);
            String cachedInvoiceStr = this.getPageCache().get(CACHED_INVOICE_KEY);
            if (!StringUtils.isEmpty(cachedInvoiceStr)) {
                JSONArray cachedInvoice = JSONArray.parseArray(cachedInvoiceStr);
                // Ids are compared as strings because fastjson may parse cached numbers as Integer
                // or Long, while the model value is formatted with String.valueOf.
                cachedInvoice.removeIf(id -> removedInvoiceId.equals(String.valueOf(id)));
                this.getPageCache().put(CACHED_INVOICE_KEY, cachedInvoice.toJSONString());
            }
        }
    }

    /**
     * Every event is logged. Only pushData and onMessage are handled, both by passing the raw
     * argument string to dealWxCardPushData; its boolean result is not used here.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        logger.info("移动报销单接收到的消息:{},{}", eventName, eventArgs);
        if("pushData".equals(eventName) || "onMessage".equals(eventName)){
            dealWxCardPushData(eventArgs);
        }
    }

    /**
     * 加载初始化数据
     */
    private void loadData() {
        // loadData builds the whole form and runs on creation and again after each save. It
        // resolves the expense by billno, sets the header fields and the status-driven locking,
        // rebuilds both entries and their caches, then refreshes org choice and the shared custom
        // parameters.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String jsonStr = SerializationUtils.toJsonString(customParams);
        logger.info("MobileExpensePlugin-移动端报销单请求参数:" + jsonStr);

        // The show parameters are serialized and parsed back so that expenseNo can be read as a
        // string through fastjson.
        JSONObject jsonObj = JSON.parseObject(jsonStr);

        // 获取报销单编号
        String expenseNo = jsonObj.getString("expenseNo");
        // Without an expense number nothing is loaded, and the entries, caches and custom
        // parameters are left untouched.
        if (StringUtils.isEmpty(expenseNo)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请求参数单据编号为空","MobileExpensePlugin_45", "imc-rim-formplugin"));
            return;
        }

        // 根据报销单编号获取单据信息
        QFilter expenseFilter = new QFilter("billno", "=", expenseNo);
        // The bill type here is expense_type.name, which is shown to the user, whereas
        // buildExpenseParam reads expense_type.number for the parameters.
        DynamicObject expenseInfo = QueryServiceHelper.queryOne("rim_expense_manage",
                "id, expense_type.name as bill_type, reimburser, reimburser.name as name, company_tax_no, company_name, org, billstatus",
                expenseFilter.toArray());
        if (expenseInfo == null) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("找不到单据编号为%1$s的单据信息","MobileExpensePlugin_37", "imc-rim-formplugin"), expenseNo));
            return;
        }
        String expenseType = expenseInfo.getString("bill_type");
        String expenseStatus = expenseInfo.getString("billstatus");
        // The reimburser shown is the current user's name from the request context, not the
        // reimburser stored on the expense.
        String reimburser = RequestContext.get().getUserName();
        String costDept = expenseInfo.getString("org");
        String costCompany = expenseInfo.getString("company_name");
        String companyTaxNo = expenseInfo.getString("company_tax_no");

        // 重要：单据状态需要转换
        switch (expenseStatus) {
            // B and D lock the form by hiding the add, clear, save and submit buttons and
            // disabling company and org editing; A and C keep it editable. billstatus must be
            // non-null, because a switch on a null String throws.
            case "A":
                this.getModel().setValue(EXPENSE_STATUS, EXPENSE_STATUS_A);
                break;
            case "B":
                this.getModel().setValue(EXPENSE_STATUS, EXPENSE_STATUS_B);
                this.getView().setVisible(false, "clear_invoice", "clear_attach", "add", "submit", "save");
                this.getView().setEnable(false, "cost_company_name", "cost_org");
                break;
            case "C":
                this.getModel().setValue(EXPENSE_STATUS, EXPENSE_STATUS_C);
                break;
            case "D":
                this.getModel().setValue(EXPENSE_STATUS, EXPENSE_STATUS_D);
                this.getView().setVisible(false, "clear_invoice", "clear_attach", "add", "submit", "save");
                this.getView().setEnable(false, "cost_company_name", "cost_org");
                break;
            // Unknown codes are shown as they are, without a label.
            default:
                this.getModel().setValue(EXPENSE_STATUS, expenseStatus);
                break;
        }
        this.getModel().setValue("expense_no", expenseNo);
        this.getModel().setValue("expense_type", expenseType);
        this.getModel().setValue("reimburser", reimburser);
        this.getModel().setValue("cost_org", costDept);
        this.getModel().setValue("cost_company_name", costCompany);
        this.getModel().setValue("company_tax_no", companyTaxNo);

        // 初始化成员字段
        this.getModel().deleteEntryData(INVOICE_ENTRY);
        // Both entries are emptied before reloading so that repeated calls, such as the one after
        // a save, do not append duplicate rows.
        this.getModel().deleteEntryData(ATTACH_ENTRY);
        // The id is normalized through BigDecimalUtil before it becomes the string filter value
        // for the relation tables.
        String expenseId = BigDecimalUtil.transDecimal(expenseInfo.get("id")).toString();
        // Invoices load first and return their serial numbers, which are then handed to
        // initAttachInfo; the list is null when the expense has no invoice relations.
        List<String> serialNos = initInvoiceInfo(expenseId);
        initAttachInfo(expenseId, serialNos);

        updateOrgChoose();

        // Rebuilds and caches the custom parameters used by the collection form and by the save
        // path; the returned map is not kept here.
        buildExpenseParam(expenseNo);
    }

    /**
     * Resolves invoices in two steps: rim_expense_relation gives the serial numbers linked to the
     * expense, and the rim_invoice rows carrying those serial numbers become entry rows whose ids
     * are written to the invoice cache. Returns null when no relation row exists, otherwise the
     * collected serial numbers.
     */
    private List<String> initInvoiceInfo(String expenseId) {
        QFilter expenseRelationFilter = new QFilter("expense_id", "=", expenseId);
        DynamicObjectCollection expenseRelationObjs = QueryServiceHelper.query("rim_expense_relation",
                "serial_no", expenseRelationFilter.toArray());
        List<String> serialNos = null;
        if (expenseRelationObjs != null && expenseRelationObjs.size() > 0) {
            serialNos = new ArrayList<>(expenseRelationObjs.size());
            for (DynamicObject obj : expenseRelationObjs) {
                if (obj == null) {
                    continue;
                }
                String serialNo = obj.getString("serial_no");
                serialNos.add(serialNo);
            }
        }

        if (serialNos != null && serialNos.size() > 0) {
            QFilter serialNoFilter = new QFilter("serial_no", "in", serialNos);
            DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice",
                    "id, invoice_no, total_amount, serial_no", serialNoFilter.toArray());
            if (invoiceCollection != null && invoiceCollection.size() > 0) {
                // 加载发票信息到成员字段
                JSONArray cachedInvoice = new JSONArray();
                for (DynamicObject invoice : invoiceCollection) {
                    if (invoice == null) {
                        continue;
                    }
                    Long invoiceId = invoice.getLong("id");
                    int invoiceIndex = this.getModel().createNewEntryRow(INVOICE_ENTRY);
                    String invoiceNo = invoice.getString("invoice_no");
                    BigDecimal totalAmount = invoice.getBigDecimal("total_amount");
                    cachedInvoice.add(invoiceId);
                    this.getModel().setValue("invoice_no", invoiceNo, invoiceIndex);
                    this.getModel().setValue("total_amount", totalAmount, invoiceIndex);
                    this.getModel().setValue("invoice_id", invoiceId, invoiceIndex);
                }

                if (cachedInvoice.size() > 0) {
                    this.getPageCache().put(CACHED_INVOICE_KEY, cachedInvoice.toJSONString());
                }
            }
        }
        return serialNos;
    }

    /**
     * Parses the pushed event, and only type updateSelected with a data object is processed. Each
     * invoice in data.invoiceData is saved by the InvoiceSaveService chosen by its invoiceType,
     * after the WEIXIN business parameters are merged in. Types with no service and saves that
     * throw MsgException are skipped. The saved ids with their totalAmount are added to the
     * selection of the index page, and the card view is refreshed. Returns false for unparsable
     * input, null or other types, and true otherwise.
     */
    private Boolean dealWxCardPushData(String eventArgs) {
        JSONObject result;
        try {
            result = JSON.parseObject(eventArgs);
        }catch (Exception ex){
            return Boolean.FALSE;
        }

        // JSON.parseObject yields null for empty input, so this case is guarded separately from
        // parse errors.
        if(null == result){
            return Boolean.FALSE;
        }
        result.getString("resource");

        JSONObject data = result.getJSONObject("data");
        String type = result.getString("type");

        if(null != data && "updateSelected".equals(type)){
            JSONArray invoiceJSONArray = data.getJSONArray("invoiceData");
            WXCardOperateService operateService = new WXCardOperateService("imageap_wxcard", this);
            // indexPageId comes from the card service's custom params and keys both the business
            // parameters and the selection list.
            String indexPageId = (String) operateService.getCustomParams().get("indexPageId");

            // 获取业务参数
            JSONObject businessParam = FpzsMainService.getBusinessParam(indexPageId, CollectTypeEnum.WEIXIN.getCode());
            Map<Long, BigDecimal> invoiceIdsMap = new HashMap<>(16);

            for(int i=0;i< invoiceJSONArray.size(); i++){
                JSONObject invoiceJson = invoiceJSONArray.getJSONObject(i);
                InvoiceSaveService service =  InvoiceSaveService.newInstance(invoiceJson.getString("invoiceType"));
                if(service == null){
                    continue;
                }
                // putAll lets business parameters overwrite same-named fields of the pushed
                // invoice before it is saved.
                invoiceJson.putAll(businessParam);

                try {
                    InvoiceSaveResult saveResult = service.save(invoiceJson);
                    // The map is keyed by the saved main id as a long; if the same id is saved
                    // twice, the later total amount replaces the earlier one.
                    invoiceIdsMap.put(BigDecimalUtil.transDecimal(saveResult.getMainId()).longValue(), invoiceJson.getBigDecimal("totalAmount"));
                } catch (MsgException e) {
                    logger.error("MobileExpensePlugin发票保存失败",e.getMessage());
                }
            }

            // 将已保存的发票加入已选列表
            AbstractOperateService.addSelected(indexPageId, invoiceIdsMap, new ArrayList<>());

            // The refresh runs, with the argument close, even when no invoice was saved.
            operateService.refreshSelectedInfo("close");

            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Loads the attachments linked to the expense in rim_attach_relation, dropping repeated attach
     * ids while keeping first-seen order. It then creates one entry row per rim_attach record with
     * its original name and writes those ids to the attachment cache. Nothing is changed when no
     * relation row exists.
     */
    private void initAttachInfo(String expenseId, List<String> serialNos) {
        QFilter attachRelationFilter = new QFilter("expense_id", "=", expenseId);
        DynamicObjectCollection attachRelationObjs = QueryServiceHelper.query("rim_attach_relation",
                "attach_id", attachRelationFilter.toArray());
        List<Long> attachIds = null;
        if (attachRelationObjs != null && attachRelationObjs.size() > 0) {
            attachIds = new ArrayList<>(attachRelationObjs.size());
            for (DynamicObject attachObj : attachRelationObjs) {
                if (attachObj == null) {
                    continue;
                }
                Long attachId = attachObj.getLong("attach_id");
                // Repeated relation rows for the same attachment are dropped; for example,
                // relation ids [5, 9, 5] give [5, 9].
                if (attachIds.contains(attachId)) {
                    continue;
                }
                attachIds.add(attachObj.getLong("attach_id"));
            }
        }
        if (attachIds != null && attachIds.size() > 0) {
            JSONArray cachedAttach = new JSONArray();
            QFilter attachFilter = new QFilter("id", "in", attachIds);
            DynamicObjectCollection attachObjs = QueryServiceHelper.query("rim_attach",
                    "id, original_name", attachFilter.toArray());
            if (attachObjs != null && attachObjs.size() > 0) {
                for (DynamicObject attachObj : attachObjs) {
                    if (attachObj == null) {
                        continue;
                    }
                    int attachIndex = this.getModel().createNewEntryRow(ATTACH_ENTRY);
                    String attachName = attachObj.getString("original_name");
                    Object attachId = attachObj.get("id");
                    cachedAttach.add(attachId);
                    this.getModel().setValue("attach_name", attachName, attachIndex);
                    this.getModel().setValue("attach_id", attachId, attachIndex);
                }
            }

            if (cachedAttach.size() > 0) {
                this.getPageCache().put(CACHED_ATTACH_KEY, cachedAttach.toJSONString());
            }
        }
    }

    /**
     * Builds the save request from the page caches, not from the entry rows. The cached invoice
     * and attachment ids are queried again, put back into cache order and mapped into an
     * ExpenseDTO together with bill identity from the shared custom parameters. After
     * ExpenseService.save, the rim_expense_manage header is loaded to set the invoice count, the
     * summed amount, the org and company fields from the form, the current user as reimburser and,
     * on submit, billstatus B. It ends with a notification and a full reload through loadData.
     */
    private void saveFpyExpense(boolean isSubmit) {
        Map<String, Object> customParam = FpzsMainService.getCustomParam(this);

        // 获取发票缓存数据
        String invoiceStr = this.getPageCache().get(CACHED_INVOICE_KEY);
        DynamicObjectCollection invoiceCollection = null;
        List<DynamicObject> orderedInvoices = null;
        if (!StringUtils.isEmpty(invoiceStr)) {
            JSONArray invoiceIdArray = JSONArray.parseArray(invoiceStr);
            if (invoiceIdArray != null && invoiceIdArray.size() > 0) {
                // The id array is converted to Long so that the in-filter uses long values even
                // where fastjson parsed the cached ids as Integer.
                QFilter invoiceFilter = new QFilter("id", "in", invoiceIdArray.toJavaList(Long.class));
                invoiceCollection = QueryServiceHelper.query("rim_invoice",
                        "id, serial_no, total_amount, deduction_flag, deduction_purpose, org, original_state, remark", invoiceFilter.toArray());
                // orderObj arranges the query results in cache order, which is the order in which
                // the items were added.
                orderedInvoices = orderObj(invoiceIdArray.toJavaList(Long.class), invoiceCollection);
            }
        }

        // 获取附件缓存数据
        String attachStr = this.getPageCache().get(CACHED_ATTACH_KEY);
        DynamicObjectCollection attachCollection = null;
        List<DynamicObject> orderedAttaches = null;
        List<Long> attachIdList = null;
        if (!StringUtils.isEmpty(attachStr)) {
            JSONArray attachIdArray = JSONArray.parseArray(attachStr);
            if (attachIdArray != null && attachIdArray.size() > 0) {
                attachIdList = attachIdArray.toJavaList(Long.class);
                QFilter attachFilter = new QFilter("id", "in", attachIdList);
                attachCollection = QueryServiceHelper.query("rim_attach",
                        "id, attach_name, attach_no, attach_type, remark, attach_url", attachFilter.toArray());
                orderedAttaches = orderObj(attachIdList, attachCollection);
            }
        }

        // 获取报销单id
        String expenseId = String.valueOf(customParam.get("billId"));
        String entityId = String.valueOf(customParam.get("entityId"));

        // 检验是否数据为空
        if (CollectionUtils.isEmpty(invoiceCollection) && CollectionUtils.isEmpty(attachCollection)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请导入发票或附件","MobileExpensePlugin_46", "imc-rim-formplugin"));
            return;
        }

        // 根据报销单id，更新报销单
        if (StringUtils.isEmpty(expenseId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("找不到报销单id","MobileExpensePlugin_47", "imc-rim-formplugin"));
            return;
        }

        // 构建保存报销单dto
        ExpenseService expenseService = new ExpenseService();
        ExpenseDTO expenseDTO = new ExpenseDTO();
        // Identity fields come from the shared custom parameters; orgId there reflects the latest
        // cost_org chosen, because updateCompanyName rewrites it.
        String expenseNum = (String) customParam.get("billNo");
        expenseDTO.setExpenseId(expenseId);
        expenseDTO.setExpenseNum(expenseNum);
        expenseDTO.setEntityId(entityId);
        expenseDTO.setReimbursingId((String) customParam.get("rim_user"));
        expenseDTO.setBillUser(java.util.Objects.toString(customParam.get("bill_user"), null));
        expenseDTO.setOrgId(BigDecimalUtil.transDecimal(customParam.get("orgId")).longValue());
        expenseDTO.setExpenseType((String) customParam.get("billType"));
        List<ExpenseInvoiceDTO> invoiceList = new ArrayList<>(8);
        List<ExpenseAttachDTO> attachList = new ArrayList<>(8);
        DynamicObject invoiceObj, attach;
        // Running total of the invoice amounts, with null amounts skipped. For example, amounts
        // 100.00, null and 20.50 give 120.50, while invoice_num below still counts 3 invoices.
        BigDecimal expenseAmount = BigDecimal.ZERO;
        if (orderedInvoices != null && orderedInvoices.size() > 0) {
            for (int i = 0; i < orderedInvoices.size(); i++) {
                invoiceObj = orderedInvoices.get(i);
                ExpenseInvoiceDTO invoiceDTO = new ExpenseInvoiceDTO();
                String serialNo = invoiceObj.getString("serial_no");
                invoiceDTO.setSerialNo(serialNo);
                invoiceDTO.setExpenseAmount(invoiceObj.getBigDecimal("total_amount"));
                if (invoiceObj.getBigDecimal("total_amount") != null) {
                    expenseAmount = expenseAmount.add(invoiceObj.getBigDecimal("total_amount"));
                }
                invoiceDTO.setDeductionFlag(invoiceObj.getString("deduction_flag"));
                invoiceDTO.setDeductionPurpose(invoiceObj.getString("deduction_purpose"));
                invoiceDTO.setOrgId(invoiceObj.getLong("org"));
                invoiceDTO.setOriginalState(invoiceObj.getString("original_state"));
                invoiceDTO.setRemark(invoiceObj.getString("remark"));
                invoiceList.add(invoiceDTO);
            }
            expenseDTO.setInvoiceList(invoiceList);
        }

        if (orderedAttaches != null && orderedAttaches.size() > 0) {
            for (int j = 0; j < orderedAttaches.size(); j++) {
                attach = orderedAttaches.get(j);
                ExpenseAttachDTO attachDTO = new ExpenseAttachDTO();
                attachDTO.setAttachId(attach.getString("id"));
                attachDTO.setAttachName(attach.getString("attach_name"));
                attachDTO.setAttachNo(attach.getString("attach_no"));
                attachDTO.setAttachRemark(attach.getString("remark"));
                attachDTO.setAttachType(attach.getString("attach_type"));
                attachDTO.setAttachUrl(attach.getString("attach_url"));
                attachList.add(attachDTO);
            }
        }
        // The attachment list is always set, even when empty, whereas the invoice list is set only
        // when invoices exist.
        expenseDTO.setAttachDTOList(attachList);
        expenseDTO.setStatus("30");
        expenseDTO.setUpdateAttachRelation(true);
        logger.info("保存移动端报销单请求参数:" + SerializationUtils.toJsonString(expenseDTO));
        expenseService.save(expenseDTO);

        // The header is loaded with loadSingle rather than with a query so that it can be modified
        // and written back with SaveServiceHelper.update.
        QFilter expenseFilter = new QFilter("id", "=", BigDecimalUtil.transDecimal(expenseId).longValue());
        DynamicObject expenseObj = BusinessDataServiceHelper.loadSingle("rim_expense_manage",
                "id, invoice_num, invoice_total_amount, billstatus, modifytime, org, company_name, company_tax_no, reimburser", expenseFilter.toArray());
        if (expenseObj == null) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("找不到报销单:%1$s","MobileExpensePlugin_38", "imc-rim-formplugin"), expenseId));
            return;
        }
        expenseObj.set("invoice_num", invoiceList.size());
        expenseObj.set("invoice_total_amount", expenseAmount);
        // Org and company fields are taken from the form, so the user's cost_org and company
        // choice is what the header stores.
        expenseObj.set("org", this.getModel().getValue("cost_org"));
        expenseObj.set("company_name", this.getModel().getValue("cost_company_name"));
        expenseObj.set("company_tax_no", this.getModel().getValue("company_tax_no"));
        expenseObj.set("reimburser", RequestContext.get().getUserId());
        // Only submit advances billstatus to B; loadData then hides the editing controls for B.
        if (isSubmit) {
            expenseObj.set("billstatus", "B");
        }
        expenseObj.set("modifytime", new Date());
        SaveServiceHelper.update(new DynamicObject[]{expenseObj});
        // 提示保存完成，并重新加载数据
        if (isSubmit) {
            this.getView().showSuccessNotification(ResManager.loadKDString("提交成功","MobileExpensePlugin_48", "imc-rim-formplugin"));
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功","MobileExpensePlugin_49", "imc-rim-formplugin"));
        }
        // Reloading rebuilds the entries and caches from the relations as they are now stored.
        loadData();
    }

    /**
     * Returns the records of collection arranged in orderedIdList order by first indexing them by
     * id. For example, ids [3, 1, 2] with query rows 1, 2, 3 give rows 3, 1, 2. An empty or null
     * input gives an empty list, and a repeated id in the list repeats its record.
     */
    private List<DynamicObject> orderObj(List<Long> orderedIdList, DynamicObjectCollection collection) {
        if (orderedIdList == null || orderedIdList.size() == 0 || collection == null || collection.size() == 0) {
            return new ArrayList<>(1);
        }
        Map<Long, DynamicObject> attachMap = new HashMap<>(collection.size());
        List<DynamicObject> orderedCollection = new ArrayList<>(collection.size());
        for (DynamicObject obj : collection) {
            Long id = obj.getLong("id");
            attachMap.put(id, obj);
        }
        for (Long attachId : orderedIdList) {
            orderedCollection.add(attachMap.get(attachId));
        }
        return orderedCollection;
    }

    /**
     * 根据发票和附件数据，判断是否可选择组织
     */
    private void updateOrgChoose() {
        // choose_org is 1 only when both entries are empty, for example 0 invoices and 0
        // attachments; a single row in either entry sets it to 0.
        int invoiceRowCount = this.getModel().getEntryRowCount(INVOICE_ENTRY);
        int attachRowCount = this.getModel().getEntryRowCount(ATTACH_ENTRY);
        if (invoiceRowCount == 0 && attachRowCount == 0) {
            this.getModel().setValue("choose_org", "1");
        } else {
            this.getModel().setValue("choose_org", "0");
        }
    }

    /**
     * 根据orgId，填充税号名称
     */
    private void updateCompanyName() {
        // Looks up the name and tax number for the chosen cost_org, writes them to the form, and
        // rewrites companyInfo, buyer_tax_no, buyer_name, orgId and taxNo in the cached custom
        // parameters. A missing org or an id of 0 leaves everything unchanged.
        DynamicObject orgObj = (DynamicObject) this.getModel().getValue("cost_org");
        if (orgObj == null) {
            return;
        }
        // The primary key is cast to Long, so org keys must be Long values here.
        Long orgId = (Long) orgObj.getPkValue();
        if (orgId == null || orgId == 0) {
            return;
        }
        Map<String, String> companyNameAndTaxNo = TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId);
        String name = companyNameAndTaxNo.get("name");
        String taxNo = companyNameAndTaxNo.get("taxNo");
        this.getModel().setValue("cost_company_name", name);
        this.getModel().setValue("company_tax_no", taxNo);

        Map<String, Object> customParam = FpzsMainService.getCustomParam(this);
        JSONArray companyInfos = new JSONArray();
        JSONObject info = new JSONObject();
        info.put("taxNo", taxNo);
        info.put("name", name);
        companyInfos.add(info);
        customParam.put("companyInfo", companyInfos);

        JSONArray nameList = new JSONArray();
        nameList.add(name);
        JSONArray taxNoList = new JSONArray();
        taxNoList.add(taxNo);
        customParam.put("buyer_tax_no", taxNoList);
        customParam.put("buyer_name", nameList);
        customParam.put("orgId", orgId);

        // taxNo prefers the org's own tax number and falls back to the one returned with the
        // company name when that is empty.
        String orgTaxNo = TenantUtils.getTaxNoByOrgId(orgId);
        if (StringUtils.isEmpty(orgTaxNo)) {
            orgTaxNo = taxNo;
        }
        customParam.put("taxNo", orgTaxNo);

        // The updated map is serialized to a JSON string and stored through the string form of
        // cacheCustomParam.
        String content = JSON.toJSONString(customParam);

        // 更新缓存
        FpzsMainService.cacheCustomParam(this, content);
    }

    /**
     * 点击添加新的发票
     */
    private void addNewInvoice() {
        // Opens rim_mobile_index as a floating form that carries the shared custom parameters; its
        // return data is merged by closedCallBack under the same action id.
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> customParam = FpzsMainService.getCustomParam(this);
        showParameter.setCustomParams(customParam);
        showParameter.setFormId("rim_mobile_index");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_mobile_index");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 根据单据编号，构建参数缓存
     */
    private Map<String, Object> buildExpenseParam(String expenseNo) {
        // Queries the expense again by billno and assembles the parameters that collection and
        // saving rely on: the bill type number as both billType and entityId, the bill id, the
        // current user as reimburser and bill_user, a fixed resource, the org id, and one
        // companyInfo entry taken from the expense. A missing expense shows an error, closes the
        // view and returns null.
        QFilter expenseFilter = new QFilter("billno", "=", expenseNo);
        DynamicObject expenseInfo = QueryServiceHelper.queryOne("rim_expense_manage", "id, expense_type.number as bill_type, reimburser, reimburser.name as name, creator, company_tax_no, company_name, org", expenseFilter.toArray());
        if (expenseInfo == null) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("找不到编号为%1$s的单据信息","MobileExpensePlugin_50", "imc-rim-formplugin"), expenseNo));
            this.getView().close();
            return null;
        }
        String resource = "expense_mobile";
        Long userId = RequestContext.get().getCurrUserId();
        String userName = RequestContext.get().getUserName();
        MD5.md5Hex(RequestContext.get().getTenantId() + resource + userId);
        Map<String, Object> customParam = new HashMap<>(8);
        String expenseBillType = expenseInfo.getString("bill_type");
        customParam.put("billType", expenseBillType);
        customParam.put("billNo", expenseNo);
        customParam.put("billId", BigDecimalUtil.transDecimal(expenseInfo.get("id")).longValue());
        customParam.put("entityId", expenseBillType);
        customParam.put("viewPage", "");
        customParam.put("reimburser", userId);
        customParam.put("reimburserName", userName);
        customParam.put("bill_user", userId);
        customParam.put("resource", resource);
        customParam.put("sourceSys", ResManager.loadKDString("苍穹报销单移动端采集","MobileExpensePlugin_51", "imc-rim-formplugin"));
        customParam.put("orgId", BigDecimalUtil.transDecimal(expenseInfo.get("org")).longValue());
        // 从报销单获取公司信息
        JSONArray companyInfos = new JSONArray();
        JSONObject companyInfo = new JSONObject();
        companyInfo.put("taxNo", expenseInfo.get("company_tax_no"));
        companyInfo.put("name", expenseInfo.get("company_name"));
        companyInfos.add(companyInfo);
        customParam.put("companyInfo", companyInfos);

        // The map returned by cacheCustomParam is what this method returns.
        Map<String, Object> param = FpzsMainService.cacheCustomParam(this, customParam);

        Map<String, Object> ctrl = new HashMap<>(2);
        // Relabels the push_pc control with a localized text by updating its control metadata.
        ctrl.put("text", new LocaleString(ResManager.loadKDString("导入单据","MobileExpensePlugin_52", "imc-rim-formplugin")));
        this.getView().updateControlMetadata("push_pc", ctrl);

        return param;
    }
}
