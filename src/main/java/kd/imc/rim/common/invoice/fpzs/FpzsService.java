/*
 * Exposes invoice-assistant operations to outside callers. Bill save, bill delete and voucher
 * generation hand their work to the message-service classes. query, queryVerify and deleteInvoice
 * work directly on rim_invoice and the relation table. Bill-save and bill-delete results are
 * wrapped by ResultContant.createJSONObject, and a MsgException raised during save becomes an
 * error code and message instead of propagating. queryVerify calls query, then adds a verdict to
 * each invoice in the data array that query produced. The class keeps no state between calls.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.formplugin.message.service.BillDeleteService;
import kd.imc.rim.formplugin.message.service.BillSaveService;
import kd.imc.rim.formplugin.message.service.VoucherSaveService;

/**
 * 发票助手对外服务：按流水号查询、校验、删除发票，保存、删除单据与发票的关联，结果为 {errcode, description, data}；
 * 生成凭证的结果为 ApiResult
 */
public class FpzsService {

    /**
     * 保存单据与发票、附件、封面的关联（报文同消息接口 billSave）
     */
    public JSONObject save(Map<String, Object> param) {
        // Only MsgException is turned into an error result; any other exception from
        // BillSaveService reaches the caller.
        try {
            return ResultContant.createJSONObject(new BillSaveService().doBusiness(param));
        } catch (MsgException e) {
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        }
    }

    /**
     * 删除单据与发票的关联（报文同消息接口 billDel）
     */
    public JSONObject delete(Map<String, Object> param) {
        return ResultContant.createJSONObject(new BillDeleteService().doBusiness(param));
    }

    /**
     * 发票生成凭证（报文同消息接口 voucherSave）
     */
    public ApiResult saveVoucher(Map<String, Object> param) {
        return new VoucherSaveService().doBusiness(param);
    }

    /**
     * Shorthand for the full query with no source and the ordinary organization field.
     */
    public Map<String, Object> query(List<String> serialNos) {
        return query(serialNos, null, null);
    }

    public Map<String, Object> query(List<String> serialNos, String source) {
        return query(serialNos, source, null);
    }

    /**
     * 发票报文（驼峰字段，invoiceType 为发票云类型，日期 yyyy-MM-dd）
     *
     * @param source  调用来源
     * @param orgType 2 时组织取税务组织
     */
    public Map<String, Object> query(List<String> serialNos, String source, String orgType) {
        JSONArray data = new JSONArray();
        // Loads full invoice objects whose serial_no is in the list, newest invoice date first.
        // Serial numbers with no invoice are simply absent from data, so an unmatched list yields
        // an empty array.
        for (DynamicObject invoice : BusinessDataServiceHelper.load("rim_invoice", null, new QFilter("serial_no", "in", serialNos).toArray(), "invoice_date desc")) {
            // The converter is chosen per invoice from its own invoice_type, so invoices of
            // different types in one call each get their own field mapping.
            JSONObject json = InvoiceConvertService.newInstance(invoice.getLong("invoice_type"), null).convert(DynamicObjectUtil.dynamicObjectToMap(invoice));
            // orgType "2" reads tax_org; any other value, including null, reads org. A missing
            // organization gives null orgId and orgNumber rather than an error.
            DynamicObject org = invoice.getDynamicObject("2".equals(orgType) ? "tax_org" : "org");
            json.put("orgId", org == null ? null : org.getPkValue());
            json.put("orgNumber", org == null ? null : org.getString("number"));
            data.add(json);
        }
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * 查询并做合规校验：购方税号须为公司信息 companyInfo [{taxNo}]（未传时为组织 orgId 的税号）之一，
     * 结果在发票的 verifyResult [{level, description}]，errorLevel 0 通过、1 不通过
     */
    public Map<String, Object> queryVerify(Map<String, Object> param) {
        // serialNos is round-tripped through JSON so that either a list or an array in the request
        // becomes a List of strings.
        List<String> serialNos = JSON.parseArray(JSON.toJSONString(param.get("serialNos")), String.class);
        Map<String, Object> result = query(serialNos);
        Set<String> taxNos = new HashSet<>(4);
        JSONArray companyInfo = param.get("companyInfo") == null ? new JSONArray() : JSON.parseArray(JSON.toJSONString(param.get("companyInfo")));
        for (int i = 0; i < companyInfo.size(); i++) {
            taxNos.add(companyInfo.getJSONObject(i).getString("taxNo"));
        }
        // When companyInfo is absent or empty, the only allowed tax number is the organization's
        // uniformsocialcreditcode. If that organization is not found, null is added, and no
        // non-blank buyer tax number can match it.
        if (taxNos.isEmpty()) {
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "uniformsocialcreditcode", new QFilter("id", "=", BigDecimalUtil.transDecimal(param.get("orgId")).longValue()).toArray());
            taxNos.add(org == null ? null : org.getString("uniformsocialcreditcode"));
        }
        // data is the same array held in result, so the fields added to each invoice below are
        // part of the returned result.
        JSONArray data = (JSONArray) result.get(ResultContant.DATA);
        for (int i = 0; i < data.size(); i++) {
            JSONObject invoice = data.getJSONObject(i);
            JSONArray verifyResult = new JSONArray();
            String buyerTaxNo = invoice.getString("buyerTaxNo");
            // A blank buyer tax number passes. Example: with allowed {A, B}, buyer B gets
            // errorLevel "0", while buyer C gets one level-1 item and errorLevel "1".
            if (StringUtils.isNotBlank(buyerTaxNo) && !taxNos.contains(buyerTaxNo)) {
                JSONObject item = new JSONObject();
                item.put("level", "1");
                item.put("description", String.format(ResManager.loadKDString("购方税号%1$s与公司不一致", "FpzsService_0", "imc-rim-common"), buyerTaxNo));
                verifyResult.add(item);
            }
            invoice.put("verifyResult", verifyResult);
            invoice.put("errorLevel", verifyResult.isEmpty() ? "0" : "1");
        }
        return result;
    }

    /**
     * 删除未被单据使用的发票（主表与类型明细）；已关联单据的发票不删
     */
    public Map<String, Object> deleteInvoice(List<String> serialNos) {
        // Serial numbers referenced from rim_expense_relation are the ones treated as in use.
        List<String> used = new ArrayList<>(8);
        for (DynamicObject relation : QueryServiceHelper.query("rim_expense_relation", "serial_no", new QFilter("serial_no", "in", serialNos).toArray())) {
            used.add(relation.getString("serial_no"));
        }
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "serial_no,invoice_type", new QFilter("serial_no", "in", serialNos).toArray())) {
            String serialNo = invoice.getString("serial_no");
            // Deletes the type-specific detail record first, then the main rim_invoice row, each
            // matched by serial number.
            if (!used.contains(serialNo)) {
                QFilter filter = new QFilter("serial_no", "=", serialNo);
                DeleteServiceHelper.delete(InputInvoiceTypeEnum.getEntity(invoice.getLong("invoice_type")), filter.toArray());
                DeleteServiceHelper.delete("rim_invoice", filter.toArray());
            }
        }
        // Unused invoices are already deleted at this point. A mixed request therefore removes the
        // unused ones and still returns FAIL, naming the serial numbers in use.
        if (!used.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    String.format(ResManager.loadKDString("发票%1$s已被单据使用，不能删除", "FpzsService_1", "imc-rim-common"), used));
        }
        return ResultContant.createSuccessJSONObject();
    }
}
