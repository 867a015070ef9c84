/*
 * Message service that records invoices as booked under a voucher. It checks the request, confirms
 * that each serial number exists in rim_invoice, fills defaults into voucherInfo and passes the
 * whole request to VoucherService.saveVoucher.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.expense.service.VoucherService;
import kd.imc.rim.common.message.exception.MsgException;

import org.apache.commons.collections.CollectionUtils;

/**
 * 生成凭证：发票入账
 * 参数 {serialNoArray: [发票流水号], voucherInfo: {vouchId, vouchNo, accountDate, accountTime, businessDate, resource}}
 */
public class VoucherSaveService extends AbstractMessageServie {

    @Override
    public ApiResult doBusiness(Object reqObject) {
        if (reqObject == null) {
            // A null request throws MsgException; missing fields give a fail result with
            // PARAM_NULL.
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        JSONObject data = JSONObject.parseObject(SerializationUtils.toJsonString(reqObject));
        JSONArray serialNos = data.getJSONArray("serialNoArray");
        JSONObject voucherInfo = data.getJSONObject("voucherInfo");
        // vouchNo is required; vouchId and resource get defaults below.
        if (CollectionUtils.isEmpty(serialNos) || voucherInfo == null || StringUtils.isEmpty(voucherInfo.getString("vouchNo"))) {
            return ApiResult.fail(ResManager.loadKDString("发票流水号和凭证号不能为空", "VoucherSaveService_0", "imc-rim-formplugin"), ErrorType.PARAM_NULL.getCode());
        }
        // Starts with every requested serial number and removes one occurrence per row found,
        // leaving those absent from rim_invoice; e.g. a request for A, B and C with rows for A and
        // C leaves [B], shown in the message as "[B]".
        List<String> missing = serialNos.toJavaList(String.class);
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "serial_no", new QFilter("serial_no", "in", serialNos).toArray())) {
            missing.remove(invoice.getString("serial_no"));
        }
        if (!missing.isEmpty()) {
            return ApiResult.fail(String.format(ResManager.loadKDString("发票%1$s不存在", "VoucherSaveService_1", "imc-rim-formplugin"), missing), ErrorType.PARAM_ERROR.getCode());
        }
        // Defaults are written into voucherInfo, the same object held by data, so saveVoucher sees
        // them: vouchId falls back to vouchNo, and resource to "api".
        if (StringUtils.isEmpty(voucherInfo.getString("vouchId"))) {
            voucherInfo.put("vouchId", voucherInfo.getString("vouchNo"));
        }
        if (StringUtils.isEmpty(voucherInfo.getString("resource"))) {
            voucherInfo.put("resource", "api");
        }
        new VoucherService().saveVoucher(data);
        return successResult();
    }
}
