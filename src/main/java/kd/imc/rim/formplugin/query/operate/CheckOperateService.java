/*
 * Checks the selected invoices with the invoice checking service and shows the outcome in a modal
 * form. operate loads the selected rim_invoice rows. It keeps those whose type needs checking and
 * whose check_status is not "1", and hands them to getDealResult. getDealResult checks each
 * invoice one by one. It saves the data returned by a successful check and builds one JSON entry
 * per invoice marked checkStatus "1" or "2". The entries are passed to rim_personticket_check
 * under personTicketInvoices, and closedCallBack refreshes the list when that form closes.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.collections.CollectionUtils;

public class CheckOperateService extends InvoiceOperateService {

    /**
     * The type is used as the callback action id for the result form.
     */
    public CheckOperateService(String type,AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        ListSelectedRowCollection selectCollection = ((IListView)listPlugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("请先选择发票", "DeleteOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        Object[] invoiceIds = selectCollection.getPrimaryKeyValues();
        // All rim_invoice fields are loaded, because getDealResult converts the whole object to a
        // map.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", MetadataUtil.getFields("rim_invoice"),new QFilter[]{new QFilter("id","in",invoiceIds)});
        if (invoices == null){
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("所选发票不存在，请刷新页面", "CheckOperateService_1", "imc-rim-formplugin"), 2000);
            return;
        }
        // Two filters apply. For example, with three selected invoices, one of a type that needs
        // no check and one with check_status "1", collect holds one invoice.
        List<DynamicObject> collect = Arrays.stream(invoices)
                .filter(f -> InputInvoiceTypeEnum.needCheck(f.getDynamicObject("invoice_type").getLong("id")))
                .filter(f->!"1".equals(f.getString("check_status"))).collect(Collectors.toList());
        // The checking service is not called when nothing is left.
        if(collect.size()==0){
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("无可查验发票", "CheckOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        JSONArray result = getDealResult(collect);
        // The result count is compared with the original selection. For example, three selected
        // and one result shows the tip. The result can also be short because a successful check
        // whose save service is null adds no entry.
        if(result.size()<invoiceIds.length){
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("已自动为您过滤无需查验的发票", "CheckOperateService_2", "imc-rim-formplugin"),
                    2000);
        }
        // The result array reaches the modal form through its custom params.
        Map<String, Object> customParams = new HashMap<>(1);
        customParams.put("personTicketInvoices", result);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId("rim_personticket_check");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
        showParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(showParameter);
    }

    private JSONArray getDealResult(List<DynamicObject> collect) {
        // AWS recognition is assumed when the config value is empty or names that class.
        String recognitionImplStr = RimConfigUtils.getConfig("rim_recog_check", "rimpl");
        boolean isAwsRecognition = StringUtils.isEmpty(recognitionImplStr) ||
                "kd.imc.rim.common.invoice.recognitionnew.impl.AwsRecognitionService".equals(recognitionImplStr);
        boolean isConvertPlace = "1".equals(RimConfigUtils.getConfig("rim_recog_check", "convertplace"));
        JSONArray result = new JSONArray();
        for (DynamicObject obj:collect) {
            Map<String, Object> invoice = DynamicObjectUtil.dynamicObjectToMap(obj);
            // The converter is chosen by the invoice type id of each invoice.
            InvoiceConvertService convertService = InvoiceConvertService.newInstance((Long) invoice.get("invoice_type"));
            JSONObject convert = convertService.convert(invoice);
            String entityId = InputInvoiceTypeEnum.getEntity((Long) invoice.get("invoice_type"));
            DynamicObject subObj = null;
            // A failed check code lookup is ignored. The invoice is then checked without
            // checkCode.
            try { subObj = QueryServiceHelper.queryOne(entityId, "check_code", new QFilter[]{new QFilter("serial_no", "=", invoice.get("serial_no"))});
            }catch (Exception ignored){}
            if(subObj != null){
                convert.put("checkCode",subObj.getString("check_code"));
            }
            CheckParam invoiceCheckPart = ConvertFieldUtil.getInvoiceCheckPart(convert);
            // The org comes from the current request context, not from the invoice.
            long orgId = RequestContext.get().getOrgId();
            CheckResult checkResult = SimplyCheckService.checkInvoice(invoiceCheckPart, orgId, TenantUtils.getTaxNoByOrgId(orgId));
            // Only errcode "0000" counts as success. A null result or any other code gives a
            // failure entry.
            if (checkResult != null && "0000".equals(checkResult.getErrcode())) {
                Object invoiceEntity = checkResult.getData();
                // The check data is serialized and parsed again to get a mutable JSONObject.
                String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                JSONObject invoiceJson = JSON.parseObject(invoiceCheckStr);
                // checkStatus "1" is set before saving, so the saved JSON and the result entry
                // both carry it.
                invoiceJson.put("checkStatus", "1");
                try {
                    // 按配置转换归属地
                    if (isAwsRecognition && isConvertPlace) {
                        InvoiceCollectService collectService = new InvoiceCollectService();
                        collectService.convertPlace(invoiceJson);
                    }
                    // The save service is picked by the invoiceType in the check data. When none
                    // is found, the invoice is neither saved nor added to the result.
                    InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance((invoiceJson.getString("invoiceType")));
                    if (invoiceSaveService != null) {
                        InvoiceSaveService.notSetUserRelationIfExist(invoiceJson);
                        invoiceSaveService.save(invoiceJson);
                        result.add(invoiceJson);
                    }
                } catch (MsgException e) {
                    convert.put("checkStatus", "2");
                    convert.put("errcode", e.getErrorCode());
                    convert.put("description", e.getErrorMsg());
                    result.add(convert);
                }
            } else {
                convert.put("checkStatus", "2");
                // A null check result gives checkStatus "2" with no errcode or description.
                if (null != checkResult){
                    convert.put("errcode", checkResult.getErrcode());
                    convert.put("description", checkResult.getDescription());
                }
                result.add(convert);
            }
        }
        return result;
    }

    /**
     * The return data is not read. The list is only cleared and reloaded so the new check status
     * shows.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        // 刷新一下表格
        BillList billlist = (BillList) plugin.getControl("billlistap");
        // 界面刷新数据
        billlist.clearSelection();
        billlist.refresh();
    }


}
