/*
 * Books every invoice related to an expense bill onto a voucher. doBusiness parses the request
 * into JSON and reads the serial numbers linked to billId in rim_expense_relation, narrowed by
 * resource when one is given. It passes them with the voucher info to VoucherSaveService. On
 * success the result's data is replaced by those serial numbers; any other result from that
 * service is returned as it came.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * 费控凭证生成：报销单关联的发票全部入账
 * 参数 {billId, resource, voucherInfo: {vouchId, vouchNo, accountDate, accountTime, businessDate}}
 */
public class ExpenseVoucherSaveService extends AbstractMessageServie {

    @Override
    public ApiResult doBusiness(Object reqObject) {
        if (reqObject == null) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        // Serializing and then reparsing turns whatever object arrived into a JSONObject whose
        // keys can be read by name.
        JSONObject data = JSONObject.parseObject(SerializationUtils.toJsonString(reqObject));
        String billId = data.getString("billId");
        if (StringUtils.isEmpty(billId)) {
            return ApiResult.fail(ResManager.loadKDString("单据ID为空", "ExpenseVoucherSaveService_0", "imc-rim-formplugin"), ErrorType.PARAM_NULL.getCode());
        }
        QFilter filter = new QFilter("expense_id", "=", billId);
        // The resource filter is added only when the value is non-empty; an empty or absent value
        // matches relations from any resource.
        if (StringUtils.isNotEmpty(data.getString("resource"))) {
            filter.and("resource", "=", data.getString("resource"));
        }
        List<String> serialNos = new ArrayList<>(8);
        for (DynamicObject relation : QueryServiceHelper.query("rim_expense_relation", "serial_no", filter.toArray())) {
            serialNos.add(relation.getString("serial_no"));
        }
        // With no relation rows there is nothing to book, so the call stops here instead of
        // sending an empty serialNoArray to VoucherSaveService.
        if (serialNos.isEmpty()) {
            return ApiResult.fail(ResManager.loadKDString("单据没有关联的发票", "ExpenseVoucherSaveService_1", "imc-rim-formplugin"), ErrorType.PARAM_ERROR.getCode());
        }
        JSONObject param = new JSONObject();
        param.put("serialNoArray", serialNos);
        Object voucherInfo = data.get("voucherInfo");
        String resource = data.getString("resource");
        // The top-level resource is copied into voucherInfo only when voucherInfo is a JSON object
        // without its own resource. For example, resource A with voucherInfo {vouchNo: V1} becomes
        // {vouchNo: V1, resource: A}. A voucherInfo of any other type, or one that already has a
        // resource, is passed on unchanged.
        if (voucherInfo instanceof JSONObject && StringUtils.isNotEmpty(resource)
                && StringUtils.isEmpty(((JSONObject) voucherInfo).getString("resource"))) {
            ((JSONObject) voucherInfo).put("resource", resource);
        }
        param.put("resource", resource);
        param.put("voucherInfo", voucherInfo);
        ApiResult result = new VoucherSaveService().doBusiness(param);
        // Only a success code swaps the result data for the serial numbers, so the caller learns
        // which invoices were booked. Failure results keep the data VoucherSaveService set.
        if (ErrorType.SUCCESS.getCode().equals(result.getErrorCode())) {
            result.setData(serialNos);
        }
        return result;
    }
}
