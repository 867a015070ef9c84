/*
 * Runs an expense bill form. A new bill is filled with company data from its org, and a saved bill
 * is shown read-only with its related invoices and attachments. Invoices picked in the invoice
 * collection dialog are held in the page cache as a JSON map keyed by serial number, and
 * attachments live in the "attach_entity" entry rows. Save and submit first draw a bill number and
 * a QR link, then turn the cache and rows into an ExpenseDTO for ExpenseService and write counts
 * and totals back to the bill. Audit operations stamp a status on the relation rows, and delete
 * removes the bill and returns its number.
 */
package kd.imc.rim.formplugin.expense;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.expense.domain.ExpenseAttachDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.license.LicenseBillPlugin;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.RimUserService;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 报销单管理插件
 */
public class ExpenseManagePlugin extends LicenseBillPlugin {
    /**
     * Shared by every form instance; it records the tenant and account used for the QR key, the
     * outgoing save DTO and the compliance check results.
     */
    private static Log logger = LogFactory.getLog(ExpenseManagePlugin.class);

    /**
     * 缓存发票信息缓存值关键字
     */
    private static final String CACHED_INVOICE = "cached_invoice";
    /**
     * 扫码注册页面路径
     */
    private static final String AWS_REDIRECT_URL = "m4-web/thirdApp/wap/register";

    /**
     * Registers these four keys so their clicks reach beforeItemClick and itemClick; "bar_del" has
     * no branch in either handler.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 添加点击事件监听
        addItemClickListeners("view_invoice_btn", "tbmain", "audit_receive", "bar_del");
    }

    /**
     * Adds nothing; company fields for a new bill are filled later, in afterBindData.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * The status passed in the show parameter decides the path. Any status other than ADDNEW,
     * including opening an existing bill for edit, forces VIEW and rebuilds the invoice grid and
     * attachment rows from the relation tables. A new bill only gets its company name and tax
     * number from the selected org.
     */
    @Override
    public void afterBindData(EventObject e) {
        int currentStatus = this.getView().getFormShowParameter().getStatusValue();
        if (OperationStatus.ADDNEW.getValue() != currentStatus) {
            getView().setStatus(OperationStatus.VIEW);
            initInvoiceView();
            initAttachView();
        } else {
           initCompanyInfo();
        }
    }

    /**
     * Events come from the invoice grid control with JSON arguments. A "datagrid_click" whose
     * clickkey is "viewInvoice" treats rowkey as an invoice serial number and opens the read-only
     * preview. "datagrid_deleteRow" hands the raw JSON to deleteInvoiceRow, which expects a "rows"
     * array of serial numbers.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        if ("datagrid_click".equals(eventName)) {
            JSONObject json = JSON.parseObject(eventArgs);
            String clickkey = json.getString("clickkey");
            String rowkey = json.getString("rowkey");
            if ("viewInvoice".equals(clickkey)) {
                showInvoiceEdit(rowkey);
            }
        } else if ("datagrid_deleteRow".equals(e.getEventName())) {
            deleteInvoiceRow(eventArgs);
        }
    }

    /**
     * For "audit_receive", the click is cancelled when this bill has no relation row. This keeps
     * afterDoOperation from signing an empty invoice list. For "open_fpzs", the invoice collection
     * dialog is opened and the click goes on.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        // An unsaved bill has a primary key of 0, so the filter becomes "0" and matches no
        // relation rows.
        String expenseId = String.valueOf(getModel().getDataEntity().getPkValue());
        QFilter expenseFilter = new QFilter("expense_id", "=", expenseId);
        if ("audit_receive".equals(key)) {
            DynamicObjectCollection serialNosObj = QueryServiceHelper.query("rim_expense_relation", "serial_no",
                    expenseFilter.toArray());
            if (serialNosObj == null || serialNosObj.size() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("找不到需要签收的发票信息", "ExpenseManagePlugin_23", "imc-rim-formplugin"));
                evt.setCancel(true);
            }
        } else if ("open_fpzs".equals(key)) {
            openFpzs();
        }
    }

    /**
     * Each imported row gets a qrcode built from one shared redirect URL, computed once because it
     * does not depend on the row. The URL already carries "?companyKey=…", so the type and billno
     * are joined with "&". For example, billno "B1" yields "<url>&type=expense&expenseNo=B1".
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        List<Map<String, Object>> datas = e.getSourceDataList();
        String redirectUrl = getRedirectUrl();
        for (Map<String, Object> data : datas) {
            String expenseNo = (String) data.get("billno");
            data.put("qrcode", redirectUrl + "&type=expense&expenseNo=" + expenseNo);
        }
    }

    /**
     * "scan_expense_detail" opens the modal form "rim_san_gun" with a close callback of the same
     * id. closedCallBack takes no action for that id, so nothing from that form is merged into the
     * bill.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("view_invoice_btn".equals(key)) {
            viewInvoice();
        } else if ("scan_expense_detail".equals(key)) {
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("rim_san_gun");
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_san_gun");
            param.setCloseCallBack(closeCallBack);
            this.getView().showForm(param);
        }
    }

    /**
     * Save and submit run saveExpense here, before the platform operation. As a result the bill,
     * its relations and its totals are already written when the operation itself runs, and an
     * exception from saveExpense leaves this hook. The qrcode field is rewritten on every save and
     * submit from the current bill number.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            int currentStatus = this.getView().getFormShowParameter().getStatusValue();
            DynamicObject currentExpense = getModel().getDataEntity();
            Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(currentExpense.get("org"));
            String billNo = (String) getModel().getValue("billno");
            // Only a new bill draws a number. An existing bill keeps its billno, so its QR link
            // stays the same across saves.
            if (OperationStatus.ADDNEW.getValue() == currentStatus) {
                billNo = CodeRuleServiceHelper.getNumber(getView().getEntityId(), currentExpense, String.valueOf(orgId));
                // When the code rule for this entity and org gives no number, a fallback is built
                // from "FPQSD-", the current date as yyyyMMdd, "-" and UUID.getRandomNum(8).
                if (StringUtils.isEmpty(billNo)) {
                    String dateStr = DateUtils.format(new Date(), "yyyyMMdd");
                    String randomId = UUID.getRandomNum(8);
                    billNo = "FPQSD-".concat(dateStr).concat("-").concat(randomId);
                }
                getModel().setValue("billno", billNo);
            }
            String redirectUrl = getRedirectUrl();
            getModel().setValue("qrcode", redirectUrl + "&type=expense&expenseNo=" + billNo);
            saveExpense(operateKey);
        }
    }

    /**
     * Each branch is skipped when an operation result exists and reports failure. A null result
     * counts as success here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (afterDoOperationEventArgs.getOperationResult() != null && !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        String expenseId = String.valueOf(getModel().getDataEntity().getPkValue());
        QFilter expenseFilter = new QFilter("expense_id", "=", expenseId);
        // beforeItemClick has already made sure at least one relation row exists. The bill is
        // saved, every related serial number is signed with flag "1", the audit and reject buttons
        // are hidden, and status "60" is written to the relation and expense rows.
        if ("audit_receive".equals(operateKey)) {
            saveExpense(operateKey);
            DynamicObjectCollection serialNosObj = QueryServiceHelper.query("rim_expense_relation", "serial_no",
                    expenseFilter.toArray());
            List<String> serialNos = new ArrayList<>(serialNosObj.size());
            for (DynamicObject serialNoObj : serialNosObj) {
                serialNos.add(serialNoObj.getString("serial_no"));
            }
            InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
            invoiceCollectService.signInvoice(serialNos, "1");
            this.getView().setVisible(Boolean.FALSE, "bar_audit", "bar_reject");
            updateExpenseStatus("60");
        } else if ("audit".equals(operateKey)) {
            saveExpense(operateKey);
            this.getView().setVisible(Boolean.FALSE, "bar_audit", "bar_reject");
            updateExpenseStatus("60");
        } else if ("delete_form".equals(operateKey)) {
            // 删除报销单
            ExpenseService expenseService = new ExpenseService();
            ExpenseDTO param = new ExpenseDTO();
            param.setExpenseId(expenseId);
            List<String> delteSerialList = expenseService.deleteExpense(param, true);
            if (!CollectionUtils.isEmpty(delteSerialList)) {
                // 更新已删除发票的主表信息
                expenseService.updateInvoiceMain(delteSerialList, null);
            }

            DynamicObject currentExpense = getModel().getDataEntity();
            Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(currentExpense.get("org"));
            CodeRuleServiceHelper.recycleNumber(getView().getEntityId(), currentExpense, String.valueOf(orgId), (String) getModel().getValue("billno"));

            // 删除报销单管理记录
            QFilter idFilter = new QFilter("id", "=", getModel().getDataEntity().getPkValue());
            DeleteServiceHelper.delete("rim_expense_manage", idFilter.toArray());

            IFormView parentView = getView().getParentView();
            if (parentView instanceof IListView) {
                ((IListView) parentView).clearSelection();
                ((IListView) parentView).refresh();
            }
        } else if ("delete_selected".equals(operateKey)) {
            // Sends a "deleteRow" command to the custom grid control; this plugin does not touch
            // the cache at this point.
            operateCustomTable("deleteRow");
        } else if ("reject".equals(operateKey)) {
            // Reject only reloads the form, and afterBindData then redraws buttons for the new
            // bill status.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Handles only the invoice collection dialog, and only when it returned data. The data is cast
     * to JSONObject, so that dialog must return one with "invoiceData" and "attachData" arrays.
     * Invoices are merged into the cache before attachments are added as entry rows.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("rim_fpzs_main".equals(key) && returnData != null) {
            JSONObject data = (JSONObject) returnData;
            JSONArray invoiceArray = data.getJSONArray("invoiceData");
            JSONArray attachArray = data.getJSONArray("attachData");
            JSONObject newInvoices = handleInvoice(invoiceArray);
            handleAttach(attachArray, newInvoices);
        }
    }

    /**
     * Closing the form never prompts about unsaved changes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(false);
    }

    /**
     * Pushes a command to the custom grid control whose table id is the page id plus "import". The
     * current time makes each payload differ from the previous one, even when the same operation
     * is sent twice in a row.
     */
    private void operateCustomTable(String operate) {
        CustomControl control = (CustomControl) this.getControl("customcontrol_import");
        JSONObject map = new JSONObject();
        map.put("operate", operate);
        map.put("tableId", this.getView().getPageId() + "import");
        map.put("time", System.currentTimeMillis());
        control.setData(map);
    }

    /**
     * "rows" is read as an array of serial numbers. An empty or missing array shows a 2000 ms tip,
     * and a missing cache ends the method silently. Serial numbers not in the cache are ignored.
     * The rest is written back, and since saveExpense sends whatever is cached, removed invoices
     * leave the bill on its next save. The grid itself is not redrawn here.
     */
    private void deleteInvoiceRow(String eventArgs) {
        JSONObject json = JSON.parseObject(eventArgs);
        JSONArray array = json.getJSONArray("rows");
        if (CollectionUtils.isEmpty(array)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的发票", "ExpenseManagePlugin_24", "imc-rim-formplugin"), 2000);
            return;
        }
        // 获取缓存
        String cachedInvoiceStr = getPageCache().get(CACHED_INVOICE);
        if (StringUtils.isEmpty(cachedInvoiceStr)) {
            return;
        }
        JSONObject cachedInvoice = JSON.parseObject(cachedInvoiceStr);
        // 删除发票
        for (int i = 0; i < array.size(); i++) {
            String serialNo = array.getString(i);
            cachedInvoice.remove(serialNo);
        }
        // 缓存余下数据
        String leftCachedInvoice = cachedInvoice.toJSONString();
        getPageCache().put(CACHED_INVOICE, leftCachedInvoice);
    }

    /**
     * A configured "redirectUrl" is used as is, so it must end with "/" for the path to join
     * correctly. Otherwise the global config's baseUrl is used: a trailing "/" is ensured and
     * "test/" is added when it contains "api-sit". For example, "h/api-sit" becomes
     * "h/api-sit/test/m4-web/thirdApp/wap/register?companyKey=<md5>".
     */
    private String getRedirectUrl() {
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject config = service.getGlobalConfig();
        // 初始化三方应用回跳地址
        String redirectUrl = RimConfigUtils.getConfig("redirectUrl");
        if (StringUtils.isEmpty(redirectUrl)) {
            redirectUrl = config.getString("baseUrl");
            if (!redirectUrl.endsWith("/")) {
                redirectUrl = redirectUrl.concat("/");
            }
            // SIT环境的回跳地址追加test路径
            if (redirectUrl.contains("api-sit")) {
                redirectUrl = redirectUrl.concat("test/");
            }
        }
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        logger.info("报销单管理accountId：" + accountId + ",tenantId:" + tenantId);
        // The key is the MD5 hex of tenantId followed by accountId. Every bill in the same tenant
        // and account therefore gets the same key.
        String companyKey = MD5.md5Hex(tenantId + accountId);
        redirectUrl = redirectUrl.concat(AWS_REDIRECT_URL).concat("?companyKey=" + companyKey);
        return redirectUrl;
    }

    /**
     * Opens the invoice collection dialog in modal mode. An unsaved bill first gets an id
     * generated by the ORM for its entity type and written to "id". That way the billId given to
     * the dialog is the same id that saveExpense later uses as expenseId. The company, reimburser
     * and bill type are passed along, and the result comes back through closedCallBack.
     */
    private void openFpzs() {
        // 打开发票展示窗口
        FormShowParameter param = new FormShowParameter();
        // The cast requires the bill's primary key to be a Long; 0 or null means no id has been
        // assigned yet.
        Long pkValue = (Long) getModel().getDataEntity().getPkValue();
        if (pkValue == null || pkValue == 0L) {
            ORM orm = ORM.create();
            pkValue = orm.genLongId(getModel().getDataEntity().getDataEntityType());
            getModel().setValue("id", pkValue);
        }
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("billId", pkValue.toString());
        customParams.put("billNo", getModel().getValue("billno"));
        String resource = "expense_pc";
        customParams.put("resource", resource);
        customParams.put("sourceSys", resource);
        customParams.put("viewPage", resource);
        DynamicObject typeObject = (DynamicObject) getModel().getValue("expense_type");
        String billType = null;
        if (typeObject != null) {
            billType = typeObject.getString("number");
            customParams.put("billType", billType);
        }
        // entityId gets the bill type number, or null when no expense type is selected.
        customParams.put("entityId", billType);
        customParams.put("orgId", DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("org")));
        List<Map<String, String>> companyInfoList = new ArrayList<>(8);
        Map<String, String> companyInfoMaps = new HashMap<>(2);
        companyInfoMaps.put("taxNo", (String) getModel().getValue("company_tax_no"));
        companyInfoMaps.put("name", (String) getModel().getValue("company_name"));
        companyInfoList.add(companyInfoMaps);
        customParams.put("companyInfo", companyInfoList);
        // 报销人信息
        Long userId = DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("reimburser"));
        // The openId is stable per tenant and reimburser. For example, tenant "t1" and user 100
        // give md5Hex("t1expense_pc100"), so reopening the dialog passes the same value to
        // createRimUser.
        String openId = MD5.md5Hex(RequestContext.get().getTenantId() + resource + userId);
        Long rimUser = RimUserService.createRimUser(userId.toString(), resource, "third", openId, "");
        customParams.put("reimburser", userId);
        customParams.put("reimburserName", ((DynamicObject) getModel().getValue("reimburser")).getString("name"));
        customParams.put("rim_user", rimUser);
        customParams.put("bill_user", getModel().getValue("creator"));
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_fpzs_main");
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_fpzs_main");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    /**
     * Leaves the company fields unchanged when no org is chosen or its id is 0. Otherwise it
     * copies the "name" and "taxNo" entries of the map returned for that org.
     */
    private void initCompanyInfo() {
        DynamicObject orgObj = (DynamicObject) getModel().getValue("org");
        if (orgObj == null) {
            return;
        }
        Long orgId = (Long) orgObj.getPkValue();
        if (orgId == null || orgId == 0L) {
            return;
        }
        Map<String, String> companyNameAndTaxNo = TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId);
        getModel().setValue("company_name", companyNameAndTaxNo.get("name"));
        getModel().setValue("company_tax_no", companyNameAndTaxNo.get("taxNo"));
    }

    /**
     * A new bill is first saved as it stands and switched to VIEW. Then the cached invoices and
     * the attachment rows are turned into an ExpenseDTO with status "30" and saved through
     * ExpenseService. Finally the management row is reloaded and its invoice count, total, org,
     * company fields and, on submit, billstatus are updated. Every path that reaches the service
     * call ends with a refresh that rebuilds the form from the relation tables.
     */
    private void saveExpense(String operateType) {
        int currentStatus = this.getView().getFormShowParameter().getStatusValue();
        boolean isAddNew = false;
        if (OperationStatus.ADDNEW.getValue() == currentStatus) {
            DynamicObject currentExpense = getModel().getDataEntity();
            Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(currentExpense.get("org"));
            String billNo = (String) getModel().getValue("billno");
            Long expenseId = currentExpense.getLong("id");
            try {
                // Catching Throwable and rethrowing it keeps the original failure. Before that,
                // the drawn number goes back to the code rule so a failed first save does not use
                // it up.
                SaveServiceHelper.save(new DynamicObject[]{currentExpense});
            } catch (Throwable throwable) {
                // 保存失败时回收单据编号
                CodeRuleServiceHelper.recycleNumber(getView().getEntityId(), currentExpense, String.valueOf(orgId), billNo);
                throw throwable;
            }
            getView().setStatus(OperationStatus.VIEW);
            isAddNew = true;
        }
        // 获取已选择的发票信息
        String invoiceStr = getPageCache().get(CACHED_INVOICE);
        JSONObject invoiceObject = null;
        if (!StringUtils.isEmpty(invoiceStr)) {
            // Parsing into a LinkedHashMap keeps invoices in the order they were cached, which is
            // the order sent to the service.
            invoiceObject = new JSONObject((Map) JSONObject.parseObject(invoiceStr, LinkedHashMap.class));
        }
        // 获取已选择的附件信息
        DynamicObjectCollection existedAttaches = getModel().getEntryEntity("attach_entity");
        // The linked set drops repeated attachment ids and keeps row order, so an attachment
        // listed twice is loaded and sent once.
        Set<Long> existedAttachIds = new LinkedHashSet<>(8);
        DynamicObject[] attachObjs = null;
        if (existedAttaches != null && existedAttaches.size() > 0) {
            for (DynamicObject existedAttach : existedAttaches) {
                existedAttachIds.add(existedAttach.getLong("attach_id"));
            }
            attachObjs = BusinessDataServiceHelper.load(existedAttachIds.toArray(), EntityMetadataCache.getDataEntityType("rim_attach"));
        }
        // 获取报销单类型
        String billType = ((DynamicObject) getModel().getValue("expense_type")).getString("number");
        String expenseId = String.valueOf(getModel().getDataEntity().getPkValue());
        String entityId = String.valueOf(billType);
        // With no invoices and no attachments, a new bill has already been saved above and is
        // simply refreshed. An existing bill shows an error, and its relations and totals are left
        // untouched.
        if (CollectionUtils.isEmpty(invoiceObject) && CollectionUtils.isEmpty(existedAttachIds)) {
            if (isAddNew) {
                getView().invokeOperation("refresh");
                return;
            }
            this.getView().showErrorNotification(ResManager.loadKDString("请导入发票或附件", "ExpenseManagePlugin_25", "imc-rim-formplugin"));
            return;
        }
        if (StringUtils.isEmpty(expenseId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("找不到报销单id", "ExpenseManagePlugin_26", "imc-rim-formplugin"));
            return;
        }
        // 报销信息赋值
        Long costOrg = BigDecimalUtil.transDecimal(((DynamicObject) getModel().getValue("org")).getPkValue()).longValue();
        ExpenseService expenseService = new ExpenseService();
        ExpenseDTO expenseDTO = new ExpenseDTO();
        String expenseNum = (String) getModel().getValue("billno");
        expenseDTO.setExpenseId(expenseId);
        expenseDTO.setExpenseNum(expenseNum);
        expenseDTO.setEntityId(entityId);
        expenseDTO.setReimbursingId(String.valueOf(((DynamicObject) getModel().getValue("reimburser")).getPkValue()));
        expenseDTO.setBillUser(String.valueOf(((DynamicObject) getModel().getValue("creator")).getPkValue()));
        expenseDTO.setOrgId(costOrg);
        expenseDTO.setExpenseType(billType);

        // 发票附件赋值
        List<ExpenseInvoiceDTO> invoiceList = new ArrayList<>(8);
        List<ExpenseAttachDTO> attachList = new ArrayList<>(8);
        // The total adds each cached invoice's totalAmount and skips nulls, while invoice_num
        // counts every entry. For example, amounts 100.00, null and 50.50 give a total of 150.50
        // and a count of 3.
        BigDecimal expenseAmount = BigDecimal.ZERO;
        if (invoiceObject != null) {
            for (Map.Entry<String, Object> entry : invoiceObject.entrySet()) {
                ExpenseInvoiceDTO invoiceDTO = new ExpenseInvoiceDTO();
                String serialNo = entry.getKey();
                // After the LinkedHashMap parse, a value may be a plain map, so JSON.toJSON turns
                // it into a JSONObject before its fields are read.
                JSONObject invoiceObj = (JSONObject) JSON.toJSON(entry.getValue());
                invoiceDTO.setSerialNo(serialNo);
                invoiceDTO.setExpenseAmount(invoiceObj.getBigDecimal("totalAmount"));
                if (invoiceObj.getBigDecimal("totalAmount") != null) {
                    expenseAmount = expenseAmount.add(invoiceObj.getBigDecimal("totalAmount"));
                }
                invoiceDTO.setDeductionFlag(invoiceObj.getString("deductionFlag"));
                invoiceDTO.setDeductionPurpose(invoiceObj.getString("deductionPurpose"));
                invoiceDTO.setOrgId(invoiceObj.getLong("org"));
                invoiceDTO.setOriginalState(invoiceObj.getString("originalState"));
                invoiceList.add(invoiceDTO);
            }
            expenseDTO.setInvoiceList(invoiceList);
        }
        if (attachObjs != null && attachObjs.length > 0) {
            for (int j = 0; j < attachObjs.length; j++) {
                DynamicObject attach = attachObjs[j];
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

        // The attachment list is always set, even when empty, and the attachment relations are
        // flagged for update. The invoice list is set only when a cache exists.
        expenseDTO.setAttachDTOList(attachList);
        expenseDTO.setStatus("30");
        expenseDTO.setUpdateAttachRelation(true);

        logger.info("保存PC报销单请求参数:" + SerializationUtils.toJsonString(expenseDTO));

        expenseService.save(expenseDTO);
        // 保存数据
        QFilter expenseFilter = new QFilter("id", "=", BigDecimalUtil.transDecimal(expenseId).longValue());
        DynamicObject expenseObj = BusinessDataServiceHelper.loadSingle("rim_expense_manage",
                "id, invoice_num, invoice_total_amount, billstatus, modifytime, org, company_name, company_tax_no",
                expenseFilter.toArray());
        if (expenseObj == null) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("找不到报销单:%1$s", "ExpenseManagePlugin_22", "imc-rim-formplugin"), expenseId));
            return;
        }
        expenseObj.set("invoice_num", invoiceList.size());
        expenseObj.set("invoice_total_amount", expenseAmount);
        expenseObj.set("org", costOrg);
        expenseObj.set("company_name", getModel().getValue("company_name"));
        expenseObj.set("company_tax_no", getModel().getValue("company_tax_no"));
        // Only submit changes billstatus, setting it to "B". initInvoiceView then shows audit and
        // reject and hides save and submit.
        if ("submit".equals(operateType)) {
            expenseObj.set("billstatus", "B");
        }
        expenseObj.set("modifytime", new Date());
        SaveServiceHelper.update(new DynamicObject[]{expenseObj});

        if ("submit".equals(operateType)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("提交成功", "ExpenseManagePlugin_27", "imc-rim-formplugin"));
        } else if ("save".equals(operateType)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "ExpenseManagePlugin_28", "imc-rim-formplugin"));
        }
        getView().invokeOperation("refresh");
    }

    /**
     * Merges the invoices returned by the dialog into the ordered cache. They are keyed by
     * serialNo, so a serial number repeated within the array keeps its last entry. A serial number
     * already cached keeps its place in the cache but takes the newly returned data, and a tip is
     * shown. The grid is redrawn from the whole cache and the cache is stored again. Once any
     * invoice arrives, expense type, org and reimburser are locked. The returned map includes
     * repeated invoices as well.
     */
    private JSONObject handleInvoice(JSONArray invoiceArray) {
        // 获取缓存
        String cachedInvoiceStr = getView().getPageCache().get(CACHED_INVOICE);
        JSONObject cachedInvoices = new JSONObject(true);
        if (!StringUtils.isEmpty(cachedInvoiceStr)) {
            cachedInvoices = new JSONObject((Map) JSONObject.parseObject(cachedInvoiceStr, LinkedHashMap.class));
        }
        // 解析发票信息
        JSONObject newInvoices = new JSONObject(true);
        if (invoiceArray != null && invoiceArray.size() > 0) {
            boolean isRepeat = false;
            for (int i = 0; i < invoiceArray.size(); i++) {
                JSONObject invoice = invoiceArray.getJSONObject(i);
                String serialNo = invoice.getString("serialNo");
                newInvoices.put(serialNo, invoice);
                if (cachedInvoices.containsKey(serialNo)) {
                    isRepeat = true;
                }
            }
            if (isRepeat) {
                this.getView().showTipNotification(ResManager.loadKDString("包含重复的发票，已自动剔除重复发票", "ExpenseManagePlugin_29", "imc-rim-formplugin"));
            }
            cachedInvoices.putAll(newInvoices);
            // 刷新发票列表
            FpzsMainService.updateInvoiceGrid(this, cachedInvoices, false);
            // 缓存数据
            getPageCache().put(CACHED_INVOICE, cachedInvoices.toJSONString());
        }

        if (newInvoices.size() > 0) {
            // 锁定不让修改
            getView().setEnable(Boolean.FALSE, "expense_type", "org", "reimburser");
        }
        return newInvoices;
    }

    /**
     * Adds one entry row per incoming attachment whose attachId is not already on a row. Each
     * added id goes into the set, so a repeat within the same array is skipped as well. Skipped
     * attachments trigger a single tip. The invoices argument plays no part here.
     */
    private void handleAttach(JSONArray attachArray, JSONObject newInvoices) {
        // 获取已选择的附件信息
        DynamicObjectCollection existedAttaches = getModel().getEntryEntity("attach_entity");
        Set<Long> existedAttachIds = new HashSet<>(8);
        for (DynamicObject existedAttach : existedAttaches) {
            existedAttachIds.add(existedAttach.getLong("attach_id"));
        }

        // 解析附件信息
        if (attachArray != null && attachArray.size() > 0) {
            boolean isRepeat = false;
            for (int j = 0; j < attachArray.size(); j++) {
                JSONObject attach = attachArray.getJSONObject(j);
                Long attachId = attach.getLong("attachId");
                if (existedAttachIds.contains(attachId)) {
                    isRepeat = true;
                } else {
                    int index = this.getModel().createNewEntryRow("attach_entity");
                    this.getModel().setValue("attach_name", attach.getString("attachName"), index);
                    this.getModel().setValue("attach_type", attach.get("attachType"), index);
                    this.getModel().setValue("upload_date", attach.getDate("uploadDate"), index);
                    this.getModel().setValue("remark", attach.getString("remark"), index);
                    this.getModel().setValue("attach_id", attach.getLong("attachId"), index);
                    existedAttachIds.add(attachId);
                }
            }
            if (isRepeat) {
                this.getView().showTipNotification(ResManager.loadKDString("包含重复的附件，已自动剔除重复附件", "ExpenseManagePlugin_30", "imc-rim-formplugin"));
            }
        }
    }

    /**
     * 查询关联发票
     */
    public void initInvoiceView() {
        // 调整表格下的button状态
        String expenseId = getModel().getDataEntity().getPkValue().toString();
        // An id of "0" means the bill has no row yet, so the company fields are taken from the
        // org. The relation query below then finds nothing.
        if (StringUtils.isEmpty(expenseId) || "0".equals(expenseId)) {
            // 初始化组织信息
            initCompanyInfo();
        }
        QFilter expenseRelationFilter = new QFilter("expense_id", "=", expenseId);
        DynamicObjectCollection existedInvoiceRelation = QueryServiceHelper.query("rim_expense_relation", "serial_no",
                expenseRelationFilter.toArray());
        // 获取报销单状态
        String billStatus = (String) getModel().getValue("billstatus");
        // Visibility follows billstatus. "A" or "C" allow save and submit. "B" shows audit and
        // reject and hides save and submit. Any other status, including an empty one, hides every
        // editing action, including the invoice dialog and the grid's operation column. Only "view
        // invoice" stays visible.
        if ("A".equals(billStatus) || "C".equals(billStatus)) {
            this.getView().setVisible(Boolean.FALSE, "bar_audit");
            this.getView().setVisible(Boolean.FALSE, "bar_reject");
            this.getView().setVisible(Boolean.TRUE, "bar_submit");
            this.getView().setVisible(Boolean.TRUE, "bar_save");
            this.getView().setVisible(Boolean.TRUE, "view_invoice_btn");
            this.getView().setVisible(Boolean.TRUE, "view_invoice_btn");

        } else if ("B".equals(billStatus)) {
            this.getView().setVisible(Boolean.TRUE, "bar_audit");
            this.getView().setVisible(Boolean.TRUE, "bar_reject");
            this.getView().setVisible(Boolean.FALSE, "bar_submit");
            this.getView().setVisible(Boolean.FALSE, "bar_save");
            this.getView().setVisible(Boolean.TRUE, "view_invoice_btn");
        } else {
            this.getView().setVisible(Boolean.FALSE, "bar_audit");
            this.getView().setVisible(Boolean.FALSE, "bar_reject");
            this.getView().setVisible(Boolean.FALSE, "invoice_del");
            this.getView().setVisible(Boolean.FALSE, "attach_del");
            this.getView().setVisible(Boolean.FALSE, "bar_submit");
            this.getView().setVisible(Boolean.FALSE, "bar_save");
            this.getView().setVisible(Boolean.FALSE, "open_fpzs");
            this.getView().setVisible(Boolean.TRUE, "view_invoice_btn");
            this.getView().setVisible(Boolean.FALSE, "operationcolumnap");
        }
        // The serial numbers go to updateInvoiceGrid in query order. With no relation rows, the
        // grid and the cache are left as they were.
        if (existedInvoiceRelation != null && existedInvoiceRelation.size() > 0) {
            List<String> serialNoList = new ArrayList<>(existedInvoiceRelation.size());
            for (DynamicObject existedInvoice : existedInvoiceRelation) {
                serialNoList.add(existedInvoice.getString("serial_no"));
            }
            if (CollectionUtils.isEmpty(serialNoList)) {
                return;
            }
            updateInvoiceGrid(serialNoList);
        }
    }

    /**
     * Looks up up to 10000 invoice ids for the given serial numbers and runs the compliance check
     * on them. The form's buyer tax number and name are passed as one-item lists. The grid and the
     * cache are then replaced with the results, ordered as serialNoList. An empty id lookup
     * returns before the cache is touched.
     */
    private void updateInvoiceGrid(List<String> serialNoList) {
        String expenseId = getModel().getDataEntity().getPkValue().toString();
        QFilter invoiceFilter = new QFilter("serial_no", "in", serialNoList);
        List<Object> invoiceIdsObj = QueryServiceHelper.queryPrimaryKeys("rim_invoice", invoiceFilter.toArray(), null, 10000);
        if (invoiceIdsObj.size() <= 0) {
            return;
        }

        List<Long> invoiceIds = new ArrayList<>(8);
        for (Object invoiceObj : invoiceIdsObj) {
            if (invoiceObj == null) {
                continue;
            }
            // Null keys are skipped; the rest are cast to Long, which requires rim_invoice to use
            // long primary keys.
            invoiceIds.add((Long) invoiceObj);
        }

        // 2)更新发票详情页面
        // 2.1)查询关联发票信息
        // 补充自定参数
        JSONObject customParam = new JSONObject();
        customParam.put("sourceSys", ResManager.loadKDString("苍穹报销单管理", "ExpenseManagePlugin_31", "imc-rim-formplugin"));
        DynamicObject typeObject = (DynamicObject) getModel().getValue("expense_type");
        if (typeObject != null) {
            customParam.put("billType", typeObject.getString("number"));
        }
        customParam.put("billNo", getModel().getValue("billno"));
        customParam.put("billId", expenseId);
        Long userId = DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("reimburser"));
        customParam.put("reimburser", userId);
        customParam.put("orgId", getModel().getValue("org"));
        String companyTaxNo = (String) getModel().getValue("company_tax_no");
        String buyerName = (String) getModel().getValue("company_name");
        List<String> companyTaxNos = new ArrayList<>(1);
        companyTaxNos.add(companyTaxNo);
        List<String> buyerNames = new ArrayList<>(1);
        buyerNames.add(buyerName);
        customParam.put("buyer_tax_no", companyTaxNos);
        customParam.put("buyer_name", buyerNames);
        // 2.2)发票合规性校验
        JSONArray invoiceArray = VerifyUtil.verifyByMainIds(customParam, invoiceIds, null, true);
        logger.info("报销单管理发票合规性校验结果：" + invoiceArray);
        // 2.3)反写发票信息
        JSONObject invoiceObjectArray = new JSONObject(true);
        // The check results are indexed by serialNo, skipping null entries, so they can be put
        // back into the order of the relation rows.
        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject invoice = invoiceArray.getJSONObject(i);
            if (invoice == null) {
                continue;
            }
            String serialNo = invoice.getString("serialNo");
            invoiceObjectArray.put(serialNo, invoice);
        }
        // For example, serialNoList [S2, S1, S3] with results for S1 and S2 gives a cache of {S2,
        // S1}. S3 appears in neither the grid nor the cache, so a later save does not send it.
        JSONObject invoiceArraySort = new JSONObject(true);
        for (String serialNo : serialNoList) {
            JSONObject invoice = invoiceObjectArray.getJSONObject(serialNo);
            if (invoice == null) {
                continue;
            }
            invoiceArraySort.put(serialNo, invoice);
        }
        FpzsMainService.updateInvoiceGrid(this, invoiceArraySort, Boolean.FALSE);
        // 缓存发票信息
        this.getView().getPageCache().put(CACHED_INVOICE, invoiceArraySort.toJSONString());
    }

    /**
     * 查询关联附件
     */
    public void initAttachView() {
        // Rebuilds the attachment rows from rim_attach_relation. Repeated ids are dropped while
        // order is kept, and the matching rim_attach records are loaded. Rows are cleared only
        // after at least one record loads, which keeps reopening the bill from duplicating rows
        // and leaves the rows untouched when nothing is found.
        String expenseId = getModel().getDataEntity().getPkValue().toString();

        QFilter expenseFilter = new QFilter("expense_id", "=", expenseId);
        DynamicObjectCollection attachIdObjs = QueryServiceHelper.query("rim_attach_relation", "attach_id",
                expenseFilter.toArray());
        if (attachIdObjs == null || attachIdObjs.size() == 0) {
            return;
        } else {
            List<Long> attachIds = new ArrayList<>(attachIdObjs.size());
            for (DynamicObject attachIdObj : attachIdObjs) {
                Long attachId =  attachIdObj.getLong("attach_id");
                if (attachIds.contains(attachId)) {
                    continue;
                }
                attachIds.add(attachId);
            }
            MainEntityType attachEntityType = EntityMetadataCache.getDataEntityType("rim_attach");
            DynamicObject[] attachObjs = BusinessDataServiceHelper.load(attachIds.toArray(), attachEntityType);
            if (attachObjs == null || attachObjs.length == 0) {
                return;
            }
            getModel().deleteEntryData("attach_entity");
            for (DynamicObject attach : attachObjs) {
                addNewAttach(attach);
            }
        }
    }

    private void addNewAttach(DynamicObject attach) {
        // Fills a new row from a stored attachment. upload_date comes from the record's
        // update_time, and attach_id holds the record id that saveExpense later reloads.
        int index = this.getModel().createNewEntryRow("attach_entity");
        this.getModel().setValue("attach_name", attach.getString("attach_name"), index);
        this.getModel().setValue("attach_type", attach.get("attach_type"), index);
        this.getModel().setValue("upload_date", attach.getDate("update_time"), index);
        this.getModel().setValue("remark", attach.getString("remark"), index);
        this.getModel().setValue("attach_id", attach.getLong("id"), index);
    }

    /**
     * Writes the given status to every relation row of this bill, then to the rim_expense rows
     * with the same expense_id. It then refreshes the invoice main records for those serial
     * numbers and reloads the form. With no relation rows it returns before touching anything.
     */
    private void updateExpenseStatus(String expenseStatus) {
        String expenseId = getModel().getDataEntity().getPkValue().toString();
        QFilter expenseRelationFilter = new QFilter("expense_id", "=", expenseId);
        DynamicObject[] expenseRelation = BusinessDataServiceHelper.load("rim_expense_relation",
                "id, status, serial_no", expenseRelationFilter.toArray());
        if (expenseRelation == null || expenseRelation.length == 0) {
            return;
        }
        List<String> serialNos = new ArrayList<>(expenseRelation.length);
        for (int i = 0; i < expenseRelation.length; i++) {
            expenseRelation[i].set("status", expenseStatus);
            serialNos.add(expenseRelation[i].getString("serial_no"));
        }
        SaveServiceHelper.update(expenseRelation);
        DynamicObject[] expenses = BusinessDataServiceHelper.load("rim_expense", "id, status",
                expenseRelationFilter.toArray());
        if (expenses != null && expenses.length > 0) {
            for (int j = 0; j < expenses.length; j++) {
                expenses[j].set("status", expenseStatus);
            }
        }
        SaveServiceHelper.update(expenses);
        // 更新发票主表
        ExpenseService expenseService = new ExpenseService();
        expenseService.updateInvoiceMain(serialNos, null);

        getView().invokeOperation("refresh");
    }

    /**
     * Opens the read-only invoice list for this bill. The list named taxNoList actually holds the
     * related serial numbers, and an empty list is passed when there are none. The source, view
     * page and entity id are all "local", and the company is passed as a one-item list.
     */
    public void viewInvoice() {
        // 打开发票查看页面
        FormShowParameter param = new FormShowParameter();
        List<String> taxNoList = new ArrayList<>(8);
        Object expenseId = this.getModel().getDataEntity().getPkValue().toString();
        QFilter expenseRelationFilter = new QFilter("expense_id", "=", expenseId);
        DynamicObjectCollection existedInvoices = QueryServiceHelper.query("rim_expense_relation", "serial_no", expenseRelationFilter.toArray());
        if (!CollectionUtils.isEmpty(existedInvoices)) {
            for (DynamicObject existedInvoice : existedInvoices) {
                taxNoList.add(existedInvoice.getString("serial_no"));
            }
        }

        DynamicObject typeObject = (DynamicObject) getModel().getValue("expense_type");
        Map<String, Object> customParams = new HashMap<>(8);
        if (typeObject != null) {
            customParams.put("billType", typeObject.getString("number"));
        }
        customParams.put("expenseId", expenseId);
        customParams.put("sourceSys", "local");
        customParams.put("viewPage", "local");
        customParams.put("entityId", "local");
        customParams.put("resource", ResManager.loadKDString("苍穹报销单管理", "ExpenseManagePlugin_31", "imc-rim-formplugin"));
        customParams.put("serialList", taxNoList);
        List<Map<String, String>> list = new ArrayList<>(8);
        Map<String, String> map = new HashMap<>(8);
        map.put("taxNo", (String) this.getModel().getValue("company_tax_no"));
        map.put("name", (String) this.getModel().getValue("company_name"));
        list.add(map);
        customParams.put("companyInfo", list);
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_view_invoice");
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_view_invoice");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    /**
     * 打开发票预览页面
     * @param serialNo 发票流水号
     */
    private void showInvoiceEdit(String serialNo) {
        // Opens the invoice preview for one serial number, taken from the grid row key. editAllow
        // is false so the invoice cannot be changed from this bill. The close callback id has no
        // handler in closedCallBack.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCaption(ResManager.loadKDString("发票预览","ExpenseManagePlugin_32","imc-rim-formplugin"));
        Map<String, Object> customParams = new HashMap<>(8);
        // 设置发票为不可编辑
        customParams.put("serialNo", serialNo);
        customParams.put("editAllow", false);
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("rim_inv_collect_edit");
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_inv_collect_edit");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }
}
