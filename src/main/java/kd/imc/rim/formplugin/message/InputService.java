/*
 * Turns incoming request maps into fastjson objects, resolves invoice serial numbers through
 * InvoiceQueryService and then loads invoice details with FpzsService.query in mode "4".
 * queryInvoiceByExpense adds expense-relation rows to each returned invoice, matched by serial
 * number. queryByArchive goes from a cover number to its first cover relation, then to the expense
 * relations, the invoices and the cover and attachment data. Recognition checks and imports are
 * handed to their own services, and their ApiResult is converted into a result map.
 */
package kd.imc.rim.formplugin.message;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.fpzs.FpzsService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.formplugin.message.service.InvoiceImportService;
import kd.imc.rim.formplugin.message.service.RecognitionCheckOpenService;

import org.apache.commons.lang.StringUtils;

/**
 * 接口入参相关接口
 */
public class InputService {

    private static final Log logger = LogFactory.getLog(InputService.class);

    /**
     * 根据 发票代码和发票号，查询发票流水号
     */
    public static Map<String, String> queryInvoiceSerialNo(List<Map<String, String>> param) {
        // Serializing the list and parsing it back turns the caller's maps into the fastjson
        // JSONArray that querySerialByCodeAndNo takes.
        String json = SerializationUtils.toJsonString(param);
        return InvoiceQueryService.querySerialByCodeAndNo(JSONArray.parseArray(json));
    }

    public static Map<String, Object> invoiceRecognitionCheck(Map<String, Object> param) {
        String json = SerializationUtils.toJsonString(param);
        // ApiResult.toMap flattens the service's ApiResult so callers get a plain map like the
        // other entry points.
        return ApiResult.toMap(new RecognitionCheckOpenService().doBusiness(JSONObject.parseObject(json)));
    }

    public Map<String, Object> queryInvoice(Map<String, Object> param) {
        // 根据查询条件获取发票流水号
        String json = SerializationUtils.toJsonString(param);
        logger.info("queryInvoice-param:" + json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        List<String> serialList = InvoiceQueryService.querySerialByCondition(jsonObj);
        // When no serial number matches, a plain success result is returned and FpzsService is
        // never called.
        if (CollectionUtils.isEmpty(serialList)) {
            return ResultContant.createSuccessJSONObject();
        }
        // 根据发票流水号查询发票数据
        FpzsService fpzsService = new FpzsService();
        return fpzsService.query(serialList, "4");
    }

    /**
     * 根据费用id
     * 查询发票列表
     */
    public Map<String, Object> queryInvoiceByExpenseId(String expenseId) {
        // A null or empty id returns success here, whereas queryInvoiceByExpense would answer a
        // missing expenseId with PARAM_NULL.
        if (StringUtils.isEmpty(expenseId)) {
            return ResultContant.createSuccessJSONObject();
        }
        // Only expenseId is set, so the delegated query looks up serials with a null entityId.
        Map<String, String> param = new HashMap<>(8);
        param.put("expenseId", expenseId);
        return queryInvoiceByExpense(param);
    }

    /**
     * 根据条件查询,发票信息
     */
    public Map<String, Object> queryInvoiceByExpense(Map<String, String> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        logger.info("queryInvoiceByExpense-param:" + param);
        String expenseId = param.get("expenseId");
        String entityId = param.get("entityId");
        if (StringUtils.isEmpty(expenseId)) {
            // A map that has other keys but no expenseId still fails here with the PARAM_NULL code
            // and a localized message.
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ResManager.loadKDString("expenseId不能为空", "InputService_0", "imc-rim-formplugin", new Object[0]));
        }
        // 根据查询条件获取发票流水号
        JSONObject json = new JSONObject();
        json.put("expenseId", expenseId);
        json.put("entityId", entityId);
        // entityId goes into the condition even when it is null.
        List<String> serialList = InvoiceQueryService.querySerialByCondition(json);
        if (CollectionUtils.isEmpty(serialList)) {
            return ResultContant.createSuccessJSONObject();
        }
        FpzsService fpzsService = new FpzsService();

        Map<String, Object> result = fpzsService.query(serialList, "4");
        //组装返回信息
        JSONArray data = (JSONArray) result.get("data");
        // When data is null or empty the enrichment is skipped and that data is returned unchanged
        // under the data key.
        if (!CollectionUtils.isEmpty(data)) {
            //查询费用明细
            QFilter filter = new QFilter("serial_no", "in", serialList);

            // Relations are loaded for every serial in the result, not only for the requested
            // expense, so an invoice linked to several expenses lists all of them.
            DynamicObjectCollection collection = QueryServiceHelper.query(
                    "rim_expense_relation",
                    "expense_num,expense_id,status,serial_no",
                    new QFilter[]{filter});
            // 该费用批次号
            if (!CollectionUtils.isEmpty(collection)) {
                Map<String, Set<Map<String, String>>> expenseInfoMap = new HashMap<>(16);
                QFilter filterExpense = new QFilter("expense_id", "=", expenseId);
                // The batch is read once, for the requested expenseId, and copied onto every
                // relation entry, including entries that belong to other expenses. If queryOne
                // finds no row, no entry gets a batch key.
                DynamicObject batchObject = QueryServiceHelper.queryOne("rim_expense", "batch", filterExpense.toArray());
                for (DynamicObject expense : collection) {
                    String serialNo = expense.getString("serial_no");
                    // getOrDefault together with the put below builds one set per serial number.
                    // Because the set holds maps, two relation rows with the same num, id, status
                    // and batch collapse into one entry.
                    Set<Map<String, String>> expenseIdSet = expenseInfoMap.getOrDefault(serialNo, new HashSet<>(8));
                    Map<String, String> map = new HashMap<>(4);
                    map.put("expenseNum", expense.getString("expense_num"));
                    map.put("expenseId", expense.getString("expense_id"));
                    map.put("status", expense.getString("status"));
                    // 批次号
                    if (batchObject != null) {
                        map.put("batch", batchObject.getString("batch"));
                    }

                    expenseIdSet.add(map);
                    expenseInfoMap.put(serialNo, expenseIdSet);
                }

                // Each invoice in the JSONArray is changed in place by adding expenseInfo.
                // Invoices whose serialNo has no relation rows are left as they are.
                for (int i = 0; i < data.size(); i++) {
                    JSONObject invoice = data.getJSONObject(i);
                    String serialNo = invoice.getString("serialNo");
                    Set<Map<String, String>> set = expenseInfoMap.get(serialNo);
                    if (set != null) {
                        invoice.put("expenseInfo", set);
                    }
                }
            }
        }

        // Only data is carried over from the FpzsService result; any other keys in that result are
        // dropped.
        Map<String, Object> returnResult = ResultContant.createSuccessJSONObject();
        returnResult.put("data", data);

        return returnResult;
    }

    /**
     * 根据封面号，查询该封面下所有的费用明细以及发票信息
     */
    public Map<String, Object> queryByArchive(Map<String, String> param) {
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        JSONObject returnData = new JSONObject();

        String coverNo = param.get("coverNo");
        QFilter coverFilter = new QFilter("cover_no", "=", coverNo);

        DynamicObjectCollection coverObjs = QueryServiceHelper.query("rim_cover", "id,cover_no,cover_type,cover_url,snapshot_url", coverFilter.toArray());
        // If several covers share the number, only the first row returned is used.
        if (coverObjs != null && coverObjs.size() >= 1) {
            FpzsService fpzsService = new FpzsService();
            QFilter coverIdFilter = new QFilter("cover_id", "=", coverObjs.get(0).get("id").toString());
            DynamicObjectCollection coverRelationObjs = QueryServiceHelper.query("rim_cover_relation", "cover_id,expense_id,resource", coverIdFilter.toArray());

            // With no cover relation, the method still returns success, carrying an empty
            // returnData.
            if (coverRelationObjs != null && coverRelationObjs.size() > 0) {
                // Only the first relation's expense_id and resource drive the lookups that follow.
                String expenseId = coverRelationObjs.get(0).getString("expense_id");

                QFilter expenseIdFilter = new QFilter("expense_id", "=", expenseId);
                QFilter resourceFilter = new QFilter("resource", "=", coverRelationObjs.get(0).get("resource"));
                DynamicObjectCollection expenseRelationObjs = QueryServiceHelper.query("rim_expense_relation",
                        "expense_id,expense_num,entityid,serial_no,expense_type,resource", new QFilter[]{expenseIdFilter, resourceFilter});

                List<String> serialList = new ArrayList<>(expenseRelationObjs.size());
                String billId = null;
                String entityId = null;
                String resource = null;
                // billId, entityId and resource take their values from the last row that has a
                // non-empty expense_id. They stay null when no row has one.
                for (DynamicObject obj : expenseRelationObjs) {
                    serialList.add(obj.getString("serial_no"));
                    //记录单据信息
                    if (!StringUtils.isEmpty(obj.getString("expense_id"))) {
                        billId = obj.getString("expense_id");

                        entityId = obj.getString("entityid");
                        resource = obj.getString("resource");
                    }
                }

                if (!CollectionUtils.isEmpty(serialList)) {
                    JSONObject json = new JSONObject();
                    json.put("serialNos", serialList);
                    // invoiceData is added only when at least one serial number was collected.
                    Map<String, Object> result = fpzsService.query(serialList, "4");
                    JSONArray invoiceData = (JSONArray) result.get("data");
                    returnData.put("invoiceData", invoiceData);
                }

                ExpenseRelationService ers = new ExpenseRelationService();

                //查询单据费用及影像文件信息
                JSONObject coverAndAttach = ers.queryCoverAndAttach(billId, entityId, resource, null);
                // The keys of coverAndAttach are merged at the top level next to invoiceData, so a
                // key with the same name would replace it.
                returnData.putAll(coverAndAttach);

                // Expense info uses the cover relation's expenseId, while the cover and attachment
                // lookup above uses billId.
                returnData.put("expenseInfo", ers.queryExpenseInfo(expenseId, entityId, resource));
            }

            return ResultContant.createSuccessJSONObject(returnData);
        } else {
            // A cover number with no matching cover is reported under the PARAM_NULL code.
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ResManager.loadKDString("封面不存在", "InputService_1", "imc-rim-formplugin", new Object[0]));
        }
    }


    public Map<String, Object> invoiceImport(Map<String, String> param) {
        InvoiceImportService service = new InvoiceImportService();
        ApiResult apiResult = service.invoiceImport(param);
        // A null ApiResult from the import service becomes a PARAM_NULL result; any other result
        // is converted directly.
        if (apiResult == null) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        return ResultContant.createJSONObject(apiResult);
    }

}
