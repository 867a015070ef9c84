/*
 * Runs an invoice download through DownInvoiceServiceImpl and records it as a download log.
 * getResult validates and enriches the request, calls the downloader, and normalises its answer.
 * An object answer supplies the task and batch numbers, while an array of invoices is wrapped in a
 * new result with generated numbers. searchOpt then sets the log's invoice type and period, and
 * asyncFlag chooses how the log is stored.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.download.impl.HeaderInvoiceDownServiceImpl;
import kd.imc.rim.common.message.constant.OpenApiInterfaceCodeEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.message.vo.RequestVo;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.message.service.impl.DownInvoiceServiceImpl;

/**
 * <p>票表下载</p>
 */
public class InvoiceTableDownService extends AbstractFpdkService {

    public InvoiceTableDownService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqJson) {
        String taxNo = reqJson.getString("taxNo");
        String asyncFlag = reqJson.getString("asyncFlag"); // 是否异步
        checkValue(asyncFlag, "asyncFlag");
        // The deduction type is derived from the tax number and written back into reqJson before
        // validation, so both checkDownParam and the serialized data sent to doBusiness carry it.
        String dkType = DeductionConstant.getDkType(taxNo); // 增值税企业标识
        reqJson.put("dkType", dkType);

        // 下载参数校验
        DownInvoiceServiceImpl downInvoiceServiceImpl = new DownInvoiceServiceImpl();
        downInvoiceServiceImpl.checkDownParam(reqJson);

        RequestVo requestVo = new RequestVo();
        requestVo.setInterfaceCode(OpenApiInterfaceCodeEnum.DOWN_INVOICE.getCode());
        requestVo.setData(reqJson.toJSONString());
        // A failed download is returned as is, and no download log is created for it.
        ApiResult apiResult = downInvoiceServiceImpl.doBusiness(requestVo);
        if (!apiResult.getSuccess()) {
            return apiResult;
        }

        Object jsonStr = apiResult.getData();
        String taskNo = "";
        String batchNo = "";
        int totalNum = 0;
        JSONArray invoices = null;
        // The downloader may answer with an object or an array. When the data is blank or neither
        // shape, taskNo and batchNo stay empty and invoices stays null.
        if (StringUtils.isNotBlank(jsonStr)) {
            Object object = JSON.parse(jsonStr.toString());
            if (object instanceof JSONObject) {
                // 返回处理结果对象
                JSONObject resultObj = (JSONObject) object;
                taskNo = resultObj.getString("taskNo");
                batchNo = resultObj.getString("batchNo");
            } else if (object instanceof JSONArray) {
                // 返回发票数组对象
                taskNo = UUID.randomUUID();
                // Here the invoices came back directly, so a task number and a tax-number-based
                // batch number are made locally. The caller then gets an object with taskNo,
                // invoicesData and totalElement instead of the bare array.
                batchNo = UUID.getBatchNoByTaxNo(taxNo);
                invoices = (JSONArray) object;
                JSONObject data = new JSONObject();
                data.put("taskNo", taskNo);
                data.put("invoicesData", invoices);
                totalNum = CollectionUtils.isEmpty(invoices) ? 0 : invoices.size();
                data.put("totalElement", totalNum);
                apiResult.setData(data);
            }
        }

        InvoiceDownService impl = new HeaderInvoiceDownServiceImpl();
        JSONObject searchOpt = reqJson.getJSONObject("searchOpt");
        // The log's invoice type and period come from searchOpt, so it is required. An empty value
        // raises a parameter error, but only after the download call has run.
        if(ObjectUtils.isEmpty(searchOpt)){
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("查询参数不能为空", "InvoiceTableDownService_0", "imc-rim-formplugin", new Object[0]));
        }
        String invoiceType = searchOpt.getString("invoiceType");
        DynamicObject downLogObj = impl.getDownLogDynamicObject(taskNo, batchNo, reqJson.getLong("orgId"), taxNo, totalNum, "1", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType));

        // 设置下载的发票的期间
        String taxPeriodStr = searchOpt.getString("taxPeriod");
        Date startTime = null;
        Date endTime = null;
        // A yyyyMM tax period takes precedence and covers that whole month, ending at the date
        // from getLastDateOfMonth. Otherwise startTime and endTime from searchOpt are used as
        // given and may be null.
        if (StringUtils.isNotEmpty(taxPeriodStr)) {
            startTime = DateUtils.stringToDate(taxPeriodStr, "yyyyMM");
            endTime = DateUtils.getLastDateOfMonth(startTime);
        } else {
            startTime = searchOpt.getDate("startTime");
            endTime = searchOpt.getDate("endTime");
        }
        downLogObj.set("invoice_startdate", startTime);
        downLogObj.set("invoice_enddate", endTime);
        downLogObj.set("json_tag", reqJson.toJSONString());

        // Asynchronous requests are saved with gov_status 6 and no invoices. A synchronous call
        // without an invoice array, including one whose answer was an object, is saved with
        // gov_status 9 and success_num 0. Only a non-empty array goes to insertHeaderSyncAccount.
        if ("1".equals(asyncFlag)) {
            // 异步情况下，只保存下载日志
            downLogObj.set("gov_status", "6");
            SaveServiceHelper.save(new DynamicObject[]{downLogObj});
        } else if (CollectionUtils.isEmpty(invoices)) {
            downLogObj.set("gov_status", "9");
            downLogObj.set("success_num", 0);
            SaveServiceHelper.save(new DynamicObject[]{downLogObj});
        } else {
            impl.insertHeaderSyncAccount(downLogObj, null, invoices);
        }
        return apiResult;
    }
}
