/*
 * Lists the expense documents linked to a set of invoices in an entry grid and lets the user open,
 * add or delete them. Rows come from the "expense" custom parameter at creation, or from a
 * re-query of rim_expense_relation after a change, and viewList writes them into the grid. Each
 * row stores its whole source map as JSON in the "json" field. That JSON drives which
 * operation-column buttons show and what the detail and delete actions act on. An "openInvoice"
 * custom parameter switches between opening the expense detail and opening the invoice list.
 * Changes set a page-cache flag that the cancel button reports back to the parent form.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.OpenExpenseDetalService;

/**
 * @Description 费用明细处理类
 */
public class ExpenseListPlugin extends AbstractFormPlugin implements RowClickEventListener, HyperLinkClickListener {
    // 需要刷新列表标记
    private static final String UPDATE_FLAG = "update_flag";
    // 系统费用添加/选择返回key值
    private static final String CALL_BACK_KEY = "expense_list";

    @Override
    public void registerListener(EventObject e) {
        // Hyperlink clicks in the grid go to hyperLinkClick, and the two buttons are handled in
        // click.
        AbstractGrid grid = this.getView().getControl("entryentity");
        grid.addHyperClickListener(this);
        this.addClickListeners("btncancel", "btnok");
    }

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getControl("entryentity");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // openInvoice is read once here and captured by the listener below, so every packaged row
        // uses the value the form was opened with.
        String openInvoice = (String) customParams.get("openInvoice");

        // Runs as each cell is packaged for display and re-reads that row's "json" value, so
        // button visibility follows whatever viewList last serialized.
        entryGrid.addPackageDataListener((pkEvent) -> {
            Object str = pkEvent.getRowData().get("json");
            // 用json判断是否需要隐藏操作列的正文按钮
            JSONObject jsonObject = JSONObject.parseObject(str.toString());
            if (pkEvent.getSource() instanceof OperationColumn) {
                // Only the items of the "operationcolumnap" column are adjusted; other operation
                // columns keep their configured state.
                if ("operationcolumnap".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                    List<OperationColItem> operationColItems = (List) pkEvent.getFormatValue();
                    for (OperationColItem operationColItem : operationColItems) {
                        String opKey = operationColItem.getOperationKey();
                        // In expense mode (no openInvoice), a row whose expense_type/resource
                        // counts as an entered expense shows only delete and edit, and every other
                        // item is hidden and locked. All other rows take the else branch.
                        if (StringUtils.isEmpty(openInvoice) && jsonObject != null && ExpenseConstant.isEnterExpense((jsonObject.getString("expense_type")), (jsonObject.getString("resource")))) {
                            if (!"delete".equalsIgnoreCase(opKey) && !"edit".equalsIgnoreCase(opKey)) {
                                operationColItem.setVisible(false);
                                operationColItem.setLocked(true);
                            } else {
                                operationColItem.setVisible(true);
                                operationColItem.setLocked(false);
                            }
                        } else {
                            // Here delete and edit are always hidden. When the row JSON does not
                            // parse to an object, every item is hidden and locked.
                            if ("delete".equalsIgnoreCase(opKey) || "edit".equalsIgnoreCase(opKey) || jsonObject == null) {
                                operationColItem.setVisible(false);
                                operationColItem.setLocked(true);
                            } else {
                                operationColItem.setVisible(true);
                                operationColItem.setLocked(false);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A null or empty list leaves the grid empty, because viewList clears rows before it
        // checks the list.
        List<Map<String, Object>> expenseList = (List<Map<String, Object>>) customParams.get("expense");
        viewList(expenseList);
    }

    private void viewList(List<Map<String, Object>> expenseList) {
        // Rows are cleared first so a refresh replaces the grid instead of appending to it.
        this.getModel().deleteEntryData("entryentity");
        if (CollectionUtils.isEmpty(expenseList)) {
            return;
        }
        // Loads every rim_expense_type record and maps number to name, so rows can show a type
        // name instead of its code. If a number appears twice, the last name read wins.
        DynamicObjectCollection coll = BaseDataServiceHelper.queryBaseData("rim_expense_type", null, null, "id,number,name");
        Map<String, String> typeMap = new HashMap<>(8);
        if (!CollectionUtils.isEmpty(coll)) {
            for (DynamicObject dy : coll) {
                typeMap.put(dy.getString("number"), dy.getString("name"));
            }
        }
        for (Map<String, Object> map : expenseList) {
            // The row is created before the metadata check below. A skipped row therefore keeps
            // its number, type and time but gets no json or operate text.
            int index = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("expense_num", map.get("expense_num"), index);
            String expenseType = (String) map.get("expense_type");
            String resource = (String) map.get("resource");
            // An expense_type with no matching base-data number sets the type cell to null.
            this.getModel().setValue("expense_type", typeMap.get(map.get("expense_type")), index);
            this.getModel().setValue("create_time", map.get("create_time"), index);
            //区分费控和报销系统
            String entityid = (String) map.get("entityid");
            String expenseId = (String) map.get("expense_id");
            // The entity id actually used is derived from the expense id together with the stored
            // entityid, and that derived value is what gets checked and serialized.
            entityid = ExpenseConstant.getExpenseEntityId(expenseId, entityid);
            //报销单元数据不存在
            if (!MetadataUtil.exists(entityid) && !ExpenseConstant.isEnterExpense(expenseType, resource)) {
                continue;
            }
            //录入的费用
            if (ExpenseConstant.isEnterExpense(expenseType, resource)) {
                // viewDetail and confirmCallBack read these camelCase keys. Only entered expenses
                // get expenseType and expenseId copies; "resource" is written back under the same
                // key.
                map.put("expenseType", expenseType);
                map.put("expenseId", expenseId);
                map.put("resource", resource);
            }
            // serialNo, entityid and reimbursingId are added to every row that is kept. The whole
            // map, snake_case and camelCase keys alike, is then serialized into "json".
            map.put("serialNo", (String) map.get("serial_no"));
            map.put("entityid", entityid);
            map.put("reimbursingId", ExpenseConstant.getExpenseReimbursingid(expenseId, entityid));
            this.getModel().setValue("json", SerializationUtils.toJsonString(map), index);
            // The operate cell shows a localized "view" label that serves as the hyperlink text.
            this.getModel().setValue("operate", ResManager.loadKDString("查看", "ExpenseListPlugin_0", "imc-rim-formplugin"), index);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Row clicks get only the interface default; opening is done through hyperlinks and
        // operations.
        RowClickEventListener.super.entryRowClick(evt);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent rowClickEvent) {
        int index = rowClickEvent.getRowIndex();
        // The clicked row's index is the model row index, because the grid rows are created one
        // per model entry.
        this.viewDetail(index);
    }

    /**
     * 单据查看
     *
     * @param index
     */
    private void viewDetail(int index) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String openInvoice = (String) customParams.get("openInvoice");
        // The row JSON written by viewList is the only source for what gets opened.
        String json = (String) this.getModel().getValue("json", index);
        JSONObject jsonObject = JSONObject.parseObject(json);
        //费控的操作
        if (StringUtils.isEmpty(openInvoice)) {
            String reimbursingId = jsonObject.getString("reimbursingId");
            String entityid = jsonObject.getString("entityid");
            Map<String, Object> returnData = new HashMap<>(4);
            returnData.put("reimbursingId", reimbursingId);
            returnData.put("entityid", entityid);
            returnData.put("expenseType", jsonObject.getString("expenseType"));
            returnData.put("expenseId", jsonObject.getString("expenseId"));
            returnData.put("resource", jsonObject.getString("resource"));
            returnData.put("serials", customParams.get("serials"));
            OpenExpenseDetalService.showExpenseDetail(this, returnData, CALL_BACK_KEY);
            //报销的操作
        } else {
            // Invoice mode reads the original snake_case keys, then collects the serial numbers of
            // all relation records with that expense_id to pass to the invoice list.
            String expenseType = jsonObject.getString("expense_type");
            String expenseId = jsonObject.getString("expense_id");
            QFilter qFilters = new QFilter("expense_id", "=", expenseId);
            ExpenseRelationService expenseRelationService = new ExpenseRelationService();
            DynamicObjectCollection relCollection = expenseRelationService.findByFilter("serial_no", qFilters);
            // If no relation records match, an empty serial list is passed.
            List<String> serialNos = relCollection.stream().map(c -> c.getString("serial_no")).collect(Collectors.toList());
            this.openInvoceList(expenseType, expenseId, serialNos);
        }
    }

    /**
     * 打开报销单据关联的发票列表
     *
     * @param expenseType
     * @param expenseId
     * @param serialList
     */
    private void openInvoceList(String expenseType, String expenseId, List<String> serialList) {
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("billType", expenseType);
        customParams.put("expenseId", expenseId);
        // The resource value is a fixed localized label, not the row's own resource.
        customParams.put("resource", ResManager.loadKDString("发票助手4", "ExpenseListPlugin_1", "imc-rim-formplugin"));
        customParams.put("serialList", serialList);
        // The action id "rim_view_invoice" makes closedCallBack close this form when the invoice
        // dialog closes.
        ViewUtil.openDialog(this, customParams, "rim_view_invoice", "rim_view_invoice");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The return data is cast before the action id is checked, so a null return is tolerated
        // only by the null test on the expense_list branch.
        Map<String, Object> callBackData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if ("rim_view_invoice".equals(closedCallBackEvent.getActionId())) {
            // Closing the invoice list also closes this list, whatever it returned.
            this.getView().close();
        } else if (CALL_BACK_KEY.equals(closedCallBackEvent.getActionId()) && callBackData != null) {
            String serials = (String) callBackData.get("serials");
            // The comma-style serials string is turned into a list for the refresh query.
            List<String> serialNos = CommonUtils.getMultiValues(serials);
            //报销单据有更新，直接刷新
            if ("1".equals(callBackData.get("updateBillList"))) {
                // When the child already saved and says "updateBillList" is "1", the list is only
                // reloaded and the save below is skipped.
                refeshList(serialNos);
                return;
            }
            try {
                ExpenseRelationService expenseRelationService = new ExpenseRelationService();
                // If saving throws MsgException, the error is shown and the list is neither
                // reloaded nor flagged as updated.
                expenseRelationService.saveExpenseInfo(callBackData, serials);
                refeshList(serialNos);
            } catch (MsgException e) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("操作失败:%1$s", "ExpenseListPlugin_6", "imc-rim-formplugin"), e.getMessage()));
            }
        }
    }

    private void refeshList(List<String> serialNos) {
        // The flag is set before querying, so even an empty result makes cancel tell the parent to
        // refresh.
        this.getPageCache().put(UPDATE_FLAG, "1");
        // Every relation record for the given serial numbers is reloaded, not just the changed
        // one.
        QFilter serialNofilter = new QFilter("serial_no", "in", serialNos);
        DynamicObjectCollection list = QueryServiceHelper.query(
                "rim_expense_relation",
                "resource,view_page,entityid,expense_id,expense_num"
                        + ",expense_type,create_time,reimbursingid,serial_no"
                , new QFilter[]{serialNofilter});
        //查询列表为空
        if (CollectionUtils.isEmpty(list)) {
            // An empty result clears the grid through viewList's null path, and updateView is not
            // called on this path.
            this.viewList(null);
            return;
        }
        List<Map<String, Object>> expenseist =
                DynamicObjectUtil.dynamicObjectColletction2ListMap(list);
        this.viewList(expenseist);
        this.getView().updateView();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        EntryGrid entryGrid = this.getControl("entryentity");
        // Only the first selected row is ever acted on; with no selection, every operation is
        // ignored.
        int[] selectRows = entryGrid.getSelectRows();
        if (ObjectUtils.isEmpty(selectRows)) {
            return;
        }
        // viewdetail and edit both open the same detail as a hyperlink click. delete only asks for
        // confirmation here, and the work happens in confirmCallBack under the id
        // "deleteCallBack".
        if ("viewdetail".equals(operateKey) || "edit".equals(operateKey)) {
            this.viewDetail(selectRows[0]);
        } else if ("delete".equals(operateKey)) {
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "ExpenseListPlugin_2", "imc-rim-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "ExpenseListPlugin_3", "imc-rim-formplugin"));
            this.getView().showConfirm(ResManager.loadKDString("确定删除该单据吗？", "ExpenseListPlugin_4", "imc-rim-formplugin"), "", MessageBoxOptions.YesNo,
                    ConfirmTypes.Delete, new ConfirmCallBackListener("deleteCallBack"), btnNameMaps);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Any answer other than Yes, including closing the box, cancels the delete.
        if (!MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            return;
        }
        if ("deleteCallBack".equals(callBackId)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            // The selection is read again when the box closes, not kept from afterDoOperation.
            int[] selectRows = entryGrid.getSelectRows();
            if (ObjectUtils.isEmpty(selectRows)) {
                return;
            }
            int index = selectRows[0];
            // The row's JSON is read before the row is removed, because deleteEntryRow shifts the
            // later rows up one index.
            String json = (String) this.getModel().getValue("json", index);
            JSONObject jsonObject = JSONObject.parseObject(json);
            String expenseId = jsonObject.getString("expenseId");
            String expenseNum = jsonObject.getString("expense_num");
            // expenseId is the camelCase key, which viewList sets only for entered expenses, the
            // only rows that show the delete button.
            String serialNo = jsonObject.getString("serialNo");
            //删除列表
            this.getModel().deleteEntryRow("entryentity", index);
            //删除明细表
            ExpenseRelationService expenseRelationService = new ExpenseRelationService();
            List<String> serialNos = new ArrayList<>(1);
            serialNos.add(serialNo);
            List<String> expenseIdList = new ArrayList<>(2);
            expenseIdList.add(expenseId);
            // Removes the relation for this serial number and expense id, then updates the invoice
            // main record for that serial, then syncs the removal, in that order.
            expenseRelationService.deleteBySerialNoAndExpenseId(serialNos, expenseIdList);
            // 更新发票主表信息
            ExpenseService expenseService = new ExpenseService();
            expenseService.updateInvoiceMain(serialNos, null);
            expenseRelationService.syncAwsExpense(expenseId, expenseNum, "1", serialNo);
            // Marks the list as changed so that cancel reports it to the parent.
            this.getPageCache().put(UPDATE_FLAG, "1");
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "ExpenseListPlugin_5", "imc-rim-formplugin"));
        }
    }

    /**
     * 点击事件响应
     *
     * @param evt 事件源
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btncancel".equals(control.getKey())) {
            // The parent gets "updateBillList" = "1" only if a refresh or delete happened. The
            // form closes either way.
            if ("1".equals(this.getPageCache().get(UPDATE_FLAG))) {
                Map<String, Object> data = new HashMap<>(8);
                data.put("updateBillList", "1");
                this.getView().returnDataToParent(data);
            }
            getView().close();
        } else if ("btnok".equals(control.getKey())) {
            // 获取页面传入的参数
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Map<String, Object> customParamsNew = new HashMap<>(1);
            // Only "serials" is forwarded to the add form. Its result comes back under
            // CALL_BACK_KEY and goes through the save-and-refresh branch of closedCallBack.
            customParamsNew.put("serials", customParams.get("serials"));
            ViewUtil.openDialog(this, customParamsNew, "rim_add_expense", CALL_BACK_KEY);
        }
    }
}
