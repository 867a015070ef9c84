/*
 * Reports which other bills already use the given invoice serial numbers. The check looks in the
 * relation entity rim_expense_relation. Any relation row whose bill id or source differs from the
 * caller's counts as a repeat. Creator names for those bills are then fetched from rim_expense and
 * joined in. The result is one entry per repeating relation row, or an empty array when there are
 * none.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CheckRepeatOpenService extends AbstractMessageServie {


    private static Log logger = LogFactory.getLog(CheckRepeatOpenService.class);

    @Override

    public ApiResult doBusiness(Object reqObject) {
        JSONObject data = JSONObject.parseObject(SerializationUtils.toJsonString(reqObject));
        logger.info("【发票云API】发票验重，传过来的数据：" + data);
        // A missing array and an empty one both give 2001. An array whose items cannot be
        // converted to strings gives 2002.
        JSONArray serialNos = data.getJSONArray("serialNos");
        if (serialNos == null) {
            return ApiResult.fail(ResManager.loadKDString("发票流水号为空", "CheckRepeatOpenService_0", "imc-rim-formplugin"), "2001");
        }
        List<String> serialNoList;
        try {
            serialNoList = serialNos.toJavaList(String.class);
        } catch (Exception e) {
            return ApiResult.fail(ResManager.loadKDString("发票流水号格式错误", "CheckRepeatOpenService_1", "imc-rim-formplugin"), "2002");
        }
        if (serialNoList == null || serialNoList.isEmpty()) {
            return ApiResult.fail(ResManager.loadKDString("发票流水号为空", "CheckRepeatOpenService_0", "imc-rim-formplugin"), "2001");
        }
        String billId = data.getString("billId");
        // Only null is rejected for billId and resource; an empty string passes and is then
        // compared as is.
        if (billId == null) {
            return ApiResult.fail(ResManager.loadKDString("单据ID为空", "CheckRepeatOpenService_2", "imc-rim-formplugin"), "2001");
        }
        String resource = data.getString("resource");
        if (resource == null) {
            return ApiResult.fail(ResManager.loadKDString("来源为空", "CheckRepeatOpenService_3", "imc-rim-formplugin"), "2001");
        }

        String entryName = "rim_expense_relation";
        String selectProperties = "serial_no,resource,expense_id,expense_num";

        QFilter qFilter = new QFilter("serial_no", "in", serialNoList);
        // The relation rows loaded here are filtered by bill and source in the next statement. For
        // a call with billId B1 and resource R: a row (B1, R) is the caller's own bill and is
        // dropped, while rows (B1, S) or (B2, R) are kept as repeats.
        DynamicObject[] expenseAndInvoice = BusinessDataServiceHelper.load(entryName,
                selectProperties, new QFilter[]{qFilter});

        // serial_no相同的前提下，resource和expense_id都相同才算同一个单据，否则就算重复。
        List<DynamicObject> repeatExpenseInfos = Arrays.asList(expenseAndInvoice).stream().filter(v ->
                !StringUtils.equals(v.getString("expense_id"), billId) || !StringUtils.equals(v.getString("resource"), resource)).collect(Collectors.toList());
        logger.info("【发票云API】发票验重，查询到的关联信息：" + repeatExpenseInfos);
        // No repeats is still a success; the caller gets an empty data array, not null.
        if (repeatExpenseInfos == null || repeatExpenseInfos.isEmpty()) {
            ApiResult result = successResult();
            result.setData(new JSONArray());
            logger.info("【发票云API】发票验重，返回给调用方的数据：" + result);
            return result;
        }
        // Distinct bill ids keep the creator query to one IN filter. It can still return rows for
        // other sources, which the composite key below separates.
        Set<String> expenseIds = repeatExpenseInfos.stream().map(v -> v.getString("expense_id")).collect(Collectors.toSet());
        DynamicObject[] creatorNames = BusinessDataServiceHelper.load("rim_expense", "expense_id,creator_name,resource",
                new QFilter[]{new QFilter("expense_id", "in", expenseIds)});
        Map<String, String> idAndCreator = new HashMap<>(8);
        for (DynamicObject creatorName : creatorNames) {
            // The key is bill id followed directly by source, for example "B1" + "R" gives "B1R".
            // The lookup below builds the same concatenation from each relation row.
            idAndCreator.put(creatorName.getString("expense_id") + creatorName.getString("resource"), creatorName.getString("creator_name"));
        }
        JSONArray returnData = new JSONArray();
        // One entry per relation row, so a serial number used by two other bills appears twice.
        // creatorName is null when rim_expense has no matching bill.
        repeatExpenseInfos.forEach(v -> {
            JSONObject repeatInfo = new JSONObject();
            repeatInfo.put("serialNo", v.get("serial_no"));
            repeatInfo.put("billId", v.get("expense_id"));
            repeatInfo.put("resource", v.get("resource"));
            repeatInfo.put("billNo", v.get("expense_num"));
            repeatInfo.put("creatorName", idAndCreator.get(v.get("expense_id") + v.getString("resource")));
            returnData.add(repeatInfo);
        });
        ApiResult result = successResult();
        result.setData(returnData);
        logger.info("【发票云API】发票验重，返回给调用方的数据：" + result);
        return result;
    }

}
