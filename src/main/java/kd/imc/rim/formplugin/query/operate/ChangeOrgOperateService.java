/*
 * Moves the selected invoices to another organization. Type "change_org" changes the company org;
 * any other type changes the tax org. operate opens an org picker and registers a close callback,
 * then closedCallBack applies the first picked org. It updates the selected rim_invoice rows and
 * the rows with matching serial numbers in each invoice-type entity. It writes the change log and
 * saves everything in one transaction, then refreshes the list. Both methods depend on the type
 * and plugin fields set by the constructor, and plugin must be a list plugin because both methods
 * cast it to AbstractListPlugin.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.input.InputInvoiceDataService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * <p>
 * 更换公司,更换归属
 */
public class ChangeOrgOperateService extends InvoiceOperateService {
    public ChangeOrgOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        // Nothing is shown when checkPermission returns false.
        if (checkPermission()) {
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                plugin.getView().showTipNotification(
                        ResManager.loadKDString("请先选择发票", "ChangeOrgOperateService_0", "imc-rim-formplugin", new Object[0]),
                        2000);
                return;
            }
            ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_org", false);
            // The org picker is filtered by org function "10". Only for change_taxorg with the new
            // tax org enabled is it replaced by "40".
            lsp.setCustomParam("orgFuncId", "10");
            if ("change_taxorg".equals(type) && TenantUtils.useNewTaxOrg()) {
                lsp.setCustomParam("orgFuncId", "40");
            }
            // If the user lacks permission on every org, range limits the picker to the permitted
            // orgs; otherwise no range is set.
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(plugin.getView(), "rim_invoice", "47150e89000000ac");
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                lsp.setCustomParam("range", hasPermOrgResult.getHasPermOrgs());
            }
            // The type is the callback action id, so the closed event comes back for this same
            // operation.
            CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
            lsp.setCloseCallBack(closeCallBack);
            plugin.getView().showForm(lsp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The return data is null or empty when the picker closes without a pick, and then nothing
        // is changed.
        ListSelectedRowCollection orgList = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (!CollectionUtils.isEmpty(orgList)) {
            // Only the first picked row is used, even if several come back.
            Long orgId = (Long) orgList.get(0).getPrimaryKeyValue();
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            // The selection is read again at callback time, since it may have been cleared while
            // the picker was open.
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectCollection)) {
                plugin.getView().showTipNotification(
                        ResManager.loadKDString("请先选择发票", "ChangeOrgOperateService_0", "imc-rim-formplugin", new Object[0]),
                        2000);
                return;
            }
            String userId = RequestContext.get().getUserId();
            DynamicObject[] objList = BusinessDataServiceHelper.load(selectCollection.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("rim_invoice"));
            // Maps each invoice-type entity to the serial numbers of the selected invoices of that
            // type. For example, two invoices whose invoice_type maps to the same entity share one
            // list.
            Map<String, List<String>> typeSerialMap = new HashMap(8);
            InputInvoiceDataService inputInvoiceDataService = new InputInvoiceDataService();
            for (DynamicObject dynamicObject : objList) {
                if ("change_org".equals(type)) {
                    // createParam is called once before and once after org is set. saveParam is
                    // called at the end of the transaction.
                    inputInvoiceDataService.createParam(dynamicObject);
                    dynamicObject.set("org", orgId);
                    inputInvoiceDataService.createParam(dynamicObject);
                } else {
                    // The tax org path sets tax_org only and does not call createParam.
                    dynamicObject.set("tax_org", orgId);
                }
                dynamicObject.set("modifytime", new Date());
                dynamicObject.set("modifier", userId);
                // 更换公司,更换归属,相关联的其他单据模型也需要修改
                Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("invoice_type"));
                String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
                List<String> list = typeSerialMap.get(entity);
                // Get-or-create. The put re-stores the same list when it already exists.
                if (list == null) {
                    list = new ArrayList<>(8);
                }
                list.add(dynamicObject.getString("serial_no"));
                typeSerialMap.put(entity, list);
            }
            // 开启事务
            try (TXHandle h = TX.required()) {
                try {
                    List<String> serialList = new ArrayList<>(selectCollection.size());
                    // 根据类型查询发票
                    for (Map.Entry<String, List<String>> entry : typeSerialMap.entrySet()) {
                        // Rows are matched by serial_no, and the query limit equals the number of
                        // serial numbers in the group.
                        QFilter filter = new QFilter("serial_no", "in", entry.getValue());
                        List<Object> list = QueryServiceHelper.queryPrimaryKeys(entry.getKey(), new QFilter[]{filter}, null,
                                entry.getValue().size());
                        DynamicObject[] invoiceList = BusinessDataServiceHelper.load(list.toArray(), EntityMetadataCache.getDataEntityType(entry.getKey()));
                        for (DynamicObject obj : invoiceList) {
                            if ("change_org".equals(type)){
                                obj.set("org", orgId);
                            }else {
                                obj.set("tax_org", orgId);
                            }
                            obj.set("modifytime", new Date());
                            obj.set("modifier", userId);
                        }
                        // serialList gathers the serial numbers of every group, so the log covers
                        // all changed invoices.
                        serialList.addAll(entry.getValue());
                        SaveServiceHelper.save(invoiceList);
                    }
                    // The log action name depends on the type, matching the field that was
                    // changed.
                    if("change_org".equals(type)){
                        InvoiceLog.insert("changeorg",serialList,"");
                    }else{
                        InvoiceLog.insert("changtaxorg",serialList,"");
                    }
                    // The rim_invoice rows are saved after the type entity rows, inside the same
                    // transaction.
                    SaveServiceHelper.save(objList);
                    inputInvoiceDataService.saveParam();
                } catch (Throwable e) {
                    // Any failure marks the transaction for rollback and rethrows, so the list
                    // below is not refreshed.
                    h.markRollback();
                    throw e;
                }
            }
            // The selection is cleared and the list reloaded only after the transaction block
            // completes.
            BillList billlist = (BillList) plugin.getControl("billlistap");
            billlist.clearSelection();
            billlist.refresh();
        }
    }
}
