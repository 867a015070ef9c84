/*
 * Answers a web API call that asks about an expense bill by its number: the request's "expenseNo"
 * is looked up on the rim_expense_manage entity and the bill's status is turned into a short
 * string. The response always reports success with the SUCCESS code, and the outcome is only in
 * the data field: "invalid", "expense_audited" or "valid".
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.message.constant.ErrorType;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票云关联报销单接口实现类
 */
public class FpyExpenseOpenService implements IBillWebApiPlugin {

    private static Log logger = LogFactory.getLog(FpyExpenseOpenService.class);

    private static final String EXPENSE_MANAGE_ENTITY = "rim_expense_manage";

    @Override
    public ApiResult doCustomService(Map params) {
        // 解析请求参数
        JSONObject param = JSONObject.parseObject(SerializationUtils.toJsonString(params));
        logger.info("FPYExpenseOpenService-报销单接口请求参数:{}", param);
        String expenseNo = (String) param.get("expenseNo");

        ApiResult result = new ApiResult();
        // Success and the SUCCESS code are set before the lookup runs, so an unknown or missing
        // bill number still gives a successful response.
        result.setSuccess(true);
        result.setErrorCode(ErrorType.SUCCESS.getCode());
        result.setMessage(ErrorType.SUCCESS.getName());
        result.setData(this.getExpenseResult(expenseNo));

        logger.info("FPYExpenseOpenService-报销单接口返回结果:{}", result.toString());

        return result;
    }


    /**
     * An empty or null number, or no matching bill, gives "invalid". A status of "D" in either
     * case gives "expense_audited". Any other status, including a null one, gives "valid", since
     * equalsIgnoreCase returns false for null.
     */
    private String getExpenseResult(String expenseNo) {
        if (StringUtils.isEmpty(expenseNo)) {
            return "invalid";
        }
        QFilter expenseNoFilter = new QFilter("billno", "=", expenseNo);
        // Only the billstatus field is fetched, matched on billno equal to the given number.
        DynamicObject expenseManageObj = QueryServiceHelper.queryOne(EXPENSE_MANAGE_ENTITY, "billstatus", expenseNoFilter.toArray());
        if (expenseManageObj == null) {
            return "invalid";
        }
        String billStatus = expenseManageObj.getString("billstatus");
        String result;
        if ("D".equalsIgnoreCase(billStatus)) {
            result = "expense_audited";
        } else {
            result = "valid";
        }
        return result;
    }
}
