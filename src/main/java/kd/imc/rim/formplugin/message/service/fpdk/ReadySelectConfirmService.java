/*
 * Confirms, for one tax number and tax period, the invoices that were selected but not yet
 * confirmed for deduction. getResult gathers four id lists through ReadyDeductConfirmService
 * across all organisations of the tax number, fails when all are empty, and otherwise runs the
 * confirmation under one generated task number. VAT ids go to GxInvoiceService.syncSelect, split
 * by deduction purpose and by customs payment forms versus other invoices. Passenger-transport ids
 * are merged and deducted through DeductInvoiceOperateService, and a select log with accounts is
 * saved. The caller only gets the task number back.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.ReadyDeductConfirmService;
import kd.imc.rim.common.invoice.deduction.SelectAccountService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

import org.apache.commons.compress.utils.Lists;

/**
 * <p>已勾选待确认</p>
 */
public class ReadySelectConfirmService extends AbstractFpdkService {
    private static Log LOGGER = LogFactory.getLog(ReadySelectConfirmService.class);

    public ReadySelectConfirmService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqJson) {
        Date taxPeriod = DeductionUtils.getParamTaxPeriod(reqJson.getString("taxPeriod"));
        String taxNo = reqJson.getString("taxNo");
        // Every organisation under the tax number is queried. orgIds.get(0) later assumes this
        // list is not empty, and only that first organisation is written to the transport select
        // log.
        List<Long> orgIds = getAllOrgIdByTaxNo(taxNo);
        // 查询增值税待勾选确定
        ReadyDeductConfirmService confirmService= new ReadyDeductConfirmService();
        // Each query returns a map whose "ids" entry is read as a list of invoice ids. An empty
        // map leaves the matching list null.
        Map<String, Object> readyVatDeductInvoices = confirmService.queryDeductReadySelect(orgIds, null, taxNo, taxPeriod, InputInvoiceTypeEnum.getDeductionTypes());
        List<Long> readyVatDeductIds = null;
        if(!CollectionUtils.isEmpty(readyVatDeductInvoices)){
            readyVatDeductIds = (List<Long>) readyVatDeductInvoices.get("ids");
        }
        Map<String, Object> readyVatUnDeductInvoices = confirmService.queryUnDeductReadySelect(orgIds, null, taxNo, taxPeriod, InputInvoiceTypeEnum.getDeductionTypes());
        List<Long> readyVatUnDeductIds = null;
        if(!CollectionUtils.isEmpty(readyVatUnDeductInvoices)){
            readyVatUnDeductIds = (List<Long>) readyVatUnDeductInvoices.get("ids");
        }
        // These two lists feed handleTransportInvoices. The query for other invoices is not
        // filtered by tax number, only by organisations and period.
        Map<String, Object> readyDeductCalcOrdinary = confirmService.queryDeductCalcOrdinary(orgIds, null, taxNo, taxPeriod, "2");
        List<Long> readyDeductCalcOrdinaryIds = null;
        if(!CollectionUtils.isEmpty(readyDeductCalcOrdinary)){
            readyDeductCalcOrdinaryIds = (List<Long>) readyDeductCalcOrdinary.get("ids");
        }
        Map<String, Object> readyDeductCalcOthers = confirmService.queryDedutCalcOthers(orgIds, null, taxPeriod, "2");
        List<Long> readyDeductCalcOthersIds = null;
        if(!CollectionUtils.isEmpty(readyDeductCalcOthers)){
            readyDeductCalcOthersIds = (List<Long>) readyDeductCalcOthers.get("ids");
        }
        // The request fails with a parameter error only when all four lists are empty, and no task
        // number is created then.
        if(CollectionUtils.isEmpty(readyVatDeductIds) && CollectionUtils.isEmpty(readyVatUnDeductIds) && CollectionUtils.isEmpty(readyDeductCalcOrdinaryIds) && CollectionUtils.isEmpty(readyDeductCalcOthersIds)){
            return ApiResult.fail(ResManager.loadKDString("没有可确认抵扣的发票", "ReadySelectConfirmService_0", "imc-rim-formplugin", new Object[0]), ErrorType.PARAM_ERROR.getCode());
        }

        // 生成任务号并确认
        String taskNo = UUID.randomUUID();
        // The confirmation steps run inside this call before the response is built, even though
        // the result reports asyncFlag 1. Failures of single submissions are only logged, not
        // returned.
        asyncConfirm(taskNo, readyVatDeductIds, readyVatUnDeductIds, readyDeductCalcOrdinaryIds, readyDeductCalcOthersIds, taxNo, taxPeriod, orgIds.get(0));
        JSONObject data = new JSONObject();
        data.put("taskNo", taskNo);
        data.put("asyncFlag", "1"); //异步
        JSONObject result = ResultContant.createSuccessJSONObject(data);
        return RimApiHelper.convertApiResult(result);
    }

    /**
     * VAT invoices are handled before transport invoices, and both receive the same task number.
     */
    private void asyncConfirm(String taskNo, List<Long> readyVatInvoices, List<Long> readyVatUnDeductInvoices, List<Long> readyDeductCalcOrdinary, List<Long> readyDeductCalcOthers, String taxNo, Date taxPeriod, Long orgId) {
        handleVatInvoices(taskNo, readyVatInvoices, readyVatUnDeductInvoices, taxNo, taxPeriod, orgId);

        handleTransportInvoices(taskNo, readyDeductCalcOrdinary, readyDeductCalcOthers, taxNo, taxPeriod, orgId);
    }

    /**
     * 处理增值税发票-提交勾选接口
     */
    private void handleVatInvoices(String taskNo, List<Long> readyVatInvoices, List<Long> readyVatUnDeductInvoices, String taxNo, Date taxPeriod, Long orgId) {
        // Deductible ids are submitted with purpose 1 and non-deductible ids with purpose 2, each
        // in its own selectTaxInvoice call.
        if (!CollectionUtils.isEmpty(readyVatInvoices)) {
            selectTaxInvoice(taskNo, readyVatInvoices, taxNo, orgId, "1");
        }
        if (!CollectionUtils.isEmpty(readyVatUnDeductInvoices)) {
            selectTaxInvoice(taskNo, readyVatUnDeductInvoices, taxNo, orgId, "2");
        }
    }

    /**
     * 提交勾选 数据合并 同步确认
     */
    private void selectTaxInvoice(String taskNo, List<Long> readyVatInvoices, String taxNo, Long orgId, String deductionPurpose) {
        if (CollectionUtils.isEmpty(readyVatInvoices)) {
            return;
        }
        GxInvoiceService gxInvoiceService = new GxInvoiceService();
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("taskNo", taskNo);
        param.put("asyncFlag", "1");
        // These are the shared fields for every submission from this call. Each batch below copies
        // them, then overrides billType as needed and adds its own mode and invoices.
        param.put("selectOperaType", "3"); // 确认拟抵扣
        // 获取单个企业的抵扣类型
        DeductService deductService = getDeductService(taxNo, orgId);
        // 默认为增值税
        param.put("billType", "0");

        QFilter filte = new QFilter("id", "in", readyVatInvoices);
        // Only invoices that still have authenticate_flag 4 are re-read, so ids whose flag has
        // changed since the earlier query are skipped. If none remain, nothing is submitted.
        QFilter flagfilte = new QFilter("authenticate_flag", "=", "4");
        DynamicObjectCollection invoiceCollection =
                QueryServiceHelper.query("rim_invoice", "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,authenticate_flag," +
                        "effective_tax_amount,buyer_tax_no,org,isvoucher,invoice_status,deduction_flag,deduction_purpose,not_deductible_type,saler_name,saler_tax_no,output_type,remark,electronic_no,createtime"
                        , new QFilter[]{filte, flagfilte});
        if (CollectionUtils.isEmpty(invoiceCollection)) {
            return;
        }
        // 海关缴款书与其他发票分开提交
        JSONArray vatDeduction = new JSONArray();
        JSONArray hgDeduction = new JSONArray();
        // Customs payment forms (HGJKS) are collected separately and submitted with billType 1.
        // All other invoices keep the default billType 0.
        for (DynamicObject mainIvn : invoiceCollection) {
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainIvn.get("invoice_type"));
            if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                hgDeduction.add(DeductionConstant.createSelectJson(mainIvn));
            } else {
                vatDeduction.add(DeductionConstant.createSelectJson(mainIvn));
            }
        }

        // The same deductible mode, derived from the purpose, is used for both arrays.
        String deductibleMode = DeductionConstant.getDeductibleMode(deductionPurpose, "1");
        if (!CollectionUtils.isEmpty(vatDeduction)) {
            JSONObject selectParam = new JSONObject();
            // putAll copies the shared fields into a fresh object, so the billType change for
            // customs forms does not leak into the other request.
            selectParam.putAll(param);
            selectParam.put("deductibleMode", deductibleMode);
            selectParam.put("invoices", vatDeduction);
            // The select result is only logged and does not affect the other batch or the
            // response.
            ApiResult apiResult = gxInvoiceService.syncSelect(selectParam, taxNo, deductService);
            LOGGER.info("确认勾选增值税抵扣结果:{}-{}", deductionPurpose, JSONObject.toJSONString(apiResult));
        }

        if (!CollectionUtils.isEmpty(hgDeduction)) {
            JSONObject selectParam = new JSONObject();
            selectParam.putAll(param);
            selectParam.put("billType", "1");
            selectParam.put("deductibleMode", deductibleMode);
            selectParam.put("invoices", hgDeduction);
            ApiResult apiResult = gxInvoiceService.syncSelect(selectParam, taxNo, deductService);
            LOGGER.info("确认勾海关抵扣结果:{}-{}", deductionPurpose, JSONObject.toJSONString(apiResult));
        }
    }

    /**
     * 处理旅客运输票
     */
    private void handleTransportInvoices(String taskNo, List<Long> readyDeductCalcOrdinary, List<Long> readyDeductCalcOthers, String taxNo, Date taxPeriod, Long orgId
    ) {
        // readyDeductCalcOrdinary is null when its query found nothing, so an empty list is
        // created before merging. Otherwise the other-invoice ids are appended to the list taken
        // from the query result itself.
        if (readyDeductCalcOrdinary == null) {
            readyDeductCalcOrdinary = Lists.newArrayList();
        }
        if (!CollectionUtils.isEmpty(readyDeductCalcOthers)) {
            readyDeductCalcOrdinary.addAll(readyDeductCalcOthers);
        }
        if (!CollectionUtils.isEmpty(readyDeductCalcOrdinary)) {
            LOGGER.info("开始执行旅客运输抵扣:{}", taxNo);
            QFilter idFilter = new QFilter("id", "in", readyDeductCalcOrdinary);
            // Of the merged ids, only invoices whose transport_deduction is 2 are deducted.
            QFilter tranFilter = new QFilter("transport_deduction", "=", "2");
            DynamicObjectCollection mainCollection = QueryServiceHelper
                    .query("rim_invoice", "serial_no,transport_deduction", new QFilter[]{idFilter, tranFilter});

            if (!CollectionUtils.isEmpty(mainCollection)) {
                List<String> serialNoList = mainCollection.stream().map(s -> s.getString("serial_no")).collect(Collectors.toList());
                // One fresh batch number from the tax number is passed to the deduction, the
                // account rows and the select log alike.
                String batchNo = UUID.getBatchNoByTaxNo(taxNo);
                DeductInvoiceOperateService service = new DeductInvoiceOperateService();
                // Invoices are addressed by serial number here. Mode 6 matches the deductibleMode
                // 6 in the log and the mode passed to getTransportAccount below.
                service.transportDeductBySerialNo(serialNoList, "1", taxPeriod, "6", batchNo, "1", false);
                // 记录勾选日志
                JSONObject logParam = new JSONObject();
                logParam.put("taskNo", taskNo);
                logParam.put("taxPeriod", DateUtils.format(taxPeriod, "yyyyMM"));
                logParam.put("orgId", orgId);
                logParam.put("taxNo", taxNo);
                logParam.put("batchNo", batchNo);
                logParam.put("asyncFlag", "1");
                logParam.put("selectType", "1");
                // billType is left null for this log, unlike the VAT submissions, which use 0 or
                // 1.
                logParam.put("billType", null);
                logParam.put("selectOperaType", "3");
                logParam.put("deductibleMode", "6");
                logParam.put("handleStatus", "1");
                // The account rows for the same serial numbers and batch are built and then saved
                // together with the select log under this request's task number.
                JSONArray selectAccountList = service.getTransportAccount(serialNoList, batchNo, "6", "3");
                SelectAccountService selectAccountService = new SelectAccountService();
                selectAccountService.asyncSaveSelectLogAndAccount(logParam, selectAccountList);
            }
        }
    }

}
