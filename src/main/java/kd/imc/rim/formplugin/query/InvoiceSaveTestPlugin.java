/*
 * Handles two toolbar buttons on a test form, and both read a JSON payload from a large text
 * field. An empty field falls back to the page cache; a filled one is written to the cache. The
 * save path hands each element of the payload's data array to an invoice save service chosen by
 * its invoice type. The update path loads existing records of the entity named by the payload's
 * tab key by their ids and overwrites their fields from the matching JSON objects, converting each
 * value by property type. It saves them inside one transaction that is rolled back if any step
 * throws.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;

import org.apache.commons.lang3.StringUtils;

public class InvoiceSaveTestPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(InvoiceSaveTestPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // itemClick receives clicks only from the toolbar registered here.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().showSuccessNotification("save test");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Any other item key is ignored.
        if ("baritemap".equals(itemKey)) {
            this.save();
        } else if ("baritemap1".equals(itemKey)) {
            this.update();
        }
    }

    private void save() {

        // 获取json串
        String json = (String) this.getModel().getValue("largetextfield_tag");
        // An empty field reuses the text cached by an earlier click, and a non-empty one replaces
        // the cache, so the latest text entered wins.
        if (json == null || "".equals(json)) {
            json = this.getPageCache().get("largetextfield_tag");
        } else {
            this.getPageCache().put("largetextfield_tag", json);
        }
        JSONObject queryData = JSONObject.parseObject(json);

        String errcode = queryData.getString("errcode");

        // The payload is processed only when errcode is exactly "0000"; any other value, including
        // a missing one, does nothing and shows no notice.
        if ("0000".equals(errcode)) {

            JSONArray data = queryData.getJSONArray("data");
            for (int i = 0; i < data.size(); i++) {
                JSONObject invoiceJson = data.getJSONObject(i);

                // 获取发票查验状态
                String checkStatus = invoiceJson.getString("checkStatus");
                // Elements whose invoice type yields no service are skipped silently.
                InvoiceSaveService service = InvoiceSaveService.newInstance(invoiceJson.getString("invoiceType"));
                if (service != null) {
                    // Example: checkStatus "0" on a type that needs checking goes to
                    // saveUncheckInvoice, while checkStatus "1", or any type that needs no check,
                    // goes to save.
                    if (!"1".equals(checkStatus) && InputInvoiceTypeEnum.needCheck(service.getInvoiceType())) {
                        // 需要查验但未查验的发票按未查验发票保存
                        service.saveUncheckInvoice(invoiceJson, "unittest");
                    } else {
                        service.save(invoiceJson);
                    }
                }
            }

            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "InvoiceSaveTestPlugin_0", "imc-rim-formplugin"));
        }
    }

    private void update() {
        // 获取json串
        String json = (String) this.getModel().getValue("largetextfield_tag");
        if (json == null || "".equals(json)) {
            json = this.getPageCache().get("largetextfield_tag");
        } else {
            this.getPageCache().put("largetextfield_tag", json);
        }

        JSONObject queryData = JSONObject.parseObject(json);
        // 获取实体标识
        String tab = queryData.getString("tab");
        // The entity key must be non-empty and start with one of six module prefixes; otherwise a
        // tip is shown and nothing is loaded.
        if (StringUtils.isEmpty(tab) || (!(tab.startsWith("rim_") || tab.startsWith("bdm_") || tab.startsWith("sim_") || tab.startsWith("dim_") || tab.startsWith("iim_") || tab.startsWith("invsm_")))) {
            this.getView().showTipNotification(ResManager.loadKDString("操作错误1", "InvoiceSaveTestPlugin_1", "imc-rim-formplugin"), 3000);
            return;
        }
        // 当前用户须有该实体的修改权
        RequestContext context = RequestContext.get();
        // The text before the first underscore is passed as the app id, so "rim_invoice" gives
        // "rim". A result of zero or below stops the update before anything is loaded.
        if (PermissionServiceHelper.checkPermission(context.getCurrUserId(), context.getOrgId(), tab.split("_")[0], tab, "47156aff000000ac") <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("没有修改权限", "InvoiceSaveTestPlugin_2", "imc-rim-formplugin"), 3000);
            return;
        }
        JSONArray data = queryData.getJSONArray("data");

        List<Long> pkList = new ArrayList<>(16);
        // 整理出id与json列中的对应关系
        Map<String, JSONObject> dataMap = new HashMap<>(16);
        for (int i = 0; i < data.size(); i++) {
            JSONObject invoiceJson = data.getJSONObject(i);
            // Objects with two or fewer keys are skipped and take no part in the update.
            if (invoiceJson.size() > 2) {
                pkList.add(invoiceJson.getLong("id"));
                // The map is keyed by the id as a string so that it matches
                // obj.getPkValue().toString() in the save loop.
                dataMap.put(invoiceJson.getString("id"), invoiceJson);
            }
        }
        // 根据id进行批量查询将内容进行更新
        DynamicObject[] objList = BusinessDataServiceHelper.load(pkList.toArray(), EntityMetadataCache.getDataEntityType(tab));
        try (final TXHandle h = TX.required()) {
            try {
                for (DynamicObject obj : objList) {
                    String id = obj.getPkValue().toString();
                    JSONObject val = dataMap.get(id);
                    // Every key other than id is treated as a property name of the loaded entity.
                    for (Map.Entry<String, Object> entry : val.entrySet()) {
                        String fileId = entry.getKey();
                        if ("id".equals(fileId)) {
                            continue;
                        }
                        DynamicProperty property = obj.getDynamicObjectType().getProperty(fileId);

                        // The conversion is chosen by property type: dates through getDate, base
                        // data and long fields as a Long, decimals as a BigDecimal, and anything
                        // else as a string.
                        if (property instanceof DateTimeProp) {
                            obj.set(fileId, val.getDate(fileId));
                        } else if (property instanceof BasedataProp) {
                            // A base data field is set from the numeric id of the referenced
                            // record.
                            obj.set(fileId, val.getLong(fileId));
                        } else if (property instanceof LongProp) {
                            obj.set(fileId, val.getLong(fileId));
                        } else if (property instanceof DecimalProp) {
                            obj.set(fileId, val.getBigDecimal(fileId));
                        } else {
                            obj.set(fileId, val.getString(fileId));
                        }
                    }
                    // 保存
                    SaveServiceHelper.save(new DynamicObject[]{obj});
                }
            } catch (final Throwable e) {
                // Marking rollback before rethrowing undoes the saves already made in this loop
                // when a later record fails.
                h.markRollback();
                throw e;
            }
        }

        // The whole payload is logged only after the transaction block has finished without an
        // exception.
        logger.info("invoice:" + json);
        this.getView().showTipNotification(ResManager.loadKDString("操作成功", "InvoiceSaveTestPlugin_0", "imc-rim-formplugin"), 3000);
    }
}
