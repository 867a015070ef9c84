/*
 * Checks one invoice described in a message request and, when the check succeeds, saves it and
 * returns the saved invoice's data. doBusiness first validates the request fields and derives the
 * invoice type and the organization with its tax number. It then calls
 * SimplyCheckService.checkInvoice, saves the checked data through InvoiceSaveService, and reads
 * the saved invoice back by its serial number through FpzsService. The read-back uses either a
 * plain query or a verify query, depending on verifyFlag. A failed or missing check result ends in
 * a MsgException that carries the check error code.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.fpzs.FpzsService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 发票查验服务
 *
 */
public class InvoiceCheckService extends AbstractMessageServie {

    @Override
    public ApiResult doBusiness(Object reqObject) {
        String json = SerializationUtils.toJsonString(reqObject);
        // 解析参数
        JSONObject jsonObj = JSONObject.parseObject(json);
        String invoiceCode = jsonObj.getString("invoiceCode"); // 发票代码
        String invoiceNo = jsonObj.getString("invoiceNo"); // 发票号码
        String invoiceDate = jsonObj.getString("invoiceDate"); // 开票日期
        String checkCode = jsonObj.getString("checkCode"); // 校验码后六位
        String invoiceAmount = jsonObj.getString("invoiceAmount"); // 发票总金额
        String resource = jsonObj.getString("resource");//发票来源
        if (StringUtils.isEmpty(invoiceNo)) {
           throw new MsgException(ErrorType.PARAM_NULL.getCode(), "invoiceNo" + ErrorType.PARAM_NULL.getName());
        }
        // A 20-character invoice number is treated as an electronic invoice, which may come
        // without an invoice code. Numbers of any other length must have invoiceCode.
        boolean isElectricInvoice = invoiceNo.length() == 20;
        if (!isElectricInvoice && StringUtils.isEmpty(invoiceCode)) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), "invoiceCode" + ErrorType.PARAM_NULL.getName());
        }
        if (StringUtils.isEmpty(invoiceDate)) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), "invoiceDate" + ErrorType.PARAM_NULL.getName());
        }
        // A dashed date such as yyyy-MM-dd is reduced to yyyyMMdd by removing every dash.
        if (invoiceDate.indexOf('-') > 0) {
            invoiceDate = invoiceDate.replace("-", "");
        }
        // The amount is optional, but if given it must parse as a BigDecimal, otherwise
        // PARAM_ERROR is raised.
        if (!StringUtils.isEmpty(invoiceAmount)) {
            try {
                new BigDecimal(invoiceAmount);
            } catch (Exception e) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "invoiceAmount" + ErrorType.PARAM_ERROR.getName());
            }
        }
        ApiResult result = new ApiResult();
        String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);//根据查验规则判断发票类型
        // For 20-character numbers, the type derived from code and number is replaced with "26"
        // before being mapped to the internal type id.
        if(isElectricInvoice){// 增加对数电发票判断
            invoiceType = "26";
        }
        Long invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);

        // 根据组织编码或税号确定组织，找不到时取当前组织
        Long orgId = TenantUtils.getOrgByNumberOrTaxNo(jsonObj.getString("orgNumber"), jsonObj.getString("taxNo"));
        // When no organization matches the given orgNumber or taxNo, the lookup yields a
        // non-positive id and the current request's organization is used.
        if (orgId <= 0) {
            orgId = RequestContext.get().getOrgId();
        }
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        BigDecimal checkAmount = BigDecimal.ZERO;
        // An empty or null amount makes the constructor throw, and the exception is swallowed, so
        // the check runs with zero. Non-empty amounts were already validated above, so they parse
        // here.
        try{
            checkAmount = new BigDecimal(invoiceAmount);
        }catch (Exception e){ }
        CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoice_type, invoiceDate, checkAmount, checkCode, null);
        // 查验返回值结果
        CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);
        // Errcode "0000" means the check passed. The check data is serialized and re-parsed into a
        // JSONObject so that org, status and source fields can be added before saving.
        if (checkResult != null && "0000".equals(checkResult.getErrcode())) {
            Object invoiceEntity = checkResult.getData();
            String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
            JSONObject invoice = JSON.parseObject(invoiceCheckStr);
            if (orgId > 0) {
                invoice.put("org_id", orgId);
            }else{
                invoice.put("replaceOrg", "1");
            }
            invoice.put("checkStatus", "1");

            // 保存发票
            InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(invoice.getString("invoiceType"));
            invoice.put("collect_type", CollectTypeEnum.MSG_SERVICE.getCode());
            // When the request names no source, "第三方" is stored.
            if (StringUtils.isEmpty(resource)) {
                resource = "第三方";
            }
            invoice.put("resource", resource);
            InvoiceSaveService.notSetUserRelationIfExist(invoice);
            InvoiceSaveResult saveResult = invoiceSaveService.save(invoice);

            String isSaleListInvoice = invoice.getString("isSaleListInvoice");
            // Only invoices flagged as sale-list invoices get their attachment relation handled,
            // after the save.
            if ("1".equals(isSaleListInvoice)) {
                RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                recognitionCheckHelper.dealInvoiceAttachRelation(invoice);
            }

            // 组装发票正式返回值
            FpzsService server = new FpzsService();
            List<String> serailList = new ArrayList<>(8);
            // The list holds a single entry, the serial number of the invoice just saved.
            serailList.add(saveResult.getSerialNo());
            Map<String, Object> queryResult = null;
            // 核验标识为1时，进入核验接口
            if ("1".equals(jsonObj.getString("verifyFlag"))) {
                Map<String, Object> param = new HashMap<>();
                param.put("serialNos", serailList);
                param.put("orgId", orgId);
                param.put("billType", jsonObj.getString("billType"));
                // 购方信息
                Object companyInfo = jsonObj.get("companyInfo");
                if (companyInfo instanceof List) {
                    param.put("companyInfo", jsonObj.getJSONArray("companyInfo"));
                }
                queryResult = server.queryVerify(param);
            } else {
                queryResult = server.query(serailList);
            }
            // The error code, message and data all come from the query result map. The success
            // flag is not set on this path.
            result.setErrorCode((String)queryResult.get("errcode"));
            result.setMessage((String)queryResult.get("description"));
            result.setData(queryResult.get("data"));
            return result;
        } else if (checkResult != null) {
            // A check result whose code is not "0000" becomes a MsgException with that code and
            // its description from CheckContant.
            String errorCode = checkResult.getErrcode();
            throw new MsgException(errorCode,
                    String.format(ResManager.loadKDString("查验失败:%1$s", "InvoiceCheckService_0", "imc-rim-formplugin"),
                            CheckContant.getCheckResultDesc(errorCode)));
        }
        // A null check result is reported with code "0005".
        throw new MsgException("0005",
                String.format(ResManager.loadKDString("查验失败:%1$s", "InvoiceCheckService_0", "imc-rim-formplugin"),
                        CheckContant.getCheckResultDesc("0005")));
    }


}
