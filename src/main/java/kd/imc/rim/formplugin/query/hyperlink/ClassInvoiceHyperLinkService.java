/*
 * Lets a user edit the labels (mul_class entries) of one invoice from the invoice list. operate
 * caches the clicked invoice id under "selectedValue", collects the invoice's current label ids
 * and opens the rim_chose_invoice_class modal with them. closedCallBack reads the cached id back,
 * takes the chosen label ids from the modal's return data, and rewrites the invoice's labels
 * inside a transaction. System labels listed in ext_info's sys_mulclass are put back, and any the
 * user dropped are named in the notification. operate must run first, because the callback stops
 * early when no cached id is found.
 */
package kd.imc.rim.formplugin.query.hyperlink;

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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.aws.ofd.util.pdf.StringUtil;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * 此类为 发票列表 标签的内嵌页面实现类
 *
 */
public class ClassInvoiceHyperLinkService extends InvoiceOperateService {

    /**
     * The type string is later used as the close callback's action id, so the plugin can send the
     * modal's close event back here.
     */
    public ClassInvoiceHyperLinkService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate(ListSelectedRow listSelectedRow) {
        Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
        // The id is stored as text because the callback parses it back with Long.parseLong, so a
        // key of 123 is cached as "123".
        plugin.getPageCache().put("selectedValue", primaryKeyValue + "");
        //查询发票中的标签值
        DynamicObject invoices = BusinessDataServiceHelper.loadSingle("rim_invoice", "id, mul_class, ext_info", new QFilter[]{new QFilter("id", "=", primaryKeyValue)});
        // If there is no invoice or it has no labels, no dialog opens, but the cached id stays
        // set.
        if (invoices == null) {
            return;
        }
        DynamicObjectCollection mulClass = invoices.getDynamicObjectCollection("mul_class");
        if (CollectionUtils.isEmpty(mulClass)) {
            return;
        }
        // Gathers the primary key of each label's base data as a string and passes the list to the
        // modal as the "ids" parameter.
        List<String> ids = Lists.newArrayList();
        for (DynamicObject obj : mulClass) {
            DynamicObject sysOrg = obj.getDynamicObject("fbasedataid");
            ids.add(sysOrg.getPkValue() + "");
        }
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("ids", ids);
        param.setFormId("rim_chose_invoice_class");
        CloseCallBack closeCallBack = new CloseCallBack(plugin, this.type);
        param.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(param);
    }

    /**
     * 标签回调事件处理
     *
     * @param closedCallBackEvent closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Without a cached invoice id there is nothing to update.
        String postResult = (String) plugin.getPageCache().get("selectedValue");
        if (StringUtil.isEmpty(postResult)) {
            return;
        }

        Object returnData = closedCallBackEvent.getReturnData();
        Set<Object> classIds;
        // Handles two return shapes: a HashMap whose "choseIds" entry is the chosen set, or a
        // ListSelectedRowCollection whose row primary keys become the set.
        if (returnData instanceof HashMap) {
            classIds = ((Map<String, Set<Object>>) returnData).get("choseIds");
        } else {
            ListSelectedRowCollection classList = (ListSelectedRowCollection) returnData;
            // A null return, which also fails the HashMap test, counts as cancel: the list is
            // reset and the labels are left unchanged.
            if (classList == null) {
                // 取消按钮事件处理
                BillList billlist = this.plugin.getControl("billlistap");
                //billlist清除选择行
                billlist.clearSelection();
                billlist.refresh();
                return;
            }
            classIds = new HashSet<>(Arrays.asList(classList.getPrimaryKeyValues()));
        }

        //先引入旧数据
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id, mul_class, ext_info", new QFilter[]{new QFilter("id", "=", Long.parseLong(postResult))});

        // Set only when a system label is missing from the chosen set. In that case sysClassName,
        // the success text followed by those label names, is shown instead of the plain success
        // message.
        boolean tipsFlag = false;
        StringBuilder sysClassName = new StringBuilder(ResManager.loadKDString("操作成功，系统自动判断标签", "ClassInvoiceHyperLinkService_1", "imc-rim-formplugin", new Object[0]));
        if (invoices != null) {
            // All saves share one required transaction. Any throwable marks it for rollback and is
            // rethrown.
            try (TXHandle tx = TX.required()) {
                try {
                    for (DynamicObject invoice : invoices) {
                        //  清空旧的标签数据，再添加新的数据
                        DynamicObjectCollection mul_class = invoice.getDynamicObjectCollection("mul_class");
                        // Clearing first means the chosen set replaces the existing labels instead
                        // of being merged with them.
                        mul_class.clear();
                        String extInfo = invoice.getString("ext_info");
                        if (StringUtils.isNotEmpty(extInfo)) {
                            try {
                                // Parse errors are swallowed, so malformed ext_info leaves
                                // classIds exactly as the user chose.
                                JSONObject extInfoObj = JSONObject.parseObject(extInfo);
                                String sysMulClass = extInfoObj.getString("sys_mulclass");
                                if (StringUtils.isNotEmpty(sysMulClass)) {
                                    List<String> sysIds = Arrays.asList(sysMulClass.split(","));
                                    Object[] ids = sysIds.stream().map(Long::valueOf).toArray();
                                    DynamicObject[] invoiceClasses = BusinessDataServiceHelper.load("rim_invoice_class", "id,name", new QFilter[]{new QFilter("id", "in", ids)});
                                    for (DynamicObject obj : invoiceClasses) {
                                        if (!classIds.contains(obj.getLong("id"))) {
                                            sysClassName.append("[").append(obj.getString("name")).append("]");
                                            tipsFlag = true;
                                        }
                                    }
                                    // The suffix is appended whenever sys_mulclass is non-empty,
                                    // but it is shown only if tipsFlag is set.
                                    sysClassName.append(ResManager.loadKDString("不可取消", "ClassInvoiceHyperLinkService_2", "imc-rim-formplugin", new Object[0]));
                                    for (String id : sysIds) classIds.add(Long.valueOf(id));
                                }
                            } catch (Exception e) {
                            }
                        }

                        // Each id becomes a new entry through fbasedataid_id. Ids whose text is
                        // empty are skipped.
                        for (Object classid : classIds) {
                            if (StringUtils.isEmpty(classid.toString())) {
                                continue;
                            }
                            DynamicObject classInfo = mul_class.addNew();
                            classInfo.set("fbasedataid_id", classid);
                        }

                        SaveServiceHelper.save(new DynamicObject[]{invoice});
                    }
                } catch (Throwable e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
        // Clearing the cache ensures a later close event without a new operate does nothing.
        plugin.getPageCache().remove("selectedValue");
        if (tipsFlag) {
            // The notification stays up for 3000 milliseconds.
            plugin.getView().showSuccessNotification(sysClassName.toString(), 3000);
        } else {
            plugin.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "ClassInvoiceHyperLinkService_0", "imc-rim-formplugin", new Object[0]));
        }
        // The list is cleared and refreshed so it shows the saved labels.
        BillList billlist = this.plugin.getControl("billlistap");
        //billlist清除选择行
        billlist.clearSelection();
        billlist.refresh();
    }

}
