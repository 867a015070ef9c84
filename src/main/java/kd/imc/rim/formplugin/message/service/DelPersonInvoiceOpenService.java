/*
 * Removes a collecting user from invoices. The request is a JSON array of items, each carrying a
 * serial number and a user id. Each item loads its invoice by serial number and deletes the first
 * collect_user_entry row whose user matches. Items are handled independently. Every item ends up
 * in either the success or the fail array, and failures are annotated with a msg field.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 清除发票上面的人
 */
public class DelPersonInvoiceOpenService extends AbstractMessageServie {

    @Override
    public ApiResult doBusiness(Object reqObject) {
        // Input that cannot be parsed as an array gives a FAIL result; input that is not an object
        // array in the expected form never reaches the loop.
        JSONArray reqParam;
        try {
            reqParam = JSONArray.parseArray(SerializationUtils.toJsonString(reqObject));
        } catch (Exception e) {
            return ApiResult.fail(ErrorType.FAIL.getName(), ErrorType.FAIL.getCode());
        }
        if (reqParam == null) {
            return ApiResult.fail(ErrorType.PARAM_NULL.getName(), ErrorType.PARAM_NULL.getCode());
        }
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        // One bad item does not stop the batch; it is marked and the loop moves on.
        for (int i = 0; i < reqParam.size(); i++) {
            JSONObject param = reqParam.getJSONObject(i);
            Object current_collect_user = param.get("currentCollectUser");
            String serialNo = param.getString("serialNo");
            if (current_collect_user == null || StringUtils.isEmpty(serialNo)) {
                param.put("msg", "参数不正确：currentRimUser, serialNo");
                fail.add(param);
                continue;
            }
            // The user id may arrive as a number or a numeric string, for example "1001" becomes
            // 1001L.
            Long currentCollectUser = BigDecimalUtil.transDecimal(current_collect_user).longValue();
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("rim_invoice",
                    new QFilter[]{new QFilter("serial_no", "=", serialNo)});
            if (invoice == null) {
                param.put("msg", "查无此票");
                fail.add(param);
                continue;
            }
            boolean flag = false;
            DynamicObjectCollection users = invoice.getDynamicObjectCollection("collect_user_entry");
            for (DynamicObject user : users) {
                DynamicObject collect_user = user.getDynamicObject("collect_user");
                if(collect_user == null){
                    continue;
                }
                // Long.equals matches only when the primary key is itself a Long of the same
                // value.
                if (currentCollectUser.equals(collect_user.getPkValue())) {
                    // Deletes just this entry row by its own key and then stops, so a duplicate
                    // entry for the same user stays on the invoice.
                    DeleteServiceHelper.delete(user.getDynamicObjectType(), new Object[]{user.getPkValue()});
                    success.add(param);
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                param.put("msg", "该票不属于" + currentCollectUser);
                fail.add(param);
            }
        }
        ApiResult result;
        // Packs both lists into one success result. Per-item failures never turn the overall
        // result into a failure.
        try {
            JSONObject finalResult = new JSONObject();
            finalResult.put("success", success);
            finalResult.put("fail", fail);
            result = successResult();
            result.setData(finalResult);
        } catch (MsgException e) {
            result = ApiResult.fail(e.getMessage(), e.getErrorCode());
            result.setData(new JSONArray());
        } catch (Exception e) {
            result = ApiResult.fail(e.getMessage(), "9999");
            result.setData(new JSONArray());
        }
        return result;
    }
}
