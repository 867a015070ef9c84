/*
 * A list plugin for rim_down_account records. The batch_handle operation reprocesses the selected
 * records that have not succeeded yet: it finds their rim_down_input rows by serial number and
 * data type and passes the ids to an input or output deal service. A double-click opens the
 * matching rim_down_input record read-only in a new tab. The org filter dropdown is limited to the
 * orgs the user has permission for.
 */
package kd.imc.rim.formplugin.deduction;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.download.InvoiceDealService;
import kd.imc.rim.common.invoice.download.impl.InputInvoiceDealService;
import kd.imc.rim.common.invoice.download.impl.OutputInvoiceDealService;
import kd.imc.rim.common.license.LicenseListPlugin;
import kd.imc.rim.common.utils.PermissionUtils;

/**
 * 发票管理-进项用途确认
 */
public class DownAccountListPlugin extends LicenseListPlugin {

    /**
     * The checks run in order, and each one can stop the batch with a notice: something selected,
     * unfinished records left, and matching rim_down_input rows found.
     */
    private void batchHandleInvoice(){
        BillList billList = (BillList)this.getControl("billlistap");
        //发票管理-用途确认 主表
        ListSelectedRowCollection selectCollection = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要操作的数据", "DownAccountListPlugin_0", "imc-rim-formplugin"),2000);
            return;
        }
        // The selected ids are queried again to get each record's current status and data type,
        // instead of relying on what the list shows.
        QFilter filter = new QFilter("id", QCP.in, selectCollection.getPrimaryKeyValues());
        DynamicObjectCollection accountCollection = QueryServiceHelper.query("rim_down_account", "id,status,serial_no,data_type_tb", new QFilter[]{filter});

        //已处理成功的不统计计算
        accountCollection.removeIf(s -> "1".equals(s.getString("status")));

        // Rows with status "1" were removed just above, so an empty result means every selected
        // record has already succeeded.
        if(CollectionUtils.isEmpty(accountCollection)){
            // 选择未处理成功的发票
            this.getView().showTipNotification(ResManager.loadKDString("请选择未处理成功的发票", "DownAccountListPlugin_1", "imc-rim-formplugin"),2000);
            return;
        }

        //取第一条数据的数据类型作为本次处理的数据类型
        String dataType = accountCollection.get(0).getString("data_type_tb");
        // The whole batch uses the first remaining row's data type. For example, if the rows have
        // types 1 and 2, only serials whose rim_down_input row has inout "1" are picked up.
        List<Object> serialNoList = accountCollection.stream().map(s -> s.get("serial_no")).collect(Collectors.toList());

        QFilter serialNoFilter = new QFilter("serial_no", QCP.in, serialNoList);
        QFilter infilter = new QFilter("inout", QCP.equals, dataType);
        //发票管理-用途确认 转换临时态
        DynamicObjectCollection inputCollection = QueryServiceHelper.query("rim_down_input", "id", new QFilter[]{serialNoFilter, infilter});
        if (CollectionUtils.isEmpty(inputCollection)){
            this.getView().showTipNotification(ResManager.loadKDString("临时表没有可操作的发票", "DownAccountListPlugin_2", "imc-rim-formplugin"),2000);
            return;
        }

        List<Object> idList = inputCollection.stream().map(s -> s.get("id")).collect(Collectors.toList());

        // showLoading sits inside the try so the finally block hides it even if deal throws. In
        // that case the success notice and the refresh are skipped.
        try {
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("处理中", "DownAccountListPlugin_3", "imc-rim-formplugin")));

            InvoiceDealService dealService = null;
            // 数据类型1、7按进项处理，其余按销项处理
            if ("1".equals(dataType) || "7".equals(dataType)) {
                // Types "1" and "7" go to the input service and all other types to the output
                // service. The same context and id list are given both to the constructor and to
                // deal.
                dealService = new InputInvoiceDealService(RequestContext.get(), idList);
            } else {
                dealService = new OutputInvoiceDealService(RequestContext.get(), idList);
            }
            dealService.deal(RequestContext.get(), idList);
        } finally {
            this.getView().hideLoading();
        }

        this.getView().showSuccessNotification(ResManager.loadKDString("处理成功", "DownAccountListPlugin_4", "imc-rim-formplugin"));
        // The list is refreshed so the updated statuses of the processed records are shown.
        billList.refresh();
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // startsWith covers every filter field whose name begins with "org".
        if (args.getFieldName().startsWith("org")) {
            HasPermOrgResult result = PermissionUtils.getAllPermOrgs(this.getView(), "rim_down_account", "47150e89000000ac");
            // A null result or access to all orgs adds no filter, so every org can be picked.
            if (result == null || result.hasAllOrgPerm()) {
                return;
            }
            // 根据有权限的组织过滤
            QFilter idsFilter = new QFilter("id", QCP.in, result.getHasPermOrgs());
            args.addCustomQFilter(idsFilter);
        }
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        // The same lookup as the batch, for the clicked row only: account record, then the input
        // row by serial number and data type. It quietly does nothing if either record is missing.
        QFilter id = new QFilter("id", QCP.equals, currentListSelectedRow.getPrimaryKeyValue());

        //发票管理-用途确认 主表
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_down_account", "serial_no,data_type_tb", id.toArray());
        if (dynamicObject == null) {
            return;
        }
        QFilter serialNoFilter = new QFilter("serial_no", QCP.equals, dynamicObject.get("serial_no"));
        QFilter infilter = new QFilter("inout", QCP.equals, dynamicObject.get("data_type_tb"));
        //发票管理-用途确认 转换临时态
        DynamicObject inputObj = QueryServiceHelper.queryOne("rim_down_input", "id", new QFilter[]{serialNoFilter, infilter});
        if (inputObj == null) {
            return;
        }

        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(inputObj.get("id"));
        showParameter.setFormId("rim_down_input");
        // The record opens in view status in a new main tab.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        String operateKey = eventArgs.getOperateKey();
        // This runs after the framework has finished the batch_handle operation.
        if ("batch_handle".equals(operateKey)) {
            batchHandleInvoice();
        }
    }
}
