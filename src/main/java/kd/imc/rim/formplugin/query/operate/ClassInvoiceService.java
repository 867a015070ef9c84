/*
 * Assigns invoice tags (the mul_class collection) to the selected invoices. For type
 * "class_invoice", operate opens the tag chooser rim_chose_invoice_class. If any selected invoice
 * already has tags, it first asks for confirmation, and confirmCallBack opens the chooser on Yes.
 * closedCallBack replaces each invoice's tags with the chosen ids plus the system category ids
 * kept in ext_info. It saves each invoice and refreshes the list.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.StringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * 发票分类
 */
public class ClassInvoiceService extends InvoiceOperateService {

    /**
     * The type selects the action and doubles as the callback action id for the confirm box and
     * the chooser.
     */
    public ClassInvoiceService(String type,AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        ListSelectedRowCollection selectCollection = ((IListView)listPlugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("请先选择发票", "ClassInvoiceService_0", "imc-rim-formplugin"), 2000);
            return;
        }

        Object[] invoiceIds = selectCollection.getPrimaryKeyValues();
        // Only id and mul_class are loaded, because this step only tests whether tags exist.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id, mul_class",new QFilter[]{new QFilter("id", "in",invoiceIds)});
        if(invoices == null){
            return;
        }
        // For any other type, nothing happens after the load.
        if("class_invoice".equals(type)){
            //分类处理
            boolean flag = false;
            // flag becomes true as soon as one invoice has a tag. For example, three selected
            // invoices with one tagged ask for confirmation.
            for (DynamicObject invoice: invoices) {
                DynamicObjectCollection mulClass = invoice.getDynamicObjectCollection("mul_class");
                if(CollectionUtils.isNotEmpty(mulClass)){
                    flag = true;
                    break;
                }
            }
            if(flag){
                Map<Integer, String> confirmBtnNameMaps = new HashMap<>(2);
                confirmBtnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "ClassInvoiceService_1", "imc-rim-formplugin", new Object[0]));
                confirmBtnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "ClassInvoiceService_2", "imc-rim-formplugin", new Object[0]));
                // In this case the chooser is not opened here; it opens from confirmCallBack only
                // if the user picks Yes. The Yes and No buttons are relabelled.
                plugin.getView().showConfirm(ResManager.loadKDString("所选发票已有发票标签，请确认是否修改？", "ClassInvoiceService_3", "imc-rim-formplugin"), "",
                        MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener(type), confirmBtnNameMaps);
                return;
            }
            // When no selected invoice has tags, the chooser opens directly without asking.
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("rim_chose_invoice_class");
            CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
            param.setCloseCallBack(closeCallBack);
            plugin.getView().showForm(param);
            return;
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Any result other than Yes leaves the tags unchanged.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("rim_chose_invoice_class");
            CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
            param.setCloseCallBack(closeCallBack);
            plugin.getView().showForm(param);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The selection is read again when the chooser closes. The ids picked in operate are not
        // kept.
        ListSelectedRowCollection selectCollection = ((IListView) plugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("请先选择发票", "ClassInvoiceService_0", "imc-rim-formplugin"), 2000);
            return;
        }

        Object[] invoiceIds = selectCollection.getPrimaryKeyValues();
        // The chooser can return either a HashMap holding a choseIds set or a
        // ListSelectedRowCollection of picked rows. A null collection ends the callback without
        // changes.
        Object returnData = closedCallBackEvent.getReturnData();
        Set choseIds;
        if(returnData instanceof  HashMap) {
            choseIds = (Set) ((Map) returnData).get("choseIds");
        }else {
            ListSelectedRowCollection classList = (ListSelectedRowCollection) returnData;
            if(classList == null){
                return;
            }
            choseIds = new HashSet<>(Arrays.asList(classList.getPrimaryKeyValues()));
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id, mul_class, ext_info",new QFilter[]{new QFilter("id", "in",invoiceIds)});
        if(invoices != null){
            for (DynamicObject invoice: invoices) {
                //分类发票标签
                DynamicObjectCollection mulClass = invoice.getDynamicObjectCollection("mul_class");
                // Existing tags are cleared, so the new tags replace the old ones rather than
                // merge with them.
                mulClass.clear();

                //先取税总类目id
                String extInfo = invoice.getString("ext_info");
                List<String> sysIds = Lists.newArrayList();
                if(StringUtils.isNotEmpty(extInfo)){
                    try{
                        JSONObject extInfoObj = JSONObject.parseObject(extInfo);
                        String sysMulClass = extInfoObj.getString("sys_mulclass");
                        if(StringUtils.isNotEmpty(sysMulClass)){
                            sysIds = Arrays.asList(sysMulClass.split(","));
                        }
                    }catch (Exception ignored){}
                }

                for (Object classid : choseIds) {
                    DynamicObject classInfo = mulClass.addNew();
                    classInfo.set("fbasedataid_id", classid);
                }
                //税总类目
                for (Object classid : sysIds) {
                    // System ids already chosen are skipped, compared as Long. For example,
                    // choseIds {101L} and sys_mulclass "101,102" add only 102 here.
                    if (choseIds.contains(Long.valueOf(classid.toString()))) continue;
                    DynamicObject classInfo = mulClass.addNew();
                    classInfo.set("fbasedataid_id", classid);
                }
                // Each invoice is saved on its own, with no shared transaction across the
                // selection.
                SaveServiceHelper.save(new DynamicObject[]{invoice});
            }
        }
        // The success tip is shown whenever the callback gets this far, even when no invoices were
        // loaded.
        plugin.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "ClassInvoiceService_4", "imc-rim-formplugin"));
        BillList billlist = (BillList) plugin.getControl("billlistap");
        // 界面刷新数据
        billlist.clearSelection();
        billlist.refresh();

    }






}
