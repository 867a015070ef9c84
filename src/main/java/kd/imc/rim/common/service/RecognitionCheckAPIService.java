/*
 * Recognizes the invoices in one file through the cloud and, unless told not to, checks each with
 * the tax bureau. execute turns the request JSON into RecognitionCheckParam, resolves the file to
 * Base64, calls recognition, then calls check for every returned invoice, changing those JSON
 * objects in place before returning them. Failures before checking are thrown as MsgException; a
 * failed check is recorded on its invoice instead. The shared instance holds no state.
 */
package kd.imc.rim.common.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileServiceFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 识别查验：文件（base64 或文件服务路径 fileUrl）经发票云识别（接口 recognition），再逐张查验（notCheck=1 时不查验）。
 * 每张发票返回识别（查验成功时为税局登记）的字段与 checkStatus（1 成功、2 失败）、errcode、description
 */
public class RecognitionCheckAPIService {

    private static final RecognitionCheckAPIService INSTANCE = new RecognitionCheckAPIService();

    public static RecognitionCheckAPIService getInstance() {
        return INSTANCE;
    }

    public JSONArray execute(JSONObject param) {
        RecognitionCheckParam rcParam = param.toJavaObject(RecognitionCheckParam.class);
        String base64 = rcParam.getBase64();
        // Inline base64 wins; fileUrl is read from the attachment file service and encoded only
        // when base64 is empty, and a read error becomes a FAIL MsgException.
        if (StringUtils.isEmpty(base64) && StringUtils.isNotEmpty(rcParam.getFileUrl())) {
            try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(rcParam.getFileUrl())) {
                base64 = Base64.getEncoder().encodeToString(FileUtils.getByte(in));
            } catch (IOException e) {
                throw new MsgException(ErrorType.FAIL.getCode(), e.getMessage());
            }
        }
        // No source at all, or a file with no bytes, ends with a PARAM_NULL error naming base64.
        if (StringUtils.isEmpty(base64)) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), "base64" + ErrorType.PARAM_NULL.getName());
        }
        Long orgId = RequestContext.get().getOrgId();
        JSONArray invoices = recognition(base64, orgId);
        // Any value other than the string "1", including a missing one, means checking runs; the
        // tax number is looked up once for the whole batch.
        if (!"1".equals(rcParam.getNotCheck())) {
            String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
            for (int i = 0; i < invoices.size(); i++) {
                check(invoices.getJSONObject(i), orgId, taxNo);
            }
        }
        return invoices;
    }

    /**
     * 发票云识别文件（base64）中的发票，识别失败抛 MsgException
     */
    public JSONArray recognition(String base64, Long orgId) {
        JSONObject body = new JSONObject();
        body.put("base64", base64);
        // A missing cloud configuration or transport error comes back from postAppJson as a
        // non-success result, so it is thrown here with that result's code and description.
        JSONObject result = AwsFpyService.newInstance().postAppJson("recognition", orgId, body);
        if (!ResultContant.isSuccess(result)) {
            throw new MsgException(result.getString(ResultContant.ERRCODE), result.getString(ResultContant.DESCRIPTION));
        }
        return result.getJSONArray(ResultContant.DATA);
    }

    /**
     * 查验一张识别出的发票，结果写回该发票
     */
    public void check(JSONObject invoice, Long orgId, String taxNo) {
        CheckResult checkResult = SimplyCheckService.checkInvoice(ConvertFieldUtil.getInvoiceCheckPart(invoice), orgId, taxNo);
        // Only a successful check overwrites recognized fields with the registered ones; otherwise
        // the recognized values stay and checkStatus is 2 with the check's own code and text.
        if (ErrorType.SUCCESS.getCode().equals(checkResult.getErrcode())) {
            invoice.putAll(checkResult.getData());
        }
        invoice.put("checkStatus", ErrorType.SUCCESS.getCode().equals(checkResult.getErrcode()) ? "1" : "2");
        invoice.put(ResultContant.ERRCODE, checkResult.getErrcode());
        invoice.put(ResultContant.DESCRIPTION, checkResult.getDescription());
    }

    /**
     * 识别查验请求：base64 文件内容或 fileUrl 文件服务路径，fileType（1/pdf、2/图片、4/ofd），notCheck（1 不查验）
     */
    public static class RecognitionCheckParam {

        private String base64;
        private String fileUrl;
        private String fileType;
        private String notCheck;

        public String getBase64() {
            return base64;
        }

        public void setBase64(String base64) {
            this.base64 = base64;
        }

        public String getFileUrl() {
            return fileUrl;
        }

        public void setFileUrl(String fileUrl) {
            this.fileUrl = fileUrl;
        }

        public String getFileType() {
            return fileType;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }

        public String getNotCheck() {
            return notCheck;
        }

        public void setNotCheck(String notCheck) {
            this.notCheck = notCheck;
        }
    }
}
