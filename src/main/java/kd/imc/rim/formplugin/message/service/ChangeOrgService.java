/*
 * Reassigns a batch of invoices, found by serial number, to a new organization, a new tax
 * organization, or both. The request's organization numbers are first resolved to ids through
 * getOrg. Each invoice is then updated in the rim_invoice entity. The same serial numbers are
 * updated again in the per-type entity given by each invoice's type. All writes run in one new
 * transaction, which is rolled back as a whole if any step throws.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * @description: 修改组织接口
 */
public class ChangeOrgService extends AbstractMessageServie {

    private static Log logger = LogFactory.getLog(ChangeOrgService.class);

    /**
     * Validation is ordered and stops at the first problem: serial list (2001), then whether any
     * organization resolved (2002), then the plain organization (2003), then the tax organization
     * (2004).
     */
    @Override
    public ApiResult doBusiness(Object reqObject) {
        JSONObject data = JSONObject.parseObject(SerializationUtils.toJsonString(reqObject));
        logger.info("修改组织接口参数{}", data.toJSONString());
        String orgNumber = data.getString("orgNumber");
        String taxOrgNumber = data.getString("taxOrgNumber");
        JSONArray serialNos = data.getJSONArray("serialNos");
        if (serialNos == null || serialNos.isEmpty()) {
            return ApiResult.fail(ResManager.loadKDString("发票信息不能为空", "ChangeOrgService_0", "imc-rim-formplugin"), "2001");
        }
        // The map is empty when both numbers are empty, so a request naming neither organization
        // is rejected here with 2002 rather than doing nothing.
        Map<String, Long> orgInfo = getOrg(orgNumber, taxOrgNumber);
        if (orgInfo.isEmpty()) {
            return ApiResult.fail(ResManager.loadKDString("组织不存在", "ChangeOrgService_1", "imc-rim-formplugin"), "2002");
        }
        // Zero means "leave this field unchanged"; the loops below only write org or tax_org when
        // the id is greater than zero.
        Long orgId = 0L;
        Long taxOrgId = 0L;
        // A number that is given must resolve. For example, if orgNumber "A" is unknown but
        // taxOrgNumber "B" is found, the map is {B=id} and the request still fails with 2003.
        if (StringUtils.isNotEmpty(orgNumber)) {
            orgId = orgInfo.get(orgNumber);
            if (orgId == null) {
                return ApiResult.fail(ResManager.loadKDString("组织不存在", "ChangeOrgService_1", "imc-rim-formplugin"), "2003");
            }
        }
        if (StringUtils.isNotEmpty(taxOrgNumber)) {
            taxOrgId = orgInfo.get(taxOrgNumber);
            if (taxOrgId == null) {
                return ApiResult.fail(ResManager.loadKDString("税务组织不存在", "ChangeOrgService_2", "imc-rim-formplugin"), "2004");
            }
        }
        // Opens a new transaction, independent of any caller's, so that the invoice update and
        // every per-type save commit or roll back together.
        try (TXHandle h = TX.requiresNew()) {
            try {
                QFilter serialFilter = new QFilter("serial_no", "in", serialNos);
                // Serial numbers that match no invoice are simply absent from the result; they
                // raise no error and are left out of the grouping below.
                DynamicObject[] list = BusinessDataServiceHelper.load("rim_invoice", "id,org,serial_no,tax_org,modifytime,invoice_type", serialFilter.toArray());
                Map<String, List<String>> typeSerialMap = new HashMap<>(8);
                for (DynamicObject obj : list) {
                    if (orgId > 0) {
                        obj.set("org", orgId);
                    }
                    if (taxOrgId > 0) {
                        obj.set("tax_org", taxOrgId);
                    }
                    obj.set("modifytime", new Date());
                    // The invoice type picks the entity that holds the type-specific copy of the
                    // invoice, so serial numbers are grouped per entity and each entity is loaded
                    // once.
                    Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("invoice_type"));
                    String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
                    List<String> sublist = typeSerialMap.get(entity);
                    if (sublist == null) {
                        sublist = new ArrayList<>(8);
                    }
                    // A new list is stored on first sight of an entity; putting it back every time
                    // keeps the map entry and the list in step.
                    sublist.add(obj.getString("serial_no"));
                    typeSerialMap.put(entity, sublist);
                }
                // The main invoice rows are written before the per-type rows, but both are inside
                // the same transaction.
                SaveServiceHelper.update(list);
                for (Map.Entry<String, List<String>> entry : typeSerialMap.entrySet()) {
                    QFilter filter = new QFilter("serial_no", "in", entry.getValue());
                    // Only the fields being changed are loaded, so save writes back org, tax_org
                    // and modifytime for each matching row.
                    DynamicObject[] entityList = BusinessDataServiceHelper.load(entry.getKey(), "id,org,tax_org,modifytime", filter.toArray());
                    for (DynamicObject obj : entityList) {
                        if (orgId > 0) {
                            obj.set("org", orgId);
                        }
                        if (taxOrgId > 0) {
                            obj.set("tax_org", taxOrgId);
                        }
                        obj.set("modifytime", new Date());
                    }
                    SaveServiceHelper.save(entityList);
                }
            } catch (Throwable e) {
                logger.error("修改组织出错", e);
                // Marks the transaction for rollback before rethrowing, so that no partial changes
                // are committed and the caller still receives the original error.
                h.markRollback();
                throw e;
            }
        }
        // Reached only when every save finished without throwing; the success code is set
        // explicitly to 0000.
        ApiResult result = ApiResult.success(null);
        result.setErrorCode("0000");
        return result;
    }


    /**
     * @description: 根据组织编码获取组织id
     * @return: java.util.Map <java.lang.String,java.lang.Long>
     */
    private Map<String, Long> getOrg(String orgNumber, String taxOrgNumber) {
        // Looks up both numbers in a single query against bos_org and returns a map from number to
        // id. If both numbers are equal, the single row serves both lookups. Numbers that are not
        // found are simply missing from the map.
        Map<String, Long> list = new HashMap<>(2);
        List<String> orgList = new ArrayList<>(2);
        if (StringUtils.isNotEmpty(orgNumber)) {
            orgList.add(orgNumber);
        }
        if (StringUtils.isNotEmpty(taxOrgNumber)) {
            orgList.add(taxOrgNumber);
        }
        if (orgList.isEmpty()) {
            return list;
        }
        QFilter filter = new QFilter("number", "in", orgList);
        DynamicObjectCollection orgInfo = QueryServiceHelper.query("bos_org", "id,number", new QFilter[]{filter});
        for (DynamicObject obj : orgInfo) {
            list.put(obj.getString("number"), obj.getLong("id"));
        }
        return list;
    }
}
