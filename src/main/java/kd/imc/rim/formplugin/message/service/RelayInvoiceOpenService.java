/*
 * Reassigns invoices from one collecting user to another, handling a JSON array of requests one
 * element at a time. Each element needs currentCollectUser, relayCollectUser and serialNo. The
 * target user must exist in bos_user, and the invoice, loaded by serial number, must be unused.
 * Its collect_user_entry rows are then updated, or given a first row when there are none. Every
 * element ends up in either the success or the fail array; a failing element gets a msg field and
 * never stops the loop, and both arrays are returned together in one successful result.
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 
 * @Description 发票在领用人之间流转
 * 
 */
public class RelayInvoiceOpenService extends AbstractMessageServie {
    @Override
    public ApiResult doBusiness(Object reqObject) {
        JSONArray reqParam;
        try {
            // The request object is serialized to JSON and reparsed as an array; if it is not
            // array-shaped the parse throws and the whole call fails before any element is
            // handled.
            reqParam = JSONArray.parseArray(SerializationUtils.toJsonString(reqObject));
        } catch (Exception e) {
            return ApiResult.fail(ErrorType.FAIL.getName(), ErrorType.FAIL.getCode());
        }
        // A body that parses to null does not throw, so it needs this separate parameter-null
        // check.
        if (reqParam == null) {
            return ApiResult.fail(ErrorType.PARAM_NULL.getName(), ErrorType.PARAM_NULL.getCode());
        }
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();

        for (int i = 0; i < reqParam.size(); i++) {
            JSONObject param = reqParam.getJSONObject(i);
            Object currentCollectUserValue = param.get("currentCollectUser");
            Object relayCollectUserValue = param.get("relayCollectUser");
            String serialNo = param.getString("serialNo");
            // Missing user ids or a blank serial number fail only this element; the request's own
            // parameter object is reused as the fail entry with msg added.
            if (currentCollectUserValue == null || relayCollectUserValue == null
                    || StringUtils.isEmpty(serialNo)) {
                // 结果列表
                param.put("msg", "参数不正确：currentCollectUser, relayCollectUser, serialNo");
                fail.add(param);
                continue;
            }
            // Both ids go through BigDecimalUtil and become Long, so the later equals check
            // compares a Long with each entry's primary key value.
            Long currentCollectUser = BigDecimalUtil.transDecimal(currentCollectUserValue).longValue();
            Long relayCollectUser = BigDecimalUtil.transDecimal(relayCollectUserValue).longValue();
            // Only the relay user's existence is checked here; the current user is verified later
            // by matching it against the invoice's entries.
            DynamicObject userObject =
                    QueryServiceHelper.queryOne("bos_user", "id", new QFilter[] {new QFilter("id", "=", relayCollectUser)});
            if (userObject == null) {
                // 结果列表
                param.put("msg", "relayCollectUser不存在");
                fail.add(param);
                continue;
            }
            // 根据参数获取发票信息
            DynamicObject invoice =
                    BusinessDataServiceHelper.loadSingle("rim_invoice", new QFilter[] {new QFilter("serial_no", "=", serialNo)});
            if (invoice == null) {
                // 结果列表
                param.put("msg", "查无此票");
                fail.add(param);
                continue;
            }

            // 发票状态为未用时才能指派
            String expenseStatus = invoice.getString("expense_status");
            // An empty status counts as unused, so only a non-empty status other than "1" is
            // rejected; e.g. "1" or "" proceed, while "2" fails this element.
            if (!"1".equals(expenseStatus) && !StringUtils.isEmpty(expenseStatus)) {
                param.put("msg", "该票非未用，不能指派");
                fail.add(param);
                continue;
            }

            // 获取领用段和领用人
            DynamicObjectCollection users = invoice.getDynamicObjectCollection("collect_user_entry");
            // flag records whether a reassignment happened; it stays false only when entries exist
            // but none belongs to currentCollectUser.
            boolean flag = false;
            if (users.size() != 0) {
                // Only the first entry whose collect_user matches is changed and saved on its own
                // before the loop stops, so a second matching entry keeps its old user.
                for (DynamicObject user : users) {
                    DynamicObject collectUser = user.getDynamicObject("collect_user");
                    if (collectUser != null && currentCollectUser.equals(collectUser.getPkValue())) {
                        flag = true;
                        user.set("collect_user", relayCollectUser);
                        SaveServiceHelper.update(new DynamicObject[] {user});
                        success.add(param);
                        break;
                    }
                }
            } else {
                // An invoice with no collector entries is accepted for any current user: a new row
                // sets both collect_user and rim_user to the relay user, and the whole invoice is
                // saved.
                flag = true;
                DynamicObject newEntry = users.addNew();
                newEntry.set("collect_user", relayCollectUser);
                newEntry.set("rim_user", relayCollectUser);
                SaveServiceHelper.save(new DynamicObject[] {invoice});
                success.add(param);
            }
            // Reached with flag false only from the non-empty branch; e.g. entries for users 7 and
            // 8 with currentCollectUser 9 produce the message ending in 9.
            if (!flag) {
                param.put("msg", "该票不属于" + currentCollectUser);
                fail.add(param);
            }
        }

        // Per-element failures do not fail the call. Only an exception while wrapping the arrays
        // gives a fail result with an empty array, using the MsgException's own code, or 9999 for
        // any other exception.
        ApiResult result;
        try {
            // 成功失败结果都返回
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
