/*
 * Opens the invoice detail form `rim_invoice_query_detail` in a new main tab for the invoices
 * selected in a list. With no selection it opens the form without parameters. With a selection it
 * queries serial number and invoice type for the selected ids and groups the serial numbers by
 * invoice-type code. Only types listed by `getDetialType` are grouped, and the map is passed as
 * the JSON custom parameter `serialNoMapStr`. It shows an error instead when none of the selected
 * ids is found or none of them has a detail type.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * 查看发票详情服务类
 */
public class InvoiceDetailOperateService extends InvoiceOperateService {

    public InvoiceDetailOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        super.operate();
        // The plugin must be a list plugin whose view is an IListView, or this cast fails.
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        String invoiceDetailFormId = "rim_invoice_query_detail";
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(invoiceDetailFormId);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // An empty selection opens the detail form with no serialNoMapStr parameter at all.
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showForm(formShowParameter);
            return;
        }
        Object[] pkValues = selectCollection.getPrimaryKeyValues();
        // The initial capacity is the number of detail-capable invoice types.
        Map<Long, List<String>> typeSerialNoMap = new HashMap<>(InputInvoiceTypeEnum.getDetialType().length);
        // If the selection yields no primary keys, grouping and the empty-map check are skipped,
        // and the form opens with an empty map serialized.
        if (pkValues != null && pkValues.length > 0) {
            QFilter mainIdFilter = new QFilter("id", "in", pkValues);
            DynamicObjectCollection mainInvoice = QueryServiceHelper.query("rim_invoice", "serial_no, invoice_type", mainIdFilter.toArray());
            if (CollectionUtils.isEmpty(mainInvoice)) {
                plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("找不到id为%1$s的发票信息", "InvoiceDetailOperateService_5"
                        ,"imc-rim-formplugin"), Arrays.toString(pkValues)));
                return;
            }
            for (DynamicObject mainObj : mainInvoice) {
                if (ObjectUtils.isEmpty(mainObj)) {
                    continue;
                }
                Long invoiceTypeCode = mainObj.getLong("invoice_type");
                InputInvoiceTypeEnum invoiceTypeEnum = InputInvoiceTypeEnum.getInvoiceType(invoiceTypeCode);
                // The map key is the enum's own code, not the raw column value.
                Long invoiceType = invoiceTypeEnum.getCode();
                // Invoices whose type is not a detail type are skipped; selecting only such
                // invoices leaves the map empty, which triggers the error below.
                if (!Arrays.asList(InputInvoiceTypeEnum.getDetialType()).contains(invoiceTypeEnum)) {
                    continue;
                }

                String serialNo = mainObj.getString("serial_no");
                List<String> serialNos = typeSerialNoMap.get(invoiceType);
                if (CollectionUtils.isEmpty(serialNos)) {
                    serialNos = new ArrayList<>(8);
                }
                // A list is created the first time a type is seen and then appended to; for
                // example, two invoices of type T and one of type U give {T: [s1, s2], U: [s3]}.
                serialNos.add(serialNo);
                typeSerialNoMap.put(invoiceType, serialNos);
            }
            if (CollectionUtils.isEmpty(typeSerialNoMap)) {
                plugin.getView().showErrorNotification(ResManager.loadKDString("当前发票类型无明细数据展示", "InvoiceDetailOperateService_6",
                        "imc-rim-formplugin"));
                return;
            }
        }
        // The grouped serial numbers are passed as JSON keyed by invoice-type code.
        String serialNoMapStr = SerializationUtils.toJsonString(typeSerialNoMap);
        formShowParameter.setCustomParam("serialNoMapStr", serialNoMapStr);
        plugin.getView().showForm(formShowParameter);

    }

}
