/*
 * Lets the user fix or remove invoices that failed verification, then hands the remaining failures
 * and any newly successful invoices back to the opening view. afterCreateNewData fills the
 * checkfail_list entry from the checkFailArray custom parameter, keeping each invoice's full JSON
 * in the row's invoice_json field. Hyperlink clicks, the edit toolbar item and the edit operation
 * all open the same modal edit page with that JSON and the row index. Its close callback
 * re-verifies the invoice and either removes the row and records a success or refreshes the row.
 * Successes build up in the page cache under successInvoiceArray, and beforeClosed returns both
 * lists.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.verify.VerifyUtil;

@SuppressWarnings({"unchecked"})
public class InvoiceCollectCheckFailPlugin extends AbstractFormPlugin implements HyperLinkClickListener{

    // Form id of the modal page opened to edit one invoice row.
    private static final String invoiceEditPage = "rim_inv_collect_edit";
    // Key used both as the grid control key and as the entry entity key, so grid row indexes and
    // model row indexes are treated as the same.
    private static final String checkfailList = "checkfail_list";
    // Operation key that afterDoOperation reacts to.
    private static final String OPERATE_EDIT = "edit";
    

    // Without these registrations hyperLinkClick and itemClick are never called for the grid and
    // the toolbarap toolbar.
    @Override
    public void registerListener(EventObject e) {
        // 查验失败的发票点击列表
        EntryGrid entryGrid = this.getView().getControl(checkfailList);
        entryGrid.addHyperClickListener(this);
        // 查验失败的发票点击工具栏 删除、修改
        Toolbar toolbarap = getControl("toolbarap");
        toolbarap.addItemClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        FormShowParameter showParameter;
        // The row's invoice_json is whatever initView or refreshInvoice last stored, so edits made
        // earlier in this dialog are carried into the edit page.
        DynamicObject dynamicObject = this.getView().getModel().getEntryEntity(checkfailList).get(event.getRowIndex());
        String invoice = dynamicObject.getString("invoice_json");
        // The row index goes to the edit page, and closedCallBack later reads a row value back
        // from the returned data to find the same row.
        showParameter = newEditPage(invoice, event.getRowIndex(), "editCallback");
        this.getView().showForm(showParameter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("invoice_edit".equals(evt.getItemKey())) {
            //修改发票
            EntryGrid entryGrid = this.getControl(checkfailList);
            int[] selectRows = entryGrid.getSelectRows();
            // Edit needs exactly one selected row; zero or several selections show a tip for 3000
            // ms and change nothing.
            if (selectRows.length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据!", "InvoiceCollectCheckFailPlugin_0", "imc-rim-formplugin", new Object[0]), 3000);
                return;
            } else {
                DynamicObject dynamicObject = this.getView().getModel().getEntryEntity(checkfailList).get(selectRows[0]);
                String invoice = dynamicObject.getString("invoice_json");
                FormShowParameter showParameter = newEditPage(invoice, selectRows[0], "editCallback");
                this.getView().showForm(showParameter);
            }
        } else if ("invoice_del".equals(evt.getItemKey())) {
            // 删除发票
            EntryGrid entryGrid = this.getControl(checkfailList);
            int[] selectRows = entryGrid.getSelectRows();
            // Delete accepts any non-empty selection and removes all selected rows in one call.
            if (selectRows.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的数据!", "InvoiceCollectCheckFailPlugin_1", "imc-rim-formplugin", new Object[0]), 3000);
                return;
            } else {
                this.getModel().deleteEntryRows(checkfailList, selectRows);
            }
        } else {
            // Any other toolbar item only shows a notification and leaves the data unchanged.
            this.getView().showSuccessNotification(ResManager.loadKDString("功能开发中。。。", "InvoiceCollectCheckFailPlugin_2", "imc-rim-formplugin", new Object[0]));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Nothing happens when the edit page returns no data or when the action id is not
        // editCallback.
        Map<String, Object> callBackData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (null != callBackData && "editCallback".equals(closedCallBackEvent.getActionId())) {
            // The returned map must hold row as an Integer and invoice as a JSONObject, otherwise
            // these casts throw.
            int row = (int) callBackData.get("row");
            JSONObject invoice = (JSONObject) callBackData.get("invoice");

            /*
             *  更新发票查验状态
             */
            Long invoiceType = invoice.getLong("invoiceType");
            String serialNo = invoice.getString("serialNo");
            List<String> serialNos = Lists.newArrayList();
            serialNos.add(serialNo);
            JSONObject customParam = new JSONObject();
            // Verification parameters come from the parent view's page cache under customParam; an
            // empty object is used when nothing is cached.
            PageCache pageCache = new PageCache(this.getView().getParentView().getPageId());
            String businessParamCache = pageCache.get("customParam");
            if(businessParamCache!=null){
                customParam = JSON.parseObject(businessParamCache);
            }
            // Only the edited invoice's serial number is verified, and each result's errorLevel is
            // passed to updateDataStatus with that same serial number and type.
            JSONArray verifyInvoiceArray = VerifyUtil.verifyBySerialNos(customParam, serialNos, true);
            for (int i = 0; i < verifyInvoiceArray.size(); i++) {
                String level = verifyInvoiceArray.getJSONObject(i).getString("errorLevel");
                // 按验证结果更新发票状态
                VerifyUtil.updateDataStatus(level, serialNo, invoiceType, Boolean.TRUE);
            }

            // 需要查验的发票按查验状态处理，否则直接从失败列表移到成功列表
            if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
                // For types that need checking, checkStatus "1" from the edit page counts as
                // success: the row leaves the failure list and the invoice joins the success list.
                if ("1".equals(invoice.getString("checkStatus"))) {
                    //查验成功
                    this.getModel().deleteEntryRow(checkfailList, row);
                    handleSuccessInvoice(invoice);
                } else {
                    //查验失败，刷新修改后的验证信息
                    this.getView().showTipNotification(ResManager.loadKDString("查验失败", "InvoiceCollectCheckFailPlugin_3", "imc-rim-formplugin", new Object[0]));
                    String oldSerialNo = "";
                    Object oldSerialNoObj = callBackData.get("oldSerialNo");
                    if (oldSerialNoObj != null) {
                        oldSerialNo = oldSerialNoObj.toString();
                    }
                    // The row stays in the failure list but now shows the edited values and JSON.
                    refreshInvoice(invoice, row);
                }
            } else {
                // Types for which needCheck is false go straight to the success path after the
                // status update.
                this.getModel().deleteEntryRow(checkfailList, row);
                handleSuccessInvoice(invoice);
            }
        }
    }

    // Appends the invoice to the cached success list unless one with the same serialNo is already
    // there, then writes the whole list back as a JSON string. For example, with A cached, saving
    // A again leaves one entry, and saving B gives two.
    private void handleSuccessInvoice(JSONObject invoice) {
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "InvoiceCollectCheckFailPlugin_4", "imc-rim-formplugin", new Object[0]));
        JSONArray successInvoiceArray = new JSONArray();
        if (null != this.getPageCache().get("successInvoiceArray")) {
            successInvoiceArray = JSON.parseArray(this.getPageCache().get("successInvoiceArray"));
        }
        boolean successRepeat = false;
        for (int i = 0; i < successInvoiceArray.size(); i++) {
            // This comparison needs a non-null serialNo on the saved invoice whenever the cached
            // list is not empty.
            if (invoice.getString("serialNo").equals(successInvoiceArray.getJSONObject(i).getString("serialNo"))) {
                successRepeat = true;
                break;
            }
        }
        if (!successRepeat) {
            successInvoiceArray.add(invoice);
        }
        this.getPageCache().put("successInvoiceArray", successInvoiceArray.toJSONString());
    }


    // The initial rows are built only when new data is created for the page.
    @Override
    public void afterCreateNewData(EventObject e) {
        /**新增时值加载到分录中*/
        initView();
    }


    // Requires the checkFailArray custom parameter to be present. Each element becomes one new row
    // in array order.
    private void initView() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        JSONArray checkFailArray = JSONObject.parseArray(customParams.get("checkFailArray").toString());
        int size = checkFailArray.size();
        for (int i = 0; i < size; i++) {
            JSONObject checkFail = checkFailArray.getJSONObject(i);
            int row = this.getModel().createNewEntryRow(checkfailList);
            this.getModel().setValue("invoicetype", InputInvoiceTypeEnum.getInvoiceType(checkFail.getLong("invoiceType")).getName(), row);
            // A missing invoice code is shown as an empty string here, while refreshInvoice writes
            // it unchanged.
            if (checkFail.getString("invoiceCode") == null) {
                this.getModel().setValue("invoicecode", "", row);
            } else {
                this.getModel().setValue("invoicecode", checkFail.getString("invoiceCode"), row);
            }
            this.getModel().setValue("invoiceno", checkFail.getString("invoiceNo"), row);
            this.getModel().setValue("invoicedate", checkFail.getString("invoiceDate"), row);
            this.getModel().setValue("invoiceamount", checkFail.getString("invoiceAmount"), row);
            this.getModel().setValue("checkcode", checkFail.getString("checkCode"), row);
            // The description mapped from errcode wins. The invoice's own description is used only
            // when the mapping gives an empty result.
            String desc = CheckContant.getCheckResultDesc(checkFail.getString("errcode"));
            if (StringUtils.isEmpty(desc)) {
                desc = checkFail.getString("description");
            }
            this.getModel().setValue("checkdescription", desc, row);
            //判断是不是发票必要字段缺失
            if (StringUtils.isEmpty(checkFail.getString("serialNo"))) {
                this.getModel().setValue("checkdescription", ResManager.loadKDString("发票必要字段缺失，请编辑补全", "InvoiceCollectCheckFailPlugin_5", "imc-rim-formplugin", new Object[0]), row);
            }
            // The tagged JSON, not the grid columns, is what is passed to the edit page and
            // returned to the parent on close.
            checkFail.put("resource", "收票管理");
            this.getModel().setValue("invoice_json", checkFail.toJSONString(), row);
        }
    }

    /**
     * 关闭前将查验失败和成功的发票放入返回参数
     * @param e BeforeClosedEvent
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        Map<String, Object> customParams = new HashMap<>(1);
        JSONArray checkFailArray = new JSONArray();
        // The failure list is rebuilt from the rows as they stand now, so deletions and refreshed
        // rows are reflected, in row order.
        int count = this.getModel().getEntryRowCount(checkfailList);
        for (int i = 0; i < count; i++) {
            DynamicObject dynamicObject = this.getView().getModel().getEntryEntity(checkfailList).get(i);
            JSONObject checkfailInvoice = JSONObject.parseObject(dynamicObject.getString("invoice_json"));
            checkFailArray.add(checkfailInvoice);
        }
        customParams.put("checkFailArray", checkFailArray);
        JSONArray successInvoiceArray = new JSONArray();
        if (null != this.getPageCache().get("successInvoiceArray")) {
            successInvoiceArray = JSON.parseArray(this.getPageCache().get("successInvoiceArray"));
        }
        customParams.put("successInvoiceArray", successInvoiceArray);
        // The parent always receives both keys; successInvoiceArray is empty when nothing was
        // saved.
        this.getView().returnDataToParent(customParams);
    }

    // The edit operation uses the grid's current row rather than the selected rows, unlike the
    // toolbar edit item.
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if (OPERATE_EDIT.equals(operateKey)) {
            int index = this.getModel().getEntryCurrentRowIndex(checkfailList);
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity(checkfailList, index);
            String invoice = dynamicObject.getString("invoice_json");
            FormShowParameter showParameter = newEditPage(invoice, index, "editCallback");
            this.getView().showForm(showParameter);
        }
    }

    // Builds the modal edit page parameters with the invoice JSON, its row index and editing
    // enabled. The close callback is attached only when callBackId is non-empty, and every caller
    // here passes editCallback.
    private FormShowParameter newEditPage(String invoice, int row, String callBackId) {
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(1);
        customParams.put("invoice", invoice);
        customParams.put("row", row);
        customParams.put("editAllow", true);
        showParameter.setShowTitle(true);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId(invoiceEditPage);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (StringUtils.isNotEmpty(callBackId)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
            showParameter.setCloseCallBack(closeCallBack);
        }
        return showParameter;
    }

    // Repeats initView's per-row writes for an edited invoice. The description always comes from
    // the errcode mapping, with no fallback to the invoice's own description.
    private void refreshInvoice(JSONObject invoice, int row) {
        this.getModel().setValue("invoicetype", InputInvoiceTypeEnum.getInvoiceType(invoice.getLong("invoiceType")).getName(), row);
        this.getModel().setValue("invoicecode", invoice.getString("invoiceCode"), row);
        this.getModel().setValue("invoiceno", invoice.getString("invoiceNo"), row);
        this.getModel().setValue("invoicedate", invoice.getString("invoiceDate"), row);
        this.getModel().setValue("invoiceamount", invoice.getString("invoiceAmount"), row);
        this.getModel().setValue("checkcode", invoice.getString("checkCode"), row);
        this.getModel().setValue("checkdescription", CheckContant.getCheckResultDesc(invoice.getString("errcode")), row);
        //判断是不是发票必要字段缺失
        if (StringUtils.isEmpty(invoice.getString("serialNo"))) {
            this.getModel().setValue("checkdescription", ResManager.loadKDString("发票必要字段缺失，请编辑补全", "InvoiceCollectCheckFailPlugin_5", "imc-rim-formplugin", new Object[0]), row);
        }
        invoice.put("resource", "收票管理");
        this.getModel().setValue("invoice_json", invoice.toJSONString(), row);
    }

}
